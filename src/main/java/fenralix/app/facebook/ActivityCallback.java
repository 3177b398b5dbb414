package fenralix.app.facebook;

import q5.k_2;
import q5.u;

/**
 * Keeps the login callback handed in at construction.
 */
public class ActivityCallback implements u.d_2 {
    public final k_2 loginCallback;

    public ActivityCallback(k_2 loginCallback) {
        this.loginCallback = loginCallback;
    }
}
