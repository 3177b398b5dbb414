package config;

/** Build settings of the crash reporter. */
public final class BuildConfig {
    /** Encoding of the report form. */
    public static final String ENCODING = "UTF-8";
}
