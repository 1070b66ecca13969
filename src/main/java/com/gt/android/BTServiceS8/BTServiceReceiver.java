/*
 * Receives boot, Bluetooth A2DP, headset and ACL connection changes, locale and package-replaced
 * broadcasts, app-defined command actions, SPP on/off requests, camera state and a repeating
 * pedometer alarm. It keeps its state in three SharedPreferences files and hands device commands
 * to BTConnectionService, started as a foreground service. sendCommand feeds a built intent back
 * into onReceive, so every command passes the same gate: the SYS_Pref mode flags must be off and
 * MyApplication must report a connected address. On ACL disconnect, ProfileHelper binds the
 * headset and A2DP proxies asynchronously. Once both proxies arrive, it clears the widget battery
 * display and the pedometer connect state if no supported device is still connected.
 */
package com.gt.android.BTServiceS8;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.gt.android.BTServiceS8.appwidget.BTServiceWidgetProvider;
import com.gt.android.BTServiceS8.pedometer.PedometerUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * NewApi lint warnings are suppressed for the whole class; the only version check in the code is
 * the Honeycomb check in the ACL-disconnected branch.
 */
@SuppressLint("NewApi")
public class BTServiceReceiver extends BroadcastReceiver {
	/**
	 * Reassigned on every onReceive call; ProfileHelper callbacks still read it after onReceive
	 * has returned.
	 */
	private Context mContext;
	/**
	 * This flag and mA2DPConnection are reloaded from SYS_Pref on each broadcast and are only read
	 * for debug logging.
	 */
	private boolean mSysConnection = false;
	private boolean mA2DPConnection = false;
	private SharedPreferences mSysPref;
	private SharedPreferences mPedometerPref;
	private SharedPreferences mRecorderPref;

	/**
	 * Static, so the cached address outlives a single receiver instance within the process; it
	 * becomes the "btaddress" extra sent to the service.
	 */
	private static String mConnectedBtAddress;
	/**
	 * Set only in the ACL-disconnected branch, right before ProfileHelper uses it.
	 */
	private BluetoothAdapter mBtAdapter;
	private ProfileHelper mProfileHelper;

	/**
	 * commit() writes synchronously, so later reads in the same broadcast already see false.
	 */
	private void setConnectStateOff() {
		if (DebugConfig.enabled) {
			Log.d("BTServiceReceiver", "setConnectStateOff");
		}
		SharedPreferences.Editor editor = mSysPref.edit();
		editor.putBoolean("preference_sys_connected", false);
		editor.commit();
	}

	/**
	 * When the SYS_Pref on/off flag is false, marks the system as connected and starts the
	 * service. The "btaddress" extra comes from the static mConnectedBtAddress, so callers must
	 * set that field first. When the flag is true, nothing is written or started.
	 */
	private void connectService(String address) {
		if (DebugConfig.enabled) {
			Log.d("BTServiceReceiver", "setConnectStateOn");
		}
		boolean zello_onoff = mSysPref.getBoolean("preference_zello_onoff", false);

		if (zello_onoff == false) {
			SharedPreferences.Editor editor = mSysPref.edit();
			editor.putBoolean("preference_sys_connected", true);
			editor.commit();

			Intent serviceIntent = new Intent(mContext, BTConnectionService.class);
			serviceIntent.putExtra("btaddress", mConnectedBtAddress);
			// On API 26 and later this goes through startForegroundService, which requires the
			// service to promote itself to the foreground soon after it starts; on older versions
			// it is a plain startService.
			android.support.v4.content.ContextCompat.startForegroundService(mContext, serviceIntent);
		}
		if (DebugConfig.enabled) {
			Log.v("BTServiceReceiver", "mSysConnection : " + Boolean.toString(mSysConnection)
					+ "mA2DPConnection : " + Boolean.toString(mA2DPConnection));
		}
	}

	/**
	 * Returns true and caches the address only when MyApplication holds a non-null one. On false
	 * the previously cached static value is left as it was. Almost every branch uses this as its
	 * gate before it talks to the device.
	 */
	private boolean loadConnectedAddress(Context context) {
		String address = ((MyApplication)context.getApplicationContext()).getConnectedAddress();
		// Logs at error level on every call, whether or not debugging is enabled.
		Log.e("BTServiceReceiver", "app.getConnectedAddress " + address);
		if (address != null) {
			mConnectedBtAddress = address;
			return true;
		}
		return false;
	}

	/**
	 * Same steps as connectService, but the service intent carries no "btaddress" extra.
	 */
	private void setConnectStateOn() {
		if (DebugConfig.enabled) {
			Log.d("BTServiceReceiver", "setConnectStateOn");
		}
		boolean zello_onoff = mSysPref.getBoolean("preference_zello_onoff", false);
		// setup state
		if (zello_onoff == false) {
			SharedPreferences.Editor editor = mSysPref.edit();
			editor.putBoolean("preference_sys_connected", true);
			editor.commit();

			Intent serviceIntent = new Intent(mContext, BTConnectionService.class);
			android.support.v4.content.ContextCompat.startForegroundService(mContext, serviceIntent);
		}
		if (DebugConfig.enabled) {
			Log.v("BTServiceReceiver", "mSysConnection : " + Boolean.toString(mSysConnection)
					+ "mA2DPConnection : " + Boolean.toString(mA2DPConnection));
		}
	}

	/**
	 * Wraps the EXTRA_TEXT payload in a frame whose type tag depends on the action. For example,
	 * MainMenu with "GBAT" gives "BEGINTYPE:SYSNAME:GBATBODY:END", the same frame the SppOn branch
	 * builds by hand. Any other action returns an empty string. A missing extra is concatenated as
	 * "null", and a null action throws.
	 */
	public String buildCommand(Intent btRequestIntent) {
		String action = btRequestIntent.getAction();
		String command = btRequestIntent.getStringExtra(Intent.EXTRA_TEXT);

		if (action.equals("com.gt.android.BTServiceS8.EQmain")) {
			return "BEGINTYPE:EQSNAME:" + command + "BODY:END";
		} else if (action.equals("com.gt.android.BTServiceS8.MainMenu")) {
			return "BEGINTYPE:SYSNAME:" + command + "BODY:END";
		} else if (action.equals("com.gt.android.BTServiceS8.Pedometer")) {
			return "BEGINTYPE:PMTNAME:" + command + "BODY:END";
		}
		return "";
	}

	/**
	 * Calls onReceive directly on this instance instead of broadcasting. The command is handled
	 * synchronously, with the same preferences and the same address gate as a real command
	 * broadcast.
	 */
	public void sendCommand(Context context, String action, String command) {
		Intent intent = new Intent(action);
		intent.putExtra(Intent.EXTRA_TEXT, command);
		onReceive(context, intent);
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		final String action = intent.getAction();
		Log.v("BTServiceReceiver", "BTServiceReceiver action : " + action);

		// Fields are refreshed at the start of every broadcast because the receiver holds no state
		// of its own between calls.
		mContext = context;
		mSysPref = mContext.getSharedPreferences("SYS_Pref", Context.MODE_PRIVATE);
		mPedometerPref = mContext.getSharedPreferences("Pedometer_Pref", Context.MODE_PRIVATE);
		mRecorderPref = mContext.getSharedPreferences("Recorder_Pref", Context.MODE_PRIVATE);
		mSysConnection = mSysPref.getBoolean("preference_sys_connected", false);
		mA2DPConnection = mSysPref.getBoolean("preference_a2dp_connected", false);

		if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			// The pedometer reset and alarm setup run only when the last device recorded in
			// SYS_Pref is a Gbh-group model.
			if (DeviceModels.isGbhGroupModel(mSysPref.getString("preference_sys_latest_device", ""))) {
				Date now = new Date();
				SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd");
				String nowDateStr = dayFormat.format(now);

				String lastConnectDateStr = mPedometerPref.getString("preference_pedometer_last_saved_time", "");

				// Both dates use a fixed-width year-month-day format, so a later day always parses
				// to a larger integer and a positive difference means the stored day has passed.
				// The length check keeps the empty default away from parseInt.
				if (lastConnectDateStr.length() == 8
						&& Integer.parseInt(nowDateStr) - Integer.parseInt(lastConnectDateStr) > 0) {
					PedometerUtil.logMessage("BTServiceReceiver", "Reboot and pdm init");

					SimpleDateFormat hourFormat = new SimpleDateFormat("HH");
					String nowHourStr = hourFormat.format(now);
					boolean isLastCntRecorded = false;

					// During hour 00 the count is reset only if that hour is already recorded for
					// today; at any other hour a day change always resets it.
					if (nowHourStr.equals("00")) {
						isLastCntRecorded = PedometerUtil.isHourRecorded(mContext, nowDateStr);
					}
					if (isLastCntRecorded == true || !nowHourStr.equals("00")) {
						// The same editor is reused after the first commit; the count change is
						// written by the second commit.
						SharedPreferences.Editor editor = mPedometerPref.edit();
						editor.putBoolean("preference_pedometer_reset_at_24_oclock", true);
						editor.commit();
						PedometerUtil.logMessage("BTServiceReceiver", "reboot PREFERENCE_PEDOMETER_CNT = 0 ");
						editor.putInt("preference_pedometer_cnt", 0);
						editor.commit();
					}
				}
				// Registered on every boot for these models, whether or not a reset happened.
				PedometerUtil.registerRepeatAlarm(context);
			}
		} else if (action.equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)) {
			// A missing state extra is treated as disconnected.
			final int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
			final BluetoothDevice deviceA2DP = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

			if (DebugConfig.enabled) {
				if (deviceA2DP != null && deviceA2DP.getName() != null) {
					Log.v("BTServiceReceiver", "BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED, STATE : " + state + " device : " + deviceA2DP.getName());
				} else {
					Log.v("BTServiceReceiver", "BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED, STATE : " + state + " device : null");
				}
			}
			// a named device that is not a supported model is ignored
			if (deviceA2DP != null && deviceA2DP.getName() != null
					&& false == DeviceModels.isLegacyCompatModel(deviceA2DP.getName())) {
				return;
			}
			// A null device, or a device with a null name, skips the model filter above and
			// reaches this switch.
			switch (state) {
			case BluetoothA2dp.STATE_DISCONNECTED:
				// With a known address the service is restarted and "----" is sent. Without one,
				// only the A2DP flag is cleared.
				if(loadConnectedAddress(context)) {
					String connectedAddress = ((MyApplication)context.getApplicationContext()).getConnectedAddress();
					connectService(connectedAddress);
					sendCommand(context, "com.gt.android.BTServiceS8.MainMenu", "----");
				} else {
					SharedPreferences.Editor editor = mSysPref.edit();
					editor.putBoolean("preference_a2dp_connected", false);
					editor.commit();
				}
				break;
			case BluetoothA2dp.STATE_CONNECTING:
				break;
			case BluetoothA2dp.STATE_CONNECTED:
				// The cached address is first loaded from MyApplication, then overwritten with the
				// connecting device's own address before the service starts.
				if(loadConnectedAddress(context)) {
					SharedPreferences.Editor editor = mSysPref.edit();
					editor.putBoolean("preference_a2dp_connected", true);
					editor.commit();

					mConnectedBtAddress = deviceA2DP.getAddress();
					connectService(deviceA2DP.getAddress());
					sendCommand(context, "com.gt.android.BTServiceS8.MainMenu", "GBAT");
				}
				break;
			case BluetoothA2dp.STATE_DISCONNECTING:
				break;
			}
		} else if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
			// Mirrors the A2DP branch, but both connect and disconnect only send GBAT, and only
			// when an address is known.
			final int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
			final BluetoothDevice deviceBMH20 = intent.getParcelableExtra((BluetoothDevice.EXTRA_DEVICE));
			if (DebugConfig.enabled) {
				if (deviceBMH20 != null && deviceBMH20.getName() != null) {
					Log.v("BTServiceReceiver", "BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, STATE : " + state + " device : " + deviceBMH20.getName());
				} else {
					Log.v("BTServiceReceiver", "BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, STATE : " + state + " device : null");
				}
			}
			// a named device that is not a supported model is ignored
			if (deviceBMH20 != null && deviceBMH20.getName() != null
					&& false == DeviceModels.isLegacyCompatModel(deviceBMH20.getName())) {
				return;
			}
			switch (state) {
				case BluetoothHeadset.STATE_DISCONNECTED:
					if(loadConnectedAddress(context)) {
						sendCommand(context, "com.gt.android.BTServiceS8.MainMenu", "GBAT");
					}
					break;
				case BluetoothHeadset.STATE_CONNECTING:
					break;
				case BluetoothHeadset.STATE_CONNECTED:
					if(loadConnectedAddress(context)) {
						sendCommand(context, "com.gt.android.BTServiceS8.MainMenu", "GBAT");
					}
					break;
				case BluetoothHeadset.STATE_DISCONNECTING:
					break;
			}
		} else if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
			BluetoothDevice deviceGbh = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (DebugConfig.enabled) {
				Log.v("BTServiceReceiver", "BluetoothDevice.ACTION_ACL_CONNECTED, STATE :  device : " + deviceGbh.getName());
			}
			if(loadConnectedAddress(context)) {
				// Marks the system as connected and starts the service before any command is
				// queued. Each sendCommand below then issues its own start request carrying a
				// "command" extra.
				setConnectStateOn();
				// Compatible models get only SINI, plus SRVL on high-end models. Every other
				// device gets the full settings sync in the else branch.
				if (deviceGbh != null && deviceGbh.getName() != null && DeviceModels.isCompatibleModel(deviceGbh.getName())) {
					sendCommand(context, "com.gt.android.BTServiceS8.MainMenu", "SINI");
	
					//call alert
					if (DeviceModels.isGbhHighEndModel(deviceGbh.getName())) {
						// Each boolean preference becomes 1 or 0 after the colon; for example,
						// ring alert on gives "SRVL:1".
						String ringAlert = "SRVL:" + String.valueOf((mSysPref.getBoolean("preference_ring_alert_onoff", false) ? 1 : 0));
						sendCommand(context, "com.gt.android.BTServiceS8.MainMenu", ringAlert);
					}
				} else {
					String voiceRecorder = "VREG:" + String.valueOf((mRecorderPref.getBoolean("preference_recorder_onoff", false) ? 1 : 0));
					sendCommand(context, "com.gt.android.BTServiceS8.MainMenu", voiceRecorder);
	
					//gbh call voice
					String callerPhone = "TCID:" + String.valueOf((mSysPref.getBoolean("preference_caller_phone_onoff", true) ? 1 : 0));
					sendCommand(context, "com.gt.android.BTServiceS8.MainMenu", callerPhone);
	
					//call alert
					if (DeviceModels.isGbhHighEndModel(deviceGbh.getName())) {
						String ringAlert = "SRVL:" + String.valueOf((mSysPref.getBoolean("preference_ring_alert_onoff", false) ? 1 : 0));
						sendCommand(context, "com.gt.android.BTServiceS8.MainMenu", ringAlert);
					}
	
					/* hot call */
					String hotCall = "SHOT:" + String.valueOf((mSysPref.getBoolean("preference_hotcall_onoff", false) ? 1 : 0));
					sendCommand(context, "com.gt.android.BTServiceS8.MainMenu", hotCall);
	
					// Anti thief
					String antiThief = "SLOS:" + String.valueOf((mSysPref.getBoolean("preference_defence_missing_phone_onoff", true) ? 1 : 0));
					sendCommand(context, "com.gt.android.BTServiceS8.MainMenu", antiThief);
	
					// Last call
					String callList = "SLST:" + String.valueOf((mSysPref.getBoolean("preference_lastcall_onoff", false) ? 1 : 0));
					sendCommand(context, "com.gt.android.BTServiceS8.MainMenu", callList);
	
					/* callmode */
					String CallModeSet = "SHLM:" + String.valueOf((mSysPref.getBoolean("preference_note2mode_onoff", false) ? 1 : 0));
					sendCommand(context, "com.gt.android.BTServiceS8.MainMenu", CallModeSet);
	
					/* send to TTS */
					String TTSEnable = "STIM:" + String.valueOf((mSysPref.getBoolean("preference_timetts_onoff", true) ? 1 : 0));
					sendCommand(context, "com.gt.android.BTServiceS8.MainMenu", TTSEnable);
	
					// read by TTS
					String isReadTTS = mSysPref.getBoolean("preference_tts_auto", true) ? "TMOD:0" : "TMOD:1";
					sendCommand(context, "com.gt.android.BTServiceS8.MainMenu", isReadTTS);
				}
				// Sent after every ACL connect that passes the address gate, whatever the model.
				sendCommand(context, "com.gt.android.BTServiceS8.Pedometer", "GSTA");
			}
		} else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
			BluetoothDevice deviceGbh = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (DebugConfig.enabled) {
				Log.v("BTServiceReceiver", "BluetoothDevice.ACTION_ACL_DISCONNECTED, STATE :  device : " + deviceGbh.getName());
			}

			mBtAdapter = BluetoothAdapter.getDefaultAdapter();

			// On Honeycomb and later, the cleanup waits for the asynchronous profile check. Older
			// versions clear the widget battery and pedometer state right away.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mProfileHelper = new ProfileHelper();
				mProfileHelper.requestProfiles();

			} else {
				final Intent batteryIntent = new Intent(context, BTServiceWidgetProvider.class);
				batteryIntent.setAction("com.gt.android.BTServiceS8.appwidget.BATTERY_RECEIVED");
				// The value -1 is put as an int extra under the EXTRA_TEXT key.
				batteryIntent.putExtra(Intent.EXTRA_TEXT, -1);
				mContext.sendBroadcast(batteryIntent);

				/*update pedometer connect state*/
				PedometerUtil.logMessage("BTServiceReceiver", " BluetoothDevice.ACTION_ACL_DISCONNECTED ~~~");
				SharedPreferences.Editor pedometerPrefEditor = mPedometerPref.edit();
				pedometerPrefEditor.putBoolean("preference_pedometer_connect_state", false);
				pedometerPrefEditor.commit();
				// Cleared together with the connect state so that a later reconnect is not blocked
				// by a stale pending reset.
				PedometerUtil.resetPending = false;
			}
			
		} else if (action.equals("com.gt.android.BTServiceS8.MainMenu") ||
				action.equals("com.gt.android.BTServiceS8.EQmain") ||
				action.equals("com.gt.android.BTServiceS8.Pedometer")){
			// Commands are dropped silently when either mode flag is set or no connected address
			// is known.
			boolean useZello = mSysPref.getBoolean("preference_zello_onoff", false);
			boolean isSPPOn = mSysPref.getBoolean("preference_external_spp_onoff", false);
			if (useZello == false && isSPPOn == false) {
				if(loadConnectedAddress(context)) {
					String command = buildCommand(intent);
					Intent serviceIntent = new Intent(mContext, BTConnectionService.class);
					// Only the built frame is attached; the service receives no address with it.
					serviceIntent.putExtra("command", command);
                    android.support.v4.content.ContextCompat.startForegroundService(context, serviceIntent);
				}
			}
		}else if (action.equals("com.gt.android.BTService.SppOn")) {
			// Clearing the external SPP flag reopens the command branch above. setConnectStateOn
			// already starts the service, and a second start request then delivers the address and
			// a prebuilt GBAT frame.
			boolean useZello = mSysPref.getBoolean("preference_zello_onoff", false);
			if (useZello == false) {
				if(loadConnectedAddress(context)) {
					SharedPreferences.Editor editor = mSysPref.edit();
					editor.putBoolean("preference_external_spp_onoff", false);
					editor.commit();
					Log.v("BTServiceReceiver", "broadcast PREFERENCE_EXTERNAL_SPP_ONOFF false");
	
					setConnectStateOn();
	
					Intent serviceIntent = new Intent(context, BTConnectionService.class);
					serviceIntent.putExtra("btaddress", mConnectedBtAddress);
					serviceIntent.putExtra("command", "BEGINTYPE:SYSNAME:GBATBODY:END");
					android.support.v4.content.ContextCompat.startForegroundService(context, serviceIntent);
				}
				Log.v("BTServiceReceiver", "broadcast RECEIVE_SPP_ON");
			}
		}else if (action.equals("com.gt.android.BTService.SppOff")) {
			// Setting the external SPP flag makes the command branch drop every later command
			// until SppOn clears it again.
			boolean useZello = mSysPref.getBoolean("preference_zello_onoff", false);
			if (useZello == false) {
				SharedPreferences.Editor editor = mSysPref.edit();
				editor.putBoolean("preference_external_spp_onoff", true);
				editor.commit();
	
				setConnectStateOff();
	
				Intent serviceIntent = new Intent(context, BTConnectionService.class);
				// The service is stopped after the state is written as disconnected, so anything
				// that reads the preference afterwards sees the off state.
				context.stopService(serviceIntent);
				Log.v("BTServiceReceiver", "broadcast RECEIVE_SPP_OFF");
			}
		}else if (action.equals("com.gt.android.BTServiceS8.Pedometer.Repeat.3Minutes")) {
			PedometerUtil.logMessage("BTServiceReceiver", "3 minutes alarm arrived");
			// Nothing happens when the current hour already has a record.
			if(PedometerUtil.hasCurrentHourRecord(mContext) == false ) {
				PedometerUtil.logMessage("BTServiceReceiver", "3 minutes PedometerUtil.checkExistCurHourCntInDB(mContext) == FALSE");
				// While connected, the device is asked for GCNT unless a reset is pending. While
				// disconnected, the code falls back to a local record.
				if(mPedometerPref.getBoolean("preference_pedometer_connect_state", false) == true) {
					PedometerUtil.logMessage("BTServiceReceiver", "3 minutes BTServiceConstants.PREFERENCE_PEDOMETER_CONNECT_STATE == TRUE");
					if (PedometerUtil.resetPending == false) {
						sendCommand(mContext, "com.gt.android.BTServiceS8.Pedometer", "GCNT");
						PedometerUtil.logMessage("BTServiceReceiver", "3 minutes Send GCNT");
					}
				} else {
					PedometerUtil.logMessage("BTServiceReceiver", "3 minutes BTServiceConstants.PREFERENCE_PEDOMETER_CONNECT_STATE == FALSE");
					Date now = new Date();
					SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd");
					String nowDateStr = dayFormat.format(now);

					String lastConnectDateStr = mPedometerPref.getString("preference_pedometer_last_saved_time", "");

					PedometerUtil.logMessage("BTServiceReceiver", "3 minutes lastConnectDateStr : "+ lastConnectDateStr + ", nowDateStr : "+ nowDateStr);
					// Same day-change test as in the boot branch, but during hour 00 nothing is
					// reset here, whatever has been recorded.
					if(lastConnectDateStr.length() == 8 && 
							Integer.parseInt(nowDateStr) - Integer.parseInt(lastConnectDateStr) > 0) {
						PedometerUtil.logMessage("BTServiceReceiver", "3 minutes Date is changed!!!");
						SimpleDateFormat hourFormat = new SimpleDateFormat("HH");
						String nowHourStr = hourFormat.format(now);
						PedometerUtil.logMessage("BTServiceReceiver", "3 minutes nowHourStr =" + nowHourStr);
						if(!nowHourStr.equals("00")) {
							SharedPreferences.Editor editor = mPedometerPref.edit();
							editor.putBoolean("preference_pedometer_reset_at_24_oclock", true);
							editor.commit();
							PedometerUtil.logMessage("BTServiceReceiver", "3 minutes PREFERENCE_PEDOMETER_CNT = 0");
							editor.putInt("preference_pedometer_cnt", 0);
							editor.commit();
						}
					}
					// Runs on every disconnected tick without a current-hour record, whether or
					// not the day changed.
					PedometerUtil.insertHourlyRecord(mContext);
				}
			}
		}else if (action.equals(Intent.ACTION_LOCALE_CHANGED)) {
			String command = "";
			// A Korean locale sends "SLAN:0"; every other language sends "SLAN:1".
			if(context.getResources().getConfiguration().locale.getLanguage().equalsIgnoreCase("ko")) {
				command = "SLAN:0";
			} else {
				command = "SLAN:1";
			}
			sendCommand(context, "com.gt.android.BTServiceS8.MainMenu", command);
		} else if (action.equals("com.gttelecom.camera.cameraon")) {

			// Only records the camera state in SYS_Pref; no device command is sent.
			SharedPreferences.Editor cameraPrefEditor = mSysPref.edit();
			cameraPrefEditor.putBoolean("preference_camera_state", true);
			cameraPrefEditor.commit();

		} else if (action.equals("com.gttelecom.camera.cameraoff")) {

			SharedPreferences.Editor cameraPrefEditor = mSysPref.edit();
			cameraPrefEditor.putBoolean("preference_camera_state", false);
			cameraPrefEditor.commit();

		} else if (Intent.ACTION_PACKAGE_REPLACED.equals(action) ) {

            // The data URI of a package broadcast has the form package:name, so the
            // scheme-specific part is the package name. It is compared against this class's Java
            // package.
            String pkg = intent.getData().getSchemeSpecificPart();
            if (!BTServiceReceiver.class.getPackage().getName().equals(pkg)) {
            	//package name mismatched.
            	return;
            }

            if (loadConnectedAddress(context) == false)
            {
            	return;
            }

            // After this app is reinstalled, the device is polled again only if a connected
            // address is already known.
            sendCommand(context, "com.gt.android.BTServiceS8.MainMenu", "GBAT");
		}

	}

    /**
     * Inner class that reads the outer mBtAdapter, mContext and mPedometerPref fields.
     * requestProfiles asks for both proxies. Each listener stores its proxy and calls
     * refreshConnectionState, which acts only after both proxies are present and then closes them,
     * so each helper performs one check.
     */
    class ProfileHelper {
        protected BluetoothHeadset headsetProfile;
        protected BluetoothA2dp a2dpProfile;

        private BluetoothProfile.ServiceListener headsetListener = new BluetoothProfile.ServiceListener() {
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                // Proxies for other profiles are ignored; only the headset proxy is kept.
                if (profile == BluetoothProfile.HEADSET) {
                    headsetProfile = (BluetoothHeadset) proxy;
                    refreshConnectionState();
                }
            }

            // Dropping the reference makes refreshConnectionState return early until a new proxy
            // arrives.
            public void onServiceDisconnected(int profile) {
                if (profile == BluetoothProfile.HEADSET) {
                    headsetProfile = null;
                }
            }
        };

        private BluetoothProfile.ServiceListener a2dpListener = new BluetoothProfile.ServiceListener() {
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                if (profile == BluetoothProfile.A2DP) {
                    a2dpProfile = (BluetoothA2dp) proxy;
                    refreshConnectionState();
                }
            }

            public void onServiceDisconnected(int profile) {
                if (profile == BluetoothProfile.A2DP) {
                    a2dpProfile = null;
                }
            }
        };

        /**
         * Closes both proxies and clears both references, which ends the check; after this the
         * helper's proxy-based methods cannot be used until proxies are requested again.
         */
        private void closeProfiles() {
            mBtAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headsetProfile);
            mBtAdapter.closeProfileProxy(BluetoothProfile.A2DP, a2dpProfile);
            headsetProfile = null;
            a2dpProfile = null;
        }

        /**
         * Returns true only for a connected device whose name passes the legacy-compatible model
         * check and whose state is STATE_CONNECTED. An empty or null list returns false. Callers
         * must make sure a2dpProfile is non-null.
         */
        private boolean isA2dpConnected() {
            List<BluetoothDevice> a2dpConnectedDevices = a2dpProfile.getConnectedDevices();
            if (a2dpConnectedDevices != null && a2dpConnectedDevices.size() > 0) {
                for (BluetoothDevice bTDevice : a2dpConnectedDevices) {
                    if (DeviceModels.isLegacyCompatModel(bTDevice.getName())
                            && a2dpProfile.getConnectionState(bTDevice) == BluetoothProfile.STATE_CONNECTED) {
                        if (DebugConfig.enabled) {
                            Log.d("BTServiceReceiver", "isConnectedA2dp : true");
                        }
                        return true;
                    }
                }
            }
            if (DebugConfig.enabled) {
                Log.d("BTServiceReceiver", "isConnectedA2dp : false");
            }
            return false;
        }

        /**
         * Same test as isA2dpConnected, applied to the headset proxy; headsetProfile must be
         * non-null.
         */
        private boolean isHeadsetConnected() {
            List<BluetoothDevice> headsetConnectedDevices = headsetProfile.getConnectedDevices();
            if (headsetConnectedDevices != null && headsetConnectedDevices.size() > 0) {
                for (BluetoothDevice bTDevice : headsetConnectedDevices) {
                    if (DeviceModels.isLegacyCompatModel(bTDevice.getName())
                            && headsetProfile.getConnectionState(bTDevice) == BluetoothProfile.STATE_CONNECTED) {
                        if (DebugConfig.enabled) {
                            Log.d("BTServiceReceiver", "isConnectedHsp : true");
                        }
                        return true;
                    }
                }
            }
            if (DebugConfig.enabled) {
                Log.d("BTServiceReceiver", "isConnectedHsp : false");
            }
            return false;
        }

        private void refreshConnectionState() {

            // The first proxy to arrive returns here. The second arrival runs the check, whichever
            // profile it is.
            if (headsetProfile == null || a2dpProfile == null) return;

            {

                // Disconnected of profile
                if (isHeadsetConnected() == false && isA2dpConnected() == false) {
                    final Intent batteryIntent = new Intent(mContext, BTServiceWidgetProvider.class);
                    batteryIntent.setAction("com.gt.android.BTServiceS8.appwidget.BATTERY_RECEIVED");
                    batteryIntent.putExtra(Intent.EXTRA_TEXT, -1);
                    mContext.sendBroadcast(batteryIntent);

                    /*update pedometer connect state*/
                    SharedPreferences.Editor pedometerPrefEditor = mPedometerPref.edit();
                    pedometerPrefEditor.putBoolean("preference_pedometer_connect_state", false);
                    pedometerPrefEditor.commit();
                    PedometerUtil.resetPending = false;
                    PedometerUtil.logMessage("BTServiceReceiver", "profile == BluetoothProfile.HEADSET, PREFERENCE_PEDOMETER_CONNECT_STATE = FALSE");
                }
                // Runs whether or not anything was cleared, so the proxies are released after a
                // single check.
                closeProfiles();
            }
        }

        /**
         * Binds through the application context, because a receiver's own context may not bind
         * services and the proxies arrive after onReceive has returned.
         */
        void requestProfiles() {
            mBtAdapter.getProfileProxy(mContext.getApplicationContext(), headsetListener, BluetoothProfile.HEADSET);
            mBtAdapter.getProfileProxy(mContext.getApplicationContext(), a2dpListener, BluetoothProfile.A2DP);

        }
    }
}
