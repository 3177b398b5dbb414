/*
 * Keeps a local SQLite table of action history records, one row per history id, each with an
 * action type, contents, timestamp, campaign fields, group code and two 0/1 flags for server sync
 * and read state. Rows are written by insertActionHistory, read back by type with
 * getActionHistoryByTypes or getActionHistoryPage, and removed by deleteActionHistory once they
 * are marked as synced. getLastServerTimeStamp reports the newest synced timestamp. Any schema
 * version change, up or down, drops the table and recreates it empty.
 */
package io.selvedex.sdk.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.cydavo.XmlValues;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Each public method opens the database through SQLiteOpenHelper and runs one statement, so no
 * method depends on an earlier call having been made.
 */
public final class ActionHistoryDatabase extends SQLiteOpenHelper {
    public final Lock lock = new Lock(0);

    private static final String TABLE_NAME_ACTION_HISTORY = "ActionHistory";
    private static final String COLUMN_NAME_ACTION_HISTORY_ID = "HistoryId";
    private static final String COLUMN_NAME_ACTION_TYPE = "ActionType";
    private static final String COLUMN_NAME_TIME_STAMP = "TimeStamp";
    private static final String COLUMN_NAME_CONTENTS = "Contents";
    private static final String COLUMN_NAME_CAMPAIGN_REVISION_NO = "CampaignRevisionNO";
    private static final String COLUMN_NAME_CAMPAIGN_ID = "CampaignId";
    private static final String COLUMN_NAME_STEP_ID = "StepId";
    private static final String COLUMN_NAME_CYCLE_TIME = "CycleTime";
    private static final String COLUMN_NAME_GROUP_CODE = "GroupCode";
    private static final String COLUMN_NAME_IS_SERVER_SYNCED = "IsServerSynced";
    private static final String COLUMN_NAME_IS_READ = "IsRead";

    public static final class Lock {
        public Lock() {
        }

        public Lock(int marker) {
            this();
        }
    }

    private static final int INITIAL_VERSION = 1;

    public ActionHistoryDatabase(@Nullable Context context) {
        super(context, "ActionHistory.db", null, INITIAL_VERSION);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // HistoryId is UNIQUE, and insertActionHistory inserts with CONFLICT_REPLACE, so writing
        // an existing id replaces its old row instead of adding a second one. Both flags default
        // to 0 when an insert leaves them out.
        String query = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME_ACTION_HISTORY + " ("
                + COLUMN_NAME_ACTION_HISTORY_ID + " TEXT UNIQUE, "
                + COLUMN_NAME_ACTION_TYPE + " TEXT ,"
                + COLUMN_NAME_TIME_STAMP + " INT, "
                + COLUMN_NAME_STEP_ID + " TEXT, "
                + COLUMN_NAME_CYCLE_TIME + " TEXT, "
                + COLUMN_NAME_CONTENTS + " TEXT, "
                + COLUMN_NAME_CAMPAIGN_REVISION_NO + " INT, "
                + COLUMN_NAME_CAMPAIGN_ID + " TEXT, "
                + COLUMN_NAME_GROUP_CODE + " TEXT, "
                + COLUMN_NAME_IS_SERVER_SYNCED + " INT DEFAULT " + 0 + ", "
                + COLUMN_NAME_IS_READ + " INT DEFAULT " + 0 + ")";
        // onDowngrade builds this same DDL itself, so a column change made here has to be made
        // there too, or a downgraded table will have a different shape.
        db.execSQL(query);

        AbxLog.d(TABLE_NAME_ACTION_HISTORY + " Database onCreate", true);
    }

    /**
     * 서버와 동기화된 히스토리를 삭제한다.
     */
    public final void deleteActionHistory(long timeStamp, String historyId) {
        // Only the history id is bound as an argument. The timestamp is written into the SQL as a
        // long literal. The IsServerSynced = 1 condition means rows not yet marked as synced are
        // never deleted, even if the id and timestamp match.
        String whereClause = COLUMN_NAME_ACTION_HISTORY_ID + " = ?"
                + " AND " + COLUMN_NAME_TIME_STAMP + " = " + timeStamp
                + " AND " + COLUMN_NAME_IS_SERVER_SYNCED + " = " + 1;
        SQLiteDatabase db = getWritableDatabase();

        int count = db.delete(TABLE_NAME_ACTION_HISTORY, whereClause, new String[]{String.valueOf(historyId)});
        AbxLog.d("deleteActionHistory: Deleted row count = " + count, true);
    }

    /**
     * Returns every row whose ActionType is in typeList, with no paging and no ordering.
     */
    public final ArrayList<ActionHistory> getActionHistoryByTypes(List<String> typeList) {
        SQLiteDatabase db = getReadableDatabase();
        String queryTypeList = "";
        StringBuilder typesBuilder = new StringBuilder();
        ArrayList<ActionHistory> actionHistories = new ArrayList<>();
        String[] typeArgs = new String[typeList.size()];

        // Builds one placeholder per type and fills the argument array in the same order. For
        // example, ["open", "click"] gives "?, ?" with arguments {"open", "click"}. The separator
        // is skipped after the last entry, so no trailing comma is left.
        for (int i = 0; i < typeList.size(); i++) {
            String type = typeList.get(i);
            typesBuilder.append("?");
            typeArgs[i] = String.valueOf(type);

            if (i < typeList.size() - 1) {
                typesBuilder.append(", ");
            }
        }

        queryTypeList = typesBuilder.toString();

        String query = "SELECT * " +
                "FROM " + TABLE_NAME_ACTION_HISTORY + " " +
                "WHERE " + COLUMN_NAME_ACTION_TYPE + " IN " + "("
                + queryTypeList
                + ")";

        AbxLog.d("getActionHistoryQuery: " + query, true);
        // Try-with-resources closes the cursor even if building an ActionHistory throws.
        try (Cursor cursor = db.rawQuery(query, typeArgs)) {
            while (cursor.moveToNext()) {
                // Only id, type, contents, timestamp, group code and the two flags are read back.
                // The campaign, step and cycle columns are stored but not returned here. Flags are
                // true only when the stored integer is exactly 1.
                ActionHistory actionHistory = new ActionHistory(
                        cursor.getString(cursor.getColumnIndex(COLUMN_NAME_ACTION_HISTORY_ID)),
                        cursor.getString(cursor.getColumnIndex(COLUMN_NAME_ACTION_TYPE)),
                        cursor.getString(cursor.getColumnIndex(COLUMN_NAME_CONTENTS)),
                        cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_TIME_STAMP)),
                        CommonUtils.convertNullStringToNull(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_GROUP_CODE))),
                        cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_IS_SERVER_SYNCED)) == 1,
                        cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_IS_READ)) == 1
                );

                actionHistories.add(actionHistory);
            }
        }

        return actionHistories;
    }

    /**
     * Works like getActionHistoryByTypes but returns one page of rows. page starts at 0, and limit
     * is the page size.
     */
    public final ArrayList<ActionHistory> getActionHistoryPage(int page, int limit, List<String> typeList) {
        SQLiteDatabase db = getReadableDatabase();
        String queryTypeList = "";
        StringBuilder typesBuilder = new StringBuilder();
        ArrayList<ActionHistory> actionHistories = new ArrayList<>();
        String[] typeArgs = new String[typeList.size()];
        for (int i = 0; i < typeList.size(); i++) {
            String type = typeList.get(i);
            typesBuilder.append("?");
            typeArgs[i] = String.valueOf(type);

            if (i < typeList.size() - 1) {
                typesBuilder.append(", ");
            }
        }
        queryTypeList = typesBuilder.toString();

        // The multiplication is cast to long so a large page times limit cannot overflow int. For
        // example, page 2 with limit 20 gives LIMIT 20 OFFSET 40, which covers rows 41 to 60.
        String query = "SELECT * " +
                "FROM " + TABLE_NAME_ACTION_HISTORY + " " +
                "WHERE " + COLUMN_NAME_ACTION_TYPE + " IN " + "("
                + queryTypeList
                + ") " + "LIMIT " + limit + " OFFSET " + ((long) page * limit);
        AbxLog.d("getActionHistoryQuery: " + query, true);
        try (Cursor cursor = db.rawQuery(query, typeArgs)) {
            while (cursor.moveToNext()) {
                ActionHistory actionHistory = new ActionHistory(
                        cursor.getString(cursor.getColumnIndex(COLUMN_NAME_ACTION_HISTORY_ID)),
                        cursor.getString(cursor.getColumnIndex(COLUMN_NAME_ACTION_TYPE)),
                        cursor.getString(cursor.getColumnIndex(COLUMN_NAME_CONTENTS)),
                        cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_TIME_STAMP)),
                        CommonUtils.convertNullStringToNull(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_GROUP_CODE))),
                        cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_IS_SERVER_SYNCED)) == 1,
                        cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_IS_READ)) == 1
                );

                actionHistories.add(actionHistory);
            }
        }
        return actionHistories;
    }

    /**
     * Returns the largest timestamp among synced rows, or 0 when there are none.
     */
    public final long getLastServerTimeStamp() {
        SQLiteDatabase db = getReadableDatabase();
        long maxTimeStamp = 0;

        String query = "SELECT MAX(" + COLUMN_NAME_TIME_STAMP + ") FROM " + TABLE_NAME_ACTION_HISTORY
                + " WHERE " + COLUMN_NAME_IS_SERVER_SYNCED + " = " + 1;
        AbxLog.d("getLastServerTimeStampQuery: " + query, true);
        // MAX over zero matching rows still returns one row, holding NULL. Android's cursor reads
        // that NULL as 0 through getLong, so an empty or unsynced table gives 0.
        try (Cursor cursor = db.rawQuery(query, null)) {
            if (cursor != null) {
                cursor.moveToFirst();
                maxTimeStamp = cursor.getLong(0);
            }
        }
        return maxTimeStamp;
    }

    public final void insertActionHistory(
            String historyId,
            String actionType,
            String contents,
            long timeStamp,
            String campaignId,
            int campaignRevisionNumber,
            String stepId,
            String cycleTime,
            String groupCode,
            boolean isServerSynced,
            boolean isRead) throws Exception {
        SQLiteDatabase db = getWritableDatabase();
        // The -1 starting value is always overwritten by the insert result. -1 is also the value
        // insertWithOnConflict returns on failure.
        long newRowId = -1L;
        ContentValues actionContentValues = new ContentValues();
        actionContentValues.put(COLUMN_NAME_ACTION_HISTORY_ID, historyId);
        actionContentValues.put(COLUMN_NAME_ACTION_TYPE, actionType);
        actionContentValues.put(COLUMN_NAME_CONTENTS, contents);
        actionContentValues.put(COLUMN_NAME_TIME_STAMP, timeStamp);
        XmlValues.putPair(actionContentValues, COLUMN_NAME_CAMPAIGN_ID, campaignId, campaignRevisionNumber, COLUMN_NAME_CAMPAIGN_REVISION_NO);
        actionContentValues.put(COLUMN_NAME_STEP_ID, stepId);
        actionContentValues.put(COLUMN_NAME_CYCLE_TIME, cycleTime);
        actionContentValues.put(COLUMN_NAME_GROUP_CODE, groupCode);
        // ContentValues stores booleans as 1 or 0, which matches the == 1 checks used when rows
        // are read back.
        actionContentValues.put(COLUMN_NAME_IS_SERVER_SYNCED, isServerSynced);
        actionContentValues.put(COLUMN_NAME_IS_READ, isRead);

        newRowId = db.insertWithOnConflict(
                TABLE_NAME_ACTION_HISTORY,
                null,
                actionContentValues,
                SQLiteDatabase.CONFLICT_REPLACE);
        // A failed insert is logged and then turned into a checked Exception, so callers must
        // handle it. A successful replace of an existing id still returns a row id and counts as
        // success.
        if (newRowId == -1) {
            AbxLog.d("Insert to " + TABLE_NAME_ACTION_HISTORY + "Table fail", true);
            throw new Exception("Insert to " + TABLE_NAME_ACTION_HISTORY + "Table fail");
        } else {
            AbxLog.d("Insert Success, newRowId in " + TABLE_NAME_ACTION_HISTORY + "Table : " + newRowId, true);
        }
    }

    /**
     * Any version increase throws away all stored history, because the table is dropped before
     * onCreate rebuilds it.
     */
    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_ACTION_HISTORY);

        // Create tables again
        onCreate(db);
        AbxLog.d(TABLE_NAME_ACTION_HISTORY + " Database onUpgrade", true);
    }

    /**
     * SQLiteOpenHelper's default onDowngrade throws. Overriding it lets an older version reopen
     * the file, at the cost of an empty table. Failures are only logged, so opening the database
     * continues even if the rebuild fails.
     */
    @Override
    public final void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            // Drop older table if existed
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_ACTION_HISTORY);

            // Create tables again
            String query = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME_ACTION_HISTORY + " ("
                    + COLUMN_NAME_ACTION_HISTORY_ID + " TEXT UNIQUE, "
                    + COLUMN_NAME_ACTION_TYPE + " TEXT ,"
                    + COLUMN_NAME_TIME_STAMP + " INT, "
                    + COLUMN_NAME_STEP_ID + " TEXT, "
                    + COLUMN_NAME_CYCLE_TIME + " TEXT, "
                    + COLUMN_NAME_CONTENTS + " TEXT, "
                    + COLUMN_NAME_CAMPAIGN_REVISION_NO + " INT, "
                    + COLUMN_NAME_CAMPAIGN_ID + " TEXT, "
                    + COLUMN_NAME_GROUP_CODE + " TEXT, "
                    + COLUMN_NAME_IS_SERVER_SYNCED + " INT DEFAULT " + 0 + ", "
                    + COLUMN_NAME_IS_READ + " INT DEFAULT " + 0 + ")";
            db.execSQL(query);

            // Sets the stored version back to INITIAL_VERSION explicitly, so the file reports the
            // version of the schema just created.
            db.setVersion(INITIAL_VERSION);
        } catch (Exception e) {
            AbxLog.e(e, true);
        }
    }
}
