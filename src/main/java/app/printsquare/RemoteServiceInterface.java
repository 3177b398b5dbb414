/*
 * Binder interface that sends a wrapped request together with a callback, and returns a consent
 * form.
 */
package app.printsquare;

import android.os.IInterface;

import client.ConsentForm;
import wrapper.WrappedObject;

public interface RemoteServiceInterface
extends IInterface {
    public void sendRequest(WrappedObject positionFrame, RequestCallback callback);

    public ConsentForm getConsentForm();
}
