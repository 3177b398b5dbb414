// Stand-in for Firebase Auth / Google Play services internals under renamed packages (the sign-in and Play services IPC services are not rebuilt): only the members the copied messenger code calls.
package tasks;

/** Told when a task is finished. */
public interface OnCompleteListener {
    void onComplete(Task task);
}
