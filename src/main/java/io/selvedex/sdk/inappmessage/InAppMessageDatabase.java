/*
 * Creates, upgrades and downgrades the SQLite store "InAppMessage.db" at version 4, which holds
 * campaign definitions, their triggers, time windows and frequency counters, each keyed by a
 * CampaignId column. The SQLiteOpenHelper base class calls onCreate, onUpgrade or onDowngrade when
 * the database is opened, depending on the stored version. Upgrade and downgrade both discard the
 * stored campaign rows. They then dispatch config entries through the shared EventDispatcher, so
 * the cached expiry, checksum and, on upgrade, common JS URL are reset along with the rows.
 */
package io.selvedex.sdk.inappmessage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.config.ConfigEntry;
import io.selvedex.sdk.config.ConfigKey;
import io.selvedex.sdk.event.EventDispatcher;

public final class InAppMessageDatabase extends SQLiteOpenHelper {

    /**
     * Holds no members; the one instance per database is kept in the inAppMessageTable field
     * below, and the five sibling classes follow the same pattern.
     */
    public static final class InAppMessageTable {

    }

    public static final class TriggersTable {

    }

    public static final class AvailableTimeTable {

    }

    public static final class UnavailableTimeTable {

    }

    public static final class CurrentFrequencyTable {

    }

    public static final class ImageTable {

    }

    /**
     * Class constructor
     * @param context Context
     * @param dispatcher used for dispatching config entries
     * */
    public InAppMessageDatabase(Context context, final EventDispatcher dispatcher) {
        // The version passed here is always 4, so SQLiteOpenHelper calls onUpgrade when a stored
        // database is older and onDowngrade when it is newer; the null factory selects the default
        // cursor.
        super(context, "InAppMessage.db", null, 4);

        this.dispatcher = dispatcher;

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // UNIQUE on CampaignId allows one definition row per campaign, while Triggers,
        // AvailableTime and UnAvailableTimeTable can hold several rows per campaign because they
        // have no such constraint.
        db.execSQL("CREATE TABLE IF NOT EXISTS InAppMessage (CampaignId TEXT UNIQUE,ExternalAttr TEXT,TimezoneOffset INT,TimezoneType TEXT,Position TEXT,Type TEXT,html TEXT,BgStyleBgColor TEXT,BgStyleOverlayColor TEXT,FrequencyCapPerSession INT,FrequencyCapPerUser INT,FrequencyCapForPeriodInMinutes INT,FrequencyCapForPeriodPerPeriod INT,StartDateTime INT,EndDateTime INT,LastUpdatedTime INT,ExtConfig TEXT,InAppIdentifierType TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS Triggers (CampaignId TEXT,Type TEXT,EventName TEXT, Priority INT, evt_properties TEXT,TriggersIdentifierType TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS AvailableTime (CampaignId TEXT,Day TEXT,StartMin INT,EndMin INT,AvailableIdentifierType TEXT)");
        // Per-campaign counters also carry a UNIQUE CampaignId, so each campaign has at most one
        // frequency row.
        db.execSQL("CREATE TABLE IF NOT EXISTS CurrentFrequency (CampaignId TEXT UNIQUE,CurrentFrequencyCapPerSession INT,CurrentFrequencyCapPerUser INT, FrequencyLastGroupStartTime INT, FrequencyLastGroupCount INT,FrequencyEndDateTime INT,FrequencyIdentifierType TEXT,FrequencyUserId TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS UnAvailableTimeTable (CampaignId TEXT,UnavailableDay TEXT,UnavailableTime INT,UnavailableEndDateTime INT,UnavailableIdentifierType TEXT,UnavailableUserId TEXT)");

        AbxLog.d("InAppMessage Database onCreate", true);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        AbxLog.d("InAppMessage Database onDowngrade", true);

        // Every known table is dropped, including Image, which onCreate never creates; IF EXISTS
        // keeps these statements from failing when a table is absent.
        try {
            db.execSQL("DROP TABLE IF EXISTS InAppMessage");
            db.execSQL("DROP TABLE IF EXISTS Triggers");
            db.execSQL("DROP TABLE IF EXISTS AvailableTime");
            db.execSQL("DROP TABLE IF EXISTS CurrentFrequency");
            db.execSQL("DROP TABLE IF EXISTS Image");
            db.execSQL("DROP TABLE IF EXISTS UnAvailableTimeTable");

            // Rebuilding through onCreate gives the same schema as a fresh install, and the
            // version is stamped 4 to match the constructor.
            onCreate(db);
            db.setVersion(4);
        } catch (Exception e) {
            // A failed drop or create is only logged, and the config reset below still runs.
            AbxLog.e("InAppMessage Database onDowngrade failed!", e, true);
        }

        // Reset the cached expiry and checksum.
        dispatcher.dispatch(
                new ConfigEntry(
                        ConfigKey.INT_IN_APP_MESSAGE_MINUTES_TO_EXPIRY,
                        0,
                        5,
                        this.getClass().getName(),
                        true
                )
        );

        // A null checksum is dispatched next to the zero expiry, so the cached checksum no longer
        // refers to the rows that were just dropped.
        dispatcher.dispatch(
                new ConfigEntry(
                        ConfigKey.STRING_IN_APP_MESSAGE_CHECKSUM,
                        null,
                        5,
                        this.getClass().getName(),
                        true
                )
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each table is dropped and recreated in turn, so stored campaigns and their frequency
        // counts are lost on any upgrade.
        try {
            db.execSQL("DROP TABLE IF EXISTS InAppMessage");
            db.execSQL("CREATE TABLE IF NOT EXISTS InAppMessage (CampaignId TEXT UNIQUE,ExternalAttr TEXT,TimezoneOffset INT,TimezoneType TEXT,Position TEXT,Type TEXT,html TEXT,BgStyleBgColor TEXT,BgStyleOverlayColor TEXT,FrequencyCapPerSession INT,FrequencyCapPerUser INT,FrequencyCapForPeriodInMinutes INT,FrequencyCapForPeriodPerPeriod INT,StartDateTime INT,EndDateTime INT,LastUpdatedTime INT,ExtConfig TEXT,InAppIdentifierType TEXT)");

            db.execSQL("DROP TABLE IF EXISTS Triggers");
            db.execSQL("CREATE TABLE IF NOT EXISTS Triggers (CampaignId TEXT,Type TEXT,EventName TEXT, Priority INT, evt_properties TEXT,TriggersIdentifierType TEXT)");

            db.execSQL("DROP TABLE IF EXISTS AvailableTime");
            db.execSQL("CREATE TABLE IF NOT EXISTS AvailableTime (CampaignId TEXT,Day TEXT,StartMin INT,EndMin INT,AvailableIdentifierType TEXT)");

            db.execSQL("DROP TABLE IF EXISTS CurrentFrequency");
            db.execSQL("CREATE TABLE IF NOT EXISTS CurrentFrequency (CampaignId TEXT UNIQUE,CurrentFrequencyCapPerSession INT,CurrentFrequencyCapPerUser INT, FrequencyLastGroupStartTime INT, FrequencyLastGroupCount INT,FrequencyEndDateTime INT,FrequencyIdentifierType TEXT,FrequencyUserId TEXT)");

            // Because the constructor always passes 4, this branch runs on every upgrade; for
            // example, going from 3 to 4 adds UnAvailableTimeTable and removes Image.
            if (newVersion == 4) {
                db.execSQL("CREATE TABLE IF NOT EXISTS UnAvailableTimeTable (CampaignId TEXT,UnavailableDay TEXT,UnavailableTime INT,UnavailableEndDateTime INT,UnavailableIdentifierType TEXT,UnavailableUserId TEXT)");
                db.execSQL("DROP TABLE IF EXISTS Image");
            }

            AbxLog.d("InAppMessage Database onUpgrade", true);
        } catch (Exception e) {
            // The failure is logged and swallowed, and the three dispatches below still run.
            AbxLog.e("InAppMessage Database onUpgrade failed!", true);
        }

        dispatcher.dispatch(
                new ConfigEntry(
                ConfigKey.INT_IN_APP_MESSAGE_MINUTES_TO_EXPIRY,
                        0,
                        5,
                        this.getClass().getName(),
                        true
                )
        );

        dispatcher.dispatch(
                new ConfigEntry(
                        ConfigKey.STRING_IN_APP_MESSAGE_CHECKSUM,
                        null,
                        5,
                        this.getClass().getName(),
                        true
                )
        );

        // Upgrade also clears the common JS URL, which onDowngrade leaves as it is.
        dispatcher.dispatch(
                new ConfigEntry(
                        ConfigKey.STRING_IN_APP_MESSAGE_COMMON_JS_URL,
                        null,
                        5,
                        this.getClass().getName(),
                        true
                )
        );
    }

    /**
     * Each database object owns one instance of each nested holder, created when the object is
     * constructed.
     */
    public final InAppMessageTable inAppMessageTable =  new InAppMessageTable();
    public final TriggersTable triggersTable = new TriggersTable();
    public final AvailableTimeTable availableTimeTable = new AvailableTimeTable();
    public final UnavailableTimeTable unavailableTimeTable = new UnavailableTimeTable();
    public final CurrentFrequencyTable currentFrequencyTable = new CurrentFrequencyTable();
    public final ImageTable imageTable = new ImageTable();

    /**
     * Used only by onUpgrade and onDowngrade to publish the config resets.
     */
    public final EventDispatcher dispatcher;
}
