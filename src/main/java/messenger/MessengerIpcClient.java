/*
 * Process-wide client that queues messenger requests on a current connection and returns each
 * request's task. One instance is created lazily with a single-thread scheduled executor. enqueue
 * is synchronized on the instance, so replacing a connection that refuses a request and resending
 * to the new one happen as one step.
 */
package messenger;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.annotation.concurrent.GuardedBy;

import tasks.Task;

public final class MessengerIpcClient {

    public final Context context;
    public final ScheduledExecutorService executor;

    @GuardedBy("this")
    public int state = 1;
    @GuardedBy("this")
    public MessengerConnection requestQueue = new MessengerConnection(this);
    @GuardedBy("MessengerIpcClient.class")
    public static MessengerIpcClient instance;

    public MessengerIpcClient(Context context, ScheduledExecutorService executor) {
        this.executor = executor;
        this.context = context.getApplicationContext();
    }

    /**
     * Class-level lock ensures concurrent first calls create one instance; later calls ignore
     * their context argument.
     */
    public static synchronized MessengerIpcClient getInstance(Context context) {
        if (instance == null) {
            instance = new MessengerIpcClient(context,
                    Executors.unconfigurableScheduledExecutorService(Executors.newScheduledThreadPool(1,
                            new threading.NamedThreadFactory("MessengerIpcClient"))));
        }
        return instance;
    }

    public final synchronized <T> Task<T> enqueue(MessengerRequest<T> request) {
        // Level 3 is Log.DEBUG, so the request text is built only when debug logging is enabled.
        if (Log.isLoggable("MessengerIpcClient", 3)) {
            String requestText = String.valueOf(request);
            // Initial capacity is the request text length plus 9, the length of "Queueing ".
            Log.d("MessengerIpcClient", new StringBuilder(requestText.length() + 9).append("Queueing ").append(requestText).toString());
        }
        // A refused request gets one retry on a fresh connection, which then becomes the current
        // one for later requests.
        if (!this.requestQueue.trySend(request)) {
            this.requestQueue = new MessengerConnection(this);
            this.requestQueue.trySend(request);
        }
        // Returns the request's task immediately, before any response.
        return request.taskSource.task;
    }


}
