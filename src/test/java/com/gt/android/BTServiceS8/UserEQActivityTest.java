/*
 * Robolectric tests for UserEQActivity and its CirclesDrawingView on a simulated headset. open()
 * connects the headset, sets whether music plays, builds the screen for a preset id and draws the
 * view once so touches meet its geometry. at() gives the screen point of a band or its handle,
 * drag() selects and moves it, and type() enters a value through the input panel. Tests then await
 * the frames sent live and read the bank in the view or the preset saved to PresetDatabase.
 * tearDown stops the controller and resets the headset.
 */
package com.gt.android.BTServiceS8;

import static com.gt.android.BTServiceS8.HeadsetLinkTest.sys;
import static com.gt.android.BTServiceS8.PresetActivityTest.click;
import static com.gt.android.BTServiceS8.PresetActivityTest.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.gt.android.BTServiceS8.host.Headset;
import com.gt.android.BTServiceS8.view.CirclesDrawingView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import audio.eq.parametric.model.bank.EqBand;
import audio.eq.parametric.model.bank.EqBank;

/** UserEQActivity with CirclesDrawingView: editing a bank live on the headset, reset, save, leaving. */
@RunWith(RobolectricTestRunner.class)
public class UserEQActivityTest {
    /**
     * Same preference file the activity uses for the selected preset and the latest device.
     */
    final SharedPreferences sys = RuntimeEnvironment.getApplication().getSharedPreferences("SYS_Pref", 0);
    final AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
    /**
     * Held so tearDown can stop the activity built last; open() replaces these fields each time it
     * runs.
     */
    ActivityController<UserEQActivity> controller;
    UserEQActivity activity;
    CirclesDrawingView view;
    Headset headset;

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy(); // stops the music poll
        Headset.reset();
    }

    void open(int id, boolean music) {
        // Connects only once, so a test that opens the screen twice keeps the same headset and its
        // frames.
        if (headset == null) headset = Headset.connect("Seiren Muse");
        shadowOf(audio).setIsMusicActive(music);
        // The id extra picks the preset; -1 is used by tests that edit an unsaved bank, which Save
        // then asks to name.
        controller = Robolectric.buildActivity(UserEQActivity.class,
            new Intent(RuntimeEnvironment.getApplication(), UserEQActivity.class).putExtra("id", id)).setup();
        activity = controller.get();
        view = activity.findViewById(R.id.paramEq);
        // One draw pass into a bitmap of the view's size, so the view's drawing code has run
        // before any touch is dispatched.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    EqBand band(int b) {
        // Reads the live bank held by the view, so it shows edits as they happen.
        return view.getBank().getBand(b);
    }

    void tap(int id) {
        activity.findViewById(id).performClick();
    }

    void type(int field, String text) {
        // Tapping a value field opens the input panel; the text is entered and confirmed with OK.
        tap(field);
        ((EditText) activity.findViewById(R.id.editinput)).setText(text);
        tap(R.id.txtBtn_ok);
    }

    /**
     * Where the view draws band b (handle false) or the left handle of its width (true), in the
     * view's geometry: margins of 50 px at 480 dpi, log-frequency columns from 20 Hz to 20 kHz, gain
     * +12..-12 dB top to bottom (simple mode: bands 3..5 at 100 Hz, 1 kHz, 10 kHz), handles between
     * 2/9 and 1/3 of the shorter side left of the centre.
     */
    float[] at(int b, boolean handle) {
        // Integer arithmetic: 50 px at 480 dpi, 25 px at 240 dpi.
        int margin = 50 * view.getPixelDensity() / 480;
        int w = view.getWidth() - 2 * margin;
        int side = Math.min(w, view.getHeight() - 2 * margin);
        // Simple mode draws bands at 10^(b-1) Hz: band 3 at 100, band 4 at 1000, band 5 at 10000,
        // whatever their stored frequency.
        float f = view.isSimpleMode() ? (float) Math.pow(10, b - 1) : band(b).getFrequency().getValue();
        // Three decades over w-1 pixels: 1000 Hz gives log(50)/log(1000) ≈ 0.566 of the width past
        // the margin.
        float x = margin + Math.round(Math.log(f / 20) / Math.log(1000) * (w - 1));
        // side / 36 is integer division, so the offset drops any remainder.
        float y = margin + view.gainToY(band(b).getGain().getValue()) + side / 36;
        // Q maps linearly onto the handle's spread: Q 4 gives side/4.5, and Q 0.3 gives side/4.5 +
        // 1 × (side/3 - side/4.5) = side/3.
        float spread = side / 4.5f + (4 - band(b).getQ().getValue()) / 3.7f * (side / 3f - side / 4.5f);
        return new float[] {handle ? x - spread : x, y};
    }

    void touch(int action, float[] p, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        // Down and event time are the same and no meta keys are set; the coordinates are offset by
        // dx, dy.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, p[0] + dx, p[1] + dy, 0));
    }

    /** Takes band b in hand (the first touch selects it), then moves it or its handle by dx, dy. */
    void drag(int b, boolean handle, float dx, float dy) {
        // The first tap on the circle only selects the band; the second gesture then grabs the
        // circle or its handle.
        float[] circle = at(b, false);
        touch(MotionEvent.ACTION_DOWN, circle, 0, 0);
        touch(MotionEvent.ACTION_UP, circle, 0, 0);
        float[] p = at(b, handle);
        touch(MotionEvent.ACTION_DOWN, p, 0, 0);
        touch(MotionEvent.ACTION_MOVE, p, dx, dy);
        touch(MotionEvent.ACTION_UP, p, dx, dy);
    }

    String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    void awaitSent(String command) {
        // Commands are wrapped as system frames before being awaited.
        headset.awaitFrame(sys(command));
    }

    @Test
    public void typedValuesAreRangeCheckedSentLiveAndANewPresetIsSavedUnderAName() {
        // Music is playing, so edits go to the headset at once.
        open(-1, true);
        tap(R.id.txtBtn_all);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlAll).getVisibility());
        assertEquals("200 Hz", ((TextView) activity.findViewById(R.id.txtAllFreq2)).getText().toString());
        // Band 1 frequency typed as 1000 is sent unchanged.
        type(R.id.txtAllFreq1, "1000");
        awaitSent("SFRQ:1:1000");
        tap(R.id.txtAllGain2);
        // Tapped before the value is typed; the frame that follows carries -45, gain in tenths of
        // a dB with the sign flipped.
        tap(R.id.ivplus);
        ((EditText) activity.findViewById(R.id.editinput)).setText("4.5");
        tap(R.id.txtBtn_ok);
        awaitSent("SGAN:2:-45");
        type(R.id.txtAllQ3, "0.75");
        // Q is sent in hundredths: 0.75 becomes 75.
        awaitSent("SQLT:3:75");
        // A valid value closes the input panel.
        assertEquals(View.GONE, activity.findViewById(R.id.rlInput).getVisibility());
        tap(R.id.txtBtn_radio4);
        tap(R.id.ivFrqUpAll);
        // Band 4 starts at 3200 Hz, so one step up sends 3300.
        awaitSent("SFRQ:4:3300");

        // Each field is paired with the message its rejected values must produce.
        int[][] outOfRange = {{R.id.txtAllFreq1, R.string.popupFrequencyRangeMessage}, {R.id.txtAllGain1, R.string.popupGainRangeMessage},
            {R.id.txtAllQ1, R.string.popupQRangeMessage}};
        // Values just past each limit, plus empty and lone-dot input for gain and Q; each is
        // refused with a dialog.
        String[][] values = {{"19", "20001"}, {"12.1", "", "."}, {"0.29", "4.01", "."}};
        for (int i = 0; i < 3; i++) {
            for (String value : values[i]) {
                type(outOfRange[i][0], value);
                assertEquals(activity.getString(outOfRange[i][1]), message());
                assertEquals(View.VISIBLE, activity.findViewById(R.id.rlInput).getVisibility());
                // Dismissing the message leaves the panel open, so the next value is typed
                // straight in; cancel then closes it before the next field.
                ShadowDialog.getLatestDialog().dismiss();
            }
            tap(R.id.txtBtn_cancel);
        }
        // The refused values changed nothing: band 1 keeps 1000 Hz and its raw Q of 70.
        assertEquals(1000, band(1).getFrequency().getRawValue());
        assertEquals(70, band(1).getQ().getRawValue());

        tap(R.id.btnSave);
        // The first OK with no name brings up a message; the second OK clears it before the name
        // is entered.
        click(DialogInterface.BUTTON_POSITIVE); // no name
        assertEquals(activity.getString(R.string.popupSavePresetNameInputMessage), message());
        click(DialogInterface.BUTTON_POSITIVE);
        ((EditText) dialog().findViewById(R.id.dialog_edit)).setText("Mine");
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());

        // the next run's database reads the preset as it was saved
        long id = sys.getLong("preference_usereq_selected_Seiren Muse", -1);
        // A new database object, so the values are read back from storage, not from the activity's
        // bank.
        PresetDatabase db = new PresetDatabase(RuntimeEnvironment.getApplication()).open();
        EqBank saved = db.getPreset("Seiren Muse", (int) id);
        db.close();
        assertEquals("Mine", saved.getName());
        assertTrue(saved.isUserMode() && saved.isRemovable());
        assertEquals(-4.5f, saved.getBand(2).getGain().getValue(), 0.001f);
        assertEquals(0.75f, saved.getBand(3).getQ().getValue(), 0.001f);
        // Band 5 was never edited and keeps its starting Q of 0.7.
        assertEquals(0.7f, saved.getBand(5).getQ().getValue(), 0.001f);
    }

    @Test
    public void whileMusicPlaysBandsAreDraggedAndSteppedLive() {
        open(-1, false);
        // With music off, a notice is shown and a drag leaves the gain at 0 with no adjust
        // controls.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlNot).getVisibility());
        drag(2, false, 0, -30);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.llAdjustUser).getVisibility());
        assertEquals(0, band(2).getGain().getRawValue());

        shadowOf(audio).setIsMusicActive(true);
        // The activity polls the music state, so the test waits until the notice hides.
        Headset.await(() -> activity.findViewById(R.id.rlNot).getVisibility() == View.GONE);
        drag(2, false, 0, -30);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llAdjustUser).getVisibility());
        // Dragging up by 30 px raises the gain by about 2.4 dB, raw 24 ± 1.
        assertEquals(24, band(2).getGain().getRawValue(), 1);
        // A circle drag sends frequency and gain together in one frame.
        awaitSent("SFNG:2:" + band(2).getFrequency().getRawValue() + ":" + band(2).getGain().getRawValue());
        assertEquals("G: " + band(2).getGain().getText(), ((TextView) activity.findViewById(R.id.txtGain)).getText().toString());

        int gain = band(2).getGain().getRawValue();
        int frequency = (int) band(2).getFrequency().getValue();
        tap(R.id.ivGainUp);
        awaitSent("SGAN:2:" + (gain + 1));
        tap(R.id.ivFrqDown);
        // At this band's frequency one step down is 1 Hz.
        awaitSent("SFRQ:2:" + (frequency - 1));

        // the handles kept their place beside the stepped circle
        drag(2, true, -8, 0); // a wider handle: a smaller Q
        int q = band(2).getQ().getRawValue();
        // Below 70, the starting Q of 0.70 in raw units.
        assertTrue(q < 70);
        awaitSent("SQLT:2:" + q);
        tap(R.id.ivQUp);
        awaitSent("SQLT:2:" + (q + 1));
    }

    @Test
    public void theEasyPresetMovesOnlyTheGainOfItsThreeBands() {
        headset = Headset.connect("Seiren Muse");
        PresetDatabase db = new PresetDatabase(RuntimeEnvironment.getApplication()).open();
        // The first preset listed for the model is the simple one opened here.
        int easy = db.getPresets("Seiren Muse").get(0).getId();
        db.close();
        open(easy, true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.topbarSimple).getVisibility());
        drag(4, false, 40, -25);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llAdjustSimple).getVisibility());
        // Only the gain moved, by about 2.0 dB for 25 px up; the sideways part of the drag did not
        // change the stored 2500 Hz.
        assertEquals(20, band(4).getGain().getRawValue(), 1);
        assertEquals(2500, band(4).getFrequency().getRawValue());
        awaitSent("SGAN:4:" + band(4).getGain().getRawValue());

        // Storing a different latest device closes the screen.
        sys.edit().putString("preference_sys_latest_device", "GBH-S880").commit();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resetGoesBackToFactoryValuesAndLeavingWithChangesAsksFirst() {
        open(-1, true);
        // With nothing changed, Back finishes without asking.
        tap(R.id.btnBack);
        assertTrue(activity.isFinishing());

        // The first screen is destroyed before open() builds the second, since tearDown only
        // cleans up the last one.
        controller.destroy();
        open(-1, true);
        tap(R.id.txtBtn_all);
        type(R.id.txtAllGain4, "6");
        tap(R.id.txtBtn_close);
        tap(R.id.txtBtn_init2);
        assertEquals(activity.getString(R.string.popupInitializeUserBand), message());
        click(DialogInterface.BUTTON_POSITIVE);
        // Reset restores band 4 to its factory 3200 Hz and 0 dB.
        assertEquals(0, band(4).getGain().getRawValue());
        assertEquals(3200, band(4).getFrequency().getRawValue());
        awaitSent("SFNG:4:3200:0"); // the headset plays the factory curve too
        awaitSent("SQLT:4:" + band(4).getQ().getRawValue());

        activity.onBackPressed();
        assertEquals(activity.getString(R.string.warningNotSave), message());
        // Cancel keeps the edited screen open; OK leaves without saving.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aStoredPresetIsDrawnWithItsFractionalGainAndQAndSavedInPlace() {
        // The model's user bank is made removable and given a fractional gain before it is stored.
        EqBank stored = EqualizerPresets.createEqualizer("Seiren Muse", true);
        stored.setRemovable(true);
        stored.setName("Soft");
        stored.getBand(2).getGain().setValue(-4.5f);
        PresetDatabase db = new PresetDatabase(RuntimeEnvironment.getApplication()).open();
        // insertPreset returns the new row id, which opens the screen on this preset.
        int id = (int) db.insertPreset(stored, "Seiren Muse");
        open(id, true);
        assertEquals("Soft", ((TextView) activity.findViewById(R.id.FontTextTitle)).getText().toString());

        drag(2, false, 0, 0); // taken and put back where it is drawn
        // A zero-length drag keeps the fractional gain within one raw step of -45.
        assertEquals(-45, band(2).getGain().getRawValue(), 1);
        awaitSent("SFNG:2:" + band(2).getFrequency().getRawValue() + ":" + band(2).getGain().getRawValue());
        drag(2, true, 0, 0);
        // Grabbing the handle without moving keeps Q near 0.7; the tolerance allows for handle
        // pixels being rounded.
        assertEquals(0.7f, band(2).getQ().getValue(), 0.12f);

        tap(R.id.btnSave);
        assertEquals(activity.getString(R.string.popupSavePresetMessage), message());
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        // Saving writes over the same id and marks the preset as modified.
        assertTrue(db.getPreset("Seiren Muse", id).isPremiumModified());
        // The saved preset becomes the model's selected one.
        assertEquals(id, sys.getLong("preference_usereq_selected_Seiren Muse", -1));
        db.close();
    }
}
