/*
 * Drives FloatingEQService end to end. A connected headset reports its EQ mode, the service adds
 * its bar to the window manager, and the bar's mode buttons mirror that mode and change it. The
 * Headset object from the host package answers commands and records every frame it receives, and
 * tearDown resets it so no link or state carries into the next test. Mode changes are throttled,
 * so the test must wait before clicking.
 */
package com.gt.android.BTServiceS8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;

import com.gt.android.BTServiceS8.host.Headset;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** FloatingEQService: the floating bar of the seven A2DP EQ modes over other apps. */
@RunWith(RobolectricTestRunner.class)
public class FloatingEQServiceTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the A2DP EQ index the service saves and the latest device name whose icon set the bar
     * follows.
     */
    final SharedPreferences sys = app.getSharedPreferences("SYS_Pref", 0);

    @After
    public void tearDown() throws Exception {
        Headset.reset();
    }

    @Test
    public void theBarFollowsTheHeadsetsEqAndAModeClickSetsIt() throws Exception {
        Headset headset = Headset.connect("GBH-S880");
        headset.set("S_EQ", "A2P:4");
        long started = System.currentTimeMillis();
        // The start time is read first because the throttle window counts the start as a change.
        // startCommand then runs the service, which adds the bar as a window.
        ServiceController<FloatingEQService> service = Robolectric.buildService(FloatingEQService.class).create().startCommand(0, 1);
        View bar = null;
        // The service exposes no reference to its bar, so the bar is found among the views the
        // shadow window manager holds by looking for the xmode button.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (view.findViewById(R.id.eqButton_xmode) != null) bar = view;
        }
        ImageButton xmode = bar.findViewById(R.id.eqButton_xmode);
        View smode = bar.findViewById(R.id.eqButton_smode);
        // The drawable's resource id shows which icon set the bar uses for the current model.
        assertEquals(R.drawable.ani_floating_eq_xmode, shadowOf(xmode.getDrawable()).getCreatedFromResId());

        // A G_EQ request sent for the EQ screen makes the headset reply with index 4. The bar then
        // selects the smode button and clears the others.
        new BTServiceReceiver().sendCommand(app, "com.gt.android.BTServiceS8.EQmain", "G_EQ");
        Headset.await(smode::isSelected);
        assertFalse(bar.findViewById(R.id.eqButton_mmode).isSelected());

        // a change is taken 2.3 s after the last one (the start counts as one), not sooner
        Thread.sleep(Math.max(0, started + 2400 - System.currentTimeMillis()));
        // Two quick clicks: the first is taken, and the second falls inside the throttle window,
        // so it only shows the try-again toast.
        xmode.performClick();
        bar.findViewById(R.id.eqButton_kmode).performClick();
        // Running the main looper's posted work puts the toast and the saved index in place before
        // the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.try_again), ShadowToast.getTextOfLatestToast());
        // Index 3 is the xmode click's value, saved before the headset confirms it.
        assertEquals(3, sys.getInt("preference_a2dp_eq", -1));
        Headset.await(() -> "A2P:3".equals(headset.get("S_EQ"))); // the frame was taken
        assertTrue(headset.frames().contains("BEGINTYPE:EQSNAME:S_EQ:A2P:3BODY:END"));
        assertTrue(xmode.isSelected() && !smode.isSelected());

        // Only the stored latest device changes, yet the icon set switches, so the bar reacts to
        // this preference change.
        sys.edit().putString("preference_sys_latest_device", "GBH-S870").commit();
        assertEquals(R.drawable.ani_floating_neweq_d, shadowOf(xmode.getDrawable()).getCreatedFromResId());
        // Close stops the service itself, not just the bar.
        bar.findViewById(R.id.eqButton_close).performClick();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
