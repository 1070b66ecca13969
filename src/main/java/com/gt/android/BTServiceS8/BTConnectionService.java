/*
 * Keeps one RFCOMM socket to the headset and moves framed text both ways. onStartCommand builds
 * the frames and queues them on the single writer thread. On first need, connect opens the socket
 * on that thread and starts a reader thread. read cuts the incoming stream at each "BODY:END" and
 * posts every frame to the main thread, where onReply turns it into SYS_Pref or Pedometer_Pref
 * entries, broadcasts or started services. The volatile socket field is shared by all three
 * threads, and onDestroy clears it before closing so the reader can tell a deliberate close from a
 * lost link.
 */
package com.gt.android.BTServiceS8;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.gt.android.BTServiceS8.appwidget.BTServiceWidgetProvider;
import com.gt.android.BTServiceS8.pedometer.PedometerUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import audio.eq.parametric.model.bank.EqBank;

/**
 * Serial (SPP) link to the headset. Started with "btaddress" (the headset to use) and/or "command"
 * (a framed "BEGINTYPE:...BODY:END" string); commands are written in the order they arrive,
 * connecting first. With no extras it only makes sure the link is up. The headset answers in the
 * same frame, e.g. "BEGINTYPE:SYSNAME:GBAT:4BODY:END", and raises its own events the same way
 * (FIND, TIME, CALL:normal:number, HOTC, RREC, RMSG, POFF); each becomes the preference, broadcast or service
 * the screens wait for.
 */
public class BTConnectionService extends Service {

    /**
     * The standard Serial Port Profile UUID, used to find the headset's SPP service record.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // One thread connects and writes, so commands keep their order; the reader has its own thread.
    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    /**
     * Main-looper handler: preference updates for the link, broadcasts and onReply all run on the
     * main thread, never on the writer or reader threads.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null while no link is up. The writer thread sets it in connect, the reader clears it when
     * the link drops, and onDestroy clears it on shutdown; volatile so each thread sees the latest
     * socket.
     */
    private volatile BluetoothSocket socket;
    private SharedPreferences sysPref;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Opened here because connect, the reader and onReply all write to these preferences.
        sysPref = getSharedPreferences("SYS_Pref", MODE_PRIVATE);
        // From Android O, a started service has to go to the foreground soon after it starts, so
        // the notification is posted at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundNotification();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes from the system restarting this sticky service; the address then
        // falls back as for a start without extras.
        String address = intent == null ? null : intent.getStringExtra("btaddress");
        if (address == null) {
            // Fallback order: the extra, then the address MyApplication reports as connected, then
            // the last address connect saved. All three may be null, and connect then only returns
            // an already open socket, if there is one.
            address = ((MyApplication) getApplicationContext()).getConnectedAddress();
        }
        if (address == null) {
            address = sysPref.getString("preference_sys_latest_address", null);
        }
        // Built on the calling thread so the writer task only sends; an empty list still makes the
        // task connect.
        final List<String> frames = new ArrayList<String>();
        if (intent != null && intent.getStringExtra("command") != null) {
            frames.add(intent.getStringExtra("command"));
            // Bank 0 is the premium preset handed over through MyApplication.setPremiumBank.
            EqBank bank = ((MyApplication) getApplicationContext()).getPremiumBank();
            // Selecting bank 0 is followed by the premium bank's five bands. Band 1 at 1000 Hz,
            // -4.5 dB and Q 0.7 adds "BEGINTYPE:SYSNAME:SFNG:1:1000:-45BODY:END" and
            // "BEGINTYPE:SYSNAME:SQLT:1:70BODY:END". getBand throws unless the bank has at least
            // five bands.
            if (bank != null && intent.getStringExtra("command").equals("BEGINTYPE:SYSNAME:SBNK:0BODY:END")) {
                for (int i = 1; i <= 5; i++) {
                    frames.add("BEGINTYPE:SYSNAME:SFNG:" + i + ":" + bank.getBand(i).getFrequency().getRawValue()
                            + ":" + bank.getBand(i).getGain().getRawValue() + "BODY:END");
                    frames.add("BEGINTYPE:SYSNAME:SQLT:" + i + ":" + bank.getBand(i).getQ().getRawValue() + "BODY:END");
                }
            }
        }
        final String target = address;
        // Each start queues one task, and the single-thread executor runs the tasks in arrival
        // order, so a later command never overtakes an earlier one or its band frames.
        writer.execute(new Runnable() {
            public void run() {
                BluetoothSocket s = connect(target);
                if (s == null) {
                    return; // the headset can't be reached: the command is dropped
                }
                try {
                    for (String frame : frames) {
                        // An IOException on any frame stops the rest of this start's frames.
                        s.getOutputStream().write(frame.getBytes("US-ASCII"));
                    }
                } catch (IOException e) {
                    // the reader notices the lost link
                }
            }
        });
        // START_STICKY lets the system recreate the service after it is killed, with a null
        // intent, so the link is brought back without a caller.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // shutdownNow drops the queued writes. The field is cleared before the socket is closed,
        // so the reader, whose read then fails, sees socket != s and skips the disconnect updates.
        writer.shutdownNow();
        BluetoothSocket s = socket;
        socket = null;
        try {
            if (s != null) {
                s.close();
            }
        } catch (IOException e) {
        }
        super.onDestroy();
    }

    /** Runs on the writer thread; returns the open socket, or null if the headset can't be reached. */
    private BluetoothSocket connect(final String target) {
        // While a link is up, the existing socket is returned whatever target is, so a different
        // address only takes effect after the link drops. With no link and no target, this returns
        // null.
        if (socket != null || target == null) {
            return socket;
        }
        final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(target);
        final BluetoothSocket s;
        try {
            s = device.createRfcommSocketToServiceRecord(SPP_UUID);
            // Blocks the writer thread until the link is up or has failed, so queued commands wait
            // meanwhile.
            s.connect();
        } catch (IOException e) {
            // A failed connect leaves socket null, so the next start tries again.
            return null;
        }
        // Set before the reader starts and before the main-thread update, so later writes reuse
        // this socket.
        socket = s;
        final String name = device.getName();
        handler.post(new Runnable() {
            public void run() {
                // commit writes synchronously on the main thread. preference_sys_latest_address is
                // the last fallback onStartCommand uses next time.
                sysPref.edit().putBoolean("preference_sys_connected", true)
                        .putString("preference_sys_latest_device", name)
                        .putString("preference_sys_latest_address", target).commit();
                sendBroadcast(new Intent("com.gt.android.BTServiceS8.Connected"));
            }
        });
        // Each successful connect starts exactly one reader, tied to its own socket.
        new Thread(new Runnable() {
            public void run() {
                read(s);
            }
        }).start();
        return s;
    }

    /** Reader thread: hands each reply frame to the main thread until the link drops. */
    private void read(BluetoothSocket s) {
        // Holds text that has been received but not yet closed by "BODY:END", so a frame split
        // over reads is joined: "BEGINTYPE:SYSNAME:GB" followed by "AT:4BODY:END" yields one
        // frame.
        StringBuilder buffer = new StringBuilder();
        byte[] bytes = new byte[256];
        try {
            InputStream in = s.getInputStream();
            int n;
            // Ends when read returns -1 at end of stream, or throws when the link drops or the
            // socket is closed.
            while ((n = in.read(bytes)) > 0) {
                buffer.append(new String(bytes, 0, n, "US-ASCII"));
                int end;
                // Several frames from one read are cut off one after another; each frame is the
                // text before the marker.
                while ((end = buffer.indexOf("BODY:END")) >= 0) {
                    final String frame = buffer.substring(0, end);
                    // 8 is the length of "BODY:END", which is removed along with the frame.
                    buffer.delete(0, end + 8);
                    handler.post(new Runnable() {
                        public void run() {
                            onReply(frame);
                        }
                    });
                }
            }
        } catch (IOException e) {
        }
        if (socket != s) {
            return; // closed on purpose (onDestroy)
        }
        // Clearing the field lets the next onStartCommand connect anew.
        socket = null;
        try {
            s.close();
        } catch (IOException e) {
        }
        handler.post(new Runnable() {
            public void run() {
                sysPref.edit().putBoolean("preference_sys_connected", false).commit();
                // Sends -1 in the battery extra, where a GBAT reply sends the level.
                sendBroadcast(new Intent(BTConnectionService.this, BTServiceWidgetProvider.class)
                        .setAction("com.gt.android.BTServiceS8.appwidget.BATTERY_RECEIVED").putExtra(Intent.EXTRA_TEXT, -1));
            }
        });
    }

    /** A reply or event, e.g. "BEGINTYPE:SYSNAME:GBAT:4" (the frame without "BODY:END"). */
    private void onReply(String frame) {
        // Takes everything after the first "NAME:" and splits it at ':'.
        // "BEGINTYPE:SYSNAME:GBAT:4" gives ["GBAT", "4"], so reply[0] picks the case and the rest
        // are its fields.
        String[] reply = frame.substring(frame.indexOf("NAME:") + 5).split(":");
        SharedPreferences.Editor editor = sysPref.edit();
        SharedPreferences.Editor pedometer = getSharedPreferences("Pedometer_Pref", MODE_PRIVATE).edit();
        // Pedometer frames carry PMTNAME where the others carry SYSNAME; any such frame marks the
        // pedometer as connected.
        if (frame.contains("PMTNAME:")) {
            pedometer.putBoolean("preference_pedometer_connect_state", true);
        }
        switch (reply[0]) {
            case "GBAT":
                editor.putInt("preference_sys_bat", Integer.parseInt(reply[1]));
                sendBroadcast(new Intent(this, BTServiceWidgetProvider.class)
                        .setAction("com.gt.android.BTServiceS8.appwidget.BATTERY_RECEIVED").putExtra(Intent.EXTRA_TEXT, Integer.parseInt(reply[1])));
                break;
            case "GVOL":
                editor.putInt("preference_sys_volume", Integer.parseInt(reply[1]));
                break;
            case "GDAT":
                editor.putString("preference_sys_firmwareVersion", reply[1]).commit();
                editor.putBoolean("preference_sys_needupdate", DeviceModels.isFirmwareUpdateNeeded(this));
                break;
            case "GMAE":
                editor.putInt("preference_sys_vibration", Integer.parseInt(reply[1]));
                editor.putInt("preference_sys_vibration_level", Integer.parseInt(reply[2]));
                editor.putInt("preference_sys_mic", Integer.parseInt(reply[3]));
                break;
            case "GEQM":
                editor.putInt("preference_sys_firmwareEqMode", Integer.parseInt(reply[1]));
                break;
            case "GSPK":
                editor.putBoolean("preference_sys_speakermode", reply[1].equals("1"));
                break;
            case "GB3D":
                editor.putBoolean("preference_sys_bassenhance", reply[1].equals("1"));
                editor.putBoolean("preference_sys_3dsurround", reply[2].equals("1"));
                break;
            case "GMCX":
                // the same command asks the Flex Wave for bone conduction and others for the MMCX cable
                editor.putBoolean(DeviceModels.isFlexWave(sysPref.getString("preference_sys_latest_device", ""))
                        ? "preference_bone_conduction" : "preference_mmcx_use_other", reply[1].equals("1"));
                break;
            case "G_EQ":
                // Takes the last field, so the value is found however many fields come before it.
                editor.putInt("preference_a2dp_eq", Integer.parseInt(reply[reply.length - 1]));
                break;
            case "GINI":
                editor.putBoolean("preference_lowbat_alert_onoff", reply[1].equals("1"));
                editor.putBoolean("preference_channel_swap_onoff", reply[2].equals("1"));
                editor.putBoolean("preference_auto_voice_recognition", reply[3].equals("1"));
                break;
            case "GPTT":
                editor.putBoolean("preference_sys_pushtotalk", reply[1].equals("1"));
                break;
            case "GCNT":
                pedometer.putInt("preference_pedometer_cnt", Integer.parseInt(reply[1]));
                // the day the count was saved; the first count of each hour becomes its record
                pedometer.putString("preference_pedometer_last_saved_time", PedometerUtil.getCurrentDate()).commit();
                PedometerUtil.insertHourlyRecord(this);
                break;
            case "GSTA":
                pedometer.putString("preference_pedometer_status", reply[1].equals("1") ? "start" : "stop");
                break;
            case "RSET":
                PedometerUtil.resetPending = false;
                break;
            case "FIND":
                startService(new Intent(this, FindPhoneSoundService.class));
                break;
            case "TIME":
                startService(new Intent(this, TimeTTSService.class));
                break;
            case "CALL":
                // CallStateListener restores the ringer and stops the announcement once the call is
                // answered or over, but only while a saved mode is stored.
                String number = reply.length > 2 ? reply[2] : null;
                // "CALL:1" alone has no reply[2], so a null number is stored and passed on. The
                // ringer mode is read now, before CallerTTSService starts.
                editor.putInt("preference_caller_saved_mode", ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getRingerMode());
                editor.putBoolean("preference_caller_running", true);
                editor.putString("preference_caller_number", number);
                editor.commit();
                startService(new Intent(this, CallerTTSService.class).putExtra("number", number).putExtra("normal", reply[1].equals("1")));
                break;
            case "HOTC":
                // hot call: the phone names the stored contact, then dials it
                startService(new Intent(this, CalleeTTSService.class).putExtra("number", sysPref.getString("preference_hotcall_number", "")));
                break;
            case "RREC":
                sendBroadcast(new Intent("com.gt.android.BTServiceS8.tts_recording"));
                break;
            case "RMSG":
                // manual read-out: the headset's button asks for the last message
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.gt.android.BTServiceS8.TTS.READ"));
                break;
            case "POFF":
                editor.putLong("preference_sys_poweroff_time", System.currentTimeMillis());
                break;
        }
        // Both editors are committed once at the end, whichever case ran.
        editor.commit();
        pedometer.commit();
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
        // Tapping the notification opens MainActivity.
        builder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(getApplicationContext(), MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));

        // Id 1 keeps the link's notification apart from the short-lived services, which use id 2.
        startForeground(1, builder.build());
    }
}
