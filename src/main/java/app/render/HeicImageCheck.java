package app.render;

import cf.z;

import fenralix.app.photoprint.PhotoCache;

import java.io.File;
import java.util.Iterator;
import java.util.List;

/**
 * Coroutine body that marks a photo unsupported when its metadata holds a heif or heic directory.
 */
@oe.e_2(c = "fenralix.app.utils.LoadImageUtils$checkHEICImage$1", f = "LoadImageUtils.kt", l = {}, m = "invokeSuspend")
public final class HeicImageCheck extends oe.h_2 implements ue.p_2 {
    public final PhotoCache.PhotoItem photo;

    public HeicImageCheck(PhotoCache.PhotoItem photoItem, me.d_2<? super HeicImageCheck> continuation) {
        super(2, (me.d_2) continuation);
        this.photo = photoItem;
    }

    @Override
    public final me.d_2<ke.l_2> a(Object obj, me.d_2<?> continuation) {
        return (me.d_2<ke.l_2>) (me.d_2) new HeicImageCheck(this.photo, (me.d_2) continuation);
    }

    @Override
    public final Object e(Object obj) {
        androidx.activity.i_2.k(obj);
        // Starts as supported; only a matching directory name or a failure to read the file clears
        // it.
        this.photo.setChecked(true);
        PhotoCache.PhotoItem photoItem = this.photo;
        Object result;
        try {
            Iterator<i4.b_2> directories = ((List<i4.b_2>) v3.c_2.a(new File(photoItem.path)).b).iterator();
            while (directories.hasNext()) {
                i4.b_2 directory = directories.next();
                String name = directory.l();
                // Name matching ignores case, so "HEIF" and "HEIC" also match.
                if (bf.h_2.o(name, "heif", true)) {
                    photoItem.setChecked(false);
                } else {
                    String name2 = directory.l();
                    if (bf.h_2.o(name2, "heic", true)) {
                        photoItem.setChecked(false);
                    }
                }
            }
            result = ke.l_2.a;
        } catch (Throwable th) {
            result = androidx.activity.i_2.c(th);
        }
        PhotoCache.PhotoItem photoItem2 = this.photo;
        // Any exception while reading metadata also marks the photo unsupported.
        if (ke.h_2.a(result) != null) {
            photoItem2.setChecked(false);
        }
        return ke.l_2.a;
    }

    @Override
    public Object invoke(Object obj, Object obj2) {
        return ((HeicImageCheck) a((z) obj, (me.d_2) obj2)).e(ke.l_2.a);
    }
}
