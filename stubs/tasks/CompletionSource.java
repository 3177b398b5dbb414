// Stand-in for Firebase Auth / Google Play services internals under renamed packages (the sign-in and Play services IPC services are not rebuilt): only the members the copied messenger code calls.
package tasks;

/** Finishes its task. */
public class CompletionSource<T> {
    public final Task<T> task = new Task<>();

    public boolean trySetResult(T result) {
        if (!task.finish(result, null)) return false;
        task.notifyListeners();
        return true;
    }

    /**
     * Play services rejects a null exception; here null finishes the task as successful.
     */
    public boolean trySetException(Exception e) {
        if (!task.finish(null, e)) return false;
        task.notifyListeners();
        return true;
    }
}
