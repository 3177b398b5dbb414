/*
 * Binder base class that answers local interface lookups with itself, checks the interface token
 * on ordinary calls and hands each transaction to an overridable handler.
 */
package binder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class InterfaceStub extends Binder implements IInterface {
    public InterfaceStub(String descriptor) {
        // Registers this object under the descriptor, so local lookups by that descriptor return
        // it and getInterfaceDescriptor reports it.
        this.attachInterface(this, descriptor);
    }

    public final IBinder asBinder() {
        return this;
    }

    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Codes above IBinder.LAST_CALL_TRANSACTION go to Binder's built-in handling first; if it
        // does not consume them, they still reach handleTransaction.
        if (code > 16777215) {
            if (super.onTransact(code, data, reply, flags)) {
                return true;
            }
        } else {
            data.enforceInterface(this.getInterfaceDescriptor());
        }

        return handleTransaction(code, data, reply, flags);
    }

    /**
     * Returning false reports the code as not handled.
     */
    public boolean handleTransaction(int code, Parcel data, Parcel reply, int flags) {
        return false;
    }
}
