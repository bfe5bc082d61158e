/*
 * Keeps a local SQLite record of downloaded playable items, one row per item, and every lookup,
 * update and delete finds that row by the item's first clip code. A single helper is built in the
 * static initializer from GlobalVar.g_Context, so that context must be set before this class is
 * first used; every static method then works through that shared instance. addPlayable writes a
 * full row and replaces any row with the same code, the update methods each rewrite one column of
 * that row, and the query methods turn rows back into BasePlayable objects. The text in the done
 * column decides whether a row shows up in the completed list or the uncompleted list.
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

/**
 * 保存本地下载记录
 */
public class Localuncompleted extends SQLiteOpenHelper {
    /**
     * File name of the database under the app's private database directory; renaming it starts a
     * new, empty database.
     */
    private static final String DATABASE_NAME = "bestvdownload.db";
    /**
     * Changing this number makes SQLiteOpenHelper call onUpgrade on the next open, and onUpgrade
     * drops the table, so every stored download record is lost.
     */
    private static final int DATABASE_VERSION = 2;
    
    private static final String TAG = "Localuncompleted";
    
    public static final String TABLE_LOCAL_STORE = "local_store";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_URL = "url";
    public static final String COLUMN_DESC = "desc";
    private static final String COLUMN_CODE = "code";
    private static final String COLUMN_ISDONE="done";
    private static final String COLUMN_MOMENT="moment";
    private static final String COLUMN_NUM="number";
    private static final String COLUMN_CURR="current";
    private static final String COLUMN_TIME="updated";
    private static final String COLUMN_ITEMCODE="itemcode";
    private static final String COLUMN_ISMOVIE="ismove";
    private static final String COLUMN_DATE="date";
    private static final String COLUMN_FILENAME="filename";
    private static final String COLUMN_FILESIZE="filesize";
    /**
     * IF NOT EXISTS lets this run against a database that already has the table, which both
     * onCreate and the public dropStorage rely on. The flags, moment and file size are stored as
     * VARCHAR text, while number and current are INTEGER.
     */
    private static final String CREATE_SQL = "CREATE TABLE IF NOT EXISTS "
            + TABLE_LOCAL_STORE + " (" 
            + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COLUMN_NAME + " VARCHAR(255), " 
            + COLUMN_URL + " VARCHAR(255), " 
            + COLUMN_DESC + " LONGVARCHAR, "
            + COLUMN_ISMOVIE + " VARCHAR(255), "
            + COLUMN_ISDONE + " VARCHAR(255), "
            + COLUMN_FILENAME + " VARCHAR(255), "
            + COLUMN_DATE + " VARCHAR(255), "
            + COLUMN_FILESIZE + " VARCHAR(255), "
            + COLUMN_MOMENT + " VARCHAR(255), "
            + COLUMN_CODE + " VARCHAR(255), "
            + COLUMN_ITEMCODE + " VARCHAR(255), "
            + COLUMN_NUM + " INTEGER, "
            + COLUMN_CURR + " INTEGER "
            + COLUMN_TIME + " date default CURRENT_DATE"
            + ");";

    /**
     * Used only by the private dropStorage, which wraps it in a transaction.
     */
    private static final String DROP_SQL_FORMAT = "DROP TABLE IF EXISTS "
            + TABLE_LOCAL_STORE;

    /**
     * Public and assigned once in the static block; every static method reads it directly instead
     * of calling getInstance.
     */
    public static Localuncompleted instance;

    static{
        // Dereferences GlobalVar.g_Context, so if that is still null here, class initialization
        // fails with ExceptionInInitializerError.
        System.out.println(GlobalVar.g_Context+"*****");
        // Passing the application context ties the helper to the process rather than to whichever
        // component set g_Context.
        instance = new Localuncompleted(GlobalVar.g_Context.getApplicationContext());
        
    }
    /**
     * Private, so the static block is the only place a helper is created.
     */
    private Localuncompleted(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Returns the instance that was built eagerly when the class loaded; it never creates one
     * lazily.
     */
    public static Localuncompleted getInstance() {

        return instance;
    }
    
    /**
     * SQLiteOpenHelper calls this when the database file has no schema yet.
     * setTransactionSuccessful is reached only if execSQL does not throw, so endTransaction in
     * finally either commits the table or rolls it back.
     */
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

    /**
     * Ignores both version numbers and recreates the table from scratch, so upgrading from any
     * older version discards every row.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (db != null) {
            dropStorage(db);
            onCreate(db);
        }
    }
    
    /**
     * Returns up to count rows, newest first by id. For example, with ids 1 to 5 and count 3, the
     * query ends in "ORDER BY id DESC LIMIT 0,3" and gives rows 5, 4, 3. A count of zero or less
     * returns an empty list without touching the database. Any exception is logged and the list is
     * returned as filled so far.
     */
    public static ArrayList<BasePlayable> getPlayables(int count) {
        ArrayList<BasePlayable> retData = null;
        if (count <= 0) {
            retData = new ArrayList<BasePlayable>();
        } else {
            retData = new ArrayList<BasePlayable>();
            Cursor cursor = null;
            try {
                SQLiteDatabase db = instance.getReadableDatabase();
                // The limit is carried inside the orderBy argument, so it lands at the end of the
                // generated SELECT after the ORDER BY clause.
                cursor = db.query(TABLE_LOCAL_STORE, new String[]{COLUMN_NAME, COLUMN_URL, COLUMN_DESC, COLUMN_CODE, COLUMN_ITEMCODE,COLUMN_NUM,COLUMN_CURR,COLUMN_ISMOVIE,COLUMN_MOMENT,COLUMN_ISDONE,COLUMN_FILENAME, COLUMN_DATE,COLUMN_FILESIZE}, null, null, null, null, COLUMN_ID + " DESC LIMIT 0," + count);
                // moveToFirst is false on an empty table, which leaves the list empty.
                if (cursor.moveToFirst()) {
                    // Column indexes are looked up once, before the loop, and then reused for
                    // every row.
                    int titleIdx = cursor.getColumnIndex(COLUMN_NAME);
                    int urlIdx = cursor.getColumnIndex(COLUMN_URL);
                    int codeIdx = cursor.getColumnIndex(COLUMN_CODE);
                    int itemcodeIdx=cursor.getColumnIndex(COLUMN_ITEMCODE);
                    int numIdx=cursor.getColumnIndex(COLUMN_NUM);
                    int currIdx=cursor.getColumnIndex(COLUMN_CURR);
                    int ismovieIdx=cursor.getColumnIndex(COLUMN_ISMOVIE);
                    int momenIdx=cursor.getColumnIndex(COLUMN_MOMENT);
                    int isdoneIdx=cursor.getColumnIndex(COLUMN_ISDONE);
                    int filenameIdx=cursor.getColumnIndex(COLUMN_FILENAME);
                    int dateIdx=cursor.getColumnIndex(COLUMN_DATE);
                    int filesizeIdx=cursor.getColumnIndex(COLUMN_FILESIZE);
                    
                    do {
                        BasePlayable data = new BasePlayable();
                        data.setTitle(cursor.getString(titleIdx));
                        data.setUrlData(cursor.getString(urlIdx));
                        data.setLog(true);
                        data.setItemCode(cursor.getString(itemcodeIdx));
                        data.setCode(cursor.getString(codeIdx));
                        data.setDesc(cursor.getString(cursor.getColumnIndex(COLUMN_DESC)));
                        data.setNumber(cursor.getInt(numIdx));
                        data.setCurrentTime(cursor.getInt(currIdx));
                        data.setIsMovie(cursor.getString(ismovieIdx));
                        data.setMoment(cursor.getString(momenIdx));
                        data.setIsDone(cursor.getString(isdoneIdx));
                        data.setFilename(cursor.getString(filenameIdx));
                        // File size is stored as VARCHAR, but getInt lets SQLite convert numeric
                        // text, so a stored "2048" comes back as 2048.
                        data.setFilesize(cursor.getInt(filesizeIdx));
                        data.setDate(cursor.getString(dateIdx));
                        retData.add(data);
                       
                        Log.d(TAG, "Adding playable data... " + data.getTitle());
                    } while (cursor.moveToNext());
                }
            } catch (Exception ex) {
                Log.e(TAG, "Error in inserting playable data... ");
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return retData;
    }
    /**
     * Reports whether a row with the item's first clip code exists. data must not be null, because
     * the log call below runs outside the try. Any failure inside the try, including an empty clip
     * code list, is logged and reported as false.
     */
    public static boolean isDataExisted(Playable data) {
        boolean ret = false;
        Cursor cursor = null;
        Log.d(TAG, "isDataExisted: " + data.getItemCode() + " " + data.getTitle());
        try {
            SQLiteDatabase db = instance.getReadableDatabase();
            //Check whether a row with the same code exists
            cursor = db.rawQuery("SELECT " + COLUMN_CODE + " FROM " + TABLE_LOCAL_STORE + " WHERE " + COLUMN_CODE + " = ? " + "limit 1", new String[] { data.getClipCodes().get(0) });
            // Because of "limit 1" the count is only ever 0 or 1.
            if (cursor.getCount() > 0) {
                ret = true;
                Log.v(TAG, "Data existed, skip recording... ");
            }
        } catch (Exception ex) {
            Log.e(TAG, "Error in checking playable data... ");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ret;
    }
   
    /**
     * Deletes every row whose code equals the first clip code, with no limit. A null item does
     * nothing. An empty clip code list throws to the caller because nothing here catches it.
     */
    public static void delete(Playable data) {
        if (data != null) {
            SQLiteDatabase db = instance.getWritableDatabase();
            db.delete(TABLE_LOCAL_STORE, COLUMN_CODE + "=?", new String[] { data.getClipCodes().get(0) });
        }
    }
    /**
     * Rewrites only the current column with the item's current time. The cast means data must be a
     * BasePlayable. If no row has that code, update changes 0 rows and nothing is inserted.
     */
    public static void update(Playable data){
    	if(data!=null){
             ContentValues values = new ContentValues();
             values.put(COLUMN_CURR, ((BasePlayable) data).getCurrentTime());
             SQLiteDatabase db = instance.getWritableDatabase();
             int i=db.update(TABLE_LOCAL_STORE, values, COLUMN_CODE + "=?", new String[] { data.getClipCodes().get(0) });
             // i is the number of rows changed; it is 0 when no row has this code.
             System.out.println(i+"$$$");
    	}
    }
//    更新节目的完成状态
    public static void updatestate(Playable data){
        // Marks the row with the item's first clip code as done, which moves it from
        // getUncompletedPlayables to getCompletedPlayables.
        if(data!=null){
             ContentValues values = new ContentValues();
             // The done flag is the text "true", not a boolean. getCompletedPlayables and
             // getUncompletedPlayables match the literals 'true' and 'false', so a row holding NULL or
             // any other value appears in neither list.
             values.put(COLUMN_ISDONE, "true");
             SQLiteDatabase db = instance.getWritableDatabase();
             int i=db.update(TABLE_LOCAL_STORE, values, COLUMN_CODE + "=?", new String[] { data.getClipCodes().get(0) });
             Log.i("nisf",i+"this is updatasetate");
        }
    }
   /**
    * Writes only the file name column of the row that matches by code. data must be a BasePlayable
    * because of the cast.
    */
   public static void updatefilename(Playable data){
        
        if(data!=null){
            ContentValues values = new ContentValues();
            values.put(COLUMN_FILENAME, ((BasePlayable) data).getFilename());
            
            SQLiteDatabase db = instance.getWritableDatabase();
            int i=db.update(TABLE_LOCAL_STORE, values, COLUMN_CODE + "=?", new String[] { data.getClipCodes().get(0) });
            Log.i("nisf",i+"this is filename");
       }
       
    }
   
   /**
    * Writes only the file size column. The value is put into a VARCHAR column, and getPlayables
    * reads it back with getInt.
    */
   public static void updateFilesize(Playable data){
       
       if(data!=null){
            ContentValues values = new ContentValues();
            values.put(COLUMN_FILESIZE, ((BasePlayable) data).getFilesize());
            
            SQLiteDatabase db = instance.getWritableDatabase();
            int i=db.update(TABLE_LOCAL_STORE, values, COLUMN_CODE + "=?", new String[] { data.getClipCodes().get(0) });
            Log.i("nisf",i+"this is filename");
       }
       
   }
   
   /**
    * Writes only the date column of the row that matches by code. A missing row leaves the table
    * unchanged.
    */
   public static void updatedate(Playable data){
       
       if(data!=null){
            ContentValues values = new ContentValues();
            values.put(COLUMN_DATE, ((BasePlayable) data).getDate());
            
            SQLiteDatabase db = instance.getWritableDatabase();
            int i=db.update(TABLE_LOCAL_STORE, values, COLUMN_CODE + "=?", new String[] { data.getClipCodes().get(0) });
            Log.i("nisf",i+"this is filename");
       }
       
   }
    
    /**
     * Loads the row for the item's first clip code. It returns null for a null item or when no row
     * matches. Only the first nine fields are restored, so file name, file size and date stay
     * unset on the result.
     */
    public static BasePlayable select(Playable data){
        
        BasePlayable ret=null;
        if(data==null){
            ret=null;
        }else{
            // Opens the database for writing even though it only reads; on the success path it
            // closes both the cursor and this database before returning.
            SQLiteDatabase db = instance.getWritableDatabase();
            Cursor cursor= db.rawQuery("SELECT * FROM " + TABLE_LOCAL_STORE + " WHERE " + COLUMN_CODE + " = ? " + "limit 1", new String[] { data.getClipCodes().get(0) });
            if (cursor.moveToFirst()) {
            int titleIdx = cursor.getColumnIndex(COLUMN_NAME);
            int urlIdx = cursor.getColumnIndex(COLUMN_URL);
            int codeIdx = cursor.getColumnIndex(COLUMN_CODE);
            int itemcodeIdx=cursor.getColumnIndex(COLUMN_ITEMCODE);
            int numIdx=cursor.getColumnIndex(COLUMN_NUM);
            int currIdx=cursor.getColumnIndex(COLUMN_CURR);
            int ismovieIdx=cursor.getColumnIndex(COLUMN_ISMOVIE);
            int momenIdx=cursor.getColumnIndex(COLUMN_MOMENT);
            int isdoneIdx=cursor.getColumnIndex(COLUMN_ISDONE);
            ret=new BasePlayable();
            ret.setTitle(cursor.getString(titleIdx));
            ret.setUrlData(cursor.getString(urlIdx));
            ret.setLog(true);
            ret.setItemCode(cursor.getString(itemcodeIdx));
            ret.setCode(cursor.getString(codeIdx));
            ret.setDesc(cursor.getString(cursor.getColumnIndex(COLUMN_DESC)));
            ret.setNumber(cursor.getInt(numIdx));
            ret.setCurrentTime(cursor.getInt(currIdx));
            ret.setIsMovie(cursor.getString(ismovieIdx));
            ret.setMoment(cursor.getString(momenIdx));
            ret.setIsDone(cursor.getString(isdoneIdx));
        }
        if (cursor != null) {
            cursor.close();
        }
        
        if(db!=null){
            // Closes the helper's shared database; the next getReadableDatabase or
            // getWritableDatabase call on the helper opens it again.
            db.close();
        }
        
        }
         
        
        return ret;
    
    }
    
    

    /**
     * Returns every row whose done text is exactly 'false'. count is checked only for being zero
     * or less, which returns an empty list; otherwise the query has no LIMIT or ORDER BY. File
     * name, file size and date are not copied into the results.
     */
    public static ArrayList<Playable> getUncompletedPlayables(int count) {
        ArrayList<Playable> retData = null;
        if (count <= 0) {
            retData = new ArrayList<Playable>();
        } else {
            retData = new ArrayList<Playable>();
            Cursor cursor = null;
            
             try {
                 SQLiteDatabase db = instance.getReadableDatabase();
                 // No arguments are bound because the 'false' literal is part of the SQL text.
                 cursor= db.rawQuery("SELECT * FROM " + TABLE_LOCAL_STORE + " WHERE " + COLUMN_ISDONE + " = 'false' " , null);
                 if (cursor.moveToFirst()) {
                 int titleIdx = cursor.getColumnIndex(COLUMN_NAME);
                 int urlIdx = cursor.getColumnIndex(COLUMN_URL);
                 int codeIdx = cursor.getColumnIndex(COLUMN_CODE);
                 int itemcodeIdx=cursor.getColumnIndex(COLUMN_ITEMCODE);
                 int numIdx=cursor.getColumnIndex(COLUMN_NUM);
                 int currIdx=cursor.getColumnIndex(COLUMN_CURR);
                 int ismovieIdx=cursor.getColumnIndex(COLUMN_ISMOVIE);
                 int momenIdx=cursor.getColumnIndex(COLUMN_MOMENT);
                 int isdoneIdx=cursor.getColumnIndex(COLUMN_ISDONE);
                 
                 
                 do {
                     BasePlayable data = new BasePlayable();
                     data.setTitle(cursor.getString(titleIdx));
                     data.setUrlData(cursor.getString(urlIdx));
                     data.setLog(true);
                     data.setItemCode(cursor.getString(itemcodeIdx));
                     data.setCode(cursor.getString(codeIdx));
                     data.setDesc(cursor.getString(cursor.getColumnIndex(COLUMN_DESC)));
                     data.setNumber(cursor.getInt(numIdx));
                     data.setCurrentTime(cursor.getInt(currIdx));
                     data.setIsMovie(cursor.getString(ismovieIdx));
                     data.setMoment(cursor.getString(momenIdx));
                     data.setIsDone(cursor.getString(isdoneIdx));
                     retData.add(data);
                     
                     Log.d(TAG, "Adding playable data... " + data.getTitle());
                 } while (cursor.moveToNext());
                 }
             } catch (Exception ex) {
                 Log.e(TAG, "Error in inserting playable data... ");
             } finally {
                 if (cursor != null) {
                     cursor.close();
                 }
             }
        
            
        }
        return retData;
    }
    
    
    /**
     * Same as getUncompletedPlayables but for rows whose done text is exactly 'true'. It also
     * restores the file name, which completed items need, but still leaves file size and date
     * unset.
     */
    public static ArrayList<Playable> getCompletedPlayables(int count) {
        ArrayList<Playable> retData = null;
        if (count <= 0) {
            retData = new ArrayList<Playable>();
        } else {
            retData = new ArrayList<Playable>();
            Cursor cursor = null;
            
             try {
                 SQLiteDatabase db = instance.getReadableDatabase();
                 cursor= db.rawQuery("SELECT * FROM " + TABLE_LOCAL_STORE + " WHERE " + COLUMN_ISDONE + " = 'true' " , null);
                 if (cursor.moveToFirst()) {
                 int titleIdx = cursor.getColumnIndex(COLUMN_NAME);
                 int urlIdx = cursor.getColumnIndex(COLUMN_URL);
                 int codeIdx = cursor.getColumnIndex(COLUMN_CODE);
                 int itemcodeIdx=cursor.getColumnIndex(COLUMN_ITEMCODE);
                 int numIdx=cursor.getColumnIndex(COLUMN_NUM);
                 int currIdx=cursor.getColumnIndex(COLUMN_CURR);
                 int ismovieIdx=cursor.getColumnIndex(COLUMN_ISMOVIE);
                 int momenIdx=cursor.getColumnIndex(COLUMN_MOMENT);
                 int isdoneIdx=cursor.getColumnIndex(COLUMN_ISDONE);
                 int filenameIdx=cursor.getColumnIndex(COLUMN_FILENAME);
                 
                 do {
                     BasePlayable data = new BasePlayable();
                     data.setTitle(cursor.getString(titleIdx));
                     data.setUrlData(cursor.getString(urlIdx));
                     data.setLog(true);
                     data.setItemCode(cursor.getString(itemcodeIdx));
                     data.setCode(cursor.getString(codeIdx));
                     data.setDesc(cursor.getString(cursor.getColumnIndex(COLUMN_DESC)));
                     data.setNumber(cursor.getInt(numIdx));
                     data.setCurrentTime(cursor.getInt(currIdx));
                     data.setIsMovie(cursor.getString(ismovieIdx));
                     data.setMoment(cursor.getString(momenIdx));
                     data.setIsDone(cursor.getString(isdoneIdx));
                     data.setFilename(cursor.getString(filenameIdx));
                     retData.add(data);
                     
                     Log.d(TAG, "Adding playable data... " + data.getTitle());
                 } while (cursor.moveToNext());
                 }
             } catch (Exception ex) {
                 Log.e(TAG, "Error in inserting playable data... ");
             } finally {
                 if (cursor != null) {
                     cursor.close();
                 }
             }
        
            
        }
        return retData;
    }
    

    /**
     * Stores a full row for the item. It does nothing unless the item is non-null, has a title and
     * has at least one clip code. Every extra field is read through a cast, so data must be a
     * BasePlayable. Only the first clip code is saved as the row's code.
     */
    public static void addPlayable(Playable data) {
        if (data != null && data.getTitle() != null && data.getClipCodes().size() > 0) {
            ContentValues values = new ContentValues();
            values.put(COLUMN_NAME, data.getTitle());
            String playurl=data.getUrl();
            values.put(COLUMN_URL, playurl);
          values.put(COLUMN_CODE, data.getClipCodes().get(0));
          values.put(COLUMN_ITEMCODE, data.getItemCode());
          values.put(COLUMN_DESC, data.getDesc());
          values.put(COLUMN_NUM, ((BasePlayable) data).getNumber());
          values.put(COLUMN_CURR, ((BasePlayable) data).getCurrentTime());
          values.put(COLUMN_ISMOVIE, ((BasePlayable) data).getIsMovie());
          values.put(COLUMN_MOMENT, ((BasePlayable) data).getMoment());
          values.put(COLUMN_ISDONE, ((BasePlayable) data).getIsDone());
          values.put(COLUMN_FILENAME, ((BasePlayable) data).getFilename());
          values.put(COLUMN_FILESIZE,((BasePlayable) data).getFilesize());
          values.put(COLUMN_DATE, ((BasePlayable) data).getDate());
            // An existing row is deleted and inserted again rather than updated, so it gets a new
            // AUTOINCREMENT id. For example, re-adding code "c1" stored under id 4 when the
            // highest id is 7 stores it under id 8, which puts it first in getPlayables.
            // Exceptions in this branch reach the caller, unlike the insert-only branch below.
            if (isDataExisted(data)) {
                SQLiteDatabase db = instance.getWritableDatabase();
                db.delete(TABLE_LOCAL_STORE, COLUMN_CODE + "=?", new String[]{data.getClipCodes().get(0)});
                db.insert(TABLE_LOCAL_STORE, null, values);
            } else {
                try {
                    SQLiteDatabase db = instance.getWritableDatabase();
                    // insert returns -1 on a constraint failure instead of throwing, so the catch
                    // here only sees errors from opening the database.
                    db.insert(TABLE_LOCAL_STORE, null, values);
                    Log.d(TAG, "Inserting playable data... " + data.getTitle());
                } catch (Exception ex) {
                    Log.e(TAG, "Error in inserting playable data... " + data.getTitle(), ex);
                }
            }
        }
    }
    
    /**
     * Drops the table inside its own transaction; it is shared by onUpgrade and the public
     * dropStorage.
     */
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
     * Clears every stored record by dropping the table and then recreating it empty from
     * CREATE_SQL. The drop and the create run as two separate transactions on the same writable
     * database.
     */
    public static void dropStorage(){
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
