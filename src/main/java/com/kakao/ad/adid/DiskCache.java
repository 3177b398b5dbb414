/*
 * Serializes reads, writes, removals and trims of a JournalCache under the app files directory on
 * one background executor. write queues an entry. scheduleRead opens a reader and hands it,
 * wrapped in an Editor, to the handler given to the constructor. The Editor's abort and remove
 * then run on the same executor. Successful writes, aborts and removals end by scheduling a trim
 * when the storage reports it needs one.
 */
package com.kakao.ad.adid;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

import com.kakao.ad.log.AdLog;
import com.kakao.ad.report.ErrorReporter;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function0;
import kotlin.Unit;

public final class DiskCache {
    private final JournalCache storage;
    /**
     * Core size 0, maximum 1 and an unbounded queue give at most one worker thread, so storage is
     * touched by one task at a time. The thread ends after 60 idle seconds.
     */
    private final ThreadPoolExecutor executor;
    /**
     * Keeps scheduleRead from queuing a second read while one is still pending.
     */
    private final AtomicBoolean readScheduled;
    /**
     * Likewise keeps at most one trim waiting in the queue.
     */
    private final AtomicBoolean trimScheduled;
    private final Function1<Editor, Unit> dataHandler;

    public final class Editor {
        /**
         * Reader opened by scheduleRead. readData reads it on the caller's thread, while abort and
         * remove act on it on the executor.
         */
        private final JournalCache.EntryReader reader;

        public final void abort() {
            final JournalCache.EntryReader reader = this.reader;
            final class Abort implements Runnable {
                public void run() {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        AdLog.INSTANCE.error("Failed to abort data", e);
                        ErrorReporter.getInstance().report(new RuntimeException("Failed to abort data", e));
                        return;
                    }
                    scheduleTrim();
                }
            }
            DiskCache.this.executor.execute(new Abort());
        }

        public final String readData() {
            return this.reader.getData();
        }

        public final void remove() {
            final JournalCache.EntryReader reader = this.reader;
            final class RemoveTask implements Runnable {
                public void run() {
                    try {
                        reader.remove();
                    } catch (IOException e) {
                        AdLog.INSTANCE.error("Failed to remove data", e);
                        ErrorReporter.getInstance().report(new RuntimeException("Failed to remove data", e));
                        return;
                    }
                    scheduleTrim();
                }
            }
            DiskCache.this.executor.execute(new RemoveTask());
        }

        public Editor(JournalCache.EntryReader reader) {
            Intrinsics.checkNotNullParameter(reader, "reader");
            this.reader = reader;
        }
    }

    public DiskCache(Context context, Function1<? super Editor, Unit> handleData) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(handleData, "handleData");
        this.dataHandler = (Function1<Editor, Unit>) handleData;
        this.storage = new JournalCache(context.getFilesDir() + "/kakaoad_cache", 0L, 0L, 6, null);
        this.executor = new ThreadPoolExecutor(0, 1, 60, TimeUnit.SECONDS, new LinkedBlockingQueue());
        this.readScheduled = new AtomicBoolean(false);
        this.trimScheduled = new AtomicBoolean(false);
    }

    private void scheduleTrim() {
        // shouldTrim is checked first, so the flag is claimed only when a trim is needed.
        if (storage.shouldTrim() && trimScheduled.compareAndSet(false, true)) {
            executor.execute(new Runnable() {
                @Override
                public final void run() {
                    // Cleared before trimming so that a call arriving during the trim can queue
                    // another one.
                    trimScheduled.set(false);
                    try {
                        storage.trim();
                    } catch (IOException e) {
                        AdLog.INSTANCE.error("Failed to trim the cache", e);
                        ErrorReporter.getInstance().report(new RuntimeException("Failed to trim the cache", e));
                    }
                }


            });
        }
    }

    public final void scheduleRead() {
        if (readScheduled.compareAndSet(false, true)) {
            executor.execute(new Runnable() {
                @Override
                public final void run() {
                    // Reset before reading so that a scheduleRead made during handling queues a
                    // fresh read instead of being dropped.
                    readScheduled.set(false);
                    JournalCache.EntryReader reader = storage.openReader();
                    // A null reader means nothing is read and the handler is not called.
                    if (reader != null) {
                        Editor dataReader = new Editor(reader);
                        dataHandler.invoke(dataReader);
                    }
                }
            });
        }
    }

    public final void write(Function0<String> getData) {
        Intrinsics.checkNotNullParameter(getData, "getData");
        // The timestamp is taken at call time on the caller's thread, while the data is produced
        // later on the executor.
        long time = System.currentTimeMillis();
        this.executor.execute(new Runnable() {
            @Override
            public final void run() {
                String data = getData.invoke();
                // A null result from getData writes nothing and schedules no trim.
                if (data != null) {
                    try {
                        storage.addEntry(time, data);
                    } catch (IOException e) {
                        AdLog.INSTANCE.warning("Failed to write data", e);
                        ErrorReporter.getInstance().report(new RuntimeException("Failed to write data", e));
                        return;
                    }
                    scheduleTrim();
                    return;
                }
            }
        });
    }
}
