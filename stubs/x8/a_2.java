// Stand-in for an outside service's binder interface (minified AIDL, no registry serves it); only what ParcelAndListHelper calls.
package x8;

import android.os.IBinder;
import android.os.IInterface;

public interface a_2 extends IInterface {

    /** Wraps a remote binder as the interface. */
    abstract class Stub {
        public static a_2 asInterface(final IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface("x8.a_2");
            if (local instanceof a_2) return (a_2) local;
            return new a_2() {
                @Override
                public IBinder asBinder() {
                    return binder;
                }
            };
        }
    }
}
