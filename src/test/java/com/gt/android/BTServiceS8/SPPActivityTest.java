/*
 * Robolectric tests that open SPPActivity against a simulated headset (Headset) and a game list
 * served by GameListServer. They then check the "SYS_Pref" preferences, the checked mode buttons,
 * the started intents and the frames the headset received. setUp starts the server and seeds one
 * live game before each test, which is why most tests call start(1). tearDown resets Headset so
 * links and frames don't carry into the next test. The walkie-talkie tests advance the main looper
 * by 3 s of fake time, and the outcome depends on whether the link was confirmed within that
 * window.
 */
package com.gt.android.BTServiceS8;

import static com.gt.android.BTServiceS8.Screens.click;
import static com.gt.android.BTServiceS8.Screens.next;
import static com.gt.android.BTServiceS8.Screens.sys;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gt.android.BTServiceS8.host.GameListServer;
import com.gt.android.BTServiceS8.host.Headset;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Walkie-talkie mode, partner apps, video links and the game list of SPPActivity. */
@RunWith(RobolectricTestRunner.class)
public class SPPActivityTest {
    /**
     * Read from the application context, so it is the same preference file the activity writes;
     * each assertion reads the value as of that moment in the test.
     */
    final SharedPreferences sys = RuntimeEnvironment.getApplication().getSharedPreferences("SYS_Pref", 0);

    @Before
    public void setUp() throws Exception {
        // The server must be running and seeded before any activity is built, because the activity
        // fetches the list as it starts.
        GameListServer.start();
        // The last argument is a flag; rows added with 1 are left out of the shown list, as the
        // game-list test expects.
        GameListServer.add(1, "com.game.one", "하나", "One Run", "메모", "run and jump", 0);
    }

    @After
    public void tearDown() throws Exception {
        // Clears the simulated headset so a link or queued frames from one test can't satisfy an
        // await in the next.
        Headset.reset();
    }

    /** Opens the screen and waits for the game list it fetches. */
    static SPPActivity start(int games) {
        // setup() drives the activity through create, start and resume, so its list fetch has
        // begun when this returns.
        SPPActivity spp = Robolectric.buildActivity(SPPActivity.class).setup().get();
        ListView list = spp.findViewById(R.id.game_list);
        // Waits until the adapter count equals games exactly; a surplus or missing row keeps the
        // condition false.
        Headset.await(() -> list.getAdapter().getCount() == games);
        return spp;
    }

    /**
     * Only the mode buttons are passed here; a view of another type would throw
     * ClassCastException.
     */
    static boolean checked(SPPActivity spp, int id) {
        return ((CheckedTextView) spp.findViewById(id)).isChecked();
    }

    @Test
    public void walkieTalkieModeReleasesTheLinkAndTakesItBackWhenTheServiceConnects() {
        // Connected before the screen opens so the activity starts with a linked headset.
        Headset headset = Headset.connect("GBH-S880");
        SPPActivity spp = start(1);

        // Turning the mode on is expected to drop the app's link and to store mode on and
        // system-connected off.
        click(spp, R.id.zello_on);
        Headset.await(() -> !headset.isLinked());
        assertTrue(sys.getBoolean("preference_zello_onoff", false));
        assertFalse(sys.getBoolean("preference_sys_connected", true));
        assertTrue(checked(spp, R.id.zello_on));
        assertEquals(spp.getString(R.string.setting_spp_modehelp_on), Screens.text(spp, R.id.sppmodehelp));

        // Remembers how many frames were already sent, so the await below matches only new frames
        // and get(sent) is the first frame after the switch.
        int sent = headset.frames().size();
        click(spp, R.id.zello_off);
        Headset.await(() -> headset.isLinked() && headset.frames().size() > sent);
        assertEquals(sys("GBAT"), headset.frames().get(sent));
        // the Connected broadcast came within 3 s: the mode stays off
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The link came back in time, so the mode stays off, the stop broadcast has gone out and
        // the off button stays checked.
        assertFalse(sys.getBoolean("preference_zello_onoff", true));
        assertTrue(sys.getBoolean("preference_sys_connected", false));
        assertTrue(checked(spp, R.id.zello_off));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
            .anyMatch(i -> "com.gt.mobifren.sppstop".equals(i.getAction())));
    }

    @Test
    public void tappingTheSelectedModeKeepsItAndNoConfirmationTurnsItBackOn() {
        Headset headset = Headset.connect("GBH-S880");
        SPPActivity spp = start(1);

        click(spp, R.id.zello_off); // already selected: nothing changes
        assertFalse(sys.getBoolean("preference_zello_onoff", false));
        assertTrue(checked(spp, R.id.zello_off));
        // The mode is switched on first so that the second tap below hits the already-selected
        // button.
        click(spp, R.id.zello_on);
        Headset.await(() -> !headset.isLinked());
        click(spp, R.id.zello_on); // selected again: the mode stays on
        assertTrue(sys.getBoolean("preference_zello_onoff", false));
        assertFalse(sys.getBoolean("preference_sys_connected", true));
        assertTrue(checked(spp, R.id.zello_on));

        // Turning the mode off flips both preferences and the button at once, before any
        // confirmation arrives.
        click(spp, R.id.zello_off);
        assertFalse(sys.getBoolean("preference_zello_onoff", true));
        assertTrue(sys.getBoolean("preference_sys_connected", false));
        assertTrue(checked(spp, R.id.zello_off));
        // the service never confirms the link within 3 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // With no confirmation, the mode is put back on, the error toast is shown and
        // BTConnectionService is stopped.
        assertTrue(sys.getBoolean("preference_zello_onoff", false));
        assertFalse(sys.getBoolean("preference_sys_connected", true));
        assertTrue(checked(spp, R.id.zello_on));
        assertEquals(spp.getString(R.string.walkietalkie_mode_error_contents), ShadowToast.getTextOfLatestToast());
        assertEquals(BTConnectionService.class.getName(),
            shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void partnerAppsAndVideoLinks() throws Exception {
        // No headset is connected in this test; only the partner-app and link buttons are
        // exercised.
        SPPActivity spp = start(1);
        click(spp, R.id.zelloapp);
        // The partner app is not installed here, so the button opens its store details page
        // instead.
        assertEquals("market://details?id=com.loudtalks", next(spp).getDataString());

        // Registers a launcher activity so the package resolves as installed.
        Screens.install("com.vobee.android");
        // While the mode is off, the activity shows an alert dialog instead of launching the app.
        click(spp, R.id.vobeeapp); // mode off
        assertEquals(spp.getString(R.string.need_activate_walkietalkie_mode),
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // commit() writes synchronously, so the next click reads the mode as on.
        sys.edit().putBoolean("preference_zello_onoff", true).commit();
        click(spp, R.id.vobeeapp);
        assertEquals("com.vobee.android", next(spp).getComponent().getPackageName());

        // Each of these views starts a view intent carrying the fixed link as its data string.
        click(spp, R.id.iv_sample);
        assertEquals("https://youtu.be/k0I5MxqrNvA", next(spp).getDataString());
        click(spp, R.id.iv_simul);
        assertEquals("https://youtu.be/Zc4poV28aXA", next(spp).getDataString());
        click(spp, R.id.txt_homepage);
        assertEquals("https://www.vendor.example/support/developer.php", next(spp).getDataString());
    }

    @Test
    public void gameListIsFetchedIntoTheDatabaseShownSearchedAndOpened() {
        // Together with the row from setUp the server holds three games; the withdrawn one is left
        // out, so start(2) waits for two rows.
        GameListServer.add(2, "com.game.two", "둘", "Two Race", "경주", "race", 0);
        GameListServer.add(3, "com.game.old", "셋", "Old One", "", "", 1); // withdrawn
        SPPActivity spp = start(2);
        ListView list = spp.findViewById(R.id.game_list);
        // Builds row 1 directly from the adapter, with no recycled view, to read the title it
        // would show.
        TextView title = list.getAdapter().getView(1, null, list).findViewById(R.id.game_title);
        assertEquals("Two Race", title.getText().toString());

        ((EditText) spp.findViewById(R.id.txt_search)).setText("둘");
        click(spp, R.id.game_search);
        assertEquals(1, list.getAdapter().getCount());
        // The click passes no view; only the position and the adapter's item id reach the
        // listener.
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        // Intent has no value equality, so both sides are turned into URI strings and compared.
        assertEquals(new Intent(Intent.ACTION_VIEW).setData(android.net.Uri.parse("market://details?id=com.game.two")).toUri(0),
            next(spp).toUri(0));

        // the server drops a game: the next fetch removes it from the database
        GameListServer.remove(1);
        // A second activity fetches again; start(1) returns only once the list holds exactly one
        // row, so a row for the removed game left in the database makes the await fail.
        start(1);
    }
}
