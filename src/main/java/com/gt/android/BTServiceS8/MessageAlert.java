/*
 * Plays the default notification sound and vibrates briefly for an incoming message. The one
 * ringtone being played is kept in a static field so that stop can end it from anywhere; start
 * calls stop first, so a new message cuts off the previous sound rather than layering over it.
 */
package com.gt.android.BTServiceS8;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Vibrator;

/**
 * Alert for an incoming message: the default notification sound and a short vibration.
 */
public class MessageAlert {
    private static Ringtone ringtone;

    public static void start(Context context) {
        stop();
        ringtone = RingtoneManager.getRingtone(context,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        // A device with no default notification sound gives null, and then only the vibration
        // happens.
        if (ringtone != null)
            ringtone.play();
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null)
            vibrator.vibrate(300);
    }

    public static void stop() {
        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }
    }
}
