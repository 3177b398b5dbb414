/*
 * One action to run against a binder target, allowed to throw RemoteException.
 */
package app.common;

import android.os.RemoteException;

/** A call made on a remote (binder) object. */
public interface RemoteCall {
    void invoke(Object target) throws RemoteException;
}
