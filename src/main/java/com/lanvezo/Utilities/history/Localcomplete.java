/*
 * Keeps a local list of playable items in one SQLite table, with one row per first clip code. A
 * single helper instance is built from the application context, and every static method uses it.
 * addPlayable turns a Playable into a row, and uses isDataExisted and a delete to replace any row
 * with the same first clip code. getPlayables reads rows back newest-first as BasePlayable
 * objects. dropStorage empties the store by dropping and recreating the table, and onUpgrade does
 * the same when the version changes, so stored rows are lost then.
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

public class Localcomplete extends SQLiteOpenHelper {

    private static final String TAG = "Localcomplete";
    /**
     * Raising this value makes onUpgrade drop and recreate the table, which discards every stored
     * row.
     */
    private static final int DATABASE_VERSION = 2;

    private static final String DATABASE_NAME = "bestvcomp.db";
    /**
     * The instance is built when the class loads, from GlobalVar.g_Context, so that context must
     * be set before any member of Localcomplete is first used.
     */
    public static Localcomplete instance = new Localcomplete(GlobalVar.g_Context.getApplicationContext());

    public static final String TABLE_LOCAL_STORE = "local_store";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_URL = "url";
    public static final String COLUMN_DESC = "desc";
	private static final String COLUMN_CODE = "code";
    private static final String COLUMN_ITEMCODE = "itemcode";
    private static final String COLUMN_NUM = "number";
    private static final String COLUMN_CURR = "current";
    private static final String COLUMN_TIME = "updated";
    private static final String COLUMN_ISMOVIE = "ismove";
    private static final String COLUMN_MOMENT = "moment";
    private static final String COLUMN_FILENAME = "filename";

    /**
     * The id column autoincrements, so its order is the insertion order that getPlayables sorts
     * on.
     */
    private static final String CREATE_SQL = "CREATE TABLE IF NOT EXISTS "+TABLE_LOCAL_STORE+" ("+
                                                COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "+
                                                COLUMN_NAME + " VARCHAR(255), "+
                                                COLUMN_URL + " VARCHAR(255), "+
                                                COLUMN_DESC + " LONGVARCHAR, "+
                                                COLUMN_ISMOVIE + " VARCHAR(255), "+
                                                COLUMN_MOMENT + " VARCHAR(255), "+
                                                COLUMN_FILENAME + " VARCHAR(255), "+
                                                COLUMN_CODE + " VARCHAR(255), "+
                                                COLUMN_ITEMCODE + " VARCHAR(255), "+
                                                COLUMN_NUM + " INTEGER, "+
                                                COLUMN_CURR + " INTEGER " +
                                         COLUMN_TIME + " date default CURRENT_DATE);";

    private static final String DROP_SQL_FORMAT = "DROP TABLE IF EXISTS " + TABLE_LOCAL_STORE;

    private Localcomplete(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static Localcomplete getInstance() {
        return instance;
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
    	// Creation runs inside a transaction, and IF NOT EXISTS makes a repeated call leave an
    	// existing table as it is.
    	if ( db != null ) {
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
    	if ( db != null ) {
            // The drop has to come first, because CREATE TABLE IF NOT EXISTS on its own would keep
            // the old table unchanged.
            dropStorage(db);
            onCreate(db);
        }
    }
    
    /**
     * Retrieve complete movie data.
     * @return list of stored playables, newest first; empty if none or on error.
     */
    public static ArrayList<Playable> getPlayables(int num) {
    	
    	Cursor cursor = null;
    	ArrayList<Playable> retData;
    	// A num of zero or less returns an empty list without opening the database.
    	if (num  <= 0) {
    		retData = new ArrayList<Playable>();
    	}
    	else {
    		retData = new ArrayList<Playable>();
    		try {
    			SQLiteDatabase db = instance.getReadableDatabase();
    			// The LIMIT clause is appended to the orderBy argument, so the query ends in
    			// "ORDER BY id DESC LIMIT 0,num". With num 5, the five highest ids come back,
    			// which are the five most recent inserts.
    			cursor = db.query(TABLE_LOCAL_STORE,
    					new String[]{COLUMN_NAME, 
    								 COLUMN_URL,
    								 COLUMN_DESC,
    								 COLUMN_CODE, 
    								 COLUMN_ITEMCODE, 
    								 COLUMN_NUM, 
    								 COLUMN_CURR,
                                     COLUMN_ISMOVIE,
                                     COLUMN_MOMENT,
                                     COLUMN_FILENAME,
    					}, 
    					null, 
    					null, 
    					null, 
    					null, 
    					COLUMN_ID + " DESC" + " LIMIT 0," + num);
    			if ( cursor.moveToFirst() ) {

    				// Column indices are looked up once before the loop, by name from the
    				// projection above.
    				int nameIdx = cursor.getColumnIndex(COLUMN_NAME);
    				int urlIdx = cursor.getColumnIndex(COLUMN_URL);
    				int codeIdx = cursor.getColumnIndex(COLUMN_CODE);
    				int itemCodeIdx = cursor.getColumnIndex(COLUMN_ITEMCODE);
    				int descIdx = cursor.getColumnIndex(COLUMN_DESC);
    				int numIdx = cursor.getColumnIndex(COLUMN_NUM);
    				int currIdx = cursor.getColumnIndex(COLUMN_CURR);
                    int ismovieIdx = cursor.getColumnIndex(COLUMN_ISMOVIE);
                    int momentIdx = cursor.getColumnIndex(COLUMN_MOMENT);
                    int filenameIdx = cursor.getColumnIndex(COLUMN_FILENAME);

    				do {
    					// Create new playable and set fields
    					BasePlayable data = new BasePlayable();
    					data.setTitle(cursor.getString(nameIdx));
    					data.setUrlData(cursor.getString(urlIdx));
    					// Every item read back is marked with setLog(true), whatever was stored.
    					data.setLog(true);
    					data.setItemCode(cursor.getString(itemCodeIdx));
    					data.setCode(cursor.getString(codeIdx));
                        data.setDesc(cursor.getString(descIdx));
                        data.setNumber(cursor.getInt(numIdx));
                        data.setCurrentTime(cursor.getInt(currIdx));
                        data.setIsMovie(cursor.getString(ismovieIdx));
                        data.setMoment(cursor.getString(momentIdx));
                        data.setFilename(cursor.getString(filenameIdx));
                        
    					retData.add(data);
    					Log.d(TAG, "Adding playable data... " + data.getTitle());
    				} while ( cursor.moveToNext() );
    			}
    		} catch (Exception ex) {
    			// Any failure, such as a missing table, is only logged, and any rows already added
    			// stay in the returned list.
    			Log.e(TAG, "Error in inserting playable data... ");
    		} finally {
    			// The cursor is closed on every path, including after an exception.
    			if (cursor != null) {
    				cursor.close();
    			}
    		}
    	}
    	return retData;
    }
    
    /**
     * Check if the data already exists.
     */
    private static final String CHK_DUP_SQL = "SELECT " + COLUMN_CODE  + " FROM " + TABLE_LOCAL_STORE 
            + " WHERE " + COLUMN_CODE + " = ?" + " limit 1";
    /**
     * Rows are matched on the first entry of getClipCodes, not on the item code that is logged
     * here.
     */
    public static boolean isDataExisted(Playable data) {
        boolean ret = false;
        Cursor cursor = null;

        Log.d(TAG, "isDataExisted: " + data.getItemCode() + " " + data.getTitle());
        try {
            SQLiteDatabase db = instance.getReadableDatabase();
            // If the clip code list is empty, get(0) throws inside the try, so the method logs the
            // error and returns false.
            cursor = db.rawQuery(CHK_DUP_SQL, new String[] { data.getClipCodes().get(0) });
            // Because of "limit 1", the count here is only ever 0 or 1.
            if (cursor.getCount() > 0) {
                ret = true;
                Log.v(TAG, "Data existed, skip recording... " );
            }
        }
        catch (Exception e) {
            Log.e(TAG, "Error in checking playable data... ");
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ret;
    }
    
   /**
    * Delete a record
    */
   public static void delete(Playable data) {
	   if(data!=null){
	       final SQLiteDatabase db = instance.getWritableDatabase();
	       
	       // This removes every row whose code equals the first clip code, and a null argument
	       // does nothing. Database errors here are not caught, so they reach the caller.
	       db.delete(TABLE_LOCAL_STORE, COLUMN_CODE + "=?", new String[] { data.getClipCodes().get(0) });
	    }
   }
    
    /**
     * Add and save a playable to the storage.
     */
    public static void addPlayable(Playable data) {
    	// A row is written only when there is a title and at least one clip code; otherwise the
    	// call returns without doing anything. The casts below assume data is a BasePlayable, and
    	// any other type throws ClassCastException.
    	if ( data != null && data.getTitle() != null && data.getClipCodes().size()>0) {
    			ContentValues values = new ContentValues();
    			values.put(COLUMN_NAME, data.getTitle());
    			String playurl = data.getUrl();
    			values.put(COLUMN_URL, playurl);
    			values.put(COLUMN_CODE, data.getClipCodes().get(0));
    			values.put(COLUMN_ITEMCODE, data.getItemCode());
    			values.put(COLUMN_DESC, data.getDesc());
    			values.put(COLUMN_NUM, ((BasePlayable)data).getNumber());
    			values.put(COLUMN_CURR, ((BasePlayable)data).getCurrentTime());
                values.put(COLUMN_ISMOVIE, ((BasePlayable)data).getIsMovie());
                values.put(COLUMN_MOMENT, ((BasePlayable)data).getMoment());
                values.put(COLUMN_FILENAME, ((BasePlayable)data).getFilename());
    			
    			// A matching row is deleted and then inserted again, so the entry gets a new,
    			// higher id and moves to the front of getPlayables. For example, if codes A, B and
    			// C were stored as ids 1, 2 and 3, adding A again gives it id 4, and the order
    			// becomes A, C, B. This branch has no try, so its exceptions reach the caller,
    			// unlike the else branch.
    			if(isDataExisted(data)){
    				SQLiteDatabase db = instance.getWritableDatabase();
    				db.delete(TABLE_LOCAL_STORE, COLUMN_CODE + "=?", new String[] { data.getClipCodes().get(0) });
    				db.insert(TABLE_LOCAL_STORE, null, values); 
    			}else{
    				try {
	    		 	    SQLiteDatabase db = instance.getWritableDatabase();
	    			    db.insert(TABLE_LOCAL_STORE, null, values);
	    			    Log.d(TAG, "Inserting playable data... " + data.getTitle());
	    			} catch (Exception ex) {
	    				Log.e(TAG, "Error in inserting playable data... " + data.getTitle(), ex);
	    			}
    			}
    	}
    }
    
    /**
     * Internal drop database storage. 
     */
    private static void dropStorage(SQLiteDatabase db) {
    	// This overload takes a db argument so that onUpgrade can work on the database the helper
    	// passes in, instead of opening it again.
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
     * Reset the database, and re-init empty tables.
     */
    public static void dropStorage() {
		// The drop and the create run in two separate transactions, so between them the table does
		// not exist.
		SQLiteDatabase db = instance.getWritableDatabase();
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
