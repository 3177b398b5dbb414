package app.upload;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.google.android.play.core.common.PlayCoreDialogWrapperActivity;
import com.google.android.play.core.review.ReviewInfo;

/**
 * Asks the user for a store review and records the answer in the "fenralix_photo" preferences under
 * "fenralix_review_flag".
 */
public class ReviewDialog extends Dialog {
	public Context context;
	public Activity activity;
	public SharedPreferences.Editor editor;

	public ReviewDialog(Context context, Activity activity) {
		super(context);
		this.context = context;
		this.activity = activity;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		this.setContentView(fenralix.app.R.layout.dlg_write_review);
		this.setCanceledOnTouchOutside(false);

		// The editor is kept in a field so ReviewResultListener can write the flag after the
		// review flow ends.
		final SharedPreferences pref = context.getSharedPreferences("fenralix_photo", Activity.MODE_PRIVATE);
		editor = pref.edit();

		findViewById(fenralix.app.R.id.txtReview).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Context activityContext = activity;
				Context applicationContext = activityContext.getApplicationContext();
				// Prefers the application context so the review manager does not hold the
				// activity, and falls back to the activity when it is null.
				Context reviewContext = applicationContext != null ? applicationContext : activityContext;
				final lb.e_2 reviewManager = new lb.e_2(new lb.h_2(reviewContext));
				reviewManager.a();
				// The result of the call just above is discarded, so a second request is made and
				// only this one gets listeners.
				ob.o_2 request = reviewManager.a();
				request.a(new ob.a_2<ReviewInfo>() {
					@Override
					public void a(ob.o_2 task) {
						// An unsuccessful task is handled by the failure listener on the request,
						// so nothing is done here.
						if (task.d()) {
							ReviewInfo reviewInfo = (ReviewInfo) task.c();
							ob.o_2 launchTask;
							// Nothing to show: complete at once, else open the review flow
							if (reviewInfo.b()) {
								launchTask = new ob.o_2<>();
								launchTask.f(null);
							}
							else {
								// The activity's current system UI flags are passed along so the
								// review screen opens with the same bars shown or hidden.
								Intent intent = new Intent(activity, PlayCoreDialogWrapperActivity.class);
								intent.putExtra("confirmation_intent", reviewInfo.a());
								intent.putExtra("window_flags",
										activity.getWindow().getDecorView().getWindowSystemUiVisibility());
								ob.k_2 completionSource = new ob.k_2();
								intent.putExtra("result_receiver", new lb.d_2(reviewManager.b, completionSource));
								activity.startActivity(intent);
								launchTask = completionSource.a;
							}
							// Both outcomes of the launch end here: the result listener clears the
							// flag and dismisses the dialog.
							launchTask.b(ob.e_2.a, new ReviewFailureListener(ReviewDialog.this));
							launchTask.a(new ReviewResultListener(ReviewDialog.this));
						}
					}
				});
				request.b(ob.e_2.a, new ob.b_2() {
					@Override
					public void onFailure(Exception exception) {
						Toast.makeText(activity, "In-App Request Failed", Toast.LENGTH_SHORT).show();
					}
				});
			}
		});

		findViewById(fenralix.app.R.id.txtLater).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// "Later" stores true, while "Not now" and a finished review flow store false.
				editor.putBoolean("fenralix_review_flag", true);
				editor.commit();
				ReviewDialog.this.dismiss();
			}
		});

		findViewById(fenralix.app.R.id.txtNot).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				editor.putBoolean("fenralix_review_flag", false);
				editor.commit();
				ReviewDialog.this.dismiss();
			}
		});

	}
}
