// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt; the code inlines its obfuscated internals):
// the mediation adapter handed to the settings service.
package app.printsquare;

public class MediationAdapter {
}
