/*
 * Exercises the recordings screens under Robolectric with real files in
 * VoiceRecorder.appDirectory. It covers RecorderActivity's list, player, long-press menu and
 * volume control, DeleteRecordActivity's checked deletion, and the memo flow of VoiceRecorderView
 * and VoiceRecorder from the text-to-speech start prompt to the end button. Test files are AMR
 * headers plus fixed-size frames, registered with ShadowMediaPlayer so the shadow player reports
 * their length. Before each test the shadowed external storage points at the folder's parent and
 * is marked mounted; after each, the headset is reset and the folder emptied. Calls come in as
 * broadcasts to CallStateListener and headset traffic goes through Headset.
 */
package com.gt.android.BTServiceS8.Recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gt.android.BTServiceS8.CallStateListener;
import com.gt.android.BTServiceS8.R;
import com.gt.android.BTServiceS8.host.Headset;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSeekBar;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

/** The recordings list and player, the multi-delete screen, against files on the phone's storage. */
@RunWith(RobolectricTestRunner.class)
public class RecorderTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Taken from the static appDirectory, so the test and the screens use the same folder.
     */
    final File dir = new File(VoiceRecorder.appDirectory);

    @Before
    public void storage() {
        // the recordings folder is fixed when VoiceRecorder loads: keep the storage it was taken from
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(VoiceRecorder.appDirectory).getParent());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // tearDown's listFiles needs the folder to exist, or it returns null.
        dir.mkdirs();
    }

    @After
    public void tearDown() throws Exception {
        Headset.reset();
        // Only plain files are removed, and each test writes nothing else here.
        for (File file : dir.listFiles()) file.delete();
    }

    /** An AMR-NB recording of 20 ms frames at 12.2 kbit/s (32 bytes each). */
    File recording(String name, int frames, long modified) throws IOException {
        File file = new File(dir, name);
        // A 6-byte header plus 32 bytes per frame: 250 frames make 6 + 8000 bytes.
        byte[] data = new byte[6 + 32 * frames];
        System.arraycopy("#!AMR\n".getBytes(), 0, data, 0, 6);
        for (int i = 6; i < data.length; i += 32) data[i] = 0x3C; // frame type 7
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        // A fixed timestamp makes the list's date column predictable.
        file.setLastModified(modified);
        // The shadow player reports frames × 20 ms as the duration: 250 frames give 5000 ms, 3050
        // give 61000 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(frames * 20, 0));
        return file;
    }

    static String sys(String body) {
        // Wraps a command body in the envelope the headset frames use, as awaitFrame compares
        // whole frames.
        return "BEGINTYPE:SYSNAME:" + body + "BODY:END";
    }

    static String row(ListView list, int position, int... ids) {
        // A fresh row built with no recycled view, so rows off screen can be read too.
        View row = list.getAdapter().getView(position, null, list);
        StringBuilder text = new StringBuilder();
        // Texts of the given views joined with " | ", matching the expected strings in the tests.
        for (int id : ids) text.append(text.length() > 0 ? " | " : "").append(((TextView) row.findViewById(id)).getText());
        return text.toString();
    }

    static boolean checked(ListView list, int position) {
        return ((CheckBox) list.getAdapter().getView(position, null, list).findViewById(R.id.check)).isChecked();
    }

    static void idle(long millis) {
        // Advances the shadow clock and runs every main-looper task due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsNameDateAndLengthAndPlaysPausesSkipsAndSeeks() throws Exception {
        long modified = 1600000000000L;
        recording("Rec_Memo 3-7-001", 250, modified);
        recording("Rec_Memo 3-7-002", 3050, modified);
        RecorderActivity recorder = Robolectric.buildActivity(RecorderActivity.class).setup().get();
        ListView list = recorder.findViewById(R.id.recListView);
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(modified));
        // With equal timestamps -002 lists first; 61000 ms shows as "01 : 01".
        assertEquals("Rec_Memo 3-7-002 | " + date + " | 01 : 01", row(list, 0, R.id.textview_filename, R.id.textview_filedate, R.id.textview_playtime));
        // 5000 ms shows as "00 : 05".
        assertEquals("Rec_Memo 3-7-001 | 00 : 05", row(list, 1, R.id.textview_filename, R.id.textview_playtime));

        shadowOf(list).performItemClick(1);
        assertTrue(recorder.mediaPlayer.isPlaying());
        assertTrue(recorder.findViewById(R.id.recbtn_playpause).isSelected());
        assertEquals(View.VISIBLE, recorder.findViewById(R.id.progressBarLayout).getVisibility());
        assertEquals("00:05", text(recorder, R.id.tvPlayMaxPoint));

        SeekBar progress = recorder.findViewById(R.id.playProgressBar);
        SeekBar.OnSeekBarChangeListener drag = ((ShadowSeekBar) Shadow.extract(progress)).getOnSeekBarChangeListener();
        // Dragging begins with start tracking; the seek happens only when tracking stops.
        drag.onStartTrackingTouch(progress);
        shadowOf(Looper.getMainLooper()).idle();
        progress.setProgress(3000);
        drag.onStopTrackingTouch(progress);
        assertEquals("00:03", text(recorder, R.id.tvPlayStartPoint));
        shadowOf(Looper.getMainLooper()).idle();
        // The seek is posted, so the player reaches 3000 ms only after idling.
        assertEquals(3000, recorder.mediaPlayer.getCurrentPosition());

        recorder.findViewById(R.id.recbtn_playpause).performClick();
        assertFalse(recorder.mediaPlayer.isPlaying());
        // No looper time passes between pause and play, so the position is still 3000 ms.
        recorder.findViewById(R.id.recbtn_playpause).performClick(); // resumes where it paused
        assertTrue(recorder.mediaPlayer.isPlaying());
        assertEquals(3000, recorder.mediaPlayer.getCurrentPosition());

        recorder.findViewById(R.id.recbtn_next).performClick(); // wraps to the first row
        // The 61-second recording is now loaded, so the maximum shows 01:01.
        assertEquals("01:01", text(recorder, R.id.tvPlayMaxPoint));
        assertTrue(recorder.mediaPlayer.isPlaying());

        // a call comes in: playback stops, and none starts during the call
        shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).setClass(app, CallStateListener.class)
            .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        shadowOf(Looper.getMainLooper()).idle();
        // A ringing call releases the player and clears the field, not just pausing it.
        assertEquals(null, recorder.mediaPlayer);
        assertFalse(recorder.findViewById(R.id.recbtn_playpause).isSelected());
        recorder.findViewById(R.id.recbtn_playpause).performClick();
        assertEquals(recorder.getString(R.string.unable_to_play_during_call), ShadowToast.getTextOfLatestToast());
        assertEquals(null, recorder.mediaPlayer);
    }

    @Test
    public void aRecordingThatCannotBePlayedLeavesNoPlayer() throws Exception {
        File bad = recording("Rec_Memo 3-7-001", 50, 0);
        // setDataSource on this file throws, so the player must be dropped instead of kept half
        // set up.
        ShadowMediaPlayer.addException(DataSource.toDataSource(bad.getPath()), new IOException("damaged"));
        RecorderActivity recorder = Robolectric.buildActivity(RecorderActivity.class).setup().get();
        shadowOf((ListView) recorder.findViewById(R.id.recListView)).performItemClick(0);
        assertEquals(null, recorder.mediaPlayer);
    }

    void longPress(ListView list, int position, int item) {
        // The listener is called directly with a null view; the menu's items are 0 rename, 1
        // delete, 2 multi-delete.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    @Test
    public void longPressRenamesDeletesOrOpensMultiDelete() throws Exception {
        recording("Rec_Memo 3-7-001", 50, 0);
        File second = recording("Rec_Memo 3-7-002", 50, 0);
        RecorderActivity recorder = Robolectric.buildActivity(RecorderActivity.class).setup().get();
        ListView list = recorder.findViewById(R.id.recListView);

        longPress(list, 1, 0);
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        // The rename dialog's custom view is the name field itself, filled with the current name.
        EditText name = (EditText) shadowOf(rename).getView();
        assertEquals("Rec_Memo 3-7-001", name.getText().toString());
        name.setText("Interview");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The file is renamed on disk and the row keeps its position.
        assertTrue(new File(dir, "Interview").exists());
        assertEquals("Interview", row(list, 1, R.id.textview_filename));

        longPress(list, 0, 1);
        // Deleting row 0 removes -002 at once, with no confirmation dialog.
        assertFalse(second.exists());
        assertEquals(recorder.getString(R.string.deleted), ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.getCount());
        assertEquals("Interview", row(list, 0, R.id.textview_filename));

        longPress(list, 0, 2);
        Intent multi = shadowOf(recorder).getNextStartedActivityForResult().intent;
        assertEquals(DeleteRecordActivity.class.getName(), multi.getComponent().getClassName());
    }

    @Test
    public void volumeShowsTheHeadsetsAndSetsItWithinOneToFifteen() {
        Headset headset = Headset.connect("GBH-S880");
        // The headset starts at volume 14, which the screen must read back.
        headset.set("SVOL", "14");
        RecorderActivity recorder = Robolectric.buildActivity(RecorderActivity.class).setup().get();
        recorder.findViewById(R.id.imgBtnOpenVol).performClick();
        SeekBar volume = recorder.findViewById(R.id.seekBar_media_volume);
        // The volume is read from the headset asynchronously, so the bar is awaited.
        Headset.await(() -> volume.getProgress() == 14);
        assertEquals(View.VISIBLE, recorder.findViewById(R.id.seekbarlayout).getVisibility());
        idle(5000);
        // The volume bar hides by itself once 5000 ms pass.
        assertEquals(View.INVISIBLE, recorder.findViewById(R.id.seekbarlayout).getVisibility());

        recorder.findViewById(R.id.imgBtnMedia_VolumeUp).performClick();
        headset.awaitFrame(sys("SVOL:15"));
        // At 15 another up sends nothing; the check for SVOL:16 below confirms it.
        recorder.findViewById(R.id.imgBtnMedia_VolumeUp).performClick(); // 15 is the top
        recorder.findViewById(R.id.imgBtnMedia_VolumeDown).performClick();
        headset.awaitFrame(sys("SVOL:14"));
        assertFalse(headset.frames().contains(sys("SVOL:16")));
        // The headset ends at 14, its starting value, after one up and one down.
        assertEquals("14", headset.get("SVOL"));
    }

    @Test
    public void multiDeleteDeletesTheCheckedRecordingsWithSelectAll() throws Exception {
        File[] files = {recording("Rec_Memo 3-7-001", 50, 0), recording("Rec_Memo 3-7-002", 50, 0), recording("talk", 50, 0)};
        DeleteRecordActivity delete = Robolectric.buildActivity(DeleteRecordActivity.class).setup().get();
        ListView list = delete.findViewById(R.id.delete_listview);
        // Three recordings plus the select-all row.
        assertEquals(4, list.getCount());
        assertEquals(delete.getString(R.string.select_all), row(list, 0, R.id.delete_filename)); // "talk" sorts above it
        assertEquals("talk", row(list, 1, R.id.delete_filename));

        delete.findViewById(R.id.delete_btn).performClick();
        // With nothing checked, the delete button only warns and keeps the screen open.
        assertEquals(delete.getString(R.string.nothing_selected), ShadowToast.getTextOfLatestToast());
        assertFalse(delete.isFinishing());

        shadowOf(list).performItemClick(0);
        // Checking select-all checks every row, down to row 3.
        assertTrue(checked(list, 3));
        shadowOf(list).performItemClick(3); // keep Rec_Memo 3-7-001
        // Unchecking any row clears the select-all check.
        assertFalse(checked(list, 0));
        delete.findViewById(R.id.delete_btn).performClick();
        assertTrue(files[0].exists());
        // Only -002 and "talk" were still checked, so only they are deleted.
        assertFalse(files[1].exists() || files[2].exists());
        assertEquals(delete.getString(R.string.deleted), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(delete).getResultCode());
        assertTrue(delete.isFinishing());
    }

    /** Opens the recorder screen as CallActivity does and lets the start prompt run; the memo is then recording. */
    ActivityController<VoiceRecorderView> recordMemo() {
        // Storage stats go on the root set in storage(), which the recorder checks before it
        // starts.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 10000, 5000, 5000);
        // Cleared so the await below only passes once the new recorder thread has set the start
        // time.
        VoiceRecorder.recordStartTime = 0;
        ActivityController<VoiceRecorderView> controller = Robolectric.buildActivity(VoiceRecorderView.class).setup();
        // The shadow engine never calls onInit itself; firing SUCCESS schedules the start prompt
        // one second later, which the next idle runs.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle(1000);
        Headset.await(() -> VoiceRecorder.recordStartTime != 0); // the recorder thread has set up
        return controller;
    }

    @Test
    public void memoRecordsThroughTheHeadsetFromTheStartPromptToTheEndButton() throws Exception {
        Headset headset = Headset.connect("GBH-S880");
        ActivityController<VoiceRecorderView> controller = recordMemo();
        VoiceRecorderView view = controller.get();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // SREG tells the headset that recording began.
        headset.awaitFrame(sys("SREG"));
        assertEquals(view.getString(R.string.dialog_recording), text(view, R.id.state_text));
        assertEquals("Recording is Started", tts.getSpokenTextList().get(0));
        assertTrue(view.recorder.isRecording());
        AudioManager audio = app.getSystemService(AudioManager.class);
        // Recording goes through the headset, so Bluetooth SCO is on.
        assertTrue(audio.isBluetoothScoOn());
        idle(1000);
        // One second of looper time moves the timer to "00 : 01".
        assertEquals("00 : 01", text(view, R.id.record_time));

        headset.raise("RREC");
        // A raised RREC is answered by the tts_recording broadcast, which the screen speaks once
        // idled.
        Headset.await(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.gt.android.BTServiceS8.tts_recording".equals(i.getAction())));
        idle(1000);
        assertEquals("Recording", tts.getLastSpokenText());

        Calendar now = Calendar.getInstance();
        String name = "Rec_Memo " + (now.get(Calendar.MONTH) + 1) + "-" + now.get(Calendar.DATE) + "-001";
        // The memo is recorded to a dot-prefixed temporary file named from today's month and day
        // and "-001"; its 5000 ms duration is registered for the read at the end.
        ShadowMediaMetadataRetriever.addMetadata(VoiceRecorder.appDirectory + "/." + name, MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        view.findViewById(R.id.recorder_end).performClick();
        // Ending the memo renames the dot file to its final name and turns SCO off.
        controller.destroy();
        assertFalse(view.recorder.isRecording());
        assertFalse(audio.isBluetoothScoOn());
        assertTrue(new File(dir, name).exists());
        assertFalse(new File(dir, "." + name).exists());
        assertEquals("Recording is Stopped", tts.getLastSpokenText());
        idle(500);
        // EREG, the end notice to the headset, follows the stop.
        headset.awaitFrame(sys("EREG"));
        // The saved recorder state returns to 0 once the memo ends.
        assertEquals(0, app.getSharedPreferences("Recorder_Pref", 0).getInt("preference_recorder_state", -1));
    }

    @Test
    public void memoStopsWhenTheHeadsetGoesOrACallComes() throws Exception {
        Headset headset = Headset.connect("GBH-S880");
        VoiceRecorderView view = recordMemo().get();
        headset.disconnect();
        // Losing the headset finishes the screen and stops the recorder.
        Headset.await(view::isFinishing);
        assertFalse(view.recorder.isRecording());

        headset.connect();
        // The next memo waits for the link to be back up.
        headset.awaitLink();
        VoiceRecorderView next = recordMemo().get();
        // The broadcast alone, without the shadow call state set, is enough to end the memo.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).setClass(app, CallStateListener.class)
            .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        Headset.await(next::isFinishing);
        assertFalse(next.recorder.isRecording());
    }

    @Test
    public void closedBeforeTheStartPromptOnlyTheEndIsSpokenThenTheEngineIsReleased() {
        ActivityController<VoiceRecorderView> controller = Robolectric.buildActivity(VoiceRecorderView.class).setup();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // At 100 ms the prompt hasn't run, so ending now must cancel it.
        idle(100); // the engine is ready; the start prompt is a second away
        controller.get().findViewById(R.id.recorder_end).performClick();
        controller.destroy();
        idle(2000);
        assertEquals(Collections.singletonList("Recording is Stopped"), tts.getSpokenTextList());
        // Only the end is spoken, and the engine is shut down on destroy.
        assertTrue(tts.isShutdown());
    }

    @Test
    public void aStopRightAfterTheStartEndsTheRecording() {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 10000, 5000, 5000);
        VoiceRecorder.recordStartTime = 0;
        VoiceRecorder recorder = new VoiceRecorder(app);
        recorder.startRecord();
        // The stop comes before the recorder thread has set up.
        recorder.stopRecord();
        Headset.await(() -> VoiceRecorder.recordStartTime != 0);
        // The thread still sets the start time, yet the earlier stop wins and nothing keeps
        // recording.
        assertFalse(recorder.isRecording());
    }

    @Test
    public void closedWhileTheStartPromptIsSpokenNoRecordingStarts() {
        ActivityController<VoiceRecorderView> controller = Robolectric.buildActivity(VoiceRecorderView.class).setup();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // One millisecond short of the prompt's time.
        idle(999);
        // Runs the prompt task alone, so the screen closes while the prompt is being spoken.
        shadowOf(Looper.getMainLooper()).runOneTask(); // the prompt is spoken, not yet done
        controller.get().findViewById(R.id.recorder_end).performClick();
        controller.destroy();
        idle(2000);
        assertEquals("Recording is Stopped", tts.getLastSpokenText());
        assertFalse(app.getSystemService(AudioManager.class).isBluetoothScoOn());
        // The timer never ticked, so no recording started after the prompt.
        assertEquals("00 : 00", text(controller.get(), R.id.record_time)); // no recording ticks
    }
}
