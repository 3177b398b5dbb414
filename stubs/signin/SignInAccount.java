// Stand-in for the sign-in services' accounts (Kakao, Naver, Google, Facebook, Apple; not rebuilt): the one plain
// account that the settings sns.id, sns.name and sns.email name, which each sign-in stand-in signs in.
package signin;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** The account of the settings (none when sns.id is not set), and the access token a service gives it. */
public final class SignInAccount {
    public final String id, name, email;

    private SignInAccount(String id, String name, String email) {
        this.id = id;
        this.name = name;
        this.email = email;
    }

    /** The account that the settings name, or null (nobody signs in: the sign-in answers cancelled). */
    public static SignInAccount current() {
        String id = System.getProperty("sns.id", "").trim();
        if (id.isEmpty()) return null;
        return new SignInAccount(id, System.getProperty("sns.name", id), System.getProperty("sns.email", ""));
    }

    /** The access token that a service ("kakao", "naver", "google", "facebook") gives this account. */
    public String token(String service) {
        // The services issue tokens of their own; this one is made from the service name and id,
        // so it never changes or expires.
        return service + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(id.getBytes(StandardCharsets.UTF_8));
    }

    /** The signed-in account whose token of a service this is, or null. */
    public static SignInAccount byToken(String service, String token) {
        SignInAccount account = current();
        return account != null && account.token(service).equals(token) ? account : null;
    }
}
