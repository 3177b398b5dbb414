// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt; the code inlines its obfuscated internals):
// the listener told of an earned reward (b).
package j7;

public interface o_2 {
    void b(app.printsquare.u20 rewardItem);
}
