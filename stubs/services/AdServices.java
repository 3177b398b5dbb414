// Stand-in for Google Mobile Ads SDK internals that this file set names under renamed packages: no registry serves
// them under these names; only the members the project calls, so the code compiles and runs without ads.
package services;

import app.printsquare.AppState;

public class AdServices {
    public static final AdServices instance = new AdServices();

    public final AppState appState = new AppState();
}
