/*
 * Robolectric tests for the voice read-out: TTSActivity, which stores its settings in "SYS_Pref"
 * or sends them to a simulated headset, and NotificationService, which reads posted messages aloud
 * through the shadowed TextToSpeech. Settings are stored before the listener is built or a message
 * is posted, so the listener sees them. Fake time on the main looper is advanced to cross each
 * app's read-out delay, and shadow telephony and vibrator state show how calls and vibration
 * change what is spoken. tearDown resets the headset between tests.
 */
package com.gt.android.BTServiceS8;

import static com.gt.android.BTServiceS8.HeadsetLinkTest.sys;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;
import android.os.Vibrator;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.Spinner;

import com.gt.android.BTServiceS8.host.Headset;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;

/** The voice read-out settings and the notification listener that reads messages out with them. */
@RunWith(RobolectricTestRunner.class)
public class TTSTest {
    /**
     * Application context shared by the preferences, the system services and the broadcasts in the
     * tests.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences sys = app.getSharedPreferences("SYS_Pref", 0);

    @After
    public void tearDown() throws Exception {
        Headset.reset();
    }

    @Test
    public void messageReadOutNeedsNotificationAccessAndKeepsDelayAndVibrationPerApp() {
        // The screen reads the latest device model; the vibration row below depends on it.
        sys.edit().putString("preference_sys_latest_device", "GBH-S730").commit();
        // Static flag set before building the screen, so it treats a read-out language as
        // available.
        MainActivity.ttsLanguageAvailable = true;
        TTSActivity tts = Robolectric.buildActivity(TTSActivity.class).setup().get();
        // Gives the ShadowActivity used to read the intent started for a result and to hand a
        // result back.
        ShadowActivity screen = CallActivityTest.shadow(tts);
        CheckBox line = tts.findViewById(R.id.checkbox_line);
        // Without notification access, ticking the box opens the listener settings for a result
        // and leaves the preference false.
        line.performClick();
        ShadowActivity.IntentForResult settings = screen.getNextStartedActivityForResult();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", settings.intent.getAction());
        assertFalse(sys.getBoolean("preference_tts_line_notification", false));

        // the user allows the app's listener and comes back
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
            "com.gt.android.BTServiceS8/com.gt.android.BTServiceS8.NotificationService");
        // Delivers result code 0 (RESULT_CANCELED), so the box turns on because access is now
        // granted, not because of the result code.
        screen.receiveResult(settings.intent, 0, null);
        assertTrue(line.isChecked());
        assertEquals(View.VISIBLE, tts.findViewById(R.id.layout_line_detail).getVisibility());
        assertTrue(sys.getBoolean("preference_tts_line_notification", false));

        ((Spinner) tts.findViewById(R.id.spinner_line_delay)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, sys.getInt("preference_tts_line_delay", 0));
        assertEquals(View.VISIBLE, tts.findViewById(R.id.layout_line_vib).getVisibility()); // a mid-range model
        // The vibration switch stores its value at once.
        tts.findViewById(R.id.switch_line_vib).performClick();
        assertTrue(sys.getBoolean("preference_tts_line_vib", false));
    }

    @Test
    public void callerIdTimeAndModeGoToTheHeadset() {
        Headset headset = Headset.connect("GBH-S880");
        TTSActivity tts = Robolectric.buildActivity(TTSActivity.class).setup().get();
        CheckBox caller = tts.findViewById(R.id.checkbox_callertts_phone);
        assertTrue(caller.isChecked()); // on, as the headset is told at connect
        // Each control sends one frame, awaited in the order the controls are tapped.
        caller.performClick();
        headset.awaitFrame(sys("TCID:0"));
        tts.findViewById(R.id.checkbox_currenttime).performClick();
        headset.awaitFrame(sys("STIM:0"));
        tts.findViewById(R.id.ttsmode_manual).performClick();
        headset.awaitFrame(sys("TMOD:1"));
        assertTrue(((CheckedTextView) tts.findViewById(R.id.ttsmode_manual)).isChecked());
        // Manual mode also stores auto read-out as false.
        assertFalse(sys.getBoolean("preference_tts_auto", true));
    }

    @Test
    public void inManualModeTheHeadsetsButtonReadsTheLastMessage() {
        Headset headset = Headset.connect("GBH-S880");
        sys.edit().putBoolean("preference_tts_line_notification", true).commit();
        // Manual mode is chosen on the screen; waiting for TMOD:1 makes sure the choice is stored
        // before the listener starts.
        Robolectric.buildActivity(TTSActivity.class).setup().get().findViewById(R.id.ttsmode_manual).performClick();
        headset.awaitFrame(sys("TMOD:1"));
        // The listener creates a TextToSpeech instance, so the last shadowed one is the
        // listener's.
        NotificationService listener = Robolectric.buildService(NotificationService.class).create().get();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        listener.onNotificationPosted(posted("jp.naver.line.android", "Ann", "Later"));
        // Five seconds passes the read-out delay, yet in manual mode nothing is spoken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0, tts.getSpokenTextList().size());
        // The headset's button makes the listener speak the kept message as "title. text".
        headset.pressButton();
        Headset.await(() -> "Ann. Later".equals(tts.getLastSpokenText()));
    }

    /**
     * Builds a notification whose title and text are what the listener reads; the package is
     * passed as both package and op package, with id 1 and no tag.
     */
    static StatusBarNotification posted(String app, String title, String text) {
        Notification notification = new Notification.Builder(RuntimeEnvironment.getApplication(), "chat")
            .setContentTitle(title).setContentText(text).build();
        return new StatusBarNotification(app, app, 1, null, 0, 0, notification, Process.myUserHandle(), null, 0);
    }

    @Test
    public void newMessageOfAnEnabledAppIsReadOutAfterItsDelayUntilACallComes() {
        // Delay index 1, which the timings below show as 5 s, with vibration on and SMS read-out
        // on.
        sys.edit().putBoolean("preference_tts_line_notification", true).putInt("preference_tts_line_delay", 1)
            .putBoolean("preference_tts_line_vib", true).putBoolean("preference_tts_sms_notification", true).commit();
        // Makes the given package the default SMS app, so its messages fall under the SMS setting.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms");
        NotificationService listener = Robolectric.buildService(NotificationService.class).create().get();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());

        listener.onNotificationPosted(posted("jp.naver.line.android", "Ann", "Lunch?"));
        listener.onNotificationPosted(posted("com.kakao.talk", "Bob", "Hi")); // KakaoTalk is off
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // At 4 s the delayed message has not been spoken yet.
        assertEquals(0, tts.getSpokenTextList().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // 5 seconds
        assertEquals("Ann. Lunch?", tts.getLastSpokenText());
        // Vibration was turned on for the message that was spoken.
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());

        listener.onNotificationPosted(posted("jp.naver.line.android", "Ann", "Lunch?")); // the same, updated
        listener.onNotificationPosted(posted("com.example.sms", "Cy", "Call me"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Cy. Call me", tts.getLastSpokenText());
        // Only two entries: the repeat of the same message was not spoken again, and the SMS was
        // spoken with no time advance.
        assertEquals(2, tts.getSpokenTextList().size());

        listener.onNotificationPosted(posted("jp.naver.line.android", "Ann", "Now?"));
        // A ringing phone state drops the message still waiting for its delay and stops speech.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
            .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(2, tts.getSpokenTextList().size());
        assertTrue(tts.isStopped());

        sys.edit().putBoolean("preference_tts_auto", false).commit(); // manual: kept as the last message, not read out
        listener.onNotificationPosted(posted("jp.naver.line.android", "Ann", "Later"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(2, tts.getSpokenTextList().size());
        // The kept message uses the same "title. text" form as speech.
        assertEquals("Ann. Later", sys.getString("preference_tts_auto_last_data", null));
    }
}
