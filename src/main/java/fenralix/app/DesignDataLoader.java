/*
 * A WebChromeClient that overrides no callback, so every callback keeps the platform default; it
 * only stores the Activity passed in.
 */
package fenralix.app;

import android.app.Activity;
import android.webkit.WebChromeClient;

/**
 * The chrome client of the address search page: the page's script dialogs are shown the web
 * view's own way; it keeps the screen it belongs to.
 */
public class DesignDataLoader extends WebChromeClient {
    public final Activity activity;

    public DesignDataLoader(Activity activity) {
        this.activity = activity;
    }
}
