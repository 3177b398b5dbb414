/*
 * Holds a user-property map in memory, backed by shared preferences and a snapshot id in the
 * EventDispatcher. The constructor reloads the last saved JSON from the "LAST_USER_PROPERTY"
 * preference. applyCommand drains a Command's units, checks and normalizes each key, applies set
 * or remove, and writes the current snapshot back to storage after every unit. When any unit
 * changed the map, a new random snapshot id is stored so getSnapshot pairs the properties with it.
 * reset empties the map and storage and also issues a new id.
 */
package io.selvedex.sdk.tracking;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.config.ConfigEntry;
import io.selvedex.sdk.config.ConfigKey;
import io.selvedex.sdk.model.Command;
import io.selvedex.sdk.model.UserSnapshot;
import io.selvedex.sdk.property.PropertyOperation;
import io.selvedex.sdk.event.EventDispatcher;
import io.selvedex.sdk.storage.SharedPrefsStorage;
import io.selvedex.sdk.storage.Storage;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserPropertyManager implements CalendarInfo {
    /**
     * Live property state; getSnapshot copies it, so returned snapshots do not change with later
     * commands.
     */
    public final HashMap<String, Object> userProperties = new HashMap<>();
    public final DownloadInfo logger;
    public final Storage storage;
    public final EventDispatcher eventManager;

    public UserPropertyManager(Storage storage, DownloadInfo logger, EventDispatcher eventManager) {
        this.storage = storage;
        this.logger = logger;
        this.eventManager = eventManager;
        // Each top-level key of the saved JSON becomes a property.
        String lastUserPropertyString = ((SharedPrefsStorage) storage).getString("LAST_USER_PROPERTY");
        if (lastUserPropertyString != null) {
            try {
                JSONObject jsUserProperty = new JSONObject(lastUserPropertyString);
                Iterator<?> keys = jsUserProperty.keys();

                while( keys.hasNext() ){
                    String key = keys.next().toString();
                    userProperties.put(key, jsUserProperty.get(key));
                }

            } catch (Exception ex) {
                ((SdkLogger) logger).log(ex.toString());
            }
        }
    }

    @Override
    public final UserSnapshot getSnapshot() {
        // Copies the map so the snapshot does not share the live map.
        HashMap<String, Object> userProp = new HashMap<>();
        for (String key: userProperties.keySet()) {
            userProp.put(key, userProperties.get(key));
        }
        return new UserSnapshot(userProp, eventManager.getString(ConfigKey.STRING_USER_SNAPSHOT_ID, (String) null));
    }

    /**
     * Returns true when at least one unit changed the map; the command's unit list is empty
     * afterwards because units are polled off it.
     */
    public final Boolean applyCommand(Command command) {
        boolean isUserPropertyChanged = false;
        LinkedList<Command.CommandUnit> commands = command.units;
        while (!commands.isEmpty()){
            Command.CommandUnit cmd = commands.poll();
            if(cmd == null){
                AbxLog.w("commandUnit is null", true);
                continue;
            }
            boolean isPassedUnitKey = true;
            boolean isPassedValueStringLength = true;

            if (CommonUtils.isNullOrEmpty(cmd.key)) {
                String message = String.format(
                        "UserProperty Key 에는 빈값이나 null을 사용할 수 없습니다. 호출은 무시됩니다. Input key : %s", cmd.key);
                AbxLog.d(message, true);
                isPassedUnitKey = false;
            }

            if (isPassedUnitKey) {
                // The key is rewritten in place, e.g. "user-level" becomes "user_level" and then
                // passes the checks below.
                if (cmd.key.contains("-")) {
                    String strReplaen = String.format(
                            "UserProperty Key 에는 \"-\"를 사용할 수 없습니다. \"_\"으로 대체하여 저장하겠습니다. Input key : %s", cmd.key);
                    AbxLog.d(strReplaen, true);
                    cmd.key = cmd.key.replace('-', '_');
                }
                // Over 50 characters the unit is dropped, and the pattern check below is skipped.
                if (cmd.key.length() > 50) {
                    String strMsg = String.format(
                            "UserProperty Key 는 50자를 넘을 수 없습니다. 호출은 무시됩니다. Input key : %s", cmd.key);
                    AbxLog.d(strMsg, true);
                    isPassedValueStringLength= false;
                    isPassedUnitKey = false;
                }

                if(isPassedValueStringLength) {
                    String regx = "^[a-z0-9_:]*$";
                    // Only lowercase letters, digits, '_' and ':' pass, so "User_Level" is
                    // rejected here.
                    isPassedUnitKey = Pattern.matches(regx, cmd.key);
                    if (!isPassedUnitKey) {
                        String strMsg = String.format(
                                "UserProperty Key 는 소문자 알파벳과 숫자만 사용할 수 있습니다. 호출은 무시됩니다. Input key : %s", cmd.key);
                        AbxLog.d(strMsg, true);
                    }
                }
            }

            if (isPassedUnitKey) {
                switch (PropertyOperation.ordinalOf(cmd.operation)) {
                    case 0: // set the property
                        // Setting a key to its current value does not count as a change, so no new
                        // snapshot id is made. A stored null value matches only a null value.
                        if (!userProperties.containsKey(cmd.key) || (userProperties.get(cmd.key) == null ? cmd.value != null : !userProperties.get(cmd.key).equals(cmd.value))) {
                            userProperties.put(cmd.key, cmd.value);
                            isUserPropertyChanged = true;
                        }
                        break;
                    // Removing an absent key is not a change.
                    case 1: // remove the property
                        if (userProperties.containsKey(cmd.key)) {
                            userProperties.remove(cmd.key);
                            isUserPropertyChanged = true;
                        }
                        break;
                }
            }

            // Runs for every unit, including rejected ones, so storage holds the current map after
            // each step.
            try {
                UserSnapshot snapshot = getSnapshot();
                JSONObject js = snapshot.getJson();
                ((SharedPrefsStorage) storage).putString("LAST_USER_PROPERTY", js.toString());
            } catch (JSONException ex) {
                AbxLog.d(ex.toString(), true);

            }
        }

        // One new id per call, however many units changed the map.
        if (isUserPropertyChanged) {
            String newSnapshotId = UUID.randomUUID().toString();
            eventManager.put(
                    new ConfigEntry(ConfigKey.STRING_USER_SNAPSHOT_ID,
                            newSnapshotId, 5, UserPropertyManager.class.getName(), true)
            );
        }
        return isUserPropertyChanged;
    }

    /**
     * Clears all of this storage, not only the saved properties, and always issues a new snapshot
     * id.
     */
    public final void reset() {
        userProperties.clear();
        ((SharedPrefsStorage) storage).clear();
        String newSnapshotId = UUID.randomUUID().toString();
        eventManager.put(
                new ConfigEntry(ConfigKey.STRING_USER_SNAPSHOT_ID,
                        newSnapshotId, 5, UserPropertyManager.class.getName(), true)
        );
    }
}
