// Stand-in for Google Play services messenger IPC internals (the Play services service it talks to is not rebuilt): only the members the copied messenger code calls.
package messenger;

/**
 * The connection to the Play services messenger service. That service is not on this device, so a request
 * sent here fails at once.
 */
public class MessengerConnection {
    public final MessengerIpcClient client;

    public MessengerConnection(MessengerIpcClient client) {
        this.client = client;
    }

    public synchronized boolean trySend(MessengerRequest<?> request) {
        // Fails every request at once; the real connection binds and queues it.
        request.taskSource.trySetException(new MessengerIpcException("SERVICE_NOT_AVAILABLE", null));
        return true;
    }
}
