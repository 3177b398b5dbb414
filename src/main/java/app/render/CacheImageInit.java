package app.render;

import app.printsquare.s90;

import cf.i0;

import java.util.Iterator;

import app.polaroid.w9_2;
import fenralix.app.photoprint.PhotoCache;

/**
 * Launches one HeicImageCheck for each gallery photo whose checked field is still null.
 */
@oe.e_2(c = "fenralix.app.utils.LoadImageUtils$initializeCacheImage$1", f = "LoadImageUtils.kt", l = {}, m = "invokeSuspend")
public final class CacheImageInit extends oe.h_2 implements ue.p_2 {
    public CacheImageInit(me.d_2<? super CacheImageInit> continuation) {
        super(2, (me.d_2) continuation);
    }

    @Override
    public final me.d_2<ke.l_2> a(Object obj, me.d_2<?> continuation) {
        return (me.d_2<ke.l_2>) (me.d_2) new CacheImageInit((me.d_2) continuation);
    }

    @Override
    public final Object e(Object obj) {
        androidx.activity.i_2.k(obj);

        Iterator<PhotoCache.PhotoItem> iterator = PhotoCache.galleryFiles.iterator();
        int i = 0;
        final int size = PhotoCache.galleryFiles.size();
        // The i <= size bound stops the loop if the list grows while it is being iterated.
        while (iterator.hasNext() && i <= size) {
            try {
                PhotoCache.PhotoItem photoItem = iterator.next();
                if (photoItem.checked == null) {
                    s90.o(w9_2.a(i0.b), null, 0, new HeicImageCheck(photoItem, null), 3, null);
                }
            } catch (Throwable th) {
                androidx.activity.i_2.c(th);
            }
            i++;
        }
        return ke.l_2.a;
    }

    @Override
    public Object invoke(Object obj, Object obj2) {
        return new CacheImageInit((me.d_2) obj2).e(ke.l_2.a);
    }
}
