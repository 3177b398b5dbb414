// Stand-in for the in-app messaging / tracking SDK (no registry serves it; its services are not rebuilt): only the members the copied SDK code calls.
package io.selvedex.sdk.model;

import java.util.LinkedList;

/** A batch of user property changes. */
public final class Command {
    public final LinkedList<CommandUnit> units = new LinkedList<>();

    public static final class CommandUnit {
        public String key;
        public final String operation;
        public final Object value;

        public CommandUnit(String operation, String key, Object value) {
            this.operation = operation;
            this.key = key;
            this.value = value;
        }
    }
}
