/*
 * Tests LifeActivity's camera-remote button and its two anti-loss check boxes. The button's label
 * and action depend on whether the camera package is installed and on the latest device model in
 * SYS_Pref. The check boxes show what was sent to the headset on connect and send changes back
 * over the link. Screens supplies the click, text, next, sys and install helpers, and tearDown
 * resets the headset.
 */
package com.gt.android.BTServiceS8;

import static com.gt.android.BTServiceS8.Screens.click;
import static com.gt.android.BTServiceS8.Screens.next;
import static com.gt.android.BTServiceS8.Screens.sys;
import static com.gt.android.BTServiceS8.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;

import com.gt.android.BTServiceS8.host.Headset;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The camera remote's launcher and the headset and phone anti-loss settings. */
@RunWith(RobolectricTestRunner.class)
public class LifeActivityTest {
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences sys = app.getSharedPreferences("SYS_Pref", 0);

    @After
    public void tearDown() throws Exception {
        Headset.reset();
    }

    @Test
    public void cameraButtonOpensTheCameraAppOrItsStorePage() throws Exception {
        // Without the camera package installed, the button offers the install and opens the
        // package's store page, leaving the screen open.
        LifeActivity life = Robolectric.buildActivity(LifeActivity.class).setup().get();
        assertEquals(life.getString(R.string.settings_camera_install), text(life, R.id.btnExecCamera));
        click(life, R.id.btnExecCamera);
        assertEquals("market://details?id=com.gttelecom.camera", next(life).getDataString());
        assertFalse(life.isFinishing());

        // After the install, a newly built screen labels the button as run, launches the app and
        // finishes itself.
        Screens.install("com.gttelecom.camera");
        life = Robolectric.buildActivity(LifeActivity.class).setup().get();
        assertEquals(life.getString(R.string.settings_camera_run), text(life, R.id.btnExecCamera));
        click(life, R.id.btnExecCamera);
        assertEquals("com.gttelecom.camera", next(life).getComponent().getPackageName());
        assertTrue(life.isFinishing());

        // models past the May 2019 firmware have no camera remote
        sys.edit().putString("preference_sys_latest_device", "Flex Wave").commit();
        // A new screen is built so its setup reads the changed model: the button is hidden and a
        // notice text is shown in its place.
        life = Robolectric.buildActivity(LifeActivity.class).setup().get();
        assertEquals(View.GONE, life.findViewById(R.id.btnExecCamera).getVisibility());
        assertEquals(life.getString(R.string.camera_content_waring), text(life, R.id.textview_camera_description));
    }

    @Test
    public void antiLossShowsWhatTheHeadsetWasToldAndSendsTheChange() throws Exception {
        // A legacy model is sent anti-loss as SLOS:1 on connect. Waiting for that frame makes sure
        // it was sent before the screen reads it.
        Headset headset = Headset.connect("GBH-S850");
        headset.awaitFrame(sys("SLOS:1"));
        LifeActivity life = Robolectric.buildActivity(LifeActivity.class).setup().get();
        CheckBox phone = life.findViewById(R.id.check_phone);
        assertTrue(phone.isChecked());

        // Unchecking sends SLOS:0 and stores false for the phone anti-loss preference.
        phone.performClick();
        Headset.await(() -> "0".equals(headset.get("SLOS")));
        assertFalse(sys.getBoolean("preference_defence_missing_phone_onoff", true));

        // the headset's anti-loss: its loss is told when the link drops
        click(life, R.id.check_earset);
        // The headset box only stores a preference; no frame is checked for it.
        assertTrue(sys.getBoolean("preference_defence_missing_headset_onoff", false));
        // The link drops with no POFF before it, so the warning screen starts.
        headset.disconnect();
        Headset.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(NoticeDefenceMissingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
