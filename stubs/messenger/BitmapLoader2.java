// Stand-in for Google Play services messenger IPC internals (the Play services service it talks to is not rebuilt): only the members the copied messenger code calls.
package messenger;

/**
 * The connection to the Play services messenger service. That service is not on this device, so a request
 * sent here fails at once.
 */
public class BitmapLoader2 {
    public final MessengerIpcClient client;

    public BitmapLoader2(MessengerIpcClient client) {
        this.client = client;
    }

    public synchronized boolean trySend(DownloadInfo<?> request) {
        request.taskSource.trySetException(new MessengerIpcException("SERVICE_NOT_AVAILABLE", null));
        return true;
    }
}
