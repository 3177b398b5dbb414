// Stand-in for Google Mobile Ads SDK internals that this file set names under renamed packages: no registry serves
// them under these names; only the members the project calls, so the code compiles and runs without ads.
package service;

/** A client bound to a remote service. */
public class BaseClient {
    public boolean connected;

    public void disconnect() {
        connected = false;
    }
}
