package com.gt.android.BTServiceS8;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;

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
 * track_player layout. bindControlButtons runs in onPostCreate either way.
 */
public class BasePlaybackActivity extends Activity implements Handler.Callback, View.OnClickListener {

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
	 * PlaybackService state bits as last handed to onStateChange: 1 playing, 8 playback controlled
	 * by the Bluetooth device, 0x70 finish action, 0x380 shuffle mode.
	 */
	protected int mState;

	private HandlerThread mWorker;
	private MediaTrack mSong;
	private boolean mStateDelivered;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mWorker = new HandlerThread(getClass().getSimpleName());
		mWorker.start();
		mLooper = mWorker.getLooper();
		mHandler = new Handler(Looper.getMainLooper());
		mUiHandler = new Handler(Looper.getMainLooper(), this);
		synchronized (sActivities) {
			sActivities.add(this);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (findViewById(R.id.play_pause) == null)
			setContentView(R.layout.track_player);
		bindControlButtons();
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
	}

	@Override
	protected void onResume() {
		super.onResume();
		int state;
		MediaTrack song;
		synchronized (sActivities) {
			state = sState;
			song = sSong;
		}
		if (PlaybackService.hasInstance()) {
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
		mUiHandler.removeCallbacksAndMessages(null);
		mWorker.quit();
		super.onDestroy();
	}

	private void deliverState(int state) {
		int changes = mStateDelivered ? mState ^ state : ~0;
		mState = state;
		mStateDelivered = true;
		if (changes != 0)
			onStateChange(state, changes);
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
			sState = state;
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
		for (BasePlaybackActivity a : list)
			a.replaceSong(pos, song);
	}

	@Override
	public boolean handleMessage(Message msg) {
		return false;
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
			return;
		}
		startService(new Intent(this, PlaybackService.class).setAction(action));
	}
}
