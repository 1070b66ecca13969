/*
 * Plays a ringtone on the alarm stream at full volume so the phone can be found. onCreate picks
 * the sound and raises the alarm volume, remembering the old level. Each onStartCommand toggles:
 * when nothing plays it starts the ringtone and opens StopFindPhoneActivity; when it already plays
 * it stops the service and broadcasts a finish action. onDestroy writes the saved volume back and
 * stops the ringtone.
 */
package com.gt.android.BTServiceS8;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class FindPhoneSoundService extends Service {
    public String tag = FindPhoneSoundService.class.getSimpleName();
    /**
     * Chosen once in onCreate; onStartCommand uses isPlaying as its toggle state and onDestroy
     * stops it.
     */
    private Ringtone ringtone;
    AudioManager audioManager;
    /**
     * Alarm-stream level read in onCreate before it is raised; onDestroy restores it.
     */
    private int savedVolume;

    /**
     * On API 26 and later, posts an ongoing notification on a channel created with IMPORTANCE_NONE
     * and calls startForeground with id 2; tapping it opens MainActivity.
     */
    private void startForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.notification);
            int importance = NotificationManager.IMPORTANCE_NONE;
            NotificationChannel channel = new NotificationChannel("com.gt.android.BTServiceS8", name, importance);
            channel.setLightColor(Color.BLUE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this,"com.gt.android.BTServiceS8");
            builder.setOngoing(true);
            builder.setSmallIcon(R.drawable.ic_launcher);
            builder.setContentTitle(getString(R.string.app_name));
            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            builder.setCategory("service");

            Intent startIntent = new Intent(getApplicationContext(), MainActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, startIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            builder.setContentIntent(pendingIntent);

            startForeground(2, builder.build());
        }
    }

    /**
     * Walks the ringtone list from the first row and returns the first non-null URI; returns null
     * for a null or empty cursor, which onCreate then passes to getRingtone.
     */
    public Uri findAnyRingtoneUri() {
        RingtoneManager rm = new RingtoneManager(this);
        rm.setType(RingtoneManager.TYPE_RINGTONE);
        Cursor cursor = rm.getCursor();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
                cursor.getString(RingtoneManager.URI_COLUMN_INDEX);
                Uri uri = rm.getRingtoneUri(cursor.getPosition());
                if (uri != null) {
                    return uri;
                }
            } while (cursor.moveToNext());
        }
        return null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fallback order: the default ringtone, then the first ringtone on the device, then the
        // default notification sound if neither gave a Ringtone.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(this,
                RingtoneManager.TYPE_RINGTONE);
        if (uri == null) {
            uri = findAnyRingtoneUri();
        }
        ringtone = RingtoneManager.getRingtone(this, uri);

        if (ringtone == null) {
            Uri alert = RingtoneManager
                    .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            ringtone = RingtoneManager.getRingtone(this, alert);
        }

        // Playing on STREAM_ALARM makes the alarm volume raised below the one that sets loudness.
        ringtone.setStreamType(AudioManager.STREAM_ALARM);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Must be read before setStreamVolume below, or the maximum would be saved and onDestroy
        // could not restore the user's level.
        savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        int maxvolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);

        if(DebugConfig.DEBUG) Log.d(tag, " requestAudioFocus MAXvOLUME: " + maxvolume);

        if(DebugConfig.DEBUG) Log.d(tag, "onCreate");
        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, maxvolume, 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundNotification();
        }
    }

    @Override
    public void onDestroy() {
        if(DebugConfig.DEBUG) Log.d(tag, " set Prev vOLUME: " + savedVolume);
        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, savedVolume, 0);
        ringtone.stop();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start while the sound plays stops the service, whose onDestroy silences the ringtone
        // and restores the volume.
        if(ringtone.isPlaying()){
            this.stopSelf();
            Intent broadcastIntent = new Intent("com.gt.android.BTService.FINISH_STOPFINDPHONE_ACTIVITY");
            sendBroadcast(broadcastIntent);
        }else{
            // First start: begin the sound, then open StopFindPhoneActivity, kept out of history
            // and the recents list.
            ringtone.play();
            Intent fullScreenIntent = new Intent(this, StopFindPhoneActivity.class);
            fullScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            fullScreenIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(this, 0,
                    fullScreenIntent, PendingIntent.FLAG_ONE_SHOT);

            try {
                // If send fails the stack trace is printed and the ringtone keeps playing.
                fullScreenPendingIntent.send();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return super.onStartCommand(intent, flags, startId);
    }
}
