// Stand-in for the in-app messaging / tracking SDK (no registry serves it; its services are not rebuilt): only the members the copied SDK code calls.
package io.selvedex.sdk.c0;

import android.content.Context;

import java.net.HttpURLConnection;

/** One image request: the context for resources and the open connection. */
public final class b_2 {
    public final Context a;
    public HttpURLConnection b;

    public b_2(Context context) {
        this.a = context;
    }
}
