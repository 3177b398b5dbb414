/*
 * Walks the shared PhotoCache.items list once and, for each item whose checked flag is still null,
 * passes a HeicImageCheck to JobLauncher.launch with a scope built for Dispatchers.IO. The loop
 * does no file work itself. Each launched check writes its outcome back into that item's checked
 * flag.
 */
package app.render;

import app.printsquare.JobLauncher;

import cf.Dispatchers;

import java.util.Iterator;

import app.polaroid.CoroutineScopes;
import fenralix.app.photoprint.PhotoCache;

@kotlin.coroutines.jvm.internal.DebugMetadata(c = "fenralix.app.utils.LoadImageUtils$initializeCacheImage$1", f = "LoadImageUtils.kt", l = {}, m = "invokeSuspend")
public final class CacheImageInit extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public CacheImageInit(kotlin.coroutines.Continuation<? super CacheImageInit> continuation) {
        super(2, (kotlin.coroutines.Continuation) continuation);
    }

    @Override
    public final kotlin.coroutines.Continuation<kotlin.Unit> create(Object obj, kotlin.coroutines.Continuation<?> continuation) {
        return (kotlin.coroutines.Continuation<kotlin.Unit>) (kotlin.coroutines.Continuation) new CacheImageInit((kotlin.coroutines.Continuation) continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        androidx.activity.MetalFrameCatalog.throwOnFailure(obj);

        // The size is read once, before the loop. The counter then caps the pass at size + 1
        // steps: with 3 items, i runs from 0 to 3, although the iterator normally ends first.
        Iterator<PhotoCache.PhotoItem> iterator = PhotoCache.items.iterator();
        int i = 0;
        final int size = PhotoCache.items.size();
        while (iterator.hasNext() && i <= size) {
            try {
                PhotoCache.PhotoItem photoItem = iterator.next();
                // Null means no check has been started for this item yet. Items already set to
                // true or false are skipped, so running this pass again does not start a second
                // check for them.
                if (photoItem.checked == null) {
                    JobLauncher.launch(CoroutineScopes.scopeOn(Dispatchers.IO), null, 0, new HeicImageCheck(photoItem, null), 3, null);
                }
            } catch (Throwable th) {
                // A failure on one item is wrapped and dropped. The counter still advances and the
                // loop moves on to the next item.
                androidx.activity.MetalFrameCatalog.createFailure(th);
            }
            i++;
        }
        return kotlin.Unit.INSTANCE;
    }

    @Override
    public Object invoke(Object obj, Object obj2) {
        // Each call builds a fresh instance and runs its body at once with Unit as the resumed
        // value.
        return new CacheImageInit((kotlin.coroutines.Continuation) obj2).invokeSuspend(kotlin.Unit.INSTANCE);
    }
}
