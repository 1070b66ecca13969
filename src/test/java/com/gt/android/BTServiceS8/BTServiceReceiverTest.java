/*
 * Drives BTServiceReceiver through the broadcasts it handles under Robolectric. The checks cover
 * "SYS_Pref" and "Pedometer_Pref", the started services and alarms, and the frames the Headset
 * class records. Headset.connect links a headset, and pmt and sys from HeadsetLinkTest build the
 * expected frames. awaitFrame and Headset.await wait for asynchronous work. tearDown calls
 * Headset.reset after each test, so links and frames don't carry into the next.
 */
package com.gt.android.BTServiceS8;

import static com.gt.android.BTServiceS8.HeadsetLinkTest.pmt;
import static com.gt.android.BTServiceS8.HeadsetLinkTest.sys;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import com.gt.android.BTServiceS8.host.Headset;
import com.gt.android.BTServiceS8.pedometer.PedometerUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

/** BTServiceReceiver's jobs, each through its broadcast, against the stand-in headset. */
@RunWith(RobolectricTestRunner.class)
public class BTServiceReceiverTest {
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences sys = app.getSharedPreferences("SYS_Pref", 0);
    final SharedPreferences pedometer = app.getSharedPreferences("Pedometer_Pref", 0);

    /**
     * The broadcasts carry the device at Headset.ADDRESS as EXTRA_DEVICE, the same address the
     * test headset uses.
     */
    BluetoothDevice device() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Headset.ADDRESS);
    }

    /**
     * Counts how often one frame was recorded, to tell frames sent during the connect from later
     * ones.
     */
    int count(Headset headset, String frame) {
        return Collections.frequency(headset.frames(), frame);
    }

    @After
    public void tearDown() throws Exception {
        Headset.reset();
    }

    @Test
    public void commandsAreDroppedInWalkieTalkieModeOrWithoutAHeadset() {
        // The first command goes out with no headset connected. After connecting, the
        // walkie-talkie preference is turned on before the second. Both must be dropped: no
        // service starts, and the only two GBAT frames are the connect's.
        new BTServiceReceiver().sendCommand(app, HeadsetLinkTest.MAIN, "GBAT");
        Headset headset = Headset.connect("GBH-S880");
        headset.awaitFrame(pmt("GSTA"));
        int started = shadowOf(app).getAllStartedServices().size();
        sys.edit().putBoolean("preference_zello_onoff", true).commit();
        new BTServiceReceiver().sendCommand(app, HeadsetLinkTest.MAIN, "GBAT");

        assertEquals(started, shadowOf(app).getAllStartedServices().size());
        assertEquals(2, count(headset, sys("GBAT"))); // the two of the connect only
    }

    @Test
    public void a2dpDropWhileTheHeadsetStaysConnectedKeepsTheLink() {
        Headset headset = Headset.connect("GBH-S880");
        // The headset stays linked, so the A2DP disconnect broadcast must leave the connected flag
        // true.
        app.sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device())
            .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED));
        headset.awaitFrame(sys("----"));
        assertTrue(sys.getBoolean("preference_sys_connected", false));
    }

    @Test
    public void aclDisconnectClearsThePedometerLinkOnlyWhenNoProfileHoldsAHeadset() {
        // The headset is only paired, so an ACL disconnect must clear the pedometer link flag and
        // resetPending. It must also send the battery widget broadcast with -1 in EXTRA_TEXT. Once
        // the headset is connected, the same broadcast must leave the flag set.
        new Headset("GBH-S880"); // paired, not connected
        pedometer.edit().putBoolean("preference_pedometer_connect_state", true).commit();
        PedometerUtil.resetPending = true;
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device()));
        // Idling the main looper delivers the broadcast and runs any work it queued, so the
        // asserts see its result.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(pedometer.getBoolean("preference_pedometer_connect_state", true));
        assertFalse(PedometerUtil.resetPending);
        Intent widget = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.gt.android.BTServiceS8.appwidget.BATTERY_RECEIVED", widget.getAction());
        assertEquals(-1, widget.getIntExtra(Intent.EXTRA_TEXT, 0));

        Headset.connect("GBH-S880");
        Headset.await(() -> pedometer.getBoolean("preference_pedometer_connect_state", false));
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pedometer.getBoolean("preference_pedometer_connect_state", false));
    }

    @Test
    public void externalSppOffHandsTheLinkOverAndSppOnTakesItBack() {
        Headset headset = Headset.connect("GBH-S880");
        // SppOff must drop the link, set the external SPP flag, clear the connected flag and stop
        // BTConnectionService first. SppOn must clear the flag, relink, and read the battery level
        // 3 set on the headset.
        app.sendBroadcast(new Intent("com.gt.android.BTService.SppOff"));
        Headset.await(() -> !headset.isLinked());
        assertTrue(sys.getBoolean("preference_external_spp_onoff", false));
        assertFalse(sys.getBoolean("preference_sys_connected", true));
        assertEquals(BTConnectionService.class.getName(), Headset.stopped.get(0).getComponent().getClassName());

        headset.set("BAT", "3");
        app.sendBroadcast(new Intent("com.gt.android.BTService.SppOn"));
        Headset.await(() -> sys.getInt("preference_sys_bat", 0) == 3);
        assertFalse(sys.getBoolean("preference_external_spp_onoff", true));
        assertTrue(headset.isLinked());
    }

    @Test
    public void localeChangeSetsTheHeadsetLanguage() {
        Headset headset = Headset.connect("GBH-S880");
        // setQualifiers changes the locale the receiver sees: "ko" must send SLAN:0 and "en"
        // SLAN:1.
        RuntimeEnvironment.setQualifiers("ko");
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        headset.awaitFrame(sys("SLAN:0"));
        RuntimeEnvironment.setQualifiers("en");
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        headset.awaitFrame(sys("SLAN:1"));
    }

    @Test
    public void packageReplacedAsksForTheBattery() {
        Headset headset = Headset.connect("GBH-S880");
        // A battery value of 1 shows the broadcast caused a fresh read. The three GBAT frames are
        // the connect's two plus this one.
        headset.set("BAT", "1");
        // Robolectric keeps only the actions of a manifest filter, so the system's delivery is made explicit
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.gt.android.BTServiceS8"))
            .setClass(app, BTServiceReceiver.class));
        Headset.await(() -> sys.getInt("preference_sys_bat", 0) == 1);
        assertEquals(3, count(headset, sys("GBAT")));
    }

    @Test
    public void bootStartsANewPedometerDayAndSetsTheAlarm() {
        // The stored date and count belong to an earlier day, so boot must start a new day.
        // Outside hour 00 the count resets to 0 and the reset flag is set; at hour 00 both stay as
        // they were. Boot must also schedule the three-minute repeat alarm, whose action is read
        // from the alarm's saved intent.
        sys.edit().putString("preference_sys_latest_device", "GBH-S880").commit();
        pedometer.edit().putString("preference_pedometer_last_saved_time", "20200101").putInt("preference_pedometer_cnt", 500).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        // at hour 00 the count is kept until the day's last hour is recorded (none is, here)
        boolean reset = !new SimpleDateFormat("HH").format(new Date()).equals("00");
        assertEquals(reset ? 0 : 500, pedometer.getInt("preference_pedometer_cnt", -1));
        assertEquals(reset, pedometer.getBoolean("preference_pedometer_reset_at_24_oclock", false));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals("com.gt.android.BTServiceS8.Pedometer.Repeat.3Minutes",
            shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent().getAction());
    }

    @Test
    public void threeMinuteAlarmFetchesTheStepCount() {
        Headset headset = Headset.connect("GBH-S880");
        headset.awaitFrame(pmt("GSTA"));
        Headset.await(() -> pedometer.getBoolean("preference_pedometer_connect_state", false));
        // With the pedometer link up, the headset's count is set to 321 and resetPending cleared.
        // The alarm's action is then sent explicitly to the receiver.
        headset.set("CNT", "321");
        PedometerUtil.resetPending = false;
        app.sendBroadcast(new Intent(app, BTServiceReceiver.class).setAction("com.gt.android.BTServiceS8.Pedometer.Repeat.3Minutes"));
        // last_saved_time appearing shows the count was stored. At hour 00 the day closes and the
        // count is 0; otherwise it is 321. The GCNT request frame must have been sent.
        Headset.await(() -> pedometer.contains("preference_pedometer_last_saved_time")); // the count is in
        boolean midnight = new SimpleDateFormat("HH").format(new Date()).equals("00"); // it closed the day
        assertEquals(midnight ? 0 : 321, pedometer.getInt("preference_pedometer_cnt", 0));
        assertTrue(headset.frames().contains(pmt("GCNT")));
    }
}
