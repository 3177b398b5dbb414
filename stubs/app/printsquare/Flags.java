// Stand-in for Google Mobile Ads SDK internals that this file set names under renamed packages: no registry serves
// them under these names; only the members the project calls, so the code compiles and runs without ads.
package app.printsquare;

public final class Flags {
    public static final Flag paidIdEnabled = new Flag("paid_id_enabled", Boolean.FALSE);
    public static final Flag paidIdEnabledInMode = new Flag("paid_id_enabled_in_mode", Boolean.FALSE);
    public static final Flag paidIdNumber = new Flag("paid_id_number", Long.valueOf(0L));
}
