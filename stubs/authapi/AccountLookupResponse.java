// Stand-in for Firebase Auth / Google Play services internals under renamed packages (the sign-in and Play services IPC services are not rebuilt): only the members the copied messenger code calls.
package authapi;

import java.util.ArrayList;
import java.util.List;

/** The accounts found for a token. */
public class AccountLookupResponse {
    public final Accounts accounts = new Accounts();

    public static class Accounts {
        public List<AccountRecord> users = new ArrayList<>();
    }
}
