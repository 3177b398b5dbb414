/*
 * Adds the stored query string to a Bundle under the key query_info.
 */
package app.printsquare;

import android.os.Bundle;
import android.text.TextUtils;

public final class QueryInfoCallback implements SignalConsumer {

    public final String query;

    public QueryInfoCallback(String query) {
        this.query = query;
    }

    @Override
    public final void accept(Object object) {
        Bundle bundle = (Bundle)object;
        // A null or empty query leaves the bundle untouched, so no empty entry is written.
        if (TextUtils.isEmpty(query)) {
            return;
        }
        bundle.putString("query_info", query);
    }
}
