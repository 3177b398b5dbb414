// Stand-in for Google Mobile Ads SDK internals that this file set names under renamed packages: no registry serves
// them under these names; only the members the project calls, so the code compiles and runs without ads.
package ads;

import app.printsquare.FlagValues;

public class AdsClient {
    public static final AdsClient instance = new AdsClient();

    public final FlagValues flagReader = new FlagValues();
}
