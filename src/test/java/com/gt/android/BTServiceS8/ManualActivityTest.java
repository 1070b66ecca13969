/*
 * Tests the manuals screen: the headset name and firmware that the main screen stores in
 * "SYS_Pref" decide which manual each button opens. The web manuals are handed to
 * WebManualActivity as a "url" extra, while the full manual leaves the app as an intent whose data
 * is a PDF link.
 */
package com.gt.android.BTServiceS8;

import static com.gt.android.BTServiceS8.Screens.click;
import static com.gt.android.BTServiceS8.Screens.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The manuals: the web manual per model and language in the app, the PDF outside it. */
@RunWith(RobolectricTestRunner.class)
public class ManualActivityTest {
    /**
     * The same preferences file the app reads; the test writes into it before any screen is built.
     */
    final SharedPreferences sys = RuntimeEnvironment.getApplication().getSharedPreferences("SYS_Pref", 0);

    @Test
    public void webManualOfTheHeadsetAndItsPdf() {
        // what the main screen stored from the headset
        sys.edit().putString("preference_sys_latest_device", "Flex Wave").putString("preference_sys_firmwareVersion", "May 20 2019").commit();
        // The device and firmware are committed first because the URLs checked below are built
        // from them.
        ManualActivity manual = Robolectric.buildActivity(ManualActivity.class).setup().get();
        assertEquals(manual.getString(R.string.appMaunalMenuInfo, manual.getString(R.string.headphone)),
            Screens.text(manual, R.id.textappmanual));

        click(manual, R.id.manual_open_app);
        Intent app = next(manual);
        assertEquals(WebManualActivity.class.getName(), app.getComponent().getClassName());
        // For "Flex Wave" the model is BC8100 and the language is en under the default locale.
        // appver comes from the same preferences with "1.0" when unset, and firmver is the stored
        // firmware string unchanged.
        assertEquals("https://www.vendor.example/app/manual/manual.php?model=BC8100&lang=en&type=app&appver="
            + sys.getString("preference_sys_swversion", "1.0") + "&firmver=May 20 2019", app.getStringExtra("url"));
        WebManualActivity web = Robolectric.buildActivity(WebManualActivity.class, app).setup().get();
        // The web screen loads exactly the URL it was given in the extra.
        assertEquals(app.getStringExtra("url"), shadowOf((WebView) web.findViewById(R.id.web_manual)).getLastLoadedUrl());
        click(web, R.id.btnBack);
        assertTrue(web.isFinishing());

        click(manual, R.id.manual_open_easy);
        assertEquals("https://www.vendor.example/app/manual/manual.php?model=BC8100&lang=en&type=product",
            next(manual).getStringExtra("url"));
        click(manual, R.id.manual_open_full);
        // The full manual is the only one carried in the intent data and not in the "url" extra.
        assertEquals("https://www.vendor.example/kor/product/manual/MFB-BC8100_Manual_en.pdf", next(manual).getDataString());
    }

    @Test
    @Config(qualifiers = "zh")
    public void pdfLanguageByModel() {
        // Under the zh qualifier the PDF name depends on the model: "Seiren Air" gets the _ch file
        // and GBH-S850 keeps _en. GBH-G850 has no language suffix, and an unknown name falls back
        // to the GBH-S800 series in ch.
        ManualActivity manual = Robolectric.buildActivity(ManualActivity.class).setup().get();
        String base = "https://www.vendor.example/kor/product/manual/";
        assertEquals(base + "MFB-C7200_Series_Manual_ch.pdf", manual.buildManualUrl("Seiren Air"));
        assertEquals(base + "GBH-S800_Series_Manual_en.pdf", manual.buildManualUrl("GBH-S850"));
        assertEquals(base + "GBH-G850_Manual.pdf", manual.buildManualUrl("GBH-G850"));
        assertEquals(base + "GBH-S800_Series_Manual_ch.pdf", manual.buildManualUrl("Unknown"));
    }
}
