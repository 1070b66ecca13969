/*
 * Drives the player end to end through its screens, launcher shortcuts, queue panel, menu, media
 * keys and media session, always letting PlaybackService handle the starts each action sends. Each
 * action is followed by service() or idle() so the service runs and the screen shows the new state
 * before the assertions. The base's three songs sort to Evening Run, Morning Walk and Night Drive,
 * and a queue started from a library row begins at that row and wraps. Bit 0 of a screen's mState
 * is 1 while playing. PlaybackService.finishAction and shuffleMode read the other modes out of the
 * same value.
 */
package com.gt.android.BTServiceS8;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.media.session.MediaSession;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

public class PlaybackTest extends PlayerTestBase {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void songChosenInLibraryPlaysOnMainPage() {
        MainActivity main = open(MainActivity.class, null);
        // Nothing queued: play opens the library.
        main.findViewById(R.id.play_pause).performClick();
        // Pressing play with nothing queued must have started exactly LibraryActivity, or
        // openStarted fails.
        LibraryActivity library = openStarted(LibraryActivity.class);
        assertEquals(3, tab(library, "3").getCount());
        // Row 1 of the songs tab "3" is Morning Walk in title order.
        shadowOf(tab(library, "3")).performItemClick(1);
        service();

        assertTrue(library.isFinishing());
        assertEquals("Morning Walk", text(main, R.id.txt_media_title));
        assertEquals("Ana Lee", text(main, R.id.txt_media_artist));
        // The fixture song lasts two seconds.
        assertEquals("00:02", text(main, R.id.duration));
        assertEquals(main.getString(R.string.musicStop), main.findViewById(R.id.play_pause).getContentDescription());
        // Moving the clock 1100 ms past the start makes the elapsed time read one second.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("00:01", text(main, R.id.elapsed));
        Notification playing = shadowOf(PlaybackService.get(app)).getLastForegroundNotification();
        assertEquals("Morning Walk", playing.extras.getString(Notification.EXTRA_TITLE));

        // main.mLooper is idled and then the main looper, so the work queued on it reaches the
        // view before the cover is read.
        shadowOf(main.mLooper).idle();
        idle();
        // The NATIVE graphics mode is what makes getPixel return the bitmap's real colour.
        ImageView cover = main.findViewById(R.id.radiusImage);
        // The album's art: a red square.
        assertEquals(0xFFCC3333, ((BitmapDrawable) cover.getDrawable()).getBitmap().getPixel(5, 5));
    }

    @Test
    public void playerButtonsActOnQueue() {
        // Queue: Morning Walk, Night Drive, Evening Run.
        TrackPlayerActivity player = playFromLibrary(1);
        assertEquals("Morning Walk", text(player, R.id.track_title));
        assertEquals("00:02", text(player, R.id.duration));
        // 500 on the bar becomes 1000 ms, half of the two-second song. The 150 ms idle lets the
        // seek reach the service.
        player.onProgressChanged(player.findViewById(R.id.seek_bar), 500, true);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(150));
        assertEquals(1000, PlaybackService.get(app).getPosition());
        player.findViewById(R.id.next).performClick();
        service();
        assertEquals("Night Drive", text(player, R.id.track_title));
        // From Night Drive, one previous goes back to Morning Walk and the second wraps to the end
        // of the queue, Evening Run.
        player.findViewById(R.id.previous).performClick();
        player.findViewById(R.id.previous).performClick();
        service();
        assertEquals("Evening Run", text(player, R.id.track_title));

        // Repeat all, then repeat one: the song plays again.
        player.findViewById(R.id.end_action).performClick();
        player.findViewById(R.id.end_action).performClick();
        service();
        // Two clicks step the end action from 0 through 1 to 2.
        assertEquals(2, PlaybackService.finishAction(player.mState));
        // 3500 ms runs past the end of the two-second song, and repeat-one restarts it.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals("Evening Run", text(player, R.id.track_title));
        assertEquals("00:00", text(player, R.id.elapsed));
        // Stop after the current song: the next is ready, paused.
        player.findViewById(R.id.end_action).performClick();
        service();
        // Evening Run is last in the queue, so the song after it wraps to Morning Walk, which is
        // left paused.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals("Morning Walk", text(player, R.id.track_title));
        assertEquals(0, player.mState & 1);
        player.findViewById(R.id.play_pause).performClick();
        service();
        assertEquals(1, player.mState & 1);

        player.findViewById(R.id.shuffle).performClick();
        service();
        assertEquals(1, PlaybackService.shuffleMode(player.mState));
        assertEquals(R.drawable.shuffle_active,
            shadowOf(((ImageView) player.findViewById(R.id.shuffle)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void launcherShortcutsActOnQueue() {
        // Queue: Morning Walk, Night Drive, Evening Run.
        TrackPlayerActivity player = playFromLibrary(1);
        // Collects every dynamic shortcut as id mapped to short label, so the whole set is
        // compared at once.
        Map<String, String> labels = new HashMap<>();
        for (ShortcutInfo shortcut : app.getSystemService(ShortcutManager.class).getDynamicShortcuts()) {
            labels.put(shortcut.getId(), shortcut.getShortLabel().toString());
        }
        // Only the three playback ids carry the "action." segment; the shuffle and repeat ids do
        // not.
        assertEquals(Map.of(ACTION + "action.TOGGLE_PLAYBACK", "Play or pause", ACTION + "action.NEXT_SONG", "Next",
            ACTION + "action.PREVIOUS_SONG", "Previous", ACTION + "CYCLE_SHUFFLE", "Shuffle", ACTION + "CYCLE_REPEAT", "Repeat"), labels);
        launch(ACTION + "action.NEXT_SONG");
        assertEquals("Night Drive", text(player, R.id.track_title));
        launch(ACTION + "action.PREVIOUS_SONG");
        assertEquals("Morning Walk", text(player, R.id.track_title));
        launch(ACTION + "action.TOGGLE_PLAYBACK");
        // From playing, the toggle pauses.
        assertEquals(0, player.mState & 1);
        launch(ACTION + "CYCLE_SHUFFLE");
        assertEquals(1, PlaybackService.shuffleMode(player.mState));
        launch(ACTION + "CYCLE_REPEAT");
        assertEquals(1, PlaybackService.finishAction(player.mState));
    }

    /**
     * Package prefix shared by the shortcut ids and the actions they send.
     */
    static final String ACTION = "com.gt.android.BTServiceS8.";

    /** Starts the launcher's shortcut of this id as the launcher does, with its own intent. */
    private void launch(String id) {
        // Opens every shortcut whose id matches, using the intent the shortcut carries; an unknown
        // id opens nothing.
        for (ShortcutInfo shortcut : app.getSystemService(ShortcutManager.class).getDynamicShortcuts()) {
            if (shortcut.getId().equals(id)) open(ShortcutPseudoActivity.class, shortcut.getIntent());
        }
    }

    @Test
    public void queuePanelAndMenuActOnQueue() {
        // Queue: Morning Walk, Night Drive, Evening Run.
        TrackPlayerActivity player = playFromLibrary(1);
        Menu menu = shadowOf(player).getOptionsMenu();
        // Item 11 stays hidden until the queue panel is opened with its handle.
        assertFalse(menu.findItem(11).isVisible());
        player.findViewById(R.id.queue_handle).performClick();
        assertTrue(menu.findItem(11).isVisible());
        assertFalse(menu.findItem(13).isVisible());
        ListView queue = player.findViewById(R.id.queue);
        assertEquals(3, queue.getCount());
        // Choosing row 2 of the panel plays that song directly.
        shadowOf(queue).performItemClick(2);
        assertEquals("Evening Run", text(player, R.id.track_title));

        // Item 15 asks for a name in a text-field dialog; the positive button saves the queue as
        // "Mix", and idle lets the save finish.
        shadowOf(player).clickMenuItem(15);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Mix");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        shadowOf(player).clickMenuItem(11);
        assertEquals(3, queue.getCount());
        shadowOf(queue).performItemClick(0);
        // After row 0 is chosen, item 11 leaves one row in the panel.
        shadowOf(player).clickMenuItem(11);
        assertEquals(1, queue.getCount());
        // Item 17 empties the queue: the title goes blank, bit 0 is clear and bit 3 is set.
        shadowOf(player).clickMenuItem(17);
        assertEquals(0, queue.getCount());
        assertEquals("", text(player, R.id.track_title));
        assertEquals(8, player.mState & 9);

        // The saved playlist plays the queue as it was.
        LibraryActivity library = open(LibraryActivity.class, null);
        // Tab "0" lists the playlists, with the name in column 1 of each row's cursor.
        ListView playlists = tab(library, "0");
        assertEquals("Mix", ((Cursor) playlists.getItemAtPosition(0)).getString(1));
        shadowOf(playlists).performItemClick(0);
        service();
        // The saved playlist starts from its first song with all three queued; bit 0 is set and
        // bit 3 is cleared again.
        assertEquals("Morning Walk", text(player, R.id.track_title));
        assertEquals(3, queue.getCount());
        assertEquals(1, player.mState & 9);
    }

    @Test
    public void mediaButtonsActOnQueue() {
        // Queue: Night Drive, Evening Run, Morning Walk.
        TrackPlayerActivity player = playFromLibrary(2);
        press(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals("Evening Run", text(player, R.id.track_title));
        press(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals("Night Drive", text(player, R.id.track_title));
        assertEquals(1, player.mState & 1);
        // Play and pause keys count as one press within a second.
        MediaButtonReceiver.lastPressTime = -1000;
        press(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertEquals(0, player.mState & 1);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Pause while paused, and play while playing, leave the state as it is.
        press(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertEquals(0, player.mState & 1);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        press(KeyEvent.KEYCODE_MEDIA_PLAY);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        press(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertEquals(1, player.mState & 1);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        // The headset hook toggles, so from playing it pauses.
        press(KeyEvent.KEYCODE_HEADSETHOOK);
        assertEquals(0, player.mState & 1);
        // the lock screen's, a watch's or a car's Pause and Play reach the media session
        MediaSession.CallbackStub lockScreen = ReflectionHelpers.getField(
            ReflectionHelpers.getField(ReflectionHelpers.getField(PlaybackService.get(app), "remote"), "session"), "mCbStub");
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Each callback is followed by idle and service because it is handled on the looper and
        // may send a start to the service.
        lockScreen.onPause("com.android.systemui", 0, 0);
        idle();
        service();
        assertEquals(0, player.mState & 1);
        for (int i = 0; i < 2; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
            lockScreen.onPlay("com.android.systemui", 0, 0);
            idle();
            service();
            assertEquals(1, player.mState & 1);
        }
        // The PLAY action through ShortcutPseudoActivity keeps a playing song playing.
        open(ShortcutPseudoActivity.class, ShortcutPseudoActivity.createIntent(app, "com.gt.android.BTServiceS8.action.PLAY"));
        assertEquals(1, player.mState & 1);

        // The queue outlives the service.
        press(KeyEvent.KEYCODE_MEDIA_NEXT);
        // The service is rebuilt without an intent, yet the screen still shows Evening Run, so the
        // queue is restored rather than lost.
        restartService();
        assertEquals("Evening Run", text(player, R.id.track_title));
    }

    private void press(int key) {
        // Sends only a key-down event straight to the receiver, and then runs whatever start it
        // sent.
        new MediaButtonReceiver().onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON)
            .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, key)));
        service();
    }
}
