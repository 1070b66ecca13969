/*
 * Drives the pedometer's main screen: it mirrors step count, distance, calories, goal progress and
 * walking time kept in the "Pedometer_Pref" preferences, and sends command strings through
 * BTServiceReceiver. A Handler loop in run() polls the step count and advances the walking-time
 * clock while calculating is true. onResume, onPause, onStop and status changes toggle that flag.
 * Preference changes made elsewhere reach onSharedPreferenceChanged, which calls refreshDisplay or
 * updates the start button, timer and animation. Walking time is split between an in-memory start
 * stamp and a banked total, both persisted, so the two must be updated together. A reset dialog
 * saves an hourly database row before zeroing counts, and a Bluetooth helper checks headset and
 * A2DP links when the device is not connected.
 */
package com.gt.android.BTServiceS8.pedometer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothProfile.ServiceListener;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gt.android.BTServiceS8.BTServiceReceiver;
import com.gt.android.BTServiceS8.DebugConfig;
import com.gt.android.BTServiceS8.DeviceModels;
import com.gt.android.BTServiceS8.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Serves as the preference listener, the click listener for every button and the Runnable that the
 * handler reposts to itself.
 */
@SuppressLint("NewApi")
public class PedometerMainActivity extends Activity implements OnSharedPreferenceChangeListener, OnClickListener, Runnable {
	private static final String TAG = PedometerMainActivity.class.getSimpleName();

	private SharedPreferences systemPrefs;
	private SharedPreferences pedometerPrefs;
	private SharedPreferences.Editor pedometerPrefsEditor;

	/**
	 * Mirrors preference_pedometer_status being "start". It decides between the goal text and the
	 * stop or lost message in refreshDisplay.
	 */
	private boolean isWalking = false;
	private ImageView walkingIcon;
	private String status = null;
	/**
	 * count, percent, calories and distance are cached by refreshDisplay. They are then passed to
	 * the text list screen and written by saveHourlyRecord.
	 */
	private int count = 0;
	private int percent = 0;
	private int calories = 0;
	private float distance = 0;

	private Button textListButton;
	private Button chartButton;
	private TextView distanceText;
	private TextView calorieText;
	private TextView countText;
	private LinearLayout walkingTimeLayout;
	private TextView walkingTimeText;
	private ImageView animationView;
	AnimationDrawable animation;
	private Button resetButton;
	private ImageButton startButton;
	private Button settingButton;

	public LinearLayout reachedLayout;
	private TextView aimStepText;
	private TextView percentText;
	private SeekBar progressBar;

	private PedometerDbHandler database;

	private Handler handler;
	private BluetoothAdapter bluetoothAdapter;
	private BluetoothProfileHelper bluetoothHelper;

	Context activityContext;

	Toast toast = null;
	ResetDialog resetDialog = null;

	/**
	 * Set in onDestroy; run() stops reposting itself once it sees true.
	 */
	private boolean destroyed = false;
	/**
	 * While true, run() advances the walking timer and may poll the step count each second; while
	 * false it only reschedules every 500 ms.
	 */
	private boolean calculating = false;

	/**
	 * Epoch milliseconds at which the current timed segment began, mirrored in
	 * preference_pedometer_start_time; 0 there means not yet set.
	 */
	long start;
	/**
	 * Walking milliseconds banked from earlier segments, mirrored in
	 * preference_pedometer_walking_time; the shown time is this plus now minus start.
	 */
	long interval;

	/**
	 * Cancels any toast still showing before posting a new one, so messages replace rather than
	 * queue; the other toast helpers follow the same pattern.
	 */
	private void showPairingError() {
		if (toast != null) {
			toast.cancel();
		}
		toast = Toast.makeText(PedometerMainActivity.this, getString(R.string.pairing_error_message), Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * Recomputes every figure from the given count and the goal, distance and calorie settings in
	 * pedometerPrefs, stores them in the fields and redraws the views.
	 */
	private void refreshDisplay(int count) {
		String status;
		int per = 0;

		// The goal is stored as a string preference, defaulting to "10000", so it is parsed before
		// it becomes the seek bar maximum.
		int step = Integer.valueOf(pedometerPrefs.getString("preference_pedometer_aim_step", "10000"));
		progressBar.setMax(step);

		status = getResources().getString(R.string.pedometer_main_aim_step_content1_1) + " ";
		status += pedometerPrefs.getString("preference_pedometer_aim_step", "10000");
		status += getResources().getString(R.string.pedometer_main_aim_step_content1_2);

		if(aimStepText != null) {
			aimStepText.setText(status);
		}

		// The reached banner is toggled only on a change of state: shown once count meets the
		// goal, hidden again if count falls below it, as after a reset.
		if (Integer.valueOf(pedometerPrefs.getString("preference_pedometer_aim_step", "10000")) <= count
				&& reachedLayout.getVisibility() != View.VISIBLE) {
			reachedLayout.setVisibility(View.VISIBLE);
		} else if (Integer.valueOf(pedometerPrefs.getString("preference_pedometer_aim_step", "10000")) > count
				&& reachedLayout.getVisibility() == View.VISIBLE) {
			reachedLayout.setVisibility(View.INVISIBLE);
		}

		this.count = count;

		countText.setText(Integer.toString(count));

		// After a day change, the walking time row is swapped for the animation view until
		// resetCount clears the flag.
		if (pedometerPrefs.getBoolean("preference_pedometer_reset_at_24_oclock", false)) {
			walkingTimeLayout.setVisibility(View.INVISIBLE);
			if(animationView!=null) {
				animationView.setVisibility(View.VISIBLE);
			}
		} else {
			walkingTimeLayout.setVisibility(View.VISIBLE);
			if(animationView!=null) {
				animationView.setVisibility(View.INVISIBLE);
			}
		}

		distance = PedometerUtil.calcDistance(count, pedometerPrefs);
		distanceText.setText(String.format("%.2f", distance) + " km");

		calories = PedometerUtil.calcKcal(count, pedometerPrefs);
		status = Integer.toString(calories);
		calorieText.setText(status + " kcal");

		int aim = Integer.valueOf(pedometerPrefs.getString("preference_pedometer_aim_step", "10000"));
		// A count of 0 or less short-cuts to 0% without dividing. Otherwise integer division
		// truncates; for example, 2500 steps against a goal of 10000 gives 2500*100/10000 = 25%.
		if (count < 1) {
			per = 0;
		} else {
			per = (int) ((count * 100) / aim);
		}

		percent = per;

		// The percent line is white only while walking with the device link up. A lost link or a
		// stopped state shows red text instead.
		if (isWalking) {
			if (pedometerPrefs.getBoolean("preference_pedometer_connect_state", false)) {
				percentText.setTextColor(Color.WHITE);
				percentText.setText(Integer.toString(per) + "% ("
						+ getResources().getString(R.string.pedometer_main_aim_step_content1_1) + ":"
						+ pedometerPrefs.getString("preference_pedometer_aim_step", "10000") + ")");
			} else {
				percentText.setText(R.string.pedometer_main_mobihealth_connecting_lost);
				percentText.setTextColor(Color.RED);
			}
		} else {
			if (pedometerPrefs.getBoolean("preference_pedometer_connect_state", false)) {
				percentText.setText(R.string.pedometer_main_mobihealth_stop);
			} else {
				percentText.setText(R.string.pedometer_main_mobihealth_connecting_lost);
			}
			percentText.setTextColor(Color.RED);
		}

		// update progressbar graphics
		progressBar.setProgress(count);
		progressBar.setContentDescription(getString(R.string.accessibiliy_pedometer_progress, Integer.toString(percent)+"%"));
	}

	private void showNotWalkieTalkieToast() {
		if (toast != null) {
			toast.cancel();
		}
		toast = Toast.makeText(PedometerMainActivity.this, getString(R.string.spp_dialog_not_walkietalkie), Toast.LENGTH_LONG);
		toast.show();
	}

	private void showInWalkieTalkieToast() {
		if (toast != null) {
			toast.cancel();
		}
		toast = Toast.makeText(PedometerMainActivity.this, getString(R.string.spp_dialog_in_walkietalkie), Toast.LENGTH_LONG);
		toast.show();
	}

	// Stores the current counts into the hourly table before a reset.
	private void saveHourlyRecord() {
		// Reads the newest pedometer_hour row, then writes this hour's figures so steps counted
		// before a reset still reach the hourly history.
		Log.d(TAG, "calculateDBbyReset()");

		// SECTION 1. Grab last record
		String selectQuery = "select * from pedometer_hour where date_hour = (select max(date_hour) from pedometer_hour);";
		// The inner select picks the row with the largest date_hour, so only one row is expected.
		Cursor cursor = database.query(selectQuery);

		// Check if table is empty
		int dbHour = 0;
		int dbCount = 0;
		float dbKm = 0;
		int dbKcal = 0;
		int dbReset = 0;

		// With an empty table the defaults stay 0, so dbHour never equals the current hour and the
		// insert branch runs.
		if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
			dbHour = cursor.getInt(cursor.getColumnIndex("date_hour"));
			dbCount = cursor.getInt(cursor.getColumnIndex("count"));
			dbKm = cursor.getFloat(cursor.getColumnIndex("km"));
			dbKcal = cursor.getInt(cursor.getColumnIndex("kcal"));
			dbReset = cursor.getInt(cursor.getColumnIndex("reset"));
		}
		cursor.close();
		database.close();

		// SECTION 2. Get current time
		Date date = new Date();
		// The hour key is the current time formatted as year, month, day and hour digits, matching
		// the date_hour column it is compared with.
		String currDate = new SimpleDateFormat("yyyyMMddHH").format(date);
		int currHour = Integer.valueOf(currDate);

		String insertQuery;
		// If the newest row is this hour and reset is 1, an earlier reset already moved a total
		// there, so the new totals are added. For example, a stored 300 plus a current count of
		// 200 makes 500. With reset 0 the row is overwritten by the current totals.
		if (currHour == dbHour) {
			if (dbReset == 1) {
				// SECTION 3. Get All Move
				int oldCount = dbCount;
				float oldDistance = dbKm;
				int oldCalorie = dbKcal;

				int newCount = oldCount + count;
				float newDistance = oldDistance + distance;
				int newCalorie = oldCalorie + calories;
				String tmpStr = (new StringBuilder(String.valueOf(dbHour))).toString();
				insertQuery = "update pedometer_hour set count = " + newCount + ", km = " + newDistance + ", kcal = " + newCalorie
						+ ", reset = 1 where date_hour = " + tmpStr + ";";
			} else {
				String tmpStr = (new StringBuilder(String.valueOf(dbHour))).toString();
				insertQuery = "update pedometer_hour set count = " + count + ", km = " + distance + ", kcal = " + calories
						+ ", reset = 1 where date_hour = " + tmpStr + ";";
			}
		} else {
			// A different hour gets a fresh row with reset 1. "insert or replace" overwrites any
			// row that already has that key.
			insertQuery = "insert or replace into pedometer_hour values (" + currHour + ", " + count + ", " + distance + ", " + calories
					+ ", 1);";
		}
		database.execute(insertQuery);
	}

	/**
	 * Called once from onCreate after the views are bound. It applies a day change, repairs the
	 * stored start time and sets the button, percent text, display and animation from the saved
	 * status.
	 */
	private void restoreState() {
		PedometerUtil.logMessage(TAG, "init()");
		int prefCnt = 0;

		Date date = new Date();
		String currDate = new SimpleDateFormat("yyyyMMdd").format(date);

		// Only an 8-digit saved date is compared. These digits sort in calendar order, so any
		// later day gives a positive difference, while an empty or malformed value skips the
		// day-change reset.
		String last_saved_time = pedometerPrefs.getString("preference_pedometer_last_saved_time", "");

		if (last_saved_time.length() == 8) {
			int currDateI = Integer.valueOf(currDate);
			int last_saved_timeI = Integer.valueOf(last_saved_time);
			if ((currDateI - last_saved_timeI) > 0) {
				String currTime = new SimpleDateFormat("HH").format(date);
				PedometerUtil.logMessage(TAG, "init() Date is changed !!!");
				// In hour 00 the counts are cleared only if PedometerUtil.isHourRecorded returns
				// true for today's date; in any other hour of a new day they are cleared at once.
				if (currTime.equals("00") && PedometerUtil.isHourRecorded(activityContext, currDate) || !currTime.equals("00")) {
					pedometerPrefsEditor.putBoolean("preference_pedometer_reset_at_24_oclock", true);
					pedometerPrefsEditor.commit();
					PedometerUtil.logMessage(TAG, "init() PREFERENCE_PEDOMETER_CNT = 0");
					pedometerPrefsEditor.putInt("preference_pedometer_cnt", prefCnt);
					// the new day's walking time starts from zero, as its count does
					pedometerPrefsEditor.putLong("preference_pedometer_walking_time", 0);
					pedometerPrefsEditor.commit();
				}
			}
		}

		// A stored start later than the current clock gives a negative interval, and start is then
		// reset to 0.
		start = pedometerPrefs.getLong("preference_pedometer_start_time", 0);

		long curTime = date.getTime();
		long interval = 0;

		interval = curTime - start;

		if (0 > (long) (interval)) {
			pedometerPrefsEditor.putLong("preference_pedometer_start_time", 0);
			pedometerPrefsEditor.commit();
			start = 0;
		}

		status = pedometerPrefs.getString("preference_pedometer_status", "stop");

		// matches() with a plain word needs the whole status to equal "start" or "stop"; any other
		// value leaves the button and text as they are.
		if (status.matches("start")) {
			isWalking = true;
			if(walkingIcon!=null) {
				walkingIcon.setVisibility(View.VISIBLE);
			}
			startButton.setImageResource(R.drawable.pedometer_main_stop_btn);
			startButton.setContentDescription(getText(R.string.accessibiliy_pedometer_state_on));
			percentText.setText(String.valueOf(percent) + "% ("
					+ getResources().getString(R.string.pedometer_main_aim_step_content1_1) + ":"
					+ pedometerPrefs.getString("preference_pedometer_aim_step", "10000") + ")");
			percentText.setTextColor(Color.WHITE);

			if (start < 0) {

			}
		} else if (status.matches("stop")) {
			isWalking = false;
			if(walkingIcon!=null) {
				walkingIcon.setVisibility(View.INVISIBLE);
			}
			startButton.setImageResource(R.drawable.pedometer_main_start_btn);
			startButton.setContentDescription(getText(R.string.accessibiliy_pedometer_state_off));
			percentText.setText(R.string.pedometer_main_mobihealth_stop);
			percentText.setTextColor(Color.RED);

			// When stopped with a start time already saved, start is moved to now.
			// updateWalkingTime then shows only the banked walking time, without adding the
			// stopped period.
			if (start != 0) {
				this.interval = pedometerPrefs.getLong("preference_pedometer_walking_time", 0);
				start = new Date().getTime();
				updateWalkingTime();
				pedometerPrefsEditor.putLong("preference_pedometer_start_time", start);
				pedometerPrefsEditor.commit();
			}

		}
		refreshDisplay(pedometerPrefs.getInt("preference_pedometer_cnt", 0));

		// The walking animation runs only while the day-change flag is set. It is stopped first so
		// that start() begins from a stopped drawable.
		if (pedometerPrefs.getBoolean("preference_pedometer_reset_at_24_oclock", false)) {
			if (animation != null && animation.isRunning()) {
				animation.stop();
			}
			if(animationView!=null) {
				animation = (AnimationDrawable) animationView.getBackground();
				animation.start();
			}
		} else {
			if (animation != null && animation.isRunning()) {
				animation.stop();
			}
		}
	}

	// Used by the reset dialog
	private void resetCount() {
		// Clears the banked walking time, the count and the day-change flag in preferences and
		// restarts the timer from now. Each commit also fires onSharedPreferenceChanged while the
		// listener is registered.
		PedometerUtil.logMessage(TAG, "resetCount()");
		pedometerPrefsEditor.putLong("preference_pedometer_walking_time", 0);
		pedometerPrefsEditor.commit();
		interval = 0;
		int prefCnt = 0;

		PedometerUtil.logMessage(TAG, " BTServiceConstants.PREFERENCE_PEDOMETER_CNT = 0");
		pedometerPrefsEditor.putInt("preference_pedometer_cnt", prefCnt);
		pedometerPrefsEditor.commit();

		refreshDisplay(prefCnt);
		walkingTimeText.setText("00:00:00");

		start = new Date().getTime();
		pedometerPrefsEditor.putLong("preference_pedometer_start_time", start);
		pedometerPrefsEditor.commit();

		pedometerPrefsEditor.putBoolean("preference_pedometer_reset_at_24_oclock", false);
		pedometerPrefsEditor.commit();
	}

	/**
	 * Shows the walking time as HH:MM:SS. It is called every second from run() while calculating,
	 * and once from restoreState.
	 */
	private void updateWalkingTime() {
		long time = new Date().getTime();
		long interval = 0;

		// Adds the running segment to the banked total. For example, 60000 ms banked plus a start
		// 30 s ago gives 90000 ms, shown as 00:01:30.
		interval = (time - start) + this.interval;

		// Below 360000 seconds (100 hours) nothing changes. At or above it, start moves to now and
		// the banked time is zeroed in preferences, so the clock restarts at 00:00:00.
		if (360000 > interval / 1000) {

		} else {
			start = new Date().getTime();
			pedometerPrefsEditor.putLong("preference_pedometer_start_time", start);
			pedometerPrefsEditor.commit();

			pedometerPrefsEditor.putLong("preference_pedometer_walking_time", 0);
			pedometerPrefsEditor.commit();
			interval = 0;
		}

		// Splits milliseconds into fields; for example, 3725000 ms is 3725 s, giving hour 1,
		// minute 125/60 = 2 and second 125%60 = 5, so "01:02:05".
		long hour = interval / 1000 / 3600;
		long min = (interval / 1000 % 3600) / 60;
		long sec = (interval / 1000 % 3600) % 60;

		String walking_time = String.format("%02d:%02d:%02d", hour, min, sec);

		Log.d(TAG, "WalkingTime is " + walking_time);
		walkingTimeText.setText(walking_time);
		if(walkingIcon!=null) {
			walkingIcon.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Yes/no dialog behind the reset button. The activity keeps it in resetDialog, and while that
	 * field is non-null the same button opens no second dialog and run() sends no step-count poll.
	 */
	class ResetDialog extends Dialog implements android.view.View.OnClickListener {
		Button yesButton, noButton;
		Context context;

		public ResetDialog(Context context) {
			super(context);

			this.context = context;

			requestWindowFeature(Window.FEATURE_NO_TITLE);

			getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
			setContentView(R.layout.pedometer_main_reset_dialog);

			yesButton = (Button) findViewById(R.id.reset_dialog_yes_button);
			noButton = (Button) findViewById(R.id.reset_dialog_no_button);

			yesButton.setOnClickListener(this);
			noButton.setOnClickListener(this);
		}

		/**
		 * Clears resetDialog as well as dismissing, so a later reset tap can build a new dialog.
		 */
		@Override
		public void cancel() {
			this.dismiss();
			resetDialog = null;
		}

		@Override
		public void onClick(View v) {
			// The reset only runs if the system link preference is set; otherwise a pairing error
			// toast is shown. Either way the dialog closes through cancel() at the end.
			if (v == yesButton) {
				if (systemPrefs.getBoolean("preference_sys_connected", false)) {
					// calculating is cleared for the duration of the reset and set back only if it
					// was on before, so run() does not move the timer or poll mid-reset.
					boolean pause = false;
					// Pause the calculation for UI
					if (calculating) {
						calculating = false;
						pause = true;
					}

					// Marks a reset in progress in PedometerUtil's shared state; run() skips its
					// step-count poll while resetPending is true.
					PedometerUtil.resetPending = true;
					PedometerUtil.pendingCount = 0;

					BTServiceReceiver receiver = new BTServiceReceiver();
					receiver.sendCommand(context, "com.gt.android.BTServiceS8.Pedometer", "RSET");
					PedometerUtil.logMessage(TAG, "Send RSET command");

					// The hourly record must be saved before resetCount. resetCount zeroes
					// count, and the record uses count, distance and calories as they stand now.
					saveHourlyRecord();
					resetCount();

					// Init grab step count
					receiver.sendCommand(context, "com.gt.android.BTServiceS8.Pedometer", "GCNT");
					PedometerUtil.logMessage(TAG, "init step onClick() GCNT");

					if (pause) {
						calculating = true;
					}
				} else {
					if (toast != null) {
						toast.cancel();
					}
					toast = Toast.makeText(context, context.getString(R.string.pairing_error_message), Toast.LENGTH_SHORT);
					toast.show();
				}
			}
			// Runs for both buttons, so "no" simply closes the dialog.
			cancel();
		}
	}

	/**
	 * Posted one second after a start or stop tap to re-enable the start button, so a second tap
	 * cannot send another command in that time.
	 */
	class EnableButtonTask implements Runnable {
		@Override
		public void run() {
			startButton.setEnabled(true);
		}
	}

	/**
	 * Asks for the headset and A2DP profile proxies, and once both arrive, checks for a connected
	 * device whose name passes DeviceModels.isLegacyCompatModel and shows a matching toast.
	 */
	class BluetoothProfileHelper {
		protected BluetoothHeadset headset;
		protected BluetoothA2dp a2dp;
		/**
		 * Each listener stores its proxy and calls checkConnection. checkConnection does nothing
		 * until the second proxy arrives, so the two may connect in either order.
		 */
		private ServiceListener headsetListener = new ServiceListener() {
			@Override
			public void onServiceConnected(int profile, BluetoothProfile proxy) {
				if (profile == BluetoothProfile.HEADSET) {
					headset = (BluetoothHeadset) proxy;
					checkConnection();
				}
			}

			@Override
			public void onServiceDisconnected(int profile) {
				if (profile == BluetoothProfile.HEADSET) {
					headset = null;
				}
			}
		};
		private ServiceListener a2dpListener = new ServiceListener() {
			@Override
			public void onServiceConnected(int profile, BluetoothProfile proxy) {
				if (profile == BluetoothProfile.A2DP) {
					a2dp = (BluetoothA2dp) proxy;
					checkConnection();
				}
			}

			@Override
			public void onServiceDisconnected(int profile) {
				if (profile == BluetoothProfile.A2DP) {
					a2dp = null;
				}
			}
		};

		/**
		 * Releases both proxies and clears the fields, so each check needs a new connectProfiles
		 * call.
		 */
		@SuppressWarnings("deprecation")
		private void closeProfiles() {
			bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
			bluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, a2dp);
			headset = null;
			a2dp = null;
		}

		/**
		 * Returns true on the first listed A2DP device that passes the model check and reports
		 * STATE_CONNECTED, and records that in preference_a2dp_connected. No matching device gives
		 * false and writes nothing.
		 */
		private boolean isA2dpConnected() {
			List<BluetoothDevice> connectedA2dpDevices = a2dp.getConnectedDevices();
			if (connectedA2dpDevices != null && connectedA2dpDevices.size() > 0) {
				for (Iterator<BluetoothDevice> iterator = connectedA2dpDevices.iterator(); iterator.hasNext();) {
					BluetoothDevice bluetoothDevice = iterator.next();
					if (DeviceModels.isLegacyCompatModel(bluetoothDevice.getName())) {
						// Only devices whose names pass DeviceModels.isLegacyCompatModel count.
						if (a2dp.getConnectionState(bluetoothDevice) == BluetoothProfile.STATE_CONNECTED) {
							if (DebugConfig.DEBUG) {
								Log.d(TAG, "isConnectedA2dp : true");
							}
							SharedPreferences.Editor editor = systemPrefs.edit();
							editor.putBoolean("preference_a2dp_connected", true);
							editor.commit();
							return true;
						}
					}
				}
			}
			if (DebugConfig.DEBUG) {
				Log.d(TAG, "isConnectedA2dp : false");
			}
			return false;
		}

		private boolean isHeadsetConnected() {
			List<BluetoothDevice> connectedHeadsetDevices = headset.getConnectedDevices();
			if (connectedHeadsetDevices != null && connectedHeadsetDevices.size() > 0) {
				for (Iterator<BluetoothDevice> iterator = connectedHeadsetDevices.iterator(); iterator.hasNext();) {
					BluetoothDevice bluetoothDevice = iterator.next();
					if (DeviceModels.isLegacyCompatModel(bluetoothDevice.getName())) {
						if (headset.getConnectionState(bluetoothDevice) == BluetoothProfile.STATE_CONNECTED) {
							if (DebugConfig.DEBUG) {
								Log.d(TAG, "isConnectedHsp : true");
							}
							return true;
						}
					}
				}
			}
			if (DebugConfig.DEBUG) {
				Log.d(TAG, "isConnectedHsp : false");
			}
			return false;
		}

		/**
		 * Runs when both proxies are held. A matching device while preference_sys_connected is
		 * still false shows the walkie-talkie toast chosen by preference_zello_onoff. No match
		 * shows the pairing error. Both proxies are then closed.
		 */
		@SuppressWarnings("deprecation")
		private void checkConnection() {
			if (headset != null && a2dp != null) {
				boolean isConnectedHsp = isHeadsetConnected();
				boolean isConnectedA2dp = isA2dpConnected();

				if (isConnectedHsp || isConnectedA2dp) {
					if (!systemPrefs.getBoolean("preference_sys_connected", false)) {
						if (systemPrefs.getBoolean("preference_zello_onoff", false)) {
							showInWalkieTalkieToast();
						} else {
							showNotWalkieTalkieToast();
						}
					}
				} else {
					showPairingError();
				}
				closeProfiles();
			}
		}

		/**
		 * With Bluetooth off no proxy is requested and the pairing error shows at once. Otherwise
		 * the outcome arrives later through the listeners.
		 */
		void connectProfiles() {
			if (bluetoothAdapter.isEnabled()) {
				boolean proxyreturnhsp = bluetoothAdapter.getProfileProxy(getApplicationContext(), headsetListener,
						BluetoothProfile.HEADSET);
				boolean proxyreturna2dp = bluetoothAdapter.getProfileProxy(getApplicationContext(), a2dpListener,
						BluetoothProfile.A2DP);
				Log.d(TAG, "proxyreturnhsp : " + proxyreturnhsp + " proxyreturna2dp : " + proxyreturna2dp);
			} else {
				showPairingError();
			}
		}
	}

	/**
	 * Handles the back, start/stop, text list, chart, reset and setting buttons by view id.
	 */
	@Override
	public void onClick(View v) {
		Intent toActivity;
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;

		case R.id.imagebutton_start:
			// Start and stop need both the system link and the pedometer link flags. The button
			// only sends the command and writes the new status, and the UI follows when
			// onSharedPreferenceChanged sees that status.
			if (systemPrefs.getBoolean("preference_sys_connected", false)
					&& pedometerPrefs.getBoolean("preference_pedometer_connect_state", false)) {
				if (isWalking) {
					Log.d(TAG, "Button Stop");
					BTServiceReceiver receiver = new BTServiceReceiver();
					receiver.sendCommand(this, "com.gt.android.BTServiceS8.Pedometer", "STOP");
					pedometerPrefsEditor.putString("preference_pedometer_status", "stop");
					pedometerPrefsEditor.commit();
				} else {
					Log.d(TAG, "Button start");
					BTServiceReceiver receiver = new BTServiceReceiver();
					receiver.sendCommand(this, "com.gt.android.BTServiceS8.Pedometer", "STRT");
					pedometerPrefsEditor.putString("preference_pedometer_status", "start");
					pedometerPrefsEditor.commit();
				}
				// Disables the button for 1000 ms with a new Handler; EnableButtonTask turns it
				// back on.
				startButton.setEnabled(false);
				Handler mEnableButtonHandler = new Handler();
				mEnableButtonHandler.postDelayed(new EnableButtonTask(), 1000);
			} else {
				// bluetoothHelper is null below Honeycomb, so those devices get the pairing toast
				// instead of a profile check.
				if (bluetoothHelper != null) {
					bluetoothHelper.connectProfiles();
				} else {
					if (toast != null) {
						toast.cancel();
					}
					toast = Toast.makeText(this, getString(R.string.pairing_error_message), Toast.LENGTH_SHORT);
					toast.show();
				}
			}
			break;
		case R.id.button_textlist:
			toActivity = new Intent(this, PedometerTextListActivity.class);
			// Passes the figures cached by the last refreshDisplay.
			toActivity.putExtra("Count", count);
			toActivity.putExtra("Distance", distance);
			toActivity.putExtra("Calorie", calories);
			startActivity(toActivity);
			break;

		case R.id.button_chart:
			toActivity = new Intent(this, PedometerChartActivity.class);
			startActivity(toActivity);
			break;
		case R.id.button_reset:
			if (systemPrefs.getBoolean("preference_sys_connected", false)
					&& pedometerPrefs.getBoolean("preference_pedometer_connect_state", false)) {
				// A dialog already open is not replaced.
				if (resetDialog == null) {
					resetDialog = new ResetDialog(this);
					resetDialog.show();
				}
			} else {
				if (bluetoothHelper != null) {
					bluetoothHelper.connectProfiles();
				} else {
					if (toast != null) {
						toast.cancel();
					}
					toast = Toast.makeText(this, getString(R.string.pairing_error_message), Toast.LENGTH_SHORT);
					toast.show();
				}
			}
			break;
		case R.id.button_setting:
			toActivity = new Intent(this, PedometerSettingActivity.class);
			startActivity(toActivity);
			break;
		}

	}

	/**
	 * Loads both preference files, opens the database, registers the repeating alarm, binds the
	 * views and listeners, then calls restoreState before creating the Bluetooth helper.
	 */
	@SuppressWarnings({ "deprecation", "unused" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activityContext = this;

		systemPrefs = getSharedPreferences("SYS_Pref", MODE_PRIVATE);

		// The status request is sent only when the system link preference says connected.
		if (systemPrefs.getBoolean("preference_sys_connected", false)) {
			PedometerUtil.logMessage(TAG, "GSTA COMMDAND");
			BTServiceReceiver receiver = new BTServiceReceiver();
			receiver.sendCommand(this, "com.gt.android.BTServiceS8.Pedometer", "GSTA");
		}

		// The first posted run() only reschedules itself every 500 ms until onResume sets
		// calculating.
		calculating = false;
		handler = new Handler();
		handler.post(this);

		pedometerPrefs = getSharedPreferences("Pedometer_Pref", MODE_PRIVATE);
		pedometerPrefsEditor = pedometerPrefs.edit();

		database = new PedometerDbHandler(this);

		String latestDevice = systemPrefs.getString("preference_sys_latest_device", "");

		PedometerUtil.registerRepeatAlarm(this);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_pedometer_main);

		textListButton = (Button) findViewById(R.id.button_textlist);
		chartButton = (Button) findViewById(R.id.button_chart);
		distanceText = (TextView) findViewById(R.id.textview_distance);
		calorieText = (TextView) findViewById(R.id.textview_calorie);
		countText = (TextView) findViewById(R.id.textview_count);
		walkingTimeLayout = (LinearLayout) findViewById(R.id.walking_time_layout);
		walkingTimeText = (TextView) findViewById(R.id.textview_walking_time);
		resetButton = (Button) findViewById(R.id.button_reset);
		startButton = (ImageButton) findViewById(R.id.imagebutton_start);
		settingButton = (Button) findViewById(R.id.button_setting);
		reachedLayout = (LinearLayout) findViewById(R.id.reachedView);
		percentText = (TextView) findViewById(R.id.textview_walking_percent);
		progressBar = (SeekBar) findViewById(R.id.progressBar1);
		aimStepText = (TextView) findViewById(R.id.textview_aim_step);
		walkingIcon = (ImageView) findViewById(R.id.imageview_walking_icon);
		animationView = (ImageView) findViewById(R.id.imageview_walking_animation);

		// Consuming every touch makes the seek bar display-only; progress changes only through
		// refreshDisplay.
		progressBar.setOnTouchListener(new View.OnTouchListener() {
		        public boolean onTouch(View v, MotionEvent event) {
		        	// Do nothing, disable all seekbar action
		        	return true;
		        }
		    });
		
		textListButton.setOnClickListener(this);
		chartButton.setOnClickListener(this);
		resetButton.setOnClickListener(this);
		startButton.setOnClickListener(this);
		settingButton.setOnClickListener(this);
		findViewById(R.id.btnBack).setOnClickListener(this);

		restoreState();

		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Profile proxies are used only from Honeycomb on; below that bluetoothHelper stays null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			bluetoothHelper = new BluetoothProfileHelper();
		}
	}

	/**
	 * Unregisters the listener, closes the database and sets destroyed so the handler loop ends at
	 * its next tick.
	 */
	@Override
	public void onDestroy() {
		pedometerPrefs.unregisterOnSharedPreferenceChangeListener(this);
		database.close();
		destroyed = true;
		super.onDestroy();
	}

	/**
	 * The listener is unregistered while paused, so preference changes made meanwhile reach this
	 * screen only through the re-reads in onResume.
	 */
	@Override
	protected void onPause() {
		if (calculating) {
			calculating = false;
		}
		super.onPause();
		pedometerPrefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Re-registers the listener and re-reads all saved state, since changes made while paused were
	 * not delivered. The day change and the start-time repair run as in restoreState.
	 */
	@Override
	public void onResume() {
		PedometerUtil.logMessage(TAG, "onResume()");
		pedometerPrefs.registerOnSharedPreferenceChangeListener(this);

		Date date = new Date();
		String currDate = new SimpleDateFormat("yyyyMMdd").format(date);

		String last_saved_time = pedometerPrefs.getString("preference_pedometer_last_saved_time", "");
		if (last_saved_time.length() == 8) {
			int currDateI = Integer.valueOf(currDate);
			int last_saved_timeI = Integer.valueOf(last_saved_time);
			if ((currDateI - last_saved_timeI) > 0) {
				String currTime = new SimpleDateFormat("HH").format(date);
				PedometerUtil.logMessage(TAG, "resume() Date is changed !!!");
				// Same rule as in restoreState: in hour 00 a new day clears the counts only when
				// isHourRecorded returns true for today's date.
				if (currTime.equals("00") && PedometerUtil.isHourRecorded(activityContext, currDate) || !currTime.equals("00")) {
					pedometerPrefsEditor.putBoolean("preference_pedometer_reset_at_24_oclock", true);
					pedometerPrefsEditor.commit();
					PedometerUtil.logMessage(TAG, "resume() 222 PREFERENCE_PEDOMETER_CNT = 0");
					int prefCnt = 0;
					pedometerPrefsEditor.putInt("preference_pedometer_cnt", prefCnt);
					// the new day's walking time starts from zero, as its count does
					pedometerPrefsEditor.putLong("preference_pedometer_walking_time", 0);
					pedometerPrefsEditor.commit();
				}
			}
		}

		// start 시간 초기화안된 경우 초기화
		start = pedometerPrefs.getLong("preference_pedometer_start_time", 0);

		long curTime = date.getTime();
		long interval = 0;

		interval = curTime - start;

		if (0 > (long) (interval)) {
			pedometerPrefsEditor.putLong("preference_pedometer_start_time", 0);
			pedometerPrefsEditor.commit();
			start = 0;
		}
		// Banked time is reloaded every resume, so updateWalkingTime adds it to the running
		// segment.
		this.interval = pedometerPrefs.getLong("preference_pedometer_walking_time", 0);
		// A zero start has no running segment, so timing begins from now and the display shows
		// zero time.
		if (start == 0) {
			walkingTimeText.setText("00:00:00");
			start = new Date().getTime();
			pedometerPrefsEditor.putLong("preference_pedometer_start_time", start);
			pedometerPrefsEditor.commit();
		}

		status = pedometerPrefs.getString("preference_pedometer_status", "stop");

		if (status.matches("start")) {
			isWalking = true;
			if(walkingIcon!=null) {
				walkingIcon.setVisibility(View.VISIBLE);
			}
			startButton.setImageResource(R.drawable.pedometer_main_stop_btn);
			startButton.setContentDescription(getText(R.string.accessibiliy_pedometer_state_on));
			percentText.setText(String.valueOf(percent) + "% ("
					+ getResources().getString(R.string.pedometer_main_aim_step_content1_1) + ":"
					+ pedometerPrefs.getString("preference_pedometer_aim_step", "10000") + ")");
			percentText.setTextColor(Color.WHITE);

			// A running status turns the run() timer and polling back on; a stopped status turns
			// them off.
			if (!calculating) {
				calculating = true;
			}
		} else if (status.matches("stop")) {
			isWalking = false;
			if(walkingIcon!=null) {
				walkingIcon.setVisibility(View.INVISIBLE);
			}
			startButton.setImageResource(R.drawable.pedometer_main_start_btn);
			startButton.setContentDescription(getText(R.string.accessibiliy_pedometer_state_off));
			percentText.setText(R.string.pedometer_main_mobihealth_stop);
			percentText.setTextColor(Color.RED);

			if (calculating) {
				calculating = false;
			}
		}
		refreshDisplay(pedometerPrefs.getInt("preference_pedometer_cnt", 0));
		super.onResume();
	}

	/**
	 * Reacts to single preference keys written by this screen or by other code. Unknown keys are
	 * ignored.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		PedometerUtil.logMessage(TAG, "onSharedPreferenceChanged key is " + key);
		// Each new count redraws everything through refreshDisplay and hides the walking icon.
		if (key.equals("preference_pedometer_cnt")) {
			count = prefs.getInt(key, 0);
			PedometerUtil.logMessage(TAG, "mPedometerCount = prefs.getInt(key, 0) = " + count);
			refreshDisplay(count);
			if(walkingIcon!=null) {
				walkingIcon.setVisibility(View.INVISIBLE);
			}
		} else if (key.equals("preference_pedometer_start_time")) {
			PedometerUtil.logMessage(TAG, "prefs.getLong(key, 0) = " + prefs.getLong(key, 0));
			// Only a start time or banked time cleared to 0 resets the on-screen timer; non-zero
			// writes, such as those this screen makes each segment, return early.
			if (prefs.getLong(key, 0) != 0) {
				return;
			} else {
				interval = 0;
				walkingTimeText.setText("00:00:00");
			}
		} else if (key.equals("preference_pedometer_walking_time")) {
			PedometerUtil.logMessage(TAG, "prefs.getLong(key, 0) = " + prefs.getLong(key, 0));
			if (prefs.getLong(key, 0) != 0) {
				return;
			} else {
				interval = 0;
				walkingTimeText.setText("00:00:00");
			}
		} else if (key.equals("preference_pedometer_status")) {
			// Walking-state changes from the start button or elsewhere update the button, percent
			// text and timer here.
			String status = prefs.getString(key, "stop");
			PedometerUtil.logMessage(TAG, "status : " + status);
			if (status.equals("start")) {
				isWalking = true;
				if(walkingIcon!=null) {
					walkingIcon.setVisibility(View.VISIBLE);
				}
				startButton.setImageResource(R.drawable.pedometer_main_stop_btn);
				startButton.setContentDescription(getText(R.string.accessibiliy_pedometer_state_on));
				percentText.setText(String.valueOf(percent) + "% ("
						+ getResources().getString(R.string.pedometer_main_aim_step_content1_1) + ":"
						+ pedometerPrefs.getString("preference_pedometer_aim_step", "10000") + ")");
				percentText.setTextColor(Color.WHITE);

				Date date = new Date();
				// A new segment begins only if the timer was off, so a repeated "start" does not
				// reset start.
				if (!calculating) {
					start = date.getTime();
					calculating = true;

					pedometerPrefsEditor.putLong("preference_pedometer_start_time", start);
					pedometerPrefsEditor.commit();
				}

				// The start and stop branches return early unless the day-change flag is set and
				// the animation view exists. In that case any running animation is stopped and the
				// code below restarts it.
				if (pedometerPrefs.getBoolean("preference_pedometer_reset_at_24_oclock", false)) {
					walkingTimeLayout.setVisibility(View.INVISIBLE);
					if(animationView!=null) {
						animationView.setVisibility(View.VISIBLE);
						if (animation != null && animation.isRunning()) {
							animation.stop();
						}
					} else {
						return;
					}
				} else {
					return;
				}
			} else if (status.equals("stop")) {
				isWalking = false;
				if(walkingIcon!=null) {
					walkingIcon.setVisibility(View.INVISIBLE);
				}
				startButton.setImageResource(R.drawable.pedometer_main_start_btn);
				startButton.setContentDescription(getText(R.string.accessibiliy_pedometer_state_off));
				percentText.setText(R.string.pedometer_main_mobihealth_stop);
				percentText.setTextColor(Color.RED);
				// On stop the running segment is added to the banked total and saved. For example,
				// 90000 ms banked and a start 20 s ago become 110000 ms.
				if (calculating) {
					long time = new Date().getTime();
					interval = interval + (time - start);

					pedometerPrefsEditor.putLong("preference_pedometer_walking_time", interval);
					pedometerPrefsEditor.commit();
					calculating = false;
				}

				if (pedometerPrefs.getBoolean("preference_pedometer_reset_at_24_oclock", false)) {
					walkingTimeLayout.setVisibility(View.INVISIBLE);
					if(animationView!=null) {
						animationView.setVisibility(View.VISIBLE);

						if (animation != null && animation.isRunning()) {
							animation.stop();
						}
					} else {
						return;
					}
				} else {
					return;
				}
			} else {
				return;
			}
			if(animationView!=null) {
				animation = (AnimationDrawable) animationView.getBackground();
				animation.start();
			}
		} else if (key.equals("preference_pedometer_connect_state")) {
			refreshDisplay(count);
		} else if (key.equals("preference_pedometer_aim_step")) {
			String status;
			status = getResources().getString(R.string.pedometer_main_aim_step_content1_1) + " ";
			status += pedometerPrefs.getString("preference_pedometer_aim_step", "10000");
			status += getResources().getString(R.string.pedometer_main_aim_step_content1_2);

			if(aimStepText != null) {
				aimStepText.setText(status);
			}
		} else if (key.equals("preference_pedometer_reset_at_24_oclock")) {
			PedometerUtil.logMessage(TAG, "prefs.getBoolean(key, false) : " + prefs.getBoolean(key, false));
			// When the day-change flag turns on, the timer row is hidden, the animation restarts
			// and a new timed segment begins from now with calculating on. Turning it off restores
			// the timer row and stops the animation.
			if (prefs.getBoolean(key, false)) {
				walkingTimeLayout.setVisibility(View.INVISIBLE);
				if(animationView!=null) {
					animationView.setVisibility(View.VISIBLE);
					if (animation != null && animation.isRunning()) {
						animation.stop();
					}
					animation = (AnimationDrawable) animationView.getBackground();
					animation.start();
				}

				start = new Date().getTime();
				calculating = true;

				pedometerPrefsEditor.putLong("preference_pedometer_start_time", start);
				pedometerPrefsEditor.commit();
			} else {
				walkingTimeLayout.setVisibility(View.VISIBLE);

				if(animationView != null) {
					animationView.setVisibility(View.INVISIBLE);
					if (animation != null && animation.isRunning()) {
						animation.stop();
					}
				}
			}
		}
	}

	/**
	 * Stops the timer and polling while not visible; onResume turns them back on from the saved
	 * status.
	 */
	@Override
	public void onStop() {
		calculating = false;
		super.onStop();
	}

	/**
	 * Handler loop started in onCreate. Each pass reposts itself until destroyed is set.
	 */
	@Override
	public void run() {
		if (!destroyed) {
			if (!calculating) {
				if (DebugConfig.DEBUG) {
					Log.d(TAG, "Not ask step count and update UI");
				}
				// Idle passes repeat every 500 ms, so timing resumes within half a second of
				// calculating turning on.
				handler.postDelayed(this, 500);
			} else {
				Log.d(TAG, "Ask step count and update UI");
				updateWalkingTime();

				if (pedometerPrefs.getBoolean("preference_pedometer_connect_state", false)) {
					PedometerUtil.logMessage(TAG, "run() BTServiceConstants.PREFERENCE_PEDOMETER_CONNECT_STATE = TRUE");

					// No step-count poll is sent while a reset is pending or the reset dialog is
					// open, so an old count cannot arrive during the reset.
					if (!PedometerUtil.resetPending && resetDialog == null) {
						// Request step count every 1 second in background
						BTServiceReceiver receiver = new BTServiceReceiver();
						receiver.sendCommand(this, "com.gt.android.BTServiceS8.Pedometer", "GCNT");
						PedometerUtil.logMessage(TAG, "updateWalkingTime() GCNT");
					}
				}
				handler.postDelayed(this, 1000);
			}
		} else {
			Log.d(TAG, "mHandler is exit");
		}
	}
}
