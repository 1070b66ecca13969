/*
 * Tests PlaylistManager directly on songs served by the media provider fixture, loading albums
 * with different load modes. It checks where new songs land relative to the current one, how
 * shuffle on and off keeps the current song, and that a queue written by persistState and read
 * back by restoreState behaves the same. loadQuery is always given the app context and a request
 * built by album().
 */
package com.gt.android.BTServiceS8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.provider.MediaStore;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;

/** PlaylistManager's load modes and shuffle, on the media provider's songs. */
public class PlayQueueTest extends PlayerTestBase {

    /**
     * Builds a request for every song of one album, ordered by the "track" column. loadMode is
     * what decides where loadQuery places the songs.
     */
    private static QueryRequest album(String album, int mode) {
        QueryRequest request = new QueryRequest(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            MediaTrack.SONG_PROJECTION, "album=?", new String[] { album }, "track");
        request.loadMode = mode;
        return request;
    }

    /**
     * Reads the titles in queue order by index, so the lists can be compared before and after a
     * load.
     */
    private static ArrayList<String> titles(PlaylistManager queue) {
        ArrayList<String> titles = new ArrayList<>();
        for (int i = 0; i < queue.getSize(); i++) titles.add(queue.getItem(i).title);
        return titles;
    }

    @Test
    public void enqueueAfterCurrentOnEmptyQueue() {
        PlaylistManager queue = new PlaylistManager(app);
        // The fixture's "First Light" album has two songs and loadQuery returns how many it added.
        // The first one becomes current, as getRelative(0) shows.
        assertEquals(2, queue.loadQuery(app, album("First Light", 1)));
        assertEquals("Morning Walk", queue.getRelative(0).title);
    }

    @Test
    public void skipsOnAnEmptyQueueFindNoSong() {
        PlaylistManager queue = new PlaylistManager(app);
        // With nothing queued, skip returns null both for argument 2 and after shuffle mode 2 is
        // set.
        assertNull(queue.skip(2)); // by album
        queue.setShuffleMode(2);
        assertNull(queue.skip(1));
    }

    @Test
    public void playNextWhileShufflingShufflesOnlyTheNewSongs() {
        // Sixteen songs: indices 0 to 7 go to album "Old" and 8 to 15 go to "New".
        for (int i = 0; i < 16; i++) media.addSong(i < 8 ? "Old" : "New", "Cy", "Rock", i, "Part " + i, 0xFF33CC33, 200);
        PlaylistManager queue = new PlaylistManager(app);
        queue.loadQuery(app, album("Old", 0));
        queue.setShuffleMode(1);
        queue.setPosition(0);
        ArrayList<String> before = titles(queue);
        queue.loadQuery(app, album("New", 7));
        ArrayList<String> after = titles(queue);
        assertEquals(before.get(0), after.get(0));
        // With mode 7 the current song stays at 0 and the eight new songs fill 1 to 8. The other
        // seven old songs keep their shuffled order, moved from 1–7 to 9–15.
        assertEquals(before.subList(1, 8), after.subList(9, 16));
    }

    @Test
    public void shuffleOffLeavesRemovedSongsOutAndFollowsCurrent() throws Exception {
        PlaylistManager queue = new PlaylistManager(app);
        queue.loadQuery(app, album("First Light", 0));
        queue.loadQuery(app, album("City Lines", 2));
        queue.setShuffleMode(1);
        MediaTrack current = queue.setPosition(queue.getSize() - 1);
        // Removes whichever of ids 1 and 2 is not current, so the current song is never the
        // removed one.
        queue.removeById(current.trackId == 1 ? 2 : 1);
        queue.setShuffleMode(0);
        // The three songs minus the removed one leave two, so turning shuffle off does not bring
        // it back.
        assertEquals(2, queue.getSize());
        assertEquals(current, queue.getRelative(0));

        // A restored queue holds new objects.
        queue.setShuffleMode(1);
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        queue.persistState(new DataOutputStream(saved));
        PlaylistManager restored = new PlaylistManager(app);
        restored.restoreState(new DataInputStream(new ByteArrayInputStream(saved.toByteArray())));
        current = restored.getRelative(0);
        restored.setShuffleMode(0);
        // Equality, not identity, is what lets the unshuffled queue find the restored current song
        // again.
        assertEquals(current, restored.getRelative(0));
    }
}
