// Stand-in for Firebase Auth / Google Play services internals under renamed packages (the sign-in and Play services IPC services are not rebuilt): only the members the copied messenger code calls.
package authapi;

public interface ResponseCallback {
    void onSuccess(Object result);

    void onFailure(String serverError);
}
