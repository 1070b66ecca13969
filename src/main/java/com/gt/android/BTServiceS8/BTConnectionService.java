package com.gt.android.BTServiceS8;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.util.ArrayDeque;

/**
 * Serial link to the headset. Started with "btaddress" (the headset to use) and/or "command" (a
 * framed "BEGINTYPE:...BODY:END" string); commands are kept in the order they arrive.
 */
public class BTConnectionService extends Service {

    private String address;
    private final ArrayDeque<String> pendingCommands = new ArrayDeque<String>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundNotification();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getStringExtra("btaddress") != null) {
            address = intent.getStringExtra("btaddress");
        }
        if (address == null) {
            address = ((MyApplication) getApplicationContext()).getConnectedAddress();
        }
        if (address == null) {
            address = getSharedPreferences("SYS_Pref", 0).getString("preference_sys_latest_address", null);
        }
        if (intent != null && intent.getStringExtra("command") != null) {
            pendingCommands.add(intent.getStringExtra("command"));
        }
        return START_STICKY;
    }

    private void startForegroundNotification() {
        NotificationChannel channel = new NotificationChannel("com.gt.android.BTServiceS8", getString(R.string.notification), NotificationManager.IMPORTANCE_NONE);
        channel.setLightColor(Color.BLUE);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "com.gt.android.BTServiceS8");
        builder.setOngoing(true);
        builder.setSmallIcon(R.drawable.baseline_bluetooth_black_18dp);
        builder.setContentTitle(getString(R.string.app_name));
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        builder.setCategory("service");
        builder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(getApplicationContext(), MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));

        // Id 1 keeps the link's notification apart from the short-lived services, which use id 2.
        startForeground(1, builder.build());
    }
}
