/*
 * Centered, untitled help screen with a transparent window background. Its close button records in
 * preferences that the gallery help has been seen, then returns RESULT_OK to the caller.
 */
package fenralix.app.gallery;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;

public class GalleryHelpActivity extends FenralixBaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touches outside the window do not dismiss it, so the close button is the only way out
        // that writes the preference.
        setFinishOnTouchOutside(false);

        setContentView(R.layout.activity_gallery_help);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setGravity(Gravity.CENTER);

        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences prefs = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("gallery_help", false);
                // commit() writes synchronously, so the flag is stored before finish() and any
                // later read of "gallery_help" sees false.
                editor.commit();
                setResult(RESULT_OK);
                finish();
            }
        });
    }

}
