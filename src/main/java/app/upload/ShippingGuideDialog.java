/*
 * Opens a full-screen popup dialog that loads a fixed web page with JavaScript enabled and offers
 * a close icon.
 */
package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;

import fenralix.app.R;

public final class ShippingGuideDialog extends Dialog {
    public WebView webView;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Window window = getWindow();
        if (window != null) {
            // A freshly built LayoutParams is applied, so window attributes other than size and
            // gravity take its defaults, and the layout is inflated only when a window exists.
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            // The window fills the screen.
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.gravity = Gravity.CENTER;
            window.setAttributes(layoutParams);
            setContentView(R.layout.dlg_multi_shipping_guide);
        }
        ((ImageView) findViewById(R.id.iv_close)).setOnClickListener(new CloseIconClickListener(this, 0));
        WebView webView = findViewById(R.id.webViewContent);
        this.webView = webView;
        // JavaScript is switched on before loadUrl so scripts on the page run from the first load.
        webView.getSettings().setJavaScriptEnabled(true);
        this.webView.loadUrl("https://service.example/service/multi_delivery/multi_delivery_pop.html");
    }

    public ShippingGuideDialog(Context context) {
        super(context, R.style.PopupDialog);
    }
}
