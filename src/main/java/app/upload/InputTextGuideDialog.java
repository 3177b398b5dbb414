/*
 * Shows a full-screen help image over a transparent window and offers two ways to close it. The
 * "don't show" button stores HELP_LAYOUT1 as false in preferences before closing, while tapping
 * the image closes without writing anything, so only the button records the choice.
 */
package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class InputTextGuideDialog extends Dialog {
	public Context context;

	public InputTextGuideDialog(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(fenralix.app.R.layout.dlg_input_text_guide);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Stretches the window to match the screen in both directions, so the help image covers
        // the whole display.
        this.getWindow().setLayout(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        ImageView imgHelp = findViewById(fenralix.app.R.id.helpBackground);
        imgHelp.setImageResource(fenralix.app.R.drawable.guide04);

        findViewById(fenralix.app.R.id.btn_noSee).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// This writes to the same "fenralix_photo" file that the
				// review dialog uses.
				SharedPreferences pref = context.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				editor.putBoolean("HELP_LAYOUT1", false);
				// commit writes synchronously, so the flag is stored before the dialog closes.
				editor.commit();
				dismiss();
			}
        });

        findViewById(fenralix.app.R.id.helpBackground).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				dismiss();
			}
        });

	}
}
