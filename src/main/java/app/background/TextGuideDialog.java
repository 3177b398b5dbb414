/*
 * Shows a guide dialog for text input that only its own two buttons can close. The close icon just
 * dismisses it. The other button first stores false under HELP_WRITETEXT1 in the fenralix_photo
 * preferences and then dismisses.
 */
package app.background;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import fenralix.app.R;

public class TextGuideDialog extends Dialog {
    public Context context;
	public int guideState;
    public TextGuideDialog(Context c){
        super(c);
        context=c;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dlg_input_text_guide);
	
        // Turns off both back-press and outside-touch cancelling, so a button tap is the only way
        // the dialog leaves.
        setCancelable(false);
		
        View btnAgainShow = findViewById(R.id.btnAgainShow);
        btnAgainShow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final SharedPreferences prefs = context.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("HELP_WRITETEXT1", false);
                    // commit writes synchronously, so the stored false is already saved when
                    // dismiss runs.
                    editor.commit();
                    dismiss();
                }
            }
		   );
       
        View btnClose = findViewById(R.id.imageClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            }
		   );
    }
	
}
