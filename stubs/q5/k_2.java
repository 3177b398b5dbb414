// Stand-in for the Facebook login SDK (a sign-in service, not rebuilt; no registry serves the obfuscated build the code names): nobody can sign in with Facebook here.
package q5;

/** FacebookCallback: a = onSuccess. */
public interface k_2<T> {
    void a(T result);
}
