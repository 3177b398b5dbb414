/*
 * Click handler made by OrderListActivity's adapter for one order row. It opens WebViewActivity on
 * the URL given at construction, with a fixed Korean title.
 */
package app.network;

import android.content.Intent;
import android.view.View;

import fenralix.app.OrderListActivity;
import fenralix.app.WebViewActivity;

public final class OpenWebPageClickListener implements View.OnClickListener {
    public final OrderListActivity.OrderListAdapter owner;
    public final String url;

    public OpenWebPageClickListener(OrderListActivity.OrderListAdapter owner, String url) {
        this.owner = owner;
        this.url = url;
    }

    @Override
    public final void onClick(View view) {
        Intent intent = new Intent(this.owner.activity, WebViewActivity.class);
        // WebViewActivity is handed the page and its heading under the keys "URL" and "TITLE".
        intent.putExtra("URL", this.url);
        intent.putExtra("TITLE", "입금 안내");
        this.owner.activity.startActivity(intent);
    }
}
