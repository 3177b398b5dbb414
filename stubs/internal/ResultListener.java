// Stand-in for Firebase Auth / Google Play services internals under renamed packages (the sign-in and Play services IPC services are not rebuilt): only the members the copied messenger code calls.
package internal;

public interface ResultListener {
    void onSuccess(Object result);

    void onError(Throwable throwable);
}
