// Stand-in for Firebase Auth / Google Play services internals under renamed packages (the sign-in and Play services IPC services are not rebuilt): only the members the copied messenger code calls.
package validation;

public final class Checks {
    public static String checkNotEmpty(String value) {
        if (value == null || value.isEmpty()) throw new IllegalArgumentException("Given String is empty or null");
        return value;
    }
}
