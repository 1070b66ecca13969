/*
 * Drives the pedometer's main screen and its settings screen against a connected Headset. The main
 * screen tests check that starting and stopping send STRT and STOP, update
 * preference_pedometer_status, and redraw count, distance, calories, goal percentage and walking
 * time from the headset's count. Other tests cover how walking time is restored from saved
 * preferences, the reset dialog's effect on records and count, and the toasts shown when there is
 * no link. The settings test types values through the input dialog and checks how weight, stride
 * and a goal in steps or kcal are stored and rounded.
 */
package com.gt.android.BTServiceS8.pedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gt.android.BTServiceS8.R;
import com.gt.android.BTServiceS8.host.Headset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The pedometer's main screen and its settings, against the stand-in headset. */
@RunWith(RobolectricTestRunner.class)
public class PedometerScreensTest extends PedometerTestBase {

    Activity main() {
        // Each call builds a fresh PedometerMainActivity, so it reads the preferences as they
        // stand at that moment.
        return Robolectric.buildActivity(PedometerMainActivity.class).setup().get();
    }

    @Test
    public void mainScreenShowsTheHeadsetsStepsAndStartsAndStopsCounting() {
        // A headset that is not counting, with a count of 0, against a saved status of "start":
        // the screen has to go by the headset, not by the preference.
        Headset headset = headset(false, 0);
        pedometer.edit().putString("preference_pedometer_aim_step", "1000").putString("preference_pedometer_status", "start").commit();
        Activity main = main(); // asks the headset whether it counts: it does not
        View start = main.findViewById(R.id.imagebutton_start);
        // The stopped text appears only after the headset's reply, so it is awaited rather than
        // asserted at once.
        Headset.await(() -> text(main, R.id.textview_walking_percent).equals(main.getString(R.string.pedometer_main_mobihealth_stop)));
        assertEquals(main.getText(R.string.accessibiliy_pedometer_state_off), start.getContentDescription());
        assertEquals("Goal 1000 steps", text(main, R.id.textview_aim_step));

        start.performClick();
        // Start sends STRT, stores "start" and sets the headset's STA to 1.
        headset.awaitFrame(pmt("STRT"));
        assertEquals("start", pedometer.getString("preference_pedometer_status", null));
        assertEquals("1", headset.get("STA"));
        // The button is disabled right after the click to block a second press, and is enabled
        // again within a second.
        assertFalse(start.isEnabled()); // for a second
        headset.walk(1200);
        idle(1000); // the screen asks for the count each second while counting
        Headset.await(() -> text(main, R.id.textview_count).equals("1200"));
        assertTrue(start.isEnabled());
        // 1200 steps × 70 cm = 0.84 km, and 1200 × 0.046 = 55 kcal. The percentage is 1200 / 1000
        // = 120%.
        assertEquals("0.84 km", text(main, R.id.textview_distance));
        assertEquals("55 kcal", text(main, R.id.textview_calorie));
        assertEquals("120% (Goal:1000)", text(main, R.id.textview_walking_percent));
        SeekBar progress = main.findViewById(R.id.progressBar1);
        assertEquals(1000, progress.getMax());
        // The bar's maximum is the goal, and its progress stops at that maximum when the count
        // passes the goal.
        assertEquals(1000, progress.getProgress());
        assertEquals(View.VISIBLE, main.findViewById(R.id.reachedView).getVisibility());
        idle(1000);
        // The walking icon shows after another second of counting.
        assertEquals(View.VISIBLE, main.findViewById(R.id.imageview_walking_icon).getVisibility());
        start.performClick();
        headset.awaitFrame(pmt("STOP"));
        assertEquals("0", headset.get("STA"));
        assertEquals("stop", pedometer.getString("preference_pedometer_status", null));
        assertEquals(main.getString(R.string.pedometer_main_mobihealth_stop), text(main, R.id.textview_walking_percent));
        // After STOP, the percentage text shows the stopped message in red instead of a
        // percentage.
        assertEquals(Color.RED, ((TextView) main.findViewById(R.id.textview_walking_percent)).getCurrentTextColor());

        // Each button must start its own screen, in the order paired with screens.
        int[] buttons = {R.id.button_textlist, R.id.button_chart, R.id.button_setting};
        Class<?>[] screens = {PedometerTextListActivity.class, PedometerChartActivity.class, PedometerSettingActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void walkingTimeRunsFromTheSavedStartAndRollsOverAtAHundredHours() {
        // A start time 3,725,000 ms back is 1 h 2 min 5 s, so the timer reads "01:02:0x"; only
        // that prefix is checked, in case a second passes.
        pedometer.edit().putString("preference_pedometer_status", "start")
            .putLong("preference_pedometer_start_time", System.currentTimeMillis() - 3725000).commit();
        Activity main = main();
        assertTrue(text(main, R.id.textview_walking_time), text(main, R.id.textview_walking_time).startsWith("01:02:0"));

        // 360,001,000 ms is 100 h and 1 s, one second past the limit, so the timer shows 00:00:00
        // and the stored walking time goes back to 0.
        pedometer.edit().putLong("preference_pedometer_start_time", System.currentTimeMillis() - 360001000L).commit();
        Activity late = main();
        assertEquals("00:00:00", text(late, R.id.textview_walking_time));
        assertEquals(0, pedometer.getLong("preference_pedometer_walking_time", -1));
    }

    @Test
    public void stoppedYesterdayWithAnHourWalkedTheNewDayStartsFromNoWalkingTime() {
        // An hour of walking time saved on yesterday, with the status "stop".
        pedometer.edit().putString("preference_pedometer_status", "stop").putLong("preference_pedometer_walking_time", 3600000)
            .putLong("preference_pedometer_start_time", System.currentTimeMillis() - 1000)
            .putString("preference_pedometer_last_saved_time", day(-1)).commit();
        // The last save was on an earlier day, so the hour saved then is not shown.
        assertEquals("00:00:00", text(main(), R.id.textview_walking_time));
    }

    @Test
    public void resetSendsRsetSavesTheHourAndZeroesTheCount() {
        // after a midnight the count's animation stands in for the walking time until a reset
        pedometer.edit().putBoolean("preference_pedometer_reset_at_24_oclock", true).commit();
        // A counting headset whose count is already 500.
        Headset headset = headset(true, 500);
        Activity main = main();
        Headset.await(() -> text(main, R.id.textview_count).equals("500"));
        View animation = main.findViewById(R.id.imageview_walking_animation);
        assertEquals(View.VISIBLE, animation.getVisibility());
        // While the after-midnight flag is set, the running animation replaces the walking-time
        // layout.
        assertTrue(((AnimationDrawable) animation.getBackground()).isRunning());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.walking_time_layout).getVisibility());

        main.findViewById(R.id.button_reset).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.reset_dialog_yes_button).performClick();
        assertTrue(PedometerUtil.resetPending); // no count is asked for until the headset acknowledges
        // The confirmed reset writes the current hour with the 500 steps, 0.35 km and 23 kcal,
        // flagged 1, and zeroes the count before the headset has answered.
        assertEquals("500,0.35,23,1", row("pedometer_hour", now("yyyyMMddHH")));
        assertEquals(0, pedometer.getInt("preference_pedometer_cnt", -1));
        assertEquals("0", text(main, R.id.textview_count));
        // RSET goes first; the GCNT that follows comes after the acknowledgement, which clears
        // resetPending. Once cleared, the walking-time layout returns and the animation hides.
        headset.awaitFrame(pmt("GCNT"));
        Headset.await(() -> !PedometerUtil.resetPending);
        assertEquals("0", headset.get("CNT"));
        assertTrue(headset.frames().contains(pmt("RSET")));
        assertEquals(View.VISIBLE, main.findViewById(R.id.walking_time_layout).getVisibility());
        assertEquals(View.INVISIBLE, animation.getVisibility());
    }

    @Test
    public void startOrResetWithoutTheLinkToastsWhy() {
        // With Bluetooth off, start shows the pairing error toast and nothing is sent.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Activity off = main();
        off.findViewById(R.id.imagebutton_start).performClick();
        assertEquals(off.getString(R.string.pairing_error_message), ShadowToast.getTextOfLatestToast());

        // the headset is there but the app's link is off: told so, and the A2DP check reaches SYS_Pref
        Headset headset = headset(false, 0);
        // The link is ended with the broadcast while the headset is still connected, which leads
        // to a different message.
        app.sendBroadcast(new Intent("com.gt.android.BTService.SppOff"));
        Headset.await(() -> !headset.isLinked());
        sys.edit().putBoolean("preference_a2dp_connected", false).commit();
        Activity main = main();
        main.findViewById(R.id.button_reset).performClick();
        // Without the link, reset opens no dialog.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(main.getString(R.string.spp_dialog_not_walkietalkie), ShadowToast.getTextOfLatestToast());
        // Checking the connection writes preference_a2dp_connected back to true in SYS_Pref.
        assertTrue(sys.getBoolean("preference_a2dp_connected", false));
        // With this preference on, start shows the other walkie-talkie message instead.
        sys.edit().putBoolean("preference_zello_onoff", true).commit();
        main.findViewById(R.id.imagebutton_start).performClick();
        assertEquals(main.getString(R.string.spp_dialog_in_walkietalkie), ShadowToast.getTextOfLatestToast());
    }

    void input(Activity settings, int field, String value) {
        // A touch-down on a value opens its input dialog; the typed value goes through the
        // dialog's save button, where it is checked.
        settings.findViewById(field).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_input)).setText(value);
        dialog.findViewById(R.id.input_dialog_save_button).performClick();
    }

    @Test
    public void settingsKeepWeightStrideAndAGoalInStepsOrKcal() {
        // A goal of 30000 steps is stored in advance, and the screen must show it and keep it as
        // it is.
        pedometer.edit().putString("preference_pedometer_aim_step", "30000").commit();
        Activity settings = Robolectric.buildActivity(PedometerSettingActivity.class).setup().get();
        assertEquals("65 kg", text(settings, R.id.textview_weight_value));
        assertEquals("70 cm", text(settings, R.id.textview_stride_value));
        assertEquals("30000 steps", text(settings, R.id.textview_step_value)); // the slider reaches 50000
        // Kilocalories grow with weight and steps: 30000 steps at 65 kg shows 1381, and 1381 ×
        // 80/65 ≈ 1699.7 is shown as 1699 at 80 kg.
        assertEquals("1381 kcal", text(settings, R.id.textview_calorie_value));
        assertEquals("30000", pedometer.getString("preference_pedometer_aim_step", null));

        input(settings, R.id.textview_weight_value, "80");
        assertEquals("80", pedometer.getString("preference_pedometer_weight", null));
        assertEquals("1699 kcal", text(settings, R.id.textview_calorie_value));
        // A weight of 5 is refused with a toast, and the stored 80 stays.
        input(settings, R.id.textview_weight_value, "5");
        assertEquals(settings.getString(R.string.pedometer_settings_wrong_weight), ShadowToast.getTextOfLatestToast());
        assertEquals("80", pedometer.getString("preference_pedometer_weight", null));
        input(settings, R.id.textview_stride_value, "75");
        assertEquals("75", pedometer.getString("preference_pedometer_stride", null));
        assertEquals("75 cm", text(settings, R.id.textview_stride_value));

        // 460 kcal at 80 kg is 8121 steps, kept in the slider's steps of 500
        input(settings, R.id.textview_calorie_value, "460");
        // A kcal goal is converted to steps and rounded down to the slider's steps of 500: 8121
        // becomes 8000, and 8000 steps shows as 453 kcal.
        assertEquals("8000", pedometer.getString("preference_pedometer_aim_step", null));
        assertEquals("8000 steps", text(settings, R.id.textview_step_value));
        assertEquals("453 kcal", text(settings, R.id.textview_calorie_value));
        // a goal typed again, or typed off the steps of 500, ends as the one shown
        input(settings, R.id.textview_calorie_value, "460");
        assertEquals("8000", pedometer.getString("preference_pedometer_aim_step", null));
        // 8250 is off the steps of 500 and is stored as 8000, the value the screen shows.
        input(settings, R.id.textview_step_value, "8250");
        assertEquals("8000", pedometer.getString("preference_pedometer_aim_step", null));
        assertEquals("8000 steps", text(settings, R.id.textview_step_value));
        input(settings, R.id.textview_calorie_value, "9999");
        // The allowed range at 80 kg runs from the kcal of 500 steps to that of 50000 steps, which
        // gives 28 and 2832, so 9999 is refused.
        assertEquals("Enter a calorie goal between 28 and 2832 kcal.", ShadowToast.getTextOfLatestToast());
        input(settings, R.id.textview_step_value, "50000");
        // 50000 is the slider's top and is stored unchanged.
        assertEquals("50000", pedometer.getString("preference_pedometer_aim_step", null));
    }
}
