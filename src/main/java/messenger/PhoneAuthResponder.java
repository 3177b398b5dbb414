/*
 * Class whose two Object fields take a different role depending on the constructor. With two
 * counts, they are BatchEntry lists that addListener and addPending fill and build turns into an
 * EntryBatch. With a binder, exactly one holds a Messenger or MessengerCompat, chosen by interface
 * descriptor. With a request context and response callback, the object handles a phone sign-in
 * response: it returns a credential with a failure status, or finishes sign-in.
 */
package messenger;

import android.os.IBinder;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import internal.AuthRequestContext;
import internal.BatchEntry;
import internal.EntryBatch;

import authapi.AuthCallback;
import authapi.PhoneSignInResponse;
import authapi.ResponseCallback;
import authapi.TokenResponse;

import com.google.android.gms.common.api.Status;
import com.google.firebase.auth.PhoneAuthCredential;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class PhoneAuthResponder implements ResponseCallback{

    /**
     * Holds a BatchEntry list, a Messenger, null, or a ResponseCallback, depending on the
     * constructor used.
     */
    public final Object listeners;
    public final Object pendingResults;

    public PhoneAuthResponder(int listenerCount, int pendingCount){
        // A count of zero gives the immutable empty list, so calling the matching add method on
        // that instance throws UnsupportedOperationException.
        this.listeners = listenerCount == 0 ? Collections.<BatchEntry>emptyList() : new ArrayList<BatchEntry>(listenerCount);
        this.pendingResults = pendingCount == 0 ? Collections.<BatchEntry>emptyList() : new ArrayList<BatchEntry>(pendingCount);
    }

    @Override 
    public final void onSuccess(Object result) {
        // Valid only for the request-context constructor, where pendingResults is the
        // AuthRequestContext.
        PhoneSignInResponse response = (PhoneSignInResponse) result;
        // A non-empty temporary proof means the sign-in is not finished here; the caller instead
        // gets status 17025 together with a credential built from the proof and its phone number.
        if (!TextUtils.isEmpty(response.temporaryProof)) {
            PhoneAuthCredential credential = PhoneAuthCredential.zzd(response.proofPhoneNumber, response.temporaryProof);
            AuthCallback callback = (AuthCallback) ((AuthRequestContext) this.pendingResults).callback;
            Status status = new Status(17025, null);
            // Throws NullPointerException if the request context carries no callback.
            Objects.requireNonNull(callback);
            try {
                callback.delegate.onFailureWithCredential(status, credential);
                return;
            } catch (RemoteException e) {
                logging.TaggedLogger basicLogger = callback.logger;
                Log.e(basicLogger.tag, basicLogger.format("RemoteException when sending failure result.", new Object[0]), e);
                return;
            }
        }
        // Otherwise the tokens are repackaged as a Bearer TokenResponse, with expiresIn boxed as
        // the expiry, and sign-in is finished for provider "phone", with listeners passed on as
        // the failure callback.
        authflow.AuthOperations.finishPhoneSignIn((authflow.AuthOperations) ((AuthRequestContext) this.pendingResults).client, new TokenResponse(response.refreshToken, response.idToken, Long.valueOf(response.expiresIn), "Bearer"), "phone", response.phoneNumber, (AuthCallback) ((AuthRequestContext) this.pendingResults).callback, (ResponseCallback) this.listeners);
    }

    /**
     * Picks the wrapper by the binder's interface descriptor, leaving the other field null.
     */
    public PhoneAuthResponder(IBinder binder) throws RemoteException {
        String descriptor = binder.getInterfaceDescriptor();
        if ("android.os.IMessenger".equals(descriptor)) {
            listeners = new Messenger(binder);
            pendingResults = null;
        } else if ("com.google.android.gms.iid.IMessengerCompat".equals(descriptor)) {
            pendingResults = new MessengerCompat(binder);
            listeners = null;
        } else {
            String descriptorText = String.valueOf(descriptor);
            // String.valueOf turns a null descriptor into "null", so the message always includes
            // some descriptor text.
            Log.w("MessengerIpcClient", descriptorText.length() != 0 ? "Invalid interface descriptor: ".concat(descriptorText) : new String("Invalid interface descriptor: "));
            // An unrecognised descriptor is raised as RemoteException, so callers handle it like
            // any other remote failure.
            throw new RemoteException();
        }
    }
    public PhoneAuthResponder(AuthRequestContext requestContext, ResponseCallback responseCallback) {
        this.pendingResults = requestContext;
        this.listeners = responseCallback;
    }

    /**
     * Adds a new pending result to the batch.
     */
    public PhoneAuthResponder addPending(BatchEntry pending) {
        ((List<BatchEntry>) pendingResults).add(pending);
        // Returns this so additions can be chained before build.
        return this;
    }

    /**
     * Adds a new listener to the batch.
     */
    public PhoneAuthResponder addListener(BatchEntry listener) {
        ((List<BatchEntry>) listeners).add(listener);
        return this;
    }

    /**
     * Creates an {@code EntryBatch} from the listener and pending lists.
     */
    public EntryBatch build() {
        // The lists are passed to EntryBatch as they are.
        return new EntryBatch((List<BatchEntry>) listeners, (List<BatchEntry>) pendingResults);
    }

    /**
     * Valid only for the request-context constructor, where listeners is the ResponseCallback.
     */
    @Override
    public final void onFailure(String serverError) {
        ((ResponseCallback) this.listeners).onFailure(serverError);
    }

}
