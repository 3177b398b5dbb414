/*
 * A plain name-to-object map: put replaces any service already under that name, and get returns
 * null for a name that was never put.
 */
package services;

import java.util.HashMap;
import java.util.Map;

/** Services kept by name. */
public class ServiceRegistry {
    public final Map<String, Object> services = new HashMap<String, Object>();

    public Object get(String name) {
        return services.get(name);
    }

    public void put(String name, Object service) {
        services.put(name, service);
    }
}
