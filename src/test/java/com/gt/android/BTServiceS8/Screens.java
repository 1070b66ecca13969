/*
 * Stateless static helpers shared by the screen tests. They build system frames, click and read
 * views by id, and read the last alert dialog through Robolectric shadows. Others return the next
 * intent an activity started, and register a launcher app in the shadow package manager. The
 * dialog helpers always act on the most recently shown dialog, so a test must query it before
 * another dialog appears.
 */
package com.gt.android.BTServiceS8;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** What the screen tests of issue 12 share: frames, clicks, what the user sees, the host's apps. */
final class Screens {
    /**
     * Wraps the body with no separator before "BODY": sys("GBAT") gives
     * "BEGINTYPE:SYSNAME:GBATBODY:END", matching the frames the tests await.
     */
    static String sys(String body) {
        return "BEGINTYPE:SYSNAME:" + body + "BODY:END";
    }

    static void click(Activity activity, int id) {
        // performClick runs the listener synchronously, but anything it posts to the main looper
        // runs only once the looper is idled.
        activity.findViewById(id).performClick();
    }

    /**
     * The id must name a TextView or subclass; any other view throws ClassCastException.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The title of the dialog shown last. */
    static CharSequence dialogTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle();
    }

    static void press(int button) {
        // Clicks the button of the latest dialog, then idles the main looper so work posted by its
        // listener has run before the caller asserts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity the screen started, as the system would resolve it. */
    static Intent next(Activity activity) {
        // Robolectric keeps started intents in a queue; each call removes the oldest, so
        // successive calls see them in start order, and null comes back when none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Installs an app of the host with a launcher activity. */
    static void install(String pkg) throws Exception {
        // The activity name only needs to be unique within the package; it is the component the
        // launcher filter attaches to.
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // The activity must exist before an intent filter can be attached to it; after this the
        // package resolves a launch intent like an installed app.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    static AlertDialog dialog() {
        // The cast assumes the latest dialog is an AlertDialog.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private Screens() {
    }
}
