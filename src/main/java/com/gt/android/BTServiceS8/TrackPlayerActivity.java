/*
 * Shows the playing track's elapsed time, its duration and a seek bar scaled from 0 to 1000, in
 * thousandths of the duration. updateElapsedTime reads the position from PlaybackService and
 * updates the bar and labels. While playing and not paused, it schedules itself again through
 * MSG_UPDATE_PROGRESS. A user drag posts MSG_SEEK_TO_PROGRESS after a delay. handleMessage then
 * seeks the service and refreshes the view. The sliding panel switches between the queue menu
 * items and the main menu items.
 */
package com.gt.android.BTServiceS8;

import android.os.Message;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * The activity for the playing tracks 音楽を再生中の画面
 */
public class TrackPlayerActivity extends BasePlaybackActivity implements
		SlidingView.SlidingPanelListener, SeekBar.OnSeekBarChangeListener {
	/**
	 * Codes handled in handleMessage; any other code goes to the parent class.
	 */
	private static final int MSG_UPDATE_PROGRESS = 20;
	private static final int MSG_SEEK_TO_PROGRESS = 21;

	/**
	 * The first menu passed in is kept. onSlideFullyExpanded does nothing until it is set.
	 */
	private Menu mMenu;

	private TextView mElapsedView;
	private TextView mDurationView;
	// オーディオ画面の進行度ゲージ
	private SeekBar mSeekBar;
	// 再生上限時間
	private long mDuration;
	/**
	 * True while the finger is on the bar, so periodic updates do not move the thumb under it.
	 */
	private boolean mSeekBarTracking;

	// 時間表示の書式化用バッファ
	private final StringBuilder mTimeBuilder = new StringBuilder();
	/**
	 * Cleared in onResume and set in onPause. While true, updateElapsedTime does not schedule the
	 * next tick.
	 */
	protected boolean mPaused;

	/**
	 * オーディオの再生上限時間の表示の更新
	 * 
	 * @param duration 再生上限時間(ミリ秒)
	 */
	private void setDuration(final long duration) {
		mDuration = duration;
		// Whole seconds: 245000 ms gives 245, shown as 4:05. The content description gets the
		// minutes 4 and the seconds 5.
		final long t = duration / 1000;
		mDurationView.setText(DateUtils.formatElapsedTime(mTimeBuilder, t));
		mDurationView.setContentDescription(getString(
				R.string.musicPlayTime,
				String.valueOf(t / 60), String.valueOf(t
						% 60)));
	}

	/**
	 * オーディオ表示ページで再生進行度の時間表示を更新する
	 */
	private void updateElapsedTime() {

		final long millis;
		// サービスが存在するかチェック
		if (PlaybackService.hasInstance()) {
			millis = PlaybackService.get(this).getPosition();
		} else {
			millis = 0;
		}

		// 再生上限時間のミリ秒
		final long duration = mDuration;
		if (!mSeekBarTracking) {
			// Thousandths of the duration, computed in long arithmetic: 61250 of 245000 ms gives
			// 250. A zero duration shows 0 instead of dividing by zero.
			mSeekBar.setProgress(duration == 0 ? 0 : (int) (1000L * millis
					/ duration));
		}
		final long t = millis / 1000;

		mElapsedView.setText(DateUtils.formatElapsedTime(mTimeBuilder, t));
		mElapsedView.setContentDescription(getString(
				R.string.musicPlayTime,
				String.valueOf(t / 60),
				String.valueOf(t % 60)));
		mSeekBar.setContentDescription(getString(
				R.string.musicPlayTime,
				String.valueOf(t / 60),
				String.valueOf(t % 60)));

		// オーディオ再生中かどうかのチェック
		if (!mPaused && (mState & 1) != 0) {
			// Schedules the next tick just after the next whole second. At 61250 ms the delay is
			// 1050 - 250 = 800 ms, so the tick lands at 62050 ms. This runs only while bit 1 of
			// mState is set.
			long delay = 1050 - millis % 1000;
			// Removing first keeps at most one update pending, however many callers trigger a
			// refresh.
			mUiHandler.removeMessages(MSG_UPDATE_PROGRESS);
			mUiHandler.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, delay);
		}
	}

	/**
	 * 全てのボタンを登録
	 */
	@Override
	protected void bindControlButtons() {
		super.bindControlButtons();

		mElapsedView = (TextView) findViewById(R.id.elapsed);
		mDurationView = (TextView) findViewById(R.id.duration);
		mSeekBar = (SeekBar) findViewById(R.id.seek_bar);
		// Matches the thousandths scale used by updateElapsedTime and the seek message.
		mSeekBar.setMax(1000);
		mSeekBar.setOnSeekBarChangeListener(this);
		// Shows a zero duration until onSongChange supplies a track.
		setDuration(0);
	}

	/**
	 * オーディオ再生中のメッセージ通信
	 */
	@Override
	public boolean handleMessage(final Message msg) {
		switch (msg.what) {
		case MSG_UPDATE_PROGRESS:
			// オーディオ表示画面の表示を更新
			updateElapsedTime();
			break;
		case MSG_SEEK_TO_PROGRESS:
			// arg1 carries the bar position from 0 to 1000, set in onProgressChanged.
			PlaybackService.get(this).seekToProgress(msg.arg1);
			// 表示を更新
			updateElapsedTime();
			break;
		default:
			return super.handleMessage(msg);
		}
		return true;
	}

	/**
	 * オーディオ画面のオプションメニュー生成
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// メニューを保持しておく
		if (mMenu == null) {
			mMenu = menu;
		}
		// Items 13, 14, 11, 17 and 15 are added with order 20. The call below hides the queue
		// items, starting the menu in its collapsed state.
		menu.add(0, 13, 20, R.string.show_queue);
		menu.add(0, 14, 20, R.string.hide_queue);
		menu.add(0, 11, 20, R.string.dequeue_rest);
		menu.add(0, 17, 20, R.string.empty_the_queue);
		menu.add(0, 15, 20, R.string.save_as_playlist);

		// キュー関連のメニューを非表示にする
		onSlideFullyExpanded(false);
		return true;
	}

	/**
	 * メニュー項目を選んだ時の処理
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 13:
			// Items 13 and 14 are consumed here with no further action. Every other item goes to
			// the parent class.
			return true;

		case 14:
			return true;
		// キューの表示・非表示以外は親クラスで処理
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	protected void onUpdatedRecent() {
	}

	/**
	 * 画面が見えなくなった時に呼び出される
	 */
	@Override
	public void onPause() {
		super.onPause();
		mPaused = true;
	}

	@Override
	public void onProgressChanged(SeekBar seekbar, int progress,
			boolean fromuser) {
		if (fromuser) {
			final TextView t = mElapsedView;
			// Duration in ms times thousandths, divided by 1000000, gives seconds: 245000 × 500 /
			// 1000000 = 122, shown as 2:02.
			t.setText(DateUtils.formatElapsedTime(mTimeBuilder, mDuration
					* progress / 1000000));
			t.setContentDescription(getString(
					R.string.musicPlayTime,
					String.valueOf(mDuration * progress / 1000000
							/ 60),
					String.valueOf(mDuration * progress / 1000000
							% 60)));

			// シーク要求を遅延送信
			mUiHandler.removeMessages(MSG_UPDATE_PROGRESS);
			// Each new drag cancels the pending seek, so only the last position within 150 ms
			// reaches the service. It also cancels the pending tick so the dragged time is not
			// overwritten.
			mUiHandler.removeMessages(MSG_SEEK_TO_PROGRESS);
			mUiHandler.sendMessageDelayed(
					mUiHandler.obtainMessage(MSG_SEEK_TO_PROGRESS, progress, 0),
					150);
		}
	}

	/**
	 * オーディオアプリが画面に表示されたら呼ばれる
	 */
	@Override
	public void onResume() {
		super.onResume();
		mPaused = false;
		// Restarts the tick loop that onPause stopped.
		updateElapsedTime();
	}

	@Override
	public void onSlideFullyExpanded(boolean expanded) {
		if (mMenu == null) {
			return;
		}

		// キュー関連のメニュー
		final int[] queue_items = new int[] { 14, 11, 17, 15 };

		// キュー以外のメニュー
		final int[] main_items = new int[] { 13, 1, 16, 8, 9, 10 };

		// When expanded, items 14, 11, 17 and 15 are shown and items 13, 1, 16, 8, 9 and 10 are
		// hidden; collapsed reverses this. IDs that findItem does not find are skipped.
		final Menu menu = mMenu;
		// 展開時に表示する
		for (final int id : queue_items) {
			final MenuItem item = menu.findItem(id);
			if (item != null) {
				item.setVisible(expanded);
			}
		}
		// 展開時に非表示にする
		for (final int id : main_items) {
			final MenuItem item = menu.findItem(id);
			if (item != null) {
				item.setVisible(!expanded);
			}
		}
	}

	/**
	 * オーディオの再生が変更されたら呼ばれる
	 */
	@Override
	protected void onSongChange(final MediaTrack track) {
		// A null track gives a zero duration, so the bar reads 0.
		final long duration = track != null ? track.duration : 0;
		setDuration(duration);
		updateElapsedTime();
		super.onSongChange(track);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekbar) {
		// Paired with onStopTrackingTouch; together they bracket a drag.
		mSeekBarTracking = true;
	}

	/**
	 * 再生ステータスが変更された時に呼ばれる
	 */
	@Override
	protected void onStateChange(final int state, final int changes) {
		// Refreshing here restarts or stops the tick loop as the play bit in the new state
		// changes.
		updateElapsedTime();
		super.onStateChange(state, changes);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekbar) {
		mSeekBarTracking = false;
	}
}
