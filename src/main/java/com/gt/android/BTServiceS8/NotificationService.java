/*
 * Reads message notifications aloud through text-to-speech. onNotificationPosted maps the posting
 * package to a key name, checks the per-app switch and skips a repeat of the last text, stores the
 * text in "SYS_Pref", then, in automatic mode, posts a delayed read-out on the handler. Two local
 * broadcasts act on the shared state: the stop receiver cancels all pending read-outs and silences
 * speech, and the read receiver speaks the stored last text. The stored text and the pending
 * handler callbacks are the only state shared between these paths.
 */
package com.gt.android.BTServiceS8;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Telephony;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashMap;

/**
 * The notification listener TTSActivity asks access for. A new message notification of an app
 * switched on there (SMS, KakaoTalk, LINE, WhatsApp) is read out after that app's delay, with its
 * vibration, while read-out is automatic; the text is kept as the last one, and the same text
 * again is not read twice. In manual mode the headset's button (TTS.READ) reads the last one out.
 * A phone call state change (TTS.STOP) silences it and drops what waits.
 */
public class NotificationService extends NotificationListenerService {
    private TextToSpeech tts;
    /**
     * Holds the pending read-outs, so clearing its callbacks drops every one not yet spoken.
     */
    private final Handler handler = new Handler();

    private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Pending read-outs are removed before stopping, so none starts after the stop.
            handler.removeCallbacksAndMessages(null);
            tts.stop();
        }
    };

    private final BroadcastReceiver readReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads back whatever text was stored last, which is the empty string when nothing has
            // been stored yet.
            speak(getSharedPreferences("SYS_Pref", MODE_PRIVATE).getString("preference_tts_auto_last_data", ""));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // No init listener is passed, so speech is attempted without waiting for the engine to
        // report it is ready.
        tts = new TextToSpeech(this, null);
        LocalBroadcastManager.getInstance(this).registerReceiver(stopReceiver, new IntentFilter("com.gt.android.BTServiceS8.TTS.STOP"));
        LocalBroadcastManager.getInstance(this).registerReceiver(readReceiver, new IntentFilter("com.gt.android.BTServiceS8.TTS.READ"));
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(stopReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(readReceiver);
        // Pending read-outs are dropped before shutdown so none runs against a shut-down engine.
        handler.removeCallbacksAndMessages(null);
        tts.shutdown();
        super.onDestroy();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        String app = appName(sbn.getPackageName());
        SharedPreferences prefs = getSharedPreferences("SYS_Pref", MODE_PRIVATE);
        // WhatsApp's key alone has no "_notification" suffix, as TTSActivity writes it
        String enabledKey = "whatsapp".equals(app) ? "preference_tts_whatsapp" : "preference_tts_" + app + "_notification";
        Bundle extras = sbn.getNotification().extras;
        CharSequence title = extras.getCharSequence(Notification.EXTRA_TITLE);
        CharSequence body = extras.getCharSequence(Notification.EXTRA_TEXT);
        // A package that appName doesn't know, a notification without body text, or an app
        // switched off ends here.
        if (app == null || body == null || !prefs.getBoolean(enabledKey, false)) {
            return;
        }
        // Example: title "Title" and body "Body" give "Title. Body"; without a title only the body
        // is read.
        final String text = (title == null ? "" : title + ". ") + body;
        // The same text twice in a row is neither stored again nor read out.
        if (text.equals(prefs.getString("preference_tts_auto_last_data", ""))) {
            return;
        }
        // commit writes synchronously, so the read receiver finds this text at once; it is stored
        // before the mode check so manual mode can read it later.
        prefs.edit().putString("preference_tts_auto_last_data", text).commit();
        if (!prefs.getBoolean("preference_tts_auto", true)) {
            return;
        }

        final boolean vibrate = prefs.getBoolean("preference_tts_" + app + "_vib", false);
        // the delay is stored as a position in R.array.tts_delay, whose items name the seconds
        String seconds = getResources().getStringArray(R.array.tts_delay)[prefs.getInt("preference_tts_" + app + "_delay", 0)].replaceAll("\\D", "");
        handler.postDelayed(new Runnable() {
            public void run() {
                if (vibrate) {
                    ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(300);
                }
                speak(text);
            }
        }, seconds.isEmpty() ? 0 : Integer.parseInt(seconds) * 1000L);
    }

    private void speak(String text) {
        HashMap<String, String> params = new HashMap<String, String>();
        // Speech goes on the music stream, so it follows the music volume and route.
        params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
        // QUEUE_ADD lets a new message wait behind one being spoken instead of interrupting it.
        tts.speak(text, TextToSpeech.QUEUE_ADD, params);
    }

    /** The app's name in the preference keys, or null for an app that is not read out. */
    private String appName(String packageName) {
        // The SMS app is whichever package is currently the default SMS app, not a fixed name.
        if (packageName.equals(Telephony.Sms.getDefaultSmsPackage(this))) {
            return "sms";
        } else if (packageName.equals("com.kakao.talk")) {
            return "kakaotalk";
        } else if (packageName.equals("jp.naver.line.android")) {
            return "line";
        } else if (packageName.equals("com.whatsapp")) {
            return "whatsapp";
        }
        return null;
    }
}
