// Stand-in for the Facebook login SDK (a sign-in service, not rebuilt; no registry serves the obfuscated build the code names): it signs in the account that the settings sns.id, sns.name and sns.email name (signin.SignInAccount), and answers cancelled when none is set.
package e6;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/** CallbackManagerImpl: callbacks holds the callbacks by request code, staticCallbacks the static ones. */
public class CallbackManagerImpl implements q5.CallbackManager {
    public static final Map<Integer, Callback> staticCallbacks = new HashMap<>();
    /**
     * No onActivityResult routes results to these maps here, unlike Facebook's
     * CallbackManagerImpl.
     */
    public final Map<Integer, Callback> callbacks = new HashMap<>();

    public interface Callback {
        boolean onActivityResult(int resultCode, Intent data);
    }
}
