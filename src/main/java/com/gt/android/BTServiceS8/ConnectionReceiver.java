/*
 * Handles Bluetooth connection-state broadcasts. Every broadcast is re-announced as a state
 * notice. Named devices that are not legacy-compatible models are ignored from then on. When a
 * link drops, it clears the widget's battery reading and may show the missing-headset notice. It
 * also marks the pedometer as disconnected. The change is finally forwarded to the optional
 * ConnectionListener.
 */
package com.gt.android.BTServiceS8;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.gt.android.BTServiceS8.appwidget.BTServiceWidgetProvider;
import com.gt.android.BTServiceS8.pedometer.PedometerUtil;

import java.util.Date;

public class ConnectionReceiver extends BroadcastReceiver {
    /**
     * May be null, in which case the final callback is skipped and only the broadcast side effects
     * run.
     */
    private final ConnectionListener listener;

    public interface ConnectionListener {
        void onConnectionStateChanged(BluetoothDevice device, int newState);
    }

    public ConnectionReceiver(ConnectionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // A missing state extra counts as disconnected, and a missing previous state reads as -1,
        // which never matches STATE_CONNECTED.
        int newState = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_DISCONNECTED);
        BluetoothDevice device = ( BluetoothDevice )intent.getParcelableExtra( BluetoothDevice.EXTRA_DEVICE);
        int prevState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_CONNECTION_STATE, -1);
        // Sent before any filtering, so the notice goes out for every device, including those
        // rejected just below.
        context.sendBroadcast(new Intent("com.gt.android.BTServiceS8.btstate"));

        if (device != null && device.getName()!=null)
            Log.v("BTConnectionReceiver", "BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED,  STATE : " + newState + " previousState : " + prevState + " device : " + device.getName());
        else
            Log.v("BTConnectionReceiver", "BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED,  STATE : " + newState+ " previousState : "+prevState + " device : null");

        // Only handle unknown devices or supported models
        if (device != null && device.getName() != null && !DeviceModels.isLegacyCompatModel(device.getName())) {
            // A device that has a name but is not a legacy model stops here; a null device or a
            // device with no name falls through.
            return;
        }

        if(newState==BluetoothAdapter.STATE_DISCONNECTED) {
            SharedPreferences settings = context.getSharedPreferences("SYS_Pref", Context.MODE_PRIVATE);

            // update widget
            Intent updateintent = new Intent(context, BTServiceWidgetProvider.class);
            updateintent.setAction("com.gt.android.BTServiceS8.appwidget.BATTERY_RECEIVED");
            // -1 goes out in place of a battery level, so the widget shows no reading after the
            // disconnect.
            updateintent.putExtra(Intent.EXTRA_TEXT, -1);

            context.sendBroadcast(updateintent);

            // The warning applies only when an established link drops.
            if (prevState == BluetoothAdapter.STATE_CONNECTED) {
                // Off unless the user has turned the setting on, because the default is false.
                if (settings.getBoolean("preference_defence_missing_headset_onoff", false)) {
                    long poweroftime = settings.getLong("preference_sys_poweroff_time", 0);
                    long nowtime = (new Date()).getTime();

                    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                    // All four checks must hold. The device must be a legacy model, Bluetooth must
                    // still be on, more than 10000 ms must have passed since the stored power-off
                    // time, and no call may be ringing or active.
                    if (device != null && DeviceModels.isLegacyCompatModel(device.getName())
                            && adapter.getState() == BluetoothAdapter.STATE_ON
                            && (nowtime - poweroftime) > 10000
                            && ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                                    .getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                        Intent startActivity =
                                new Intent(context, NoticeDefenceMissingActivity.class);
                        startActivity.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        startActivity.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        // FLAG_ONE_SHOT lets this PendingIntent fire once; a failure to send is
                        // only printed and does not stop the pedometer reset below.
                        PendingIntent pendingIntent = PendingIntent
                                .getActivity(context, 0, startActivity,
                                        PendingIntent.FLAG_ONE_SHOT);

                        try {
                            pendingIntent.send();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            SharedPreferences pedometerPrefs = context.getSharedPreferences("Pedometer_Pref", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pedometerPrefs.edit();
            editor.putBoolean("preference_pedometer_connect_state", false);
            // commit writes the flag synchronously, so anything reading it right after this
            // broadcast already sees false.
            editor.commit();
            PedometerUtil.resetPending = false;
            PedometerUtil.logMessage("BTConnectionReceiver","PDM Disconnected !!!!, PREFERENCE_PEDOMETER_CONNECT_STATE = FALSE");
        }

        // Any non-null device with a non-negative state is forwarded, including states other than
        // a disconnect.
        if (listener != null && device!= null && newState>-1) {
            listener.onConnectionStateChanged(device, newState);
        }
    }
}
