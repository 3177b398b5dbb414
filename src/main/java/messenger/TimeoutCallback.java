/*
 * Callback with two roles set by its constructor. As an OnCompleteListener, it cleans up after a
 * messenger request: it drops the request's pending entry by key and cancels its timeout. As a
 * ResponseCallback, it continues unlinking a provider. It takes the first account in a lookup
 * response, builds an update that marks the request's provider as deleted, and passes it to
 * updateLinkedAccount. Failures go to the request's callback.
 */
package messenger;

import internal.LinkedAccountRequest;

import com.google.android.gms.common.api.Status;
import com.google.firebase.auth.internal.zzai;

import java.util.concurrent.ScheduledFuture;

import authapi.AccountInfoUpdate;
import authapi.AccountLookupResponse;
import authapi.AccountRecord;
import authapi.AuthCallback;
import authapi.ResponseCallback;
import authapi.TokenResponse;

import tasks.OnCompleteListener;
import tasks.Task;

public final class TimeoutCallback implements OnCompleteListener, ResponseCallback{

    /**
     * A LinkedAccountRequest or a ScheduledFuture timeout, depending on the constructor.
     */
    public final Object source;
    /**
     * The ResponseCallback that receives further failures, or the MessengerRpc that owns the
     * pending map.
     */
    public final Object owner;
    /**
     * A TokenResponse or the pending request's string key.
     */
    public final Object key;

    @Override
    public final void onSuccess(Object result) {
        // A null or empty user list both fall through to the "No users." failure.
        if (((AccountLookupResponse) result).accounts.users != null) {
            if (!((AccountLookupResponse) result).accounts.users.isEmpty()) {
                // Only the first returned account is used, even when several are listed.
                AccountRecord record = ((AccountLookupResponse) result).accounts.users.get(0);
                AccountInfoUpdate update = new AccountInfoUpdate();
                String str = ((TokenResponse) key).accessToken;
                validation.Checks.checkNotEmpty(str);
                update.idToken = str;
                String str2 = ((LinkedAccountRequest) source).providerId;
                validation.Checks.checkNotEmpty(str2);
                // The request's provider id is added to the update's deleted providers.
                update.deletedProviders.values.add(str2);
                authflow.AuthOperations.updateLinkedAccount((authflow.AuthOperations) ((LinkedAccountRequest) source).client, (AuthCallback) ((LinkedAccountRequest) source).callback, (TokenResponse) key, record, update, (ResponseCallback) owner);
                return;
            }
        }
        ((ResponseCallback) owner).onFailure("No users.");
    }

    @Override
    public final void onComplete(Task task) {
        MessengerRpc rpc = (MessengerRpc) owner;
        String str = (String) key;
        ScheduledFuture scheduledFuture = (ScheduledFuture) source;
        // The removal is done under the pending map's lock.
        synchronized (rpc.pendingRequests) {
            rpc.pendingRequests.remove(str);
        }
        // cancel(false) leaves an already running timeout uninterrupted but stops one that has not
        // started.
        scheduledFuture.cancel(false);
    }

    /**
     * Linked-account role: owner receives later failures and key holds the token response.
     */
    public TimeoutCallback(LinkedAccountRequest source, ResponseCallback msgHandlerCallback, TokenResponse phoneVerificationState){
        this.source = source;
        this.owner = msgHandlerCallback;
        this.key = phoneVerificationState;
    }

    public TimeoutCallback(MessengerRpc owner, String key, ScheduledFuture future){
        this.owner = owner;
        this.key = key;
        this.source = future;
    }


    @Override
    public final void onFailure(String serverError) {
        // The error string becomes a Status through zzai.zza and goes to the request's
        // AuthCallback.
        Status status = zzai.zza(serverError);
        ((AuthCallback) ((LinkedAccountRequest) source).callback).deliverFailure(status);
    }

}
