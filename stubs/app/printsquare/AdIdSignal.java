// Stand-in for Google Mobile Ads SDK internals that this file set names under renamed packages: no registry serves
// them under these names; only the members the project calls, so the code compiles and runs without ads.
package app.printsquare;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class AdIdSignal {
    public final AdvertisingIdClient.Info info;
    public final Object extra;
    public final PaidIdResult paidId;

    public AdIdSignal(AdvertisingIdClient.Info info, Object extra, PaidIdResult paidId) {
        this.info = info;
        this.extra = extra;
        this.paidId = paidId;
    }
}
