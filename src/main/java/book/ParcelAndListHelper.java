/*
 * Three unrelated static helpers, each joining two steps into one call.
 */
package book;

import android.content.ContentValues;
import android.os.Parcel;

import app.printsquare.ParcelRecycler;

import java.util.ArrayList;

public final class ParcelAndListHelper {

    public static Object putLongAndGet(long value, ContentValues values, String key,
            ArrayList list, int index) {
        values.put(key, Long.valueOf(value));
        // Throws IndexOutOfBoundsException for an index outside the list, but only after the value
        // is already in values.
        return list.get(index);
    }

    public static x8.a_2 readBinderAndRecycle(Parcel data, Parcel reply) {
        x8.a_2 binder = x8.a_2.Stub.asInterface(data.readStrongBinder());
        // reply is recycled before returning, so callers must not use it afterward.
        ParcelRecycler.recycle(reply);
        return binder;
    }

    public static void appendAndCollect(StringBuilder sb, String chunk, ArrayList results) {
        sb.append(chunk);
        // Adds a snapshot of the whole builder, so appending "b" after "a" adds "ab", not "b".
        results.add(sb.toString());
    }
}
