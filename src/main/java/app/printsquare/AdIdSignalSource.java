/*
 * Turns an advertising id info object into an AdIdSignal that also carries a paid id result. apply
 * reads a settings flag chosen by the provider's modeFlag. Only when that flag is true does it ask
 * the PaidIdService client for a result, holding the PaidIdService class lock during the fetch. An
 * IOException or IllegalArgumentException during the lookup is reported and replaced by an empty
 * PaidIdResult, so apply still returns a signal.
 */
package app.printsquare;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.IOException;
import java.util.Objects;

import client.Settings;
import runtime.Services;

public final class AdIdSignalSource implements Transform {

    public final AdIdSignalProvider signalSource;

    public AdIdSignalSource(AdIdSignalProvider signalSource) {
        this.signalSource = signalSource;
    }

    @Override
    public final Object apply(Object info) {
        AdIdSignalProvider signalSource = this.signalSource;
        AdvertisingIdClient.Info advertisingInfo = (AdvertisingIdClient.Info) info;
        Objects.requireNonNull(signalSource);
        // Starts empty, so the signal carries an empty result when the lookup is disabled.
        PaidIdResult result = new PaidIdResult();
        Settings settings = Settings.instance;
        // each mode has its own flag that enables the paid id lookup
        boolean fetchPaidId;
        if (!signalSource.modeFlag) {
            Flag enabledFlag = Flags.paidIdEnabled;
            fetchPaidId = ((Boolean)settings.flags.get(enabledFlag)).booleanValue();
        } else {
            Flag modeEnabledFlag = Flags.paidIdEnabledInMode;
            fetchPaidId = ((Boolean)settings.flags.get(modeEnabledFlag)).booleanValue();
        }
        if (fetchPaidId) {
            try {
                PaidIdClient client = PaidIdService.getClient(signalSource.context);
                // A null info or id throws NullPointerException, which the catch below does not
                // handle, so it leaves apply.
                Objects.requireNonNull(advertisingInfo);
                String id = advertisingInfo.getId();
                Objects.requireNonNull(id);
                long value = (Long)settings.flags.get(Flags.paidIdNumber);
                String packageName = signalSource.context.getPackageName();
                boolean flag = signalSource.requestFlag;
                Objects.requireNonNull(client);
                // Locks on the class object, so fetches made through any instance run one at a
                // time.
                synchronized (PaidIdService.class) {
                    result = client.fetch(id, packageName, value, flag);
                }
            } catch (IOException | IllegalArgumentException ex) {
                ErrorTracking tracking = Services.instance.errorTracking;
                ErrorReporter.create(tracking.appContext, tracking.appInfo).report(ex, "AdIdInfoSignalSource.getPaidV1");
                // Falls back to an empty result instead of letting the failure leave apply.
                result = new PaidIdResult();
            }
        }
        return new AdIdSignal(advertisingInfo, null, result);
    }
}
