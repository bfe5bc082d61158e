/*
 * Stores access logs in SQLite so they outlive the process. addLog writes a row for a new log,
 * updateLog rewrites only a row that is already there, deleteLog removes one by its key, and
 * queryLogList reads every row back into AccessLog objects. The instance is only built through
 * getDatabase, and its public methods are synchronized on it, so calls from different threads run
 * one at a time. The collect start time is kept as text in the key column, and each method
 * converts it with String.valueOf so the key comparisons match.
 */
package com.lanvezo.player.vlc.accesslog;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton wrapper over the "logs" table in AccessLog.db. The player writes a row when a log is
 * started and updates it while the play runs; PlayDataService deletes it once uploaded, so rows
 * left over are the logs of plays that never got uploaded. A row is keyed by video code and
 * collect start time.
 */
public class AccessLogDatabase {
    private static final String TAG = "AccessLogDatabase";
    /**
     * Created by the first getDatabase call and kept for the life of the process.
     */
    private static AccessLogDatabase sDatabase;
    private DatabaseHelper mDbHelper;

    /**
     * Only the first call's context is used to build the helper; later calls return the same
     * instance and ignore their argument.
     */
    public static AccessLogDatabase getDatabase(Context context) {
        if (sDatabase == null) {
            sDatabase = new AccessLogDatabase(context);
        }
        return sDatabase;
    }

    private AccessLogDatabase(Context context) {
        this.mDbHelper = new DatabaseHelper(context);
    }

    /**
     * Returns false and writes nothing when the video code is empty. An existing row with the same
     * key is replaced.
     */
    public synchronized boolean addLog(AccessLog log) {
        boolean result;
        // A null or empty video code writes nothing, so such a log never gets a row.
        if (TextUtils.isEmpty(log.getVideoCode())) {
            result = false;
        } else {
            SQLiteDatabase db = this.mDbHelper.getWritableDatabase();
            // Deleting before inserting keeps one row per key. For a video code with start time
            // 1500, both steps match start_collect_time "1500". The new row gets a fresh _id, so a
            // replaced log normally sorts last in queryLogList.
            db.delete("logs", "video_code=? AND start_collect_time=?",
                    new String[]{log.getVideoCode(), String.valueOf(log.getStartCollectTime())});
            db.insert("logs", null, createContentValues(log));
            result = true;
        }
        return result;
    }

    /**
     * Changes only a row that already exists and never inserts, so a log that was uploaded and
     * deleted is not brought back.
     */
    public synchronized boolean updateLog(AccessLog log) {
        boolean result = false;
        if (!TextUtils.isEmpty(log.getVideoCode())) {
            SQLiteDatabase db = this.mDbHelper.getWritableDatabase();
            // update returns the count of rows changed, which is 0 when no row has this key.
            int rows = db.update("logs", createContentValues(log), "video_code=? AND start_collect_time=?",
                    new String[]{log.getVideoCode(), String.valueOf(log.getStartCollectTime())});
            result = rows > 0;
        }
        return result;
    }

    /**
     * startCollectTime is the collect start time as written by String.valueOf(long).
     */
    public synchronized boolean deleteLog(String videoCode, String startCollectTime) {
        SQLiteDatabase db = this.mDbHelper.getWritableDatabase();
        // The match is on text, so the string must equal what createContentValues wrote: "1500"
        // finds the row and "01500" does not. The method returns true even when nothing was
        // deleted.
        db.delete("logs", "video_code=? AND start_collect_time=?", new String[]{videoCode, startCollectTime});
        return true;
    }

    /**
     * Every row, oldest first.
     */
    public synchronized List<AccessLog> queryLogList() {
        List<AccessLog> results = new ArrayList<>();
        SQLiteDatabase db = this.mDbHelper.getReadableDatabase();
        // With no selection this reads the whole table, and _id ASC gives insertion order.
        Cursor c = db.query("logs", null, null, null, null, null, "_id ASC");
        int videoCodeIndex = c.getColumnIndexOrThrow("video_code");
        int startCollectTimeIndex = c.getColumnIndexOrThrow("start_collect_time");
        int endCollectTimeIndex = c.getColumnIndexOrThrow("end_collect_time");
        int playUrlIndex = c.getColumnIndexOrThrow("play_url");
        int prepareTimeIndex = c.getColumnIndexOrThrow("prepare_time");
        int durationIndex = c.getColumnIndexOrThrow("duration");
        int playTimeIndex = c.getColumnIndexOrThrow("play_time");
        int pauseCountIndex = c.getColumnIndexOrThrow("pause_count");
        int seekCountIndex = c.getColumnIndexOrThrow("seek_count");
        int errorCountIndex = c.getColumnIndexOrThrow("error_count");
        try {
            while (c.moveToNext()) {
                AccessLog log = new AccessLog();
                log.setVideoCode(c.getString(videoCodeIndex));
                // start_collect_time is stored as TEXT, the form deleteLog matches on.
                long startCollectTime = 0;
                // A null or non-numeric value makes Long.valueOf throw NumberFormatException, and
                // the log is then returned with start time 0.
                try {
                    startCollectTime = Long.valueOf(c.getString(startCollectTimeIndex)).longValue();
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                log.setStartCollectTime(startCollectTime);
                log.setEndCollectTime(c.getLong(endCollectTimeIndex));
                log.setPlayUrl(c.getString(playUrlIndex));
                log.setPrepareTime(c.getLong(prepareTimeIndex));
                log.setDuration(c.getInt(durationIndex));
                log.setPlayTime(c.getLong(playTimeIndex));
                log.setPauseCount(c.getInt(pauseCountIndex));
                log.setSeekCount(c.getInt(seekCountIndex));
                log.setErrorCount(c.getInt(errorCountIndex));
                results.add(log);
                Log.i(TAG, "log " + log.getVideoCode() + " " + log.getStartCollectTime());
            }
            return results;
        } finally {
            // Closed in finally so the cursor is released even if reading a row throws.
            c.close();
        }
    }

    private ContentValues createContentValues(AccessLog log) {
        ContentValues values = new ContentValues();
        values.put("video_code", log.getVideoCode());
        // Written as a String to match the TEXT column and the string arguments that the key
        // queries bind.
        values.put("start_collect_time", String.valueOf(log.getStartCollectTime()));
        values.put("end_collect_time", Long.valueOf(log.getEndCollectTime()));
        values.put("play_url", log.getPlayUrl());
        values.put("prepare_time", Long.valueOf(log.getPrepareTime()));
        values.put("duration", Integer.valueOf(log.getDuration()));
        values.put("play_time", Long.valueOf(log.getPlayTime()));
        values.put("pause_count", Integer.valueOf(log.getPauseCount()));
        values.put("seek_count", Integer.valueOf(log.getSeekCount()));
        values.put("error_count", Integer.valueOf(log.getErrorCount()));
        return values;
    }

    private static class AccessLogContract {

        /**
         * These names are used only to build the CREATE statement; the queries above spell the
         * same names as literals, so a column rename has to change both.
         */
        public static abstract class Logs implements BaseColumns {
            public static final String COLUMN_VIDEO_CODE = "video_code";
            public static final String COLUMN_START_COLLECT_TIME = "start_collect_time";
            public static final String COLUMN_END_COLLECT_TIME = "end_collect_time";
            public static final String COLUMN_PLAY_URL = "play_url";
            public static final String COLUMN_PREPARE_TIME = "prepare_time";
            public static final String COLUMN_DURATION = "duration";
            public static final String COLUMN_PLAY_TIME = "play_time";
            public static final String COLUMN_PAUSE_COUNT = "pause_count";
            public static final String COLUMN_SEEK_COUNT = "seek_count";
            public static final String COLUMN_ERROR_COUNT = "error_count";
            public static final String TABLE_NAME = "logs";
        }
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * _id is INTEGER PRIMARY KEY and so the SQLite rowid, which orders the rows for
         * queryLogList.
         */
        private static final String SQL_CREATE_LOGS = "CREATE TABLE " + AccessLogContract.Logs.TABLE_NAME + " (" + AccessLogContract.Logs._ID + " INTEGER PRIMARY KEY," + AccessLogContract.Logs.COLUMN_VIDEO_CODE + " TEXT," + AccessLogContract.Logs.COLUMN_START_COLLECT_TIME + " TEXT," + AccessLogContract.Logs.COLUMN_END_COLLECT_TIME + " INTEGER," + AccessLogContract.Logs.COLUMN_PLAY_URL + " TEXT," + AccessLogContract.Logs.COLUMN_PREPARE_TIME + " INTEGER," + AccessLogContract.Logs.COLUMN_DURATION + " INTEGER," + AccessLogContract.Logs.COLUMN_PLAY_TIME + " INTEGER," + AccessLogContract.Logs.COLUMN_PAUSE_COUNT + " INTEGER," + AccessLogContract.Logs.COLUMN_SEEK_COUNT + " INTEGER," + AccessLogContract.Logs.COLUMN_ERROR_COUNT + " INTEGER )";
        private static final String SQL_DELETE_LOGS = "DROP TABLE IF EXISTS " + AccessLogContract.Logs.TABLE_NAME;
        public static final String DATABASE_NAME = "AccessLog.db";
        /**
         * Raising this makes onUpgrade run on existing installs.
         */
        public static final int DATABASE_VERSION = 1;

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(SQL_CREATE_LOGS);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change drops the table and creates it empty, so logs not yet uploaded
            // are lost on upgrade.
            db.execSQL(SQL_DELETE_LOGS);
            onCreate(db);
        }
    }
}
