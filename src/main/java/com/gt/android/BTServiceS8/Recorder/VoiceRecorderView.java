/*
 * Runs a voice recording screen whose steps are chained through one Handler and text-to-speech
 * callbacks. onCreate picks record mode 1 when the phone is idle or 2 when a call is off-hook, and
 * sends SREG in mode 1. When the engine is ready, a spoken start prompt is queued. Its completion
 * posts message 2 (Bluetooth SCO, then record) or message 3 (record directly), and message 0 then
 * ticks the elapsed time every second. A recorder-state preference of 0, a lost connection flag or
 * the end button closes the screen, and onDestroy stops recording, releases SCO, sends EREG and
 * speaks an end prompt.
 */
package com.gt.android.BTServiceS8.Recorder;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.gt.android.BTServiceS8.BTServiceReceiver;
import com.gt.android.BTServiceS8.R;

import java.util.HashMap;
import java.util.Locale;

public class VoiceRecorderView extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener, TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener, View.OnClickListener {

    private TextView stateText, recordTime;

    VoiceRecorder recorder;
    
    /**
     * Read once in onCreate to choose the record mode, then re-read in onDestroy to decide whether
     * to speak the end prompt.
     */
    private int callState;

    TelephonyManager telephonyManager;
    
    SharedPreferences recorderPrefs;
    SharedPreferences sysPrefs;
    
    AudioManager audioManager;
    
    /**
     * 2 is the paused value: updateStateText shows the pause text for it, and the tick stops
     * rescheduling while it holds.
     */
    int recordState = 1;
    /**
     * Advanced 1000 per tick, so it counts whole seconds from the first tick rather than measuring
     * real time.
     */
    int elapsedMillis = 0;
    
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            int what = msg.what;

            // Tick: reschedules itself one second ahead and adds a second before drawing, so the
            // first tick, one second after recording starts, shows 00 : 01.
            if (0 == what) {
                if (recordState != 2) {
                    handler.sendEmptyMessageDelayed(0, 1000);
                    elapsedMillis += 1000;
                }

                String formatTime = formatTime(elapsedMillis);
                recordTime.setText(formatTime);
            } 
            else if (what == 1) {
                
                // Message 1 sends EREG, pairing with the SREG sent in onCreate; it is always
                // queued 500 ms late, after recording has stopped.
                BTServiceReceiver btsr = new BTServiceReceiver();
                btsr.sendCommand(getApplicationContext(), "com.gt.android.BTServiceS8.MainMenu", "EREG");
                
            } 
            else if (what == 2) {
                // Mode 1 routes audio over Bluetooth SCO before recording; models matched by
                // isSpecialModel get MODE_IN_CALL, all others MODE_NORMAL.
                audioManager.startBluetoothSco();
                
                if(isSpecialModel()){
                    audioManager.setMode(AudioManager.MODE_IN_CALL);    
                } else {
                    audioManager.setMode(AudioManager.MODE_NORMAL);  
                }
                
                // If enabling SCO or starting the recorder throws, the trace is printed and no
                // tick is scheduled, so the time display stays at 00 : 00.
                try{
                    audioManager.setBluetoothScoOn(true);
                    recorder.startRecord();
                    handler.sendEmptyMessageDelayed(0, 1000);
                } catch (Exception e){
                    e.printStackTrace();
                }                
            }
            else if (what == 3) {
                recorder.startRecord();
                handler.sendEmptyMessageDelayed(0, 1000);
            }
        }
    };

    // String formating
    private String formatTime(int elapsedTimeMillis) {
        // format time
        int seconds = elapsedTimeMillis / 1000;
        // Splits whole seconds into days, hours, minutes and seconds and drops leading zero units;
        // 3725000 ms gives 3725 s, 0 days, 1 hour, 125 s left, 2 minutes, 5 s, shown as "01 : 02 :
        // 05".
        int days = seconds / (24 * 3600);
        int remainder = seconds % (24 * 3600);
        int hours = remainder / 3600;
        remainder = remainder - hours * 3600;
        int minutes = remainder / 60;
        seconds = seconds % 60;
        String formatedString = null;
        if (days != 0) {
            formatedString = String.format("%02d : %02d : %02d : %02d", days,hours, minutes, seconds);
        } else if (hours != 0) {
            formatedString = String.format("%02d : %02d : %02d", hours, minutes, seconds);
        } else {
            formatedString = String.format("%02d : %02d", minutes, seconds);
        }

        return formatedString;
    }

    private boolean isSpecialModel() {
        // A match is a substring test against Build.MODEL, so any model name containing one of
        // these entries, such as a longer variant code, also counts.
        String []modelNameArr = {"SHV-E250", "GT-N7102", "GT-N7108","GT-N719", "SGH-I317", "SGH-T889", "SCH-i605", "SCH-R950", "SPH-L900", "SGH-N025"};
        
        boolean isSpecialModel = false;
        
        for(int i =0 ; i < modelNameArr.length; i++){
            if(Build.MODEL.contains(modelNameArr[i])){
                isSpecialModel = true;
                break;
            }
        }
        
        return isSpecialModel;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.voicerecorderview);
        
        stateText = (TextView) findViewById(R.id.state_text);
        recordTime = (TextView) findViewById(R.id.record_time);
        
        findViewById(R.id.recorder_end).setOnClickListener(this);
       
        // telephony
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        callState = telephonyManager.getCallState();
        
        Log.d("VoiceRecorder", "VoiceRecorder onCreate() callStatus : " + callState);
        recorderPrefs = getSharedPreferences("Recorder_Pref", 0);
        sysPrefs = getSharedPreferences("SYS_Pref", 0);

        recorderPrefs.registerOnSharedPreferenceChangeListener(this);
        sysPrefs.registerOnSharedPreferenceChangeListener(this);
        
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        
        recorder = new VoiceRecorder(this);

        // Any other call state, such as ringing, sets no mode here, so the recorder keeps its own
        // default.
        if (callState == TelephonyManager.CALL_STATE_IDLE) {
            recorder.setRecordMode(1);
        } else if (callState == TelephonyManager.CALL_STATE_OFFHOOK) {
            recorder.setRecordMode(2);
        }

        // Resume Recording.
        recordState = 1;
        updateStateText(recordState);

        if (recorder.getRecordMode() == 1) {
            BTServiceReceiver btsr = new BTServiceReceiver();
            btsr.sendCommand(this, "com.gt.android.BTServiceS8.MainMenu", "SREG");
        }

        // The filter is created and the receiver registered only once per instance; onDestroy
        // unregisters it.
        if (intentFilter == null) {
            intentFilter = new IntentFilter();
            intentFilter.addAction("com.gt.android.BTServiceS8.tts_recording");
            
            registerReceiver(ttsReceiver, intentFilter);
        }

        tts = new TextToSpeech(getApplicationContext(), this);
        tts.setOnUtteranceCompletedListener(this);

        // Korean, Japanese and Chinese map to fixed locales; any other language uses the device
        // locale as is.
        Locale defaultloc = getResources().getConfiguration().locale;
        String lang = defaultloc.getLanguage();
        Locale loc = null;

        if (lang.equalsIgnoreCase("ko")) {
            loc = Locale.KOREA;
        } else if (lang.equalsIgnoreCase("ja")) {
            loc = Locale.JAPAN;
        } else if (lang.equalsIgnoreCase("zh")) {
            loc = Locale.CHINESE;
        } else {
            loc = defaultloc;
        }
        ttsLocale = loc;

        // Shared parameters for the resume prompt; the "dummyId" id matches neither branch of
        // onUtteranceCompleted, so that prompt's completion triggers nothing. onDestroy overwrites
        // the id with "endmsg".
        utteranceParams = new HashMap<String, String>();
        utteranceParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "dummyId");
        utteranceParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
    }

    @Override
    public void onDestroy() {
        // Stop, cancel the tick and anything still pending (the start prompt, an end command
        // already queued), then release SCO, all before the one end command goes out.
        recorder.stopRecord();        

        handler.removeCallbacksAndMessages(null);
        if (recorder.getRecordMode() == 1) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.stopBluetoothSco();
            audioManager.setBluetoothScoOn(false);
        }

        handler.sendEmptyMessageDelayed(1, 500);
        
        callState = telephonyManager.getCallState();

        // The end prompt is skipped only when recording began during a call and that call is no
        // longer off-hook; the engine is then shut down at once instead.
        if (!(recorder.getRecordMode() == 2 && callState != TelephonyManager.CALL_STATE_OFFHOOK)) {
            String lang = getResources().getConfiguration().locale.getLanguage();

            String end = "Recording is Stopped";

            if (lang.equalsIgnoreCase("ko")) {
                end = "녹음을 종료합니다.";
            } else if (lang.equalsIgnoreCase("ja")) {

            } else if (lang.equalsIgnoreCase("zh")) {

            }

            if (tts != null) {
                // The engine is released once this prompt is done.
                utteranceParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "endmsg");
                tts.speak(end, TextToSpeech.QUEUE_FLUSH, utteranceParams);
            }
        } else if (tts != null) {
            tts.shutdown();
        }
        
        // Listeners are removed before the state is reset below, so writing 0 does not call back
        // into onSharedPreferenceChanged on this closing activity.
        unregisterReceiver(ttsReceiver);
        recorderPrefs.unregisterOnSharedPreferenceChangeListener(this);
        sysPrefs.unregisterOnSharedPreferenceChangeListener(this);

        SharedPreferences.Editor editor = recorderPrefs.edit();
        editor.putInt("preference_recorder_state", 0);
        editor.commit();

        super.onDestroy();
    }

    @Override
    public void onInit(int status) {

        if (status == TextToSpeech.SUCCESS) {
            if (tts != null) {
                // Speech rate 0.9 is slightly slower than normal; the start prompt waits one
                // second after initialisation and uses its own "startmsg" parameters so that its
                // completion starts recording.
                tts.isLanguageAvailable(ttsLocale);
                tts.setLanguage(ttsLocale);
                tts.setSpeechRate(0.9F);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String lang = getResources().getConfiguration().locale.getLanguage();

                        String start = "Recording is Started";

                        if (lang.equalsIgnoreCase("ko")) {
                            start = "녹음을 시작합니다.";
                        } else if (lang.equalsIgnoreCase("ja")) {

                        } else if (lang.equalsIgnoreCase("zh")) {

                        }

                        if (tts != null) {
                            HashMap<String, String> startParams = new HashMap<String, String>();
                            startParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "startmsg");
                            startParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));

                            tts.speak(start, TextToSpeech.QUEUE_FLUSH, startParams);
                        }
                    }
                }, 1000);

            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // The recorder state counts as a stop request only when it becomes 0 while recording; the
        // connection flag only when it becomes false while recording. Any other change returns
        // without closing.
        if (key.equals("preference_recorder_state")) {
            Log.d("VoiceRecorder", "VoiceRecorder onSharedPreferenceChanged() callStatus : " + callState);
            if (recorder.isRecording() && prefs.getInt(key, 0) == 0) {
                recorder.stopRecord();

                // Only the tick is removed here; onDestroy, reached through finish, clears the
                // rest and queues the single EREG.
                handler.removeMessages(0);
                if (recorder.getRecordMode() == 1) {
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                    audioManager.stopBluetoothSco();
                    audioManager.setBluetoothScoOn(false);
                }
            } else {
                return;
            }
        } else if (key.equals("preference_sys_connected")) {
            if (prefs.getBoolean(key, false) == false && recorder.isRecording()) {
                recorder.stopRecord();

                handler.removeMessages(0);
                if (recorder.getRecordMode() == 1) {
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                    audioManager.stopBluetoothSco();
                    audioManager.setBluetoothScoOn(false);
                }
            } else {
                return;
            }
        } else {
            return;
        }

        handler.sendEmptyMessageDelayed(1, 500);
        finish();
    }
    
    /**
     * Any state other than 2 shows the recording text.
     */
    private void updateStateText(int state) {
        int resId;

        if (state == 2) {
            resId = R.string.dialog_pause;
        } else {
            resId = R.string.dialog_recording;
        }
        stateText.setText(resId);
    }

    private TextToSpeech tts;
    private Locale ttsLocale;
    private HashMap<String, String> utteranceParams;

    @Override
    public void onUtteranceCompleted(String utteranceId) {
        // Only the start prompt's completion starts recording, and only while the screen stays
        // open. This callback may arrive off the main thread, so the start is handed to the handler.
        if ("startmsg".equals(utteranceId) && !isFinishing()) {
            // Mode 1 goes through message 2, which brings up Bluetooth SCO first; mode 2 records
            // directly through message 3.
            if (recorder.getRecordMode() == 1) {
                handler.sendEmptyMessage(2);
            } else {
                handler.sendEmptyMessage(3);
            }
        } else if ("endmsg".equals(utteranceId)) {
            tts.shutdown();
        }
    }

    private IntentFilter intentFilter;

    /**
     * On each tts_recording broadcast, the "Recording" prompt is spoken one second later with
     * QUEUE_FLUSH, which cuts off any prompt still playing.
     */
    private BroadcastReceiver ttsReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {         
            
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    
                    String lang = getResources().getConfiguration().locale.getLanguage();
                    String resume = "Recording";

                    if (lang.equalsIgnoreCase("ko")) {
                        resume = "녹음중입니다.";
                    } else if (lang.equalsIgnoreCase("ja")) {

                    } else if (lang.equalsIgnoreCase("zh")) {

                    }

                    if (tts != null) {
                        tts.speak(resume, TextToSpeech.QUEUE_FLUSH, utteranceParams);
                    }
                }
            }, 1000);
        }
    };

    @Override
    public void onClick(View v) {
        // Finishing is the only action; stopping, audio release and the end prompt all happen in
        // onDestroy.
        finish();
    }
}
