/*
 * Sets up a simulated phone for the player tests: a media provider fixture installed per test,
 * lyrics turned off, and PlaybackService built only when the app starts it. Screens opened through
 * start or open are recorded and torn down after each test, before the service and then the
 * provider. service() stands in for the system by delivering pending service starts, so tests call
 * it after any action that may start playback.
 */
package com.gt.android.BTServiceS8;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.gt.android.BTServiceS8.host.MediaStoreHost;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;

/**
 * The phone for the player tests: the media provider with its three songs (Evening Run, Morning
 * Walk, Night Drive by title), PlaybackService run from the starts the app sends, screens opened
 * as the app opens them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PlayerTestBase {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected MediaStoreHost media;
    /**
     * Built lazily from the first PlaybackService start, and stays null if nothing started it.
     */
    private ServiceController<PlaybackService> service;
    /**
     * Every screen opened through start, in opening order, so close can pause, stop and destroy
     * each one.
     */
    private final ArrayList<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void phone() {
        media = MediaStoreHost.install(app);
        // Written before any screen is built, so every screen starts with lyrics off.
        app.getSharedPreferences("SYS_Pref", 0).edit().putBoolean("preference_show_lyrics", false).commit();
    }

    @After
    public void close() {
        // The screens go first, while the service and provider they use still exist.
        for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
        if (service != null) service.destroy();
        media.shutdown();
    }

    /** Runs the PlaybackService starts sent so far, as the system does. */
    protected PlaybackService service() {
        // Drains every pending start and skips those for other services. The first PlaybackService
        // start also creates the service, and each start is delivered with flags 0 and start id 1.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (!i.getComponent().getClassName().equals(PlaybackService.class.getName())) continue;
            if (service == null) service = Robolectric.buildService(PlaybackService.class, i).create();
            service.withIntent(i).startCommand(0, 1);
        }
        idle();
        // Returns the running instance through PlaybackService.get once the looper has handled the
        // start.
        return PlaybackService.get(app);
    }

    protected void restartService() {
        // Needs service() to have created the service first; the new one gets no intent and only
        // create runs.
        service.destroy();
        service = Robolectric.buildService(PlaybackService.class).create();
        idle();
    }

    protected <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        // Building a screen may itself start the service, so its starts are run at once.
        service();
        return screen;
    }

    protected <T extends Activity> T open(Class<T> type, Intent intent) {
        return start(type, intent).get();
    }

    /** Opens the activity the app started last, checking its class. */
    protected <T extends Activity> T openStarted(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Fails when the app started nothing, or started a different class.
        org.junit.Assert.assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(type, intent);
    }

    protected static ListView tab(LibraryActivity library, String id) {
        TabHost tabs = library.findViewById(android.R.id.tabhost);
        // Tabs are chosen by tag, and idling lets the chosen list fill before it is returned.
        tabs.setCurrentTabByTag(id);
        idle();
        return (ListView) tabs.getCurrentView();
    }

    /** Chooses row `row` of the library's songs tab and opens the player from the now-playing bar. */
    protected TrackPlayerActivity playFromLibrary(int row) {
        LibraryActivity library = open(LibraryActivity.class, null);
        shadowOf(tab(library, "3")).performItemClick(row);
        service();
        // A second library screen is opened so that its now-playing bar shows the song just
        // chosen, and clicking it must start TrackPlayerActivity.
        open(LibraryActivity.class, null).findViewById(R.id.now_playing).performClick();
        return openStarted(TrackPlayerActivity.class);
    }

    protected static String text(Activity screen, int id) {
        // String.valueOf turns the CharSequence into a String, so null text compares as "null".
        return String.valueOf(((TextView) screen.findViewById(id)).getText());
    }

    protected static void idle() {
        // Runs only the tasks already due on the main looper; it never moves the clock, which is
        // why the tests use idleFor for timed steps.
        shadowOf(getMainLooper()).idle();
    }
}
