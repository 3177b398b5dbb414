package broadcast;

/** The owner a ReceiverRegistrar reports to; it is kept with the registrar. */
public interface UpdateNotifier {
}
