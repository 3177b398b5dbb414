// Stand-in for Google Mobile Ads SDK internals that this file set names under renamed packages: no registry serves
// them under these names; only the members the project calls, so the code compiles and runs without ads.
package app.printsquare;

import android.content.Context;

public class ErrorTracking {
    public Context appContext;
    public Object appInfo;
}
