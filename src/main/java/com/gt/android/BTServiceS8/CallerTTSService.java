/*
 * Speaks an incoming caller's identity aloud through the text-to-speech engine, running as a
 * foreground service. onStartCommand reads the number and a normal flag from the intent, replaces
 * the number with a contact name when one is found, spells its digits as words in the device
 * language and creates the engine; onInit later wraps that text in a sentence and speaks it. In
 * normal mode the sentence, which names the caller twice, plays once on the music stream and the
 * service stops; otherwise it plays on the alarm stream at maximum volume and repeats about every
 * second until the engine is released. The announcement, mode and parameter fields carry state
 * between these steps.
 */
package com.gt.android.BTServiceS8;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;

@SuppressLint("NewApi")
public class CallerTTSService extends Service implements TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener {
	
	/**
	 * Created anew on each start command; onDestroy shuts it down and sets the field to null,
	 * which the repeat loop checks before speaking again.
	 */
	TextToSpeech tts;
	Locale locale;
	/**
	 * Holds the caller text from onStartCommand (contact name, or the number with digits spelled
	 * out), then the whole sentence once onInit builds it; null means no caller text was found.
	 */
	String announcement;
    public String logTag= CallerTTSService.class.getSimpleName();
    /**
     * Taken from the boolean extra normal, false when absent: true plays once on the music stream
     * and stops, false repeats on the alarm stream.
     */
    private boolean normalMode;
    /**
     * Passed to every speak call; the utterance id is needed for the engine to report onStart,
     * onDone and onError for these utterances.
     */
    HashMap<String, String> ttsParams;

    public CallerTTSService()
    {
    	new AudioManager.OnAudioFocusChangeListener() {
    		public void onAudioFocusChange(int focusChange) {
    			if (DebugConfig.DEBUG) {
    				Log.d(logTag, "onAudioFocusChange focusChange : " + focusChange);
    			}
    		}
    	};
    }

    private void showForegroundNotification() {
        String channelName = getString(R.string.notification);
        // The foreground notification needs a channel from Android O on; this one has no
        // importance, so it is not shown prominently.
        NotificationChannel nc = new NotificationChannel("com.gt.android.BTServiceS8", channelName, NotificationManager.IMPORTANCE_NONE);
        nc.setLightColor(Color.BLUE);
        nc.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(nc);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "com.gt.android.BTServiceS8");
        Notification notification = notificationBuilder.setOngoing(true)
           .setSmallIcon(R.drawable.baseline_bluetooth_black_18dp)
           .setContentTitle(getString(R.string.app_name))
           .setPriority(NotificationCompat.PRIORITY_DEFAULT)
           .setCategory("service")
           .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(getApplicationContext(), MainActivity.class), PendingIntent.FLAG_CANCEL_CURRENT))
           .build();

        startForeground(2, notification);
    }

    /**
     * Replaces each ASCII digit with a fixed word followed by " ,", so the engine reads the number
     * digit by digit with short pauses; other characters stay, and null comes back as null. None
     * of the words contain digits, so later passes never alter earlier output.
     */
    public String toChineseDigits(String digits) {
    	if (digits != null) {
			digits = digits.replaceAll("0", "\u96F6 ,");
			digits = digits.replaceAll("1", "\u5E7A ,");
			digits = digits.replaceAll("2", "\u4E8C ,");
			digits = digits.replaceAll("3", "\u4E09 ,");
			digits = digits.replaceAll("4", "\u56DB ,");
			digits = digits.replaceAll("5", "\u4E94 ,");
			digits = digits.replaceAll("6", "\u516D ,");
			digits = digits.replaceAll("7", "\u4E03 ,");
			digits = digits.replaceAll("8", "\u516B ,");
			digits = digits.replaceAll("9", "\u4E5D ,");
		}
		return digits;
    }
	/**
	 * Same scheme with English words: "1-2" becomes "One ,-Two ,", and onStartCommand then turns
	 * the dash into a space.
	 */
	public String toEnglishDigits(String digits) {
		if (digits != null) {
			digits = digits.replaceAll("0", "Zero ,");
			digits = digits.replaceAll("1", "One ,");
			digits = digits.replaceAll("2", "Two ,");
			digits = digits.replaceAll("3", "Three ,");
			digits = digits.replaceAll("4", "Four ,");
			digits = digits.replaceAll("5", "Five ,");
			digits = digits.replaceAll("6", "Six ,");
			digits = digits.replaceAll("7", "Seven ,");
			digits = digits.replaceAll("8", "Eight ,");
			digits = digits.replaceAll("9", "Nine ,");
		}
		return digits;
	}
	
	/**
	 * Same digit-to-word scheme, used by onStartCommand when the device language is ko.
	 */
	public String toKoreanDigits(String digits) {
		if (digits != null) {
			digits = digits.replaceAll("0", "\uACF5 ,");
			digits = digits.replaceAll("1", "\uC77C ,");
			digits = digits.replaceAll("2", "\uC774 ,");
			digits = digits.replaceAll("3", "\uC0BC ,");
			digits = digits.replaceAll("4", "\uC0AC ,");
			digits = digits.replaceAll("5", "\uC624 ,");
			digits = digits.replaceAll("6", "\uC721 ,");
			digits = digits.replaceAll("7", "\uCE60 ,");
			digits = digits.replaceAll("8", "\uD314 ,");
			digits = digits.replaceAll("9", "\uAD6C ,");
		}
		return digits;
	}

    /**
     * Same digit-to-word scheme, used by onStartCommand when the device language is ja.
     */
    public String toJapaneseDigits(String digits) {
        if (digits != null) {
            digits = digits.replaceAll("0", "\u30BC\u30ED ,");
            digits = digits.replaceAll("1", "\u3044\u3061 ,");
            digits = digits.replaceAll("2", "\u306B ,");
            digits = digits.replaceAll("3", "\u3055\u3093 ,");
            digits = digits.replaceAll("4", "\u3088\u3093 ,");
            digits = digits.replaceAll("5", "\u3054 ,");
            digits = digits.replaceAll("6", "\u308D\u304F ,");
            digits = digits.replaceAll("7", "\u306A\u306A ,");
            digits = digits.replaceAll("8", "\u306F\u3061 ,");
            digits = digits.replaceAll("9", "\u304D\u3085\u3046 ,");
        }
        return digits;
    }

    /**
     * Asks the contacts provider's phone lookup for the number and returns the display name of the
     * first match; with no match, a null cursor or a caught exception, the number comes back
     * unchanged.
     */
    public String lookupContactName(String callerNumber) {
		try {
			Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
					Uri.encode(callerNumber));
			String[] projection = {ContactsContract.PhoneLookup.DISPLAY_NAME };
			Cursor cursor= getBaseContext().getContentResolver().query(uri, projection, null, null, null);

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					callerNumber = cursor.getString(0);
				}
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return(callerNumber);
    }

   @Override
   public IBinder onBind(Intent intent) {
      return null;
   }

	@Override
	public void onCreate() {
		super.onCreate();
		if (DebugConfig.DEBUG) Log.d(logTag, "onCreate");
		// Runs before onStartCommand, so the service is already in the foreground when the engine
		// starts; older releases get a bare notification with id 1.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			showForegroundNotification();
		} else {
            startForeground(1, new Notification());
		}
	}

	@Override
	public void onDestroy() {
		AudioManager audioManager;
		getSharedPreferences("SYS_Pref", Context.MODE_PRIVATE);
		audioManager = (AudioManager) getSystemService(android.content.Context.AUDIO_SERVICE);
		int mode = audioManager.getMode();
		if (DebugConfig.DEBUG) {Log.d(logTag, " requestAudioFocus getMode: " + mode);};
		if (DebugConfig.DEBUG) {Log.d(logTag, " requestAudioFocus setMode(AudioManager.MODE_NORMAL) ");};
		mode = audioManager.getMode();
		if (DebugConfig.DEBUG) {Log.d(logTag, " requestAudioFocus getMode: " + mode);};
		// Stop and shutdown release the engine; setting the field to null lets the repeat loop in
		// onDone see that and stop speaking. Errors are ignored so super.onDestroy still runs.
		try{
			if(tts != null){
	        tts.stop();
	        tts.shutdown();
			tts=null;
			}
	      } catch (Exception e) {}
	    super.onDestroy();
	}

		@Override
	    public void onInit(int status) {
	    // Runs once the engine created in onStartCommand is ready; for any other status nothing is
	    // spoken.
	    if (status == TextToSpeech.SUCCESS) {
              tts.isLanguageAvailable(locale);

               // Completion drives the loop: normal mode stops the service after its single
               // utterance, otherwise the same sentence is spoken again after a one-second pause,
               // flushing the queue.
               tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            	    @Override
					public void onDone(String utteranceId) {
            	    	if (DebugConfig.DEBUG) {Log.d(logTag, "tts onDone utteranceId is "+ utteranceId );};
						if(normalMode){
							stopSelf();
						} else {
    						try
							{
    							Thread.sleep(1000);
							}
    						catch(InterruptedException ex) { ex.printStackTrace(); }
    						// onDestroy may have released the engine during the sleep.
    						TextToSpeech engine = tts;
    						if (engine != null)
    							engine.speak(announcement, TextToSpeech.QUEUE_FLUSH,
									ttsParams);
	       				 }
            	    }
            	    @Override
					public void onError(String utteranceId) {
            	    	if (DebugConfig.DEBUG) {Log.d(logTag, "tts onError utteranceId is "+ utteranceId );};
						// A failed utterance stops the service in either mode.
						stopSelf();
            	    }
            	    @Override
					public void onStart(String utteranceId) {
            	    	if (DebugConfig.DEBUG) {Log.d(logTag, "tts onStart utteranceId is "+ utteranceId );};
            	    }
            	});
            
	    	 tts.setLanguage(locale);
	    	 // The sentence depends on the device language, read again here, and on whether caller
	    	 // text exists; normal mode adds the caller, or the private-number phrase, a second
	    	 // time within the same utterance.
	    	 String language = getResources().getConfiguration().locale.getLanguage();

	    	 if (language.equalsIgnoreCase("ko")) {
	    		 if (announcement == null) {
	    			 if (normalMode){
	    				 announcement = "발신번호 표시제한으로 전화가 왔습니다.발신번호 표시제한";    	 				   
	    			 } else {
	    				 announcement = "발신번호 표시제한으로 전화가 왔습니다.";
	    			 }
				 }
	    		 else {
	    			 if (!normalMode){
	    				 announcement = announcement + "님으로 부터 전화가 왔습니다." ;    	 				    				
	    			 } else {
	    			 announcement = announcement + "님으로 부터 전화가 왔습니다." + announcement;
	    			 }
				 } 	 
			 } else if (language.equalsIgnoreCase("ja")) {
	    		 if (announcement == null) {
	    			 if (normalMode){
	    				 announcement = "発信者表示の制限から電話がきました.発信者表示の制限" ;
	    				 
	    			 } else {
	    				 announcement = "発信者表示の制限から電話がきました.";   	 				    				
	  	    			}
				 }
	    		 else {
	    			 if (!normalMode){
	    				 announcement = announcement + "さんから電話がきました." ;    	 				    				
	    			 } else {
	    			 announcement = announcement + "さんから電話がきました." + announcement;
	    			 }
				 } 	 
			 } else if (language.equalsIgnoreCase("zh")) {
	    		 if (announcement == null) {
	    			 if (normalMode){
	    				 announcement = "无名来电话.无名" ;
	    			 } else {
	    				announcement = "无名来电话" ;
	    			 }
				 }
	    		 else {
					if (normalMode) {
	    				 announcement = announcement + "来电话." + announcement;
	    			 } else {
	    				 announcement = announcement + "来电话";	 				    				
	  	    			}
				 } 	 
	    	 } else {
		    	 if (announcement == null) {
		    		 if (normalMode){
						announcement = "Calling from, private number. private number";
					} else {
						announcement = "Calling from, private number.";
					}	 
				} else {
					// For caller "Ann" in normal mode this gives "Calling from, Ann. Ann"; for
					// null caller text outside normal mode, "Calling from, private number.".
					if (normalMode){
						announcement = "Calling from, " + announcement + ". " + announcement;
					} else {
						announcement = "Calling from, " + announcement;
					}		
				}
	    	 }

			// Alarm-stream playback is raised to full alarm volume, flag 0 so no volume panel
			// appears; the other audio queries here only feed log lines.
			if (!normalMode) {
				AudioManager audioManager = (AudioManager) getSystemService(android.content.Context.AUDIO_SERVICE);
				boolean a2dpOn = audioManager.isBluetoothA2dpOn();
			int result = a2dpOn ? 1 : 0;
			if (DebugConfig.DEBUG) {
				Log.d(logTag, " requestAudioFocus isBluetoothA2dpOn(): " + result);};
			Log.d(logTag, " requestAudioFocus result: "+ result);

			int mode = audioManager.getMode();
			if (DebugConfig.DEBUG) {Log.d(logTag, " requestAudioFocus getMode: " + mode);};
            int routing = audioManager.getRouting(mode);
            Log.d(logTag, " requestAudioFocus getRouting: " + routing);
			int maxAlarmVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
			if (DebugConfig.DEBUG) {Log.d(logTag, " requestAudioFocus MAXvOLUME: " + maxAlarmVolume);};
			audioManager.setStreamVolume(AudioManager.STREAM_ALARM, maxAlarmVolume,0);
		}
			// First utterance; any repeats come from the completion callbacks.
			tts.speak(announcement, TextToSpeech.QUEUE_FLUSH, ttsParams);
	    }
	    }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // The engine starts asynchronously and onInit fires later. Every field that onInit reads is
      // filled in below. An engine left by an earlier start is released first.
      if (tts != null) tts.shutdown();
      tts = new TextToSpeech(getApplicationContext(), this);
	  // Korean, Japanese and Chinese map to fixed engine locales; any other language keeps the
	  // device locale.
	  Locale deviceLocale = getResources().getConfiguration().locale;
	  String language = deviceLocale.getLanguage();
	  if (language.equalsIgnoreCase("ko")) {
		  locale = Locale.KOREA;
	  }else if (language.equalsIgnoreCase("ja")) {
		  locale = Locale.JAPAN;
	  }else if (language.equalsIgnoreCase("zh")) {
		  locale = Locale.CHINESE;
	  } else {
		  locale = deviceLocale;
	  }

        normalMode = intent.getBooleanExtra("normal", false);

        this.ttsParams = new HashMap<String, String>();
        this.ttsParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "dummyId");
	  if(normalMode){
		  this.ttsParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
	  } else {
		  this.ttsParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_ALARM));
      }

	  // May be null when the extra is missing; the digit spellers and the dash replacement below
	  // pass null through.
	  announcement = intent.getStringExtra("number");
	  announcement = lookupContactName(announcement);
	if (language.equalsIgnoreCase("ko")) {
	  announcement = toKoreanDigits(announcement);
	} else if (language.equalsIgnoreCase("ja")) {
		announcement=toJapaneseDigits(announcement);
	} else if (language.equalsIgnoreCase("zh")) {
		announcement=toChineseDigits(announcement);
	} else {
		announcement = toEnglishDigits(announcement);
        }
    if (announcement != null) {
			// Dashes become spaces, so "One ,-Two ," is read as "One , Two ,".
			announcement = announcement.replaceAll("-"," ");
	}

      // Not restarted after the process is killed: a restart would bring no caller.
      return START_NOT_STICKY;
   }

	/**
	 * Older completion callback with the rule of onDone but no pause: normal mode stops, otherwise
	 * the sentence is spoken again while the engine exists.
	 */
	@SuppressWarnings("deprecation")
   @Override
   public void onUtteranceCompleted(String utteranceId) {
		if(normalMode){
			stopSelf();
		} else {
			if (tts != null) {
				tts.speak(announcement, TextToSpeech.QUEUE_FLUSH, this.ttsParams);
			}
		}
   }
 }
