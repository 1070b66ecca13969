package com.gt.android.BTServiceS8.pedometer;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.gt.android.BTServiceS8.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;

import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.chart.LineChart;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * The activity is its own tab-change, click and gesture listener, so every navigation input ends
 * in one of the four show*Chart methods, with state carried between calls in the fields below.
 */
public class PedometerChartActivity extends TabActivity implements
        TabHost.OnTabChangeListener, View.OnClickListener, View.OnTouchListener,
        GestureDetector.OnGestureListener {
    private static final String TAG = "PedometerChartActivity";

    /**
     * Each query path in this class calls close() on the handler when it is done, and the next
     * method queries it again.
     */
    PedometerDbHandler database;

    /**
     * Tab tags given to the TabHost in onCreate; onTabChanged receives one of these strings and
     * compares against them to pick the tab to redraw.
     */
    private static final String TAB_TITLE_DAY = "pedometer_tabtitle_day";
    private static final String TAB_TITLE_WEEK = "pedometer_tabtitle_week";
    private static final String TAB_TITLE_MONTH = "pedometer_tabtitle_month";
    private static final String TAB_TITLE_YEAR = "pedometer_tabtitle_year";
    /**
     * Minimum horizontal pixel distance between the fling's down and up events before onFling
     * counts it as a swipe to the next or previous period.
     */
    private static final float FLIP_DISTANCE = 120;
    /**
     * Length of the week arrays and the bound of their zero-fill loops; one slot per weekday,
     * Sunday first.
     */
    private static final int WEEK_COUNT_NUM = 7;
    /**
     * Screen y, in chart view pixels, above which a tapped point gets its popup nudged only
     * slightly upward instead of being lifted well above the point, so popups for high points are
     * not pushed off the top.
     */
    private static final int TEXT_SUMMARY_HEIGHT = 100;

    /**
     * Values of currentTab; onFling switches on them to decide which chart and which arrow button
     * a swipe acts on.
     */
    private static final int TAB_DAY = 1;
    private static final int TAB_WEEK = 2;
    private static final int TAB_MONTH = 3;
    private static final int TAB_YEAR = 4;

    /**
     * X position at ACTION_DOWN in the chart touch listeners; ACTION_UP compares against it, and a
     * move of more than 10 pixels is treated as a pan rather than a tap.
     */
    private float touchDownX = 0;
    private GestureDetector gestureDetector;

    TabHost tabHost;

    ImageButton dayLeftButton;
    ImageButton dayRightButton;
    ImageButton weekLeftButton;
    ImageButton weekRightButton;
    ImageButton monthLeftButton;
    ImageButton monthRightButton;
    ImageButton yearLeftButton;
    ImageButton yearRightButton;

    /**
     * Set from calendar in onCreate. currentMonth and currentDay are 1-based integers and
     * currentHour runs 0 to 23; the builders use currentDay-1 as the array index of today.
     */
    int currentTab;
    int currentYear;
    int currentMonth;
    int currentDay;
    int currentHour;
    /**
     * Moment captured in onCreate; updateDayArrows compares a selected date against it to decide
     * whether the right arrow may step forward to today.
     */
    Calendar calendar;

    /**
     * Popup currently shown, if any; cancelled and cleared on each new touch-down on a chart and
     * in onStop, so at most one of these is tracked.
     */
    ChartToast currentToast = null;

    float titleTextSize = 15f;
    float axisTextSize = 25f;

    // ---Data---
    String todayYear;
    String todayMonth;
    String todayDay;
    String prevYear;
    String nextYear;
    String prevMonth;
    String nextMonth;
    String prevDay;
    String nextDay;
    /**
     * The date of the chart on screen, shown in the first part of each popup's date text.
     */
    String selectedYear;
    String selectedMonth;
    String selectedDay;
    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, so entry 0 must be Sunday; the week chart also
     * uses entries 0 to 6 as its x labels.
     */
    String[] weekDayNames;
    /**
     * The day chart reads entries 0 to 24 as x labels, so the resource array needs at least 25
     * entries.
     */
    String[] hourLabels;

    /**
     * Reset flag per hour slot of the day chart, index 1 to 24 (index 0 unused); rebuilt on each
     * buildDayValues call and read by the day chart's tap handler.
     */
    int[] resetFlags;

    /**
     * First and last date, yyyyMMdd, of the week built last; set by buildWeekValues and read by
     * updateWeekArrows, so the builder must run first.
     */
    String weekStart;
    String weekEnd;

    int primaryColor = Color.BLACK;
    int axisColor = Color.BLACK;
    int gridColor = 0xFF888888;

    private SharedPreferences preferences;

    // ---Chart---
    LineChart lineChart;
    BarChart barChart;
    XYMultipleSeriesRenderer chartRenderer;
    GraphicalView chartView;
    XYMultipleSeriesDataset seriesCollection;
    XYSeries series;


    /**
     * Today's totals set by loadTodayTotals: stored reset rows plus the live preference count. The
     * week, month and year builders put them in place of today's stored day row.
     */
    int todayStepCount = 0;
    float todayDistance = 0.0f;
    int todayCalories = 0;
    /**
     * Overwritten with the real display width in onCreate; a width below 1000 pixels selects the
     * smaller text sizes, point sizes, bar widths, margins and popup offsets throughout.
     */
    int screenWidth = 1080;
    /**
     * Returns one step total per month starting with January, and writes the year total and
     * average into the year summary views. When the year is the current one and monthText equals
     * today's month, the list stops at that month; otherwise it has all 12. Each month is read
     * with its own query and aligned day by day as in buildMonthValues.
     */
    private ArrayList<Double> buildYearValues(String selectedYear, String monthText){
        Log.d(TAG, "getYearValues()");

        ArrayList<Double> values = new ArrayList<Double>();
        // 年合計
        int yearSteps = 0;
        int yearCalories = 0;
        float yearDistance = 0;


        // Only the current year shown at today's month is cut short, so future months are not
        // listed; e.g. month "05" of the current year gives five entries.
        int maxMonth = 12;
        if(selectedYear.equals(todayYear) && monthText.equals(todayMonth)) {
            maxMonth = Integer.valueOf(monthText);
        }

        for (int curMonth = 0; curMonth < maxMonth; curMonth++) {
            //得到年月起始
            String timeStart;
            // Builds yyyyMMdd for the first of the month, padding months below 10; for March the
            // year is followed by 0301.
            if ((curMonth + 1) < 10) {
                timeStart = selectedYear + "0" + (curMonth + 1)+"01";
            } else {
                timeStart = selectedYear + "" + (curMonth + 1)+"01";
            }
            //設定時間
            Calendar c = Calendar.getInstance();
            // Calendar month is 0-based, so curMonth is passed unchanged; the time is set to
            // midnight so the noon offset below lands on noon of day 1.
            c.set(Integer.valueOf(selectedYear),curMonth,1,0,0,0);
            //取得當月的最後一天，決定當月的歩数陣列有幾天
            int monthDay = c.getActualMaximum(Calendar.DAY_OF_MONTH);

            //得到年月結束
            String timeEnd;
            // The last day of a month is always 28 or more, so it never needs padding; only the
            // month is padded.
            if ((curMonth+1) < 10) {
                timeEnd = selectedYear + "" + "0"+(curMonth+1)+monthDay;
            } else {
                timeEnd = selectedYear + "" + (curMonth+1)+monthDay;
            }

            // The day column is compared with unquoted numbers, and BETWEEN includes both the
            // first and the last day.
            String sql ="select * from pedometer_day where day between "+timeStart+
                    " and " + timeEnd+ " order by day asc;";

            Cursor cursor = database.query(sql);
            // noon, so each 24 h step reaches the next date on a daylight-saving day too
            long curDayTime = c.getTimeInMillis() + 12 * 3600000L;

            //當月的歩数之單位陣列
            int[] step = new int[monthDay];//值全為零
            float[] distance = new float[monthDay];
            int[] calorie = new int[monthDay];

            //当月に歩数があるのか
            if (cursor != null && cursor.getCount() > 0) {
                //光標移動是否成功
                if (cursor.moveToFirst()) {
                    // Walks dates from day 1, one day per step, and matches each row in date
                    // order. A date with no row gets zero and the walk continues; a matching date
                    // takes the row's values and the next row is read. For rows on days 2 and 4:
                    // slot 0 gets zero, slot 1 takes the first row, slot 2 gets zero, slot 3 takes
                    // the second row, and the rest are zero-filled.
                    int idx=0;
                    records:
                    while (true) {
                        // result日付
                        int pedDay = cursor.getInt(cursor.getColumnIndex("day"));

                        int results = cursor.getInt(cursor
                                .getColumnIndex("count"));
                        float km = cursor.getFloat(cursor
                                .getColumnIndex("km"));
                        int kcal = cursor.getInt(cursor
                                .getColumnIndex("kcal"));

                        // result日付＝＝日付？
                        while (true) {
                            c.setTimeInMillis(curDayTime);
                            int year = c.get(Calendar.YEAR);
                            int month = c.get(Calendar.MONTH) + 1;
                            int day = c.get(Calendar.DAY_OF_MONTH);

                            String dayStr = ""
                                    + year
                                    + ((month<10)?("0"+month):month)
                                    + ((day<10)?("0"+day):day);
                            // The calendar date is formatted as yyyyMMdd and parsed to an int so
                            // it can be compared with the integer day column.
                            if (pedDay == Integer.valueOf(dayStr)) {
                                // 同じ場合
                                step[idx] = results;
                                distance[idx] = km;
                                calorie[idx] = kcal;
                                curDayTime += 86400000L;
                                idx++;
                            } else {
                                // データが無い場合
                                step[idx] = 0;
                                distance[idx] = 0f;
                                calorie[idx] = 0;

                                curDayTime += 86400000L;
                                idx++;

                                // Keeps stepping dates for the same row until it matches; once
                                // every day of the month is used, the loop falls through to read
                                // the next row instead.
                                if(idx < monthDay) continue;
                            }

                            if(!cursor.moveToNext()){
                                // Fill the remaining days with zero
                                while(idx <monthDay) {
                                    step[idx] = 0;
                                    distance[idx] = 0f;
                                    calorie[idx] = 0;
                                    idx++;
                                }
                                // The labelled break leaves both loops once the rows are exhausted
                                // and the remaining days are zero-filled.
                                break records;
                            }
                            // Leaves only the inner loop, so the outer loop reads the row the
                            // cursor just moved to.
                            break;
                        }
                    }
                }
            } else {
                // 當月は歩数ナシ、ZERO、setting
                for(int i = 0; i < monthDay; i++) {
                    step[0] = 0;
                    distance[0] = 0f;
                    calorie[0] = 0;
                }
            }


            // データベースのCLOSE
            cursor.close();
            // The database is closed each month and queried again on the next iteration.
            database.close();

            int addStep = 0;
            int addCal = 0;
            float addDist = 0;
            // For the current month of the current year, only days up to today are summed. Today's
            // stored row is then swapped for the live totals by adding the difference: with 3000
            // stored for today and todayStepCount 4500, the month gets 1500 more, so today counts
            // as 4500.
            if (selectedYear.equals(todayYear)
                    && (curMonth+1) == currentMonth) {
                for (int i = 0; i < currentDay; i++) {
                    addStep += step[i];
                    addDist += distance[i];
                    addCal += calorie[i];
                }
                // Replace today's stored values with the current totals
                int tmpStep = todayStepCount - step[currentDay-1];
                addStep += tmpStep;

                yearSteps += addStep;
                // Distance and calories get the same difference treatment but are added straight
                // into the year totals, while the month's step total is also kept for the chart.
                yearDistance = yearDistance + (todayDistance - distance[currentDay-1]) + addDist;
                yearCalories = yearCalories + (todayCalories - calorie[currentDay-1]) + addCal;
            } else {
                for (int i = 0; i < monthDay; i++) {
                    addStep += step[i];
                    addDist += distance[i];
                    addCal += calorie[i];
                }
                yearSteps += addStep;
                yearDistance += addDist;
                yearCalories += addCal;
            }
            // One entry per loop pass, so list index 0 is January and index i is month i+1,
            // matching the x labels in showYearChart.
            values.add(Double.valueOf(addStep));
        }

        TextView tvTitle = (TextView) this.findViewById(R.id.yearsumvalue1);
        TextView tvDate = (TextView) this.findViewById(R.id.yearsumvalue2);
        TextView tvCount = (TextView) this.findViewById(R.id.yearsumvalue3);
        TextView tvHead = (TextView) this.findViewById(R.id.yearsumvalue4);
        // Narrow screens get smaller summary text.
        if(screenWidth<1000) {
            tvTitle.setTextSize(11f);
            tvDate.setTextSize(11f);
            tvCount.setTextSize(11f);
            tvHead.setTextSize(11f);
        }

        // Averages divide by 12 whatever maxMonth was; steps and calories use integer division, so
        // fractions are dropped.
        float avgYearDistance = yearDistance / 12;

        tvTitle.setText(R.string.pedometer_graph_sum);
        tvDate.setText(getString(R.string.pedometer_graph_step1) + yearSteps
                + getString(R.string.pedometer_graph_step2) + ", "
                + getString(R.string.pedometer_graph_distance)
                + String.format("%.2f",yearDistance) + "km"+", "
                + getString(R.string.pedometer_graph_calorie)
                +yearCalories+"kcal");
        tvCount.setText(R.string.pedometer_graph_average);
        tvHead.setText(getString(R.string.pedometer_graph_step1) + (yearSteps/12)
                + getString(R.string.pedometer_graph_step2)
                + ", " + getString(R.string.pedometer_graph_distance) + String.format("%.2f",avgYearDistance) + "km"
                + ", "+getString(R.string.pedometer_graph_calorie)+(yearCalories/12)+"kcal");

        return values;
    }

    /**
     * Returns the hourly line-chart values: index 0 is a fixed 0.0 and index h holds hour slot h
     * for h from 1 to 24, slot 24 being hour 00 of the next date. For today the list stops just
     * after the current hour, with the live preference count in the last slot. It also rebuilds
     * resetFlags from the rows' reset column.
     */
    private ArrayList<Double> buildDayValues(String selectedYear, String monthText, String dayText) {
        
        ArrayList<Double> values = new ArrayList<Double>();

        boolean today;
        // The three strings must equal the padded today* values for the selected day to get
        // live-count handling.
        if (selectedYear.equals(todayYear) && monthText.equals(todayMonth) && dayText.equals(todayDay)) {
            today = true;
        } else {
            today = false;
        }

        // リセットする
        resetFlags = new int[]{0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0};

        // Placeholder at x 0 so that list index equals hour slot.
        values.add(0.0);

        // Hour 01 of the selected date is the first slot. The date's own hour-00 row lies outside
        // the range; it is slot 24 of the previous date.
        String startDate = selectedYear+monthText+dayText+"01"; // 開始
        // endDate is midnight of the selected date plus one day (not 24 h, which a daylight-saving
        // day is not), formatted as yyyyMMddHH. That gives the next date with hour 00.
        GregorianCalendar cal = new GregorianCalendar(Integer.valueOf(selectedYear),Integer.valueOf(monthText)-1,Integer.valueOf(dayText),0,0,0);
        cal.add(Calendar.DATE, 1);

        Date date = new Date(cal.getTimeInMillis());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHH");
        String endDate = sdf.format(date);

        // データベースの取得
        String sql;

        // date_hour is compared numerically as yyyyMMddHH, and BETWEEN includes both ends.
        sql = "select * from pedometer_hour where date_hour between "
                + startDate + " and " + endDate + " order by date_hour asc;";

        Cursor cursor = database.query(sql);

        if (cursor != null && cursor.getCount() > 0) {
            // 移動できる場合
            if (cursor.moveToFirst()) {
                // Count of the previous record, used for hours without a record
                int prevStep = 0;

                // Next hour slot to fill, moving forward from 1 as rows and gaps are written.
                int h = 1;
                while (true) {
                    // 時
                    int hour = Integer.valueOf(String.valueOf(cursor.getInt(cursor.getColumnIndex("date_hour"))).subSequence(8,10).toString());
                    // カウント
                    int count = cursor.getInt(cursor.getColumnIndex("count"));
                    // リセットフラグ
                    int reset = cursor.getInt(cursor.getColumnIndex("reset"));

                    // The hour is read from characters 8 and 9 of the ten-digit date_hour. Hour 00
                    // can only be the next date's midnight row, so it maps to slot 24.
                    if (hour == 0) {
                        hour = 24;
                    }
                    // 時間の間差
                    if( h != hour) {
                        for (; h < hour; h++) {
                            values.add((double)prevStep);
                        }
                    }

                    // リセットフラグをセットする
                    resetFlags[h] = reset;

                    double step;
                    // Today just after midnight: the first slot shows the stored count plus the
                    // live preference count.
                    if (today && currentHour == 0 && h == 1) {
                        step = count + preferences.getInt("preference_pedometer_cnt", 0);
                    } else {
                        // When the row is for the current hour of today, its stored count goes in
                        // that slot and the live preference count in the next one. With
                        // currentHour 9 and a row for hour 9, slot 9 gets the stored count and
                        // slot 10 the live count.
                        if(today && currentHour == h) {
                            values.add((double)count);
                            h ++;
                            step = preferences.getInt("preference_pedometer_cnt", 0);
                        } else {
                            step = count;
                        }
                    }

                    values.add(step);
                    h ++;

                    // After a reset row, the count carried forward into following gaps and the
                    // final fill is 0 rather than this row's count.
                    if (reset == 1) {
                        count = 0;
                    }

                    // 移動できるか
                    if (!cursor.moveToNext()) {
                        if (h <= 24) {
                            if(today) {
                                // With currentHour 15 and the last row at hour 12 (h is 13), slots
                                // 13 and 14 get the carried count and slot 15 the live count.
                                while (h <= currentHour) {
                                    if (h < currentHour) {
                                        values.add((double) count);
                                    } else {
                                        values.add((double) preferences.getInt("preference_pedometer_cnt", 0));
                                    }
                                    h++;
                                }
                            } else {
                                while(h <= 24) {
                                    values.add((double)count);
                                    h++;
                                }
                            }
                        }
                        break;
                    }
                    prevStep = count;
                }
            }
        } else {
            // No rows: today gets zeros for slots 1 to currentHour and todayStepCount in the
            // following slot. With currentHour 3, slots 1 to 3 are 0 and slot 4 is the total. At
            // hour 0 the total goes straight into slot 1.
            if(today) {
                if(currentHour == 0) {
                    values.add((double)todayStepCount);
                } else {
                    for(int i = 1; i <= currentHour; i++) {
                        Double val = 0.0;
                        if(i == currentHour) {
                            values.add(val);
                            // The extra increment adds the total one slot after currentHour and
                            // makes the loop end on its next test.
                            i++;
                            val = (double) todayStepCount;
                        }
                        values.add(val);
                    }
                }
            } else {
                // A past day without rows shows 24 zero slots.
                for(int i = 1; i <= 24; i++) {
                    values.add(0.0);
                }
            }
        }

        // Closing order matches the other query methods: cursor first, then the database handler.
        cursor.close();

        database.close();

        return values;
    }

    /**
     * Sets todayStepCount, todayDistance and todayCalories for the rest of the screen. It reads
     * today's hour rows (hour 01 to next date's 00), adds only rows whose reset column is 1, then
     * adds the live preference count with its derived distance and calories.
     */
    private void loadTodayTotals() {
        String startDate = todayYear + todayMonth + todayDay + "01"; // 開始
        // currentMonth is 1-based, so one is subtracted for GregorianCalendar; adding one calendar
        // day gives the next date's midnight as the range end.
        GregorianCalendar cal = new GregorianCalendar(currentYear,currentMonth-1,currentDay,0,0,0);
        cal.add(Calendar.DATE, 1);

        Date date = new Date(cal.getTimeInMillis());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHH");
        String endDate = sdf.format(date);
        String sql;

        sql = "select * from pedometer_hour where date_hour between "
                + startDate + " and " + endDate + " order by date_hour asc;";
        Cursor cursor = database.query(sql);

        int todaySteps = 0;
        float todayMiles = 0;
        int todayCals = 0;
        int nRecord = cursor.getCount();

        if (cursor != null && nRecord > 0) {
            if (cursor.moveToFirst()) {
                // Rows are first copied into arrays sized by the row count, then summed in a
                // second pass.
                int[] stepsArr = new int[nRecord];
                float[] kmArr = new float[nRecord];
                int[] kcalArr = new int[nRecord];
                int[] resetArr = new int[nRecord];
                int rec = 0;
                do {
                    stepsArr[rec] = cursor.getInt(cursor.getColumnIndex("count"));
                    kmArr[rec] = cursor.getFloat(cursor.getColumnIndex("km"));
                    kcalArr[rec] = cursor.getInt(cursor.getColumnIndex("kcal"));
                    resetArr[rec] = cursor.getInt(cursor.getColumnIndex("reset"));
                    rec ++;
                } while (cursor.moveToNext());

                for (int i = 0; i < rec; i++) {
                    // Rows whose reset is not 1 add nothing to the totals.
                    if (resetArr[i] == 1) {
                        todaySteps += stepsArr[i];
                        todayMiles += kmArr[i];
                        todayCals += kcalArr[i];
                    }
                }
            }
        }

        cursor.close();
        database.close();

        // Add the current count kept in the preferences
        int stepCount = preferences.getInt("preference_pedometer_cnt", 0);
        // Distance and calories for the live count are derived through PedometerUtil from
        // the same preferences.
        float miles = PedometerUtil.calcDistance(stepCount, preferences);
        int calories = PedometerUtil.calcKcal(stepCount, preferences);
        todaySteps += stepCount;
        todayMiles += miles;
        todayCals += calories;

        // Written last, after the database work, so builders that run later see the finished
        // totals.
        todayStepCount = todaySteps;
        todayDistance  = todayMiles;
        todayCalories  = todayCals;
    }
    // Update arrow buttons for year tab
    private void updateYearArrows(String year) {
        // The left arrow is enabled when any day row falls before January 1 of the year; the first
        // row in descending order is the latest such date. It becomes prev*, and its month string
        // keeps the two-digit form of the stored value.
        String sql = "select * from pedometer_day where day < '" + year+"0101"
                + "' order by day desc";
        Cursor cursor = database.query(sql);
        if (cursor == null || cursor.getCount() == 0) {
            yearLeftButton.setEnabled(false);
        } else {
            yearLeftButton.setEnabled(true);
            if (cursor.moveToFirst()) {
                int day = cursor.getInt(cursor.getColumnIndex("day"));
                // The day value is sliced as an eight-digit yyyyMMdd integer into year, month and
                // day strings.
                prevYear = Integer.toString(day).substring(0, 4);
                prevMonth = Integer.toString(day).substring(4, 6);
                prevDay = Integer.toString(day).substring(6, 8);
            }
        }
        cursor.close();

        // The right arrow looks for the earliest day row after December 31 of the year and stores
        // it as next*.
        String nextSql = "select * from pedometer_day where day > '" + year+"1231"
                + "' order by day asc";
        Cursor nextCursor = database.query(nextSql);
        if (nextCursor == null || nextCursor.getCount() == 0) {
            yearRightButton.setEnabled(false);
        } else {
            yearRightButton.setEnabled(true);
            if (nextCursor.moveToFirst()) {
                int day = nextCursor.getInt(nextCursor.getColumnIndex("day"));
                nextYear = Integer.toString(day).substring(0, 4);
                nextMonth = Integer.toString(day).substring(4, 6);
                nextDay = Integer.toString(day).substring(6, 8);
            }
        }
        nextCursor.close();
        database.close();
    }
    /**
     * Popup built on Toast with a custom view: showPopup inflates one of two layouts, fills the
     * date and count, and shows it at an absolute position. The tap handlers create a new one per
     * tap and keep it in currentToast so the next touch can cancel it.
     */
    public class ChartToast extends Toast {
        View toastView;
        Context context;

        public ChartToast(Context context) {
            super(context);
            this.context = context;
        }

        /**
         * TOP|LEFT gravity makes x and y offsets from the top-left of the screen, which is how the
         * tap handlers compute them from the view's global rectangle.
         */
        private void displayToast(Toast toast, View view, int duration, int x, int y) {
            toast.setGravity(Gravity.TOP | Gravity.LEFT, x, y);
            toast.setDuration(duration);
            toast.setView(view);
            toast.show();
        }

        /**
         * The date text is year/month/day/slot, where slot is the tapped hour, day, month or
         * weekday index depending on the chart. isLastTime selects the layout with the extra reset
         * notice.
         */
        public void showPopup(int duration,int x, int y, String year, String month,
                              String day, String slot, String count, boolean isLastTime) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // The reset layout has a third text view for the reset message, with its own view ids.
            if (isLastTime) {
                toastView = inflater.inflate(R.layout.pedometer_chart_toast_with_reset, null);
                TextView tvDate = (TextView) toastView.findViewById(R.id.TextViewDateReset);
                TextView tvCnt = (TextView) toastView
                        .findViewById(R.id.TextViewCntReset);
                TextView tvInfo = (TextView) toastView
                        .findViewById(R.id.TextViewReset);
                tvDate.setText(year + "/" + month + "/" + day
                        + "/" + slot);
                tvCnt.setText(count + " "
                        + getString(R.string.pedometer_graph_toast_step));
                tvInfo.setText(R.string.pedometer_graph_toast_reset);
            } else {
                toastView = inflater.inflate(R.layout.pedometer_chart_toast, null);
                TextView tvDate = (TextView) toastView.findViewById(R.id.TextViewDate);
                TextView tvCnt = (TextView) toastView.findViewById(R.id.TextViewCnt);

                tvDate.setText(year + "/" + month + "/" + day
                        + "/" + slot);
                tvCnt.setText(count + " "
                        + getString(R.string.pedometer_graph_toast_step));
            }
            displayToast(this, toastView, duration, x, y);
        }
    }

    /**
     * Draws the hourly line chart for a date and records it as the selection. It builds the
     * values, updates the day arrows, sets the title with the weekday, and configures one orange
     * series. The x window covers six hours around selectedHour and the y maximum comes from the
     * goal or the data, rounded up. It then installs the tap-to-popup listener and fills the day
     * totals. selectedHour 25 shows the end of the day and 1 the start.
     */
    private void showDayChart(String selectedYear, String currentMonth, String currentDay, int selectedHour) {

        // The selection is stored before padding, so popups show the strings as they were passed
        // in.
        this.selectedYear = selectedYear;
        this.selectedMonth = currentMonth;
        this.selectedDay = currentDay;

        // Pads one-digit strings so query strings are yyyyMMdd; "3" becomes "03", while "03" is
        // left alone by the length check.
        if(Integer.parseInt(currentMonth) < 10 && currentMonth.length()<2) {
            currentMonth = "0"+currentMonth;
        }
        if(Integer.parseInt(currentDay) < 10 && currentDay.length()<2){
            currentDay = "0"+currentDay;
        }

        ArrayList<Double> values = new ArrayList<>();

        values = buildDayValues(selectedYear, currentMonth, currentDay);

        updateDayArrows(selectedYear, currentMonth, currentDay);

        // Only year, month and day are set, which is enough for the weekday lookup in the title.
        Calendar c = Calendar.getInstance();
        c.set(Integer.parseInt(selectedYear),
                Integer.parseInt(currentMonth) - 1,
                Integer.parseInt(currentDay));

        TextView day_title_txt = (TextView) findViewById(R.id.day_title_txt);
        day_title_txt.setText(selectedYear
                + getString(R.string.pedometer_year) + " "
                + currentMonth + getString(R.string.pedometer_month) + " "
                + currentDay + getString(R.string.pedometer_day) + " ("
                + weekDayNames[c.get(Calendar.DAY_OF_WEEK ) - 1] + ")");
        day_title_txt.setTextSize(titleTextSize);

        // ---
        String title = getString(R.string.pedometer_per_hour);
        int[] colors = new int[] {getResources().getColor(R.color.ThemeOrange)};
        PointStyle[] styles = new PointStyle[] { PointStyle.CIRCLE };
        chartRenderer = new XYMultipleSeriesRenderer();

        chartRenderer.setLegendTextSize(axisTextSize);
        chartRenderer.setShowLegend(false);

        // One color means one series renderer; the loop shape allows more colors with matching
        // entries in styles.
        int length = colors.length;

        for (int i = 0; i < length; i++) {
            XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();

            seriesRenderer.setColor(colors[i]);

            seriesRenderer.setPointStyle(styles[i]);

            seriesRenderer.setFillPoints(true);
            seriesRenderer.setLineWidth(5.0f);
            seriesRenderer.setPointStrokeWidth(5.0f);
            seriesRenderer.setDisplayChartValues(true);
            // Narrow screens get closer value labels, smaller label text and smaller points.
            if(screenWidth<1000) {
                seriesRenderer.setChartValuesSpacing(10.0f);
                seriesRenderer.setChartValuesTextSize(15.0f);
                chartRenderer.setPointSize(7.0f);
            } else {
                seriesRenderer.setChartValuesSpacing(20.0f);
                seriesRenderer.setChartValuesTextSize(30.0f);
                chartRenderer.setPointSize(9.0f);
            }
            seriesRenderer.setDisplayChartValuesDistance(30);
            chartRenderer.addSeriesRenderer(seriesRenderer);
        }

        if(screenWidth<1000) {
            chartRenderer.setLabelsTextSize(20.0f);
        } else {
            chartRenderer.setLabelsTextSize(40.0f);
        }

        // Show about three hours around the selected hour
        if (selectedHour == 0) {
            selectedHour = 24;
        }

        // The window is always six units wide. Hour 24 or below 4 gives 0 to 6. 25, as passed by
        // the left arrow, makes 24 - 25 negative and gives 18 to 24. Hour 10 gives 7 to 13.
        if (selectedHour == 24 || selectedHour < 4) {
            chartRenderer.setXAxisMin(0.0);
            chartRenderer.setXAxisMax(6.0);
        } else if (24 - selectedHour < 4) {
            chartRenderer.setXAxisMin(18.0);
            chartRenderer.setXAxisMax(24.0);
        } else {
            chartRenderer.setXAxisMin((double) (selectedHour - 3));
            chartRenderer.setXAxisMax((double) (selectedHour + 3));
        }

        // 時間単位表示
        for (int i = 0; i < 25; i++) {
            chartRenderer.addXTextLabel(i, hourLabels[i]);
        }
        chartRenderer.setYAxisMin(0.0);

        // 目標より、フィールド内で一番大きな値を設定
        double graduation = Integer.valueOf(preferences.getString(
                "preference_pedometer_aim_step", "10000"));

        // values is never empty because buildDayValues always adds the 0.0 placeholder, so
        // Collections.max cannot fail on it.
        double ymax = Collections.max(values);
        if (graduation < ymax) {
            graduation = ymax;
        }

        // Round the Y axis maximum up to the next scale step
        if(graduation <= 800){
            graduation =1000;
        } else if (800 < graduation && graduation <= 1000) {
            graduation =1200;
        } else if (1000 < graduation && graduation <= 1200) {
            graduation =1400;
        } else if (1200 < graduation && graduation <= 1400) {
            graduation =1600;
        } else if (1400 < graduation && graduation <= 1600) {
            graduation =1800;
        } else if (1600 < graduation && graduation <= 1800) {
            graduation =2000;
        } else if (1800 < graduation && graduation <= 2000) {
            graduation =2500;
        } else if (2000 < graduation && graduation <= 4700) {
            graduation =5000;
        } else if (4700 < graduation && graduation <= 9400) {
            graduation =10000;
        } else if (9400  < graduation && graduation < 10800) {
            graduation =12000;
        } else if (10800 < graduation && graduation <= 13000) {
            graduation =14000;
        } else if (13000 < graduation && graduation <= 15000) {
            graduation =16000;
        } else if (15000 < graduation && graduation <= 17000) {
            graduation =18000;
        } else if (17000 < graduation && graduation <= 19000) {
            graduation =20000;
        } else if (19000 < graduation && graduation <= 24000) {
            graduation =25000;
        } else if (24000 < graduation && graduation <= 29000) {
            graduation =30000;
        } else if (29000 < graduation && graduation <= 33000) {
            graduation =35000;
        } else if (33000 < graduation && graduation <= 38000) {
            graduation =40000;
        } else if (38000 < graduation && graduation <= 43000) {
            graduation =45000;
        } else if (43000 < graduation && graduation <= 48000) {
            graduation =50000;
        } else if (48000 < graduation && graduation <= 94000) {
            graduation =100000;
        } else if (94000 < graduation) {
            graduation =200000;
        }

        chartRenderer.setYAxisMax(graduation);
        chartRenderer.setXLabelsColor(axisColor);

        chartRenderer.setYLabelsColor(0, axisColor);
        // 0 turns off the numeric x labels so only the text labels added above are drawn; about
        // ten y labels are requested.
        chartRenderer.setXLabels(0);
        chartRenderer.setYLabels(10);
        chartRenderer.setApplyBackgroundColor(false);
        chartRenderer.setXLabelsAlign(Paint.Align.CENTER);
        chartRenderer.setYLabelsAlign(Paint.Align.RIGHT);
        chartRenderer.setXLabelsPadding(5f);

        if(screenWidth<1000) {
            chartRenderer.setYLabelsVerticalPadding(-5f);
        }else {
            chartRenderer.setYLabelsVerticalPadding(-10f);
        }

        // Panning is horizontal only, inside x -0.5 to 24.5, and zoom is off, so the user slides
        // the six-hour window across the day.
        chartRenderer.setPanEnabled(true, false);

        chartRenderer.setPanLimits(new double[] { -0.5, 24.5, 0, 6000 });

        chartRenderer.setZoomEnabled(false, false);
        chartRenderer.setShowGrid(true);
        chartRenderer.setGridColor(gridColor);

        // achartengine margins are top, left, bottom, right; the left margin grows when the y axis
        // reaches six digits (above 99999) so longer labels fit.
        if(screenWidth<1000) {
            if (graduation > 99999) {
                chartRenderer.setMargins(new int[] {50, 95, 20, 40});
            } else {
                chartRenderer.setMargins(new int[] {50, 80, 20, 40});
            }

        } else {
            if (graduation > 99999) {
                chartRenderer.setMargins(new int[] {80, 137, 30, 60});
            } else {
                chartRenderer.setMargins(new int[] {80, 120, 30, 60});
            }
        }
        chartRenderer.setBackgroundColor(0);
        chartRenderer.setMarginsColor(Color.YELLOW);
        chartRenderer.setMarginsColor(Color.WHITE);

        // A new dataset and series per call; the series field is read by the tap listener, so it
        // must be the one charted here.
        seriesCollection = new XYMultipleSeriesDataset();
        seriesCollection.clear();

        series = new XYSeries(title);

        // The x value is the list index, so x 0 is the placeholder and x h is hour slot h.
        for (int step = 0; step < values.size(); step++) {
            series.add(step, values.get(step));
        }
        seriesCollection.addSeries(series);

        lineChart = new LineChart(seriesCollection, chartRenderer);

        chartView = new GraphicalView(this, lineChart);

        FrameLayout layout = (FrameLayout) findViewById(R.id.day_graphics);
        layout.removeAllViews();
        layout.addView(chartView);

        // On touch-down any open popup is cancelled and the x is recorded. On touch-up with under
        // 10 pixels of movement, the tap is converted to chart coordinates and the point whose
        // rounded x equals the rounded tap x gets a popup. Returning false leaves the event to the
        // chart view, so panning still works.
        chartView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if(currentToast != null) {
                            currentToast.cancel();
                            currentToast = null;
                        }
                        touchDownX = event.getX();
                        break;
                    case MotionEvent.ACTION_UP:
                        float deltaX = touchDownX - event.getX();
                        if(deltaX > 10  || deltaX < -10) {
                            break;
                        }
                        // toRealPoint(0) maps the view's touch position to chart values for scale
                        // 0; only the x value is used.
                        double[] position = chartView.toRealPoint(0);
                        for (int i = 0; i < series.getItemCount(); i++)
                        {
                            double valueX = series.getX(i);
                            double valueY = series.getY(i);

                            if (Math.round(position[0]) == Math.round(valueX)) {
                                double[] location = new double[] { valueX, valueY };
                                location = lineChart.toScreenPoint(location, 0);
                                Rect rect = new Rect();
                                chartView.getGlobalVisibleRect(rect);


                                int toastX;
                                int toastY;
                                ChartToast toast;
                                boolean isLastTime = false;
                                // Point i shows the reset notice when the row for slot i-1 had
                                // reset set; points 0 and 1 never do, since there is no earlier
                                // hour slot for them.
                                if (i != 0 && i != 1) {
                                    isLastTime = resetFlags[i-1] == 1;
                                }
                                // The point's screen coordinates are added to the view's global
                                // rectangle, giving a screen position for the popup.
                                toastX = (int) location[0];
                                toastY = (int) location[1];
                                rect.left += toastX;
                                rect.top += toastY;

                                // The offsets put the popup centred above the point: 85 or 155
                                // pixels left, and 160/300 up, or 185/350 for the taller reset
                                // layout. Points above TEXT_SUMMARY_HEIGHT move up only 10 or 20.
                                if(screenWidth<1000) {
                                    rect.left -= 85;
                                    if(location[1] < TEXT_SUMMARY_HEIGHT) {
                                        rect.top -= 10;
                                    } else {
                                        if(isLastTime) {
                                            rect.top -= 185;
                                        } else {
                                            rect.top -= 160;
                                        }
                                    }
                                } else {
                                    rect.left -= 155;
                                    if(location[1] < TEXT_SUMMARY_HEIGHT) {
                                        rect.top -= 20;
                                    } else {
                                        if(isLastTime) {
                                            rect.top -= 350;
                                        } else {
                                            rect.top -= 300;
                                        }
                                    }

                                }
                                // The slot number is zero-padded for the popup, so slot 7 shows as
                                // "07".
                                int hour = (int) valueX;
                                String slotText = hour < 10 ? "0" + hour : String.valueOf(hour);
                                String countText = String.valueOf((int) valueY);
                                toast = new ChartToast(PedometerChartActivity.this);
                                currentToast = toast;
                                toast.showPopup(0, rect.left, rect.top,
                                        PedometerChartActivity.this.selectedYear,
                                        PedometerChartActivity.this.selectedMonth,
                                        PedometerChartActivity.this.selectedDay,
                                        slotText, countText, isLastTime);

                            }
                        }
                        break;
                }
                return false;
            }
        });

        // Get day value
        showDayTotals(selectedYear, currentMonth, currentDay);
    }
    /**
     * Returns daily step values for one month and writes the month's total and average into the
     * month summary views. Totals come from every row read. Daily values are aligned to dates as
     * in the year builder, and today's row is swapped for the live totals when the month is the
     * current one. monthText must be two digits, because it is concatenated into the query and
     * compared with todayMonth.
     */
    private ArrayList<Double> buildMonthValues(String selectedYear, String currentMonth, String currentDay) {
        
        ArrayList<Double> values = new ArrayList<>();

        //得到年月起始
        String timeStart = selectedYear + currentMonth;
        String startTime;
        startTime = timeStart +"01";

        //設定時間
        Calendar c = Calendar.getInstance();
        c.set(Integer.valueOf(selectedYear),Integer.valueOf(currentMonth) -1,1,0,0,0);
        //取得當月的最後一天，目的決定當月的歩数陣列有幾天
        int monthDay = c.getActualMaximum(Calendar.DAY_OF_MONTH);

        //得到年月結束
        String timeEnd = timeStart+monthDay;

        String sql ="select * from pedometer_day where day between "+startTime+
                " and " + timeEnd+ " order by day asc;";
        Cursor cursor = database.query(sql);

        // 當月の初日の時間、
        // noon, so each 24 h step reaches the next date on a daylight-saving day too
        long curDayTime = c.getTimeInMillis() + 12 * 3600000L;

        // 當月的歩数之單位陣列
        int[] step = new int[monthDay];// 值全部0
        float[] distance = new float[monthDay];
        int[] calorie = new int[monthDay];

        int monthStep = 0; //月合計
        int nMonthCal = 0;
        float fMonthDistance = 0;
        // A null cursor or zero rows goes to the else branch, leaving the arrays at their zero
        // defaults.
        if (cursor != null && cursor.getCount() > 0) {

            if (cursor.moveToFirst()) {
                int idx=0;

                records:
                while (true) {
                    int pedDay = cursor.getInt(cursor.getColumnIndex("day")); // 記録した日付

                    int results = cursor.getInt(cursor
                            .getColumnIndex("count"));
                    float km = cursor.getFloat(cursor
                            .getColumnIndex("km"));
                    int kcal = cursor.getInt(cursor
                            .getColumnIndex("kcal"));
                    // Totals are added per row read, before date alignment, so they include every
                    // row the query returned.
                    nMonthCal += kcal;
                    monthStep += results;
                    fMonthDistance += km;

                    while (true) {
                        c.setTimeInMillis(curDayTime);
                        int year = c.get(Calendar.YEAR);
                        int month = c.get(Calendar.MONTH) + 1;
                        int day = c.get(Calendar.DAY_OF_MONTH);

                        String dayStr = ""
                                + year
                                + ((month < 10) ? ("0" + month) : month)
                                + ((day < 10) ? ("0" + day) : day);

                        // A match stores the row for this date and advances one day; a miss stores
                        // zero, advances, and keeps walking for the same row until the month is
                        // used up.
                        if (pedDay == Integer.valueOf(dayStr)) {
                            step[idx] = results;
                            distance[idx] = km;
                            calorie[idx] = kcal;
                            curDayTime += 86400000L;
                            idx++;
                        } else {
                            // 歩数の記録ナシ
                            step[idx] = 0;
                            distance[idx] = 0f;
                            calorie[idx] = 0;

                            curDayTime += 86400000L;
                            idx++;

                            if (idx < monthDay)
                                continue;
                        }

                        // With no further rows the remaining days are zeroed and the labelled
                        // break leaves both loops; otherwise the inner loop ends and the outer
                        // loop reads the next row.
                        if(!cursor.moveToNext()){
                            // Fill the remaining days with zero
                            while(idx <monthDay) {
                                step[idx] = 0;
                                distance[idx] = 0f;
                                calorie[idx] = 0;
                                idx++;
                            }
                            break records;
                        }
                        break;
                    }
                }
            }
        } else {
            // 歩数のレコードはありません
            for(int i = 0; i < monthDay; i++) {
            step[0] = 0;
            distance[0] = 0;
            calorie[0] = 0;
            }
        }

        // データベースのCLOSE
        cursor.close();
        database.close();

        // Both are string comparisons, so only a padded month of the current year triggers the
        // live-total swap.
        if(selectedYear.equals(todayYear) && currentMonth.equals(todayMonth)) {
            // Replace today's stored values with the current totals
            int nStep = todayStepCount - step[this.currentDay-1];
            monthStep += nStep;
            fMonthDistance += (todayDistance  - distance[this.currentDay-1]);
            nMonthCal += (todayCalories - calorie[this.currentDay-1]);
            step[this.currentDay-1] += nStep;
            // For the current month the list ends at today, so later days have no bars.
            for (int i = 0; i < this.currentDay; i++) {
                values.add(Double.valueOf(step[i]));
            }
        } else {
            for (int i = 0; i < monthDay; i++) {
                values.add(Double.valueOf(step[i]));
            }
        }

        TextView tvTitle = (TextView) this.findViewById(R.id.monthsumvalue1);
        TextView tvDate = (TextView) this.findViewById(R.id.monthsumvalue2);
        TextView tvCount = (TextView) this.findViewById(R.id.monthsumvalue3);
        TextView tvHead = (TextView) this.findViewById(R.id.monthsumvalue4);
        if(screenWidth<1000) {
            tvTitle.setTextSize(11f);
            tvDate.setTextSize(11f);
            tvCount.setTextSize(11f);
            tvHead.setTextSize(11f);
        }

        // Averages divide by the number of days in the month, using integer division for steps and
        // calories.
        float avgfMonthSum = fMonthDistance / monthDay;

        tvTitle.setText(R.string.pedometer_graph_sum);
        tvDate.setText(getString(R.string.pedometer_graph_step1) + monthStep
                + getString(R.string.pedometer_graph_step2) + ", "
                + getString(R.string.pedometer_graph_distance)
                + String.format("%.2f",fMonthDistance) + "km"+", "
                + getString(R.string.pedometer_graph_calorie)
                +nMonthCal+"kcal");
        tvCount.setText(R.string.pedometer_graph_average);
        tvHead.setText(getString(R.string.pedometer_graph_step1) +  (monthStep/monthDay)
                + getString(R.string.pedometer_graph_step2)
                + ", " + getString(R.string.pedometer_graph_distance) + String.format("%.2f",avgfMonthSum) +  "km"
                + ", " + getString(R.string.pedometer_graph_calorie)+ (nMonthCal/monthDay)+"kcal");

        return values;
    }

    /**
     * Draws the daily bar chart for the month of the selection. It builds values, updates the
     * month arrows, sets the title, and configures one orange bar series with value labels. The
     * window is seven bars wide near the selected day, with day-number x labels and a rounded y
     * maximum. It then installs the tap-to-popup listener.
     */
    private void showMonthChart(String selectedYear, String selectedMonth, String selectedDay) {
        this.selectedYear = selectedYear;
        this.selectedMonth = selectedMonth;
        this.selectedDay = selectedDay;

        ArrayList<Double> values = new ArrayList<>();
        values = buildMonthValues(selectedYear, selectedMonth, selectedDay);

        updateMonthArrows(selectedYear, selectedMonth);

        chartRenderer = new XYMultipleSeriesRenderer();

        TextView month_title_txt = (TextView) findViewById(R.id.month_title_txt);
        month_title_txt.setText(selectedYear
                + getString(R.string.pedometer_year) + " "
                + selectedMonth + getString(R.string.pedometer_month) + " "
                + selectedDay + getString(R.string.pedometer_day));
        month_title_txt.setTextSize(titleTextSize);


        String title = getString(R.string.pedometer_per_day);
        int[] colors = new int[] { getResources().getColor(R.color.ThemeOrange) };

        chartRenderer.setLegendTextSize(axisTextSize);
        chartRenderer.setShowLegend(false);
        int length = colors.length;
        for (int i = 0; i < length; i++) {
            SimpleSeriesRenderer seriesRenderer = new SimpleSeriesRenderer();

            seriesRenderer.setColor(colors[i]);

            seriesRenderer.setDisplayChartValues(true);
            if(screenWidth<1000) {
                seriesRenderer.setChartValuesTextSize(15.0f);
            } else {
                seriesRenderer.setChartValuesTextSize(30.0f);
            }

            chartRenderer.addSeriesRenderer(seriesRenderer);
        }

        if(screenWidth<1000) {
            chartRenderer.setLabelsTextSize(20.0f);
        } else {
            chartRenderer.setLabelsTextSize(40.0f);
        }

        // Used only for the number of days in the selected month, which sets the window limits,
        // the labels and the pan range.
        Calendar c = Calendar.getInstance();
        c.set(Integer.parseInt(selectedYear), Integer.parseInt(selectedMonth) - 1, Integer.parseInt(selectedDay));

        // カレンダーの表示範囲
        int maxDay = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        int intCurrentDay = Integer.valueOf(selectedDay);
        // The window is seven units wide. Day 1 or 2 gives -0.5 to 6.5. Near the end it stops at
        // maxDay + 0.5: with 30 days and day 29 it is 23.5 to 30.5. Otherwise the day ±3.5, so day
        // 15 gives 11.5 to 18.5.
        if(intCurrentDay < 3) {
            chartRenderer.setXAxisMin(-0.5);
            chartRenderer.setXAxisMax(intCurrentDay + 3 + (3 - intCurrentDay) + 0.5);
        }
        else {
            int subtract = maxDay - intCurrentDay ;
            if(subtract < 3) {
                chartRenderer.setXAxisMin(intCurrentDay - (6 - subtract) - 0.5);
                chartRenderer.setXAxisMax(intCurrentDay + subtract +0.5);
            } else {
                chartRenderer.setXAxisMin(intCurrentDay - 3 - 0.5);
                chartRenderer.setXAxisMax(intCurrentDay + 3 +0.5);
            }
        }

        // Day labels
        for (int i = 0; i < maxDay; i++) {
            chartRenderer.addXTextLabel((double) i, i + 1 + "");
        }

        chartRenderer.setYAxisMin(0.0);

        // 目標より、フィールド内で一番大きな値を設定
        double graduation = Integer.valueOf(preferences.getString(
                "preference_pedometer_aim_step", "10000"));

        // The list is never empty: the current month has at least one day up to today, and other
        // months have one entry per day.
        double ymax = Collections.max(values);
        if (graduation < ymax) {
            graduation = ymax;
        }

        // Round the Y axis maximum up to the next scale step
        if(graduation <= 800){
            graduation =1000;
        } else if (800 < graduation && graduation <= 1000) {
            graduation =1200;
        } else if (1000 < graduation && graduation <= 1200) {
            graduation =1400;
        } else if (1200 < graduation && graduation <= 1400) {
            graduation =1600;
        } else if (1400 < graduation && graduation <= 1600) {
            graduation =1800;
        } else if (1600 < graduation && graduation <= 1800) {
            graduation =2000;
        } else if (1800 < graduation && graduation <= 2000) {
            graduation =2500;
        } else if (2000 < graduation && graduation <= 4700) {
            graduation =5000;
        } else if (4700 < graduation && graduation <= 9400) {
            graduation =10000;
        } else if (9400  < graduation && graduation < 10800) {
            graduation =12000;
        } else if (10800 < graduation && graduation <= 13000) {
            graduation =14000;
        } else if (13000 < graduation && graduation <= 15000) {
            graduation =16000;
        } else if (15000 < graduation && graduation <= 17000) {
            graduation =18000;
        } else if (17000 < graduation && graduation <= 19000) {
            graduation =20000;
        } else if (19000 < graduation && graduation <= 24000) {
            graduation =25000;
        } else if (24000 < graduation && graduation <= 29000) {
            graduation =30000;
        } else if (29000 < graduation && graduation <= 33000) {
            graduation =35000;
        } else if (33000 < graduation && graduation <= 38000) {
            graduation =40000;
        } else if (38000 < graduation && graduation <= 43000) {
            graduation =45000;
        } else if (43000 < graduation && graduation <= 48000) {
            graduation =50000;
        } else if (48000 < graduation && graduation <= 94000) {
            graduation =100000;
        } else if (94000 < graduation) {
            graduation =200000;
        }

        chartRenderer.setYAxisMax(graduation);

        chartRenderer.setAxesColor(primaryColor);

        chartRenderer.setLabelsColor(axisColor);
        chartRenderer.setXLabelsColor(axisColor);
        chartRenderer.setYLabelsColor(0, axisColor);
        chartRenderer.setXLabels(0);
        chartRenderer.setYLabels(10);
        chartRenderer.setXLabelsAlign(Paint.Align.CENTER);
        chartRenderer.setYLabelsAlign(Paint.Align.RIGHT);
        chartRenderer.setXLabelsPadding(5f);
        chartRenderer.setYLabelsVerticalPadding(-10f);


        chartRenderer.setPanEnabled(true, false);

        // Horizontal pan stops half a bar beyond the last day index in either direction.
        chartRenderer.setPanLimits(new double[] { -0.5, 0 + maxDay + 0.5, 0, 20000 });

        chartRenderer.setZoomEnabled(false, false);

        if(screenWidth<1000) {
            chartRenderer.setBarWidth(15.0f);
        }else {
            chartRenderer.setBarWidth(25.0f);
        }

        chartRenderer.setBackgroundColor(0);
        chartRenderer.setMarginsColor(Color.WHITE);
        chartRenderer.setGridColor(gridColor);
        chartRenderer.setShowGrid(true);
        chartRenderer.setApplyBackgroundColor(false);

        if(screenWidth<1000) {
            if (graduation > 99999) {
                chartRenderer.setMargins(new int[] {50, 95, 20, 40});
            } else {
                chartRenderer.setMargins(new int[] {50, 80, 20, 40});
            }
        } else {
            if (graduation > 99999) {
                chartRenderer.setMargins(new int[] {80, 137, 30, 60});
            } else {
                chartRenderer.setMargins(new int[] {80, 120, 30, 60});
            }
        }

        seriesCollection = new XYMultipleSeriesDataset();

        series = new XYSeries(title);
        for (int step = 0; step < values.size(); step++) {
            series.add(step, values.get(step));
        }
        seriesCollection.addSeries(series);

        // A single series, so STACKED just draws one bar per day.
        barChart = new BarChart(seriesCollection, chartRenderer, BarChart.Type.STACKED);
        chartView = new GraphicalView(this, barChart);

        FrameLayout layout = (FrameLayout) findViewById(R.id.month_graphics);
        layout.removeAllViews();
        layout.addView(chartView);

        chartView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if(currentToast != null) {
                            currentToast.cancel();
                            currentToast = null;
                        }
                        touchDownX = event.getX();
                        break;
                    case MotionEvent.ACTION_UP:
                        float deltaX = touchDownX - event.getX();
                        if(deltaX > 10  || deltaX < -10) {
                            break;
                        }

                        double[] position = chartView.toRealPoint(0);
                        for (int i = 0; i < series.getItemCount(); i++) {
                            double x = series.getX(i);
                            double y = series.getY(i);

                            if (Math.round(position[0]) == Math.round(x)) {
                                double[] location = new double[] { x, y };
                                location = barChart.toScreenPoint(location, 0);
                                Rect rect = new Rect();
                                chartView.getGlobalVisibleRect(rect);

                                int toastX,toastY;
                                ChartToast toast;
                                toastX = (int) location[0];
                                toastY = (int) location[1];
                                rect.left += toastX;
                                rect.top += toastY;

                                if(screenWidth<1000) {
                                    rect.left -= 85;
                                    if(location[1] < TEXT_SUMMARY_HEIGHT) {
                                        rect.top -= 10;
                                    } else {
                                        rect.top -= 160;
                                    }
                                } else {
                                    rect.left -= 155;
                                    if(location[1] < TEXT_SUMMARY_HEIGHT) {
                                        rect.top -= 20;
                                    } else {
                                        rect.top -= 300;
                                    }

                                }

                                // Bar index 0 is day 1, so the slot shown is x + 1, zero-padded.
                                int day = (int) x + 1;
                                String slotText = day < 10 ? "0" + day : String
                                        .valueOf(day);
                                String countText = String.valueOf((int) y);

                                toast = new ChartToast(PedometerChartActivity.this);
                                currentToast = toast;

                                toast.showPopup(0, rect.left, rect.top,
                                        PedometerChartActivity.this.selectedYear,
                                        PedometerChartActivity.this.selectedMonth,
                                        PedometerChartActivity.this.selectedDay,
                                        slotText, countText, false);
                            }
                        }
                        break;
                }
                return false;
            }
        });
    }
    /**
     * Returns the week's daily steps from Sunday to Saturday for the week containing the selected
     * date, and writes the week summary. The week may start in the previous month or end in the
     * next, across year ends too. weekStart and weekEnd are stored for updateWeekArrows. If the
     * selected date is today, today's row is swapped for the live totals and the list stops at
     * today.
     */
    private ArrayList<Double> buildWeekValues(String selectedYear, String currentMonth, String currentDay) {

        ArrayList<Double> values = new ArrayList<Double>();

        int sy = Integer.parseInt(selectedYear);
        int sm = Integer.parseInt(currentMonth);
        int sd = Integer.parseInt(currentDay);
        Calendar selectedCalendar = Calendar.getInstance();

        // The first of the selected month, used for its length; setting it as the 1st avoids
        // rollover from the current day of month.
        selectedCalendar.set(sy, sm-1, 1, 0, 0, 0);
        int monthDay = selectedCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);

        // Number of days of the previous month
        int prevsy, prevsm;
        // January's previous month is December of the year before.
        if(sm <=1) {
            prevsy = sy-1;
            prevsm = 12;
        } else {
            prevsy = sy;
            prevsm = sm - 1;
        }
        selectedCalendar.set(prevsy, prevsm-1, 1, 0, 0, 0);
        int prevm = selectedCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);

        selectedCalendar.set(sy, sm-1, sd, 0, 0, 0);

        // Day of week of the selected date: Sunday 1, Monday 2, ...
        int dayOfWeek = selectedCalendar.get(Calendar.DAY_OF_WEEK);
        // Days back to Sunday: 0 for Sunday up to 6 for Saturday. It is also today's index in the
        // week arrays.
        int selectedWeek = dayOfWeek - 1;
        // May drop to zero or below. With the 2nd on a Wednesday (DAY_OF_WEEK 4) it is -1; a
        // 30-day previous month turns it into the 29th of that month.
        int startDay = sd - selectedWeek;
        int startYear, startMonth;
        // Days forward to Saturday; may pass the month's end. With the 30th of a 31-day month on a
        // Thursday (5) it is 32, which becomes the 1st of the next month below.
        int endDay = sd + (7 - dayOfWeek);
        int endYear = sy;
        int endMonth = sm;

        // The week starts in the previous month
        if(startDay < 1) {
            if(sm <= 1) {
                startYear = sy - 1;
                startMonth = 12;
            } else {
                startYear = sy;
                startMonth = sm - 1;
            }
            startDay = prevm + startDay;
        } else {
            startYear = sy;
            startMonth = sm;
        }

        // The week ends in the next month
        if(endDay > monthDay) {
            // December rolls over to January of the next year; otherwise only the month changes
            // and endYear stays the selected year.
            if (sm >= 12) {
                endYear = sy + 1;
                endMonth = 1;
            } else {
                endMonth = sm + 1;
            }
            endDay -= monthDay;
        }

        // The four branches pad month and day separately so weekStart and weekEnd are always
        // yyyyMMdd.
        if (startDay < 10) {
            if (startMonth < 10) {
                weekStart = Integer.toString(startYear) + '0'
                        + Integer.toString(startMonth) + '0'
                        + Integer.toString(startDay);
            } else {
                weekStart = Integer.toString(startYear)
                        + Integer.toString(startMonth) + '0'
                        + Integer.toString(startDay);
            }
        } else {
            if (startMonth < 10) {
                weekStart = Integer.toString(startYear) + '0'
                        + Integer.toString(startMonth)
                        + Integer.toString(startDay);
            } else {
                weekStart = Integer.toString(startYear)
                        + Integer.toString(startMonth)
                        + Integer.toString(startDay);
            }
        }

        if (endDay < 10) {
            if (endMonth < 10) {
                weekEnd = Integer.toString(endYear) + '0'
                        + Integer.toString(endMonth) + '0'
                        + Integer.toString(endDay);
            } else {
                weekEnd = Integer.toString(endYear)
                        + Integer.toString(endMonth) + '0'
                        + Integer.toString(endDay);
            }
        } else {
            if (endMonth < 10) {
                weekEnd = Integer.toString(endYear) + '0'
                        + Integer.toString(endMonth)
                        + Integer.toString(endDay);
            } else {
                weekEnd = Integer.toString(endYear)
                        + Integer.toString(endMonth)
                        + Integer.toString(endDay);
            }
        }

        String sql;

        sql = "select * from pedometer_day where day between " + weekStart
                + " and " + weekEnd + " order by day asc;";
        
        Cursor cursor = database.query(sql);

        Calendar c = Calendar.getInstance();
        // Month is 0-based, so startMonth - 1; with the noon offset below, the date walk starts at
        // the week's Sunday.
        c.set(startYear, startMonth-1, startDay, 0, 0, 0);
        // noon, so each 24 h step reaches the next date on a daylight-saving day too
        long curDayTime = c.getTimeInMillis() + 12 * 3600000L;

        // 七日間の歩数の単位陣列
        int[] step = new int[7];
        float[] distance = new float[7];
        int[] calorie = new int[7];
        int weekSum = 0;
        int weekCal = 0;
        float weekDis = 0;
        // The same row-to-date alignment as the month builder, bounded by WEEK_COUNT_NUM; totals
        // are added per row before alignment.
        if (cursor != null && cursor.getCount() > 0) {

            // 光标移动是否成功
            if (cursor.moveToFirst()) {
                int idx=0;

                records:
                while (true) {
                    int pedDay = cursor.getInt(cursor.getColumnIndex("day")); // 記録した日付

                    int results = cursor.getInt(cursor.getColumnIndex("count"));
                    float km = cursor.getFloat(cursor.getColumnIndex("km"));
                    int kcal = cursor.getInt(cursor.getColumnIndex("kcal"));
                    weekCal += kcal;
                    weekSum += results;
                    weekDis += km;

                    while (true) {
                        c.setTimeInMillis(curDayTime);
                        int year = c.get(Calendar.YEAR);
                        int month = c.get(Calendar.MONTH) + 1;
                        int day = c.get(Calendar.DAY_OF_MONTH);

                        // result日付＝＝日付？
                        String dayStr = ""
                                + year
                                + ((month<10)?("0"+month):month)
                                + ((day<10)?("0"+day):day);
                        if(pedDay == Integer.valueOf(dayStr)){
                            step[idx] = results;
                            distance[idx] = km;
                            calorie[idx] = kcal;
                            idx++;
                            curDayTime += 86400000L;
                        }else{
                            // データが無い場合
                            step[idx] = 0;
                            distance[idx] = 0;
                            calorie[idx] = 0;
                            idx++;
                            curDayTime += 86400000L;

                            if(idx < WEEK_COUNT_NUM) continue;
                        }

                        if(!cursor.moveToNext()){
                            // Fill the remaining days with zero
                            while(idx < WEEK_COUNT_NUM) {
                                step[idx] = 0;
                                distance[idx] = 0;
                                calorie[idx] = 0;
                                idx++;
                            }
                            break records;
                        }
                        break;
                    }
                }
            }
        } else {
            // 記録ナシ
            for(int i = 0; i < WEEK_COUNT_NUM; i++) {
                step[i] = 0;
                distance[i] = 0;
                calorie[i] = 0;
            }
        }


        // データベースのCLOSE
        cursor.close();
        database.close();

        // Only an exact match with today triggers the swap; today's slot is selectedWeek.
        if (selectedYear.equals(todayYear) && currentMonth.equals(todayMonth) && currentDay.equals(todayDay)) {
            // Replace today's stored values with the current totals
            int nStep = todayStepCount - step[selectedWeek];
            weekSum += nStep;
            weekDis += (todayDistance  - distance[selectedWeek]);
            weekCal += (todayCalories - calorie[selectedWeek]);
            step[selectedWeek] += nStep;
            // The list for today stops at today's weekday, so a Tuesday gives three values, Sunday
            // to Tuesday.
            for (int i = 0; i < selectedWeek + 1; i++) {
                values.add((double)step[i]);
            }
        } else {
            for (int i = 0; i < WEEK_COUNT_NUM; i++) {
                values.add((double)step[i]);
            }
        }

        TextView tvTitle = (TextView) this.findViewById(R.id.weeksumvalue1);
        TextView tvDate = (TextView) this.findViewById(R.id.weeksumvalue2);
        TextView tvCount = (TextView) this.findViewById(R.id.weeksumvalue3);
        TextView tvHead = (TextView) this.findViewById(R.id.weeksumvalue4);
        if(screenWidth<1000) {
            tvTitle.setTextSize(11f);
            tvDate.setTextSize(11f);
            tvCount.setTextSize(11f);
            tvHead.setTextSize(11f);
        }

        // Averages always divide by 7 days, with integer division for steps and calories.
        float avgfWeekSum = weekDis / WEEK_COUNT_NUM;

        tvTitle.setText(R.string.pedometer_graph_sum);
        tvDate.setText(getString(R.string.pedometer_graph_step1) + weekSum
                + getString(R.string.pedometer_graph_step2) + ", "
                + getString(R.string.pedometer_graph_distance)
                + String.format("%.2f",weekDis) + "km"+", "
                + getString(R.string.pedometer_graph_calorie)
                +weekCal+"kcal");

        tvCount.setText(R.string.pedometer_graph_average);
        tvHead.setText(getString(R.string.pedometer_graph_step1)
                + (weekSum/7)
                + getString(R.string.pedometer_graph_step2)
                + ", " + getString(R.string.pedometer_graph_distance)+ String.format("%.2f",avgfWeekSum) + "km"
                + ", " + getString(R.string.pedometer_graph_calorie)+(weekCal/7)+"kcal");

        return values;
    }

    /**
     * Draws the monthly bar chart for a year. It builds values, updates the year arrows, sets the
     * title, and configures one orange bar series with a seven-month window around monthText. The
     * y maximum comes from the data only, rounded up. It then installs the tap-to-popup listener,
     * whose slot is the month number.
     */
    private void showYearChart(String selectedYear, String monthText) {
        this.selectedYear = selectedYear;
        this.selectedMonth = monthText;
        ArrayList<Double> values = new ArrayList<Double>();

        // monthText affects the values only when the year is the current one and monthText equals
        // todayMonth, which cuts the list at that month.
        values = buildYearValues(selectedYear, monthText);

        updateYearArrows(selectedYear);

        TextView year_title_txt = (TextView) this.findViewById(R.id.year_title_txt);
        year_title_txt.setText(selectedYear
                + getString(R.string.pedometer_year) + " " + monthText
                + getString(R.string.pedometer_month));
        year_title_txt.setTextSize(titleTextSize);

        chartRenderer = new XYMultipleSeriesRenderer();

        String title = getString(R.string.pedometer_per_month);
        
        int[] colors = new int[] { getResources().getColor(R.color.ThemeOrange) };
        chartRenderer.setLegendTextSize(axisTextSize);
        chartRenderer.setShowLegend(false);
        int length = colors.length;
        for (int i = 0; i < length; i++) {
            SimpleSeriesRenderer seriesRenderer = new SimpleSeriesRenderer();

            seriesRenderer.setColor(colors[i]);

            seriesRenderer.setDisplayChartValues(true);
            if(screenWidth<1000) {
                seriesRenderer.setChartValuesTextSize(15.0f);
            } else {
                seriesRenderer.setChartValuesTextSize(30.0f);
            }

            chartRenderer.addSeriesRenderer(seriesRenderer);
        }

        if(screenWidth<1000) {
            chartRenderer.setLabelsTextSize(20.0f);
        } else {
            chartRenderer.setLabelsTextSize(40.0f);
        }

        // カレンダーの表示範囲
        int intCurrentMonth = Integer.valueOf(monthText);
        // The window is seven units wide. Months 1 to 3 give -0.5 to 6.5, January to July. Month 9
        // or later gives 5.5 to 11.5, June to December. Otherwise the month index ±3.5, so month 6
        // gives 2.5 to 9.5.
        if(intCurrentMonth < 4) {
            chartRenderer.setXAxisMin(-0.5);
            chartRenderer.setXAxisMax(0+6.5);
        }
        else if (12 - intCurrentMonth < 4) {
            chartRenderer.setXAxisMin(5.5);
            chartRenderer.setXAxisMax(11.5);
        }
        else {
            chartRenderer.setXAxisMin(intCurrentMonth-3.5);
            chartRenderer.setXAxisMax(intCurrentMonth+3.5);
        }

        // Month labels
        for (int i = 0; i < 12; i++) {
            chartRenderer.addXTextLabel((double) i, (i + 1) +"");
        }

        chartRenderer.setYAxisMin(0.0);

        // Round the Y axis maximum up to the next scale step
        double graduation = Collections.max(values);
        if(graduation < 95000) {
            graduation = 100000;
        } else if (graduation <= 180000) {
            graduation = 200000;
        } else if (graduation <= 230000) {
            graduation = 250000;
        } else if (graduation <= 280000) {
            graduation = 300000;
        } else if (graduation <= 330000) {
            graduation = 350000;
        } else if (graduation <= 380000) {
            graduation = 400000;
        } else if (graduation <= 430000) {
            graduation = 450000;
        }else if (graduation <= 480000) {
            graduation = 500000;
        }else if (graduation <= 570000) {
            graduation = 600000;
        }else if (graduation <= 670000) {
            graduation = 700000;
        }else if (graduation <= 770000) {
            graduation = 800000;
        }else if (graduation <= 860000) {
            graduation = 900000;
        }else if (graduation <= 960000) {
            graduation = 1000000;
        }else if (graduation <= 1060000) {
            graduation = 1200000;
        }else {
            graduation = 2000000;
        }

        chartRenderer.setYAxisMax(graduation);

        chartRenderer.setAxesColor(primaryColor);

        chartRenderer.setLabelsColor(axisColor);
        chartRenderer.setXLabelsColor(axisColor);
        chartRenderer.setYLabelsColor(0, axisColor);
        chartRenderer.setXLabels(0);
        chartRenderer.setApplyBackgroundColor(false);
        chartRenderer.setYLabels(10);
        chartRenderer.setXLabelsAlign(Paint.Align.CENTER);
        chartRenderer.setYLabelsAlign(Paint.Align.RIGHT);

        chartRenderer.setXLabelsPadding(5f);

        chartRenderer.setYLabelsVerticalPadding(-10f);


        chartRenderer.setPanEnabled(true, false);

        // The vertical pan limit uses the rounded maximum; pan is horizontal only anyway.
        chartRenderer.setPanLimits(new double[] { -0.5, 11.5 , 0.0, graduation});

        chartRenderer.setZoomEnabled(false, false);

        if(screenWidth<1000) {
            chartRenderer.setBarWidth(15.0f);
        } else {
            chartRenderer.setBarWidth(25.0f);
        }

        chartRenderer.setBackgroundColor(0);
        chartRenderer.setMarginsColor(Color.WHITE);
        chartRenderer.setGridColor(gridColor);
        chartRenderer.setShowGrid(true);

        // A seven-digit axis (above 999999) gets a wider left margin for its labels.
        if(screenWidth<1000) {
            if (graduation > 999999) {
                chartRenderer.setMargins(new int[] {50, 85, 20, 40});
            } else {
                chartRenderer.setMargins(new int[] {50, 80, 20, 40});
            }
        } else {
            if (graduation > 999999) {
                chartRenderer.setMargins(new int[] {80, 160, 30, 60});
            } else {
                chartRenderer.setMargins(new int[] {80, 140, 30, 60});
            }
        }

        seriesCollection = new XYMultipleSeriesDataset();
        series = new XYSeries(title);
        for (int step = 0; step < values.size(); step++) {
             series.add(step, values.get(step));
        }
        seriesCollection.addSeries(series);

        barChart = new BarChart(seriesCollection, chartRenderer, BarChart.Type.STACKED);
        chartView = new GraphicalView(this, barChart);

        FrameLayout layout = (FrameLayout) findViewById(R.id.year_graphics);

        layout.removeAllViews();
        layout.addView(chartView);

        //motion event →タッチイベント処理
        chartView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if(currentToast != null) {
                            currentToast.cancel();
                            currentToast = null;
                        }
                        touchDownX = event.getX();
                        break;
                    case MotionEvent.ACTION_UP:
                        float deltaX = touchDownX - event.getX();
                        if(deltaX > 10  || deltaX < -10) {
                            break;
                        }

                        double[] position = chartView.toRealPoint(0);
                        for (int i = 0; i < series.getItemCount(); i++)
                        {
                            double valueX = series.getX(i);
                            double valueY = series.getY(i);

                            if (Math.round(position[0]) == Math.round(valueX)) {
                                double[] location = new double[] { valueX, valueY };

                                location = barChart.toScreenPoint(location, 0);
                                Rect rect = new Rect();
                                chartView.getGlobalVisibleRect(rect);

                                int toastX,toastY;
                                ChartToast toast;
                                toastX = (int) location[0];
                                toastY = (int) location[1];
                                rect.left += toastX;
                                rect.top += toastY;

                                if(screenWidth<1000) {
                                    rect.left -= 85;
                                    if(location[1] < TEXT_SUMMARY_HEIGHT) {
                                        rect.top -= 10;
                                    } else {
                                        rect.top -= 160;
                                    }
                                } else {
                                    rect.left -= 155;
                                    if(location[1] < TEXT_SUMMARY_HEIGHT) {
                                        rect.top -= 20;
                                    } else {
                                        rect.top -= 300;
                                    }

                                }

                                // Bar index 0 is January, so the slot shown is x + 1, zero-padded.
                                int month = (int) valueX + 1;
                                String slotText = month < 10 ? "0" + month : String
                                        .valueOf(month);
                                String countText = String.valueOf((int) valueY);

                                toast = new ChartToast(PedometerChartActivity.this);
                                currentToast = toast;
                                toast.showPopup(0, rect.left, rect.top,
                                        PedometerChartActivity.this.selectedYear,
                                        PedometerChartActivity.this.selectedMonth,
                                        PedometerChartActivity.this.selectedDay,
                                        slotText, countText, false);

                            }
                        }
                        break;
                }
                return false;
            }
        });
    }


    /**
     * Draws the Sunday-to-Saturday bar chart for the week containing the given date. The builder
     * runs first because it sets weekStart and weekEnd. The date is then padded and stored as the
     * selection, and the week arrows are updated from those bounds. The rest of the setup matches
     * the month chart, with weekday names as x labels.
     */
    private void showWeekChart(String selectedYear, String monthText, String dayText) {
        ArrayList<Double> values = new ArrayList<Double>();

        // 歩数の算出
        values = buildWeekValues(selectedYear, monthText, dayText);

        // Padding happens after building, so the builder gets the strings as passed; the title,
        // the arrow update and the stored selection get the two-digit form.
        if(Integer.parseInt(monthText) < 10 && monthText.length()<2){
            monthText = "0"+monthText;
        }
        if(Integer.parseInt(dayText) < 10 && dayText.length()<2){
            dayText = "0"+dayText;
        }
        this.selectedYear = selectedYear;
        this.selectedMonth = monthText;
        this.selectedDay = dayText;
        // Must follow buildWeekValues, since updateWeekArrows queries around weekStart and
        // weekEnd.
        updateWeekArrows(selectedYear, monthText, dayText);

        chartRenderer = new XYMultipleSeriesRenderer();

        TextView week_title_txt = (TextView) findViewById(R.id.week_title_txt);
        Calendar c = Calendar.getInstance();
        c.set(Integer.parseInt(selectedYear),
                Integer.parseInt(monthText) - 1,
                Integer.parseInt(dayText));
        week_title_txt.setText(selectedYear
                + getString(R.string.pedometer_year) + " "
                + monthText + getString(R.string.pedometer_month) + " "
                + dayText + getString(R.string.pedometer_day) + " ("
                + weekDayNames[c.get(Calendar.DAY_OF_WEEK ) - 1] + ")");
        week_title_txt.setTextSize(titleTextSize);

        String title = getString(R.string.pedometer_per_day_of_week);
        int[] colors = new int[] { getResources().getColor(R.color.ThemeOrange),};
        chartRenderer.setLegendTextSize(axisTextSize);
        chartRenderer.setShowLegend(false);
        int length = colors.length;
        for (int i = 0; i < length; i++) {
            SimpleSeriesRenderer seriesRenderer = new SimpleSeriesRenderer();

            seriesRenderer.setColor(colors[i]);

            seriesRenderer.setDisplayChartValues(true);
            if(screenWidth<1000) {
                seriesRenderer.setChartValuesTextSize(15.0f);
            } else {
                seriesRenderer.setChartValuesTextSize(30.0f);
            }
            chartRenderer.addSeriesRenderer(seriesRenderer);
        }

        if(screenWidth<1000) {
            chartRenderer.setLabelsTextSize(20.0f);
        } else {
            chartRenderer.setLabelsTextSize(40.0f);
        }

        // Fixed window of seven bars, Sunday at 0 to Saturday at 6, so the whole week is visible.
        chartRenderer.setXAxisMin(-0.5);
        chartRenderer.setXAxisMax(0+6.5);

        // Index 0 is Sunday, the same order buildWeekValues fills the arrays in.
        chartRenderer.addXTextLabel(0.0, weekDayNames[0]);
        chartRenderer.addXTextLabel(1.0, weekDayNames[1]);
        chartRenderer.addXTextLabel(2.0, weekDayNames[2]);
        chartRenderer.addXTextLabel(3.0, weekDayNames[3]);
        chartRenderer.addXTextLabel(4.0, weekDayNames[4]);
        chartRenderer.addXTextLabel(5.0, weekDayNames[5]);
        chartRenderer.addXTextLabel(6.0, weekDayNames[6]);

        chartRenderer.setYAxisMin(0.0);

        // 目標より、フィールド内で一番大きな値を設定
        double graduation = Integer.valueOf(preferences.getString(
                "preference_pedometer_aim_step", "10000"));

        // The list always has at least one value: today's week has Sunday up to today, other weeks
        // have seven.
        double ymax = Collections.max(values);
        if (graduation < ymax) {
            graduation = ymax;
        }

        // Round the Y axis maximum up to the next scale step
        if(graduation <= 800){
            graduation =1000;
        } else if (800 < graduation && graduation <= 1000) {
            graduation =1200;
        } else if (1000 < graduation && graduation <= 1200) {
            graduation =1400;
        } else if (1200 < graduation && graduation <= 1400) {
            graduation =1600;
        } else if (1400 < graduation && graduation <= 1600) {
            graduation =1800;
        } else if (1600 < graduation && graduation <= 1800) {
            graduation =2000;
        } else if (1800 < graduation && graduation <= 2000) {
            graduation =2500;
        } else if (2000 < graduation && graduation <= 4700) {
            graduation =5000;
        } else if (4700 < graduation && graduation <= 9400) {
            graduation =10000;
        } else if (9400  < graduation && graduation < 10800) {
            graduation =12000;
        } else if (10800 < graduation && graduation <= 13000) {
            graduation =14000;
        } else if (13000 < graduation && graduation <= 15000) {
            graduation =16000;
        } else if (15000 < graduation && graduation <= 17000) {
            graduation =18000;
        } else if (17000 < graduation && graduation <= 19000) {
            graduation =20000;
        } else if (19000 < graduation && graduation <= 24000) {
            graduation =25000;
        } else if (24000 < graduation && graduation <= 29000) {
            graduation =30000;
        } else if (29000 < graduation && graduation <= 33000) {
            graduation =35000;
        } else if (33000 < graduation && graduation <= 38000) {
            graduation =40000;
        } else if (38000 < graduation && graduation <= 43000) {
            graduation =45000;
        } else if (43000 < graduation && graduation <= 48000) {
            graduation =50000;
        } else if (48000 < graduation && graduation <= 94000) {
            graduation =100000;
        } else if (94000 < graduation) {
            graduation =200000;
        }


        chartRenderer.setYAxisMax(graduation);

        chartRenderer.setAxesColor(primaryColor);

        chartRenderer.setLabelsColor(axisColor);
        chartRenderer.setXLabelsColor(axisColor);
        chartRenderer.setYLabelsColor(0, axisColor);
        chartRenderer.setXLabels(0);
        chartRenderer.setYLabels(10);
        chartRenderer.setXLabelsAlign(Paint.Align.CENTER);
        chartRenderer.setYLabelsAlign(Paint.Align.RIGHT);
        chartRenderer.setXLabelsPadding(5f);
        chartRenderer.setYLabelsVerticalPadding(-10f);

        chartRenderer.setPanEnabled(true, false);

        chartRenderer.setPanLimits(new double[] { -0.5, 6.5, 0, 6000 });

        chartRenderer.setZoomEnabled(false, false);

        if(screenWidth<1000) {
            chartRenderer.setBarWidth(15.0f);
        } else {
            chartRenderer.setBarWidth(25.0f);
        }

        chartRenderer.setBackgroundColor(0);
        chartRenderer.setMarginsColor(Color.WHITE);
        chartRenderer.setGridColor(gridColor);
        chartRenderer.setShowGrid(true);
        chartRenderer.setApplyBackgroundColor(false);

        if(screenWidth<1000) {
            if (graduation > 99999) {
                chartRenderer.setMargins(new int[] {50, 95, 20, 40});
            } else {
                chartRenderer.setMargins(new int[] {50, 80, 20, 40});
            }
        } else {
            if (graduation > 99999) {
                chartRenderer.setMargins(new int[] {80, 137, 30, 60});
            } else {
                chartRenderer.setMargins(new int[] {80, 120, 30, 60});
            }
        }

        seriesCollection = new XYMultipleSeriesDataset();
        series = new XYSeries(title);
        for (int step = 0; step < values.size(); step++) {
                series.add(step, values.get(step));
        }
        seriesCollection.addSeries(series);
        barChart = new BarChart(seriesCollection, chartRenderer, BarChart.Type.STACKED);
        chartView = new GraphicalView(this, barChart);

        FrameLayout layout = (FrameLayout) findViewById(R.id.week_graphics);
        layout.removeAllViews();
        layout.addView(chartView);

        //motion event →Touch
        chartView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if(currentToast != null) {
                            currentToast.cancel();
                            currentToast = null;
                        }
                        touchDownX = event.getX();
                        break;
                    case MotionEvent.ACTION_UP:
                        float deltaX = touchDownX - event.getX();
                        if(deltaX > 10  || deltaX < -10) {
                            break;
                        }

                        double[] position = chartView.toRealPoint(0);
                        for (int i = 0; i < series.getItemCount(); i++)
                        {
                            double x = series.getX(i);
                            double y = series.getY(i);

                            if (Math.round(position[0]) == Math.round(x)) {
                                double[] location = new double[] { x, y };

                                location = barChart.toScreenPoint(location, 0);
                                Rect rect = new Rect();
                                chartView.getGlobalVisibleRect(rect);

                                int toastX,toastY;
                                ChartToast toast;
                                toastX = (int) location[0];
                                toastY = (int) location[1];
                                rect.left += toastX;
                                rect.top += toastY;

                                if(screenWidth<1000) {
                                    rect.left -= 85;
                                    if(location[1] < TEXT_SUMMARY_HEIGHT) {
                                        rect.top -= 10;
                                    } else {
                                        rect.top -= 160;
                                    }
                                } else {
                                    rect.left -= 155;
                                    if(location[1] < TEXT_SUMMARY_HEIGHT) {
                                        rect.top -= 20;
                                    } else {
                                        rect.top -= 300;
                                    }

                                }

                                // The slot in the popup is the weekday index from 0 (Sunday),
                                // zero-padded, e.g. "03" for Wednesday.
                                int day = (int) x;
                                String slotText = day < 10 ? "0" + day : String
                                        .valueOf(day);
                                String countText = String.valueOf((int) y);

                                toast = new ChartToast(PedometerChartActivity.this);
                                currentToast = toast;
                                toast.showPopup(0, rect.left, rect.top,
                                        PedometerChartActivity.this.selectedYear,
                                        PedometerChartActivity.this.selectedMonth,
                                        PedometerChartActivity.this.selectedDay,
                                        slotText, countText, false);
                            }
                        }
                        break;
                }
                return false;
            }
        });
    }
    /**
     * Sets the day arrows from hourly rows. The left arrow goes to the latest date with an hourly
     * row before the selected date. The right arrow goes to the earliest date with one after it;
     * if there is none, it goes to today, as long as the selected date is before the moment
     * calendar captured.
     */
    private void updateDayArrows(String selectedYear, String currentMonth, String dayText) {
        Calendar c = Calendar.getInstance();

        String selectedDay = selectedYear+currentMonth+dayText;

        // substr takes the yyyyMMdd part of date_hour for a text comparison with the selected
        // date; the first row in descending order is the closest earlier hour.
        String sql = "select * from pedometer_hour where substr(date_hour, 1,8) < '" + selectedDay
                + "' order by date_hour desc";
        Cursor cursor = database.query(sql);
        if (cursor == null || cursor.getCount() <= 0) {
            dayLeftButton.setEnabled(false);
        } else {
            dayLeftButton.setEnabled(true);
            if (cursor.moveToFirst()) {
                // date_hour is ten digits, yyyyMMddHH, and only its first eight characters are
                // sliced into the date fields.
                int day = cursor.getInt(cursor.getColumnIndex("date_hour"));
                prevYear = Integer.toString(day).substring(0, 4);
                prevMonth = Integer.toString(day).substring(4, 6);
                prevDay = Integer.toString(day).substring(6, 8);
            }
        }
        cursor.close();


        String nextSql = "select * from pedometer_hour where substr(date_hour, 1,8) > '" + selectedDay
                + "' order by date_hour asc";
        Cursor nextCursor = database.query(nextSql);
        if (nextCursor == null || nextCursor.getCount() == 0) {
            // No later record: allow moving forward up to today
            c.set( Integer.parseInt(selectedYear),
                    Integer.parseInt(currentMonth) - 1,
                    Integer.parseInt(dayText));
            if(c.before(calendar)) {
                dayRightButton.setEnabled(true);
                // next* become today's numbers without padding; showDayChart pads them before
                // querying.
                nextYear = Integer.toString(currentYear);
                nextMonth = Integer.toString(this.currentMonth);
                nextDay = Integer.toString(this.currentDay);
            } else {
                dayRightButton.setEnabled(false);
            }
        } else {
            dayRightButton.setEnabled(true);
            if (nextCursor.moveToFirst()) {
                int day = nextCursor.getInt(nextCursor.getColumnIndex("date_hour"));
                nextYear = Integer.toString(day).substring(0, 4);
                nextMonth = Integer.toString(day).substring(4, 6);
                nextDay = Integer.toString(day).substring(6, 8);
            }
        }
        nextCursor.close();

        database.close();
    }

    /**
     * Bounds come from weekStart and weekEnd of the last buildWeekValues call. The latest day row
     * before the week goes to prev* and the earliest after it to next*, and each arrow is enabled
     * only when its query finds a row.
     */
    private void updateWeekArrows(String selectedYear, String currentMonth, String dayText) {
        Calendar c = Calendar.getInstance();

        String sql = "select * from pedometer_day where day < '" + weekStart
                + "' order by day desc";
        Cursor cursor = database.query(sql);
        if (cursor == null || cursor.getCount() == 0) {
            weekLeftButton.setEnabled(false);
        } else {
            weekLeftButton.setEnabled(true);
            if (cursor.moveToFirst()) {
                int day = cursor.getInt(cursor.getColumnIndex("day"));
                prevYear = Integer.toString(day).substring(0, 4);
                prevMonth = Integer.toString(day).substring(4, 6);
                prevDay = Integer.toString(day).substring(6, 8);
            }
        }
        cursor.close();

        String nextSql = "select * from pedometer_day where day > '" + weekEnd
                + "' order by day asc";

        Cursor nextCursor = database.query(nextSql);
        if (nextCursor == null || nextCursor.getCount() == 0) {
            weekRightButton.setEnabled(false);
        } else {
            weekRightButton.setEnabled(true);
            if (nextCursor.moveToFirst()) {
                int day = nextCursor.getInt(nextCursor.getColumnIndex("day"));
                nextYear = Integer.toString(day).substring(0, 4);
                nextMonth = Integer.toString(day).substring(4, 6);
                nextDay = Integer.toString(day).substring(6, 8);
            }
        }
        nextCursor.close();
        database.close();
    }

    // Update arrow buttons for month tab
    private void updateMonthArrows(String selectedYear, String currentMonth) {

        String sql = "select * from pedometer_day where day < '" + selectedYear + currentMonth + "01'"
                + " order by day desc";
        Cursor cursor = database.query(sql);
        if (cursor == null || cursor.getCount() == 0) {
            monthLeftButton.setEnabled(false);
        } else {
            monthLeftButton.setEnabled(true);
            if (cursor.moveToFirst()) {
                int day = cursor.getInt(cursor.getColumnIndex("day"));
                prevYear = Integer.toString(day).substring(0, 4);
                prevMonth = Integer.toString(day).substring(4, 6);
                prevDay = Integer.toString(day).substring(6, 8);
            }
        }
        cursor.close();

        // 次月があるかどうか
        Calendar c = Calendar.getInstance();
        c.set(Integer.valueOf(selectedYear),Integer.valueOf(currentMonth) -1,1,0,0,0);
        int monthDay = c.getActualMaximum(Calendar.DAY_OF_MONTH);

        String nextSql = "select * from pedometer_day where day > '" + selectedYear + currentMonth
                + monthDay + "' order by day asc";
        Cursor nextCursor = database.query(nextSql);
        if (nextCursor == null || nextCursor.getCount() == 0) {
            monthRightButton.setEnabled(false);
        } else {
            monthRightButton.setEnabled(true);
            if (nextCursor.moveToFirst()) {
                int day = nextCursor.getInt(nextCursor.getColumnIndex("day"));
                nextYear = Integer.toString(day).substring(0, 4);
                nextMonth = Integer.toString(day).substring(4, 6);
                nextDay = Integer.toString(day).substring(6, 8);
            }
        }
        nextCursor.close();
        database.close();
    }

    /**
     * Fills the day summary with the selected date's totals. It sums the hour rows from hour 01 to
     * the next date's 00 whose reset is 1. For today it adds the live preference count and its
     * derived distance and calories. It recomputes these rather than using the today* fields.
     */
    private void showDayTotals(String selectedYear, String currentMonth,
                               String currentDay) {
        Log.d(TAG, "date : " + selectedYear + currentMonth + currentDay);
        // Month is 1-based in the strings, hence the minus one; one calendar day added gives the
        // next midnight as the range end, formatted yyyyMMddHH.
        GregorianCalendar cal = new GregorianCalendar(Integer.valueOf(selectedYear),Integer.valueOf(currentMonth)-1,Integer.valueOf(currentDay),0,0,0);
        cal.add(Calendar.DATE, 1);

        Date date = new Date(cal.getTimeInMillis());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHH");
        String endDate = sdf.format(date);
        String startDate = selectedYear + currentMonth + currentDay + "01"; // 開始
        String sql;

        sql = "select * from pedometer_hour where date_hour between "
                + startDate + " and " + endDate + " order by date_hour asc;";
        Cursor cursor = database.query(sql);

        int daySum =0;
        int dayCal = 0;
        float dayDis = 0;
        int nRecord = cursor.getCount();

        if (cursor != null && nRecord > 0) {
            // 移動成否
            if (cursor.moveToFirst()) {
                int[] stepsArr = new int[nRecord];
                float[] kmArr = new float[nRecord];
                int[] kcalArr = new int[nRecord];
                int[] resetArr = new int[nRecord];
                int rec = 0;
                do {
                    stepsArr[rec] = cursor.getInt(cursor.getColumnIndex("count"));
                    kmArr[rec] = cursor.getFloat(cursor.getColumnIndex("km"));
                    kcalArr[rec] = cursor.getInt(cursor.getColumnIndex("kcal"));
                    resetArr[rec] = cursor.getInt(cursor.getColumnIndex("reset"));
                    rec ++;
                } while (cursor.moveToNext());

                // Like loadTodayTotals, only rows with reset 1 add to the totals.
                for (int i = 0; i < rec; i++) {
                    if (resetArr[i] == 1) {
                        daySum += stepsArr[i];
                        dayDis += kmArr[i];
                        dayCal += kcalArr[i];
                    }
                }
            }
        }

        cursor.close();

        // データベースのCLOSE
        database.close();

        // Live values are added only when all three strings equal the padded today* values.
        if(selectedYear.equals(todayYear) && currentMonth.equals(todayMonth)
                && currentDay.equals(todayDay)) {
            // ---本歩数の取得---
            int stepCount = preferences.getInt("preference_pedometer_cnt", 0);
            float miles = PedometerUtil.calcDistance(stepCount, preferences);
            int calories = PedometerUtil.calcKcal(stepCount, preferences);
            daySum += stepCount;
            dayDis += miles;
            dayCal += calories;
        }

        TextView statDate = (TextView) findViewById(R.id.daysumvalue1);
        TextView sumText = (TextView) findViewById(R.id.daysumvalue2);

        String sumValue = getString(R.string.pedometer_graph_step1) + daySum
                + getString(R.string.pedometer_graph_step2) + ", "
                + getString(R.string.pedometer_graph_distance)  + String.format("%.2f",dayDis) + "km"+", "
                + getString(R.string.pedometer_graph_calorie)
                +dayCal+"kcal";

        statDate.setText(R.string.pedometer_graph_sum);
        sumText.setText(sumValue);
    }

    /**
     * Arrow buttons move to the period stored by the last update*Arrows call. The day left arrow
     * passes hour 25, which opens on the 18 to 24 window, and the right arrow passes 1, which
     * opens on 0 to 6. Year arrows pass the neighbouring row's month, which also decides how many
     * months are listed when that year is the current one.
     */
    @Override
    public void onClick(View view) {
        String year, month, day;
        int hour;
        switch (view.getId()) {
            // ---日分類---
            case R.id.day_leftarrow_btn:
                year = prevYear;
                month = prevMonth;
                day = prevDay;
                hour = 25;
                showDayChart(year, month, day, hour);
                break;
            case R.id.day_rightarrow_btn:
                year = nextYear;
                month = nextMonth;
                day = nextDay;
                hour = 1;
                showDayChart(year, month, day, hour);
                break;

            // ---周分类---
            case R.id.week_leftarrow_btn:
                year = prevYear;
                month = prevMonth;
                day = prevDay;
                showWeekChart(year, month, day);
                break;
            case R.id.week_rightarrow_btn:
                year = nextYear;
                month = nextMonth;
                day = nextDay;
                showWeekChart(year, month, day);
                break;
            // ---月分類---
            case R.id.month_leftarrow_btn:
                year = prevYear;
                month = prevMonth;
                day = prevDay;
                showMonthChart(year, month, day);
                break;
            case R.id.month_rightarrow_btn:
                year = nextYear;
                month = nextMonth;
                day = nextDay;
                showMonthChart(year, month, day);
                break;
            case R.id.year_leftarrow_btn:
                year = prevYear;
                month = prevMonth;
                showYearChart(year, month);
                break;
            case R.id.year_rightarrow_btn:
                year = nextYear;
                month = nextMonth;
                showYearChart(year, month);
                break;
            case R.id.btnBack:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Setup order matters. The no-title feature is requested before setContentView, as Android
     * requires. The tabs are added before the tab listener is attached, so adding them triggers no
     * redraw. The date fields are set before any query string is built. loadTodayTotals runs
     * before the first showDayChart, whose builder uses todayStepCount when there are no rows.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        // The real display width replaces the 1080 default and drives every narrow-screen branch.
        screenWidth = metric.widthPixels;

        Intent intent = getIntent();
        if(intent != null) {
            // Preference
            preferences = getSharedPreferences("Pedometer_Pref",
                    MODE_PRIVATE);

            // ---画面の設定---
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.activity_pedometer_chart);

            // ---タグ設定---
            tabHost = getTabHost();
            LayoutInflater mInflater = LayoutInflater.from(this);

            // ---日タグ設定---
            View viewDay = mInflater.inflate(
                    R.layout.pedometer_chart_tab_today, null);
            tabHost.addTab(tabHost.newTabSpec(TAB_TITLE_DAY)
                    .setIndicator(viewDay).setContent(R.id.tabday));

            // ---週タグ設定---
            View viewWeek = mInflater.inflate(R.layout.pedometer_chart_tab_week,
                    null);
            tabHost.addTab(tabHost.newTabSpec(TAB_TITLE_WEEK)
                    .setIndicator(viewWeek).setContent(R.id.tabweek));

            // ---月タグ設定---
            View viewMonth = mInflater.inflate(R.layout.pedometer_chart_tab_month,
                    null);
            tabHost.addTab(tabHost.newTabSpec(TAB_TITLE_MONTH)
                    .setIndicator(viewMonth).setContent(R.id.tabmonth));

            // ---年タグ設定---
            View viewYear = mInflater.inflate(R.layout.pedometer_chart_tab_year,
                    null);
            tabHost.addTab(tabHost.newTabSpec(TAB_TITLE_YEAR)
                    .setIndicator(viewYear).setContent(R.id.tabyear));

            // currentTab starts as the day tab, matching the chart drawn at the end of this
            // method.
            tabHost.setCurrentTab(0);
            currentTab = TAB_DAY;

            tabHost.setOnTabChangedListener(this);

            database = new PedometerDbHandler(this);

            // The activity is the gesture listener; onTouchEvent forwards activity touches to this
            // detector, which calls onFling.
            gestureDetector = new GestureDetector(this);

            // ---時間情報の取得---
            calendar = Calendar.getInstance();
            currentYear = calendar.get(Calendar.YEAR);
            currentMonth = calendar.get(Calendar.MONTH) + 1;
            currentDay = calendar.get(Calendar.DAY_OF_MONTH);
            currentHour = calendar.get(Calendar.HOUR_OF_DAY);
            calendar.get(Calendar.DAY_OF_WEEK);
            calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

            // today* hold month and day with a leading zero below 10, the form the builders
            // compare against.
            todayYear = Integer.toString(currentYear);
            todayMonth = (currentMonth < 10) ? "0" + Integer.toString(currentMonth) : Integer.toString(currentMonth);
            todayDay = ( currentDay < 10) ? "0" + Integer.toString(currentDay) : Integer.toString(currentDay);

            // ---用語/string-array---
            weekDayNames = getResources().getStringArray(R.array.pedometer_array_day_of_week);
            hourLabels = getResources().getStringArray(R.array.pedometer_array_hour_of_day);
            getResources().getStringArray(R.array.pedometer_array_day_of_month);
            getResources().getStringArray(R.array.pedometer_array_month_of_year);

            prevYear = Integer.toString(currentYear);
            prevMonth = Integer.toString(currentMonth);
            prevDay = Integer.toString(currentDay);
            nextYear = Integer.toString(2030);
            nextMonth = Integer.toString(12);
            nextDay = Integer.toString(31);

            // ---矢印ボタン---
            dayLeftButton = (ImageButton) findViewById(R.id.day_leftarrow_btn);
            dayRightButton = (ImageButton) findViewById(R.id.day_rightarrow_btn);
            weekLeftButton = (ImageButton) findViewById(R.id.week_leftarrow_btn);
            weekRightButton = (ImageButton) findViewById(R.id.week_rightarrow_btn);
            monthLeftButton = (ImageButton) findViewById(R.id.month_leftarrow_btn);
            monthRightButton = (ImageButton) findViewById(R.id.month_rightarrow_btn);
            yearLeftButton = (ImageButton) findViewById(R.id.year_leftarrow_btn);
            yearRightButton = (ImageButton) findViewById(R.id.year_rightarrow_btn);

            // ---クリック---
            dayLeftButton.setOnClickListener(this);
            dayRightButton.setOnClickListener(this);
            weekLeftButton.setOnClickListener(this);
            weekRightButton.setOnClickListener(this);
            monthLeftButton.setOnClickListener(this);
            monthRightButton.setOnClickListener(this);
            yearLeftButton.setOnClickListener(this);
            yearRightButton.setOnClickListener(this);

            View btn = (View) this.findViewById(R.id.btnBack);
            btn.setOnClickListener(this);

            loadTodayTotals();
            // The first chart is today's hourly chart, its window placed around the current hour.
            showDayChart(todayYear, todayMonth, todayDay, currentHour);
        } else {
            // Without a launching intent the activity closes at once.
            finish();
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    // 画面スワイプ
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        try {
            // ---フリックのY縦軸範囲----
            if (Math.abs(e1.getY() - e2.getY()) > 250) {
                return false;
            }

            // Swipe to the left: show the next period
            if ((e1.getX() - e2.getX()) > FLIP_DISTANCE
                    && Math.abs(velocityX) > 200) {
                switch (currentTab) {
                    case TAB_DAY:
                        if (dayRightButton.isEnabled()) {
                            showDayChart(nextYear, nextMonth, nextDay, 1);
                        }
                        break;
                    case TAB_WEEK:
                        if (weekRightButton.isEnabled()) {
                            showWeekChart(nextYear, nextMonth, nextDay);
                        }
                        break;
                    case TAB_MONTH:
                        if (monthRightButton.isEnabled()) {
                            showMonthChart(nextYear, nextMonth, nextDay);
                        }
                        break;
                    case TAB_YEAR:
                        if (yearRightButton.isEnabled()) {
                            showYearChart(nextYear, nextMonth);
                        }
                        break;
                }
            } else if ((e2.getX() - e1.getX()) > FLIP_DISTANCE
                    && Math.abs(velocityX) > 200) {
                // Swipe to the right: show the previous period
                switch (currentTab) {
                    case TAB_DAY:
                        if (dayLeftButton.isEnabled()) {
                            showDayChart(prevYear, prevMonth, prevDay, 25);
                        }
                        break;
                    case TAB_WEEK:
                        if (weekLeftButton.isEnabled()) {
                            showWeekChart(prevYear, prevMonth,
                                    prevDay);
                        }
                        break;
                    case TAB_MONTH:
                        if (monthLeftButton.isEnabled()) {
                            showMonthChart(prevYear, prevMonth, prevDay);
                        }
                        break;
                    case TAB_YEAR:
                        if (yearLeftButton.isEnabled()) {
                            showYearChart(prevYear, prevMonth);
                        }
                        break;
                }
            }
        } catch (Exception e) {
        }
        // Every gesture that passes the vertical check is reported as handled, whether or not a
        // chart changed.
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public void onStop() {
        // Cancels the open popup so it does not stay on screen after the activity is hidden.
        if(currentToast != null) {
            currentToast.cancel();
            currentToast = null;
        }
        super.onStop();
    }

    @Override
    public void onTabChanged(String arg0) {
        if (arg0.equals(TAB_TITLE_DAY)) {
            currentTab = TAB_DAY;
            showDayChart(todayYear, todayMonth, todayDay, currentHour);
        } else if (arg0.equals(TAB_TITLE_WEEK)) {
            currentTab = TAB_WEEK;
            showWeekChart(todayYear, todayMonth, todayDay);
        } else if (arg0.equals(TAB_TITLE_MONTH)) {
            currentTab = TAB_MONTH;
            showMonthChart(todayYear, todayMonth, todayDay);
        } else if (arg0.equals(TAB_TITLE_YEAR)) {
            currentTab = TAB_YEAR;
            showYearChart(todayYear, todayMonth);
        }
    }

    @Override
    public boolean onTouch(View arg0, MotionEvent arg1) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The result is whatever the gesture detector reports; flings reach onFling through this
        // call.
        return gestureDetector.onTouchEvent(event);
    }
}
