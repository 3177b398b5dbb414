/*
 * Dialog button handler for WebViewActivity that opens MainHomeActivity and then finishes the web
 * view screen, so Back from home does not return to it.
 */
package app.network;

import android.content.DialogInterface;
import android.content.Intent;

import fenralix.app.MainHomeActivity;
import fenralix.app.WebViewActivity;

public class WebViewMainHomeClickListener implements DialogInterface.OnClickListener {
    public final WebViewActivity activity;

    public WebViewMainHomeClickListener(WebViewActivity webViewActivity) {
        this.activity = webViewActivity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        WebViewActivity webViewActivity = this.activity;
        webViewActivity.startActivity(new Intent(webViewActivity, MainHomeActivity.class));
        this.activity.finish();
    }
}
