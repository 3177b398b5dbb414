package broadcast;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;


import java.util.HashSet;
import java.util.Set;

/**
 * Registers a shared receiver while there are callbacks or the registered flag is set, and
 * unregisters when neither holds.
 */
public abstract class ReceiverRegistrar {
  public final Set callbacks = new HashSet<>();
  public final IntentFilter filter;
  public final Context context;
  public ForwardingReceiver receiver = null;
  public final UpdateNotifier callback;
  public volatile boolean registered = false;

  /**
   * Constructor for this base class. Sub-classes should override
   * {@link ReceiverRegistrar#handleIntent(Context, Intent)} to handle pending broadcast
   * events when they occur.
   *
   * @param context any valid context can be supplied.  Its application context
   * is used when one is available
   * @param filter the broadcast intent filter specifying the messages to receiver
   */
  public ReceiverRegistrar(
      UpdateNotifier callback,
      IntentFilter filter,
      Context context) {
    this.callback = callback;
    this.filter = filter;
    // Prefer the application context, falling back to the given one
    Context applicationContext = context.getApplicationContext();
    // The application context outlives activities, so registering through it avoids leaking the
    // caller.
    this.context = applicationContext != null ? applicationContext : context;
  }

  /**
   * Subclasses override this method to handle intents that occur while they
   * are registered.
   *
   * @param context the context the receiver is running in (not necessarily the
   *                same at the context used to instantiate this class)
   * @param intent the intent received
   */
  public abstract void handleIntent(
          Context context, Intent intent);

  /**
   * Handles all the logic to add or remove the broadcast receiver.
   */
  public final void updateRegistration() {
    // Only add the registration if there is something to do with it.
    if ((registered || !callbacks.isEmpty())
        && receiver == null) {
      receiver = new ForwardingReceiver(this);
      context.registerReceiver(receiver, filter);
    }
    // Remove the registration if there aren't any callbacks waiting
    if (!registered && callbacks.isEmpty()) {
      ForwardingReceiver receiverSaved = receiver;
      if (receiverSaved != null) {
        context.unregisterReceiver(receiverSaved);
        // Cleared so a later update can register again.
        receiver = null;
      }
    }
  }
}
