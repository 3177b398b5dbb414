/*
 * Runnable that performs one of four deferred actions on target, chosen by kind: failing an RPC
 * completion source with a TIMEOUT IOException, marking a readiness tracker ready, reporting an
 * error to a load operation's session listener, or running a scheduled task.
 */
package messenger;

import android.util.Log;

import internal.ErrorDetails;
import internal.LoadOperation;
import internal.ReadinessTracker;
import internal.ScheduledTask;

import java.io.IOException;

public final class DispatchRunnable implements Runnable{

    public final int kind;

    public final Object target;

    public DispatchRunnable(Object target,  int kind){
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind){
            case 0:
                // trySetException succeeds only while the source is still pending, so the warning
                // is logged only when no response arrived first.
                if (((tasks.CompletionSource) target).trySetException(new IOException("TIMEOUT"))) {
                    Log.w("Rpc", "No response");
                }
                return;
            case 1:
                // The check and completion happen under the tracker's lock, so a future already
                // done is left unchanged.
                synchronized ((ReadinessTracker)target) {
                    if (!((ReadinessTracker)target).readyFuture.isDone()) {
                        ((ReadinessTracker)target).readyFuture.complete(Boolean.TRUE);
                    }
                }
                return;
            case 2:
                ((LoadOperation)target).session.listener.reportError(ErrorDetails.create(4, null, null));
                return;
            // Any kind other than 0, 1 or 2 treats target as a ScheduledTask.
            default:
                ((ScheduledTask)target).execute();
                return;
        }


    }

}
