/*
 * Plays library songs from the main page and reads what its lyrics panel shows. Setup turns the
 * panel preference on, reports Wi-Fi connected with no mobile network, and installs LyricsServer,
 * all before MainActivity opens. Lyrics come from LyricsDatabase, from the server, or from the
 * file's own tag. Stored lyrics are keyed by the song key LinkParser derives from the file path.
 * play() waits for the lookup queued on AsyncTask's serial executor, and rows() reads the panel as
 * the user sees it.
 */
package com.gt.android.BTServiceS8;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.gt.android.BTServiceS8.host.LyricsServer;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** The main page's lyrics panel; library rows: 0 Evening Run (3 s), 1 Morning Walk, 2 Night Drive. */
public class LyricsTest extends PlayerTestBase {
    /**
     * Tests queue the server's answers with hold().
     */
    private LyricsServer server;
    private MainActivity main;

    @Before
    public void lyricsOn() throws Exception {
        app.getSharedPreferences("SYS_Pref", 0).edit().putBoolean("preference_show_lyrics", true).commit();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, NetworkInfo.State.CONNECTED));
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null); // no mobile radio
        server = LyricsServer.install();
        main = open(MainActivity.class, null);
    }

    @Test
    public void storedLyricsFollowPlayback() {
        saveLyrics("Evening Run", "[00:00.50]one\n[00:01.500]two");
        play(0);
        assertEquals(asList("one", "two"), rows());
        // The lines start at 0.5 s and 1.5 s, the second written with three fraction digits. At
        // 1.1 s only the first has begun, and at 2.1 s the second has.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(asList("*one", "two"), rows());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(asList("one", "*two"), rows());
    }

    @Test
    public void serverLyricsAreFetchedAndCached() throws Exception {
        // The first answer is reached by the song's key alone; the second carries no key, only
        // artist, title and length.
        server.hold(songKey("Night Drive"), null, null, 0, "[00:00.50]night\n[00:01.50]drive")
            .hold(null, "Ana Lee", "Morning Walk", 2000, "[00:00.50]morning");
        play(2);
        assertEquals(asList("night", "drive"), rows());
        // The key is unknown to the server: its search by title, artist and length finds them.
        play(1);
        assertEquals(asList("morning"), rows());

        // A new install replaces the server that held the answers, so showing them again relies on
        // what the first fetch stored.
        LyricsServer.install();
        play(2);
        assertEquals(asList("night", "drive"), rows());
    }

    @Test
    public void tagLyricsShowWhenNoOneElseHasAny() throws Exception {
        AudioFile file = AudioFileIO.read(new File(path("Evening Run")));
        file.getTagOrCreateAndSetDefault().setField(FieldKey.LYRICS, "la la\nlo lo");
        file.commit();
        play(0);
        // Tag lyrics carry no time tags: a label row comes first, and each text line becomes its
        // own row.
        assertEquals(asList(main.getString(R.string.tagLyrics), "la la", "lo lo"), rows());
    }

    @Test
    public void checkboxAndCloseButtonHideThePanel() {
        saveLyrics("Evening Run", "[00:00.50]one");
        play(0);
        View panel = main.findViewById(R.id.lyricslayout);
        CheckBox box = main.findViewById(R.id.checkLyrics);
        // Unticking hides the panel and clears the preference, and ticking shows it again. The
        // close button hides it, unticks the box and clears the preference as well.
        box.performClick();
        assertEquals(View.GONE, panel.getVisibility());
        assertFalse(app.getSharedPreferences("SYS_Pref", 0).getBoolean("preference_show_lyrics", true));
        box.performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        main.findViewById(R.id.ibclose).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        assertFalse(box.isChecked());
        assertFalse(app.getSharedPreferences("SYS_Pref", 0).getBoolean("preference_show_lyrics", true));
    }

    /** Chooses the library's song row and waits for the lyrics lookup the main page starts. */
    private void play(int row) {
        // Clicking a row of tab "3" plays that song.
        shadowOf(tab(open(LibraryActivity.class, null), "3")).performItemClick(row);
        service();
        // An empty task on the same serial executor runs only after every task queued before it,
        // so its completion proves the lookup has finished. Past 10 s, or on any failure, the test
        // fails.
        FutureTask<Void> lookup = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(lookup);
        try {
            lookup.get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // idle() comes after the wait, so whatever the lookup handed back to the main thread is
        // there to run before rows are read.
        idle();
    }

    /** The panel's rows as the user sees them, the highlighted one marked "*"; none while it is hidden. */
    private List<String> rows() {
        ListView list = main.findViewById(R.id.lvLyrics);
        List<String> rows = new ArrayList<>();
        boolean shown = main.findViewById(R.id.lyricslayout).getVisibility() == View.VISIBLE;
        // A hidden panel or a missing adapter ends the loop at once, giving an empty list.
        for (int i = 0; shown && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            TextView text = list.getAdapter().getView(i, null, list).findViewById(R.id.tvText);
            // Rows that are not highlighted are drawn light grey; any other colour counts as the
            // current line.
            rows.add((text.getCurrentTextColor() == Color.LTGRAY ? "" : "*") + text.getText());
        }
        return rows;
    }

    private void saveLyrics(String title, String lrc) {
        LyricsDatabase db = new LyricsDatabase(app).open();
        db.save(songKey(title), lrc);
        db.close();
    }

    private String songKey(String title) {
        LinkParser parser = new LinkParser();
        parser.parse(path(title));
        return parser.songKey;
    }

    private String path(String title) {
        // The title must be in the media store; the path is the _data column of the first matching
        // row.
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://media/external/audio/media"),
            new String[] { "_data" }, "title=?", new String[] { title }, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }
}
