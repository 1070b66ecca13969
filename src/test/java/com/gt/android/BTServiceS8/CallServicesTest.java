/*
 * Checks the services that the headset's events start (caller announcement, time announcement, hot
 * call and find phone) and how the caller service reacts to the phone's call states. Robolectric
 * records started services without running them. started() therefore raises the event, waits for
 * the matching start intent and builds the service from it. engineReady then delivers the
 * text-to-speech init callback, which the shadow engine does not call itself. phoneState pushes a
 * call state through a broadcast and the main looper, stopped() drains the stopped-service queue,
 * and delayed work is driven by idling the main looper for set durations.
 */
package com.gt.android.BTServiceS8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.telephony.TelephonyManager;

import com.gt.android.BTServiceS8.host.Headset;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/** The headset's call, time, hot-call and find-phone events through the services they start, and the phone's call states. */
@RunWith(RobolectricTestRunner.class)
public class CallServicesTest {
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences sys = app.getSharedPreferences("SYS_Pref", 0);
    /**
     * Ringer mode and stream volumes set on this AudioManager persist for the whole test, and the
     * restore checks rely on that.
     */
    final AudioManager audio = app.getSystemService(AudioManager.class);

    @After
    public void tearDown() throws Exception {
        Headset.reset();
    }

    /** Runs the service the headset's event started, as the system would. */
    <T extends Service> ServiceController<T> started(Headset headset, String event, Class<T> service) {
        // The count is taken first so that a start left over from earlier in the test cannot
        // satisfy the wait.
        int before = shadowOf(app).getAllStartedServices().size();
        headset.raise(event);
        Headset.await(() -> {
            List<Intent> all = shadowOf(app).getAllStartedServices();
            // Only the newest start counts, and it must name the expected service class.
            return all.size() > before && all.get(all.size() - 1).getComponent().getClassName().equals(service.getName());
        });
        List<Intent> all = shadowOf(app).getAllStartedServices();
        // create() then startCommand(flags 0, startId 1) runs the service as the system would;
        // tests that press again reuse the controller with a higher startId.
        return Robolectric.buildService(service, all.get(all.size() - 1)).create().startCommand(0, 1);
    }

    static ShadowTextToSpeech engineReady() {
        // Takes the last engine created, so call it right after the service under test has created
        // its TextToSpeech.
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The shadow engine does not call onInit by itself, so the test delivers SUCCESS before
        // any spoken text is read.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    void contact(String number, String name) {
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Collections.singletonList(ContactsContract.PhoneLookup.DISPLAY_NAME));
        cursor.setResults(new Object[][] {{name}});
        // The cursor is bound to the PhoneLookup filter URI with the number appended, so only a
        // lookup of that exact number returns the name.
        shadowOf(app.getContentResolver()).setCursor(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, number), cursor);
    }

    void phoneState(int state, String extra) {
        // Both the TelephonyManager state and the broadcast extra are set, so code reading either
        // sees the same state. Idling the main looper lets the receiver run before the caller
        // asserts.
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(state);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, extra));
        shadowOf(Looper.getMainLooper()).idle();
    }

    boolean stopped(Class<?> service) {
        // Each getNextStoppedService call removes an entry, so entries up to the match are used up
        // and a later call only sees newer stops.
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(service.getName())) return true;
        }
        return false;
    }

    @Test
    public void callerIsAnnouncedUntilTheCallIsAnsweredOrOverThenRingerAndAlarmVolumeComeBack() {
        Headset headset = Headset.connect("GBH-S880");
        // Vibrate ringer mode and alarm volume 3 are the values the service must put back after
        // the call.
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 3, 0);
        contact("0101234", "Mom");
        ServiceController<CallerTTSService> caller = started(headset, "CALL:0:0101234", CallerTTSService.class);
        phoneState(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING);
        // Ringing is recorded as call state 1; idle is later recorded as 0.
        assertEquals(1, sys.getInt("preference_caller_call_state", -1));
        ShadowTextToSpeech tts = engineReady();
        assertEquals("Calling from, Mom", tts.getLastSpokenText());
        // While it announces, the alarm stream is raised to its maximum.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));
        // the test reports the engine's progress: Robolectric's engine would report each repeat done at once, for ever
        UtteranceProgressListener progress = tts.getUtteranceProgressListener();
        ShadowTextToSpeech.getLastTextToSpeechInstance().setOnUtteranceProgressListener(null);
        // Each onDone schedules one more announcement, so a single manual call leaves exactly two
        // spoken texts.
        progress.onDone("dummyId");
        assertEquals(2, tts.getSpokenTextList().size()); // said again a second later

        // The ringer is changed during the call to show that the mode saved at the start, vibrate,
        // is the one restored, not the current one.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        phoneState(TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_OFFHOOK); // answered
        // Answering stops the caller service.
        assertTrue(stopped(CallerTTSService.class));
        caller.destroy();
        assertTrue(tts.isShutdown());
        progress.onDone("dummyId"); // the repeat that was waiting when the service ended
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        assertFalse(sys.getBoolean("preference_caller_running", true));
        assertEquals(-1, sys.getInt("preference_caller_saved_mode", 0));

        phoneState(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE); // hung up
        assertEquals(0, sys.getInt("preference_caller_call_state", -1));
        // The alarm volume returns to 3 only after one second of looper time following idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        // The late onDone after shutdown added no announcement, so the count stays 2.
        assertEquals(2, tts.getSpokenTextList().size());

        started(headset, "CALL:0:0101234", CallerTTSService.class); // the next call is missed
        phoneState(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE);
        // A missed call, ringing and then idle with no answer, also stops the service.
        assertTrue(stopped(CallerTTSService.class));

        // The volume is set to 5 with no caller service running. This checks that the idle after
        // an outgoing call does not restore the older value 3: after the same one second the alarm
        // is still 5.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
        phoneState(TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_OFFHOOK); // an outgoing call
        phoneState(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_ALARM));
    }

    @Test
    public void announcementsAreNotRestartedWithoutTheirCall() {
        Intent call = new Intent().putExtra("number", "123");
        // START_NOT_STICKY means the system will not restart either service with a null intent
        // after killing it.
        assertEquals(Service.START_NOT_STICKY, Robolectric.buildService(CallerTTSService.class).create().get().onStartCommand(call, 0, 1));
        assertEquals(Service.START_NOT_STICKY, Robolectric.buildService(CalleeTTSService.class).create().get().onStartCommand(call, 0, 1));
    }

    @Test
    public void callerWithoutContactIsSpelledOutOnce() {
        // No contact cursor exists for 123, so the number is spelled as digit words twice in one
        // utterance. The service stops itself once the looper idles, without repeating.
        ServiceController<CallerTTSService> caller = started(Headset.connect("GBH-S880"), "CALL:1:123", CallerTTSService.class);
        ShadowTextToSpeech tts = engineReady();
        assertEquals("Calling from, One ,Two ,Three ,. One ,Two ,Three ,", tts.getLastSpokenText());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(caller.get()).isStoppedBySelf());
        assertEquals(1, tts.getSpokenTextList().size());
    }

    static String englishTime(Calendar at) {
        // Converts the 24-hour clock to a 12-hour one, with hours 0 and 12 both spoken as 12.
        int hour = at.get(Calendar.HOUR_OF_DAY) % 12 == 0 ? 12 : at.get(Calendar.HOUR_OF_DAY) % 12;
        int minute = at.get(Calendar.MINUTE);
        // For example, 13:05 gives "It is 1, 5, P M " and 00:00 gives "It is 12 o'clock , A M ";
        // the spacing has to match the service's text exactly.
        return "It is " + hour + (minute > 0 ? ", " + minute : " o'clock ") + (at.get(Calendar.HOUR_OF_DAY) < 12 ? ", A M " : ", P M ");
    }

    @Test
    public void timeIsSpokenOnceWithAudioFocusForTheTimeKey() {
        Headset headset = Headset.connect("GBH-S880");
        // The time is taken before and after the start, so a minute change during the start still
        // leaves one expected string to match.
        String before = englishTime(Calendar.getInstance());
        ServiceController<TimeTTSService> time = started(headset, "TIME", TimeTTSService.class);
        String after = englishTime(Calendar.getInstance());
        time.startCommand(0, 2); // a second press while it speaks is dropped
        ShadowTextToSpeech tts = engineReady();
        assertEquals(1, tts.getSpokenTextList().size());
        String spoken = tts.getLastSpokenText();
        assertTrue(spoken, spoken.equals(before) || spoken.equals(after));

        // The first queued main-looper task requests transient, duckable audio focus. The second
        // stops the service and abandons focus with the service's own focusListener. Running them
        // one at a time checks that order.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, shadowOf(audio).getLastAudioFocusRequest().durationHint);
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(shadowOf(time.get()).isStoppedBySelf());
        assertEquals(time.get().focusListener, shadowOf(audio).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void timeServiceEndsWhenTheEngineFails() {
        ServiceController<TimeTTSService> time = Robolectric.buildService(TimeTTSService.class).create().startCommand(0, 1);
        // Delivering ERROR instead of SUCCESS makes the service stop itself.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.ERROR);
        assertTrue(shadowOf(time.get()).isStoppedBySelf());
    }

    @Test
    public void hotCallNamesTheContactThenDialsIt() {
        // The stored name Mom differs from the lookup's Mom 2, and the spoken text comes from the
        // lookup.
        sys.edit().putString("preference_hotcall_number", "0101234").putString("preference_hotcall_name", "Mom").commit();
        Headset headset = Headset.connect("GBH-S880");
        // CALL_PHONE is granted so the service may place the call with ACTION_CALL.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        contact("0101234", "Mom 2");
        ServiceController<CalleeTTSService> callee = started(headset, "HOTC", CalleeTTSService.class);
        ShadowTextToSpeech tts = engineReady();
        assertNull(tts.getLastSpokenText()); // after two seconds
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Digits in the name are spoken as words, so "Mom 2" is said as "Mom Two,".
        assertEquals("Mom Two,", tts.getLastSpokenText());
        assertTrue(shadowOf(callee.get()).isStoppedBySelf());
        callee.destroy();
        // The dial intent is read after the service is destroyed; it carries tel: with the stored
        // number, not anything from the lookup.
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL + " tel:0101234", call.getAction() + " " + call.getData());
    }

    @Test
    public void findPhoneRingsAtFullAlarmVolumeUntilStopped() {
        Headset headset = Headset.connect("GBH-S880");
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0);
        Uri tone = Uri.parse("content://media/internal/audio/media/7"); // the phone's ringtone
        Settings.System.putString(app.getContentResolver(), Settings.System.RINGTONE, tone.toString());
        // ShadowMediaPlayer needs media info for a data source before it can prepare it.
        // MediaInfo(3000, 0) gives a 3-second duration with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), new ShadowMediaPlayer.MediaInfo(3000, 0));
        ServiceController<FindPhoneSoundService> sound = started(headset, "FIND", FindPhoneSoundService.class);
        // Ringing raises the alarm stream from 2 to its maximum.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(StopFindPhoneActivity.class.getName(), screen.getComponent().getClassName());
        sound.startCommand(0, 2); // FIND again while it rings: it stops and closes the screen
        assertTrue(shadowOf(sound.get()).isStoppedBySelf());
        // The finish broadcast is the newest one sent, so the last entry of the list is the one
        // checked.
        assertEquals("com.gt.android.BTService.FINISH_STOPFINDPHONE_ACTIVITY",
            shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());

        // OK, cancelling the dialog, leaving the screen and the minute's end each stop the sound
        for (int way = 0; way < 4; way++) {
            // Each round builds a new StopFindPhoneActivity from the same start intent. The round
            // must end with the activity finishing and a stop of FindPhoneSoundService.
            ActivityController<StopFindPhoneActivity> stop = Robolectric.buildActivity(StopFindPhoneActivity.class, screen).setup();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(app.getString(R.string.press_button_to_stop_sound), dialog.<android.widget.TextView>findViewById(R.id.txtcontent).getText().toString());
            if (way == 0) dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            if (way == 1) dialog.cancel();
            if (way == 2) stop.userLeaving();
            // Ways 0 to 2 act at once, so idling for zero drains their pending work; way 3 does
            // nothing and relies on the 60-second timeout.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(way == 3 ? 60 : 0));
            assertTrue(stop.get().isFinishing());
            assertTrue(stopped(FindPhoneSoundService.class));
            stop.destroy();
        }
        sound.destroy();
        // Destroying the sound service puts the alarm volume back to the 2 set before ringing.
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM));
    }
}
