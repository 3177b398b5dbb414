package broadcast;

public class LocalBroadcastHelper {
}
