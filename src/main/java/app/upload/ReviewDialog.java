/*
 * Offers three answers to a review prompt: review, later, or never. "Later" stores
 * fenralix_review_flag as true and "never" stores false. The review path requests a review flow,
 * launches it when there is something to show, and attaches ReviewResultListener, which also
 * stores false and dismisses. The editor field is created in onCreate and shared with that
 * listener, so onCreate must have run before the listener fires.
 */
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
		// Only delegates to the default behaviour, so back can still close the dialog even though
		// outside taps cannot, and the flag is left unwritten.
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		this.setContentView(fenralix.app.R.layout.dlg_write_review);
		this.setCanceledOnTouchOutside(false);

		final SharedPreferences pref = context.getSharedPreferences("fenralix_photo", Activity.MODE_PRIVATE);
		editor = pref.edit();

		findViewById(fenralix.app.R.id.txtReview).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Context activityContext = activity;
				Context applicationContext = activityContext.getApplicationContext();
				// Uses the application context, and falls back to the activity when that is null.
				Context reviewContext = applicationContext != null ? applicationContext : activityContext;
				final lb.ReviewManager reviewManager = new lb.ReviewManager(new lb.ReviewService(reviewContext));
				reviewManager.requestReviewFlow();
				// Listeners are attached only to the task from this second requestReviewFlow call.
				ob.Task request = reviewManager.requestReviewFlow();
				request.addOnCompleteListener(new ob.OnCompleteListener<ReviewInfo>() {
					@Override
					public void onComplete(ob.Task task) {
						if (task.isSuccessful()) {
							ReviewInfo reviewInfo = (ReviewInfo) task.getResult();
							ob.Task launchTask;
							// Nothing to show: complete at once, else open the review flow
							if (reviewInfo.isNoOp()) {
								launchTask = new ob.Task<>();
								launchTask.setResult(null);
							}
							else {
								// The wrapper activity receives the review's pending intent, the
								// activity's current system UI visibility flags, and a result
								// receiver built with completionSource, whose task becomes
								// launchTask.
								Intent intent = new Intent(activity, PlayCoreDialogWrapperActivity.class);
								intent.putExtra("confirmation_intent", reviewInfo.getPendingIntent());
								intent.putExtra("window_flags",
										activity.getWindow().getDecorView().getWindowSystemUiVisibility());
								ob.TaskCompletionSource completionSource = new ob.TaskCompletionSource();
								intent.putExtra("result_receiver", new lb.ReviewResultReceiver(reviewManager.handler, completionSource));
								activity.startActivity(intent);
								launchTask = completionSource.task;
							}
							// Both branches produce a launchTask, so the failure and completion
							// listeners are attached the same way whether or not a flow was
							// launched.
							launchTask.addOnFailureListener(ob.TaskExecutors.MAIN_THREAD, new ReviewFailureListener(ReviewDialog.this));
							launchTask.addOnCompleteListener(new ReviewResultListener(ReviewDialog.this));
						}
					}
				});
				// A failed request shows a toast and leaves the dialog open with the flag
				// unwritten.
				request.addOnFailureListener(ob.TaskExecutors.MAIN_THREAD, new ob.OnFailureListener() {
					@Override
					public void onFailure(Exception exception) {
						Toast.makeText(activity, "In-App Request Failed", Toast.LENGTH_SHORT).show();
					}
				});
			}
		});

		findViewById(fenralix.app.R.id.txtLater).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Only this button stores true; txtNot and ReviewResultListener store false.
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
