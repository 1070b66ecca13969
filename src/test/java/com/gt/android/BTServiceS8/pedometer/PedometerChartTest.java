/*
 * Drives the pedometer chart screen's day, week, month and year tabs over rows written straight
 * into pedometer_hour and pedometer_day, plus counts reported by the headset. open builds the
 * activity and lets it settle. tap turns a data x into a screen point on whichever chart is drawn
 * and reads back the toast popup. fling and the arrow buttons move between periods. Expected
 * summaries are built with walked and date, so each assertion spells out the steps, kilometres and
 * kilocalories that the screen must add up or average.
 */
package com.gt.android.BTServiceS8.pedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.gt.android.BTServiceS8.BTServiceReceiver;
import com.gt.android.BTServiceS8.R;
import com.gt.android.BTServiceS8.host.Headset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** The chart screen's four tabs: totals, averages, arrows, swipes and the popup of a tapped point or bar. */
@RunWith(RobolectricTestRunner.class)
public class PedometerChartTest extends PedometerTestBase {
    PedometerChartActivity chart;

    void open() {
        // Every helper idles 100 ms after acting, so the screen's posted work has run before
        // anything is read.
        chart = Robolectric.buildActivity(PedometerChartActivity.class).setup().get();
        idle(100);
    }

    void tab(String tab) {
        // Tabs are chosen by tag, formed from "pedometer_tabtitle_" plus "day", "week", "month" or
        // "year".
        chart.getTabHost().setCurrentTabByTag("pedometer_tabtitle_" + tab);
        idle(100);
    }

    void click(int id) {
        chart.findViewById(id).performClick();
        idle(100);
    }

    /** Taps the chart on screen at the point or bar x and returns the popup's date and count lines. */
    String tap(double x) {
        View view = chart.chartView;
        // Tab 1 draws the line chart and every other tab draws the bar chart, so the tap is mapped
        // on the chart that is actually shown.
        org.achartengine.chart.XYChart drawn = chart.currentTab == 1 ? chart.lineChart : chart.barChart;
        // Laying the chart out at the view's size first makes toScreenPoint use the same scale as
        // the drawn chart; without this, the pixel would not land on point x.
        drawn.layout(view.getWidth(), view.getHeight());
        // Only the horizontal pixel is taken from the mapping; y is fixed at mid-height, so the
        // tap selects a point or bar by x alone.
        float px = (float) drawn.toScreenPoint(new double[] {x, 0}, 0)[0];
        float py = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A down and then an up 50 ms later at the same spot form a tap. The popup is a toast,
        // read from ShadowToast's latest.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, px, py, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, px, py, 0));
        View popup = ShadowToast.getLatestToast().getView();
        // The popup has two layouts. A point that follows a reset uses the *Reset views and adds a
        // third line, for example "…/11 500 steps The count restarted after a reset.", while a
        // plain point gives only date and count.
        int date = popup.findViewById(R.id.TextViewDate) != null ? R.id.TextViewDate : R.id.TextViewDateReset;
        int count = date == R.id.TextViewDate ? R.id.TextViewCnt : R.id.TextViewCntReset;
        return ((TextView) popup.findViewById(date)).getText() + " " + ((TextView) popup.findViewById(count)).getText()
            + (date == R.id.TextViewDate ? "" : " " + ((TextView) popup.findViewById(R.id.TextViewReset)).getText());
    }

    static String walked(int steps, float km, int kcal) {
        // The kilometres use %.2f in the default locale, so 1.4f prints as "1.40" and the text
        // must match the screen's format exactly.
        return "Walked " + steps + " steps, Distance " + String.format("%.2f", km) + "km, Calories " + kcal + "kcal";
    }

    static String date(String day) {
        // Turns "yyyyMMdd" into "yyyy/MM/dd"; for example, 20240615 becomes 2024/06/15.
        return day.substring(0, 4) + "/" + day.substring(4, 6) + "/" + day.substring(6);
    }

    @Test
    public void everyTabShowsTheHeadsetsStepsWithTotalsAndAverages() {
        // 1500 steps were banked by a reset this hour; the headset has counted 500 since
        sql("insert into pedometer_hour values (" + now("yyyyMMddHH") + ", 1500, 1.05, 69, 1)");
        // The headset's count is fetched with GCNT and stored in preference_pedometer_cnt before
        // the screen opens, so today's total can include it.
        Headset headset = headset(true, 0);
        headset.walk(500);
        new BTServiceReceiver().sendCommand(app, PEDOMETER, "GCNT");
        Headset.await(() -> pedometer.getInt("preference_pedometer_cnt", 0) == 500);
        // The day row holds only the 1500 steps banked by the reset; the live 500 are added on top
        // by the screen, which must not count them twice.
        sql("insert into pedometer_day values (" + day(0) + ", 1500, 1.05, 69)");

        open();
        // 1500 + 500 steps gives 2000; 1.05 + 0.35 km gives 1.4; 69 + 23 kcal gives 92. At the
        // default 70 cm stride, 500 steps make the 0.35 km.
        assertEquals(walked(2000, 1.4f, 92), text(chart, R.id.daysumvalue2));
        // The day tab must build exactly one chart view, even after the counts were loaded.
        assertEquals(1, ((android.view.ViewGroup) chart.findViewById(R.id.day_graphics)).getChildCount());
        assertEquals(date(day(0)) + "/10 1500 steps", tap(10));
        assertEquals(date(day(0)) + "/11 500 steps The count restarted after a reset.", tap(11));

        tab("week");
        assertEquals(walked(2000, 1.4f, 92), text(chart, R.id.weeksumvalue2));
        // The week average divides by seven and truncates: 2000/7 gives 285 steps, 1.4/7 gives
        // 0.20 km and 92/7 gives 13 kcal.
        assertEquals(walked(285, 0.2f, 13), text(chart, R.id.weeksumvalue4));
        tab("month");
        int days = Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH);
        assertEquals(walked(2000, 1.4f, 92), text(chart, R.id.monthsumvalue2));
        // The month average divides by the current month's length; in a 30-day month, for example,
        // 2000/30 gives 66 steps.
        assertEquals(walked(2000 / days, 1.4f / days, 92 / days), text(chart, R.id.monthsumvalue4));
        tab("year");
        assertEquals(walked(2000, 1.4f, 92), text(chart, R.id.yearsumvalue2));
        // The year average divides by twelve: 2000/12 gives 166 steps and 92/12 gives 7 kcal.
        assertEquals(walked(166, 1.4f / 12, 7), text(chart, R.id.yearsumvalue4));
    }

    @Test
    public void monthAndYearPopupsShowTheirOwnPeriodAndTheBarsLabel() {
        // June 15 of the year before today's, so both the month and the year tab have to move back
        // to reach it.
        String june = (Integer.parseInt(day(0).substring(0, 4)) - 1) + "0615";
        sql("insert into pedometer_day values (" + june + ", 777, 0.54, 36)");
        open();
        tab("month");
        // A single left arrow on the month tab lands on the nearest month that has a record,
        // titled with that record's day.
        click(R.id.month_leftarrow_btn);
        assertEquals(june.substring(0, 4) + ". 06. 15.", text(chart, R.id.month_title_txt));
        // The month chart's x is zero-based, so x 14 is the 15th.
        assertEquals(date(june) + "/15 777 steps", tap(14));
        tab("year");
        click(R.id.year_leftarrow_btn);
        // On the year tab, x 5 is the sixth bar, June. Its popup begins with that June's date and
        // ends with the bar's "/06" label and count.
        String popup = tap(5);
        assertTrue(popup, popup.startsWith(june.substring(0, 4) + "/06/") && popup.endsWith("/06 777 steps"));
    }

    @Test
    public void weekBarsKeepEachRecordedDay() {
        // Calendar.SUNDAY is 1, so 1 − DAY_OF_WEEK is the day offset back to this week's Sunday;
        // on a Wednesday (4), that is −3.
        int sundayOffset = 1 - Calendar.getInstance().get(Calendar.DAY_OF_WEEK); // this week's Sunday
        // Six and two days before this week's Sunday are last week's Monday and Friday. The third
        // row, eleven days back, falls in the week before that, so each arrow press has a recorded
        // day to land on.
        String monday = day(sundayOffset - 6), friday = day(sundayOffset - 2);
        sql("insert into pedometer_day values (" + monday + ", 400, 0.28, 18)");
        sql("insert into pedometer_day values (" + friday + ", 600, 0.42, 28)");
        sql("insert into pedometer_day values (" + day(sundayOffset - 11) + ", 100, 0.07, 5)");
        open();
        tab("week");
        click(R.id.week_leftarrow_btn); // last week, on its Friday
        click(R.id.week_leftarrow_btn); // the week before
        click(R.id.week_rightarrow_btn); // last week again, on its Monday
        assertTrue(text(chart, R.id.week_title_txt).startsWith(monday.substring(0, 4) + ". " + monday.substring(4, 6) + ". " + monday.substring(6)));
        // The week total is 400 + 600 = 1000 steps, 0.28 + 0.42 = 0.70 km and 18 + 28 = 46 kcal;
        // the row from the week before must not be counted.
        assertEquals(walked(1000, 0.7f, 46), text(chart, R.id.weeksumvalue2));
        // In the week chart, Monday's bar is x 1 and Friday's is x 5, and both popups begin with
        // the Monday shown in the week's title.
        assertEquals(date(monday) + "/01 400 steps", tap(1));
        assertEquals(date(monday) + "/05 600 steps", tap(5));
    }

    void fling(float fromX, float toX) {
        // The swipe runs at the height of the day summary, taken from its window position, so it
        // passes over the screen's content and is handed to the activity as a whole.
        View sum = chart.findViewById(R.id.daysumvalue2);
        int[] at = new int[2];
        sum.getLocationInWindow(at);
        float y = at[1] + sum.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        // A down, a halfway move and an up within 60 ms make a horizontal fling of 200 px in
        // either direction.
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, toX, y, 0));
        idle(100);
    }

    @Test
    public void arrowsAndSwipesGoToTheNearestRecordedDay() {
        String earlier = day(-3);
        // A pedometer_hour row at 12:00 three days back, with reset flag 0, gives the day tab an
        // earlier day to step to.
        sql("insert into pedometer_hour values (" + earlier + "12, 300, 0.21, 14, 0)");
        open();
        String today = text(chart, R.id.day_title_txt);
        assertTrue(chart.findViewById(R.id.day_leftarrow_btn).isEnabled());
        // Today is the latest day, so the right arrow starts disabled.
        assertFalse(chart.findViewById(R.id.day_rightarrow_btn).isEnabled());
        fling(250, 50); // towards a later day: there is none
        assertEquals(today, text(chart, R.id.day_title_txt));
        fling(50, 250);
        assertTrue(text(chart, R.id.day_title_txt).startsWith(earlier.substring(0, 4) + ". " + earlier.substring(4, 6) + ". " + earlier.substring(6)));
        assertEquals(walked(0, 0, 0), text(chart, R.id.daysumvalue2)); // no reset record that day
        assertTrue(chart.findViewById(R.id.day_rightarrow_btn).isEnabled());
        click(R.id.day_rightarrow_btn);
        // The right arrow returns to today, the nearest later day, and skips the days without
        // records.
        assertEquals(today, text(chart, R.id.day_title_txt));
    }
}
