/*
 * Checks the battery widget end to end: it shows the headset's reported level, redraws on the
 * refresh button, opens LoadingActivity from the battery icon, and switches to a disconnected icon
 * when the link drops. The widget is created through Robolectric's widget manager shadow, and
 * every check reads the remote views it hands back. Checks are held until the awaited condition
 * holds, because the level arrives from the headset rather than being drawn at once. tearDown
 * calls Headset.reset after each test.
 */
package com.gt.android.BTServiceS8.appwidget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.ImageView;

import com.gt.android.BTServiceS8.LoadingActivity;
import com.gt.android.BTServiceS8.R;
import com.gt.android.BTServiceS8.host.Headset;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The battery widget: the headset's level, refresh, open the app, link loss. */
@RunWith(RobolectricTestRunner.class)
public class BTServiceWidgetProviderTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow's createWidget runs the provider, and getViewFor returns the views it produced,
     * which icon reads and the clicks act on.
     */
    final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    /**
     * Returns the resource id the battery icon's drawable was created from, so the shown level can
     * be compared with R.drawable ids instead of images; for example, level "2" must give
     * wgt_bat_2.
     */
    int icon(int id) {
        return shadowOf(((ImageView) widgets.getViewFor(id).findViewById(R.id.batIcon)).getDrawable()).getCreatedFromResId();
    }

    @After
    public void tearDown() throws Exception {
        Headset.reset();
    }

    @Test
    public void showsTheHeadsetsBatteryRefreshesAndOpensTheApp() throws Exception {
        Headset headset = Headset.connect("GBH-S880");
        headset.set("BAT", "2");
        int id = widgets.createWidget(BTServiceWidgetProvider.class, R.layout.btwidget_layout);
        Headset.await(() -> icon(id) == R.drawable.wgt_bat_2);

        // The new level is set before the refresh click, so wgt_bat_5 can only come from the
        // refresh asking the headset again.
        headset.set("BAT", "5");
        widgets.getViewFor(id).findViewById(R.id.wgt_refresh).performClick();
        Headset.await(() -> icon(id) == R.drawable.wgt_bat_5);
        // After the refresh, the progress layout is expected to be visible.
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.progressBarLL).getVisibility());

        widgets.getViewFor(id).findViewById(R.id.batIcon).performClick();
        // The start is awaited first, because getNextStartedActivity removes the intent it returns
        // and may only be read once.
        Headset.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(LoadingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        headset.disconnect();
        // Dropping the link must replace the level icon, not leave the last level showing.
        Headset.await(() -> icon(id) == R.drawable.wgt_disconnected);
    }
}
