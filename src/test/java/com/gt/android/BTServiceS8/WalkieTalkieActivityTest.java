/*
 * Checks that the push-to-talk checkbox takes its state from the connected headset when the screen
 * opens, and that a click writes the new state both to the headset and to SYS_Pref. The headset is
 * connected and has seen the app's opening frame before its SPTT value is set, so the screen reads
 * a value that is already in place. After each test, tearDown calls the static Headset.reset so no
 * headset or value carries over to the next one. The test ends by checking that the manual button
 * starts a screen carrying the expected English page in its url extra.
 */
package com.gt.android.BTServiceS8;

import static com.gt.android.BTServiceS8.Screens.click;
import static com.gt.android.BTServiceS8.Screens.sys;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.SharedPreferences;
import android.widget.CheckBox;

import com.gt.android.BTServiceS8.host.Headset;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push-to-talk: read from the headset when the screen opens, and set. */
@RunWith(RobolectricTestRunner.class)
public class WalkieTalkieActivityTest {
    /**
     * The preferences file the checkbox state is asserted against, read directly rather than
     * through the screen.
     */
    final SharedPreferences sys = RuntimeEnvironment.getApplication().getSharedPreferences("SYS_Pref", 0);

    @After
    public void tearDown() throws Exception {
        Headset.reset();
    }

    @Test
    public void pushToTalkIsReadFromTheHeadsetAndSet() {
        Headset headset = Headset.connect("Flex Wave");
        headset.awaitFrame("BEGINTYPE:PMTNAME:GSTABODY:END");
        headset.set("SPTT", "1"); // set on the headset itself
        WalkieTalkieActivity walkie = Robolectric.buildActivity(WalkieTalkieActivity.class).setup().get();
        CheckBox box = walkie.findViewById(R.id.checkbox_walkieTalkie);
        // The box can only turn checked after the screen has asked the headset with GPTT, so the
        // frame is awaited before the box's state is.
        headset.awaitFrame(sys("GPTT"));
        Headset.await(box::isChecked);

        // Unchecking must reach the headset, seen as SPTT becoming "0", as well as the preference
        // checked below.
        box.performClick();
        Headset.await(() -> "0".equals(headset.get("SPTT")));
        // With a default of true, this passes only if the click actually stored false.
        assertFalse(sys.getBoolean("preference_sys_pushtotalk", true));

        click(walkie, R.id.zello_manual);
        assertEquals("https://manual.example/app/manual/zello.php?lang=en", Screens.next(walkie).getStringExtra("url"));
    }
}
