// Stand-in for an outside SDK's parcel helper (minified, no registry serves it); only what ParcelAndListHelper calls.
package app.printsquare;

import android.os.Parcel;

public class ParcelRecycler {

    /** Done with a reply parcel: gives it back to the pool. */
    public static void recycle(Parcel reply) {
        reply.recycle();
    }
}
