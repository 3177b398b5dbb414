// Stand-in for Google Play services messenger IPC internals (the Play services service it talks to is not rebuilt): only the members the copied messenger code calls.
package messenger;

import android.os.Bundle;

import tasks.CompletionSource;

/** One request to the Play services messenger, with the task that gets its answer. */
public class MessengerRequest<T> {
    public final int what;
    public final Bundle data;
    public final CompletionSource<T> taskSource = new CompletionSource<>();

    public MessengerRequest(int what, Bundle data) {
        this.what = what;
        this.data = data;
    }

    @Override
    public String toString() {
        return "Request { what=" + what + " data=" + data + " }";
    }
}
