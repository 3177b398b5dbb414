/*
 * Checks one cached photo by reading its file's metadata with the metadata-extractor library. The
 * photo's checked flag is set to false when any metadata directory is named heif or heic, or when
 * reading fails. Otherwise it stays true. CacheImageInit starts one of these for each unchecked
 * item, so the flag's move from null to true or false is what stops a photo from being checked
 * twice.
 */
package app.render;

import cf.CoroutineScope;

import fenralix.app.photoprint.PhotoCache;

import java.io.File;
import java.util.Iterator;
import java.util.List;

@kotlin.coroutines.jvm.internal.DebugMetadata(c = "fenralix.app.utils.LoadImageUtils$checkHEICImage$1", f = "LoadImageUtils.kt", l = {}, m = "invokeSuspend")
public final class HeicImageCheck extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final PhotoCache.PhotoItem photo;

    public HeicImageCheck(PhotoCache.PhotoItem photoItem, kotlin.coroutines.Continuation<? super HeicImageCheck> continuation) {
        super(2, (kotlin.coroutines.Continuation) continuation);
        this.photo = photoItem;
    }

    @Override
    public final kotlin.coroutines.Continuation<kotlin.Unit> create(Object obj, kotlin.coroutines.Continuation<?> continuation) {
        return (kotlin.coroutines.Continuation<kotlin.Unit>) (kotlin.coroutines.Continuation) new HeicImageCheck(this.photo, (kotlin.coroutines.Continuation) continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        androidx.activity.MetalFrameCatalog.throwOnFailure(obj);
        // The flag is set to true before any reading, which makes it non-null at once. True is the
        // result kept when no HEIF or HEIC directory turns up.
        this.photo.setChecked(true);
        PhotoCache.PhotoItem photoItem = this.photo;
        Object result;
        try {
            // Reads the file at the photo's path. A missing or unreadable file throws, and that is
            // caught below.
            Iterator<com.drew.metadata.Directory> directories = com.drew.imaging.ImageMetadataReader.readMetadata(new File(photoItem.path)).getDirectories().iterator();
            while (directories.hasNext()) {
                com.drew.metadata.Directory directory = directories.next();
                String name = directory.getName();
                // The comparison ignores case because the third argument is true, so "HEIF" and
                // "Heic" also match. The loop keeps going after a match, which only sets false
                // again.
                if (kotlin.text.StringsKt.equals(name, "heif", true)) {
                    photoItem.setChecked(false);
                } else {
                    String name2 = directory.getName();
                    if (kotlin.text.StringsKt.equals(name2, "heic", true)) {
                        photoItem.setChecked(false);
                    }
                }
            }
            result = kotlin.Unit.INSTANCE;
        } catch (Throwable th) {
            // Any Throwable becomes a Failure value instead of propagating out of the coroutine.
            result = androidx.activity.MetalFrameCatalog.createFailure(th);
        }
        PhotoCache.PhotoItem photoItem2 = this.photo;
        if (result instanceof kotlin.Result.Failure) {
            // A failed read marks the photo false, the same outcome as a HEIF or HEIC match.
            photoItem2.setChecked(false);
        }
        return kotlin.Unit.INSTANCE;
    }

    @Override
    public Object invoke(Object obj, Object obj2) {
        // Routes through create, so the new instance keeps the same photo before its body runs.
        return ((HeicImageCheck) (Object) create((CoroutineScope) obj, (kotlin.coroutines.Continuation) obj2)).invokeSuspend(kotlin.Unit.INSTANCE);
    }
}
