// Stand-in for Firebase Auth / Google Play services internals under renamed packages (the sign-in and Play services IPC services are not rebuilt): only the members the copied messenger code calls.
package tasks;

/** Continues a finished task with the next one. */
public interface Continuation {
    Object then(Task task) throws Exception;
}
