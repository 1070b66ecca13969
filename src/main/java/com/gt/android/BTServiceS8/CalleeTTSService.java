/*
 * Foreground service that speaks the contact name for the number in its start intent, then dials
 * that number once it is stopped and the phone is idle. onStartCommand looks up the name, creates
 * a TextToSpeech engine and posts a 2-second delay. Speech starts from whichever of onInit or the
 * delay runs last, and the speaking flag keeps it to one utterance per start. A finished
 * utterance, a failed engine, an unsupported language or an unknown contact each lead to stopSelf.
 * onDestroy then shuts the engine down and starts an ACTION_CALL if the call state is idle and
 * CALL_PHONE is granted.
 */
package com.gt.android.BTServiceS8;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;

@SuppressLint("NewApi")
public class CalleeTTSService extends Service implements TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener {

	TextToSpeech tts;
	HashMap<String, String> ttsParams;
	/**
	 * Number from the start intent. onDestroy dials it, so it is kept after the name lookup.
	 */
	String number;
	/**
	 * Contact display name with its digits spelled out and hyphens turned into spaces; null when
	 * the number matches no contact.
	 */
	String spokenText;
	Locale locale;

	/**
	 * Set in onInit once the engine reports success; the delayed runnable speaks only after this
	 * is set.
	 */
	boolean ttsReady;
	/**
	 * Set when the 2-second delay posted by onStartCommand has run; onInit speaks only after this
	 * is set.
	 */
	boolean delayElapsed;
	/**
	 * Set just before speak, so the onInit path and the delay path cannot both start speech for
	 * one start.
	 */
	boolean speaking;
	/**
	 * Created in onCreate, which the system runs before onStartCommand, so postDelayed there has a
	 * handler.
	 */
	private Handler handler;
	public String tag	= CalleeTTSService.class.getSimpleName();

	public CalleeTTSService() {
		// Focus listener is created but never registered
		new AudioManager.OnAudioFocusChangeListener() {
			@Override
			public void onAudioFocusChange(int focusChange) {
				if (DebugConfig.DEBUG)	Log.d(tag, "onAudioFocusChange focusChange : " + focusChange);
			}
		};
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not offered; the service is only started.
		return null;	
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		Log.d(tag, "onCreate : ");

		handler = new Handler();
		// From API 26 a started service must call startForeground shortly after it starts, so the
		// notification is posted at creation.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForegroundNotification();
		}
	}

	private void startForegroundNotification() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String NOTIFICATION_CHANNEL_ID	= "com.gt.android.BTServiceS8";
			String channelName = getString(R.string.notification);
			NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
			notificationChannel.setLightColor(Color.BLUE);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(notificationChannel);

			android.support.v4.app.NotificationCompat.Builder notificationBuilder = new android.support.v4.app.NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID );
			Notification notification = notificationBuilder.setOngoing(true)
					.setSmallIcon(R.drawable.ic_launcher)
					.setContentTitle(getString(R.string.app_name))
					.setPriority(android.support.v4.app.NotificationCompat.PRIORITY_DEFAULT)
					.setCategory("service")
					.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(getApplicationContext(), MainActivity.class), PendingIntent.FLAG_CANCEL_CURRENT))
					.build();
			// startForeground rejects an id of 0; 2 identifies this notification while the service
			// is in the foreground.
			startForeground(2, notification);
		}
	}
	
	@Override
	public void onDestroy() {
		android.media.AudioManager audioManager = (android.media.AudioManager)getSystemService(Context.AUDIO_SERVICE);

		int mode 	= audioManager.getMode();
		if (DebugConfig.DEBUG)	Log.d(tag, " requestAudioFocus getMode: " + mode);

		if (DebugConfig.DEBUG)	Log.d(tag, " requestAudioFocus setMode(AudioManager.MODE_NORMAL) ");

		mode 	= audioManager.getMode();
		if (DebugConfig.DEBUG)	Log.d(tag, " requestAudioFocus getMode: " + mode);

		// Errors while stopping the engine are swallowed so that the call-state check below still
		// runs.
		try {
			if (tts != null) {
				tts.stop();
				tts.shutdown();
				tts = null;
			}
		} catch (Exception e) {
		}
		
		TelephonyManager telMag	= (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		int callState 			= telMag.getCallState();

		// The number is dialled only when no call is active. ACTION_CALL needs CALL_PHONE, and
		// without that permission the method returns before dialling.
		if (callState == TelephonyManager.CALL_STATE_IDLE) {
			Intent callintent 		= new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
			// A Service context needs NEW_TASK to start an activity.
			callintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
				return;
		    startActivity(callintent); 
		}
		super.onDestroy();
	}
	
	 /**
	  * Same digit-by-digit spelling as toEnglishDigits, using Chinese digit words.
	  */
	 public String toChineseDigits(String s) {
	        if (s == null) {
	            return s;
	        }
	        s = s.replaceAll("0", "零,");
	        s = s.replaceAll("1", "幺,");
	        s = s.replaceAll("2", "二,");
	        s = s.replaceAll("3", "三,");
	        s = s.replaceAll("4", "四,");
	        s = s.replaceAll("5", "五,");
	        s = s.replaceAll("6", "六,");
	        s = s.replaceAll("7", "七,");
	        s = s.replaceAll("8", "八,");
	        s = s.replaceAll("9", "九,");
	        return s;
	    }
	 
	 /**
	  * Each digit becomes its English word plus a comma, e.g. "A1-20" becomes "AOne,-Two,Zero,".
	  * The inserted words contain no digits, so later passes never rewrite earlier ones; null is
	  * returned unchanged.
	  */
	 public String toEnglishDigits(String s) {
	        if (s == null) {
	            return s;
	        }
	        s = s.replaceAll("0", "Zero,");
	        s = s.replaceAll("1", "One,");
	        s = s.replaceAll("2", "Two,");
	        s = s.replaceAll("3", "Three,");
	        s = s.replaceAll("4", "Four,");
	        s = s.replaceAll("5", "Five,");
	        s = s.replaceAll("6", "Six,");
	        s = s.replaceAll("7", "Seven,");
	        s = s.replaceAll("8", "Eight,");
	        s = s.replaceAll("9", "Nine,");
	        return s;
	    }
	 
	 /**
	  * Same spelling scheme as toEnglishDigits, using Korean digit words.
	  */
	 public String toKoreanDigits(String s) {
	        if (s == null) {
	            return s;
	        }
	        
	        s = s.replaceAll("0", "공,");
	        s = s.replaceAll("1", "일,");
	        s = s.replaceAll("2", "이,");
	        s = s.replaceAll("3", "삼,");
	        s = s.replaceAll("4", "사,");
	        s = s.replaceAll("5", "오,");
	        s = s.replaceAll("6", "육,");
	        s = s.replaceAll("7", "칠,");
	        s = s.replaceAll("8", "팔,");
	        s = s.replaceAll("9", "구,");
	        
	        return s;
	    }
	 
	 /**
	  * Same spelling scheme as toEnglishDigits, using Japanese digit words.
	  */
	 public String toJapaneseDigits(String s) {
	        if (s == null) {
	            return s;
	        }
	        
	        s = s.replaceAll("0", "ゼロ,");
	        s = s.replaceAll("1", "いち,");
	        s = s.replaceAll("2", "に,");
	        s = s.replaceAll("3", "さん,");
	        s = s.replaceAll("4", "よん,");
	        s = s.replaceAll("5", "ご,");
	        s = s.replaceAll("6", "ろく,");
	        s = s.replaceAll("7", "なな,");
	        s = s.replaceAll("8", "はち,");
	        s = s.replaceAll("9", "きゅう,");
	        
	        return s;
	    }
	 
	 /**
	  * Encodes the number as one path segment of the PhoneLookup filter URI and returns the first
	  * row's display name. It returns null when nothing matches or the query gives no cursor.
	  */
	 public String lookupContactName(String phoneNo) {
		 ContentResolver cr		= getBaseContext().getContentResolver(); 
		 Uri uri 				= Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNo)); 
		 String[] projection	= new String[] {android.provider.ContactsContract.PhoneLookup.DISPLAY_NAME};
		 Cursor cursor 			= cr.query(uri, projection, null, null, null);
		 
		 String contactName	= null; 
		 if(cursor != null) { 
			 if (cursor.moveToFirst()) { 
				 contactName = cursor.getString(0); 
			 } 
			 cursor.close(); 
			 cursor = null; 
		 }
		 return contactName;  
	 }

	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			if (tts != null) {
				// Negative results, such as missing language data or an unsupported language, stop
				// the service further down, after ttsReady is set.
				int result = tts.isLanguageAvailable(locale);
				// Completion stops the service, and onDestroy then places the call.
				tts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
		
					@Override
					public void onUtteranceCompleted(String utteranceId) {
						 stopSelf();
					}
				});
				tts.setLanguage(locale);

				String language = getResources().getConfiguration().locale.getLanguage();
				if( language.equalsIgnoreCase("ko") || language.equalsIgnoreCase("ja") || language.equalsIgnoreCase("zh")) {
				}

				android.media.AudioManager audioManager = (android.media.AudioManager)getSystemService(Context.AUDIO_SERVICE);

				int bluetoothA2dpOn 	= audioManager.isBluetoothA2dpOn() ? 1 : 0;
				if (DebugConfig.DEBUG)	Log.d(tag, " requestAudioFocus isBluetoothA2dpOn(): " + bluetoothA2dpOn );

				ttsReady = true;
				if (result < 0)	stopSelf();
				else {
					// If the delay has already run, speech starts here, or the service stops when
					// there is no text. Otherwise the delayed runnable speaks later.
					if (delayElapsed && (spokenText != null)) {
						if (!speaking) {
							speaking = true;
							tts.speak(spokenText, TextToSpeech.QUEUE_FLUSH, ttsParams);
						}
					} else if (delayElapsed) stopSelf();
				}
			}  else	stopSelf();
		}  else	stopSelf();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Reset on each start so that a new start can speak again.
		speaking		= false;
		delayElapsed	= false;

		// Waits 2 seconds before speaking. If the text or the engine is missing at that point, the
		// service stops.
		handler.postDelayed(new Runnable() {   
			  public void run() {		  
				  	delayElapsed = true;
					if ((spokenText != null) && (tts != null)) {
						if (!speaking && ttsReady) {
							speaking = true;
							tts.speak(spokenText, TextToSpeech.QUEUE_FLUSH, ttsParams);
						}
					} else	stopSelf();
			  }   
		 }, 2000);

		     // Initializes TTS. An engine left by an earlier start is released first.
			if (tts != null)	tts.shutdown();
			// onInit uses locale, ttsParams and spokenText, all of which are assigned below in
			// this same call.
			tts 	= new TextToSpeech(getApplicationContext(), this);

			// Korean, Japanese and Chinese map to fixed locales; any other language keeps the
			// device locale.
			locale = getResources().getConfiguration().locale;
			String language = locale.getLanguage();
			if (language.equalsIgnoreCase("ko"))
				locale = Locale.KOREA;
			else if (language.equalsIgnoreCase("ja"))
				locale = Locale.JAPAN;
			else if (language.equalsIgnoreCase("zh"))
				locale = Locale.CHINESE;

			ttsParams = new HashMap<String, String>();
			// The utterance id makes the engine report completion, which is what stops the
			// service. The speech plays on the music stream.
			ttsParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,"dummyId");
			ttsParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));

			number = intent.getStringExtra("number");
			// The spoken text is the contact name, not the number; an unknown number ends the
			// service without speech.
			spokenText = lookupContactName(number);
			if( spokenText == null)	stopSelf();
			else {
				// Digits in the name are spelled out in the device language, with English as the
				// fallback.
				if( language.equalsIgnoreCase("ko"))
					spokenText 	= toKoreanDigits(spokenText);
				else if( language.equalsIgnoreCase("ja"))
					spokenText 	= toJapaneseDigits(spokenText);
				else if( language.equalsIgnoreCase("zh"))
					spokenText 	= toChineseDigits(spokenText);
				else
					spokenText 	= toEnglishDigits(spokenText);

				// Hyphens become spaces, so "AOne,-Two," is spoken as "AOne, Two,".
				if (spokenText != null)
					spokenText 	= spokenText.replaceAll("-", " ");    
			}

			// Not restarted after the process is killed: a restart would bring no number.
			return START_NOT_STICKY;
	}

	@Override
	public void onUtteranceCompleted(String utteranceId) {
		// Same effect as the listener set in onInit: stopping after the utterance leads to the
		// dial in onDestroy.
		stopSelf();
	}
}
