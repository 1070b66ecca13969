/*
 * RealTabSpec extends no shadow class, while the other two keep Robolectric's shadow superclasses.
 */
package com.gt.android.BTServiceS8.host;

import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host setting: Robolectric's own TabActivity and TabHost shadows hand out a detached TabHost and
 * keep added tabs in a list of their own, so a screen's tabs never reach its layout. These shadows
 * implement nothing, so the framework's TabActivity, TabHost and TabSpec run as on a device
 * (registered in robolectric.properties).
 */
@Implements(TabActivity.class)
public class RealTabActivityShadow extends ShadowActivityGroup {

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
