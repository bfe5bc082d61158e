/*
 * Stores local playback tasks as rows of one SQLite table, reached through a single shared
 * instance that is created on first use. Writes turn a task into column values in
 * createContentValues, and reads rebuild tasks row by row in queryTaskList, so both must stay in
 * step with the columns in the create statement. Booleans and the completed time are kept as text
 * and parsed back on read. The public methods are synchronized on that one instance, so callers
 * sharing it cannot interleave the check, delete and insert steps of addTask.
 */
package com.lanvezo.common.LocalPlayback;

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

public class LocalPlaybackDatabase {
    private static final String TAG = "LocalPlaybackDatabase";
    /**
     * Created by the first getDatabase call; later calls return this same object and ignore the
     * context they pass.
     */
    private static LocalPlaybackDatabase sDatabase;
    private DatabaseHelper mDbHelper;

    public static LocalPlaybackDatabase getDatabase(Context context) {
        if (sDatabase == null) {
            sDatabase = new LocalPlaybackDatabase(context);
        }
        return sDatabase;
    }

    private LocalPlaybackDatabase(Context context) {
        this.mDbHelper = new DatabaseHelper(context);
    }

    /**
     * Replaces rather than duplicates: an existing row with the same video code is deleted before
     * the insert, so the task gets a newly assigned _id and its place in the _id-ordered lists can
     * change. A null or empty video code returns false without touching the database; otherwise it
     * returns true once the insert has been issued.
     */
    public synchronized boolean addTask(LocalPlaybackTask task) {
        boolean result;
        if (TextUtils.isEmpty(task.getVideoCode())) {
            result = false;
        } else {
            if (isExists(task)) {
                deleteTask(task);
            }
            SQLiteDatabase db = this.mDbHelper.getWritableDatabase();
            ContentValues values = createContentValues(task);
            db.insert("tasks", null, values);
            result = true;
        }
        return result;
    }

    /**
     * Only overwrites a row that already exists and never inserts, returning false for an empty
     * code or when no row matches. Every column, including video_code itself, is rewritten from
     * the task.
     */
    public synchronized boolean updateTask(LocalPlaybackTask task) {
        boolean result;
        result = false;
        if (!TextUtils.isEmpty(task.getVideoCode()) && isExists(task)) {
            SQLiteDatabase db = this.mDbHelper.getWritableDatabase();
            ContentValues values = createContentValues(task);
            db.update("tasks", values, "video_code=?", new String[]{task.getVideoCode()});
            result = true;
        }
        return result;
    }

    /**
     * Removes every row with the task's video code and returns true even when nothing matched.
     */
    public synchronized boolean deleteTask(LocalPlaybackTask task) {
        SQLiteDatabase db = this.mDbHelper.getWritableDatabase();
        db.delete("tasks", "video_code=?", new String[]{task.getVideoCode()});
        return true;
    }

    public synchronized boolean deleteTask(String videoCode) {
        SQLiteDatabase db = this.mDbHelper.getWritableDatabase();
        db.delete("tasks", "video_code=?", new String[]{videoCode});
        return true;
    }

    public synchronized boolean deleteAllTasks() {
        SQLiteDatabase db = this.mDbHelper.getWritableDatabase();
        db.delete("tasks", null, null);
        return true;
    }

    /**
     * Matches only the literal text "true", which is what createContentValues writes through
     * String.valueOf for a completed task.
     */
    public synchronized boolean deleteAllCompletedTasks() {
        SQLiteDatabase db = this.mDbHelper.getWritableDatabase();
        db.delete("tasks", "is_completed=?", new String[]{"true"});
        return true;
    }

    /**
     * True when at least one row has the task's video code; a null or empty code gives false
     * without running a query. The cursor is closed in finally whatever moveToFirst returns.
     */
    private synchronized boolean isExists(LocalPlaybackTask task) {
        boolean result;
        result = false;
        if (!TextUtils.isEmpty(task.getVideoCode())) {
            SQLiteDatabase db = this.mDbHelper.getReadableDatabase();
            Cursor c = db.query("tasks", null, "video_code=?", new String[]{task.getVideoCode()}, null, null, null);
            try {
                result = c.moveToFirst();
            } finally {
                c.close();
            }
        }
        return result;
    }

    /**
     * All tasks, oldest _id first.
     */
    public synchronized List<LocalPlaybackTask> queryTaskList() {
        return queryTaskList(null, null, false);
    }

    /**
     * Completed tasks only, newest _id first.
     */
    public synchronized List<LocalPlaybackTask> queryCompletedTaskList() {
        return queryTaskList("is_completed=?", new String[]{"true"}, true);
    }

    private List<LocalPlaybackTask> queryTaskList(String selection, String[] selectionArgs, boolean desc) {
        List<LocalPlaybackTask> results = new ArrayList<>();
        // For example, desc set to true builds "_id DESC", and false builds "_id ASC".
        String sortOrder = new StringBuilder().append("_id").append(desc ? " DESC" : " ASC").toString();
        SQLiteDatabase db = this.mDbHelper.getReadableDatabase();
        Cursor c = db.query("tasks", null, selection, selectionArgs, null, null, sortOrder);
        // Column positions are looked up once per query instead of once per row; a renamed or
        // missing column makes getColumnIndexOrThrow throw IllegalArgumentException.
        int itemCodeIndex = c.getColumnIndexOrThrow("item_code");
        int videoCodeIndex = c.getColumnIndexOrThrow("video_code");
        int programNameIndex = c.getColumnIndexOrThrow("program_name");
        int isEpisodeIndex = c.getColumnIndexOrThrow("is_episode");
        int episodeIndexIndex = c.getColumnIndexOrThrow("episode_index");
        int imageUrlIndex = c.getColumnIndexOrThrow("image_url");
        int durationIndex = c.getColumnIndexOrThrow("duration");
        int filePathIndex = c.getColumnIndexOrThrow("file_path");
        int fileSizeIndex = c.getColumnIndexOrThrow("file_size");
        int isCompletedIndex = c.getColumnIndexOrThrow("is_completed");
        int downloadedPercentIndex = c.getColumnIndexOrThrow("downloaded_percent");
        int completedTimeIndex = c.getColumnIndexOrThrow("completed_time");
        try {
            while (c.moveToNext()) {
                LocalPlaybackTask task = new LocalPlaybackTask();
                task.setItemCode(c.getString(itemCodeIndex));
                task.setVideoCode(c.getString(videoCodeIndex));
                task.setProgramName(c.getString(programNameIndex));
                // Boolean.valueOf yields true only for the text "true" in any letter case, so null
                // or any other stored text reads back as false.
                task.setEpisode(Boolean.valueOf(c.getString(isEpisodeIndex)));
                task.setEpisodeIndex(c.getInt(episodeIndexIndex));
                task.setImageUrl(c.getString(imageUrlIndex));
                task.setDuration(c.getDouble(durationIndex));
                task.setFilePath(c.getString(filePathIndex));
                task.setFileSize(c.getInt(fileSizeIndex));
                task.setCompleted(Boolean.valueOf(c.getString(isCompletedIndex)));
                task.setDownloadedPercent(c.getDouble(downloadedPercentIndex));
                // completed_time is stored as text and falls back to 0 when it cannot be parsed.
                // For example, "1500" gives 1500, while an empty string or a null column makes
                // Long.valueOf throw NumberFormatException, which is caught here.
                long completedTime = 0;
                try {
                    completedTime = Long.valueOf(c.getString(completedTimeIndex)).longValue();
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                task.setCompletedTime(completedTime);
                results.add(task);
                Log.i(TAG, task.toString());
            }
            return results;
        } finally {
            c.close();
        }
    }

    /**
     * Fills one entry for every column except _id, which SQLite assigns on insert. Booleans become
     * "true" or "false", and the completed time becomes decimal text (1500 becomes "1500"),
     * matching what queryTaskList parses back.
     */
    private ContentValues createContentValues(LocalPlaybackTask task) {
        ContentValues values = new ContentValues();
        values.put("item_code", task.getItemCode());
        values.put("video_code", task.getVideoCode());
        values.put("program_name", task.getProgramName());
        values.put("is_episode", String.valueOf(task.isEpisode()));
        values.put("episode_index", Integer.valueOf(task.getEpisodeIndex()));
        values.put("image_url", task.getImageUrl());
        values.put("duration", Double.valueOf(task.getDuration()));
        values.put("file_path", task.getFilePath());
        values.put("file_size", Integer.valueOf(task.getFileSize()));
        values.put("is_completed", String.valueOf(task.isCompleted()));
        values.put("downloaded_percent", Double.valueOf(task.getDownloadedPercent()));
        values.put("completed_time", String.valueOf(task.getCompletedTime()));
        return values;
    }

    /**
     * Table and column names; the query and write code repeats the same names as literal strings,
     * so a rename here must be matched there.
     */
    private static class LocalPlaybackContract {

        public static abstract class Tasks implements BaseColumns {
            public static final String COLUMN_COMPLETED_TIME = "completed_time";
            public static final String COLUMN_DOWNLOADED_PERCENT = "downloaded_percent";
            public static final String COLUMN_DURATION = "duration";
            public static final String COLUMN_EPISODE_INDEX = "episode_index";
            public static final String COLUMN_FILE_PATH = "file_path";
            public static final String COLUMN_FILE_SIZE = "file_size";
            public static final String COLUMN_IMAGE_URL = "image_url";
            public static final String COLUMN_IS_COMPLETED = "is_completed";
            public static final String COLUMN_IS_EPISODE = "is_episode";
            public static final String COLUMN_ITEM_CODE = "item_code";
            public static final String COLUMN_PROGRAM_NAME = "program_name";
            public static final String COLUMN_VIDEO_CODE = "video_code";
            public static final String TABLE_NAME = "tasks";
        }
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * _id is declared INTEGER PRIMARY KEY, so it aliases the SQLite rowid and is filled
         * automatically when an insert omits it, which is what createContentValues does.
         */
        private static final String SQL_CREATE_TASKS = "CREATE TABLE " + LocalPlaybackContract.Tasks.TABLE_NAME + " (" + LocalPlaybackContract.Tasks._ID + " INTEGER PRIMARY KEY," + LocalPlaybackContract.Tasks.COLUMN_ITEM_CODE + " TEXT," + LocalPlaybackContract.Tasks.COLUMN_VIDEO_CODE + " TEXT," + LocalPlaybackContract.Tasks.COLUMN_PROGRAM_NAME + " TEXT," + LocalPlaybackContract.Tasks.COLUMN_IS_EPISODE + " TEXT," + LocalPlaybackContract.Tasks.COLUMN_EPISODE_INDEX + " INTEGER," + LocalPlaybackContract.Tasks.COLUMN_IMAGE_URL + " TEXT," + LocalPlaybackContract.Tasks.COLUMN_DURATION + " DOUBLE," + LocalPlaybackContract.Tasks.COLUMN_FILE_PATH + " TEXT," + LocalPlaybackContract.Tasks.COLUMN_FILE_SIZE + " INTEGER," + LocalPlaybackContract.Tasks.COLUMN_IS_COMPLETED + " TEXT," + LocalPlaybackContract.Tasks.COLUMN_DOWNLOADED_PERCENT + " DOUBLE," + LocalPlaybackContract.Tasks.COLUMN_COMPLETED_TIME + " TEXT )";
        private static final String SQL_DELETE_TASKS = "DROP TABLE IF EXISTS " + LocalPlaybackContract.Tasks.TABLE_NAME;
        public static final String DATABASE_NAME = "LocalPlayback.db";
        public static final int DATABASE_VERSION = 1;

        public DatabaseHelper(Context context) {
            // Raising DATABASE_VERSION triggers onUpgrade.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(SQL_CREATE_TASKS);
        }

        /**
         * Any version change drops the table and recreates it empty, so every stored task is lost
         * on upgrade.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL(SQL_DELETE_TASKS);
            onCreate(db);
        }
    }
}
