/*
 * Caches LRC lyric text in a SQLite table keyed by a hash-key string, recording when each entry
 * was stored and last read. open() must run before getLyric, save or close, since they all use the
 * database field that open() sets. getLyric returns the oldest matching row and stamps its read
 * date. save always inserts a new row, so one key can be stored more than once.
 */
package com.gt.android.BTServiceS8;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LyricsDatabase {
	private final Context context;
	private DatabaseHelper helper;
	private SQLiteDatabase database;
	
	private static final String DATABASE_TABLE = "lyrics";
	private static final String TABLECOL_ID = "_id";
	private static final String TABLECOL_HASHKEY = "hashkey";
	private static final String TABLECOL_LRC = "lrc";
	private static final String TABLECOL_REGDATE = "reg_date";
	private static final String TABLECOL_READDATE = "read_date";
	
	public static class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			StringBuilder builder = new StringBuilder("create table ");
	        builder.append(DATABASE_TABLE);
	        builder.append(" (");
	        builder.append(TABLECOL_ID);
	        // _id is assigned by SQLite; both date columns receive strings from currentTimestamp.
	        builder.append(" integer primary key autoincrement,");
	        builder.append(TABLECOL_HASHKEY);
	        builder.append(" text, ");
	        builder.append(TABLECOL_LRC);
	        builder.append(" text, ");
	        builder.append(TABLECOL_REGDATE);
	        builder.append(" datetime, ");
	        builder.append(TABLECOL_READDATE);
	        builder.append(" datetime );");
	        
	        db.execSQL(builder.toString());
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change drops the table, and all cached lyrics with it, before recreating
			// it.
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
            onCreate(db);
		}
		
	}	
	
	public LyricsDatabase(Context cntxt)
	{
		context = cntxt;
		// Schema version 2: an existing file with another version goes through onUpgrade and loses
		// its rows.
		helper = new DatabaseHelper(context, "lyrics.db", null, 2);
	}
	
	private String currentTimestamp()
	{
		// Formats year-month-day hour:minute:second in local time, so stored dates sort in time
		// order as text.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		Date date = new Date();
		return dateFormat.format(date);
	}
	
	public String getLyric(String key)
	{
		try
		{
			Cursor cursor = database.query(DATABASE_TABLE,
					new String[] {TABLECOL_ID, TABLECOL_HASHKEY, TABLECOL_LRC, TABLECOL_REGDATE},
					TABLECOL_HASHKEY + "= ? ", new String[] {key},
					null, null, TABLECOL_ID + " asc");
		
			// Ordering by _id ascending makes the first row the earliest saved one for this key.
			if(cursor.moveToFirst())
			{
				// The text is read before the cursor is closed.
				String lrc = cursor.getString(cursor.getColumnIndex(TABLECOL_LRC));
				cursor.close();
				ContentValues updateVal = new ContentValues();
				updateVal.put(TABLECOL_READDATE, currentTimestamp());
				// The read date is stamped on every row with this key, not only on the row
				// returned.
				database.update(DATABASE_TABLE, updateVal, TABLECOL_HASHKEY+ "= ? ", new String[] {key});
				return lrc;
			}
			cursor.close();
		}
		catch(Exception ex)
		{
			// Any failure, including a null database when open() was never called, is printed and
			// gives null, the same result as a missing key.
			ex.printStackTrace();
		}
		return null;
	}
	
	public void close() 
	{
		database.close(); 
	}
	
	public void save(String key, String lrc) 
	{
		ContentValues insertVal = new ContentValues();
		// A null _id lets SQLite pick the next autoincrement value.
		insertVal.putNull(TABLECOL_ID);
		insertVal.put(TABLECOL_HASHKEY, key);
		insertVal.put(TABLECOL_LRC, lrc);
		insertVal.put(TABLECOL_REGDATE, currentTimestamp());
		insertVal.put(TABLECOL_READDATE, currentTimestamp());
		database.insert(DATABASE_TABLE, null, insertVal);
	}
	
	public LyricsDatabase open()
	{
		// getWritableDatabase creates or upgrades the file on first use, running the helper's
		// onCreate or onUpgrade.
		database = helper.getWritableDatabase();
		return this;
	}
}
