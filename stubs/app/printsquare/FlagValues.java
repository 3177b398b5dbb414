// Stand-in for Google Mobile Ads SDK internals that this file set names under renamed packages: no registry serves
// them under these names; only the members the project calls, so the code compiles and runs without ads.
package app.printsquare;

import java.util.HashMap;
import java.util.Map;

/** Current values of flags; a flag never set reads as its default. */
public class FlagValues {
    public final Map<Flag, Object> values = new HashMap<Flag, Object>();

    public Object get(Flag flag) {
        return values.containsKey(flag) ? values.get(flag) : flag.defaultValue;
    }
}
