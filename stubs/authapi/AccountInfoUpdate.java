// Stand-in for Firebase Auth / Google Play services internals under renamed packages (the sign-in and Play services IPC services are not rebuilt): only the members the copied messenger code calls.
package authapi;

import java.util.ArrayList;
import java.util.List;

/** Changes to an account. */
public class AccountInfoUpdate {
    public String idToken;
    public String displayName;
    public String photoUrl;
    public final StringList deletedProviders = new StringList();

    public static class StringList {
        public final List<String> values = new ArrayList<>();
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }
}
