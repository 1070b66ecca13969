/*
 * Reacts to the system phone-state broadcast and keeps shared preferences in step with the call.
 * On ringing it stops the find-phone sound, saves the alarm volume and, below API 26, the caller's
 * number. On idle or off-hook it puts back a ringer mode found under preference_caller_saved_mode,
 * clears the caller keys and stops CallerTTSService. The SYS_Pref and Recorder_Pref files are the
 * state this receiver shares, and every PHONE_STATE broadcast ends with a local TTS stop
 * broadcast.
 */
package com.gt.android.BTServiceS8;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;

public class CallStateListener extends BroadcastReceiver {

	/**
	 * Kept so that the delayed alarm-volume runnable, which runs after onReceive has returned, can
	 * reach a Context; each broadcast overwrites it.
	 */
	private Context context;
	public String tag	= CallStateListener.class.getSimpleName();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Below API 15 every broadcast is ignored and nothing is written.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
			return;
		
        String action 	= intent.getAction();
        Bundle extras 	= intent.getExtras();
        this.context 	= context;
		
		SharedPreferences.Editor edit;
		
		// Only PHONE_STATE is handled; any other action leaves all preferences untouched.
		if (action.equals("android.intent.action.PHONE_STATE")) {
			String state = extras.getString(TelephonyManager.EXTRA_STATE);

			if(state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
				if (DebugConfig.DEBUG)	Log.d(tag, " EXTRA_STATE_IDLE ");

				android.media.AudioManager audioManager = (android.media.AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
				
				SharedPreferences pref = context.getSharedPreferences("SYS_Pref", 0);
				SharedPreferences.Editor sharedPreferencesEditor = pref.edit();

				// Written before the saved-mode check, so the IDLE state is stored even when no
				// ringer mode was saved.
				sharedPreferencesEditor.putInt("preference_caller_call_state", TelephonyManager.CALL_STATE_IDLE);
				sharedPreferencesEditor.commit();

				int savedMode = pref.getInt("preference_caller_saved_mode", -1);
				// -1 means no saved ringer mode. After a restore the key is reset to -1 and the
				// number cleared, so a later IDLE or OFFHOOK does not restore a second time.
				if (savedMode != -1) {
					audioManager.setRingerMode(savedMode);
					SharedPreferences.Editor e = pref.edit();
					e.putInt("preference_caller_saved_mode", -1);
					e.putString("preference_caller_number", "");
					e.putBoolean("preference_caller_running", false);
					e.commit();
				}
				// Stop the caller TTS service
				if (savedMode != -1) {
					// Stopped only in the case where a saved mode was found, the same case as the
					// restore above.
					Intent i = new Intent(context, CallerTTSService.class);
					context.stopService(i);
				} 

				// The alarm volume saved on RINGING is restored one second after IDLE, once: nothing
				// is restored after a call that did not ring here, such as an outgoing one.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						// Reads the field rather than the onReceive parameter; the Handler was
						// created on the thread running onReceive, so this runs on that thread's
						// looper.
						Context receiverContext = CallStateListener.this.context;
						SharedPreferences sharedPreferences = receiverContext.getSharedPreferences("SYS_Pref", Context.MODE_PRIVATE);
						int savedAlarmVolume = sharedPreferences.getInt("preference_caller_saved_alarmvolume", -1);
						if (savedAlarmVolume == -1) return;
						sharedPreferences.edit().remove("preference_caller_saved_alarmvolume").commit();

						android.media.AudioManager audioManager = (android.media.AudioManager)receiverContext.getSystemService(Context.AUDIO_SERVICE);
						// Alarm Volume
						audioManager.setStreamVolume(android.media.AudioManager.STREAM_ALARM, savedAlarmVolume, 0);
					}
				}, 1000);

				// Save Recorder State
				SharedPreferences sharedPreferencesRecorder = context.getSharedPreferences("Recorder_Pref", 0);
				edit = sharedPreferencesRecorder.edit();

				// Each of the three call states resets the recorder state to 0.
				edit.putInt("preference_recorder_state", 0);
				edit.commit();
				
			} else if(state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
				if (DebugConfig.DEBUG)	Log.d(tag, " EXTRA_STATE_OFFHOOK ");

				android.media.AudioManager audioManager = (android.media.AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

				SharedPreferences pref = context.getSharedPreferences("SYS_Pref", 0);
				String phoneNumber = pref.getString("preference_caller_number", null);
				boolean blueNone = pref.getBoolean("preference_caller_headset_onoff", false);
				// Defaults to true, so the restore below runs unless this preference was set to
				// false.
				boolean phoneStateRead = pref.getBoolean("preference_caller_phone_onoff", true);
				int callerCallState = pref.getInt("preference_caller_call_state", TelephonyManager.CALL_STATE_OFFHOOK);

				SharedPreferences.Editor sharedPreferencesEditor = pref.edit();

				if (phoneStateRead) {
					int savedMode = pref.getInt("preference_caller_saved_mode", -1);
					if (savedMode != -1) {
						audioManager.setRingerMode(savedMode);
						// restore
						sharedPreferencesEditor.putInt("preference_caller_saved_mode", -1);
						sharedPreferencesEditor.putString("preference_caller_number", "");
						sharedPreferencesEditor.putBoolean("preference_caller_running", false);

						Intent i = new Intent(context, CallerTTSService.class);
						context.stopService(i);
					}
				}

				// Goes through the same editor as the restore keys, so they and the new call state
				// are committed together, whether or not phoneStateRead was set.
				sharedPreferencesEditor.putInt("preference_caller_call_state", TelephonyManager.CALL_STATE_OFFHOOK);
				sharedPreferencesEditor.commit();

				// Save Recorder State
				SharedPreferences sharedPreferencesRecorder = context.getSharedPreferences("Recorder_Pref", 0);
				edit = sharedPreferencesRecorder.edit();

				edit.putInt("preference_recorder_state", 0);
				edit.commit();
				
			} else if(state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
				if (DebugConfig.DEBUG) {
					Log.d(tag, " EXTRA_STATE_RINGING INCOMMING NUMBER : "+ extras.getString(TelephonyManager.EXTRA_INCOMING_NUMBER));
				}

				// Stop FindPhoneSoundService
				Intent i = new Intent(context, FindPhoneSoundService.class);  
				context.stopService(i);	

				// Sent as a system-wide broadcast, unlike the TTS stop at the end, which stays
				// within this process.
				Intent i2 = new Intent("com.gt.android.BTService.FINISH_STOPFINDPHONE_ACTIVITY");
				context.sendBroadcast(i2);
				
				android.media.AudioManager audioManager = (android.media.AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

				// Alarm
				int savedAlarmVolume = audioManager.getStreamVolume(android.media.AudioManager.STREAM_ALARM);

				SharedPreferences pref = context.getSharedPreferences("SYS_Pref", 0);
				SharedPreferences.Editor sharedPreferencesEditor = pref.edit();

				sharedPreferencesEditor.putInt("preference_caller_saved_alarmvolume", savedAlarmVolume);

				// From API 26 the incoming number is not stored, so preference_caller_number keeps
				// whatever was last written to it.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
					sharedPreferencesEditor.putString("preference_caller_number", extras.getString(TelephonyManager.EXTRA_INCOMING_NUMBER));
				}
				sharedPreferencesEditor.putInt("preference_caller_call_state", TelephonyManager.CALL_STATE_RINGING);

				sharedPreferencesEditor.commit();
				
				// Save Recorder State
				SharedPreferences sharedPreferencesRecorder = context.getSharedPreferences("Recorder_Pref", 0);
				edit = sharedPreferencesRecorder.edit();

				edit.putInt("preference_recorder_state", 0);
				edit.commit();
			}
			// Reached for every PHONE_STATE broadcast, including a state that matches none of the
			// three branches.
			Intent intenteditor = new Intent("com.gt.android.BTServiceS8.TTS.STOP");
			android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(intenteditor);
		}
	}
}
