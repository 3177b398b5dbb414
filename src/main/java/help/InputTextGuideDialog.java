/*
 * Shows a one-time help screen for text input. The "don't show again" button stores
 * HELP_WRITETEXT1 as false in the "fenralix_photo" preferences before dismissing; the close icon
 * only dismisses, so the flag stays as it was.
 */
package help;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import fenralix.app.R;

public class InputTextGuideDialog extends Dialog
{
	public Context context;
	public InputTextGuideDialog(Context context) {
		super(context);
		this.context = context; 
	}
	
	public int position ;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Hide title
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.dlg_input_text_guide);
		// Not cancelable, so only the two buttons below can close it.
		setCancelable(false);
		
		findViewById(R.id.btnAgainShow).setOnClickListener(new View.OnClickListener()
  		{
  			@Override
			public void onClick(View v) {
  				SharedPreferences mPref = context.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
  				SharedPreferences.Editor editor = mPref.edit();
  				editor.putBoolean("HELP_WRITETEXT1", false);
  				// Synchronous commit, so the saved flag is on disk before dismiss runs.
  				editor.commit(); 
  				dismiss();
  			}
  		});
		findViewById(R.id.imageClose).setOnClickListener(new View.OnClickListener()
  		{
  			@Override
			public void onClick(View v) {
  				dismiss();
  			}
  		});
	}	
}
