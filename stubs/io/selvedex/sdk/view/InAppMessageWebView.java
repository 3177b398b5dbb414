// Stand-in for the in-app messaging / tracking SDK (no registry serves it; its services are not rebuilt): only the members the copied SDK code calls.
package io.selvedex.sdk.view;

import android.content.Context;
import android.webkit.WebView;

/** The web view an in-app message is drawn in. */
public class InAppMessageWebView extends WebView {
    public InAppMessageWebView(Context context) {
        super(context);
    }
}
