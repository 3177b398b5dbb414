package yd;

import android.content.Context;
import android.os.Handler;

import java.util.concurrent.ExecutorService;

/** Hands a loader instance's requests to its executor. */
public class i_2 {
    public final Context a;
    public final ExecutorService b;

    public i_2(Context context, ExecutorService service, Handler mainHandler, r downloader, n_2 cache, z stats) {
        this.a = context;
        this.b = service;
    }
}
