/*
 * Keeps one play list where entries before currentIndex are history and entries after it are
 * upcoming, together with a repeat mode and a shuffle mode. Each mutating public method takes the
 * lock, records the previous, current and next tracks with snapshotState, changes the list, then
 * calls notifyChanges to report which of those moved. After the lock is released it calls
 * notifyListener, which drops a stale shuffle cache and announces the change. getRelative resolves
 * offsets with wrap-around, and in repeat mode 4 it appends random tracks at the end. persistState
 * and restoreState write and read the same stream layout.
 */
package com.gt.android.BTServiceS8;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.ListIterator;

public final class PlaylistManager {
    /**
     * The current play order list
     */
    private ArrayList<MediaTrack> queue = new ArrayList<>(12);

    /**
     * Copy of the queue taken right after each load, before the new tracks are shuffled;
     * setShuffleMode uses it to put tracks back in play order, and it is persisted beside the
     * queue.
     */
    private ArrayList<MediaTrack> originalQueue = new ArrayList<>(12);

    /**
     * The previous, current, and next tracks
     */
    private MediaTrack previousTrack, currentTrack, nextTrack;

    /**
     * The index of the currently active song in the history of the queue
     */
    private int currentIndex;

    /**
     * The index and queue size saved before a change
     */
    private int savedIndex, savedSize;

    private final Context context;

    /**
     * May stay null; notifyChanges then does nothing, and notifyListener only checks the shuffle
     * cache.
     */
    private PlaylistListener listener;

    /**
     * Current repeat mode, shuffle mode and the queue hash the shuffled list was built from
     */
    private int repeatMode, shuffleMode, shuffledHash;

    /**
     * Cached shuffled copy of the queue; notifyListener clears it once the queue's hashCode
     * differs from shuffledHash, so the next wrap builds a fresh order.
     */
    private ArrayList<MediaTrack> shuffledList;

    /**
     * Indexed by repeat mode, so its five entries also bound the repeat modes restoreState accepts
     * to 0 through 4.
     */
    public static final int[] REPEAT_ICONS = {R.drawable.btn_music_repeat_none
            ,R.drawable.btn_music_repeat_all
            ,R.drawable.btn_music_repeat_one
            ,R.drawable.stop_current_active
            ,R.drawable.random_active};

    public static final int[] REPEAT_LABELS = {R.string.musicRepeatModeNone
            ,R.string.musicRepeatModeAll
            ,R.string.musicRepeatModeOne
            ,R.string.musicRepeatModeOne
            ,R.string.musicRepeatModeOne};

    /**
     * Indexed by shuffle mode; its four entries bound the shuffle modes restoreState accepts to 0
     * through 3.
     */
    public static final int[] SHUFFLE_ICONS = {R.drawable.shuffle_inactive
            ,R.drawable.shuffle_active
            ,R.drawable.shuffle_active
            ,R.drawable.shuffle_album_active};

    public static final int[] SHUFFLE_LABELS = {R.string.musicShuffleOff
            ,R.string.musicShuffleOn
            ,R.string.musicShuffleOn
            ,R.string.musicShuffleOn};

    /**
     * @param c Used to contact the media store
     */
    public PlaylistManager(Context c) {
        this.context = c;
    }

    /**
     * Returns a copy of the shuffled queue, building a new shuffle unless
     * refresh is set and one already exists
     */
    private ArrayList<MediaTrack> getPlaylist(boolean refresh) {
        // With refresh false the cache is always dropped, so callers wanting a new order pass
        // false and wrap-around callers pass true to reuse the cached one.
        if (!refresh) {
            shuffledList = null;
        }
        if (shuffledList == null) {
            ArrayList<MediaTrack> shuffled = new ArrayList<>(queue);
            MediaUtils.shuffle(shuffled, shuffleMode == 3);
            shuffledList = shuffled;
            // Recording the hash lets notifyListener detect that the queue has changed since this
            // shuffle was made.
            shuffledHash = queue.hashCode();
        }
        // A copy is returned, so callers can install it as the queue and edit it without altering
        // the cache.
        return new ArrayList<>(shuffledList);
    }

    /**
     * Sends notifications when key play queue elements change
     */
    private void notifyChanges() {
        // Relies on snapshotState having run earlier in the same locked section; tracks are
        // compared by id at offsets -1, 1 and 0 in that order.
        if (listener == null) return;
        final MediaTrack previous = getRelative(-1);
        final MediaTrack current =  getRelative(0);
        final MediaTrack next =  getRelative(1);
        if (MediaTrack.getTrackId(previousTrack) != MediaTrack.getTrackId(previous)) {
            listener.onTrackMoved(-1, previous);
        }
        if (MediaTrack.getTrackId(nextTrack) != MediaTrack.getTrackId(next)) {
            listener.onTrackMoved(1, next);
        }
        if (MediaTrack.getTrackId(currentTrack) != MediaTrack.getTrackId(current)) {
            listener.onTrackMoved(0, current);
        }
        // A change of index or length is reported even when the three neighbouring tracks stay the
        // same.
        if (currentIndex != savedIndex || queue.size() != savedSize) {
            listener.onPlaylistCleared();
        }
    }

    /**
     * Advance the current position in the queue
     *
     * @param step The number of positions to move
     */
    private void advance(int step) {
        // Example: size 5, index 4, step 1 gives 5, which wraps to 0 outside repeat mode 4; in
        // mode 4 the index becomes 5, and the next getRelative(0) appends a random track there.
        int next = currentIndex + step;
        if (repeatMode != 4 && next == queue.size()) {
            if (shuffleMode != 0 && !queue.isEmpty()) {
                // On wrap-around while shuffling, the queue becomes the cached shuffle, or a new
                // one if nothing is cached.
                queue = getPlaylist(true);
            }
            next = 0;
        } else if (next < 0) {
            // Stepping back from 0 lands on the last track, except in repeat mode 4, where the
            // index stays at 0.
            next = repeatMode != 4 ? Math.max(0, queue.size() - 1) : 0;
        }
        currentIndex = next;
        // Shuffle mode 2 reshuffles on every move but keeps the newly current track at its index.
        if (shuffleMode == 2 && !queue.isEmpty()) {
            realign();
        }
    }

    private void notifyListener() {
        // The cached shuffle is only dropped here, outside the lock, when the queue no longer
        // hashes the same as when it was built.
        if (shuffledList != null && shuffledHash != queue.hashCode()) {
            shuffledList = null;
        }
        if (listener != null) {
            listener.onPlaylistChanged();
        }
    }

    /**
     * Truncate unneeded previous items
     */
    private void trimHistory(final int prevCount) {
        synchronized (this) {
            // Example: index 23 with prevCount 20 removes the three oldest entries and leaves
            // index 20; the lock is reentrant, since getRelative calls this while already holding
            // it.
            while (currentIndex > prevCount) {
                queue.remove(0);
                currentIndex--;
            }
        }
        notifyListener();
    }

    private void realign() {
        synchronized (this) {
            // Taken after advance, so currentTrack is the track just moved to.
            snapshotState();
            // false forces a new shuffle; the swap then puts the current track back at
            // currentIndex, so playback position does not jump.
            final ArrayList<MediaTrack> newPlaylist = getPlaylist(false);
            final int newPos = newPlaylist.indexOf(currentTrack);
            Collections.swap(newPlaylist, newPos, currentIndex);
            queue = newPlaylist;
            notifyChanges();
        }
        notifyListener();
    }

    private void snapshotState() {
        previousTrack = getRelative(-1);
        currentTrack = getRelative(0);
        nextTrack = getRelative(1);
        savedIndex = currentIndex;
        savedSize = queue.size();
    }

    /**
     * Opens the specified query into the queue
     *
     * @return The number of tracks added
     */
    public int loadQuery(Context context, QueryRequest request) {
        Cursor cursor;
        // A null cursor means nothing was loaded, and the queue is left untouched.
        cursor = request.runQuery(context.getContentResolver());
        if (cursor == null) return 0;
        final int mode = request.loadMode;
        final int type = request.loadType;
        final long id = request.loadData;
        int count = cursor.getCount();
        // Type 5 with a single filter argument gets one retry when nothing matched; a filter of
        // "abcd" is retried as "abc".
        if (count == 0 && type == 5) {
            final String[] selectionArgs = request.selectionArgs;
            if (selectionArgs.length == 1) {
                // Retry with the last character of the filter dropped
                final String filter = selectionArgs[0];
                final String shortFilter = filter.substring(0, filter.length() - 1);
                cursor.close();
                cursor = MediaUtils.queryByFilter(shortFilter);
                count = cursor.getCount();
            }
        }
        if (count == 0) {
            cursor.close();
            return 0;
        }
        MediaTrack startTrack = null;
        int added;
        synchronized (this) {
            final ArrayList<MediaTrack> queue = this.queue;
            // Snapshot before the mode edits the queue, so notifyChanges can compare against the
            // old neighbours.
            snapshotState();
            switch (mode) {

                // These modes replace the whole queue and start from index 0.
                case 0:
                case 3:
                case 4: {
                    queue.clear();
                    currentIndex = 0;
                    break;
                }

                // Keeps history and the current track and drops the rest before appending: index 2
                // in a queue of 5 leaves 3 tracks.
                case 1: {
                    if (currentIndex + 1 < queue.size()) {
                        queue.subList(currentIndex + 1, queue.size()).clear();
                    }
                    break;
                }
                case 2:
                case 5:
                case 6:
                case 7: {
                    // In repeat mode 4, marked upcoming tracks are removed before appending. The
                    // walk goes backward so each removal leaves the indices still to be checked
                    // unchanged.
                    if (repeatMode == 4) {
                        for (int i = queue.size() - 1; i > currentIndex; --i) {
                            if (queue.get(i).isMarked()) {
                                queue.remove(i);
                            }
                        }
                    }
                    break;
                }

                default: {
                    throw new IllegalArgumentException("Invalid mode: " + mode);
                }
            }
            int curPos = queue.size();
            // The new block normally starts at the old end, but mode 7 inserts it right after the
            // current track when upcoming tracks exist: index 1 in a queue of 5 gives start 2.
            int start = (curPos > currentIndex + 1 && mode == 7)
                    ? currentIndex + 1 : curPos;
            added = 0;
            MediaTrack item;
            for (int i = 0; i != count; ++i) {
                cursor.moveToPosition(i);
                item = new MediaTrack(-1);
                item.readFromCursor(cursor);
                // Rows that do not form a valid track are skipped and not counted in the returned
                // total.
                if (item.isValid()) {
                    queue.add(start++, item);
                    added++;
                    // Only the first matching row becomes the start track.
                    if (startTrack == null) {
                        // In modes 3 and 6, loadData is a cursor row number. In modes 4 and 5 it
                        // is matched against the artist, album or track id selected by loadType.
                        if ((mode == 3 || mode == 6) && i == id) {
                            startTrack = item;
                        } else if (mode == 4 || mode == 5) {
                            long cid;
                            switch (type) {
                                case 0: {
                                    cid = item.artistId;
                                    break;
                                }
                                case 1: {
                                    cid = item.albumId;
                                    break;
                                }
                                case 2:
                                case 6: {
                                    cid = item.trackId;
                                    break;
                                }
                                default: {
                                    throw new IllegalArgumentException("Unsupported id type: " + type);
                                }
                            }
                            if (cid == id) {
                                startTrack = item;
                            }
                        }
                    }
                }
            }
            cursor.close();
            // Copied before shuffling, so it holds the load order that setShuffleMode later
            // restores.
            originalQueue = new ArrayList<>(queue);
            if (shuffleMode != 0) {
                // Only the new range, which ends at start, is shuffled. Tracks that were already
                // there keep their places.
                MediaUtils.shuffle(queue.subList(start - added, start),
                        shuffleMode == 3);
            }
            if (startTrack != null) {
                final int startPosition = queue.indexOf(startTrack);
                // Rotates the tracks ahead of the start track to the end so it lands at curPos:
                // with curPos 0 and start track at 3 of 6, the order becomes 3,4,5,0,1,2.
                if (startPosition != curPos) {
                    queue.addAll(queue.subList(curPos, startPosition));
                    queue.subList(curPos, startPosition).clear();
                }
            }
            notifyChanges();
        }
        // Called after the lock is released, as in the other mutating methods.
        notifyListener();
        return added;
    }

    /**
     * Returns the track at the given offset from the current position
     *
     * @return The track, or null if there is none
     */
    public MediaTrack getRelative(int offset) {
        synchronized (this) {
            final ArrayList<MediaTrack> queue = this.queue;
            final int position = currentIndex + offset;
            final int len = queue.size();
            final MediaTrack item;
            // Before the start wraps to the last track; an empty queue or repeat mode 4 gives null
            // instead.
            if (position < 0) {
                if (len == 0 || repeatMode == 4) return null;
                item = queue.get(Math.max(0, len - 1));
            } else if (position > len) {
                return null;
            } else if (position == len) {
                if (repeatMode != 4) {
                    if (len == 0) {
                        return null;
                    }
                    item = (shuffleMode != 0) ?
                            getPlaylist(true).get(0) : queue.get(0);
                } else if ((item = MediaUtils.pickRandomTrack(
                        context.getContentResolver())) == null) {
                    return null;
                } else {
                    queue.add(item);
                    trimHistory(20);
                }
            } else {
                item = queue.get(position);
            }
            return item;
        }
    }

    /**
     * Removes all playlist elements after the current play position
     */
    public void clearUpcoming() {
        synchronized (this) {
            snapshotState();
            // The current track and history are kept; with the current track last, nothing is
            // removed but listeners are still notified.
            if (currentIndex + 1 < queue.size()) {
                queue.subList(currentIndex + 1, queue.size()).clear();
            }
            notifyChanges();
        }
        notifyListener();
    }

    public void move(int srcPosition, int dstPosition) {
        synchronized (this) {
            final ArrayList<MediaTrack> queue = this.queue;
            // Positions at or beyond the end are ignored without notifying anyone.
            if (queue.size() <= srcPosition || queue.size() <= dstPosition) return;
            snapshotState();
            final MediaTrack item = queue.remove(srcPosition);
            queue.add(dstPosition, item);
            // Keeps currentIndex on the same track: with index 3, moving 5 to 1 shifts the current
            // track right, so the index becomes 4.
            if (currentIndex == srcPosition) {
                currentIndex = dstPosition;
            } else if (srcPosition > currentIndex && dstPosition <= currentIndex) {
                currentIndex++;
            } else if (srcPosition < currentIndex && dstPosition >= currentIndex) {
                currentIndex--;
            }
            notifyChanges();
        }
        notifyListener();
    }

    /**
     * Removes a song from the play queue by ID
     *
     * @param id The id of the song to remove
     */
    public void removeById(final long id) {
        synchronized (this) {
            snapshotState();
            for (final ListIterator<MediaTrack> iterator = queue.listIterator();
                 iterator.hasNext(); ) {
                final int position = iterator.nextIndex();
                if (MediaTrack.getTrackId(iterator.next()) == id) {
                    // Every copy is removed, and each removed copy ahead of the current track
                    // lowers the index; index 4 with copies at 1 and 6 ends at 3.
                    if (position < currentIndex) {
                        currentIndex--;
                    }
                    iterator.remove();
                }
            }
            // When no next track resolves after the removals, playback position resets to the
            // start.
            if (getRelative(1) == null) {
                currentIndex = 0;
            }
            notifyChanges();
        }
        notifyListener();
    }

    /**
     * Used to set the listener, lets us get updates on queue changes
     *
     * @param listener The listener to notify
     */
    public void setListener(PlaylistListener listener) {
        this.listener = listener;
    }

    /**
     * Restores the play queue from a stream.
     *
     * @param in The input stream to read from
     * @throws IOException If there is a reading error
     */
    public void restoreState(DataInputStream in) throws IOException {
        synchronized (this) {
            // Reads the layout written by persistState: queue entries, original-queue entries,
            // then index, repeat mode and shuffle mode.
            final int size = in.readInt();
            if (size > 0) {
                final ArrayList<MediaTrack> queue =
                        new ArrayList<MediaTrack>(size);
                final StringBuilder order = new StringBuilder();
                order.append("_ID IN (");
                for (int i = 0; i != size; ++i) {
                    final long trackId = in.readLong();
                    // -1 marks a null slot, which was written without a flags int, so nothing more
                    // is read for it.
                    if (trackId == -1) continue;
                    // Packs the stream position above the two low flag bits: entry 5 with flags 1
                    // gives 21.
                    final int orderId = (i << 2) | (in.readInt() & 0x3);
                    queue.add(new MediaTrack(trackId, orderId));
                    if (i != 0) {
                        order.append(',');
                    }
                    order.append(trackId);
                }
                order.append(')');
                // Sorted by id so one forward pass can pair tracks with the cursor, which is
                // ordered by _ID.
                Collections.sort(queue, new IdComparator());
                final Cursor cursor = MediaUtils.queryAudio(context.getContentResolver(),
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaTrack.SONG_PROJECTION, order.toString(),
                        null, MediaStore.Audio.Media._ID);
                if (cursor != null) {
                    if (cursor.getCount() != 0) {
                        cursor.moveToNext();
                        for (final MediaTrack item : queue) {
                            // Merge walk: the cursor only moves forward until it reaches or passes
                            // the wanted id, and matching rows fill in the track.
                            while (cursor.getLong(0) < item.trackId
                                    && !cursor.isLast()) {
                                cursor.moveToNext();
                            }
                            if (cursor.getLong(0) == item.trackId) {
                                item.readFromCursor(cursor);
                            }
                        }
                    }
                    cursor.close();
                    // Tracks the query did not return stay invalid and are dropped here.
                    for (Iterator<MediaTrack> i = queue.iterator(); i.hasNext(); ) {
                        if (!i.next().isValid()) {
                            i.remove();
                        }
                    }
                    // Puts the tracks back in saved order; the queue is replaced only when a
                    // cursor came back, otherwise the previous queue remains.
                    Collections.sort(queue, new OrderComparator());
                    this.queue = queue;
                }
            }
            final int arraySize = in.readInt();
            // The original queue is rebuilt the same way and installed under the same cursor
            // condition.
            if (arraySize > 0) {
                ArrayList<MediaTrack> queue = new ArrayList<MediaTrack>(arraySize);
                final StringBuilder order = new StringBuilder();
                order.append("_ID IN (");
                for (int i = 0; i != arraySize; ++i) {
                    long trackId = in.readLong();
                    if (trackId == -1) continue;
                    final int orderId = (i << 2) | (in.readInt() & 0x3);
                    queue.add(new MediaTrack(trackId, orderId));
                    if (i != 0) {
                        order.append(',');
                    }
                    order.append(trackId);
                }
                order.append(')');
                Collections.sort(queue, new IdComparator());
                final Cursor cursor = MediaUtils.queryAudio(context.getContentResolver(),
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaTrack.SONG_PROJECTION, order.toString(),
                        null, MediaStore.Audio.Media._ID);
                if (cursor != null) {
                    if (cursor.getCount() != 0) {
                        cursor.moveToNext();
                        for (final MediaTrack item : queue) {
                            while (cursor.getLong(0) < item.trackId
                                    && !cursor.isLast()) {
                                cursor.moveToNext();
                            }
                            if (cursor.getLong(0) == item.trackId) {
                                item.readFromCursor(cursor);
                            }
                        }
                    }
                    cursor.close();
                    for (Iterator<MediaTrack> i = queue.iterator(); i.hasNext(); ) {
                        if (!i.next().isValid()) {
                            i.remove();
                        }
                    }
                    Collections.sort(queue, new OrderComparator());
                    this.originalQueue = queue;
                }
            }
            // Clamped to the restored queue's size; a negative saved index is made positive first,
            // so -3 becomes 3.
            currentIndex = Math.min(queue == null ? 0 : queue.size(),
                    Math.abs(in.readInt()));
            repeatMode = in.readInt();
            shuffleMode = in.readInt();
            // Out-of-range modes fall back to 0, using the lengths of the icon arrays as bounds.
            if (repeatMode < 0 || repeatMode >= REPEAT_ICONS.length) {
                repeatMode = 0;
            }
            if (shuffleMode < 0 || shuffleMode >= SHUFFLE_ICONS.length) {
                shuffleMode = 0;
            }
        }
    }

    /**
     * Stores the current play queue to a stream, so that it can be restored later.
     *
     * @param out The output stream to write to
     * @throws IOException If there is a writing error
     */
    public void persistState(DataOutputStream out) throws IOException {
        synchronized (this) {
            final ArrayList<MediaTrack> queue = this.queue;
            final int queueSize = queue.size();
            // Each entry is a long id followed by an int of flags; a null entry is a lone -1.
            out.writeInt(queueSize);
            for (int i = 0; i != queueSize; ++i) {
                final MediaTrack track = queue.get(i);
                if (track == null) {
                    out.writeLong(-1);
                } else {
                    out.writeLong(track.trackId);
                    out.writeInt(track.flags);
                }

            }
            final ArrayList<MediaTrack>  originalQueue = this.originalQueue;
            final int originalSize = originalQueue.size();
            // The original queue follows in the same format, then the three trailing ints
            // restoreState reads last.
            out.writeInt(originalSize);
            for (int i = 0; i != originalSize; ++i) {
                final MediaTrack track = originalQueue.get(i);
                if (track == null) {
                    out.writeLong(-1);
                } else {
                    out.writeLong(track.trackId);
                    out.writeInt(track.flags);
                }
            }
            out.writeInt(currentIndex);
            out.writeInt(repeatMode);
            out.writeInt(shuffleMode);
        }
    }

    public MediaTrack getItem(int position) {
        synchronized (this) {
            // Positions past the end give null rather than throwing.
            return queue.size() > position ? queue.get(position) : null;
        }
    }

    public void clear() {
        synchronized (this) {
            snapshotState();
            queue.clear();
            currentIndex = 0;
            notifyChanges();
        }
        notifyListener();
    }

    public int getRepeatMode() {
        return repeatMode;
    }

    public void removeAt(int position) {
        synchronized (this) {
            // Out-of-range positions are ignored without notifying.
            if (queue.size() <= position) return;
            snapshotState();
            queue.remove(position);
            if (position < currentIndex) {
                currentIndex--;
            }
            // Same reset as removeById when no next track resolves.
            if (getRelative(1) == null) {
                currentIndex = 0;
            }
            notifyChanges();
        }
        notifyListener();
    }

    public int getSize() {
        return queue.size();
    }

    public MediaTrack setPosition(int position) {
        synchronized (this) {
            snapshotState();
            // The index is stored as given; the returned track comes from getRelative(0), so an
            // index equal to the size resolves like a wrap.
            currentIndex = position;
            notifyChanges();
        }
        notifyListener();
        return getRelative(0);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setRepeatMode(int mode) {
        synchronized (this) {
            snapshotState();
            // The snapshot lets neighbour changes be reported: switching to mode 4 makes
            // getRelative(-1) at index 0 return null.
            repeatMode = mode;
            notifyChanges();
        }
        notifyListener();
    }

    public int getShuffleMode() {
        return shuffleMode;
    }

    public void setShuffleMode(int mode) {
        // An unchanged mode returns before any snapshot or notification.
        if (mode == shuffleMode) return;
        synchronized (this) {
            snapshotState();
            shuffleMode = mode;
            ArrayList<MediaTrack>  newQueue;
            if (shuffleMode == 0 && !queue.isEmpty()) {
                if (originalQueue != null) {
                    // The tracks still queued, in their original order (by id, since a restored
                    // queue holds other objects); tracks removed since stay out, tracks added
                    // since go last.
                    final ArrayList<MediaTrack> rest = new ArrayList<>(queue);
                    newQueue = new ArrayList<>(queue.size());
                    for (final MediaTrack track : originalQueue) {
                        for (int i = 0; i != rest.size(); ++i) {
                            if (rest.get(i).trackId == track.trackId) {
                                newQueue.add(rest.remove(i));
                                break;
                            }
                        }
                    }
                    newQueue.addAll(rest);
                    // currentTrack comes from the snapshot just taken, so the index follows the
                    // playing track into the restored order.
                    currentIndex = newQueue.indexOf(currentTrack);
                    queue = newQueue;
                }
            } else if (shuffleMode != 0 && repeatMode != 4
                    && !queue.isEmpty()) {
                newQueue = getPlaylist(false);
                currentIndex = newQueue.indexOf(currentTrack);
                queue = newQueue;
            }
            notifyChanges();
        }
        notifyListener();
    }

    public MediaTrack skip(final int howMuch) {
        synchronized (this) {
            // A skip of 0 changes nothing, skips the notification and just returns the current
            // track.
            if (howMuch != 0) {
                if (howMuch == -1 || howMuch == 1) {
                    advance(howMuch);
                } else if (!queue.isEmpty()) {
                    // Skip whole albums: move until the album changes or we wrap around to the same track
                    final MediaTrack item = getRelative(0);
                    final long currentAlbum = item.albumId;
                    final long currentSong = item.trackId;
                    // Any skip other than ±1 steps one track at a time in its direction, so 2 and
                    // 5 both move forward by album.
                    final int delta = howMuch > 0 ? 1 : -1;
                    MediaTrack nextItem;
                    do {
                        advance(delta);
                        nextItem = getRelative(0);
                    } while (currentAlbum == nextItem.albumId && currentSong != nextItem.trackId);
                }
            }
        }
        if (howMuch != 0) {
            notifyListener();
        }
        return getRelative(0);
    }

    public boolean isLastTrack(){
        synchronized (this){
            // True only without repeat and at the last index, so wrap modes never report a last
            // track.
            return 0 == repeatMode && currentIndex == queue.size()-1;
        }
    }

    public static class OrderComparator implements Comparator<MediaTrack>
    {
        @Override
        public int compare(final MediaTrack object1, final MediaTrack object2)
        {
            // Orders tracks by ascending flags, which restoreState uses to return tracks to their
            // packed stream positions.
            return object1.flags - object2.flags;
        }
    }

    /**
     * <p>
     * Orders tracks by their track ID
     * </p>
     */
    public static class IdComparator implements Comparator<MediaTrack>
    {
        @Override
        public int compare(final MediaTrack object1, final MediaTrack object2)
        {
            final long id1 = object1.trackId;
            final long id2 = object2.trackId;
            // Compares rather than subtracts, so large long ids cannot overflow the int result.
            return id1 == id2 ? 0 : id1 > id2 ? 1 : -1;
        }
    }

    public interface PlaylistListener {
        /**
         * type is the offset of the slot that changed: -1 previous, 0 current, 1 next.
         */
        void onTrackMoved(int type,MediaTrack item);
        void onPlaylistChanged();
        void onPlaylistCleared();
    }
}
