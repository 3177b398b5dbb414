/*
 * Checked exception for messenger IPC failures, keeping a message and cause.
 */
package messenger;

public final class MessengerIpcException extends Exception{

    public MessengerIpcException(String message, Throwable cause) {
        super(message, cause);
    }

}
