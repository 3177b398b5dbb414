// Stand-in for the in-app messaging / tracking SDK (no registry serves it; its services are not rebuilt): only the members the copied SDK code calls.
package io.selvedex.sdk.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/** The user properties at one moment, with the id of that snapshot. */
public final class UserSnapshot {
    public final HashMap<String, Object> properties;
    public final String snapshotId;

    public UserSnapshot(HashMap<String, Object> properties, String snapshotId) {
        this.properties = properties;
        this.snapshotId = snapshotId;
    }

    public JSONObject getJson() throws JSONException {
        JSONObject js = new JSONObject();
        for (Map.Entry<String, Object> e : properties.entrySet()) {
            js.put(e.getKey(), e.getValue());
        }
        return js;
    }
}
