// Stand-in for Firebase Auth / Google Play services internals under renamed packages (the sign-in and Play services IPC services are not rebuilt): only the members the copied messenger code calls.
package authapi;

import android.os.RemoteException;
import android.util.Log;

import com.google.android.gms.common.api.Status;
import com.google.firebase.auth.PhoneAuthCredential;

/** Hands the outcome of a sign-in call to its caller. */
public class AuthCallback {
    public interface Delegate {
        void onFailure(Status status) throws RemoteException;

        void onFailureWithCredential(Status status, PhoneAuthCredential credential) throws RemoteException;
    }

    public final Delegate delegate;
    public final logging.TaggedLogger logger = new logging.TaggedLogger("AuthCallback");

    public AuthCallback(Delegate delegate) {
        this.delegate = delegate;
    }

    public void deliverFailure(Status status) {
        try {
            delegate.onFailure(status);
        } catch (RemoteException e) {
            Log.e(logger.tag, logger.format("RemoteException when sending failure result.", new Object[0]), e);
        }
    }
}
