// Stand-in for Google Mobile Ads SDK internals that this file set names under renamed packages: no registry serves
// them under these names; only the members the project calls, so the code compiles and runs without ads.
package app.printsquare;

import java.io.IOException;

public class PaidIdClient {
    /** No paid-id service is reachable here: the answer is always the empty result. */
    public PaidIdResult fetch(String adId, String packageName, long number, boolean flag) throws IOException {
        return new PaidIdResult();
    }
}
