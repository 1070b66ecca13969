/*
 * main runs Launch through JUnitCore so that RobolectricTestRunner builds the Android sandbox with
 * the PhoneAudio shadows; it prints any failure traces and exits 0 only when the run succeeded. In
 * start the order matters: permissions are granted and the headset, media store, lyrics and
 * app-info servers are set up before LoadingActivity starts. The main looper is then idled so
 * LoadingActivity can start the next activity, whose Intent is handed to MainActivity.
 * Headset.reset runs only when every earlier step succeeded.
 */
package com.gt.android.BTServiceS8.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gt.android.BTServiceS8.LoadingActivity;
import com.gt.android.BTServiceS8.MainActivity;
import com.gt.android.BTServiceS8.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app the way its host does, under Robolectric: a stand-in "GBH-S880" headset paired and
 * connected (Headset), the app-info server, the phone's TTS engine and audio output (PhoneAudio),
 * LoadingActivity with its runtime permissions granted, through to
 * MainActivity; prints what the main screen shows and saves a PNG of it as target/main-screen.png.
 * It plays the host's part; it is not a test.
 */
public class StartApp {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Launch.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = {PhoneAudio.TtsEngine.class, PhoneAudio.OutputMix.class})
    public static class Launch {

        @Test
        public void start() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS);
            shadowOf(app).grantPermissions(info.requestedPermissions);
            Headset headset = Headset.connect("GBH-S880");
            MediaStoreHost.install(app);
            LyricsServer.install();
            // the store lists the installed version
            AppInfoServer.start();
            AppInfoServer.publish(app.getPackageName(), info.versionName);

            Robolectric.buildActivity(LoadingActivity.class).setup();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            Intent next = shadowOf(app).getNextStartedActivity();
            Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            // the screen checks the headset's profiles 1.5 s after it resumes
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            View battery = main.findViewById(R.id.icn_bat_main);
            String level = main.getString(R.string.accessibility_bat, headset.get("BAT"));
            Headset.await(() -> battery.getVisibility() == View.VISIBLE
                && level.equals(battery.getContentDescription()));

            View root = main.getWindow().getDecorView();
            System.out.println("== " + main.getClass().getSimpleName() + " shows:");
            print(root);
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/main-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== screenshot: " + png.getAbsolutePath());
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                if (item.throwable != null) {
                    System.out.println("== logged exception (" + item.tag + "): " + item.throwable);
                }
            }
            Headset.reset();
        }

        private static void print(View view) {
            if (view.getVisibility() != View.VISIBLE) return;
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("  " + ((TextView) view).getText());
            } else if (view.getContentDescription() != null) {
                System.out.println("  [" + view.getContentDescription() + "]");
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
            }
        }
    }
}
