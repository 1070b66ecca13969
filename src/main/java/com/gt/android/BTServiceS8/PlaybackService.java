/*
 * Runs the music player behind every playback screen. Started intents are decoded in
 * onStartCommand into play, pause, skip and mode changes; songs come from PlaylistManager, whose
 * listener callbacks drive setCurrentSong and onPlaylistChanged. All status lives in the int
 * state: setState compares old and new bits, moves the service into or out of the foreground when
 * the play bit changes, and reports to the remote controller and BasePlaybackActivity. A song must
 * be prepared (prepared true) before start, seek or position are used; setCurrentSong resets and
 * prepares synchronously. The queue is saved to a private file on every change and read back in
 * onCreate.
 */
package com.gt.android.BTServiceS8;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Plays the songs of the play queue (PlaylistManager) with a MediaPlayer. It takes the actions
 * "com.gt.android.BTServiceS8.action." PLAY, PAUSE, TOGGLE_PLAYBACK(_DELAYED), NEXT_SONG(_DELAYED,
 * _AUTOPLAY), PREVIOUS_SONG(_AUTOPLAY), STOP and "com.gt.android.BTServiceS8." CYCLE_SHUFFLE,
 * CYCLE_REPEAT, and reports its state bits and current song to the screens through
 * BasePlaybackActivity. The queue is kept across restarts in a file (PlaylistManager's format).
 * While playing it runs in the foreground with a notification; the remote controller (media
 * session) gets every song and state change.
 *
 * State bits: 1 playing, 8 nothing to play (empty queue: the main page's transport buttons then
 * open the library), 0x70 finish action (PlaylistManager repeat mode), 0x380 shuffle mode.
 */
public class PlaybackService extends Service implements PlaylistManager.PlaylistListener,
		MediaPlayer.OnCompletionListener {
	private static final String ACTION = "com.gt.android.BTServiceS8.action.";
	private static final int NOTIFICATION_ID = 7;
	private static final String QUEUE_FILE = "queue";

	/**
	 * Set at the end of onCreate and cleared in onDestroy; callers use it instead of binding,
	 * since onBind returns null.
	 */
	private static PlaybackService sInstance;

	private PlaylistManager playlist;
	private MediaPlayer player;
	private boolean prepared;
	private MediaTrack currentSong;
	private int state;
	private NotificationHelper notifications;
	private RemoteControllerFactory.RemoteController remote;

	public static boolean hasInstance() {
		return sInstance != null;
	}

	/**
	 * The running service. When there is none it is started, and null is returned until it has
	 * been created. Every BasePlaybackActivity starts it, and it stays until the process ends.
	 */
	public static PlaybackService get(Context context) {
		// startService only schedules creation, so the first call still returns null; callers must
		// handle that.
		if (sInstance == null)
			context.startService(new Intent(context, PlaybackService.class));
		return sInstance;
	}

	/** The app's settings. */
	public static SharedPreferences getSettings(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/** The store preference screens write to: the same as getSettings. */
	public static SharedPreferences getPreferences(Context context) {
		return getSettings(context);
	}

	/** Index 0..4 of the finish action (repeat mode) in the state bits. */
	public static int finishAction(int state) {
		// Example: state 0x21 (playing, finish action 2) gives (0x21 & 0x70) >> 4 = 2.
		return (state & 0x70) >> 4;
	}

	/** Index 0..3 of the shuffle mode in the state bits. */
	public static int shuffleMode(int state) {
		// Example: state 0x101 (playing, shuffle mode 2) gives (0x101 & 0x380) >> 7 = 2.
		return (state & 0x380) >> 7;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must run before anything calls MediaUtils.queryByFilter, which uses the resolver init
		// stores.
		MediaUtils.init(this);
		playlist = new PlaylistManager(this);
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(QUEUE_FILE)))) {
			// Restoring before the listener is set means loading the saved queue doesn't trigger a
			// save back to the file.
			playlist.restoreState(in);
		} catch (IOException e) {
			// No queue saved yet.
		}
		player = new MediaPlayer();
		player.setOnCompletionListener(this);
		notifications = new NotificationHelper(this, "playback", getString(R.string.playback_channel));
		remote = new RemoteControllerFactory().createController(this);
		remote.register();
		// sInstance is set before the listener and first song, so screens reached through them
		// already find the service.
		sInstance = this;
		playlist.setListener(this);
		// Called directly once to turn the restored queue's size and modes into state bits.
		onPlaylistChanged();
		// The queue's current song is prepared but not started, since the play bit is still clear.
		setCurrentSong(playlist.getRelative(0));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null)
			return START_NOT_STICKY;
		// Goes to the foreground before the action runs; the check at the end drops it again
		// unless playback ended up running.
		if (intent.getBooleanExtra("extra_early_notification", false))
			startForeground(NOTIFICATION_ID, buildNotification());
		String action = intent.getAction();
		if (action != null) {
			switch (action) {
			case ACTION + "PLAY":
				play();
				break;
			case ACTION + "PAUSE":
				pause();
				break;
			case ACTION + "TOGGLE_PLAYBACK":
			case ACTION + "TOGGLE_PLAYBACK_DELAYED":
				// The play bit decides the direction, so toggling twice returns to the starting
				// state.
				if ((state & 1) != 0)
					pause();
				else
					play();
				break;
			case ACTION + "NEXT_SONG":
			case ACTION + "NEXT_SONG_DELAYED":
				setCurrentSong(playlist.skip(1));
				break;
			case ACTION + "NEXT_SONG_AUTOPLAY":
				setCurrentSong(playlist.skip(1));
				play();
				break;
			case ACTION + "PREVIOUS_SONG":
				setCurrentSong(playlist.skip(-1));
				break;
			case ACTION + "PREVIOUS_SONG_AUTOPLAY":
				setCurrentSong(playlist.skip(-1));
				play();
				break;
			case "com.gt.android.BTServiceS8.CYCLE_SHUFFLE":
				// Adding one and taking the remainder by the number of icons cycles through the
				// modes and wraps to 0 after the last.
				playlist.setShuffleMode((shuffleMode(state) + 1) % PlaylistManager.SHUFFLE_ICONS.length);
				break;
			case "com.gt.android.BTServiceS8.CYCLE_REPEAT":
				playlist.setRepeatMode((finishAction(state) + 1) % PlaylistManager.REPEAT_ICONS.length);
				break;
			case ACTION + "STOP":
				// Playback stops and the notification goes; the service stays for the screens.
				pause();
				break;
			}
		}
		// Any command that leaves playback stopped also leaves the foreground, removing an early
		// notification.
		if ((state & 1) == 0)
			stopForeground(true);
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		sInstance = null;
		remote.unregister();
		player.release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/** Playback position of the current song in ms. */
	public long getPosition() {
		// Before a song is prepared the position is 0 rather than a call on an unprepared player.
		return prepared ? player.getCurrentPosition() : 0;
	}

	/** Seeks to progress/1000 of the current song. */
	public void seekToProgress(int progress) {
		if (prepared)
			player.seekTo((int) ((long) player.getDuration() * progress / 1000));
	}

	/** The play queue. Changes to it reach the player through the PlaylistListener. */
	public PlaylistManager getPlaylist() {
		return playlist;
	}

	/**
	 * Loads the songs of the request into the queue (as PlaylistManager.loadQuery) and plays.
	 *
	 * @return the number of songs added
	 */
	public int addSongs(QueryRequest request) {
		// Playback starts whatever number loadQuery returns, including 0.
		int added = playlist.loadQuery(this, request);
		play();
		return added;
	}

	private void play() {
		// An unprepared player gets the queue's current song prepared first; if that fails too,
		// nothing starts and the state stays as it was.
		if (!prepared)
			setCurrentSong(playlist.getRelative(0));
		if (prepared) {
			player.start();
			setState(state | 1);
		}
	}

	private void pause() {
		// The player is paused only when playing, but the play bit is cleared in every case, so
		// state and player agree after a failed preparation.
		if (prepared && (state & 1) != 0)
			player.pause();
		setState(state & ~1);
	}

	private void setState(int newState) {
		// The XOR keeps only the bits that differ. Example: from 0x09 to 0x08 gives 0x01, so only
		// the play bit changed.
		int changes = state ^ newState;
		state = newState;
		if (changes == 0)
			return;
		// The foreground and its notification follow the play bit alone; mode changes don't touch
		// them.
		if ((changes & 1) != 0) {
			if ((state & 1) != 0)
				startForeground(NOTIFICATION_ID, buildNotification());
			else
				stopForeground(true);
		}
		remote.update(currentSong, state, false);
		BasePlaybackActivity.publishState(state);
	}

	/**
	 * Prepares the song in the player (and starts it when playing) and reports it.
	 */
	private void setCurrentSong(MediaTrack song) {
		currentSong = song;
		prepared = false;
		// The player must be reset before a new data source is set, and prepared is cleared first
		// so no caller uses it mid-change.
		player.reset();
		if (song != null) {
			try {
				player.setDataSource(song.path);
				// prepare is synchronous, so the file is read on the calling thread before
				// returning.
				player.prepare();
				prepared = true;
			} catch (IOException | RuntimeException e) {
				// Unreadable file: nothing to play.
			}
		}
		// While playing, the new song starts at once and the notification is redrawn with its
		// title.
		if (prepared && (state & 1) != 0) {
			player.start();
			notifications.showNotification(NOTIFICATION_ID, buildNotification());
		} else if ((state & 1) != 0) {
			setState(state & ~1);
		}
		remote.update(song, state, false);
		BasePlaybackActivity.publishSong(song);
	}

	private Notification buildNotification() {
		return notifications.createBuilder(this)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(currentSong != null ? currentSong.title : getString(R.string.app_name))
				.setContentText(currentSong != null ? currentSong.artistName : null)
				.build();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Finish action 2 restarts the same song from the start without touching the queue.
		int action = finishAction(state);
		if (action == 2) {
			// Repeat one
			player.start();
			return;
		}
		// Stop after the current song, or at the end of the queue without repeat.
		if (action == 3 || playlist.isLastTrack())
			pause();
		setCurrentSong(playlist.skip(1));
	}

	/**
	 * The screens show only the current song, so only its replacement is passed on.
	 */
	@Override
	public void onTrackMoved(int type, MediaTrack item) {
		// Only type 0, the current song being replaced, is acted on; other types leave the player
		// alone.
		if (type == 0) {
			setCurrentSong(item);
			BasePlaybackActivity.publishReplaceSong(0, item);
		}
	}

	/**
	 * Saves the queue, takes its modes and emptiness into the state bits and tells the screens.
	 */
	@Override
	public void onPlaylistChanged() {
		// The whole queue is written on every change, replacing the previous file.
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
				openFileOutput(QUEUE_FILE, MODE_PRIVATE)))) {
			playlist.persistState(out);
		} catch (IOException e) {
			// Kept in memory only.
		}
		// Example: playing, empty queue, repeat mode 1, shuffle mode 2 gives 1 | 8 | 0x10 | 0x100
		// = 0x119. Only the play bit is kept from the old state.
		setState((state & 1) | (playlist.getSize() == 0 ? 8 : 0) | (playlist.getRepeatMode() << 4)
				| (playlist.getShuffleMode() << 7));
		// Also when the bits stay: the screens show the queue anew.
		BasePlaybackActivity.publishState(state);
	}

	@Override
	public void onPlaylistCleared() {
	}
}
