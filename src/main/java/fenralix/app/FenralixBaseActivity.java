/*
 * Base activity for the app's screens. On creation it builds a preference helper, fetches the
 * application instance, prepares image display options and a waiting dialog, and keeps the screen
 * on. Two self-reposting handlers animate the loading and copying images every 100 ms until
 * onDestroy removes their messages. It also offers home navigation that clears the task stack,
 * message and toast helpers, and a permission flow: requestPermissions records a request code and
 * callback, and onRequestPermissionsResult later answers only a matching code.
 */
package fenralix.app;

import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageView;
import app.compat.ActivityCompatHelper;
import imageloader.DisplayOptions;
import imageloader.ImageLoader;
import imagerequest.ImageRequestManager;
import imagetarget.ImageViewTarget;
import androidx.core.content.ContextCompat;
import app.render.PhotoPrefs;
import app.upload.OkMessageDialog;
import app.upload.WaitingDialog;

public class FenralixBaseActivity extends FragmentActivity {

	/**
	 * Tag used for the lifecycle log written in onCreate.
	 */
	public String logTag = "FenralixPhoto";
	public PhotoPrefs helper;
	public MainApplication application;
	public ImageLoader imageLoader = ImageLoader.getInstance();
	public DisplayOptions displayOptions;

	/**
	 * A value of -1 means no permission request has been made yet. Each requestPermissions call
	 * overwrites it, so only the latest request's result reaches a callback.
	 */
	public int pendingRequestCode = -1;
    /**
     * Callback for the latest permission request; each requestPermissions call replaces it.
     */
    public PermissionCallback permissionCallback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(logTag, "onCreate: " + this.getClass().getName());

		// 프리퍼런스
		helper = new PhotoPrefs(this);
		application = MainApplication.getInstance();

		// Main display options: a stub drawable while loading, the no-image camera drawable for
		// empty URIs and failures, memory and disk caching, EXIF orientation handling and soft
		// references.
		DisplayOptions.DisplayOptionsBuilder builder = new DisplayOptions.DisplayOptionsBuilder();
		builder.imageResOnLoading = R.drawable.stub;
		builder.imageResForEmptyUri = R.drawable.no_image_camera;
		builder.imageResOnFail = R.drawable.no_image_camera;
		builder.cacheInMemory = true;
		builder.cacheOnDisk = true;
		builder.considerExifParams = true;
		builder.useSoftReference = true;
		displayOptions = builder.build();

		DisplayOptions.DisplayOptionsBuilder builder2 = new DisplayOptions.DisplayOptionsBuilder();
		builder2.cacheInMemory = true;
		builder2.cacheOnDisk = true;
		builder2.considerExifParams = true;
		builder2.useSoftReference = true;
		builder2.build();

		// The null check keeps an existing waiting dialog instead of creating a second one.
		if(photoLoader == null) photoLoader = new WaitingDialog(FenralixBaseActivity.this);

		//	화면 켜짐 유지 설정
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Self-reposting handler. Each message loads the raw loading icon into the imgLoading view and
	 * posts another message 100 ms later, so one message starts a loop that lasts until the view
	 * is absent or onDestroy clears the queue.
	 */
	public Handler loadingHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Without an imgLoading view the handler returns before reposting, which ends the
			// loop.
			if(findViewById(R.id.imgLoading) == null) return;
			try {
				ImageViewTarget imageViewTarget = new ImageViewTarget(
						findViewById(R.id.imgLoading));
				ImageRequestManager.with(FenralixBaseActivity.this).load(R.raw.loading_icon).into(imageViewTarget);
			} catch(Exception e) {
				// A failed image load is only printed, and the loop still continues below.
				e.printStackTrace();
			}
			Log.e("LoadingImageHandler", "Cur Image index = 0");
			loadingHandler.sendEmptyMessageDelayed(0, 100);
		}
	};

	/**
	 * Frame animation on imgCopying. The index starts at 0, so the first message raises it to 1
	 * and shows copying_02; after copying_12 at index 11 it wraps to 0 and shows copying_01, one
	 * frame every 100 ms.
	 */
	public Handler copyingHandler = new Handler() {
		// Frame position, kept across messages for the life of this handler.
		public int index = 0;
		public void handleMessage(Message msg) {
			if(findViewById(R.id.imgCopying) == null) return;
			index++;
			// Wrapping at 12 keeps the index in 0..11, matching the twelve case branches.
			if(index == 12) index = 0;
			switch(index) {
				case 0:
					((ImageView) findViewById(R.id.imgCopying)).setImageResource(R.drawable.copying_01);
					break;
				case 1:
					((ImageView) findViewById(R.id.imgCopying)).setImageResource(R.drawable.copying_02);
					break;
				case 2:
					((ImageView) findViewById(R.id.imgCopying)).setImageResource(R.drawable.copying_03);
					break;
				case 3:
					((ImageView) findViewById(R.id.imgCopying)).setImageResource(R.drawable.copying_04);
					break;
				case 4:
					((ImageView) findViewById(R.id.imgCopying)).setImageResource(R.drawable.copying_05);
					break;
				case 5:
					((ImageView) findViewById(R.id.imgCopying)).setImageResource(R.drawable.copying_06);
					break;
				case 6:
					((ImageView) findViewById(R.id.imgCopying)).setImageResource(R.drawable.copying_07);
					break;
				case 7:
					((ImageView) findViewById(R.id.imgCopying)).setImageResource(R.drawable.copying_08);
					break;
				case 8:
					((ImageView) findViewById(R.id.imgCopying)).setImageResource(R.drawable.copying_09);
					break;
				case 9:
					((ImageView) findViewById(R.id.imgCopying)).setImageResource(R.drawable.copying_10);
					break;
				case 10:
					((ImageView) findViewById(R.id.imgCopying)).setImageResource(R.drawable.copying_11);
					break;
				case 11:
					((ImageView) findViewById(R.id.imgCopying)).setImageResource(R.drawable.copying_12);
					break;
			}
			Log.e("CopyingImageHandler", "Cur Image index = " + index);
			// Reposting keeps the animation running; it stops only when imgCopying is absent or
			// onDestroy removes pending messages.
			copyingHandler.sendEmptyMessageDelayed(0, 100);
		}
	};

	@Override
	protected void onDestroy() {
		// Removing every pending message ends both handler loops, so neither keeps posting after
		// the activity is destroyed.
		loadingHandler.removeCallbacksAndMessages(null);
		copyingHandler.removeCallbacksAndMessages(null);
		androidx.appcompat.widget.Backgrounds.clear(getWindow().getDecorView());
		System.gc();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

    public WaitingDialog photoLoader;
	/**
	 * Finishes this screen and starts the home screen with NEW_TASK and CLEAR_TASK, which leaves
	 * it as the only activity in a fresh task. The zero transition suppresses the switch
	 * animation.
	 */
	public void returnToHome() {
		this.finish();
		//	Activity Stack 비우고 홈화면으로 복귀.
		Intent i = new Intent(FenralixBaseActivity.this, MainHomeActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		this.startActivity(i);
		overridePendingTransition(0,0);
	}

	/**
	 * Runs the same steps as returnToHome: finish, then start home in a cleared task with no
	 * animation.
	 */
	public void restartHome(int version) {
		this.finish();
		//	Activity Stack 비우고 홈화면으로 복귀.
		Intent i = new Intent(FenralixBaseActivity.this, MainHomeActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		this.startActivity(i);
		overridePendingTransition(0, 0);
	}

	public boolean isDestroyed() {
		return super.isDestroyed();
	}

	/**
	 * Shows the text in an OkMessageDialog bound to this activity, for messages the user dismisses
	 * explicitly.
	 */
	public void showMessage(String message) {
		OkMessageDialog dialog = new OkMessageDialog(FenralixBaseActivity.this, message);
		dialog.show();
	}

	/** A short toast, for notes that need no answer (first or last page reached). */
	public void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	public boolean hasPermission(String permission) {
		return (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED);
	}

	/**
	 * Stops at the first permission not granted. An empty argument list returns true.
	 */
	public boolean hasAllPermissions(String ... permission) {
		for(String pem : permission) {
			if(!hasPermission(pem)) return false;
		}
		return true;
	}

	/**
	 * If every permission is already granted, the callback runs immediately with true and no
	 * system request is made. Otherwise the answer comes later through onRequestPermissionsResult
	 * with the same code.
	 */
	public void requestPermissions(int code, PermissionCallback callback, String ... permission) {
		pendingRequestCode = code;
		permissionCallback = callback;

		if(hasAllPermissions(permission)) {
			callback.onResult(true, pendingRequestCode);
		} else {
			ActivityCompatHelper.requestPermissionsCompat(this, permission, pendingRequestCode);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// A result for any code other than the latest pending one is ignored.
		if(pendingRequestCode != requestCode) return;
		if(permissionCallback != null) {
			// Only the first grant result counts, and an empty result array counts as denied. For
			// example, if two permissions are requested and only the first is granted, the
			// callback still receives true.
			permissionCallback.onResult(((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)), pendingRequestCode);
		}
	}

	/**
	 * Receives whether the permission was granted and the request code being answered.
	 */
	public interface PermissionCallback {
		void onResult(boolean result, int requestCode);
	}

	/**
	 * Sends the BADGE_COUNT_UPDATE broadcast carrying the count, this package name and
	 * LogoActivity as the class name, for launchers that listen for that action to show on the app
	 * icon.
	 */
	public void updateBadgeCount(int count) {
		Intent badgeIntent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		badgeIntent.putExtra("badge_count", count);
		badgeIntent.putExtra("badge_count_package_name", "fenralix.app");
		badgeIntent.putExtra("badge_count_class_name", "fenralix.app.LogoActivity");
		sendBroadcast(badgeIntent);
	}
}
