// Stand-in for the Instagram sign-in screen (the SNS sign-in service cannot be reached from here): it signs nobody in.
package fenralix.app.instagram;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

/**
 * The photo pickers start this screen to sign in to Instagram and use its photos. With no
 * sign-in service it tells so and returns RESULT_CANCELED, so the picker keeps its source.
 */
public class InstagramLoginActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toast.makeText(this, "Instagram 로그인을 사용할 수 없습니다.", Toast.LENGTH_SHORT).show();
        setResult(RESULT_CANCELED);
        finish();
    }
}
