/*
 * Exercises the main page's player with PhoneAudio's TTS and output-mix shadows. One test plays a
 * library song, feeds the screen's Visualizer to drive the waveform, then seeks and toggles
 * shuffle. Another opens the screen for a linked app: its transport buttons go out as media keys,
 * and leaving starts the floating icon and EQ bar services, which returning stops. The last checks
 * the cover slideshow for a chosen artist. AppInfoServer is started before each test.
 */
package com.gt.android.BTServiceS8;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.audiofx.Visualizer;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.ViewFlipper;

import com.gt.android.BTServiceS8.host.AppInfoServer;
import com.gt.android.BTServiceS8.host.PhoneAudio;
import com.gt.android.BTServiceS8.view.VisualizerView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The main page's player, waveform, linked app and cover slideshow. */
@Config(shadows = {PhoneAudio.TtsEngine.class, PhoneAudio.OutputMix.class})
public class MainPagePlaybackTest extends PlayerTestBase {

    @Before
    public void store() throws Exception {
        // Started before each test so the store check the main screen makes has a server to answer
        // it.
        AppInfoServer.start();
    }

    /** Picks row `row` of the library's songs (Evening Run, Morning Walk, Night Drive) from the main page. */
    void play(MainActivity main, int row) {
        // The music list button starts the library screen, which openStarted takes up; tab "3" is
        // its song list.
        main.findViewById(R.id.musiclist).performClick();
        shadowOf(tab(openStarted(LibraryActivity.class), "3")).performItemClick(row);
        service();
    }

    @Test
    public void waveformFollowsTheOutputAndTheSeekBarSeeks() {
        MainActivity main = open(MainActivity.class, null);
        play(main, 2);
        assertEquals("Night Drive", text(main, R.id.txt_media_title));
        VisualizerView waveform = main.findViewById(R.id.visualizerView);
        assertEquals(View.VISIBLE, waveform.getVisibility());
        // The screen's own visualizer is read by reflection so that its shadow can be fed data and
        // made to deliver captures.
        ShadowVisualizer output = Shadow.extract(ReflectionHelpers.getField(main, "visualizer"));
        output.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getWaveForm(byte[] bytes) {
                // A sine around 128 with amplitude 100: samples stay between 28 and 228 and repeat
                // about every 50 samples (16π).
                for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (128 + 100 * Math.sin(i / 8.0));
                return Visualizer.SUCCESS;
            }
        });
        output.triggerDataCapture();
        assertTrue(waveform.isActive());
        output.triggerDataCapture(); // the same capture again: silence
        assertFalse(waveform.isActive());

        SeekBar seek = main.findViewById(R.id.seek_bar);
        // fromUser is true, as a drag would give. The elapsed time shows at once, while the
        // service's position changes only after the main looper advances 150 ms.
        main.onProgressChanged(seek, 500, true);
        assertEquals("00:02", text(main, R.id.elapsed));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(150));
        assertEquals(2000, PlaybackService.get(app).getPosition());
        main.findViewById(R.id.shuffle).performClick();
        service();
        // The shuffle icon is checked by the resource its drawable was created from.
        assertEquals(R.drawable.shuffle_active,
            shadowOf(((ImageView) main.findViewById(R.id.shuffle)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void linkedAppGetsTheKeysAndItsFloatingIconLeadsBack() throws Exception {
        // Index 1 of the package list pairs with index 1 of the icon list checked below.
        String linked = app.getResources().getStringArray(R.array.applink_packagename)[1];
        // the linked app opens the screen from its own process: the screen is exported to it
        Intent fromLinkedApp = new Intent().setClassName(app.getPackageName(), MainActivity.class.getName()).putExtra("pkgname", linked);
        assertTrue(app.getPackageManager().getActivityInfo(fromLinkedApp.getComponent(), 0).exported);
        ActivityController<MainActivity> screen = start(MainActivity.class, fromLinkedApp);
        MainActivity main = screen.get();
        // Opened for a linked app, the screen shows that app's icon and hides the song title.
        assertEquals(View.VISIBLE, main.findViewById(R.id.radiusStreaming).getVisibility());
        assertEquals(app.getResources().obtainTypedArray(R.array.applink_icon).getResourceId(1, 0),
            shadowOf(((ImageView) main.findViewById(R.id.radiusStreaming)).getDrawable()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.txt_media_title).getVisibility());
        main.findViewById(R.id.next).performClick();
        main.findViewById(R.id.play_pause).performClick();
        // Each button gives two events with the same key code. No service is started while the
        // screen is in front.
        List<Integer> keys = new ArrayList<>();
        for (KeyEvent key : shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getDispatchedMediaKeyEvents()) {
            keys.add(key.getKeyCode());
        }
        assertEquals(List.of(KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE), keys);
        assertEquals(null, shadowOf(app).getNextStartedService());

        // left for the linked app: its floating icon, tapped, brings the screen back in app-link mode
        screen.pause().stop();
        // Stopping the screen in app-link mode starts two services, the floating icon first and
        // the EQ bar second, which is the order they are read here.
        Intent icon = shadowOf(app).getNextStartedService();
        assertEquals(FloatingMobifrenService.class.getName(), icon.getComponent().getClassName());
        ServiceController<FloatingMobifrenService> floating = Robolectric.buildService(FloatingMobifrenService.class, icon)
            .create().startCommand(0, 1);
        View view = ReflectionHelpers.getField(floating.get(), "iconView");
        long t = SystemClock.uptimeMillis();
        // A down and an up at one point, 50 ms apart, make a tap on the icon view.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(linked, back.getStringExtra("pkgname"));
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // beside it, the floating EQ bar in an overlay window
        Intent bar = shadowOf(app).getNextStartedService();
        assertEquals(FloatingEQService.class.getName(), bar.getComponent().getClassName());
        ServiceController<FloatingEQService> eq = Robolectric.buildService(FloatingEQService.class, bar).create().startCommand(0, 1);
        WindowManager.LayoutParams window = ReflectionHelpers.getField(eq.get(), "layoutParams");
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, window.type);
        // Coming back to the screen stops both services, the icon first.
        screen.restart().start().resume();
        assertEquals(FloatingMobifrenService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(FloatingEQService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // a local song leaves app-link mode: leaving no longer starts the icon
        play(main, 1);
        assertEquals(View.VISIBLE, main.findViewById(R.id.txt_media_title).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.radiusStreaming).getVisibility());
        screen.pause().stop();
        assertEquals(null, shadowOf(app).getNextStartedService());
        screen.restart().start().resume();
    }

    @Test
    public void coverSlideshowRunsForTheChosenArtist() {
        // Two cover URIs separated by "::::".
        String covers = "android.resource://com.gt.android.BTServiceS8/drawable/ono1::::android.resource://com.gt.android.BTServiceS8/drawable/ono2";
        app.getSharedPreferences("SYS_Pref", 0).edit().putBoolean("preference_useralbumcover_onoff", true)
            .putString("preference_useralbumcover_artistname", "Ana").putString("preference_useralbumcover_uris", covers).commit();
        MainActivity main = open(MainActivity.class, null);
        ViewFlipper slideshow = main.findViewById(R.id.onoflipper);
        assertEquals(3, slideshow.getChildCount()); // the slogan and two covers
        play(main, 1); // Morning Walk by Ana Lee
        assertEquals(View.VISIBLE, main.findViewById(R.id.rlono).getVisibility());
        // The stored name matches an artist it is only part of. A match shows the cover panel and
        // starts flipping; no match hides the panel and stops it.
        assertTrue(slideshow.isFlipping());
        play(main, 2); // Night Drive by Ben Ortiz
        assertEquals(View.GONE, main.findViewById(R.id.rlono).getVisibility());
        assertFalse(slideshow.isFlipping());
        // the name is plain text, brackets and all
        app.getSharedPreferences("SYS_Pref", 0).edit().putString("preference_useralbumcover_artistname", "Ana [").commit();
        play(main, 1);
        assertEquals(View.GONE, main.findViewById(R.id.rlono).getVisibility());
    }
}
