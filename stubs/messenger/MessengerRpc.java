// Stand-in for Google Play services messenger IPC internals (the Play services service it talks to is not rebuilt): only the members the copied messenger code calls.
package messenger;

import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import tasks.CompletionSource;
import tasks.Task;

/** Sends requests to Play services through MessengerIpcClient and keeps the ones still waiting. */
public class MessengerRpc {
    public final Map<String, CompletionSource<Bundle>> pendingRequests = new HashMap<>();
    private final Context context;

    public MessengerRpc(Context context) {
        this.context = context;
    }

    public Task<Bundle> sendRequest(Bundle data) {
        return MessengerIpcClient.getInstance(context).enqueue(new MessengerRequest<Bundle>(1, data));
    }
}
