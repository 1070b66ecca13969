/*
 * Checks LibraryActivity's tabs against the saved tab order: the default titles, hiding and moving
 * a tab from TabOrderActivity, playing an artist from its tab, and resetting an order that cannot
 * be read. PlayerTestBase supplies the app field and the start, open, openStarted, tab and service
 * helpers used here.
 */
package com.gt.android.BTServiceS8;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class LibraryTabsTest extends PlayerTestBase {

    /**
     * Joins every tab title with a trailing comma, so the whole order compares as one string and
     * an empty bar gives "".
     */
    private static String tabs(LibraryActivity library) {
        TabWidget widget = library.findViewById(android.R.id.tabs);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < widget.getTabCount(); i++) {
            titles.append(((TextView) widget.getChildTabViewAt(i).findViewById(android.R.id.title))
                .getText()).append(',');
        }
        return titles.toString();
    }

    @Test
    public void tabsFollowTheSavedOrderAndArtistsPlay() {
        ActivityController<LibraryActivity> screen = start(LibraryActivity.class, null);
        LibraryActivity library = screen.get();
        assertEquals("Playlists,Artists,Albums,Songs,Genres,Files,Album artists,Composers,", tabs(library));

        // Menu item 2 starts TabOrderActivity, which openStarted then brings up from the started
        // intent.
        shadowOf(library).clickMenuItem(2);
        TabOrderActivity order = openStarted(TabOrderActivity.class);
        // Playlists off, then dragged to the fourth place: it stays off.
        shadowOf((ListView) order.findViewById(R.id.list)).performItemClick(0);
        order.drop(0, 3);
        // Pausing and resuming the library makes it read the saved order again.
        screen.pause().resume();
        assertEquals("Artists,Albums,Songs,Genres,Files,Album artists,Composers,", tabs(library));

        // The item at row 1 of tab "1" is an artist name; clicking it fills the playlist with that
        // artist's single song.
        ListView artists = tab(library, "1");
        assertEquals("Ben Ortiz", artists.getItemAtPosition(1));
        shadowOf(artists).performItemClick(1);
        // Lets the playback service take the request before the playlist is read.
        service();
        assertEquals("Night Drive", PlaybackService.get(app).getPlaylist().getRelative(0).title);
        assertEquals(1, PlaybackService.get(app).getPlaylist().getSize());
    }

    @Test
    public void badTabOrderIsReset() {
        // Stores an order the screen cannot read before the order screen opens.
        PlaybackService.getSettings(app).edit().putString("tab_order", "\u0080\u0081\u0082\u0083\u0084\u0085\u0086\u0077").commit();
        TabOrderActivity order = open(TabOrderActivity.class, null);
        // The screen still lists all eight tabs, and the stored order is set back to the default.
        assertEquals(8, ((ListView) order.findViewById(R.id.list)).getCount());
        assertEquals(PrefDefaults.TAB_ORDER, PlaybackService.getSettings(app).getString("tab_order", null));
    }
}
