/*
 * Multi-role callback whose fields take their meaning from which interface method runs. As a
 * ResultListener with kind 1, it returns a queued task to a TaskQueue and resumes the queue. With
 * other kinds, onSuccess turns a token response into an account update and onFailure delivers a
 * Status to an AuthCallback. As a Continuation, it resends a messenger request when the first
 * reply asks for it.
 */
package messenger;

import android.os.Bundle;

import internal.Continuations;
import internal.QueuedTask;
import internal.ResultListener;
import internal.TaskQueue;

import authapi.AccountInfoUpdate;
import authapi.AuthCallback;
import authapi.ResponseCallback;
import authapi.TokenResponse;

import com.google.android.gms.common.api.Status;
import com.google.firebase.auth.internal.zzai;

import java.util.Objects;

import tasks.Continuation;
import tasks.Task;

public final class RequestCallback implements Continuation, ResultListener, ResponseCallback{

    public final int kind;
    public final Object target;
    public final Object payload;

    public RequestCallback(Object target, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void onSuccess(Object result){
        // For kind 1 the payload task goes back to the head of the pending deque, so it is the
        // next one taken, and the queue resumes only while its state is 1.
        switch(kind) {
            case 1:
                synchronized ((TaskQueue)target) {
                    ((TaskQueue)target).currentFuture=null;
                    ((TaskQueue)target).pending.addFirst((QueuedTask)payload);
                    if (((TaskQueue)target).state != 1) {
                        return;
                    }
                    ((TaskQueue)target).runNext();
                }
                return ;
            default:
                // Any other kind expects a TokenResponse; its access token becomes the update's id
                // token, and this object is passed along to receive failures.
                TokenResponse tokenResponse = (TokenResponse)result;
                AccountInfoUpdate update = new AccountInfoUpdate();
                String str = tokenResponse.accessToken;
                validation.Checks.checkNotEmpty(str);
                update.idToken = str;
                update.setDisplayName(null);
                update.setPhotoUrl(null);
                authflow.AuthOperations.updateAccount((authflow.AuthOperations)target, (AuthCallback)payload, tokenResponse, update, this);
                ;
        }

    }

    @Override
    public void onError(Throwable throwable) {
        // Errors only clear the in-flight future; unlike success, the payload is not put back in
        // the queue.
        synchronized ((TaskQueue)target) {
            ((TaskQueue)target).currentFuture=null;
        }
    }

    @Override
    public final Object then(Task task) {
        MessengerRpc rpc = (MessengerRpc) this.payload;
        Bundle bundleExtras = (Bundle) this.target;
        Objects.requireNonNull(rpc);
        if (task.isSuccessful()) {
            Bundle bundle = (Bundle) task.getResult();
            if (bundle != null && bundle.containsKey("google.messenger")) {
                task = rpc.sendRequest(bundleExtras).continueWithTask(Runnable::run, Continuations.RESULT_CONTINUATION);
            }

        }
        return task;
    }

    // Constructor when kind is 0
    public RequestCallback(MessengerRpc rpc, Bundle bundleExtras) {
        this.kind = 0;  // Set kind to 0 (constant value)
        this.payload = rpc;
        this.target = bundleExtras;

    }

    @Override
    public final void onFailure(String serverError){
        // The server error string is turned into a Status by zzai.zza and handed to the
        // AuthCallback held in payload.
        Status status = zzai.zza(serverError);
        ((AuthCallback) payload).deliverFailure(status);
    }
}
