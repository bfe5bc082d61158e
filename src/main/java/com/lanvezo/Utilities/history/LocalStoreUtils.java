/*
 * Stores playable history in a SQLite table through a singleton helper, which is built when the
 * class loads from GlobalVar's application context. addPlayable keeps one row per item code by
 * deleting any existing row before it inserts. getPlayables returns rows newest first by
 * auto-increment id, so an item that is added again moves to the front. Raising DATABASE_VERSION
 * drops the table and recreates it, which discards the stored history.
 */
package com.lanvezo.Utilities.history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.lanvezo.Utilities.GlobalVar;
import com.lanvezo.common.beans.BasePlayable;
import com.lanvezo.common.beans.Playable;

import java.util.ArrayList;

public class LocalStoreUtils extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "bestvhistory.db";
	private static final int DATABASE_VERSION = 2;
	private static final String TAG = "LocalStoreUtils";
	public static final String TABLE_LOCAL_STORE = "local_store";
	public static final String COLUMN_ID = "id";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_URL = "url";
	public static final String COLUMN_DESC = "desc";
	private static final String COLUMN_CODE = "code";
	private static final String COLUMN_ITEMCODE = "itemcode";
	private static final String COLUMN_NUM = "number";
	private static final String COLUMN_EPISODE = "episode";
	private static final String COLUMN_EPISODE_NUN = "episode_num";
	private static final String COLUMN_CURR = "current";
    private static final String COLUMN_DUR = "duration";
	private static final String COLUMN_TIME = "updated";

	private static final String CREATE_SQL = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_LOCAL_STORE + " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_NAME
			+ " VARCHAR(255), " + COLUMN_URL + " VARCHAR(255), " + COLUMN_DESC + " LONGVARCHAR, " + COLUMN_CODE + " VARCHAR(255), " + COLUMN_ITEMCODE + " VARCHAR(255), " + COLUMN_NUM + " INTEGER, " + COLUMN_EPISODE + " INTEGER, " + COLUMN_EPISODE_NUN + " INTEGER, " + COLUMN_CURR + " INTEGER, "
			+ COLUMN_DUR + " INTEGER "
			+ COLUMN_TIME + " date default CURRENT_DATE);";
	
	private static final String DROP_SQL_FORMAT = "DROP TABLE IF EXISTS "
			+ TABLE_LOCAL_STORE;

	/**
	 * Initialized when the class loads, so GlobalVar.g_Context must already be set by the time
	 * this class is first used.
	 */
	public static LocalStoreUtils instance = new LocalStoreUtils(
			GlobalVar.g_Context.getApplicationContext());

	private LocalStoreUtils(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public static LocalStoreUtils getInstance() {
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		if (db != null) {
			db.beginTransaction();
			try {
				db.execSQL(CREATE_SQL);
				db.setTransactionSuccessful();
				Log.d(TAG, "DB CREATED: " + CREATE_SQL);
			} finally {
				db.endTransaction();
			}
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (db != null) {
			dropStorage(db);
			onCreate(db);
		}
	}

	public static ArrayList<Playable> getPlayables(int limit) {
		// A non-positive limit returns an empty list without opening the database.
		if (limit <= 0) {
			return new ArrayList<Playable>();
		}

		ArrayList<Playable> retData = new ArrayList<Playable>();
		Cursor cursor = null;

		try {
			SQLiteDatabase db = getInstance().getReadableDatabase();
			cursor = db.query(TABLE_LOCAL_STORE, new String[] { COLUMN_NAME,
					COLUMN_URL, COLUMN_DESC, COLUMN_CODE, COLUMN_ITEMCODE, COLUMN_NUM, COLUMN_EPISODE, COLUMN_EPISODE_NUN, COLUMN_CURR, COLUMN_DUR }, null, null,
					null, null, COLUMN_ID + " DESC LIMIT 0," + limit);
			if (cursor.moveToFirst()) {
				int nameIndex = cursor.getColumnIndex(COLUMN_NAME);
				int urlIndex = cursor.getColumnIndex(COLUMN_URL);
				int codeIndex = cursor.getColumnIndex(COLUMN_CODE);
				int itemCodeIndex = cursor.getColumnIndex(COLUMN_ITEMCODE);
				int numIndex = cursor.getColumnIndex(COLUMN_NUM);
				int episodeIndex = cursor.getColumnIndex(COLUMN_EPISODE);
				int episodeNumIndex = cursor.getColumnIndex(COLUMN_EPISODE_NUN);
				int currentIndex = cursor.getColumnIndex(COLUMN_CURR);
                int durationIndex = cursor.getColumnIndex(COLUMN_DUR);

                do {
					BasePlayable m = new BasePlayable();
					m.setTitle(cursor.getString(nameIndex));
					m.setUrlData(cursor.getString(urlIndex));
					m.setLog(true);
					m.setItemCode(cursor.getString(itemCodeIndex));
					m.setCode(cursor.getString(codeIndex));
					m.setDesc(cursor.getString(cursor
							.getColumnIndex(COLUMN_DESC)));
					m.setNumber(cursor.getInt(numIndex));
					m.setEpisode(cursor.getInt(episodeIndex));
					m.setEpisodeNum(cursor.getInt(episodeNumIndex));
					m.setCurrentTime(cursor.getInt(currentIndex));
                    m.setDuration(cursor.getInt(durationIndex));
					Log.v(TAG, "title = " +  m.getTitle());
					Log.v(TAG, "m_lDuration = " +  m.getDuration());
					retData.add(m);
					Log.d(TAG, "Adding playable data... " + m.getTitle());
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Log.e(TAG, "Error in inserting playable data... ");
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return retData;
	}

	/**
	 * Matches on item code alone and reports false when the query throws.
	 */
	public static boolean isDataExisted(Playable m) {
		boolean isExisted = false;
		Cursor cursor = null;
		Log.d(TAG, "isDataExisted: " + m.getItemCode() + " " + m.getTitle());
		try {
			SQLiteDatabase db = getInstance().getReadableDatabase();
			cursor = db.rawQuery("SELECT " + COLUMN_CODE + " FROM "
					+ TABLE_LOCAL_STORE + " WHERE " + COLUMN_ITEMCODE
					+ " = ? limit 1", new String[] { m.getItemCode() });
			if (cursor.getCount() > 0) {
				isExisted = true;
				Log.v(TAG, "Data existed, skip recording... ");
			}
		} catch (Exception e) {
			Log.e(TAG, "Error in checking playable data... ");
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return isExisted;
	}

	public static void addPlayable(Playable m) {
		// Only the first clip code is stored; the casts below require m to be a BasePlayable.
		if (m == null || m.getTitle() == null || m.getClipCodes().size() <= 0) {
			return;
		}

		ContentValues values = new ContentValues();
		values.put(COLUMN_NAME, m.getTitle());
		String imgUrl = m.getUrl();
		values.put(COLUMN_URL, imgUrl);
		values.put(COLUMN_CODE, m.getClipCodes().get(0));
		values.put(COLUMN_ITEMCODE, m.getItemCode());
		values.put(COLUMN_DESC, m.getDesc());
		values.put(COLUMN_NUM, ((BasePlayable) m).getNumber());
		values.put(COLUMN_EPISODE, ((BasePlayable) m).getEpisode());
		values.put(COLUMN_EPISODE_NUN, ((BasePlayable) m).getEpisodeNum());
		values.put(COLUMN_CURR, ((BasePlayable) m).getCurrentTime());
        values.put(COLUMN_DUR, ((BasePlayable) m).getDuration());

		// The delete and the insert are not wrapped in a transaction, and they run outside the
		// try, so their exceptions reach the caller.
		if (isDataExisted(m)) {
			SQLiteDatabase db = getInstance().getWritableDatabase();
			// The new insert gets a fresh, larger id, which places this item first in
			// getPlayables.
			db.delete(TABLE_LOCAL_STORE, COLUMN_ITEMCODE + "=?", new String[] { m.getItemCode() });
			db.insert(TABLE_LOCAL_STORE, null, values);
		} else {
		try {
			getInstance().getWritableDatabase().insert(TABLE_LOCAL_STORE,
					null, values);
			Log.d(TAG, "Inserting playable data... " + m.getTitle());
		} catch (Exception e) {
			Log.e(TAG,
					"Error in inserting playable data... " + m.getTitle(), e);
		}
	}
	}

	private static void dropStorage(SQLiteDatabase db) {
		db.beginTransaction();
		try {
			db.execSQL(DROP_SQL_FORMAT);
			db.setTransactionSuccessful();
			Log.d(TAG, "DB DROPED: " + DROP_SQL_FORMAT);
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Clears all history while the table stays usable: the drop and the recreate run in two
	 * separate transactions.
	 */
	public static void dropStorage() {
		SQLiteDatabase db = getInstance().getWritableDatabase();
		dropStorage(db);
		db.beginTransaction();
		try {
			db.execSQL(CREATE_SQL);
			db.setTransactionSuccessful();
			Log.d(TAG, "DB CREATED: " + CREATE_SQL);
		} finally {
			db.endTransaction();
		}
	}
}
