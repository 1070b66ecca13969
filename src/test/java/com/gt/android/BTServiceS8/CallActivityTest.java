/*
 * Drives CallActivity through Robolectric against a connected Headset and checks both the screen
 * and the frames the headset receives. Each test connects a headset, opens the activity with
 * open() and clicks views. It then blocks in awaitFrame or Headset.await until the expected frame
 * or view state arrives, because replies come back asynchronously. The headset model reaches the
 * activity through the SYS_Pref preference preference_sys_latest_device. tearDown resets Headset's
 * shared state between tests, and small helpers read the latest custom dialog, a view's text and
 * the activity's shadow.
 */
package com.gt.android.BTServiceS8;

import static com.gt.android.BTServiceS8.HeadsetLinkTest.sys;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.gt.android.BTServiceS8.Recorder.RecorderActivity;
import com.gt.android.BTServiceS8.Recorder.VoiceRecorderView;
import com.gt.android.BTServiceS8.host.Headset;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

/** CallActivity's jobs against the stand-in headset: tabs per model, recording, hot call, last call, call mode, alerts. */
@RunWith(RobolectricTestRunner.class)
public class CallActivityTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * sys here is the SharedPreferences field; calls written sys("...") resolve to the statically
     * imported HeadsetLinkTest.sys method instead, because Java keeps field and method names
     * apart.
     */
    final SharedPreferences sys = app.getSharedPreferences("SYS_Pref", 0);

    @After
    public void tearDown() throws Exception {
        // Runs after every test, failed ones included, so state held in Headset's statics does not
        // carry into the next test.
        Headset.reset();
    }

    static CallActivity open() {
        // setup() runs create, start, post-create, resume and visible, so views and tabs already
        // exist when the activity is returned.
        return Robolectric.buildActivity(CallActivity.class).setup().get();
    }

    /** The message of the dialog shown last (DeviceModels' custom dialog). */
    static String dialogMessage() {
        // Reads R.id.message from the most recent dialog, so call it right after the action that
        // shows the dialog; any later dialog would take its place.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString();
    }

    /** The shadow of a tab screen (a host shadow stands in for Robolectric's TabActivity one). */
    static ShadowActivity shadow(Activity activity) {
        // Shadow.extract returns whichever shadow is bound to the instance, which gives callers
        // the ShadowActivity queries for started activities and receiveResult.
        return Shadow.extract(activity);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void tabsFollowTheModel() {
        // Index i maps to an expected tab count of 3 - i: GBH-S880 gets 3 tabs, MFB-E3300 gets 2
        // and any other name gets 1.
        String[] models = {"GBH-S880", "MFB-E3300", "Other"};
        for (int i = 0; i < models.length; i++) {
            // commit() writes synchronously, so the model is stored before open() creates the
            // activity.
            sys.edit().putString("preference_sys_latest_device", models[i]).commit();
            assertEquals(3 - i, open().getTabWidget().getTabCount());
        }
    }

    @Test
    public void hotCallTakesATypedOrPickedContactAndTellsTheHeadset() {
        Headset headset = Headset.connect("GBH-S880");
        CallActivity call = open();
        CheckBox hotcall = call.findViewById(R.id.checkbox_hotcall);
        // Turning hot call on with no stored number is refused: the box stays unchecked and a
        // dialog explains why.
        hotcall.performClick();
        assertFalse(hotcall.isChecked()); // no number yet
        assertEquals(app.getString(R.string.sos_contacts_empty), dialogMessage());

        call.findViewById(R.id.inputman).performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        EditText name = form.findViewById(R.id.editName);
        EditText phone = form.findViewById(R.id.editPhone);
        // The form checks the name first. A phone with no name yields input_name, a name with the
        // short number 01 yields input_phone, and only both together are registered.
        phone.setText("0101234");
        form.findViewById(R.id.reg).performClick();
        assertEquals(app.getString(R.string.input_name), dialogMessage());
        name.setText("Mom");
        phone.setText("01");
        form.findViewById(R.id.reg).performClick();
        assertEquals(app.getString(R.string.input_phone), dialogMessage());
        phone.setText("0101234");
        form.findViewById(R.id.reg).performClick();
        // Registering sends SHOT:1 and checks the box; awaitFrame blocks until that frame has
        // reached the headset.
        headset.awaitFrame(sys("SHOT:1"));
        assertTrue(hotcall.isChecked());
        assertEquals(app.getString(R.string.hotcall_enabled), dialogMessage());
        assertEquals("Mom 0101234", text(call, R.id.textName) + " " + text(call, R.id.textNumber));

        // Delete asks for confirmation. OK sends SHOT:0, unchecks the box and leaves the stored
        // number as an empty string rather than removing the key.
        call.findViewById(R.id.btnDelete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_ok).performClick();
        headset.awaitFrame(sys("SHOT:0"));
        assertFalse(hotcall.isChecked());
        assertEquals("", sys.getString("preference_hotcall_number", null));

        // The phonebook button starts a pick on Phone.CONTENT_URI for a result. The test answers
        // with the URI ending in 7 and registers a cursor with name and number columns for exactly
        // that URI.
        call.findViewById(R.id.phonebook).performClick();
        Intent pick = shadow(call).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK + " " + Phone.CONTENT_URI, pick.getAction() + " " + pick.getData());
        Uri picked = Uri.withAppendedPath(Phone.CONTENT_URI, "7");
        RoboCursor contact = new RoboCursor();
        contact.setColumnNames(Arrays.asList(Phone.DISPLAY_NAME, Phone.NUMBER));
        contact.setResults(new Object[][] {{"Dad", "0107777"}});
        shadowOf(app.getContentResolver()).setCursor(picked, contact);
        shadow(call).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        // frames() still holds the first SHOT:1, so the picked contact is confirmed by counting
        // two of them rather than by awaitFrame.
        Headset.await(() -> Collections.frequency(headset.frames(), sys("SHOT:1")) == 2);
        assertEquals("Dad 0107777", text(call, R.id.textName) + " " + text(call, R.id.textNumber));
        assertTrue(sys.getBoolean("preference_hotcall_onoff", false));
    }

    @Test
    public void recordTabSwitchesCallRecordingAndOpensTheRecorderAndItsList() {
        Headset headset = Headset.connect("GBH-S880");
        // The recorder checks both that external storage is mounted and how much of it is free.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 10000, 100, 100); // 400 KB free
        CallActivity call = open();
        // Checking call recording sends VREG:1 before either menu item is tried.
        call.findViewById(R.id.checkbox_record).performClick();
        headset.awaitFrame(sys("VREG:1"));

        call.findViewById(R.id.recmenu_record).performClick();
        assertEquals(app.getString(R.string.not_available_storage), ShadowToast.getTextOfLatestToast());
        // getNextStartedActivity removes what it returns, so null here means the click started
        // nothing.
        assertNull(shadow(call).getNextStartedActivity());
        // With Robolectric's 4096-byte blocks, 5000 free blocks is about 20 MB, enough for the
        // recorder to start; the earlier 100 blocks was refused with a toast.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 10000, 5000, 5000);
        call.findViewById(R.id.recmenu_record).performClick();
        Intent recorder = shadow(call).getNextStartedActivity();
        assertEquals(VoiceRecorderView.class.getName(), recorder.getComponent().getClassName());
        assertTrue((recorder.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        call.findViewById(R.id.recmenu_record).performClick(); // one recording at a time
        assertNull(shadow(call).getNextStartedActivity());

        // The list entry still opens RecorderActivity while a recording is already under way.
        call.findViewById(R.id.recmenu_list).performClick();
        assertEquals(RecorderActivity.class.getName(), shadow(call).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void lastCallCallModeAndRingAlertGoToTheHeadset() {
        Headset headset = Headset.connect("GBH-S880");
        CallActivity call = open();
        // With GBH-S880 the vibration row ll_vib is hidden.
        assertEquals(View.GONE, call.findViewById(R.id.ll_vib).getVisibility());
        // Each control below sends one frame with 1 for on: last call SLST, call mode SHLM and
        // ring alert SRVL.
        call.findViewById(R.id.checkbox_lastcall).performClick();
        headset.awaitFrame(sys("SLST:1"));
        CheckedTextView on = call.findViewById(R.id.note2_on);
        on.performClick();
        headset.awaitFrame(sys("SHLM:1"));
        assertTrue(on.isChecked());
        on.performClick(); // either view flips the mode
        headset.awaitFrame(sys("SHLM:0"));
        assertTrue(((CheckedTextView) call.findViewById(R.id.note2_off)).isChecked());
        call.findViewById(R.id.checkbox_ringalert).performClick();
        headset.awaitFrame(sys("SRVL:1"));
        // headset.get reads the value the headset holds for a key, which shows that SRVL was
        // stored and not only sent.
        assertEquals("1", headset.get("SRVL"));
    }

    @Test
    public void vibrationAlertAndLevelFollowTheHeadset() {
        // The headset is built and given SVIB 1:1 before it connects, so the GMAE query made on
        // opening is answered with vibration on at level 1.
        Headset headset = new Headset("GBH-S730");
        headset.set("SVIB", "1:1");
        headset.connect();
        headset.awaitLink();
        CallActivity call = open();
        CheckBox vib = call.findViewById(R.id.checkbox_vibalert);
        Headset.await(() -> vib.isChecked()); // the GMAE reply
        // Levels map 0 to Weak, 1 to Medium and 2 to Strong, and SVIB frames carry the on flag,
        // then a colon, then the level.
        assertEquals("Medium", text(call, R.id.textVibLevel));

        // From level 1, down gives 1:0; a further down from 0 goes round to 2.
        call.findViewById(R.id.ibVibLevelDown).performClick();
        headset.awaitFrame(sys("SVIB:1:0"));
        call.findViewById(R.id.ibVibLevelDown).performClick(); // wraps to the strongest
        headset.awaitFrame(sys("SVIB:1:2"));
        assertEquals("Strong", text(call, R.id.textVibLevel));
        vib.performClick();
        headset.awaitFrame(sys("SVIB:0:2"));
        assertEquals("0:2", headset.get("SVIB"));
        call.findViewById(R.id.ibVibLevelUp).performClick(); // ignored while off
        assertEquals(2, sys.getInt("preference_sys_vibration_level", 0));

        headset.set("SVIB", "1:0"); // changed on the headset
        // Sending GMAE through BTServiceReceiver makes the app read the headset again, and the
        // view follows the new 1:0 value by showing checked and Weak.
        new BTServiceReceiver().sendCommand(app, HeadsetLinkTest.MAIN, "GMAE");
        Headset.await(() -> vib.isChecked() && text(call, R.id.textVibLevel).equals("Weak"));
    }
}
