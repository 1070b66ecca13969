/*
 * Shows a dialog that lets the user silence the find-phone sound, stopping FindPhoneSoundService
 * when the user presses OK, cancels the dialog, leaves the activity, or after one minute. A
 * broadcast with the finish action closes the activity without stopping the service. onCreate
 * takes transient audio focus, registers the receiver and posts the timeout, and onDestroy undoes
 * each of these, so the two must be changed together.
 */
package com.gt.android.BTServiceS8;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class StopFindPhoneActivity extends Activity {

	public String tag = StopFindPhoneActivity.class.getSimpleName();
	private Handler      handler;
	private TimeoutRunnable timeoutTask;
	private AlertDialog dialog;
	private AudioManager audioManager;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stopfindphone);
		
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Focus uses the music stream with transient gain; the listener only logs changes, and
		// onDestroy abandons focus with the same listener.
		audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		
		// buildAlertDialog already shows the dialog; the field is kept so onDestroy can dismiss it
		// if it is still open.
		dialog	=	buildAlertDialog(R.string.easy_manual_title_find_phone, R.string.press_button_to_stop_sound);

		//	Stop Find Phone Activity Finish Receiver
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.gt.android.BTService.FINISH_STOPFINDPHONE_ACTIVITY");
		// Unregistered in onDestroy; registering anywhere else would leave the two calls unpaired.
		registerReceiver(finishReceiver, filter);
		
		handler		=	new Handler();
		timeoutTask	=	new TimeoutRunnable();
		
		// start timer for 1 minute
		handler.postDelayed(timeoutTask, 60 * 1000);
	}

	/**
	 * Inflates custom title and content layouts, fills them from the given string resource ids,
	 * then builds and shows the dialog before returning it.
	 */
	public AlertDialog buildAlertDialog(int title, int content) {

		LayoutInflater inflater	=	(LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View	titleLayout		=	inflater.inflate(R.layout.alert_dialog_title, null);
		TextView	titleText	=	(TextView)titleLayout.findViewById(R.id.dlgtitle);
		View	contentView		=	inflater.inflate(R.layout.alert_dialog_content, null);
		TextView	txtContent	=	(TextView)contentView.findViewById(R.id.txtcontent);
		
		titleText.setText(title);
		txtContent.setText(content);
		AlertDialog curDialog	= 	new AlertDialog.Builder(this)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						Intent svcIntent	= new Intent(StopFindPhoneActivity.this, FindPhoneSoundService.class); 
						stopService(svcIntent);
						// Clearing the field keeps onDestroy from dismissing a dialog that is
						// already closing.
						StopFindPhoneActivity.this.dialog	=	null;	
						finish();
					}
				})
				.setOnCancelListener( new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Intent svcIntent	= new Intent(StopFindPhoneActivity.this, FindPhoneSoundService.class); 
						stopService(svcIntent);
						StopFindPhoneActivity.this.dialog	=	null;	
						finish();
					}
				})
				.setCustomTitle(titleLayout)
				.setView(contentView)
				.show();

		return curDialog;
	}

	@Override
    public void onUserLeaveHint() {
		// Pressing Home or switching tasks stops the sound and ends the activity rather than
		// leaving it in the background.
		Intent svcIntent	= new Intent(StopFindPhoneActivity.this, FindPhoneSoundService.class); 
		stopService(svcIntent);
		
        finish();
        super.onUserLeaveHint();
    }

	class TimeoutRunnable implements Runnable {

		@Override
		public void run() {
			
			Intent svcIntent	= new Intent(StopFindPhoneActivity.this, FindPhoneSoundService.class); 			
			stopService(svcIntent);
			StopFindPhoneActivity.this.finish();
		}
	}
	
	BroadcastReceiver finishReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only finishes; unlike the other exit paths, this one leaves the sound service
			// running.
			finish();
		}
	};
	
	@Override
	public void onDestroy() {
		
		unregisterReceiver(finishReceiver);
		
		handler.removeCallbacks(timeoutTask);
		
		if ( dialog != null )
			dialog.dismiss();
		
		audioManager.abandonAudioFocus(focusListener);
		
		super.onDestroy();
	}

	OnAudioFocusChangeListener focusListener = new OnAudioFocusChangeListener() {
		
		@Override
		public void onAudioFocusChange(int focusChange) {
			
			if(DebugConfig.DEBUG)
				Log.d(tag, "onAudioFocusChange focusChange : " + focusChange);
			
		}
	};

}
