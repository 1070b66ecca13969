/*
 * Runs the premium preset flow end to end. A local PresetServer serves presets for several models,
 * and PresetPremiumActivity lists only the connected model's. PresetPremiumDetailActivity loads
 * one, previews it on the headset and downloads it, and the chain of activity results back to
 * PresetActivity stores and selects it. The server is started and filled before any screen opens,
 * and tearDown clears it and resets the headset. Lists fill off the main thread, so tests wait
 * with Headset.await until rows are laid out.
 */
package com.gt.android.BTServiceS8;

import static com.gt.android.BTServiceS8.HeadsetLinkTest.sys;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gt.android.BTServiceS8.host.Headset;
import com.gt.android.BTServiceS8.host.PresetServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import audio.eq.parametric.model.bank.EqBank;

/** The premium presets from the preset server: list, preview on the headset, download, marks. */
@RunWith(RobolectricTestRunner.class)
public class PresetPremiumTest {
    final SharedPreferences sys = RuntimeEnvironment.getApplication().getSharedPreferences("SYS_Pref", 0);

    @After
    public void tearDown() throws Exception {
        Headset.reset();
        PresetServer.clear();
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() takes the screen through create, start and resume; a null intent is used for
        // PresetActivity, which needs no extras.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static ListView premiumList(Intent intent, int rows) {
        ListView list = open(PresetPremiumActivity.class, intent).findViewById(R.id.preset_list);
        // Both counts are awaited because the later getChildAt calls need rows laid out, not just
        // adapter data.
        Headset.await(() -> list.getCount() == rows && list.getChildCount() == rows);
        return list;
    }

    static View mark(ListView list, int row) {
        return list.getChildAt(row).findViewById(R.id.iv_exist);
    }

    @Test
    public void presetsOfTheModelAreListedPreviewedOnTheHeadsetDownloadedAndMarked() throws Exception {
        // Each triple is frequency, gain and Q of one band; the checks below read gain 3.5 from
        // band 1 and Q 1.2 from band 2.
        float[][] bands = {{100, 3.5f, 0.7f}, {400, -2, 1.2f}, {1000, 0, 0.7f}, {4000, 1.5f, 2}, {12000, -6, 0.5f}};
        PresetServer.start();
        PresetServer.add(7, "MFB-C7200M", "Rock", "Kim", "Loud guitars", "2019-05-20", bands);
        PresetServer.add(8, "MFB-C7200M", "Jazz", "Lee", "Warm", "2019-06-01", bands);
        // Preset 9 belongs to another model and is filtered out, which is why the list waits for 2
        // rows.
        PresetServer.add(9, "MFB-C7200S", "Soul only", "Lee", "Other model", "2019-06-02", bands);
        Headset headset = Headset.connect("Seiren Muse");
        PresetActivity presets = open(PresetActivity.class, null);
        // Kept so the test can check this bank is sent back after the preview.
        long selected = sys.getLong("preference_usereq_selected_Seiren Muse", -1);
        presets.findViewById(R.id.btn_premium).performClick();
        Intent toList = shadowOf(presets).getNextStartedActivityForResult().intent;

        ListView list = premiumList(toList, 2);
        PresetPremiumActivity premium = (PresetPremiumActivity) list.getContext();
        assertEquals(View.GONE, premium.findViewById(R.id.txtNoPreset).getVisibility());
        assertEquals("Rock", ((TextView) list.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
        assertEquals(View.GONE, mark(list, 0).getVisibility());
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent toDetail = shadowOf(premium).getNextStartedActivityForResult().intent;
        // The preset id travels as a String extra, "7", not an int.
        assertEquals("7", toDetail.getStringExtra("id"));

        // the preview: bank 0 on the headset carries the preset's bands
        PresetPremiumDetailActivity detail = open(PresetPremiumDetailActivity.class, toDetail);
        View download = detail.findViewById(R.id.btn_download);
        // Download stays disabled until the detail has loaded.
        Headset.await(() -> download.isEnabled());
        assertEquals("Kim", ((TextView) detail.findViewById(R.id.txtWriter)).getText().toString());
        assertEquals("Rock", ((TextView) detail.findViewById(R.id.FontTextTitle)).getText().toString());
        // The last band's Q is the preview's final frame: 0.5 sent in hundredths gives 50 on band
        // 5, so the whole preview has arrived.
        headset.awaitFrame(sys("SQLT:5:50"));
        List<String> frames = headset.frames();
        int preview = frames.indexOf(sys("SBNK:0"));
        // Gain goes out in tenths: band 1 at 100 Hz with gain 3.5 becomes SFNG:1:100:35.
        assertEquals(sys("SFNG:1:100:35"), frames.get(preview + 1));
        // Q goes out in hundredths: band 2's 1.2 becomes SQLT:2:120, four frames after the bank
        // switch.
        assertEquals(sys("SQLT:2:120"), frames.get(preview + 4));

        // backing out puts the selected bank back
        shadowOf(premium).receiveResult(toDetail, Activity.RESULT_CANCELED, null);
        // Restored means an SBNK for the saved selection sent after the preview's SBNK:0.
        Headset.await(() -> headset.frames().lastIndexOf(sys("SBNK:" + selected)) > preview);

        download.performClick();
        assertTrue(detail.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        // Robolectric doesn't carry results between activities, so each result is handed back by
        // hand along the chain.
        shadowOf(premium).receiveResult(toDetail, Activity.RESULT_OK, null);
        assertTrue(premium.isFinishing());
        shadowOf(presets).receiveResult(toList, shadowOf(premium).getResultCode(), null);
        shadowOf(Looper.getMainLooper()).idle();
        ListView mine = presets.findViewById(R.id.preset_list);
        // Two factory presets plus the downloaded one.
        assertEquals(3, mine.getCount());

        // stored with its values for the next run, selected, and marked as downloaded
        PresetDatabase db = new PresetDatabase(presets).open();
        List<EqBank> stored = db.getPresets("Seiren Muse");
        db.close();
        EqBank rock = stored.get(2);
        assertEquals("Rock", rock.getName());
        assertEquals(rock.getId(), sys.getLong("preference_usereq_selected_Seiren Muse", -1));
        // A download is stored as a removable user preset that remembers its server id 7 and
        // starts unmodified.
        assertTrue(rock.isUserMode() && rock.isRemovable() && rock.getPremiumId() == 7 && !rock.isPremiumModified());
        assertEquals(3.5f, rock.getBand(1).getGain().getValue(), 0.001f);
        assertEquals(1.2f, rock.getBand(2).getQ().getValue(), 0.001f);
        list = premiumList(toList, 2);
        // Row 0, the downloaded preset, now shows the mark; row 1 doesn't.
        assertEquals(View.VISIBLE, mark(list, 0).getVisibility());
        assertEquals(View.GONE, mark(list, 1).getVisibility());

        // an unchanged copy is not downloaded twice
        detail = open(PresetPremiumDetailActivity.class, toDetail);
        View again = detail.findViewById(R.id.btn_download);
        Headset.await(() -> again.isEnabled());
        again.performClick();
        // An unchanged copy already stored makes download a no-op that keeps the screen open.
        assertFalse(detail.isFinishing());
        // a preset whose numbers are garbled is not loaded
        assertFalse(detail.parsePreset("{\"items\":[{\"id\":\"7a\",\"name\":\"Rock\",\"model\":\"MFB-C7200M\","
            + "\"writer\":\"Kim\",\"description\":\"\",\"regdate\":\"\"}]}"));

        // a reload refills the shown list on the UI thread only
        PresetServer.add(10, "MFB-C7200M", "Pop", "Kim", "Bright", "2019-07-01", bands);
        ((PresetPremiumActivity) list.getContext()).loadPresets("MFB-C7200M");
        // Spins up to 10 s until the background load posts a task to the main looper, so the
        // adapter can be checked before that task runs.
        long end = System.currentTimeMillis() + 10000;
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) Thread.sleep(2);
        // Until the posted task runs, the adapter still holds the old two rows.
        assertEquals(2, list.getAdapter().getCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, list.getAdapter().getCount());
    }
}
