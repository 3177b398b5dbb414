// Stand-in for library internals named under renamed packages by PolaroidUtils.kt: only the members it calls.
package app.polaroid;

import java.util.concurrent.ExecutorService;

/** Makes executors. */
public interface ExecutorFactory {
    ExecutorService createExecutor(int i);
}
