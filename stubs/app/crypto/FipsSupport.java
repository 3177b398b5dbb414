// Stand-in for Tink's FIPS switch (crypto library internals under a renamed package; no registry serves them so): FIPS-only mode is off.
package app.crypto;

import java.util.logging.Logger;

public final class FipsSupport {
    public static final Logger logger = Logger.getLogger("FipsSupport");

    private FipsSupport() {
    }

    public static boolean isFipsOnly() {
        return false;
    }
}
