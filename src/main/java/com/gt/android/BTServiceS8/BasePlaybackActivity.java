/*
 * Gives each player screen a worker looper, main-thread handlers and the transport and queue
 * views, and keeps the screen in step with PlaybackService. The static sState and sSong hold the
 * last reported state and song and are guarded by the sActivities lock. The publish methods update
 * them and post to every registered screen, and onResume replays them to a screen that missed
 * updates while paused. A screen registers in onPostCreate, once its views are bound, and leaves
 * the list in onDestroy, where its worker also quits.
 */
package com.gt.android.BTServiceS8;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Base of the screens that show the local player (MainActivity, TrackPlayerActivity). It keeps the
 * player state bits in mState and hands state and song changes to onStateChange/onSongChange on
 * the UI thread. Its transport buttons (play_pause, next, previous, shuffle, end_action) send the
 * matching action to PlaybackService.
 *
 * PlaybackService reports to every live screen through the static publishState, publishSong and
 * publishReplaceSong, from any thread. A screen that comes to the front gets the last reported
 * state and song in onResume.
 *
 * A subclass sets its own content view in onCreate. If it sets none, the base shows the
 * track_player layout: title, artist, cover, progress, transport and the queue in a SlidingView.
 * bindControlButtons runs in onPostCreate either way. Every screen starts PlaybackService. The
 * options menu items 11 (dequeue rest), 15 (save as playlist) and 17 (empty the queue) act on
 * the queue.
 */
public class BasePlaybackActivity extends Activity implements Handler.Callback, View.OnClickListener {

	/**
	 * Live screens. Its lock also guards sState and sSong, so a reader never mixes a state and a
	 * song from two different reports.
	 */
	private static final ArrayList<BasePlaybackActivity> sActivities = new ArrayList<BasePlaybackActivity>();
	private static int sState;
	private static MediaTrack sSong;

	/** Worker looper, for background work such as cover loading. */
	protected Looper mLooper;
	/** Handler on the main looper for delayed tasks. */
	protected Handler mHandler;
	/** Handler on the main looper whose messages go to handleMessage. */
	protected Handler mUiHandler;
	protected CoverView mCoverView;
	protected ImageButton mPlayPauseButton;
	protected ImageButton mShuffleButton;
	protected ImageButton mEndButton;
	/**
	 * PlaybackService state bits as last handed to onStateChange: 1 playing, 8 nothing to play,
	 * 0x70 finish action, 0x380 shuffle mode.
	 */
	protected int mState;

	private HandlerThread mWorker;
	private MediaTrack mSong;
	/**
	 * False until the first deliverState, which then reports every bit as changed.
	 */
	private boolean mStateDelivered;
	private TextView mTitleView;
	private TextView mArtistView;
	private TrackAdapter mQueueAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// One worker per screen, named after the subclass and quit in onDestroy.
		mWorker = new HandlerThread(getClass().getSimpleName());
		mWorker.start();
		mLooper = mWorker.getLooper();
		mHandler = new Handler(Looper.getMainLooper());
		mUiHandler = new Handler(Looper.getMainLooper(), this);
		startService(new Intent(this, PlaybackService.class));
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// An empty content frame means the subclass set no view in onCreate.
		if (((ViewGroup) findViewById(android.R.id.content)).getChildCount() == 0)
			setContentView(R.layout.track_player);
		bindControlButtons();
		// Told of changes only once its views are bound.
		synchronized (sActivities) {
			sActivities.add(this);
		}
	}

	/**
	 * Finds the transport buttons and listens to them.
	 */
	protected void bindControlButtons() {
		mPlayPauseButton = (ImageButton) findViewById(R.id.play_pause);
		mShuffleButton = (ImageButton) findViewById(R.id.shuffle);
		mEndButton = (ImageButton) findViewById(R.id.end_action);
		int[] ids = { R.id.play_pause, R.id.next, R.id.previous, R.id.shuffle, R.id.end_action };
		for (int id : ids) {
			View v = findViewById(id);
			if (v != null)
				v.setOnClickListener(this);
		}
		mTitleView = (TextView) findViewById(R.id.track_title);
		mArtistView = (TextView) findViewById(R.id.track_artist);
		// A subclass may have set up mCoverView already. Otherwise the track_cover view, if
		// present, is set up here with style 2, the large cover.
		if (mCoverView == null && findViewById(R.id.track_cover) != null) {
			mCoverView = (CoverView) findViewById(R.id.track_cover);
			mCoverView.setup(mLooper, this, 2);
		}
		// Screens without a queue list leave mQueueAdapter null, and refreshQueue then does
		// nothing.
		ListView queue = (ListView) findViewById(R.id.queue);
		if (queue != null) {
			mQueueAdapter = new TrackAdapter(this, R.layout.draggable_row);
			queue.setAdapter(mQueueAdapter);
			queue.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Clicking a row makes that queue position current.
					PlaybackService.get(BasePlaybackActivity.this).getPlaylist().setPosition(position);
				}
			});
		}
	}

	/**
	 * Shows the queue with the current song marked, if this screen has the queue list.
	 */
	private void refreshQueue() {
		if (mQueueAdapter == null || !PlaybackService.hasInstance())
			return;
		PlaylistManager queue = PlaybackService.get(this).getPlaylist();
		mQueueAdapter.clear();
		// Rebuilt in full, in queue order, on every state delivery.
		for (int i = 0; i != queue.getSize(); i++)
			mQueueAdapter.add(queue.getItem(i));
		mQueueAdapter.setHighlight(queue.getCurrentIndex());
		mQueueAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Read together under the lock, so the state and song come from the same moment.
		int state;
		MediaTrack song;
		synchronized (sActivities) {
			state = sState;
			song = sSong;
		}
		// Nothing is delivered while no PlaybackService exists; the next publish reaches this
		// screen because it is already registered.
		if (PlaybackService.hasInstance()) {
			// The song is resent if it changed while the screen was paused, or if no state has
			// been delivered yet, so the first resume always calls onSongChange, even with null.
			if (song != mSong || !mStateDelivered) {
				mSong = song;
				onSongChange(song);
			}
			deliverState(state);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		synchronized (sActivities) {
			sActivities.remove(this);
		}
		// Removes pending messages so none runs after the screen is destroyed.
		mUiHandler.removeCallbacksAndMessages(null);
		mWorker.quit();
		super.onDestroy();
	}

	private void deliverState(int state) {
		// XOR marks the bits that differ: going from 0x01 to 0x11 gives 0x10, so only the
		// finish-action button changes. ~0 makes the first call update everything.
		int changes = mStateDelivered ? mState ^ state : ~0;
		mState = state;
		mStateDelivered = true;
		// A repeated identical state skips onStateChange, but the queue is still refreshed.
		if (changes != 0)
			onStateChange(state, changes);
		refreshQueue();
	}

	/**
	 * Called on the UI thread when the state bits change. changes holds the bits that differ
	 * from the previous state (all bits on the first call). The base shows the state on the
	 * transport buttons.
	 */
	protected void onStateChange(int state, int changes) {
		if ((changes & 1) != 0 && mPlayPauseButton != null)
			mPlayPauseButton.setImageResource((state & 1) != 0 ? R.drawable.img_music_play_nonpressed
					: R.drawable.img_music_play_pressed);
		if ((changes & 0x70) != 0 && mEndButton != null)
			mEndButton.setImageResource(PlaylistManager.REPEAT_ICONS[PlaybackService.finishAction(state)]);
		if ((changes & 0x380) != 0 && mShuffleButton != null)
			mShuffleButton.setImageResource(PlaylistManager.SHUFFLE_ICONS[PlaybackService.shuffleMode(state)]);
	}

	/**
	 * Called on the UI thread when the current song changes. song may be null. The base shows
	 * its cover in mCoverView, if the subclass has set one up.
	 */
	protected void onSongChange(MediaTrack song) {
		if (mCoverView != null)
			mCoverView.setSong(song);
		if (mTitleView != null) {
			// Assumes mArtistView is present whenever mTitleView is.
			mTitleView.setText(song != null ? song.title : null);
			mArtistView.setText(song != null ? song.artistName : null);
		}
	}

	/**
	 * Called on PlaybackService's thread when the song at a queue position was replaced.
	 */
	public void replaceSong(int pos, MediaTrack song) {
	}

	/** Reports new state bits to every live screen. Any thread. */
	public static void publishState(final int state) {
		ArrayList<BasePlaybackActivity> list;
		synchronized (sActivities) {
			// Stored before the list is copied, so a screen that resumes later picks it up in
			// onResume.
			sState = state;
			// Posting goes through a copy, so the lock is not held while posting and screens can
			// register or leave meanwhile.
			list = new ArrayList<BasePlaybackActivity>(sActivities);
		}
		for (final BasePlaybackActivity a : list) {
			a.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					a.deliverState(state);
				}
			});
		}
	}

	/** Reports a new current song (null for none) to every live screen. Any thread. */
	public static void publishSong(final MediaTrack song) {
		ArrayList<BasePlaybackActivity> list;
		synchronized (sActivities) {
			sSong = song;
			list = new ArrayList<BasePlaybackActivity>(sActivities);
		}
		for (final BasePlaybackActivity a : list) {
			a.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// mSong is updated too, so onResume does not resend the same song.
					a.mSong = song;
					a.onSongChange(song);
				}
			});
		}
	}

	/** Reports a replaced queue entry to every live screen, on the caller's thread. */
	public static void publishReplaceSong(int pos, MediaTrack song) {
		ArrayList<BasePlaybackActivity> list;
		synchronized (sActivities) {
			list = new ArrayList<BasePlaybackActivity>(sActivities);
		}
		// Runs on the calling thread, unlike publishState and publishSong.
		for (BasePlaybackActivity a : list)
			a.replaceSong(pos, song);
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Returning false passes each message on to Handler.handleMessage.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (!PlaybackService.hasInstance())
			return super.onOptionsItemSelected(item);
		// The dialog for item 15 keeps this queue object and saves its contents as they are when
		// OK is pressed.
		final PlaylistManager queue = PlaybackService.get(this).getPlaylist();
		switch (item.getItemId()) {
		case 11:
			queue.clearUpcoming();
			return true;
		case 15: {
			final EditText name = new EditText(this);
			new AlertDialog.Builder(this).setTitle(R.string.save_as_playlist).setView(name)
					.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							savePlaylist(name.getText().toString(), queue);
						}
					}).setNegativeButton(R.string.cancel, null).show();
			return true;
		}
		case 17:
			queue.clear();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Stores the queue as a media store playlist.
	 */
	private void savePlaylist(String name, PlaylistManager queue) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Playlists.NAME, name);
		// Creates the playlist row first; the id taken from the returned URI addresses its members
		// table.
		Uri playlist = getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
		ContentValues[] members = new ContentValues[queue.getSize()];
		for (int i = 0; i != members.length; i++) {
			members[i] = new ContentValues();
			members[i].put(MediaStore.Audio.Playlists.Members.AUDIO_ID, queue.getItem(i).trackId);
			// Item i gets play order i, which keeps the queue order.
			members[i].put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, i);
		}
		getContentResolver().bulkInsert(
				MediaStore.Audio.Playlists.Members.getContentUri("external", ContentUris.parseId(playlist)), members);
	}

	/**
	 * Transport buttons: each sends its action to PlaybackService.
	 */
	@Override
	public void onClick(View v) {
		String action;
		switch (v.getId()) {
		case R.id.play_pause:
			action = "com.gt.android.BTServiceS8.action.TOGGLE_PLAYBACK";
			break;
		case R.id.next:
			action = "com.gt.android.BTServiceS8.action.NEXT_SONG";
			break;
		case R.id.previous:
			action = "com.gt.android.BTServiceS8.action.PREVIOUS_SONG";
			break;
		case R.id.shuffle:
			action = "com.gt.android.BTServiceS8.CYCLE_SHUFFLE";
			break;
		case R.id.end_action:
			action = "com.gt.android.BTServiceS8.CYCLE_REPEAT";
			break;
		default:
			// Other views send nothing.
			return;
		}
		startService(new Intent(this, PlaybackService.class).setAction(action));
	}
}
