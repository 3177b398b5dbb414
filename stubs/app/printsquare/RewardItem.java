// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt; the code inlines its obfuscated internals):
// a reward the user earned.
package app.printsquare;

public class RewardItem {
}
