/*
 * A foreground service that speaks the current time once per start, wording it in Korean,
 * Japanese, Chinese or English according to the configured locale's language. onCreate starts the
 * speech engine asynchronously and posts the foreground notification. onStartCommand builds the
 * text and speaks it at once if the engine is ready, or parks it in mPendingStr for the init
 * listener to speak. mPlayCheckCnt counts accepted utterances: onStart takes audio focus and
 * onDone counts down, and at zero releases focus, clears mIgnore and stops the service. mIgnore
 * makes further starts no-ops from the first accepted start until that point.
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
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

@SuppressLint("NewApi") public class TimeTTSService extends Service {
    private TextToSpeech mTts = null;
    private AudioManager mAudioManager;
    /**
     * Number of speak calls accepted by the engine that have not yet reported done.
     */
    private int mPlayCheckCnt = 0;
    boolean mIgnore;
    /**
     * Set only once the engine reports successful initialisation; until then text goes to
     * mPendingStr.
     */
    boolean bTTSReady;
    boolean hasAudioFocus;
    /**
     * Text requested before the engine was ready; null when nothing is waiting.
     */
    private String mPendingStr;

    /**
     * Called only on API 26 and above, where a notification channel is required. The channel uses
     * IMPORTANCE_NONE and the notification uses foreground id 2, while the older path uses id 1.
     */
    private void startForegroundNotification() {
        final String channelName = getString(R.string.notification);

        NotificationChannel notificationChannel = new NotificationChannel("com.gt.android.BTServiceS8", channelName, NotificationManager.IMPORTANCE_NONE);
        notificationChannel.setLightColor(Color.BLUE);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(notificationChannel);


        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "com.gt.android.BTServiceS8");
        builder.setOngoing(true);
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setContentTitle(getString(R.string.app_name));
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        builder.setCategory("service");

        final Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
        final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, mainIntent, Intent.FLAG_ACTIVITY_NEW_TASK);

        builder.setContentIntent(pendingIntent);
        final Notification notification = builder.build();


        startForeground(2, notification);

    }

    // TextToSpeech.OnInitListener
    private TextToSpeech.OnInitListener mInitListener = new TextToSpeech.OnInitListener() {
        // Runs once the engine has finished starting. On success it installs the progress listener
        // and speaks any parked text; on failure the service stops.
        public void onInit(int status) {

            if(DebugConfig.enabled) {
                Log.d("TimeTTSService", "onInit");
            }
            // Initialize
            if (status == TextToSpeech.SUCCESS) {
                // Marked ready even when setLanguage reports missing or unsupported data; that
                // case is only logged.
                bTTSReady = true;
                Locale locale = Locale.getDefault();
                int result = mTts.setLanguage(locale);
                if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    if(DebugConfig.enabled) {
                        Log.e("TAG", "Language is not available.");
                    }
                }
                mTts.setOnUtteranceProgressListener(new UtteranceProgressListener() {

                    @Override
                    public void onStart(String utteranceId) {
                        // hasAudioFocus keeps consecutive utterances from requesting focus again
                        // while it is still held.
                        if (!hasAudioFocus) {
                            // Transient focus without ducking when DeviceModels.isFirmwareUpdateNeeded
                            // returns true. Focus is requested only while not already held.
                            int focusGain = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK;
                            if (DeviceModels.isFirmwareUpdateNeeded(TimeTTSService.this)) focusGain = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
                            if (mAudioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, focusGain) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                                hasAudioFocus = true;
                                if(DebugConfig.enabled) {
                                    Log.d("TimeTTSService", "get audio focus");
                                }
                            }
                        }
                    }

                    @Override
                    public void onDone(String utteranceId) {
                        // Every utterance uses the same id "name", so completion is tracked by
                        // this count and not by id.
                        mPlayCheckCnt--;
                        Log.d("TimeTTSService", "onDone mPlayCheckCnt : " + mPlayCheckCnt);

                        if (mPlayCheckCnt < 1) {

                            // Drop Audio Focus
                            mAudioManager.abandonAudioFocus(focusListener);
                            hasAudioFocus = false;
                            mIgnore = false;
                            Log.d("TimeTTSService", "mIgnore : " + mIgnore);
                            // Stopping leads to onDestroy, which stops and shuts down the engine.
                            stopSelf();
                        }
                    }

                    @Override
                    public void onError(String utteranceId) {
                        // The count is not decremented here, so onDestroy still sees it above zero
                        // and abandons audio focus.
                        stopSelf();
                    }
                });

                // Parked text is queued with QUEUE_ADD and counted the same way as a direct speak
                // call.
                if( mPendingStr != null ) {
                    HashMap<String, String> param = new HashMap<String, String>();
                    param.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "name");
                    param.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
                    int ret = mTts.speak(mPendingStr, TextToSpeech.QUEUE_ADD, param);
                    if( ret == TextToSpeech.SUCCESS ) {
                        mPlayCheckCnt++;
                        Log.d("TimeTTSService", "mPlayCheckCnt : " + mPlayCheckCnt + " " + mPendingStr);
                    } else {
                        // Nothing will report done, so the service ends here.
                        stopSelf();
                    }
                }
            } else {
                if(DebugConfig.enabled) {
                    Log.e("TAG", "Could not initialize TextToSpeech.");
                }
                // Without an engine nothing is spoken, so the service ends here.
                stopSelf();
            }
        }
    };

    /**
     * Only logs focus changes; speech is not paused or stopped when focus is lost.
     */
    AudioManager.OnAudioFocusChangeListener
            focusListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            if (DebugConfig.enabled) {
                Log.d("TimeTTSService", "onAudioFocusChange focusChange : " + focusChange);
            }
        }
    };

    /**
     * Index 0 of the hour table is twelve, so hour % 12 covers both midnight and noon. For
     * example, 13:05 gives "현재 시간은 오후 한시5분 입니다"; the minutes are left out at minute 0.
     */
    public String getKoreanTimeText() {
        final String[] hour = {"열두시", "한시", "두시", "세시", "네시", "다섯시", "여섯시", "일곱시", "여덟시", "아홉시", "열시", "열한시"};

        Calendar ca = Calendar.getInstance();
        int hour_t = ca.get(Calendar.HOUR_OF_DAY);
        int minute = ca.get(Calendar.MINUTE);

        String timeText = "현재 시간은 ";
        if (hour_t < 12) timeText += "오전 ";
        else             timeText += "오후 ";

        int value = hour_t % 12;
        timeText += hour[value];

        if (minute > 0) {
            timeText += String.valueOf(minute);
            timeText += "분";
        }

        timeText += " 입니다";

        return timeText;
    }

    /**
     * The minute suffix depends on the last digit: 2, 5, 7 and 9 take ふん and all others, 0
     * included, take ぷん. For example, 14:07 gives "ごご にじ7ふん です" and 09:10 gives "ごぜん くじ10ぷん です".
     */
    public String getJapaneseTimeText() {
        final String[] hour = {"じゅうにじ", "いちじ", "にじ", "さんじ", "よじ", "ごじ", "ろくじ", "しちじ", "はちじ", "くじ", "じゅうじ", "じゅういちじ"};

        Calendar ca = Calendar.getInstance();
        int hour_t = ca.get(Calendar.HOUR_OF_DAY);
        int minute = ca.get(Calendar.MINUTE);

        String timeText = "";
        if (hour_t < 12) timeText += "ごぜん ";
        else             timeText += "ごご ";

        int value = hour_t % 12;
        timeText += hour[value];

        if (minute > 0) {
            timeText += String.valueOf(minute);

            int tmpValue = 0;
            if (minute < 10) tmpValue = minute;
            // For any minute from 0 to 59 this leaves the last digit, the same as minute % 10.
            if (minute >= 10) tmpValue = minute % 10;

            if (tmpValue == 2 || tmpValue == 5 || tmpValue == 7 || tmpValue == 9) {
                timeText += "ふん";
            } else {
                timeText += "ぷん";
            }
        }

        timeText += " です";

        return timeText;
    }

    /**
     * Hour 2 uses "两点" and hour 0 becomes 12; other hours are written as digits. For example,
     * 00:30 gives "上午 12点30分" and 14:00 gives "下午 两点". Unlike the other languages, no closing
     * phrase is added.
     */
    public String getChineseTimeText() {
        Calendar ca = Calendar.getInstance();
        int hour_t = ca.get(Calendar.HOUR_OF_DAY);
        int minute = ca.get(Calendar.MINUTE);

        String timeText = "";
        if (hour_t < 12) timeText += "上午 ";
        else             timeText += "下午 ";

        int value = hour_t % 12;
        if (value == 2) timeText += "两点";
        else {
            if ((value + 12) == 12) {
                value = 12;
            }
            timeText += String.valueOf(value);
            timeText += "点";
        }

        if (minute > 0) {
            timeText += String.valueOf(minute);
            timeText += "分";
        }

        return timeText;
    }

    /**
     * For example, 0:00 gives "It is 12 o'clock , A M " and 15:20 gives "It is 3, 20, P M ".
     */
    public String getEnglishTimeText() {
        Calendar ca = Calendar.getInstance();
        int hour_t = ca.get(Calendar.HOUR_OF_DAY);
        int minute = ca.get(Calendar.MINUTE);

        String timeText = "It is ";

        if ((hour_t % 12) > 0) timeText += String.valueOf(hour_t % 12);
        else                   timeText += String.valueOf(12);

        if (minute > 0) {
            timeText += ", ";
            timeText += String.valueOf(minute);
        } else {
            timeText += " o'clock ";
        }


        if (hour_t < 12) timeText += ", A M ";
        else             timeText += ", P M ";

        return timeText;
    }

    /**
     * Returning null means clients cannot bind; the service is driven only by start commands.
     */
    @Override
    public IBinder onBind(Intent intent) {
        if (DebugConfig.enabled) {
            Log.d("TimeTTSService", "onBind");
        }
        return null;
    }

    @Override
    public void onCreate() {
        if (DebugConfig.enabled) {
            Log.d("TimeTTSService", "onCreate");
        }
        // The engine starts asynchronously, so bTTSReady stays false until mInitListener runs.
        mAudioManager 	= (AudioManager) getSystemService(AUDIO_SERVICE);

        // TextToSpeech 초기화
        mTts = new TextToSpeech(this, mInitListener);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundNotification();
        } else {
            // Below API 26 no channel is needed, and an empty Notification with id 1 is used.
            final Notification notification = new Notification();
            startForeground(1, notification);
        }
        
    }

    @Override
    public void onDestroy() {
        // Focus is abandoned here only while an utterance is still counted, since onDone already
        // released it when the count reached zero.
        super.onDestroy();
        if (DebugConfig.enabled) {
            Log.d("TimeTTSService", "onDestroy");
        }
        if (mTts != null) {
            mTts.stop();
            mTts.shutdown();
        }

        // Abandon audio focus if an utterance has not finished yet
        if( mPlayCheckCnt > 0 ) {
            mAudioManager.abandonAudioFocus(focusListener);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (DebugConfig.enabled) {
            Log.d("TimeTTSService", "onStart");
        }

        // Repeated starts are dropped while an announcement is in progress; mIgnore is cleared
        // only in onDone.
        if( mIgnore ) {
            if( DebugConfig.enabled ) {
                Log.d("TimeTTSService", "ignore Duplicated");
            }
            return START_NOT_STICKY;
        } else {
            mIgnore = true;
        }

        String timeText;
        // Any language other than ko, ja or zh falls through to English.
        String language = getResources().getConfiguration().locale.getLanguage();
        if (language.equalsIgnoreCase("ko")) {
            timeText = getKoreanTimeText();
        } else if (language.equalsIgnoreCase("ja")) {
            timeText = getJapaneseTimeText();
        } else if (language.equalsIgnoreCase("zh")) {
            timeText = getChineseTimeText();
        } else {
            timeText = getEnglishTimeText();
        }

        // Play Clock
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "name");
        params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
        // If the engine rejects the text, nothing will ever call onDone, so the service stops
        // itself at once.
        if( bTTSReady ) {
            int ret = mTts.speak(timeText, TextToSpeech.QUEUE_ADD, params);
            if( ret == TextToSpeech.SUCCESS ) {
                mPlayCheckCnt++;
                Log.d("TimeTTSService", "mPlayCheckCnt : " + mPlayCheckCnt);
            } else {
                // Nothing will report done, so the service ends here.
                stopSelf();
                return START_NOT_STICKY;
            }

        } else {
            if( mPendingStr == null ) {
                mPendingStr = timeText;
            } else {
                // Several requests made before the engine is ready are joined with ". " and spoken
                // as one utterance.
                mPendingStr += (". " + timeText);
            }
            Log.d("TimeTTSService", "mTts.speak ERR");
        }

        // START_NOT_STICKY means the system does not restart the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }


    @Override
    public boolean onUnbind(Intent intent) {
        if (DebugConfig.enabled) {
            Log.d("TimeTTSService", "onUnbind");
        }
        return super.onUnbind(intent);
    }
}
