/*
 * Turns media key events into start requests for PlaybackService, either from the system media
 * button broadcast through onReceive or from callers of handleKeyEvent. A static enabled flag
 * gates all handling; it is read once from the service settings and cached until
 * resetMediaButtonCache. Play, pause and play-pause presses share one static timestamp for
 * debouncing, while next, previous and stop pass through without it.
 */
package com.gt.android.BTServiceS8;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;

public class MediaButtonReceiver extends BroadcastReceiver {

    /**
     * Three states: -1 means not read yet, 1 means enabled and 0 means disabled.
     */
    private static int mediaButtonCache = -1;
    /**
     * Uptime in milliseconds of the last accepted play, pause or play-pause press; all three keys
     * share it.
     */
    public static long lastPressTime = 0;

    public static void resetMediaButtonCache(Context context) {
        mediaButtonCache = -1;
    }

    private static void sendPlaybackAction(Context context, String action) {
        if (action == null)
            return;

        Intent intent = new Intent(context, PlaybackService.class).setAction(action).putExtra("extra_early_notification",
                true);
        // From Android O, starting this service needs startForegroundService, and the service must
        // then call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static boolean handleKeyEvent(Context context, KeyEvent event) {
        // Returning false leaves the event unclaimed, so onReceive does not abort the broadcast.
        if (event == null || !isMediaButtonEnabled(context))
            return false;

        String action = null;
        int eventAction = event.getAction();
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                if (eventAction == KeyEvent.ACTION_DOWN) {
                    long currentTime = SystemClock.uptimeMillis();
                    // A press less than 1000 ms after the last accepted one is swallowed without
                    // moving the timestamp. Accepted at 5000, a press at 5600 is dropped, and one
                    // at 6100 is accepted because 6100 - 5000 = 1100.
                    if (currentTime - lastPressTime < 1000) {
                        return true;
                    } else {
                        lastPressTime = currentTime;
                        Log.d("BTR", "BTR playpause1");
                    }
                    action = "com.gt.android.BTServiceS8.action.TOGGLE_PLAYBACK";
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (eventAction == KeyEvent.ACTION_DOWN) {
                    long currentTime = SystemClock.uptimeMillis();
                    if (currentTime - lastPressTime < 1000) {
                        return true;
                    } else {
                        lastPressTime = currentTime;
                        Log.d("BTR", "BTR play");
                    }
                    action = "com.gt.android.BTServiceS8.action.PLAY";
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (eventAction == KeyEvent.ACTION_DOWN) {
                    long currentTime = SystemClock.uptimeMillis();
                    if (currentTime - lastPressTime < 1000) {
                        return true;
                    } else {
                        lastPressTime = currentTime;
                        Log.d("BTR", "BTR pause");
                    }
                    action = "com.gt.android.BTServiceS8.action.PAUSE";
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                if (eventAction == KeyEvent.ACTION_DOWN)
                    action = "com.gt.android.BTServiceS8.action.NEXT_SONG_AUTOPLAY";
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                if (eventAction == KeyEvent.ACTION_DOWN)
                    action = "com.gt.android.BTServiceS8.action.PREVIOUS_SONG_AUTOPLAY";
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                if (eventAction == KeyEvent.ACTION_DOWN)
                    action = "com.gt.android.BTServiceS8.action.STOP";
                break;
            // Other keys are not claimed, so other receivers still get them.
            default:
                return false;
        }

        // Key-up events leave action null, so sendPlaybackAction does nothing, yet true is still
        // returned and the event counts as handled.
        sendPlaybackAction(context, action);
        return true;
    }

    public static boolean isMediaButtonEnabled(Context context) {
        if (mediaButtonCache == -1) {
            // The setting counts as enabled when it is missing.
            mediaButtonCache = PlaybackService.getSettings(context).getBoolean("media_button", true) ? 1 : 0;
        }
        return mediaButtonCache == 1;

    }

    public MediaButtonReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // Aborting is done only for ordered broadcasts, and it keeps lower-priority receivers
            // from getting a key this class handled.
            if (handleKeyEvent(context, event) && isOrderedBroadcast()) {
                abortBroadcast();
            }
        }
    }

}
