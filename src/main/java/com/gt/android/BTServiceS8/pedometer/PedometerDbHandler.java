/*
 * Wraps the pedometer.db SQLite database opened through PedometerDbHelper and runs raw SQL
 * strings. execute is used for writes and query for reads. Each call closes the current handle and
 * reopens one from the helper before running. Callers create a handler, run statements, close
 * their cursors and then call close. Exceptions in either call are printed and swallowed, so
 * execute then writes nothing and query returns null.
 */
package com.gt.android.BTServiceS8.pedometer;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class PedometerDbHandler {
	SQLiteDatabase database;
	PedometerDbHelper dbHelper;

	public PedometerDbHandler(Context ctx) {
		Log.d("PedometerDBHandler", "PedometerDBHandler");
		dbHelper = new PedometerDbHelper(ctx, "pedometer.db", null, PedometerDbHelper.DATABASE_VERSION);
		database = dbHelper.getWritableDatabase();
	}

	/**
	 * Copies the file in 1024-byte chunks, and the result is true whenever the source exists.
	 */
	private boolean copyFile(File src, String dest) {
			boolean result = false;

			if(src != null && src.exists()) {
				try {
					FileInputStream fis = new FileInputStream(src);
					FileOutputStream newfos = new FileOutputStream(dest);
					int readcount = 0;
					byte[] buffer = new byte[1024];

					while((readcount = fis.read(buffer, 0, 1024)) != -1) {
						newfos.write(buffer, 0, readcount);
					}
					newfos.close();
					fis.close();
				} catch(Exception ex) {
					ex.printStackTrace();
				}
				result = true;
			}
			return result;
		}

	public void close() {
		Log.d("PedometerDBHandler", "helperClose");
		if (database.isOpen()) {
			database.close();
		}
		// The helper is closed after the database handle, ending this handler's use.
		dbHelper.close();
	}

	public void execute(String cmd) {
		PedometerUtil.logMessage("PedometerDBHandler", "executeQuery query:" + cmd);
		try {
			if (database.isOpen()) {
				database.close();
			}
			// execute reopens a writable handle, while query reopens a readable one.
			database = dbHelper.getWritableDatabase();
			database.execSQL(cmd);

			// Only in debug mode, a copy of the database file is written to the Download folder
			// after each statement.
			if(PedometerUtil.debugMode) {
				File srcFile = new File("/data/data/com.gt.android.BTServiceS8/databases/pedometer.db");
				copyFile(srcFile, Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/pedometer.db");
			}
		} catch (Exception e) {
			System.out.println("DATABASE ERROR " + e);
		}
	}

	public Cursor query(String cmd) {
		PedometerUtil.logMessage("PedometerDBHandler", "selectQuery query:" + cmd);
		Cursor cursor = null;
		try {
			if (database.isOpen()) {
				database.close();
			}
			database = dbHelper.getReadableDatabase();
			cursor = database.rawQuery(cmd, null);

		} catch (Exception e) {
			System.out.println("DATABASE ERROR " + e);
		}
		// The caller owns the returned cursor and must close it.
		return cursor;
	}
}
