// Stand-in for the in-app messaging / tracking SDK (no registry serves it; its services are not rebuilt): only the members the copied SDK code calls.
package io.selvedex.sdk.property;

/** User property operations: 0 set, 1 unset, -1 unknown. */
public enum PropertyOperation {
    SET("set"), UNSET("unset");

    public final String value;

    PropertyOperation(String value) {
        this.value = value;
    }

    public static int ordinalOf(String operation) {
        for (PropertyOperation op : values()) {
            if (op.value.equals(operation)) return op.ordinal();
        }
        return -1;
    }
}
