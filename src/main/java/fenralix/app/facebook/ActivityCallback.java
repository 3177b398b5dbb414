/*
 * Wraps a login FacebookCallback as a GraphRequest callback, holding only the final reference and
 * adding no behavior.
 */
package fenralix.app.facebook;

import q5.FacebookCallback;
import q5.GraphRequest;

public class ActivityCallback implements GraphRequest.Callback {
    public final FacebookCallback loginCallback;

    public ActivityCallback(FacebookCallback loginCallback) {
        this.loginCallback = loginCallback;
    }
}
