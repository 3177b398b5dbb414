package yd;

import android.content.Context;
import android.os.Handler;

import java.util.concurrent.ExecutorService;

/** Hands a loader instance's requests to its executor. */
public class Dispatcher {
    public final Context context;
    public final ExecutorService service;

    public Dispatcher(Context context, ExecutorService service, Handler mainHandler, Downloader downloader, LruCache cache, Stats stats) {
        this.context = context;
        this.service = service;
    }
}
