/*
 * Robolectric tests for SettingActivity against a simulated headset. Each test seeds the headset's
 * reported values, links it and waits for the app's first status frame before opening the screen.
 * The tests then check which rows the screen shows for each model, which boxes reflect the
 * headset's answers, which frames each control sends and what it stores in "SYS_Pref". The last
 * test covers the dialogs shown when there is no Bluetooth or no app link. tearDown resets the
 * headset between tests.
 */
package com.gt.android.BTServiceS8;

import static com.gt.android.BTServiceS8.Screens.click;
import static com.gt.android.BTServiceS8.Screens.dialogTitle;
import static com.gt.android.BTServiceS8.Screens.press;
import static com.gt.android.BTServiceS8.Screens.sys;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CheckedTextView;

import com.gt.android.BTServiceS8.host.Headset;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Headset settings: the state read from the headset, each setting sent, and the not-connected dialogs. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    /**
     * Same file the activity writes; assertions pass a default opposite to the expected value, so
     * a missing key fails them.
     */
    final SharedPreferences sys = RuntimeEnvironment.getApplication().getSharedPreferences("SYS_Pref", 0);

    @After
    public void tearDown() throws Exception {
        Headset.reset();
    }

    /**
     * Takes state as key/value pairs, for example "SLBA","1"; an odd count throws
     * ArrayIndexOutOfBoundsException at state[i + 1].
     */
    static Headset connect(String model, String... state) {
        Headset headset = new Headset(model);
        for (int i = 0; i < state.length; i += 2) {
            // Values are set before connecting so the headset already holds them when the app
            // queries it.
            headset.set(state[i], state[i + 1]);
        }
        // The order matters: the link must be up before the app sends its frames, and waiting for
        // the PMT frame means the app has started talking before a screen is built.
        headset.connect();
        headset.awaitLink();
        headset.awaitFrame("BEGINTYPE:PMTNAME:GSTABODY:END");
        return headset;
    }

    /**
     * Accepts CheckBox or CheckedTextView because the settings mix both; any other view type
     * throws ClassCastException.
     */
    static boolean checked(SettingActivity s, int id) {
        View v = s.findViewById(id);
        return v instanceof CheckBox ? ((CheckBox) v).isChecked() : ((CheckedTextView) v).isChecked();
    }

    /**
     * Only VISIBLE counts; INVISIBLE and GONE are both reported as not shown.
     */
    static boolean shown(SettingActivity s, int id) {
        return s.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void h7100ShowsItsStateFromTheHeadsetAndSendsLowBatteryAndChannelSwap() {
        Headset headset = connect("MFB-H7100", "SLBA", "1", "SSWP", "1");
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Polls until both boxes reflect the "1" values the headset answered.
        Headset.await(() -> checked(s, R.id.checkbox_lowbat) && checked(s, R.id.checkbox_swap));
        assertTrue(headset.frames().contains(sys("GINI")));
        assertTrue(shown(s, R.id.lllowbatAlert) && shown(s, R.id.llchannelSwap));
        // Rows for other models stay hidden on this model.
        assertFalse(shown(s, R.id.llautosiri) || shown(s, R.id.llMMCX) || shown(s, R.id.llBoneInear));

        click(s, R.id.checkbox_lowbat);
        // Unticking low battery alert sets the headset value to "0" and stores false.
        Headset.await(() -> "0".equals(headset.get("SLBA")));
        assertFalse(sys.getBoolean("preference_lowbat_alert_onoff", true));

        // no channel swap while music plays: the box goes back and a dialog says why
        AudioManager audio = (AudioManager) s.getSystemService(Context.AUDIO_SERVICE);
        // The shadow audio manager reports music as playing, which the swap control checks before
        // acting.
        shadowOf(audio).setIsMusicActive(true);
        click(s, R.id.checkbox_swap);
        // The click was undone: the box is still ticked and only the dialog appeared.
        assertTrue(checked(s, R.id.checkbox_swap));
        assertEquals(s.getString(R.string.channelSwapMenuTitle), dialogTitle());
        shadowOf(audio).setIsMusicActive(false);
        click(s, R.id.checkbox_swap);
        headset.awaitFrame(sys("SSWP:0"));
        // Exactly one SSWP frame was sent, so the blocked click sent nothing.
        assertEquals(1, headset.frames().stream().filter(f -> f.contains("SSWP")).count());
        assertFalse(sys.getBoolean("preference_channel_swap_onoff", true));
    }

    @Test
    public void seirenMuseReadsAndSetsTheEarphoneCableAndVoiceRecognition() {
        Headset headset = connect("Seiren Muse", "SMCX", "1", "SAVR", "1");
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // the headset's answer to GINI reaches the voice recognition box too
        Headset.await(() -> checked(s, R.id.earphone_other) && checked(s, R.id.checkbox_autosiri));
        // Both the general query and the cable query were sent on opening.
        assertTrue(headset.frames().containsAll(java.util.Arrays.asList(sys("GINI"), sys("GMCX"))));
        assertTrue(shown(s, R.id.llMMCX) && shown(s, R.id.llautosiri));
        // This model shows the cable and voice rows but not the bone-conduction row.
        assertFalse(shown(s, R.id.llBoneInear));

        // Choosing the bundled cable sets the headset value to "0" and unticks the other cable
        // option.
        click(s, R.id.earphone_bundle);
        Headset.await(() -> "0".equals(headset.get("SMCX")));
        assertTrue(checked(s, R.id.earphone_bundle) && !checked(s, R.id.earphone_other));
        click(s, R.id.earphone_bundle); // tapped again: it stays chosen
        assertTrue(checked(s, R.id.earphone_bundle) && !sys.getBoolean("preference_mmcx_use_other", true));
        // back to the other cable with its user EQ: the bank chosen for the cable goes along
        sys.edit().putBoolean("preference_mmcx_usereq", true).putLong("preference_usereq_selected_Seiren Muse_MMCX", 7).commit();
        click(s, R.id.earphone_other);
        // The bank id 7 stored for the cable is sent to the headset when switching back to the
        // other cable.
        headset.awaitFrame(sys("SBNK:7"));
        assertEquals("1", headset.get("SMCX"));

        click(s, R.id.checkbox_autosiri);
        // Unticking voice recognition sends the change and stores false.
        Headset.await(() -> "0".equals(headset.get("SAVR")));
        assertFalse(sys.getBoolean("preference_auto_voice_recognition", true));
    }

    @Test
    public void flexWaveReadsAndSetsBoneConduction() {
        Headset headset = connect("Flex Wave", "SMCX", "1");
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // On this model an SMCX value of "1" is shown as bone conduction.
        Headset.await(() -> checked(s, R.id.earphone_bone));
        // This model shows the bone/in-ear row instead of the cable row.
        assertTrue(shown(s, R.id.llBoneInear) && !shown(s, R.id.llMMCX));

        click(s, R.id.earphone_inear);
        Headset.await(() -> "0".equals(headset.get("SMCX")));
        // In-ear stores bone conduction as false once the headset value is "0".
        assertFalse(sys.getBoolean("preference_bone_conduction", true));
        assertTrue(checked(s, R.id.earphone_inear));
        click(s, R.id.earphone_inear); // tapped again: it stays chosen
        assertTrue(checked(s, R.id.earphone_inear) && !sys.getBoolean("preference_bone_conduction", true));
    }

    @Test
    public void factoryResetSendsFresAndGoesBackToTheMainScreen() {
        Headset headset = connect("GBH-S880");
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Reset asks first; the first positive press sends FRES, and the second press answers a
        // follow-up dialog that starts MainActivity with CLEAR_TOP.
        click(s, R.id.btn_reset);
        assertEquals(s.getString(R.string.setting_factory_reset), dialogTitle());
        press(AlertDialog.BUTTON_POSITIVE);
        headset.awaitFrame(sys("FRES"));
        press(AlertDialog.BUTTON_POSITIVE);
        Intent main = Screens.next(s);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void withoutTheLinkEveryControlExplainsWhy() {
        // Built with no headset connected, so every control meets the Bluetooth-off dialog first.
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Bluetooth off
        click(s, R.id.checkbox_lowbat);
        assertEquals(s.getString(R.string.pairing_error_title), dialogTitle());
        // The positive button opens the system Bluetooth settings.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS, Screens.next(s).getAction());

        // the headset's profiles are up but the app has no link: walkie-talkie mode holds it
        Headset headset = connect("MFB-H7100");
        // Forces the state where the app holds no link while walkie-talkie mode is on.
        sys.edit().putBoolean("preference_sys_connected", false).putBoolean("preference_zello_onoff", true).commit();
        click(s, R.id.btn_reset);
        assertEquals(s.getString(R.string.spp_dialog_in_walkietalkie),
            shadowOf(Screens.dialog()).getMessage().toString());
        // With the mode off, the same missing link gives a different message.
        sys.edit().putBoolean("preference_zello_onoff", false).commit();
        click(s, R.id.checkbox_lowbat);
        assertEquals(s.getString(R.string.spp_dialog_not_walkietalkie),
            shadowOf(Screens.dialog()).getMessage().toString());
        // Sends a frame by another path to show the link still carries frames, so the missing SLBA
        // and FRES frames mean the controls held them back.
        new BTServiceReceiver().sendCommand(s, "com.gt.android.BTServiceS8.MainMenu", "GVOL");
        headset.awaitFrame(sys("GVOL"));
        assertFalse(headset.frames().stream().anyMatch(f -> f.contains("SLBA") || f.contains("FRES")));
        // The low battery box's click left its preference unset.
        assertFalse(sys.getBoolean("preference_lowbat_alert_onoff", false));
    }
}
