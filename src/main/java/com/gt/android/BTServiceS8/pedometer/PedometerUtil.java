/*
 * Provides the pedometer's static helpers: step-to-kcal and step-to-km conversion from the weight
 * and stride preferences, reads and writes of the hour and day tables, and logging.
 * insertHourlyRecord stores the count kept in Pedometer_Pref as the current hour's row and
 * rebuilds that day's total from its hour rows. At hour 00 it also zeroes the count and sends RSET
 * when connected. calculateDbByReset folds the count into the latest hour row, flags it reset and
 * zeroes the count. resetPending and pendingCount are shared static state. registerRepeatAlarm
 * schedules a broadcast to BTServiceReceiver every three minutes.
 */
package com.gt.android.BTServiceS8.pedometer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;

import com.gt.android.BTServiceS8.BTServiceReceiver;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class PedometerUtil {

    private static final String TAG = "e";
    /**
     * Gates writeLog's file output and PedometerDbHandler's database copy.
     */
    public static boolean debugMode = false;
    /**
     * Set while today's count is reset on the device: DayListAdapter.deleteDay, the reset dialog
     * and the midnight record.
     */
    public static boolean resetPending = false;
    /**
     * Starts at -1. The shown code sets it to 0 each time it sets resetPending.
     */
    public static int pendingCount = -1;
    /**
     * Zero returns 0 before prefs are read, and negative counts are treated as 1. Example: with
     * the default weight "65" and 1000 steps, .708 * 65 * 1000 / 1000 = 46.02, which rounds to 46.
     * The weight preference must parse as an int.
     */
    public static int calcKcal(int cnt, SharedPreferences pref) {

        if (cnt == 0)
            return 0;

        String defValue = "65";
        String kg = pref.getString("preference_pedometer_weight", defValue);

        if (cnt <= 0)
            cnt = 1;
        double rlt = (.708 * Integer.parseInt(kg) * cnt) / 1000;

        return (int) Math.round(rlt);

    }

    /**
     * Returns the count of the newest hour row at or before the next day's hour-00 key. Only the
     * first of up to ten rows is read. A reset row counts only when it is that hour-00 row, so it
     * returns 0 when the newest row is any other reset row or when no row is found.
     */
    public static int getLastStepCount(Context context, String year_str,
                                   String month_str, String day_str) {
        logMessage(TAG, "getlastCount()");

        PedometerDbHandler pedometerDbHandler = new PedometerDbHandler(context);
        Cursor dbCursor = null;

        String startStr = year_str + month_str + day_str + "01";
        String endStr = null;

        GregorianCalendar nextDay = new GregorianCalendar(Integer.valueOf(year_str),
                Integer.valueOf(month_str) - 1, Integer.valueOf(day_str), 0, 0, 0);
        // The next day's midnight becomes the end key: the next date followed by "00". A day is
        // added, not 24 hours, so a daylight-saving day ends at midnight too.
        nextDay.add(Calendar.DATE, 1);
        // The yyyyMMddHH format makes the key the next date followed by "00", matching the hour
        // table's integer keys.
        endStr = new SimpleDateFormat("yyyyMMddHH").format(nextDay.getTime());

        logMessage(TAG, "startTime : " + startStr + ", endTime : " + endStr);

        String cmd = "select * from " + PedometerDbHelper.TABLE_PEDOMETER_HOUR
                + " where " + PedometerDbHelper.DATE_HOUR + " <= " + endStr
                + " order by date_hour desc limit 10;";

        dbCursor = pedometerDbHandler.query(cmd);

        logMessage(TAG, "dbCursor.getCount() : " + dbCursor.getCount());

        int hour = 0, reset = 0, cnt = 0, stepCnt = 0;
        if (dbCursor != null && dbCursor.getCount() > 0) {
            if (dbCursor.moveToFirst()) {
                hour = dbCursor.getInt(dbCursor
                        .getColumnIndex(PedometerDbHelper.DATE_HOUR));
                reset = dbCursor.getInt(dbCursor
                        .getColumnIndex(PedometerDbHelper.RESET));
                cnt = dbCursor.getInt(dbCursor
                        .getColumnIndex(PedometerDbHelper.COUNT));

                logMessage(TAG, "hour : " + hour + ", reset : " + reset + ", cnt : " + cnt);

                // a reset row only counts when it is the end hour itself
                if (reset == 0
                        || hour == Integer.parseInt(endStr)) {
                    stepCnt = cnt;
                }
            }
        }
        logMessage(TAG, "stepCnt : " + stepCnt);

        // The cursor is closed before the handler that produced it.
        dbCursor.close();
        pedometerDbHandler.close();

        return stepCnt;
    }

    /**
     * Formats the current local time as yyyyMMddHH, with hours 00 to 23, the same form as the hour
     * table keys.
     */
    public static String getCurrentDateHour() {
        logMessage(TAG, "curDateAndHourString()");
        SimpleDateFormat yearFormat = new SimpleDateFormat("yyyyMMddHH");
        Date date = new Date();

        String nowDateAndTimke = yearFormat.format(date);
        logMessage(TAG, "nowDateAndHourStr = " + nowDateAndTimke);
        return nowDateAndTimke;
    }

    /**
     * Moves the step count held in Pedometer_Pref into the hour table and then zeroes it, so each
     * call adds only steps stored since the previous call. If the newest row is the current hour,
     * a reset-flagged row gets the count added, while an unflagged row has its cumulative values
     * replaced. Otherwise a new row for the current hour is inserted. Either way the row ends with
     * reset = 1.
     */
    public static void calculateDbByReset(Context context) {
        String cmd;
        int reset = 0, currentDateH = 0, nowCount = 0, latestDateH = 0, totalCnt = 0, latestTotalCnt = 0, totalKcal = 0, latestTotalKcal = 0;

        float nowKm = 0, latestKm = 0, totalKm = 0;
        String nowDateStr = null;

        Log.d(TAG, "calculateDBbyReset()");
        writeLog(TAG + " " + "calculateDBbyReset()");

        SharedPreferences pedometerPrefs = context.getSharedPreferences("Pedometer_Pref", Context.MODE_PRIVATE);

        nowCount = pedometerPrefs.getInt("preference_pedometer_cnt", 0);
        nowKm = PedometerUtil.calcDistance(nowCount, pedometerPrefs);

        int nowKcal = PedometerUtil.calcKcal(nowCount, pedometerPrefs);

        PedometerDbHandler mDBhandler = new PedometerDbHandler(context);
        Cursor dbCursor;

        cmd = "select * from " + PedometerDbHelper.TABLE_PEDOMETER_HOUR
                + " where " + PedometerDbHelper.DATE_HOUR
                + " = (select max(" + PedometerDbHelper.DATE_HOUR + ")"
                + " from " + PedometerDbHelper.TABLE_PEDOMETER_HOUR + ");";

        dbCursor = mDBhandler.query(cmd);
        writeLog(TAG + " " + "query : " + cmd);
        // With an empty table latestDateH stays 0, which never equals the current hour, so the
        // insert branch runs.
        if (dbCursor != null && dbCursor.getCount() > 0) {
            writeLog(TAG + " " + "cursor.getCount() > 0 ");
            if (dbCursor.moveToFirst()) {
                writeLog(TAG + " " + "cursor.moveToFirst()");
                latestDateH = dbCursor.getInt(dbCursor.getColumnIndex(PedometerDbHelper.DATE_HOUR));
                latestTotalCnt = dbCursor.getInt(dbCursor.getColumnIndex(PedometerDbHelper.COUNT));
                latestKm = dbCursor.getFloat(dbCursor.getColumnIndex(PedometerDbHelper.KILLOMETER));
                latestTotalKcal = dbCursor.getInt(dbCursor.getColumnIndex(PedometerDbHelper.KCAL));
                reset = dbCursor.getInt(dbCursor.getColumnIndex(PedometerDbHelper.RESET));
            }
        }
        dbCursor.close();

        Date now = new Date();
        nowDateStr = new SimpleDateFormat("yyyyMMddHH").format(now);
        currentDateH = Integer.parseInt(nowDateStr);

        writeLog(TAG + " " + "currentDateH : " + currentDateH + ", latestDateH : " + latestDateH);

        if (currentDateH == latestDateH) {
            if (reset == 1) {
                // Example: a reset row already holding 400 steps plus a stored count of 250
                // becomes 650. kcal and km are added the same way.
                totalCnt = latestTotalCnt + nowCount;
                totalKm = latestKm + nowKm;
                totalKcal = latestTotalKcal + nowKcal;
            } else {
                totalCnt = nowCount;
                totalKm = nowKm;
                totalKcal = nowKcal;
            }
            cmd = "update " + PedometerDbHelper.TABLE_PEDOMETER_HOUR
                    + " set " + PedometerDbHelper.COUNT
                    + " = " + totalCnt + ", "
                    + PedometerDbHelper.KILLOMETER + " = " + totalKm
                    + ", " + PedometerDbHelper.KCAL + " = " + totalKcal + ", "
                    + PedometerDbHelper.RESET + " = " + 1
                    + " where " + PedometerDbHelper.DATE_HOUR + " = " + latestDateH + ";";
            writeLog(TAG + " " + "update " + cmd);
            mDBhandler.execute(cmd);
        } else {
            totalCnt = nowCount;
            totalKm = nowKm;
            totalKcal = nowKcal;

            // Insert or replace on the date_hour key.
            cmd = "insert or replace into " + PedometerDbHelper.TABLE_PEDOMETER_HOUR + " values (" + currentDateH + ", " + totalCnt + ", " + totalKm + ", " + totalKcal + ", " + 1 + ");";
            writeLog(TAG + " " + "update " + cmd);
            mDBhandler.execute(cmd);
        }
        mDBhandler.close();

        // The count is zeroed only after the row is written, so the steps are not lost between the
        // read and the write.
        SharedPreferences.Editor ed = pedometerPrefs.edit();
        ed.putInt("preference_pedometer_cnt", 0);
        ed.commit();
    }

    /**
     * Only in debug mode, appends a timestamped line to pedometer_log.txt in the Download folder,
     * creating the file first when it is missing. I/O errors are ignored.
     */
    private static void writeLog(String log) {
        if (debugMode) {
            Date date = new Date();

            log = new SimpleDateFormat("yyyy/MM/dd/HH:mm:ss").format(date)
                    + ", " + log;

            File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                    +"/Download/pedometer_log.txt");
            BufferedWriter bw = null;
            boolean flag = f.exists();
            try {
                if (!flag) {
                    f.createNewFile();

                    bw = new BufferedWriter(new FileWriter(f, true));

                    bw.write(log);
                    bw.write("\n");
                    bw.flush(); // 버퍼의 모든 값을 출력 대상으로 플러시
                    bw.close();
                } else {
                    try {
                        bw = new BufferedWriter(new FileWriter(f, true));

                        bw.write(log);
                        bw.write("\n");
                        bw.flush(); // 버퍼의 모든 값을 출력 대상으로 플러시
                        bw.close();

                    } catch (FileNotFoundException fe) {
                    }
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Sends each message to logcat and, in debug mode, to the log file.
     */
    public static void logMessage(String tag, String msg) {
        Log.d(tag, msg);
        writeLog(tag + " " + msg);
    }

    /**
     * year_str is a yyyyMMdd date, and the check is whether that date's hour-00 row exists in the
     * hour table.
     */
    public static boolean isHourRecorded(Context context, String year_str) {
        PedometerDbHandler pedometerDbHandler = new PedometerDbHandler(context);
        Cursor dbCursor = null;

        String startStr = year_str + "00";
        String cmd = "select " + PedometerDbHelper.DATE_HOUR + " from "
                + PedometerDbHelper.TABLE_PEDOMETER_HOUR + " where "
                + PedometerDbHelper.DATE_HOUR + " = " + startStr + ";";

        boolean result = false;

        dbCursor = pedometerDbHandler.query(cmd);

        if(dbCursor.getCount() > 0)
            result = true;

        dbCursor.close();
        pedometerDbHandler.close();

        return result;
    }

    /**
     * Saves the closing record of the day before year_str (yyyyMMdd), meant for hour 00 of that
     * day: insertHourlyRecord stores the current hour row and the finished day's row. The result
     * tells whether that day's hour-00 row is now stored.
     */
    public static boolean saveDailyRecord(Context context, String year_str) {
        insertHourlyRecord(context);
        // The check runs after the insert, so it sees the row just written when the current hour
        // is 00 of year_str.
        return isHourRecorded(context, year_str);
    }

    /**
     * Zero steps or null prefs return 0. Example: with the default stride "70" and 1000 steps,
     * 1000 * 70 / 100000 = 0.7, kept to two decimals by rounding 70.0 and dividing by 100. The
     * stride preference may hold a decimal.
     */
    public static float calcDistance(int cnt, SharedPreferences pref) {

        if (cnt == 0)
            return 0;

        if (pref == null)
            return 0;

        String defValue = "70";
        float distlen = Float.valueOf(pref.getString(
                "preference_pedometer_stride", defValue));

        float rlt = ((Integer.valueOf(cnt).floatValue() * distlen) / 100000);
        rlt = Math.round(rlt * 100) / 100.0f;

        return rlt;
    }

    public static String getCurrentDate() {
        logMessage(TAG, "curDateAndHourString()");
        SimpleDateFormat yearFormat = new SimpleDateFormat("yyyyMMdd");
        Date date = new Date();

        String str = yearFormat.format(date);
        logMessage(TAG, "nowDateStr = " + str);
        return str;
    }

    /**
     * Returns true when the hour table already has a row keyed by the current yyyyMMddHH.
     */
    public static boolean hasCurrentHourRecord(Context context) {
        logMessage(TAG, "checkExistCurTimeCntInDB()");

        String curTime = PedometerUtil.getCurrentDateHour();
        boolean exist = false;

        PedometerDbHandler mDBhandler = new PedometerDbHandler(context);
        Cursor mCursor = null;
        String cmd = "select * from " + PedometerDbHelper.TABLE_PEDOMETER_HOUR + " where " + PedometerDbHelper.DATE_HOUR + " = " + curTime + ";";
        mCursor = mDBhandler.query(cmd);

        int cusorCnt = mCursor.getCount();
        mCursor.close();
        mDBhandler.close();

        logMessage(TAG, "cusorCnt : " + cusorCnt);

        if (cusorCnt > 0) {
            exist = true;
        }
        logMessage(TAG, "exist = " + exist);
        return exist;
    }

    /**
     * Writes only when no row exists yet for the current hour key. In that case it stores the
     * stored count as that hour's row and then rewrites the day table row for the day being
     * summed. At hour 00 it flags the row reset, zeroes the stored count and timers, and sums the
     * previous day over its hours 01 through today's 00.
     */
    public static void insertHourlyRecord(Context context) {
        logMessage(TAG, "insertAtEveryHour()");
        SharedPreferences pedometerPrefs;
        SharedPreferences.Editor ed;

        try {
            context.getSharedPreferences("SYS_Pref", Context.MODE_PRIVATE);

            pedometerPrefs = context.getSharedPreferences("Pedometer_Pref", Context.MODE_PRIVATE);
            ed = pedometerPrefs.edit();

            SimpleDateFormat yearFormat = new SimpleDateFormat("yyyyMMddHH");
            Date date = new Date();
            String curDateH = yearFormat.format(date);
            logMessage(TAG, "yyyyMMddHH : " + curDateH);

            PedometerDbHandler mDBhandler = new PedometerDbHandler(context);
            Cursor mCursor = null;

            String cmd = "select * from " + PedometerDbHelper.TABLE_PEDOMETER_HOUR + " where " + PedometerDbHelper.DATE_HOUR + " = " + curDateH + ";";
            mCursor = mDBhandler.query(cmd);
            int cusorCnt = mCursor.getCount();
            mCursor.close();
            logMessage(TAG, "cusorCnt : " + cusorCnt);

            int midnightReset = 0;
            String db_Year, db_Month, db_Day;

            if (cusorCnt == 0) {

                // Read before the midnight zeroing below, so the hour-00 row keeps the finished
                // day's final count.
                int pDetoCnt = pedometerPrefs.getInt("preference_pedometer_cnt", 0);
                float km = PedometerUtil.calcDistance(pDetoCnt, pedometerPrefs);
                int kcal = PedometerUtil.calcKcal(pDetoCnt, pedometerPrefs);

                if (curDateH.substring(8, 10).equals("00")) {
                    logMessage(TAG, "midnight init");

                    midnightReset = 1;

                    // Each value is committed separately, in this order.
                    ed.putBoolean("preference_pedometer_reset_at_24_oclock", true);
                    ed.commit();

                    ed.putInt("preference_pedometer_cnt", 0);
                    ed.commit();

                    ed.putLong("preference_pedometer_start_time", 0);
                    ed.commit();

                    ed.putLong("preference_pedometer_walking_time", 0);
                    ed.commit();

                    // the headset's counter starts the new day from 0 with the phone's count
                    if (context.getSharedPreferences("SYS_Pref", Context.MODE_PRIVATE).getBoolean("preference_sys_connected", false)) {
                        resetPending = true;
                        pendingCount = 0;
                        new BTServiceReceiver().sendCommand(context, "com.gt.android.BTServiceS8.Pedometer", "RSET");
                    }
                }
                db_Year = curDateH.substring(0, 4);
                db_Month = curDateH.substring(4, 6);
                db_Day = curDateH.substring(6, 8);

                // The hour row is written before the day sum is queried, so the sum includes it.
                cmd = "insert or replace into " + PedometerDbHelper.TABLE_PEDOMETER_HOUR + " values (" + curDateH.substring(0, 10) + ", " + pDetoCnt + ", " + km + ", " + kcal + ", " + midnightReset + ");";
                mDBhandler.execute(cmd);

                String targetDay;
                String startStr = "";
                String endStr;

                if (curDateH.substring(8, 10).equals("00")) {
                    logMessage(TAG, "midnight 2");
                    Calendar calendar = Calendar.getInstance();
                    calendar.clear();
                    // Two-digit parts such as "03" parse to 3, and the month is converted to the
                    // Calendar's zero-based value.
                    calendar.set(Integer.parseInt(db_Year), Integer.valueOf(db_Month) - 1, Integer.parseInt(db_Day), 0, 0, 0);

                    // A day back, not 24 hours, so a daylight-saving day is found too.
                    calendar.add(Calendar.DATE, -1);
                    Date previousDay = calendar.getTime();

                    String previousDate = new SimpleDateFormat("yyyyMMdd").format(previousDay);

                    // at midnight the day just finished is summed up
                    targetDay = previousDate;
                    // The midnight range covers 24 keys: the previous day's 01 through 23 plus
                    // today's 00 row, which holds that day's final count.
                    startStr = previousDate + "01";
                    endStr = db_Year + db_Month + db_Day + "00";

                } else {
                    targetDay = db_Year + db_Month + db_Day;
                    startStr = targetDay + "01";
                    // Outside midnight, today's hours 01 through 23 are summed, so today's own 00
                    // row, which belongs to the previous day, is left out.
                    endStr = db_Year + db_Month + db_Day + "23";
                }

                logMessage(TAG, "startStr : " + startStr + ", endStr : " + endStr);

                // Descending order puts the newest hour row at index 0, which the total below
                // relies on.
                mCursor = mDBhandler.query("select * from " + PedometerDbHelper.TABLE_PEDOMETER_HOUR
                        + " where " + PedometerDbHelper.DATE_HOUR + " between " + startStr + " and " + endStr + " order by " + PedometerDbHelper.DATE_HOUR + " desc;");
                int mCnt = mCursor.getCount();

                if (mCursor == null || mCnt <= 0) {
                    mCursor.close();
                    mCursor = null;
                    logMessage(TAG, "cusorCnt < 0");
                } else {
                    if (mCursor.moveToFirst()) {
                        int[] mDateH = new int[mCnt];
                        float[] km_ = new float[mCnt];
                        int[] kcal_ = new int[mCnt];
                        int[] reset = new int[mCnt];

                        int i = 0;
                        do {
                            // mDateH holds each row's step count.
                            mDateH[i] = mCursor.getInt(mCursor.getColumnIndex(PedometerDbHelper.COUNT));
                            km_[i] = mCursor.getFloat(mCursor.getColumnIndex(PedometerDbHelper.KILLOMETER));
                            kcal_[i] = mCursor.getInt(mCursor.getColumnIndex(PedometerDbHelper.KCAL));
                            reset[i] = mCursor.getInt(mCursor.getColumnIndex(PedometerDbHelper.RESET));
                            i++;
                        } while (mCursor.moveToNext());

                        mCursor.close();
                        mCursor = null;

                        int rowCount = i;
                        int cntReset = 0, totCnt = 0, totKcal = 0;
                        float totKm = 0;

                        // Only reset rows are summed here.
                        for (i = 0; i < rowCount; i++) {
                            if (reset[i] == 1) {
                                totCnt = totCnt + mDateH[i];
                                totKm = totKm + km_[i];
                                totKcal = totKcal + kcal_[i];
                                cntReset++;
                            }
                        }

                        // With no reset rows, the latest row's values become the day total.
                        // Otherwise the reset rows are summed, plus the latest row when it is not a
                        // reset row: it holds the steps counted since the last reset. For example,
                        // reset rows of 500 and 200 steps plus a later non-reset row of 300 give
                        // 1000.
                        if (cntReset > 0 && reset[0] == 0) {
                            totCnt = totCnt + mDateH[0];
                            totKm = totKm + km_[0];
                            totKcal = totKcal + kcal_[0];
                        }
                        if (cntReset == 0) {
                            // With no reset rows, the newest row's values are stored as the day
                            // total.
                            cmd = "insert or replace into " + PedometerDbHelper.TABLE_PEDOMETER_DAY + " values (" + targetDay + ", " + mDateH[0] + ", " + km_[0] + ", " + kcal_[0] + ");";
                            mDBhandler.execute(cmd);
                        } else {
                            // Insert or replace on the day key, so later hourly runs overwrite the
                            // same day's row as it grows.
                            cmd = "insert or replace into " + PedometerDbHelper.TABLE_PEDOMETER_DAY + " values (" + targetDay + ", " + totCnt + ", " + totKm + ", " + totKcal + ");";
                            mDBhandler.execute(cmd);
                        }
                    }
                }
            }
            mDBhandler.close();
        } catch (Exception e) {
            System.out.println("DATABASE ERROR " + e);
            logMessage(TAG, "DATABASE ERROR");
        }
    }
    /**
     * Creates the alarm only when no matching PendingIntent exists, checked with FLAG_NO_CREATE,
     * so repeated calls do not stack alarms. It repeats inexactly every 3 * 60 * 1000 = 180000 ms
     * of elapsed realtime, starting now, and ELAPSED_REALTIME does not wake a sleeping device.
     */
    public static void registerRepeatAlarm(Context context) {
        Log.d(TAG, "registerEvrey3MinuteAlarm()");
        Intent repeatIntent = new Intent(context, BTServiceReceiver.class);

        String action = "com.gt.android.BTServiceS8.Pedometer.Repeat.3Minutes";
        repeatIntent.setAction(action);

        boolean is3MinuteAlarmExist = PendingIntent.getBroadcast(context, 0, repeatIntent, PendingIntent.FLAG_NO_CREATE) != null;
        Log.d(TAG, "is3MinuteAlarmExist : " + is3MinuteAlarmExist);

        if (!is3MinuteAlarmExist) {
            PendingIntent repeatPendingIntent = PendingIntent.getBroadcast(context, 0, repeatIntent, 0);
            AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarm.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), 3 * 60 * 1000, repeatPendingIntent);
        }
    }
}
