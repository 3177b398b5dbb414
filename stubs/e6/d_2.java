// Stand-in for the Facebook login SDK (a sign-in service, not rebuilt; no registry serves the obfuscated build the code names): it signs in the account that the settings sns.id, sns.name and sns.email name (signin.SignInAccount), and answers cancelled when none is set.
package e6;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/** CallbackManagerImpl: a holds the callbacks by request code, b the static ones. */
public class d_2 implements q5.g_2 {
    public static final Map<Integer, a_2> b = new HashMap<>();
    public final Map<Integer, a_2> a = new HashMap<>();

    public interface a_2 {
        boolean a(int resultCode, Intent data);
    }
}
