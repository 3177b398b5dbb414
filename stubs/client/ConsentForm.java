// Stand-in for Google Mobile Ads SDK internals that this file set names under renamed packages: no registry serves
// them under these names; only the members the project calls, so the code compiles and runs without ads.
package client;

/** A consent form handed out by the remote ad service; the stand-in has no content. */
public class ConsentForm {
}
