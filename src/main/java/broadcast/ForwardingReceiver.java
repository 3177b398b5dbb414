package broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Proxy that forwards all calls to {@link #onReceive} to a {@link ReceiverRegistrar} for
 * handling.
 */
public final class ForwardingReceiver extends BroadcastReceiver {
  /**
   * All broadcasts received go to this registrar.
   */
  public final ReceiverRegistrar owner;

  public ForwardingReceiver(ReceiverRegistrar owner) {
    this.owner = owner;
  }

  @Override
  public final void onReceive(Context context, Intent intent) {
    owner.handleIntent(context, intent);
  }
}
