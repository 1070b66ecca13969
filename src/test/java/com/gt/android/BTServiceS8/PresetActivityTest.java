/*
 * Drives PresetActivity under Robolectric against the simulated headset from Headset.connect and
 * the preset database. It checks that first use stores two factory presets, and that the radio
 * button, a tap, the swipe menu and its dialogs change both the stored selection and the bank sent
 * to the headset. It also checks that a pause and resume reloads the list. The selected preset id
 * is kept per model in "SYS_Pref" under a key ending in the model name. The helpers reach rows by
 * their offset from the first visible position, so the row asked for must be on screen.
 */
package com.gt.android.BTServiceS8;

import static com.gt.android.BTServiceS8.HeadsetLinkTest.sys;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gt.android.BTServiceS8.host.Headset;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import audio.eq.parametric.model.bank.EqBank;

/** PresetActivity: the preset list of the connected model, selection, editing, rename and delete. */
@RunWith(RobolectricTestRunner.class)
public class PresetActivityTest {
    /**
     * The same preferences file the activity writes; each test reads the per-model selection key
     * here right after an action.
     */
    final SharedPreferences sys = RuntimeEnvironment.getApplication().getSharedPreferences("SYS_Pref", 0);

    @After
    public void tearDown() throws Exception {
        // Resetting after every test keeps a link opened with Headset.connect from reaching the
        // next test.
        Headset.reset();
    }

    static String text(View row) {
        return ((TextView) row.findViewById(R.id.tv_name)).getText().toString();
    }

    /** Swipes the row at position left across the list, as a finger does. */
    static void swipe(ListView list, int position) {
        // getChildAt counts only rows on screen, so the adapter position is shifted by the first
        // visible one; a row scrolled away gives null and the next line throws.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float y = row.getTop() + row.getHeight() / 2f;
        // The gesture starts 10 px inside the right edge at the row's middle; with a 480 px list
        // it goes down at x 470, moves to 70 in ten 40 px steps every 10 ms, and lifts at 70 after
        // 120 ms.
        float x = list.getWidth() - 10;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * 40, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x - 400, y, 0));
    }

    /** The menu item at index behind the row at position, if the row's menu is open. */
    static View menuItem(ListView list, int position, int index) {
        // Child 0 of a row is its swipe menu; when it isn't VISIBLE this gives null, so tests can
        // assert the menu stayed shut.
        ViewGroup menu = (ViewGroup) ((ViewGroup) list.getChildAt(position - list.getFirstVisiblePosition())).getChildAt(0);
        return menu.getVisibility() == View.VISIBLE ? menu.getChildAt(index) : null;
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Clicks the latest dialog's button; the dialog runs its listener from the main looper. */
    static void click(int button) {
        // The click alone only queues the dialog's listener; idling the main looper runs it before
        // the test reads the next dialog or the database.
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstUseSeedsTheFactoryPresetsAndTheRadioOrATapSelectsABank() {
        // The model is connected before setup so the screen opens with that model's presets.
        Headset headset = Headset.connect("Seiren Muse");
        PresetActivity activity = Robolectric.buildActivity(PresetActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.preset_list);
        PresetDatabase db = new PresetDatabase(activity).open();
        List<EqBank> stored = db.getPresets("Seiren Muse");
        db.close();
        assertEquals(2, list.getCount());
        assertEquals(2, stored.size());
        // Stored order matches the list: index 0 is the simple-EQ factory preset and the first
        // selection, index 1 the user EQ.
        int easy = stored.get(0).getId();
        int user = stored.get(1).getId();
        assertEquals(easy, sys.getLong("preference_usereq_selected_Seiren Muse", -1));
        assertEquals(activity.getString(R.string.function_simpleeq), text(list.getChildAt(0)));
        assertEquals(activity.getString(R.string.function_usereq), text(list.getChildAt(1)));
        // Waits for the frame that selects the chosen preset's bank by its database id on the
        // headset.
        headset.awaitFrame(sys("SBNK:" + easy));

        list.getChildAt(1).findViewById(R.id.radio).performClick();
        assertEquals(user, sys.getLong("preference_usereq_selected_Seiren Muse", -1));
        headset.awaitFrame(sys("SBNK:" + user));
        assertTrue(list.getChildAt(1).findViewById(R.id.rl_item).isSelected());

        // a tap opens the preset in the editor and lets the headset play it
        list.performItemClick(list.getChildAt(0), 0, 0);
        // A tap starts the editor with startActivity, not for a result, and passes the tapped
        // preset's id.
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserEQActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(easy, editor.getIntExtra("id", -1));
        headset.awaitFrame(sys("SBNK:" + easy));
        // The tap sends the tapped bank to the headset but leaves the stored selection on the
        // radio's choice.
        assertEquals(user, sys.getLong("preference_usereq_selected_Seiren Muse", -1));

        activity.findViewById(R.id.btnAdd).performClick();
        Intent add = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(UserEQActivity.class.getName(), add.getComponent().getClassName());
        // No "id" extra means the editor opens for a new preset.
        assertFalse(add.hasExtra("id"));
        activity.findViewById(R.id.btn_premium).performClick();
        assertEquals(PresetPremiumActivity.class.getName(),
            shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // a model without user EQ closes the screen
        sys.edit().putString("preference_sys_latest_device", "GBH-S880").commit();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void swipingAUserPresetRenamesItAnEmptyNameAsksAgainAndDeleteRemovesIt() {
        Headset.connect("Seiren Muse");
        PresetDatabase db = new PresetDatabase(RuntimeEnvironment.getApplication()).open();
        // Reading first seeds the two factory presets, so the preset inserted next lands at
        // position 2.
        db.getPresets("Seiren Muse");
        EqBank mine = EqualizerPresets.createEqualizer("Seiren Muse", true);
        mine.setRemovable(true);
        mine.setName("Mine");
        int id = (int) db.insertPreset(mine, "Seiren Muse");
        // Selecting the user preset beforehand lets the delete step later show the selection
        // falling back to the default.
        sys.edit().putLong("preference_usereq_selected_Seiren Muse", id).commit();
        ActivityController<PresetActivity> screen = Robolectric.buildActivity(PresetActivity.class).setup();
        PresetActivity activity = screen.get();
        ListView list = activity.findViewById(R.id.preset_list);
        assertEquals("Mine", text(list.getChildAt(2)));

        swipe(list, 0); // factory presets stay put
        // Factory presets aren't removable, so swiping row 0 leaves its menu hidden.
        assertNull(menuItem(list, 0, 0));
        swipe(list, 2);
        menuItem(list, 2, 0).performClick();
        // Menu item 0 renames; choosing it also closes the menu.
        assertNull(menuItem(list, 2, 0));
        ((EditText) dialog().findViewById(R.id.dialog_edit)).setText("");
        click(DialogInterface.BUTTON_POSITIVE);
        // An empty name brings up a notice; its positive button reopens the rename dialog with the
        // stored name.
        click(DialogInterface.BUTTON_POSITIVE); // the notice: try again
        EditText name = dialog().findViewById(R.id.dialog_edit);
        assertEquals("Mine", name.getText().toString());
        name.setText("Night");
        click(DialogInterface.BUTTON_POSITIVE);
        EqBank renamed = db.getPreset("Seiren Muse", id);
        assertEquals("Night", renamed.getName());
        // A rename also sets the premium-modified flag, which the premium screen uses to tell an
        // edited copy from a downloaded one.
        assertTrue(renamed.isPremiumModified());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the list's next frame
        assertEquals("Night", text(list.getChildAt(2)));

        swipe(list, 2);
        // Menu item 1 deletes; the list drops back to the two factory presets.
        menuItem(list, 2, 1).performClick();
        assertEquals(2, list.getCount());
        assertNull(db.getPreset("Seiren Muse", id));
        // Deleting the selected preset moves the selection to the model's default preset id.
        assertEquals(db.getDefaultPresetId("Seiren Muse"), sys.getLong("preference_usereq_selected_Seiren Muse", -1));

        // a preset added elsewhere, the selection unchanged, is listed on return
        screen.pause();
        db.insertPreset(mine, "Seiren Muse");
        // Resume reloads from the database even though the selection didn't change, so the preset
        // inserted while paused shows as the third row.
        screen.resume();
        assertEquals(3, list.getCount());
        db.close();
    }
}
