/*
 * Checks how hourly records in pedometer_hour and day totals in pedometer_day are written from the
 * headset's count, and how the day list shows and deletes them. Each hour, alarm() asks the
 * headset for its count once, records the reply, and rolls the day total up. At midnight, the last
 * count closes the previous day, and the new day starts from zero with a reset flag on the 00 hour
 * row. The list tests reuse walkPastMidnight to build a closed day, then page the list by month
 * and delete days, which also resets the headset's counter.
 */
package com.gt.android.BTServiceS8.pedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.gt.android.BTServiceS8.BTServiceReceiver;
import com.gt.android.BTServiceS8.MainActivity;
import com.gt.android.BTServiceS8.R;
import com.gt.android.BTServiceS8.host.Headset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/** Hourly records and day totals, and the day list that shows them. */
@RunWith(RobolectricTestRunner.class)
public class PedometerHistoryTest extends PedometerTestBase {

    @Test
    public void alarmAndRepliesFillTheHourAndDayWhileConnected() throws Exception {
        Headset headset = headset(true, 0);
        headset.walk(700);
        // 700 steps at the default 70 cm stride gives 0.49 km, and the 0.046 kcal per step seen
        // across these tests gives 32 kcal.
        alarm(); // no record for this hour yet: the count is asked for, and its answer recorded
        String hour = now("yyyyMMddHH");
        Headset.await(() -> row("pedometer_hour", hour) != null);
        // A hour row reads steps, km, kcal and reset flag; flag 0 means this count was not banked
        // by a reset.
        assertEquals("700,0.49,32,0", row("pedometer_hour", hour));
        assertEquals("700,0.49,32", row("pedometer_day", now("yyyyMMdd")));
        // The day last saved is kept as yyyyMMdd and is what the midnight handling compares
        // against.
        assertEquals(now("yyyyMMdd"), pedometer.getString("preference_pedometer_last_saved_time", null));
        headset.walk(300);
        alarm(); // recorded: nothing is asked
        new BTServiceReceiver().sendCommand(app, PEDOMETER, "GSTA");
        // The explicit GSTA makes a second GSTA frame, which proves the headset has taken every
        // earlier frame. So the single GCNT shows the second alarm in the same hour asked nothing.
        Headset.await(() -> Collections.frequency(headset.frames(), pmt("GSTA")) == 2);
        assertEquals(1, Collections.frequency(headset.frames(), pmt("GCNT")));

        nextHour();
        alarm();
        Headset.await(() -> row("pedometer_hour", now("yyyyMMddHH")) != null);
        // The headset's count is cumulative, so the new hour and the day both hold 700 + 300 =
        // 1000.
        assertEquals("1000,0.7,46,0", row("pedometer_hour", now("yyyyMMddHH")));
        assertEquals("1000,0.7,46", row("pedometer_day", now("yyyyMMdd")));

        // while the headset is away the hour keeps the last count
        headset.disconnect();
        Headset.await(() -> !pedometer.getBoolean("preference_pedometer_connect_state", true));
        nextHour();
        alarm();
        // With the link down, the new hour's row copies the previous hour's 1000 instead of asking
        // the headset.
        assertEquals("1000,0.7,46,0", row("pedometer_hour", now("yyyyMMddHH")));
    }

    /** 800 steps by 23:30, 200 more by 00:30: the night's record closes the day. */
    Headset walkPastMidnight() {
        at(23);
        Headset headset = headset(true, 0);
        headset.walk(800);
        alarm();
        // The 23:00 row is awaited before the clock moves on, so the next alarm finds that hour
        // already recorded.
        Headset.await(() -> row("pedometer_hour", now("yyyyMMddHH")) != null);
        nextHour();
        headset.walk(200);
        alarm();
        // The night's row is keyed by the new date and hour 00; it holds yesterday's final 1000
        // steps.
        Headset.await(() -> row("pedometer_hour", now("yyyyMMdd") + "00") != null);
        return headset;
    }

    @Test
    public void appOpenedAfterMidnightSavesTheDayBeforeStartingANewOne() {
        at(0);
        // A known latest device is set, so MainActivity's start-up treats the headset as the one
        // whose count is kept.
        sys.edit().putString("preference_sys_latest_device", "GBH-S880").commit();
        // The saved day is yesterday, so creating MainActivity after midnight has to close that
        // day with the 800 steps held.
        pedometer.edit().putString("preference_pedometer_last_saved_time", day(-1)).putInt("preference_pedometer_cnt", 800).commit();
        Robolectric.buildActivity(MainActivity.class).create();
        // The 800 steps go to today's 00 hour with flag 1, and also to yesterday's day row. The
        // count is zeroed and the after-midnight flag set, which the main screen uses to show its
        // animation.
        assertEquals("800,0.56,37,1", row("pedometer_hour", day(0) + "00"));
        assertEquals("800,0.56,37", row("pedometer_day", day(-1)));
        assertEquals(0, pedometer.getInt("preference_pedometer_cnt", -1));
        assertTrue(pedometer.getBoolean("preference_pedometer_reset_at_24_oclock", false));
    }

    @Test
    public void aDayWithAResetAlsoCountsTheStepsSinceIt() {
        // Flag 1 marks the 500 steps in this row as banked by a reset at 09:xx, so they are no
        // longer in the headset's count.
        sql("insert into pedometer_hour values (" + day(0) + "09, 500, 0.35, 23, 1)"); // reset at 09:xx
        pedometer.edit().putInt("preference_pedometer_cnt", 300).commit();
        PedometerUtil.insertHourlyRecord(app);
        // The day total is 500 banked + 300 live = 800; leaving out either part would give 500 or
        // 300.
        assertTrue(row("pedometer_day", day(0)), row("pedometer_day", day(0)).startsWith("800,"));
    }

    Activity screen;
    ListView list;

    void openList() {
        screen = Robolectric.buildActivity(PedometerTextListActivity.class).setup().get();
        list = screen.findViewById(R.id.listView_pedometer);
        idle(100);
    }

    void click(int arrow) {
        screen.findViewById(arrow).performClick();
        idle(100);
    }

    /** Row i as shown: day, steps, km, kcal, and whether it can be deleted. */
    String row(int i) {
        // getChildAt counts the views laid out, so row(i) works only while the rows shown fit on
        // screen.
        View row = list.getChildAt(i);
        // A row whose delete icon is disabled is marked "(kept)"; only today's live row is
        // expected to be.
        return text(row, R.id.textview_date) + " " + text(row, R.id.textview_count) + " " + text(row, R.id.textview_distance)
            + " " + text(row, R.id.textview_calorie) + (row.findViewById(R.id.imageview_delete).isEnabled() ? "" : " (kept)");
    }

    static String title(String day) {
        // The month title's format, for example "2024. 06."
        return day.substring(0, 4) + ". " + day.substring(4, 6) + ".";
    }

    static int dayOf(String day) {
        // Gives the day of the month without a leading zero, matching the row's "5." style.
        return Integer.parseInt(day.substring(6));
    }

    @Test
    public void listShowsTodayFirstThenTheClosedDayByMonth() {
        walkPastMidnight();
        String yesterday = day(-1);
        // Closing yesterday put its 1000 steps, 0.70 km and 46 kcal in both today's 00 row,
        // flagged 1, and yesterday's day row, and zeroed the live count.
        assertEquals("1000,0.7,46,1", row("pedometer_hour", day(0) + "00"));
        assertEquals("1000,0.7,46", row("pedometer_day", yesterday));
        assertEquals(0, pedometer.getInt("preference_pedometer_cnt", -1));
        // A day 70 days back gives the list an older month to page to.
        sql("insert into pedometer_day values (" + day(-70) + ", 50, 0.04, 2)");

        openList();
        assertEquals(title(day(0)), text(screen, R.id.textview_month));
        assertEquals(dayOf(day(0)) + ". 0 steps 0.00 km 0 kcal (kept)", row(0)); // today, live
        assertTrue(screen.findViewById(R.id.imagebutton_leftArrow).isEnabled());
        assertFalse(screen.findViewById(R.id.imagebutton_rightArrow).isEnabled());
        int at = 1;
        if (!title(yesterday).equals(title(day(0)))) { // today is the 1st: yesterday is a month back
            assertEquals(1, list.getAdapter().getCount());
            click(R.id.imagebutton_leftArrow);
            at = 0;
        }
        assertEquals(title(yesterday), text(screen, R.id.textview_month));
        assertEquals(dayOf(yesterday) + ". 1000 steps 0.70 km 46 kcal", row(at));
        // Clicks left at most twice, stopping once the title shows the month of day(-70).
        for (int i = 0; i < 2 && !text(screen, R.id.textview_month).equals(title(day(-70))); i++) {
            click(R.id.imagebutton_leftArrow);
        }
        assertEquals(dayOf(day(-70)) + ". 50 steps 0.04 km 2 kcal", row(0));
        // Once the oldest month is reached, only the right arrow stays enabled.
        assertFalse(screen.findViewById(R.id.imagebutton_leftArrow).isEnabled());
        assertTrue(screen.findViewById(R.id.imagebutton_rightArrow).isEnabled());
    }

    void delete(int i) {
        // Each delete has to be confirmed with the dialog's OK button before anything is removed.
        list.getChildAt(i).findViewById(R.id.imageview_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_ok).performClick();
        idle(100);
    }

    @Test
    public void deletingADayRemovesItsRecordsAndTodaysResetsTheHeadset() {
        Headset headset = walkPastMidnight();
        String yesterday = day(-1);
        openList();
        if (list.getAdapter().getCount() == 1) { // yesterday is a month back
            click(R.id.imagebutton_leftArrow);
        }
        int rows = list.getAdapter().getCount();
        // Yesterday is the oldest day in that month, so it is the last row.
        delete(rows - 1);
        assertEquals(rows - 1, list.getAdapter().getCount());
        // Deleting a closed day removes its day row, its own hours, and the next day's 00 row that
        // closed it.
        assertNull(row("pedometer_day", yesterday));
        assertNull(row("pedometer_hour", yesterday + "23"));
        assertNull(row("pedometer_hour", day(0) + "00"));

        // the headset's counter restarted with the new day: by 01:30 today holds only its own 100 steps
        headset.awaitFrame(pmt("RSET"));
        // The new day's count starts only once the reset is acknowledged, which is when
        // resetPending clears; an alarm sent before then would ask nothing.
        Headset.await(() -> !PedometerUtil.resetPending);
        nextHour();
        headset.walk(100);
        alarm();
        Headset.await(() -> pedometer.getInt("preference_pedometer_cnt", 0) == 100);
        // Today now holds only its own 100 steps: 0.07 km and 5 kcal.
        assertEquals("100,0.07,5", row("pedometer_day", day(0)));
        assertEquals("100", text(Robolectric.buildActivity(PedometerMainActivity.class).setup().get(), R.id.textview_count));
        openList();
        assertEquals(dayOf(day(0)) + ". 100 steps 0.07 km 5 kcal", row(0));
        delete(0);
        // Deleting today zeroes the live count at once, then resets the headset, which reports CNT
        // "0".
        assertEquals(0, pedometer.getInt("preference_pedometer_cnt", -1));
        headset.awaitFrame(pmt("RSET"));
        Headset.await(() -> !PedometerUtil.resetPending);
        assertEquals("0", headset.get("CNT"));

        // without the link nothing is deleted
        app.sendBroadcast(new Intent("com.gt.android.BTService.SppOff"));
        Headset.await(() -> !headset.isLinked());
        // "insert or replace" overwrites any 01 row written earlier, so the delete that follows
        // has exactly this row to refuse.
        sql("insert or replace into pedometer_hour values (" + day(0) + "01, 10, 0.01, 0, 1)");
        openList();
        delete(0);
        // With the link off, the delete is refused with a toast, and both the list row and the
        // hour row stay.
        assertEquals(screen.getString(R.string.pairing_delete_error_message), ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("10,0.01,0,1", row("pedometer_hour", day(0) + "01"));
    }
}
