/*
 * Defines the pedometer schema. The hour table is keyed by yyyyMMddHH integers and holds count,
 * km, kcal and a reset flag. The day table is keyed by yyyyMMdd integers and holds count, km and
 * kcal. Any version change drops both tables and recreates them, so stored history is lost on
 * upgrade.
 */
package com.gt.android.BTServiceS8.pedometer;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class PedometerDbHelper extends SQLiteOpenHelper {
	/**
	 * Changing this value makes the next open run onUpgrade, which wipes both tables.
	 */
	public static final int DATABASE_VERSION = 7;

	public static final String TABLE_PEDOMETER_DAY = "pedometer_day";
	public static final String DAY = "day";
	public static final String COUNT = "count";
	public static final String KILLOMETER = "km";
	public static final String KCAL = "kcal";

	public static final String TABLE_PEDOMETER_HOUR = "pedometer_hour";
	public static final String DATE_HOUR = "date_hour";
	public static final String RESET = "reset";

	public PedometerDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Both keys are integer primary keys, so the insert-or-replace statements elsewhere
		// overwrite an existing hour or day.
		String CreateCmd = "create table '" + TABLE_PEDOMETER_HOUR + "' ( " + DATE_HOUR + " integer primary key, " + COUNT + " integer not null, "
						+ KILLOMETER + " real not null, " + KCAL + " integer not null, " + RESET + " integer not null);";
		db.execSQL(CreateCmd);
		CreateCmd = "create table '" + TABLE_PEDOMETER_DAY + "' ( " + DAY + " integer primary key, " + COUNT + " integer not null, " + KILLOMETER
						+ " real not null, " + KCAL + " integer not null);";
		db.execSQL(CreateCmd);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w("PedometerDBOpenHelper",
						"Upgrading db from version" + oldVersion + " to" + newVersion + ", " + "which will destroy all old data");
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_PEDOMETER_HOUR);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_PEDOMETER_DAY);
		// Recreates both tables empty after the drops.
		onCreate(db);
	}
}
