// Stand-in for Firebase Auth / Google Play services internals under renamed packages (the sign-in and Play services IPC services are not rebuilt): only the members the copied messenger code calls.
package internal;

/** Work run at its scheduled time. */
public interface ScheduledTask {
    void execute();
}
