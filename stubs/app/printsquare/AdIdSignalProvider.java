// Stand-in for Google Mobile Ads SDK internals that this file set names under renamed packages: no registry serves
// them under these names; only the members the project calls, so the code compiles and runs without ads.
package app.printsquare;

import android.content.Context;

public class AdIdSignalProvider {
    public final Context context;
    public final boolean modeFlag;
    public final boolean requestFlag;

    public AdIdSignalProvider(Context context, boolean modeFlag, boolean requestFlag) {
        this.context = context;
        this.modeFlag = modeFlag;
        this.requestFlag = requestFlag;
    }
}
