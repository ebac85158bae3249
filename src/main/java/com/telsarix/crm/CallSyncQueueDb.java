/*
 * Holds call-log rows as an SQLite queue between CallSyncEngine, which enqueues, and
 * CallSyncUploader, which reads the oldest batch and removes the ids the backend accepted. The
 * table is keyed on device_call_id, so reading the same call again adds nothing. Each row keeps
 * started_ms for ordering and the whole JSON row as its payload. All callers share the helper that
 * get returns.
 */
package com.telsarix.crm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls read from the call log and waiting for upload, one row per device call id.
 */
final class CallSyncQueueDb extends SQLiteOpenHelper {

    private static final String DB_NAME = "telsarix_call_sync_queue.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "pending_calls";

    /**
     * instance and instanceContext are only read and written inside the synchronized get.
     */
    private static CallSyncQueueDb instance;
    private static Context instanceContext;

    private CallSyncQueueDb(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    static synchronized CallSyncQueueDb get(Context context) {
        Context app = context.getApplicationContext();
        // One helper per application object (a test run makes a new application per test).
        if (instance == null || instanceContext != app) {
            instance = new CallSyncQueueDb(app);
            instanceContext = app;
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " ("
                + "device_call_id TEXT PRIMARY KEY, "
                + "started_ms INTEGER NOT NULL, "
                + "payload TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the queue, and the calls in it, before the table is made again.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    /** Queues a call-log row; a call already queued is left as it is. */
    void enqueue(JSONObject call) {
        ContentValues values = new ContentValues();
        values.put("device_call_id", call.optString("device_call_id", ""));
        values.put("started_ms", call.optLong("started_ms", 0L));
        values.put("payload", call.toString());
        // With CONFLICT_IGNORE, the payload queued first stays. A later copy of the same call is
        // dropped, not merged.
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /** Queued calls, oldest first. */
    List<JSONObject> pending(int limit) {
        List<JSONObject> out = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT payload FROM " + TABLE + " ORDER BY started_ms ASC LIMIT ?",
                new String[] { String.valueOf(limit) })) {
            while (c.moveToNext()) {
                try {
                    // A payload that does not parse is skipped for this read but stays in the
                    // table.
                    out.add(new JSONObject(c.getString(0)));
                } catch (JSONException ignored) {
                }
            }
        }
        return out;
    }

    void remove(List<String> deviceCallIds) {
        SQLiteDatabase db = getWritableDatabase();
        for (String id : deviceCallIds) {
            // Runs one delete per id. An id that is not queued deletes nothing.
            db.delete(TABLE, "device_call_id = ?", new String[] { id });
        }
    }

    int pendingCount() {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + TABLE, null)) {
            // COUNT(*) always gives one row; 0 is only the fallback.
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    void clearAll() {
        getWritableDatabase().delete(TABLE, null, null);
    }
}
