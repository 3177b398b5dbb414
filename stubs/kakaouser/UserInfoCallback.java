// Stand-in for the Kakao sign-in SDK (a sign-in service, not rebuilt): it signs in the account that the settings sns.id, sns.name and sns.email name (signin.SignInAccount), and answers cancelled when none is set.
package kakaouser;

import kotlin.jvm.functions.Function2;

/** Hands the user (or the error) of a user request to the consumer. */
public class UserInfoCallback implements Function2 {
    public final functions.BiResultConsumer consumer;

    public UserInfoCallback(functions.BiResultConsumer consumer) {
        this.consumer = consumer;
    }

    @Override
    public Object invoke(Object user, Object error) {
        return consumer.invoke(user, error);
    }
}
