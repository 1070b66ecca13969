package com.gt.android.BTServiceS8.pedometer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.gt.android.BTServiceS8.BTServiceReceiver;
import com.gt.android.BTServiceS8.host.Headset;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * What the pedometer tests share. The code keys its records by the local yyyyMMddHH and treats
 * hour 00 apart, so each test runs in a fixed-offset zone (no DST) where the clock reads half past
 * the hour it names; the expected keys are computed the way the code computes them.
 */
abstract class PedometerTestBase {
    static final String PEDOMETER = "com.gt.android.BTServiceS8.Pedometer";
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences pedometer = app.getSharedPreferences("Pedometer_Pref", 0);
    final SharedPreferences sys = app.getSharedPreferences("SYS_Pref", 0);
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void halfPastTen() {
        PedometerUtil.resetPending = false;
        at(10);
    }

    @After
    public void tearDown() throws Exception {
        Headset.reset();
        TimeZone.setDefault(zone);
    }

    /** Local time becomes hour:30 (offset kept within -13 h..+11 h, so nextHour stays a valid zone). */
    static void at(int hour) {
        long day = 86400000L;
        long offset = Math.floorMod(hour * 3600000L + 1800000L - System.currentTimeMillis() % day, day);
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > 11 * 3600000L ? offset - day : offset), "T"));
    }

    /** The clock moves on one hour (into the next day after 23:30). */
    static void nextHour() {
        TimeZone.setDefault(new SimpleTimeZone(TimeZone.getDefault().getRawOffset() + 3600000, "T"));
    }

    static String now(String pattern) {
        return new SimpleDateFormat(pattern).format(Calendar.getInstance().getTime());
    }

    /** yyyyMMdd of today plus days. */
    static String day(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        return new SimpleDateFormat("yyyyMMdd").format(c.getTime());
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static String pmt(String body) {
        return "BEGINTYPE:PMTNAME:" + body + "BODY:END";
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** A GBH-S880 linked to the app, counting (or not) and holding steps; its first PMT answer is in. */
    Headset headset(boolean counting, int steps) {
        Headset headset = new Headset("GBH-S880");
        headset.set("STA", counting ? "1" : "0");
        headset.set("CNT", String.valueOf(steps));
        headset.connect();
        headset.awaitLink();
        headset.awaitFrame(pmt("GSTA"));
        Headset.await(() -> pedometer.getBoolean("preference_pedometer_connect_state", false));
        return headset;
    }

    /** The 3-minute alarm goes off. */
    void alarm() {
        app.sendBroadcast(new Intent(app, BTServiceReceiver.class).setAction(PEDOMETER + ".Repeat.3Minutes"));
        idle(0);
    }

    void sql(String statement) {
        new PedometerDbHandler(app).execute(statement);
    }

    /** The row under this key ("count,km,kcal[,reset]"), or null. */
    String row(String table, String key) {
        Cursor c = new PedometerDbHandler(app).query("select * from " + table + " where "
            + (table.equals("pedometer_day") ? "day" : "date_hour") + " = " + key);
        String row = null;
        if (c.moveToFirst()) {
            row = c.getInt(1) + "," + c.getFloat(2) + "," + c.getInt(3) + (c.getColumnCount() > 4 ? "," + c.getInt(4) : "");
        }
        c.close();
        return row;
    }
}
