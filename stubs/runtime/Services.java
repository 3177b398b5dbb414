// Stand-in for Google Mobile Ads SDK internals that this file set names under renamed packages: no registry serves
// them under these names; only the members the project calls, so the code compiles and runs without ads.
package runtime;

import app.printsquare.ErrorTracking;

public class Services {
    public static final Services instance = new Services();

    public final ErrorTracking errorTracking = new ErrorTracking();
}
