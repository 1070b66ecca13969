/*
 * Runs MainActivity against a Headset that answers the app's frames over a link, with PhoneAudio's
 * TTS and output-mix shadows. Helpers wrap bodies into SYS and EQS frames, build a headset with a
 * given state, and open the screen. They then settle until every request sent so far has been
 * answered, and read views and drawables. Tests cover start-up requests and battery, pairing and
 * Bluetooth prompts, and preset choice by arrows and rotor. They also cover the speaker, bass,
 * cable and bone-conduction modes, volume, the functions page, store and firmware notices, TTS,
 * the daily step reset, exit and reclaiming the link. After each test the screen is destroyed and
 * Headset is reset.
 */
package com.gt.android.BTServiceS8;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.gt.android.BTServiceS8.host.AppInfoServer;
import com.gt.android.BTServiceS8.host.Headset;
import com.gt.android.BTServiceS8.host.PhoneAudio;
import com.gt.android.BTServiceS8.pedometer.PedometerMainActivity;
import com.gt.android.BTServiceS8.view.RotorView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** The main screen against the stand-in headset, as LoadingActivity opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhoneAudio.TtsEngine.class, PhoneAudio.OutputMix.class})
public class MainScreenTest {
    // The app's system preference file, opened with mode 0 (private). Tests seed it before opening
    // the screen and read what the screen stored.
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences sys = app.getSharedPreferences("SYS_Pref", 0);
    // Set by open(); tearDown closes it only when a test opened one.
    ActivityController<MainActivity> screen;
    // Raised by each settle() so that every round waits for a step count it has not seen before.
    int marker;

    @Before
    public void store() throws Exception {
        AppInfoServer.start();
    }

    @After
    public void tearDown() throws Exception {
        // Paused, stopped and destroyed in lifecycle order, and only then is Headset reset.
        if (screen != null) screen.pause().stop().destroy();
        Headset.reset();
    }

    // For example, sys("GBAT") gives "BEGINTYPE:SYSNAME:GBATBODY:END"; eqs uses the same layout
    // with type EQS.
    static String sys(String body) {
        return "BEGINTYPE:SYSNAME:" + body + "BODY:END";
    }

    static String eqs(String body) {
        return "BEGINTYPE:EQSNAME:" + body + "BODY:END";
    }

    /** A headset of this model with this state ("BAT 2", ...), on and linked. */
    static Headset headset(String model, String... state) {
        Headset headset = new Headset(model);
        // Each entry splits at spaces into key and value, so "S_EQ A2P:3" sets S_EQ to "A2P:3";
        // anything after a second space is dropped.
        for (String s : state) headset.set(s.split(" ")[0], s.split(" ")[1]);
        headset.connect();
        // Waiting for the link here means the screen finds the headset already linked when it
        // opens.
        headset.awaitLink();
        return headset;
    }

    MainActivity open(Intent intent) {
        // setup() runs create, start and resume and makes the screen visible; a null intent opens
        // it as a plain launch.
        screen = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return screen.get();
    }

    /** Opens the main screen and waits until the headset has answered all it was asked on start. */
    MainActivity main(Headset headset) {
        MainActivity main = open(null);
        settle(headset);
        return main;
    }

    /** Waits, past the screen's delayed requests, until the headset has answered everything sent. */
    void settle(Headset headset) {
        // Two seconds of main-looper time let the screen's delayed requests go out first.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The step count is set to a new marker and asked for last. Once the pedometer preference
        // shows the marker, the headset has answered that request; the second settle, for example,
        // waits for 2.
        headset.set("CNT", String.valueOf(++marker));
        new BTServiceReceiver().sendCommand(app, "com.gt.android.BTServiceS8.Pedometer", "GCNT");
        Headset.await(() -> app.getSharedPreferences("Pedometer_Pref", 0).getInt("preference_pedometer_cnt", 0) == marker);
    }

    static String text(MainActivity main, int id) {
        return String.valueOf(((TextView) main.findViewById(id)).getText());
    }

    // The resource id the ImageView's drawable was created from.
    static int drawn(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    // Zeroing lastClickTime before each click lets repeated clicks through. A bare performClick,
    // as at the second arrow press below, still meets the guard.
    static void click(MainActivity main, int... ids) {
        for (int id : ids) {
            main.lastClickTime = 0; // past the 2.3 s guard
            main.findViewById(id).performClick();
        }
    }

    static int shown(MainActivity main, int id) {
        return main.findViewById(id).getVisibility();
    }

    @Test
    public void startUpShowsTheModelAndReportedBatteryAndAsksTheHeadset() {
        Headset headset = headset("GBH-S880", "BAT 5");
        MainActivity main = main(headset);

        assertEquals("GBH-S880", text(main, R.id.txt_model_name));
        View battery = main.findViewById(R.id.icn_bat_main);
        assertEquals(View.VISIBLE, battery.getVisibility());
        // Level 5 shows drawable bat_4, because the picture index is the level minus one; below,
        // level 1 gives bat_0 and level 3 gives bat_2.
        assertEquals("Battery 5 of 5", battery.getContentDescription());
        assertEquals(R.drawable.main_title_bat_4, drawn(battery));
        assertEquals(R.drawable.img_bt_connect, drawn(main.findViewById(R.id.icn_bt_main)));
        // containsAll, so the order of the start-up requests and any extra frames do not matter.
        assertTrue(headset.frames().containsAll(Arrays.asList(sys("SMOD:0"), eqs("G_EQ"), sys("GVOL"), sys("GBAT"),
            sys("GEQM"), sys("GDAT"))));
        // This model has none of these controls but does have bass mode and the health entry.
        for (int id : new int[] {R.id.imgBtn_speeakermode, R.id.imgBtn_bassenhance, R.id.imgBtn_3dsurround,
                R.id.checkbox_mmcx, R.id.checkbox_bone, R.id.function_spp, R.id.function_walkieTalkie}) {
            assertEquals(View.GONE, shown(main, id));
        }
        assertEquals(View.VISIBLE, shown(main, R.id.imgBtn_bassmode));
        assertEquals(View.VISIBLE, shown(main, R.id.function_mobihealth));
        // Headset.stopped records stopped services; the first one on start-up is the floating
        // icon.
        assertEquals(FloatingMobifrenService.class.getName(), Headset.stopped.get(0).getComponent().getClassName());
    }

    @Test
    public void lowBatteryBlinksUntilTheHeadsetReportsMore() {
        Headset headset = headset("GBH-S880", "BAT 1");
        MainActivity main = main(headset);
        View battery = main.findViewById(R.id.icn_bat_main);
        // At level 1 the lowest picture is shown and an animation runs. A report of 3 changes the
        // picture and clears the animation.
        assertEquals(R.drawable.main_title_bat_0, drawn(battery));
        assertNotNull(battery.getAnimation());

        headset.send("SYS", "GBAT:3");
        // The report arrives over the link, so the test polls until the description changes.
        Headset.await(() -> "Battery 3 of 5".equals(battery.getContentDescription()));
        assertEquals(R.drawable.main_title_bat_2, drawn(battery));
        assertNull(battery.getAnimation());
    }

    @Test
    public void withoutTheHeadsetTheProfileCheckAndEveryHeadsetControlAskToPair() {
        new Headset("GBH-S880"); // paired, off
        MainActivity main = open(null);
        // With the headset off, the pairing error dialog is up once two seconds have passed.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(main.getString(R.string.pairing_error_title), shadowOf(dialog()).getTitle());
        assertEquals(R.drawable.img_bt_not_connect, drawn(main.findViewById(R.id.icn_bt_main)));
        // Its positive button opens Bluetooth settings and starts discovery.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());

        // Each headset control only shows a dialog: the stored preset stays 0 and no screen is
        // started.
        for (int id : new int[] {R.id.eq_next, R.id.imgBtnMedia_VolumeUp, R.id.gopreset}) {
            click(main, id);
            assertTrue(dialog().isShowing());
            dialog().dismiss();
        }
        assertEquals(0, sys.getInt("preference_a2dp_eq", 0));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void bluetoothOffOpensBluetoothSettings() {
        // With Bluetooth off the toast shows at once, while Bluetooth settings open only after 1.5
        // s.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        open(null);
        assertEquals(app.getString(R.string.bluetoothDisabled), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void arrowsSelectThePresetOfTheModelOnceIn2Point3Seconds() {
        Headset headset = headset("GBH-S880");
        MainActivity main = main(headset);
        // From preset 0 the next arrow sends A2P:1 and stores 1. The name, info and wave picture
        // come from index 1 of the model's normal tables.
        click(main, R.id.eq_next);
        headset.awaitFrame(eqs("S_EQ:A2P:1"));
        assertEquals(1, sys.getInt("preference_a2dp_eq", 0));
        assertEquals(main.getResources().getStringArray(R.array.eq_name)[1], text(main, R.id.EQName));
        assertEquals(main.getResources().getStringArray(R.array.eq_info_880_normal)[1], text(main, R.id.EQInfo));
        assertEquals(main.getResources().obtainTypedArray(R.array.eq_modewave_880_normal).getResourceId(1, 0),
            drawn(main.findViewById(R.id.radiusMode)));

        main.findViewById(R.id.eq_next).performClick(); // within 2.3 s
        assertEquals(app.getString(R.string.try_again), ShadowToast.getTextOfLatestToast());
        assertEquals(1, sys.getInt("preference_a2dp_eq", 0));
        // Pressing back twice from 1 wraps past 0 to 6, the last of the seven presets.
        click(main, R.id.eq_priv, R.id.eq_priv);
        headset.awaitFrame(eqs("S_EQ:A2P:6"));
    }

    static RotorView rotor(MainActivity main) {
        return (RotorView) ((ViewGroup) main.findViewById(R.id.llEQ)).getChildAt(0);
    }

    /** A finger on the rotor's rim at 12 o'clock goes round clockwise by this angle and lifts. */
    static void turn(RotorView rotor, int degrees) {
        long t = SystemClock.uptimeMillis();
        // c is half the width and serves for both axes, so the finger moves on a circle 0.9 c from
        // the centre.
        float c = rotor.getWidth() / 2f;
        // Angles go 0, 30, 60 and so on, capped at degrees. For 150 that is a DOWN at 0 and MOVEs
        // up to 150; for 0 it is a DOWN and then a single MOVE at 0 before stopping.
        for (int a = 0, action = MotionEvent.ACTION_DOWN; ; a = Math.min(a + 30, degrees), action = MotionEvent.ACTION_MOVE) {
            double r = Math.toRadians(a);
            // x = c + 0.9c·sin a and y = c − 0.9c·cos a put 0° at the top and 90° at the right,
            // since y grows downwards. Each event is stamped a milliseconds after t.
            rotor.dispatchTouchEvent(MotionEvent.obtain(t, t + a, action, c + (float) (0.9 * c * Math.sin(r)),
                c - (float) (0.9 * c * Math.cos(r)), 0));
            if (a == degrees && action == MotionEvent.ACTION_MOVE) break;
        }
        // The lift comes 400 ms after touch-down.
        rotor.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, c, 0.1f * c, 0));
    }

    static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        // A tap at the view's centre, with down and up 50 ms apart.
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void turningTheRotorSelectsThePresetWhereItStops() {
        Headset headset = headset("GBH-S880");
        MainActivity main = main(headset);
        turn(rotor(main), 150); // 7 presets: 25 to 74 degrees per slot, 150 is slot 3
        headset.awaitFrame(eqs("S_EQ:A2P:3"));
        assertEquals(3, sys.getInt("preference_a2dp_eq", 0));
        assertEquals(main.getResources().getStringArray(R.array.eq_info_880_normal)[3], text(main, R.id.EQInfo));
        // Once the finger lifts, the outer wheel is hidden and a 15 ms vibration is the last one
        // recorded.
        assertEquals(View.GONE, shown(main, R.id.ivwheelouter));
        assertEquals(15, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void speakerModeFixesTheRotorUntilSwitchedOff() {
        // Speaker mode is reported on, so the rotor is locked and the arrows are hidden. A turn
        // sends nothing, and an arrow press only brings the speaker-mode error dialog.
        Headset headset = headset("GBH-S730", "SSPK 1");
        MainActivity main = main(headset);
        RotorView rotor = rotor(main);
        assertTrue(main.findViewById(R.id.imgBtn_speeakermode).isSelected());
        assertFalse(rotor.getRotatable());
        assertEquals(R.drawable.img_speaker_mode_8, drawn(main.findViewById(R.id.radiusMode)));
        assertEquals(View.INVISIBLE, shown(main, R.id.eq_next));
        turn(rotor, 150);
        click(main, R.id.eq_next);
        assertEquals(main.getString(R.string.speakermode_error_title), shadowOf(dialog()).getTitle());

        // Switching speaker mode off sends SSPK:0 and unlocks the rotor; no preset frame went out
        // at any point in the test.
        click(main, R.id.imgBtn_speeakermode);
        headset.awaitFrame(sys("SSPK:0"));
        assertTrue(rotor.getRotatable());
        assertEquals(View.VISIBLE, shown(main, R.id.eq_next));
        assertFalse(headset.frames().toString().contains("S_EQ"));
    }

    @Test
    public void userEqSlotSendsTheStoredBankAndFixedSpeakerOnlyExplains() {
        // The user bank is stored per model. With the headset on preset 3 the next arrow reaches
        // 4, which sends that bank as SBNK:12 and shows the preset editor button.
        sys.edit().putLong("preference_usereq_selected_MFB-H7100", 12).commit();
        Headset headset = headset("MFB-H7100", "S_EQ A2P:3");
        MainActivity main = main(headset);
        assertEquals(View.GONE, shown(main, R.id.gopreset));
        click(main, R.id.eq_next);
        headset.awaitFrame(eqs("S_EQ:A2P:4"));
        assertTrue(headset.frames().contains(sys("SBNK:12")));
        assertEquals(View.VISIBLE, shown(main, R.id.gopreset));
        click(main, R.id.gopreset);
        assertEquals(PresetActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // On this model speaker mode cannot change: the button only explains, and the preference
        // stays off.
        click(main, R.id.imgBtn_speeakermode);
        assertEquals(main.getString(R.string.unchangablespeaker), shadowOf(dialog()).getMessage());
        assertFalse(sys.getBoolean("preference_sys_speakermode", false));
    }

    @Test
    public void museOnTheOtherCableTogglesUserEqAtTheRotorCentre() {
        // For this model on the other cable, the bank key ends in _MMCX.
        sys.edit().putLong("preference_usereq_selected_Seiren Muse_MMCX", 7).commit();
        Headset headset = headset("Seiren Muse");
        MainActivity main = main(headset);
        assertEquals(View.VISIBLE, shown(main, R.id.checkbox_mmcx));
        // Ticking the cable box sends SMCX:1 and shows a dialog that closes itself within 3 s.
        // User EQ is left off, with a flat wave and the editor button disabled.
        click(main, R.id.checkbox_mmcx);
        headset.awaitFrame(sys("SMCX:1"));
        assertTrue(dialog().isShowing());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(dialog().isShowing());
        assertEquals(R.drawable.img_music_modewave_flet, drawn(main.findViewById(R.id.radiusMode)));
        assertEquals("OFF", text(main, R.id.MmcxUserEQState));
        assertFalse(main.findViewById(R.id.gopreset).isEnabled());

        // A tap at the rotor's centre turns user EQ on: the stored bank 7 is sent, the preference
        // set, and the user wave and editor button shown.
        tap(rotor(main));
        headset.awaitFrame(sys("SBNK:7"));
        assertTrue(sys.getBoolean("preference_mmcx_usereq", false));
        assertEquals("ON", text(main, R.id.MmcxUserEQState));
        assertEquals(R.drawable.img_music_modewave_user, drawn(main.findViewById(R.id.radiusMode)));
        assertTrue(main.findViewById(R.id.gopreset).isEnabled());
    }

    @Test
    public void museOnTheOtherCableTicksItsBoxFromTheHeadsetAndOnReturn() {
        // A cable state of 1 from the headset ticks the box and shows the flat wave.
        Headset headset = headset("Seiren Muse", "SMCX 1");
        MainActivity main = main(headset);
        CheckBox mmcx = main.findViewById(R.id.checkbox_mmcx);
        assertTrue(mmcx.isChecked());
        assertEquals(R.drawable.img_music_modewave_flet, drawn(main.findViewById(R.id.radiusMode)));
        click(main, R.id.checkbox_mmcx);
        headset.awaitFrame(sys("SMCX:0"));

        // the cable changed while the screen was away: the box shows it on return
        screen.pause().stop();
        // Both the headset state and the preference change while the screen is stopped.
        headset.set("SMCX", "1");
        sys.edit().putBoolean("preference_mmcx_use_other", true).commit();
        screen.restart().start().resume();
        assertTrue(mmcx.isChecked());
    }

    @Test
    public void bassModeFollowsTheHeadsetAndSwitchesThePresetTable() {
        // Bass mode 1 with preset 2 reads the bass table. Turning bass off sends SEQM:0 and then
        // the preset frame with 0, so the preset drops to 0 and the normal table is used.
        Headset headset = headset("GBH-S880", "SEQM 1", "S_EQ A2P:2");
        MainActivity main = main(headset);
        View bass = main.findViewById(R.id.imgBtn_bassmode);
        assertTrue(bass.isSelected());
        assertEquals(main.getResources().getStringArray(R.array.eq_info_880_bass)[2], text(main, R.id.EQInfo));
        click(main, R.id.imgBtn_bassmode);
        headset.awaitFrame(eqs("S_EQ:A2P:0"));
        List<String> frames = headset.frames();
        assertEquals(sys("SEQM:0"), frames.get(frames.size() - 2));
        assertFalse(bass.isSelected());
        assertEquals(main.getString(R.string.accessibiliy_normal_eq), bass.getContentDescription());
        assertEquals(main.getResources().getStringArray(R.array.eq_info_880_normal)[0], text(main, R.id.EQInfo));
    }

    @Test
    public void flexWaveShowsItsEffectsAndBoneConduction() {
        // Bass enhance reported on selects its button; this model hides the bass, speaker and
        // cable controls.
        Headset headset = headset("Flex Wave", "SBSE 1");
        MainActivity main = main(headset);
        View enhance = main.findViewById(R.id.imgBtn_bassenhance);
        View surround = main.findViewById(R.id.imgBtn_3dsurround);
        assertTrue(enhance.isSelected());
        assertEquals("Bass enhance on", enhance.getContentDescription());
        assertFalse(surround.isSelected());
        for (int id : new int[] {R.id.imgBtn_bassmode, R.id.imgBtn_speeakermode, R.id.checkbox_mmcx}) {
            assertEquals(View.GONE, shown(main, id));
        }
        // The 3D surround button sends S3DS:1 and updates its state and description.
        click(main, R.id.imgBtn_3dsurround);
        headset.awaitFrame(sys("S3DS:1"));
        assertTrue(surround.isSelected());
        assertEquals("3D surround on", surround.getContentDescription());

        // Bone conduction uses the same SMCX:1 frame as the cable box. It hides the arrows,
        // effects and rotor, takes the info from its own table, and shows a dialog that closes
        // within 3 s.
        click(main, R.id.checkbox_bone);
        headset.awaitFrame(sys("SMCX:1"));
        for (int id : new int[] {R.id.eq_priv, R.id.eq_next, R.id.imgBtn_bassenhance, R.id.imgBtn_3dsurround}) {
            assertEquals(View.INVISIBLE, shown(main, id));
        }
        assertEquals(View.INVISIBLE, rotor(main).getVisibility());
        assertEquals(main.getResources().getStringArray(R.array.eq_info_bc8100)[0], text(main, R.id.EQInfo));
        assertTrue(dialog().isShowing());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(dialog().isShowing());
    }

    @Test
    public void volumeOverlayButtonsAndBarSetTheHeadsetVolumeAndFollowIt() {
        Headset headset = headset("GBH-S880", "SVOL 8");
        MainActivity main = main(headset);
        SeekBar bar = main.findViewById(R.id.seekBar_media_volume);
        // The reported volume 8 sets the bar before any overlay is opened.
        assertEquals(8, bar.getProgress());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The overlay, once opened, hides itself after 5 s and brings the model name back.
        click(main, R.id.imgBtnOpenVol);
        assertEquals(View.VISIBLE, shown(main, R.id.seekbarlayout));
        assertEquals(View.GONE, shown(main, R.id.txt_model_name));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.INVISIBLE, shown(main, R.id.seekbarlayout));
        assertEquals(View.VISIBLE, shown(main, R.id.txt_model_name));

        // Volume up from 8 sends 9; moving the bar as the user to 12 sends 12.
        click(main, R.id.imgBtnMedia_VolumeUp);
        headset.awaitFrame(sys("SVOL:9"));
        main.onProgressChanged(bar, 12, true);
        headset.awaitFrame(sys("SVOL:12"));
        // Progress 0 reads back as 1, so the bar does not rest below 1.
        bar.setProgress(0);
        assertEquals(1, bar.getProgress());

        // a report 2 s after the last EQ or mode change also shows the bar; one right after only moves it
        ReflectionHelpers.setField(main, "lastSettingChangeTime", System.currentTimeMillis() - 2000);
        headset.send("SYS", "GVOL:6");
        Headset.await(() -> bar.getProgress() == 6);
        assertEquals(View.VISIBLE, shown(main, R.id.seekbarlayout));
        // The reported volume is also kept in the static savedVolume.
        assertEquals(6, MainActivity.savedVolume);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        // This arrow press comes just before the next report.
        click(main, R.id.eq_next);
        headset.send("SYS", "GVOL:5");
        Headset.await(() -> bar.getProgress() == 5);
        assertEquals(View.INVISIBLE, shown(main, R.id.seekbarlayout));
    }

    static void swipe(MainActivity main, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        // Three events at height 150 within 40 ms. Left to right shows the media page; right to
        // left shows the functions page.
        main.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 150, 0));
        main.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 150, 0));
        main.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 150, 0));
    }

    @Test
    public void functionsPageOpensByTabAndSwipeAndEachEntryOpensItsScreen() {
        Headset headset = headset("GBH-S880");
        MainActivity main = main(headset);
        ViewFlipper flipper = main.findViewById(R.id.view_flipper);
        click(main, R.id.indicator_functions);
        assertEquals(1, flipper.getDisplayedChild());
        assertTrue(main.findViewById(R.id.indicator_functions).isSelected());
        // Opening the functions page asks the headset for GMAE.
        headset.awaitFrame(sys("GMAE"));
        swipe(main, 50, 250);
        assertEquals(0, flipper.getDisplayedChild());
        assertTrue(main.findViewById(R.id.indicator_media).isSelected());
        swipe(main, 250, 50);
        assertEquals(1, flipper.getDisplayedChild());

        int[] ids = {R.id.function_bt, R.id.function_mobihealth, R.id.function_call, R.id.function_life,
            R.id.function_setting, R.id.function_manual, R.id.function_logo, R.id.musiclist};
        // A null entry expects the Bluetooth settings action instead of a screen class.
        Class<?>[] screens = {null, PedometerMainActivity.class, CallActivity.class, LifeActivity.class,
            SettingActivity.class, ManualActivity.class, LogoActivity.class, LibraryActivity.class};
        for (int i = 0; i < ids.length; i++) {
            click(main, ids[i]);
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(screens[i] == null ? Settings.ACTION_BLUETOOTH_SETTINGS : screens[i].getName(),
                screens[i] == null ? started.getAction() : started.getComponent().getClassName());
        }
        click(main, R.id.indicator_media);
        assertEquals(0, flipper.getDisplayedChild());
    }

    @Test
    public void newerAppInTheStoreIsOffered() {
        // The store lists 2.0 against the installed 1.0. The dialog appears later, so the test
        // polls for it, and its positive button opens the app's market page.
        AppInfoServer.publish(app.getPackageName(), "2.0");
        open(null);
        Headset.await(() -> dialog() != null && dialog().isShowing());
        assertTrue(shadowOf(dialog()).getMessage().toString().endsWith("Installed: 1.0\nLatest: 2.0\nUpdate now?"));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void firmwareNoticeShowsWhenTheHeadsetNeedsAnUpdateUntilTicked() {
        // The headset connects only while the screen is stopped, so it is found on restart. This
        // model reports needing an update; ticking the box and pressing OK stores that the notice
        // is not wanted.
        Headset headset = new Headset("Flex Wave"); // off while the screen first shows
        open(null);
        screen.pause().stop();
        headset.connect();
        headset.awaitLink();
        screen.restart().start().resume();
        settle(headset);
        assertTrue(sys.getBoolean("preference_sys_needupdate", false));
        CheckBox dontShow = dialog().findViewById(R.id.checkbox_update_info);
        dontShow.setChecked(true);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(sys.getBoolean("preference_sys_dialogbox", false));
    }

    @Test
    public void ttsEntryWaitsForTheEngineThenOpensTtsScreen() {
        // With ttsReady false, the entry first shows a checking dialog. 100 ms later the engine
        // has been tested, has found the language and has been shut down, so the next press opens
        // the TTS screen.
        MainActivity.ttsReady = false;
        MainActivity main = open(null);
        click(main, R.id.function_tts);
        assertEquals(main.getString(R.string.checking_tts), ((TextView) dialog().findViewById(R.id.message)).getText());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(MainActivity.ttsLanguageAvailable);
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
        click(main, R.id.function_tts);
        assertEquals(TTSActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "ko")
    public void ttsEntryOffersTheLanguageDataTheEngineLacks() {
        // Under the ko qualifier the engine lacks the language, and the dialog's OK button opens
        // the TTS engine's store page.
        MainActivity main = open(null);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(MainActivity.ttsLanguageAvailable);
        click(main, R.id.function_tts);
        assertEquals(main.getString(R.string.language_not_support), ((TextView) dialog().findViewById(R.id.message)).getText());
        dialog().findViewById(R.id.dialog_btn_ok).performClick();
        assertEquals("market://details?id=com.google.android.tts", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void firstStartOfADayZeroesTheStepCountAndSetsTheAlarm() {
        SharedPreferences pedometer = app.getSharedPreferences("Pedometer_Pref", 0);
        // The test seeds a saved day other than today, a count of 123 and a known last device.
        // Opening zeroes the count, marks the midnight reset and schedules one alarm.
        pedometer.edit().putString("preference_pedometer_last_saved_time", "20190520").putInt("preference_pedometer_cnt", 123).commit();
        sys.edit().putString("preference_sys_latest_device", "GBH-S880").commit();
        open(null);
        assertEquals(0, pedometer.getInt("preference_pedometer_cnt", -1));
        assertTrue(pedometer.getBoolean("preference_pedometer_reset_at_24_oclock", false));
        assertEquals(1, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
    }

    @Test
    public void backTwiceWithinTwoSecondsExitsAndTheNextStartOpensTheWalkieTalkieScreen() {
        MainActivity main = open(null);
        // The first press only shows the exit toast.
        main.onBackPressed();
        assertEquals(app.getString(R.string.main_exit_message), ShadowToast.getTextOfLatestToast());
        // Moving the last press 2.1 s back makes the next one a first press again. Only the third
        // press, within 2 s, finishes the screen and sets AppState.exitRequested.
        ReflectionHelpers.setField(main, "lastBackPressTime", System.currentTimeMillis() - 2100);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertTrue(AppState.exitRequested);
        screen.pause().stop().destroy();

        // The next open clears the exit request and, with the walkie-talkie preference on, starts
        // SPPActivity.
        sys.edit().putBoolean("preference_zello_onoff", true).commit();
        open(null);
        assertFalse(AppState.exitRequested);
        assertEquals(SPPActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void returningAfterAnotherAppHeldTheLinkTakesItBack() {
        Headset headset = headset("GBH-S880");
        // Another app's SppOff broadcast drops the link; opening the screen takes it back and
        // records the external link as off.
        app.sendBroadcast(new Intent("com.gt.android.BTService.SppOff")); // from the other app
        Headset.await(() -> !headset.isLinked());
        open(null);
        Headset.await(headset::isLinked);
        assertFalse(sys.getBoolean("preference_external_spp_onoff", true));
        // addressed to the app's own receiver, which an implicit broadcast would not reach
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (sent.getAction().equals("com.gt.android.BTService.SppOn")) assertEquals(app.getPackageName(), sent.getPackage());
        }
    }

    @Test
    public void creationAsksFlexWaveForBoneConductionAndDrawsTheSavedPreset() {
        sys.edit().putInt("preference_a2dp_eq", 2).commit();
        Headset headset = headset("Flex Wave");
        // Only create() runs, and creation alone asks this model for GMCX and draws the info of
        // saved preset 2 from its table.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        headset.awaitFrame(sys("GMCX"));
        assertEquals(main.getResources().getStringArray(R.array.eq_info_nb7100)[2], text(main, R.id.EQInfo));
    }
}
