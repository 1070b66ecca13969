/*
 * Exercises the SPP link between the app and the Headset object from the host package: connecting,
 * the command frames the app sends, the replies and events it turns into preferences, services and
 * broadcasts, and the loss of the link. Commands go out through BTServiceReceiver.sendCommand,
 * tagged with a screen's action, and the headset records each frame it receives. Replies arrive
 * asynchronously, so tests wait with Headset.await before reading state. Frames take the form
 * BEGINTYPE:<type>NAME:<body>BODY:END, built by sys() and pmt(), and tearDown resets the headset
 * after every test.
 */
package com.gt.android.BTServiceS8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;

import com.gt.android.BTServiceS8.host.Headset;
import com.gt.android.BTServiceS8.pedometer.PedometerUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The SPP link to the stand-in headset: connect, commands out, replies and events in, loss. */
@RunWith(RobolectricTestRunner.class)
public class HeadsetLinkTest {
    /**
     * The main screen's action, passed to sendCommand for requests whose replies the main screen
     * uses.
     */
    static final String MAIN = "com.gt.android.BTServiceS8.MainMenu";
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences sys = app.getSharedPreferences("SYS_Pref", 0);
    /**
     * Holds the pedometer link state, status and step count that the PMT replies write.
     */
    final SharedPreferences pedometer = app.getSharedPreferences("Pedometer_Pref", 0);

    /**
     * Wraps a body in the SYS frame type; for example, "GBAT" becomes
     * BEGINTYPE:SYSNAME:GBATBODY:END.
     */
    static String sys(String body) {
        return "BEGINTYPE:SYSNAME:" + body + "BODY:END";
    }

    /**
     * Same wrapping with the PMT type, used for pedometer commands.
     */
    static String pmt(String body) {
        return "BEGINTYPE:PMTNAME:" + body + "BODY:END";
    }

    /**
     * Returns the short class names of every service started so far, in start order, so tests can
     * compare the last few.
     */
    static List<String> started() {
        List<String> names = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            names.add(intent.getComponent().getShortClassName());
        }
        return names;
    }

    /**
     * True if any broadcast so far carried the action; neither order nor count is checked.
     */
    static boolean broadcast(String action) {
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) return true;
        }
        return false;
    }

    @After
    public void tearDown() throws Exception {
        Headset.reset();
    }

    @Test
    public void connectOpensTheLinkInForegroundSendsTheInitSetAndMarksConnected() {
        Headset headset = Headset.connect("GBH-S880");
        // GSTA is the last frame of the connect sequence, so once it arrives the whole sequence
        // has been sent.
        headset.awaitFrame(pmt("GSTA"));
        Headset.await(() -> pedometer.getBoolean("preference_pedometer_connect_state", false));

        // HEADSET and A2DP connected each ask for the battery; ACL connect sends the init set
        assertEquals(Arrays.asList(sys("GBAT"), sys("GBAT"), sys("SINI"), sys("SRVL:0"), pmt("GSTA")), headset.frames());
        // The connected address, model name and battery level are all filled from the link as it
        // comes up.
        assertEquals(Headset.ADDRESS, ((MyApplication) app).getConnectedAddress());
        assertEquals("GBH-S880", sys.getString("preference_sys_latest_device", null));
        assertEquals(4, sys.getInt("preference_sys_bat", 0));
        // The GSTA reply marks the pedometer stopped, and exactly one notification is posted.
        assertEquals("stop", pedometer.getString("preference_pedometer_status", null));
        assertTrue(broadcast("com.gt.android.BTServiceS8.Connected"));
        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void legacyModelGetsEachSettingOnConnect() {
        // These two settings are stored before connecting so that the legacy per-setting frames
        // carry stored values.
        sys.edit().putBoolean("preference_hotcall_onoff", true).putBoolean("preference_tts_auto", false).commit();
        Headset headset = Headset.connect("GBH-S850");
        headset.awaitFrame(pmt("GSTA"));

        List<String> frames = headset.frames();
        // Only the last ten frames are compared, because frames sent before the per-setting
        // sequence are outside this check.
        assertEquals(Arrays.asList(sys("VREG:0"), sys("TCID:1"), sys("SRVL:0"), sys("SHOT:1"), sys("SLOS:1"), sys("SLST:0"),
            sys("SHLM:0"), sys("STIM:1"), sys("TMOD:1"), pmt("GSTA")), frames.subList(frames.size() - 10, frames.size()));
    }

    @Test
    public void repliesBecomeThePreferencesTheScreensRead() {
        Headset headset = Headset.connect("Flex Wave");
        // Each entry pairs a headset key with the value it returns.
        String[] state = {"BAT 2", "SVOL 11", "DAT Dec 15 2017", "SVIB 1:2", "MIC 1", "SEQM 1", "SSPK 1", "SBSE 1", "S3DS 0",
            "SMCX 1", "S_EQ A2P:5", "SLBA 1", "SSWP 0", "SAVR 1", "SPTT 1", "STA 1", "CNT 1234"};
        // Splitting at the first space only keeps values that contain spaces, such as the date,
        // whole.
        for (String s : state) headset.set(s.split(" ", 2)[0], s.split(" ", 2)[1]);
        BTServiceReceiver receiver = new BTServiceReceiver();
        // Each getter goes out as its own command. The replies update the preferences
        // asynchronously, so the test waits on the pedometer status before reading any of them.
        for (String get : "GBAT GVOL GDAT GMAE GEQM GSPK GB3D GMCX GINI GPTT".split(" ")) receiver.sendCommand(app, MAIN, get);
        receiver.sendCommand(app, "com.gt.android.BTServiceS8.EQmain", "G_EQ");
        receiver.sendCommand(app, "com.gt.android.BTServiceS8.Pedometer", "GCNT");
        receiver.sendCommand(app, "com.gt.android.BTServiceS8.Pedometer", "GSTA");
        Headset.await(() -> "start".equals(pedometer.getString("preference_pedometer_status", null)));

        assertEquals(2, sys.getInt("preference_sys_bat", 0));
        assertEquals(11, sys.getInt("preference_sys_volume", 0));
        assertEquals("Dec 15 2017", sys.getString("preference_sys_firmwareVersion", null));
        // One SVIB reply fills two preferences: "1:2" gives vibration 1 and level 2.
        assertEquals(1, sys.getInt("preference_sys_vibration", 0));
        assertEquals(2, sys.getInt("preference_sys_vibration_level", 0));
        assertEquals(1, sys.getInt("preference_sys_mic", 0));
        assertEquals(1, sys.getInt("preference_sys_firmwareEqMode", 0));
        assertTrue(sys.getBoolean("preference_sys_speakermode", false));
        assertTrue(sys.getBoolean("preference_sys_bassenhance", false));
        assertFalse(sys.getBoolean("preference_sys_3dsurround", true));
        assertTrue(sys.getBoolean("preference_bone_conduction", false)); // Flex Wave: GMCX is bone conduction
        assertFalse(sys.contains("preference_mmcx_use_other"));
        // The A2P:5 reply is stored as index 5.
        assertEquals(5, sys.getInt("preference_a2dp_eq", 0));
        assertTrue(sys.getBoolean("preference_lowbat_alert_onoff", false));
        assertFalse(sys.getBoolean("preference_channel_swap_onoff", true));
        assertTrue(sys.getBoolean("preference_auto_voice_recognition", false));
        assertTrue(sys.getBoolean("preference_sys_pushtotalk", false));
        // in hour 00 the hour's record closes the day with this count and the new day starts at 0
        boolean midnight = new java.text.SimpleDateFormat("HH").format(new java.util.Date()).equals("00");
        assertEquals(midnight ? 0 : 1234, pedometer.getInt("preference_pedometer_cnt", 0));

        // resetPending is raised before RSET and cleared once the reset is handled, which is what
        // the wait watches; the headset's count then reads "0".
        PedometerUtil.resetPending = true;
        receiver.sendCommand(app, "com.gt.android.BTServiceS8.Pedometer", "RSET");
        Headset.await(() -> !PedometerUtil.resetPending);
        assertEquals("0", headset.get("CNT"));
    }

    @Test
    public void mainScreenShowsTheBatteryAndItsEqButtonReachesTheHeadset() {
        // The headset is built and given its battery level before connecting, so the first GBAT
        // reply already carries 2.
        Headset headset = new Headset("GBH-S880");
        headset.set("BAT", "2");
        headset.connect();
        headset.awaitLink();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Two seconds of main-looper time let the main screen's delayed work run before the
        // battery view is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View battery = main.findViewById(R.id.icn_bat_main);
        // the profile check may show the stored level before the headset's answer arrives
        Headset.await(() -> battery.getVisibility() == View.VISIBLE
                && "Battery 2 of 5".equals(battery.getContentDescription()));

        // The next-EQ button sends the following mode, A2P:1 here, which shows up both as a frame
        // and in the headset's state.
        main.findViewById(R.id.eq_next).performClick();
        headset.awaitFrame("BEGINTYPE:EQSNAME:S_EQ:A2P:1BODY:END");
        assertEquals("A2P:1", headset.get("S_EQ"));
    }

    @Test
    public void premiumBankIsUploadedAfterSelectingBankZero() {
        Headset headset = Headset.connect("Flex Wave");
        ((MyApplication) app).setPremiumBank(EqualizerPresets.createEqualizer("Flex Wave", false));
        new BTServiceReceiver().sendCommand(app, MAIN, "SBNK:0");
        // SQLT:5:70 is the last frame of the upload, so waiting for it waits for the whole upload.
        headset.awaitFrame(sys("SQLT:5:70"));

        List<String> frames = headset.frames();
        // After SBNK:0, each of the five bands sends SFNG with its index and two values, then SQLT
        // with its index and one value, alternating.
        assertEquals(Arrays.asList(sys("SBNK:0"), sys("SFNG:1:5000:25"), sys("SQLT:1:100"), sys("SFNG:2:650:15"),
            sys("SQLT:2:100"), sys("SFNG:3:380:50"), sys("SQLT:3:50"), sys("SFNG:4:2500:0"), sys("SQLT:4:70"),
            sys("SFNG:5:8000:0"), sys("SQLT:5:70")), frames.subList(frames.size() - 11, frames.size()));
    }

    @Test
    public void headsetEventsStartTheirServices() {
        Headset headset = Headset.connect("GBH-S880");
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        // Read before the events so the stored power-off time can be shown to be later.
        long before = System.currentTimeMillis();
        // POFF is raised last and writes a time. Waiting for that time relies on the events being
        // handled in order.
        for (String event : new String[] {"FIND", "TIME", "CALL:0:01012345678", "RREC", "POFF"}) headset.raise(event);
        Headset.await(() -> sys.getLong("preference_sys_poweroff_time", 0) != 0);

        List<String> started = started();
        // FIND, TIME and CALL each start one service, and nothing started after CALL, so these are
        // the last three.
        assertEquals(Arrays.asList(".FindPhoneSoundService", ".TimeTTSService", ".CallerTTSService"),
            started.subList(started.size() - 3, started.size()));
        List<Intent> intents = shadowOf(app).getAllStartedServices();
        Intent caller = intents.get(intents.size() - 1);
        assertEquals("01012345678", caller.getStringExtra("number"));
        // The call event's number goes into the number extra, with normal set to false.
        assertFalse(caller.getBooleanExtra("normal", true));
        // what CallStateListener restores from once the call is answered or over
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, sys.getInt("preference_caller_saved_mode", -1));
        assertTrue(sys.getBoolean("preference_caller_running", false));
        assertEquals("01012345678", sys.getString("preference_caller_number", null));
        // The recording event shows up as this broadcast.
        assertTrue(broadcast("com.gt.android.BTServiceS8.tts_recording"));
        assertTrue(sys.getLong("preference_sys_poweroff_time", 0) >= before);
    }

    @Test
    public void lostLinkMarksDisconnectedAndWarnsOfTheMissingHeadset() throws Exception {
        // The missing-headset warning is turned on before connecting, so a dropped link should
        // start the warning screen.
        sys.edit().putBoolean("preference_defence_missing_headset_onoff", true).commit();
        Headset headset = Headset.connect("GBH-S880");
        Headset.await(() -> pedometer.getBoolean("preference_pedometer_connect_state", false)); // the GSTA reply is in
        // The link drops with no POFF before it, so the loss counts as unexpected.
        headset.disconnect();
        Headset.await(() -> !sys.getBoolean("preference_sys_connected", true));
        // The warning activity starts only after the disconnect is handled, so the test waits for
        // it separately.
        Headset.await(() -> shadowOf(app).peekNextStartedActivity() != null);

        assertNull(((MyApplication) app).getConnectedAddress());
        assertTrue(broadcast("com.gt.android.BTServiceS8.btstate"));
        assertEquals(NoticeDefenceMissingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Losing the link also clears the pedometer link state.
        assertFalse(pedometer.getBoolean("preference_pedometer_connect_state", true));
    }

    @Test
    public void noWarningWhenTheHeadsetWasSwitchedOff() throws Exception {
        sys.edit().putBoolean("preference_defence_missing_headset_onoff", true).commit();
        Headset headset = Headset.connect("GBH-S880");
        // POFF records a power-off time. Waiting for it makes sure the event was handled before
        // the link drops.
        headset.raise("POFF");
        Headset.await(() -> sys.getLong("preference_sys_poweroff_time", 0) != 0);
        headset.disconnect();
        Headset.await(() -> ((MyApplication) app).getConnectedAddress() == null);

        // A drop that follows POFF starts no warning screen.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
