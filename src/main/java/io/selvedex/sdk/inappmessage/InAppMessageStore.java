/*
 * Wraps one InAppMessageDatabase helper, built from the context and an EventDispatcher, and opens
 * the database through it on every call. getByEventName joins Triggers to InAppMessage to pick the
 * one message an event should show. updateCurrentFrequency writes one campaign's frequency
 * counters into CurrentFrequency. The two methods share only the helper, so reads and writes see
 * the same database file.
 */
package io.selvedex.sdk.inappmessage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.event.EventDispatcher;

/** Reads in-app messages and writes their frequency counts in the InAppMessage database. */
public final class InAppMessageStore {
    public final InAppMessageDatabase dbHelper;

    public InAppMessageStore(Context context, EventDispatcher configCollection) {
        this.dbHelper = new InAppMessageDatabase(context, configCollection);
    }

    /** The highest-priority message that the event triggers, or null. */
    public DfnInAppMessage getByEventName(String eventName) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // The query returns at most one row: the trigger with the largest Priority for that event
        // name wins, and the row chosen among equal priorities is not fixed by the query.
        // String.valueOf turns a null eventName into the text "null", so the bound argument is
        // never null.
        Cursor cursor = db.rawQuery("SELECT InAppMessage.CampaignId, InAppMessage.Type, InAppMessage.Position, InAppMessage.html"
                + " FROM Triggers JOIN InAppMessage ON Triggers.CampaignId = InAppMessage.CampaignId"
                + " WHERE Triggers.EventName = ? ORDER BY Triggers.Priority DESC LIMIT 1", new String[]{String.valueOf(eventName)});
        // The cursor is closed in finally, so it is released on the message path and on the null
        // path alike.
        try {
            if (cursor.moveToFirst()) {
                // The column indices follow the SELECT order: CampaignId, Type, Position, html.
                return new DfnInAppMessage(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3));
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    public void updateCurrentFrequency(String campaignId, int capPerSession, int capPerUser, long lastGroupStartTime,
                                       int lastGroupCount, String identifierType, String userId, long endDateTime) {
        ContentValues values = new ContentValues();
        values.put("CampaignId", campaignId);
        values.put("CurrentFrequencyCapPerSession", capPerSession);
        values.put("CurrentFrequencyCapPerUser", capPerUser);
        values.put("FrequencyLastGroupStartTime", lastGroupStartTime);
        values.put("FrequencyLastGroupCount", lastGroupCount);
        values.put("FrequencyEndDateTime", endDateTime);
        values.put("FrequencyIdentifierType", identifierType);
        values.put("FrequencyUserId", userId);
        // With CONFLICT_REPLACE, a row that breaks a unique or key constraint of the table
        // replaces the existing row instead of failing.
        dbHelper.getWritableDatabase().insertWithOnConflict("CurrentFrequency", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
