/*
 * Moves a pack's files from one storage location to another, then records the change. The
 * directory comes from store.getPackDir, keyed by pack id, storage and timestamp. Once the move
 * succeeds, promote runs a CaseRunnable on the lazily resolved executor, submits a PackStateTask
 * to manager and refreshes registry for the pack. Last, it notifies the lazily resolved callback.
 * If the source is missing or the rename fails, PackException is thrown before any of these
 * follow-up steps run.
 */
package app.photo;

import app.common.PackStateTask;
import app.common.CaseRunnable;
import app.inject.LazyValue;

import java.io.File;
import java.util.Objects;
import java.util.concurrent.Executor;

public final class PackPromoter {
    public final PackFileStore store;
    /**
     * Resolved on each promote call, not at construction, and cast to PackCallback there.
     */
    public final LazyValue callbackProvider;
    public final PackStorage manager;
    /**
     * Resolved on each promote call and cast to Executor there.
     */
    public final LazyValue executorProvider;
    public final PackRegistry registry;

    public PackPromoter(
            PackFileStore store,
            LazyValue callbackProvider,
            PackStorage manager,
            LazyValue executorProvider,
            PackRegistry registry) {
        this.store = store;
        this.callbackProvider = callbackProvider;
        this.manager = manager;
        this.executorProvider = executorProvider;
        this.registry = registry;
    }

    /**
     * Steps run in a fixed order: locate the source, move it, then queue work, update state,
     * refresh and notify. Each later step assumes the files are already at the destination
     * directory.
     */
    public final void promote(PromoteRequest request) {
        File source =
                store.getPackDir((String) request.packId, request.fromStorage, request.timestamp);
        // A missing source stops the promotion with the request's notification id attached, so
        // nothing has been created yet.
        if (!source.exists()) {
            throw new PackException(
                    String.format(
                            "Cannot find pack files to promote for pack %s at %s",
                            (String) request.packId, source.getAbsolutePath()),
                    request.notificationId);
        }

        File destination =
                store.getPackDir((String) request.packId, request.toStorage, request.timestamp);
        // Creates the destination path before the rename; the result of mkdirs is not checked, and
        // only the rename result decides success.
        destination.mkdirs();
        boolean fullySucceeded = source.renameTo(destination);
        if (!fullySucceeded) {
            throw new PackException(
                    String.format(
                            "Cannot promote pack %s from %s to %s",
                            (String) request.packId,
                            source.getAbsolutePath(),
                            destination.getAbsolutePath()),
                    request.notificationId);
        }

        ((Executor) executorProvider.get())
                .execute(new CaseRunnable(this, request, 4));

        Objects.requireNonNull(manager);
        manager.submit(
                new PackStateTask(
                        manager,
                        (String) request.packId,
                        request.toStorage,
                        request.timestamp));
        // Refreshed after the state task is submitted, and before the callback fires.
        registry.refresh((String) request.packId);

        ((PackCallback) callbackProvider.get())
                .onPackPromoted(request.notificationId, (String) request.packId);
    }
}
