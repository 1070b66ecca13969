/*
 * Application object that tracks which supported headset is connected and holds the premium EQ
 * bank in memory. On start it registers for connection changes for the life of the process,
 * publishes the player's launcher shortcuts on Android 7.1 and later, and asks the headset and
 * A2DP profiles for devices that were already connected. The connected address is then kept up to
 * date by onConnectionStateChanged; only names DeviceModels.isLegacyCompatModel accepts are
 * tracked.
 */
package com.gt.android.BTServiceS8;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import audio.eq.parametric.model.bank.EqBank;

/**
 * Keeps the address of the connected supported headset, which every command sent through
 * BTServiceReceiver needs, and the premium EQ bank handed over before "SBNK:0" is sent.
 */
public class MyApplication extends Application implements ConnectionReceiver.ConnectionListener {

    /**
     * Written by both the profile listener and onConnectionStateChanged; cleared only when the
     * device that disconnects is this one.
     */
    private String connectedAddress;
    private EqBank premiumBank;

    @Override
    public void onCreate() {
        super.onCreate();
        // The receiver is never unregistered, so it lives as long as the application process.
        registerReceiver(new ConnectionReceiver(this), new IntentFilter(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED));

        // The player's launcher shortcuts: ShortcutPseudoActivity hands each action to PlaybackService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            // Each action doubles as the shortcut id and the action the shortcut's intent carries;
            // the three arrays are matched by index, so they must stay the same length and order.
            String[] actions = {"com.gt.android.BTServiceS8.action.TOGGLE_PLAYBACK", "com.gt.android.BTServiceS8.action.NEXT_SONG",
                    "com.gt.android.BTServiceS8.action.PREVIOUS_SONG", "com.gt.android.BTServiceS8.CYCLE_SHUFFLE", "com.gt.android.BTServiceS8.CYCLE_REPEAT"};
            int[] labels = {R.string.main_play_pause, R.string.main_next, R.string.main_previous, R.string.main_shuffle, R.string.main_repeat};
            int[] icons = {R.drawable.img_music_playpause, R.drawable.main_btn_next, R.drawable.main_btn_previous, R.drawable.main_btn_shuffle, R.drawable.main_btn_repeat};
            List<ShortcutInfo> shortcuts = new ArrayList<ShortcutInfo>();
            for (int i = 0; i < actions.length; i++) {
                shortcuts.add(new ShortcutInfo.Builder(this, actions[i]).setShortLabel(getString(labels[i]))
                        .setIcon(Icon.createWithResource(this, icons[i])).setIntent(ShortcutPseudoActivity.createIntent(this, actions[i])).build());
            }
            // setDynamicShortcuts replaces the whole set, so launching again leaves the same five
            // shortcuts rather than adding copies.
            getSystemService(ShortcutManager.class).setDynamicShortcuts(shortcuts);
        }

        // A headset connected before the app started sends no state change, so ask the profiles.
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter or the BLUETOOTH permission the profiles are not queried, and the
        // address stays null until a connection change arrives.
        if (adapter == null || android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                // If several supported headsets are connected, the last one listed wins.
                for (BluetoothDevice device : proxy.getConnectedDevices()) {
                    if (DeviceModels.isLegacyCompatModel(device.getName())) {
                        connectedAddress = device.getAddress();
                    }
                }
                // The proxy is closed once the connected devices are read; it is only needed for
                // this one look.
                adapter.closeProfileProxy(profile, proxy);
            }

            public void onServiceDisconnected(int profile) {
            }
        };
        // The same listener serves both profiles, so a headset connected on both is found twice
        // and sets the same address.
        adapter.getProfileProxy(this, profileListener, BluetoothProfile.HEADSET);
        adapter.getProfileProxy(this, profileListener, BluetoothProfile.A2DP);
    }

    @Override
    public void onConnectionStateChanged(BluetoothDevice device, int newState) {
        if (newState == BluetoothAdapter.STATE_CONNECTED && DeviceModels.isLegacyCompatModel(device.getName())) {
            connectedAddress = device.getAddress();
        } else if (newState == BluetoothAdapter.STATE_DISCONNECTED && device.getAddress().equals(connectedAddress)) {
            connectedAddress = null;
        }
    }

    /**
     * The MAC address of the connected supported headset, or null when none is connected.
     */
    public String getConnectedAddress() {
        return connectedAddress;
    }

    public void setPremiumBank(EqBank bank) {
        premiumBank = bank;
    }

    /**
     * The premium preset BTConnectionService uploads when bank 0 is selected ("SBNK:0").
     */
    public EqBank getPremiumBank() {
        return premiumBank;
    }
}
