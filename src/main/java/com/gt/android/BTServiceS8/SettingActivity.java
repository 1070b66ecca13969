/*
 * Settings screen that shows the headset options stored in the "SYS_Pref" preferences file and
 * sends each change to the device as a short text command through BTServiceReceiver.sendCommand.
 * onCreate loads the stored values into three checkboxes and two pairs of exclusive options. It
 * hides rows that the latest stored model does not support and asks the device for its current
 * values. Between onStart and onStop, onSharedPreferenceChanged keeps the controls in step with
 * later writes. Any tap other than Back acts only when "preference_sys_connected" is true.
 * Otherwise the inner ProfileProxy class queries the HEADSET and A2DP proxies and chooses a dialog
 * that explains the missing link.
 */
package com.gt.android.BTServiceS8;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.Toast;

import java.util.List;

/**
 * The activity is its own listener for every click and for preference changes; the preference
 * listener is registered only while the activity is started.
 */
@SuppressLint("NewApi")
public class SettingActivity extends Activity implements View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener
{
    private SharedPreferences   prefs;
    private BluetoothAdapter    bluetoothAdapter;
    /**
     * Each dialog is built on first use and then kept and shown again, so it is created at most
     * once per activity instance.
     */
    private AlertDialog         pairingErrorDialog, sppNotWalkieDialog, sppInWalkieDialog;
    /**
     * Stays null below Honeycomb; onClick then shows the pairing error dialog instead of running
     * the profile check.
     */
    private ProfileProxy        profileProxy;
    private CheckBox            lowBatCheckBox, channelSwapCheckBox, autoSiriCheckBox;
    /**
     * The index order matters because stored booleans map to indices: in mmcxOptions, 0 is bundled
     * and 1 is other; in boneConductionOptions, 0 is bone and 1 is in-ear.
     */
    private CheckedTextView[]   mmcxOptions, boneConductionOptions;
    private AlertDialog         channelSwapDialog;
    
    /**
     * Set at the end of onCreate; onClick uses it to refuse channel swap changes while music is
     * playing.
     */
    AudioManager audioManager;

    /**
     * Shows the pairing error dialog. Its OK button starts a Bluetooth discovery
     * and opens the Android Bluetooth settings screen.
     */
    private void showPairingErrorDialog()
    {
        if (pairingErrorDialog != null)
            pairingErrorDialog.show();
        else
        {
            pairingErrorDialog = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.pairing_error_title))
                    .setMessage(getString(R.string.pairing_error_message))
                    .setPositiveButton(getString(android.R.string.ok), new AlertDialog.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // The discovery result is ignored, so the Bluetooth settings screen
                            // opens whether or not discovery started.
                            startBluetoothDiscovery();
                            Intent i = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                        }
                    }).show();
        }
    }

    /**
     * Shows the channel swap notice dialog.
     */
    private void showChannelSwapDialog()
    {
        if (channelSwapDialog != null)
            channelSwapDialog.show();
        else
        {
            channelSwapDialog = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.channelSwapMenuTitle))
                    .setMessage(getString(R.string.channelSwapPopupMsg))
                    .setPositiveButton(getString(android.R.string.ok), new AlertDialog.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                           dialog.dismiss();
                        }
                    }).show();
        }
    }
    
    /**
     * Shows the SPP error dialog for when walkie-talkie mode is off.
     */
    private void showSppNotWalkieDialog()
    {
        if (sppNotWalkieDialog != null)
            sppNotWalkieDialog.show();
        else
        {
            sppNotWalkieDialog = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.pairing_error_title))
                    .setMessage(getString(R.string.spp_dialog_not_walkietalkie))
                    .setPositiveButton(getString(android.R.string.ok), new AlertDialog.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    }).show();
        }
    }

    /**
     * Shows the SPP error dialog for when walkie-talkie mode is on.
     */
    private void showSppInWalkieDialog()
    {
        if (sppInWalkieDialog != null)
            sppInWalkieDialog.show();
        else
        {
            sppInWalkieDialog = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.pairing_error_title))
                    .setMessage(getString(R.string.spp_dialog_in_walkietalkie))
                    .setPositiveButton(getString(android.R.string.ok), new AlertDialog.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                           dialog.dismiss();
                        }
                    }).show();
        }
    }
    
    /**
     * Starts a Bluetooth discovery and returns the result.
     *
     * @return true if discovery started successfully, false if it did not
     */
    private boolean startBluetoothDiscovery()
    {
        BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
        if (ba == null)
        {
            // Bluetooth is not supported on this device
            return false;
        } else
        {
            // A disabled adapter returns false without trying; startDiscovery can also return
            // false by itself.
            if (ba.isEnabled())
                return ba.startDiscovery();
            else
                return false;
        }
    }

    /**
     * Checks the selected option and deselects the others.
     */
    void selectExclusiveOption(View selectedOption, CheckedTextView[] options)
    {
        // The cast relies on callers passing a CheckedTextView; every caller in this class passes
        // an element of the options array itself.
        CheckedTextView currentOption = (CheckedTextView) selectedOption;

        // Deselect all options.
        for (CheckedTextView option : options)
            option.setChecked(false);

        // Select the current option.
        currentOption.setChecked(true);
    }


    /**
     * Handles every clickable view on the screen. Back always finishes. Any other control is
     * applied only when "preference_sys_connected" is true. Otherwise the tap starts the profile
     * check, or shows the pairing error dialog when profileProxy is null.
     */
    public void onClick(View v)
    {
        int id = v.getId();
        if (id == R.id.btnBack)
        {
            finish();
        } else
        {
            if (prefs.getBoolean("preference_sys_connected", false) == false)
            {
                if (profileProxy != null)
                    profileProxy.connectProfiles();
                else
                {
                    showPairingErrorDialog();
                }
            } else
            {
                if (id == R.id.btn_reset)
                {
                    // Asks for confirmation. On yes, it sends "FRES" and then shows a notice that
                    // cannot be dismissed; the notice's OK returns to MainActivity with CLEAR_TOP,
                    // which removes the activities above it.
                    new AlertDialog.Builder(v.getContext()).setTitle(R.string.setting_factory_reset).setMessage(R.string.factory_reset_popup).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            Toast.makeText(SettingActivity.this, R.string.setting_factory_reset, Toast.LENGTH_SHORT).show();
                            new BTServiceReceiver().sendCommand(SettingActivity.this, "com.gt.android.BTServiceS8.MainMenu", "FRES");
                            new AlertDialog.Builder(SettingActivity.this).setTitle(R.string.setting_factory_reset).setMessage(R.string.factory_reset_after_ok).setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    Intent intent = new Intent(SettingActivity.this, MainActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                }
                            }).create().show();
                        }
                    }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.cancel();
                        }
                    }).create().show();
                } else if (id == R.id.checkbox_lowbat)
                {
                    // The value is committed synchronously and then read back, so the command
                    // matches what was stored: checked sends "SLBA:1" and unchecked sends
                    // "SLBA:0".
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("preference_lowbat_alert_onoff", lowBatCheckBox.isChecked());
                    editor.commit();
                    String s = "SLBA:" + (prefs.getBoolean("preference_lowbat_alert_onoff", false) ? 1 : 0);
                    new BTServiceReceiver().sendCommand(SettingActivity.this, "com.gt.android.BTServiceS8.MainMenu", s);
                    
                } else if (id == R.id.checkbox_swap)
                {
                    // The check runs before any write, so while playback is active neither the
                    // stored value nor the device changes.
                    if(audioManager.isMusicActive())
                    {
                        // Channel swap can't be changed during playback: revert the checkbox and explain.
                        channelSwapCheckBox.setChecked(prefs.getBoolean("preference_channel_swap_onoff", false));
                        showChannelSwapDialog();
                        
                    }
                    else
                    {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("preference_channel_swap_onoff", channelSwapCheckBox.isChecked());
                        editor.commit();
                        String s = "SSWP:" + (prefs.getBoolean("preference_channel_swap_onoff", false) ? 1 : 0);
                        new BTServiceReceiver().sendCommand(SettingActivity.this, "com.gt.android.BTServiceS8.MainMenu", s);
                    }
                    
                } else if (id == R.id.checkbox_autosiri)
                {
                    // Works like the low-battery row: checked sends "SAVR:1" and unchecked sends
                    // "SAVR:0".
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("preference_auto_voice_recognition", autoSiriCheckBox.isChecked());
                    editor.commit();
                    String s = "SAVR:" + (prefs.getBoolean("preference_auto_voice_recognition", false) ? 1 : 0);
                    new BTServiceReceiver().sendCommand(SettingActivity.this, "com.gt.android.BTServiceS8.MainMenu", s);
                    
                } else if (id == R.id.earphone_bundle || id == R.id.earphone_other)
                {
                    // The tapped option, the bundled or another earphone, is chosen.
                    boolean isUsingOther = id == R.id.earphone_other;
                    // Writing the key can also fire onSharedPreferenceChanged while the listener
                    // is registered; the explicit selectExclusiveOption call below updates the
                    // options either way.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("preference_mmcx_use_other", isUsingOther);
                    editor.commit();

                    selectExclusiveOption(isUsingOther ? mmcxOptions[1] : mmcxOptions[0], mmcxOptions);

                    // Example: a tap on earphone_other stores true and sends "SMCX:1"; a tap on
                    // earphone_bundle stores false and sends "SMCX:0".
                    String s = (prefs.getBoolean("preference_mmcx_use_other", false) ? "SMCX:1" : "SMCX:0");
                    // The receiver is kept in a local variable so the same instance can send the
                    // bank command that may follow.
                    BTServiceReceiver btServiceMmcx = new BTServiceReceiver();
                    btServiceMmcx.sendCommand(SettingActivity.this, "com.gt.android.BTServiceS8.MainMenu", s);

                    // If "Other" was selected
                    if (prefs.getBoolean("preference_mmcx_use_other", false))
                    {
                        // Uses the same default model name as onCreate when no model has been
                        // stored.
                        final String latestDevice = prefs.getString("preference_sys_latest_device", "GBH-S880");
                        boolean useEqWasSelected = prefs.getBoolean("preference_mmcx_usereq", false);
                        if (useEqWasSelected)
                        {
                            String devAddr = DeviceModels.appendMmcxSuffix(SettingActivity.this, latestDevice);
                            // The key ends with the value returned by
                            // DeviceModels.appendMmcxSuffix for the latest model. When no bank is
                            // stored, the command is "SBNK:-1".
                            long selectedBank = prefs.getLong("preference_usereq_selected_" + devAddr, -1L);
                            btServiceMmcx.sendCommand(SettingActivity.this, "com.gt.android.BTServiceS8.MainMenu", "SBNK:" + selectedBank);
                        }
                    }
                } else if (id == R.id.earphone_bone || id == R.id.earphone_inear)
                {
                    // The tapped option, bone conduction or in-ear, is chosen.
                    boolean isUsingBone = id == R.id.earphone_bone;
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("preference_bone_conduction", isUsingBone);
                    editor.commit();

                    // Unlike the mmcx pair, a stored true selects index 0 (bone) here.
                    selectExclusiveOption(isUsingBone ? boneConductionOptions[0] : boneConductionOptions[1], boneConductionOptions);

                    // This row also sends an SMCX command: bone conduction sends "SMCX:1" and
                    // in-ear sends "SMCX:0".
                    String s = (prefs.getBoolean("preference_bone_conduction", false) ? "SMCX:1" : "SMCX:0");
                    BTServiceReceiver btServiceMmcx = new BTServiceReceiver();
                    btServiceMmcx.sendCommand(SettingActivity.this, "com.gt.android.BTServiceS8.MainMenu", s);
                }
            }
        }
    }


    /**
     * The steps run in a required order. The layout must be inflated before findViewById, and
     * prefs must be loaded before the controls read their stored values.
     */
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must be called before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_setting);

        findViewById(R.id.btn_reset).setOnClickListener(this);
        findViewById(R.id.btnBack).setOnClickListener(this);

        // All keys on this screen live in the "SYS_Pref" file.
        prefs = super.getSharedPreferences("SYS_Pref", MODE_PRIVATE);
        // Kept for ProfileProxy; the call returns null on a device without Bluetooth.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Profile proxies need API level 11, so profileProxy stays null on older versions.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
            profileProxy = new ProfileProxy();

        lowBatCheckBox = (CheckBox) findViewById(R.id.checkbox_lowbat);
        lowBatCheckBox.setOnClickListener(this);
        // Each checkbox shows the stored value, or false when the key is absent.
        lowBatCheckBox.setChecked(prefs.getBoolean("preference_lowbat_alert_onoff", false) ? true : false);
        
        channelSwapCheckBox = (CheckBox) findViewById(R.id.checkbox_swap);
        channelSwapCheckBox.setOnClickListener(this);
        channelSwapCheckBox.setChecked(prefs.getBoolean("preference_channel_swap_onoff", false) ? true : false);
        
        autoSiriCheckBox = (CheckBox) findViewById(R.id.checkbox_autosiri);
        autoSiriCheckBox.setOnClickListener(this);
        autoSiriCheckBox.setChecked(prefs.getBoolean("preference_auto_voice_recognition", false) ? true : false);

        CheckedTextView earphoneBundleButton = (CheckedTextView) findViewById(R.id.earphone_bundle);
        earphoneBundleButton.setOnClickListener(this);

        CheckedTextView earphoneOtherButton = (CheckedTextView) findViewById(R.id.earphone_other);
        earphoneOtherButton.setOnClickListener(this);

        mmcxOptions = new CheckedTextView[] { earphoneBundleButton, earphoneOtherButton };
        // A stored true selects index 1 (other); false or an absent key selects index 0 (bundled).
        CheckedTextView mmcxOption0 = mmcxOptions[prefs.getBoolean("preference_mmcx_use_other", false) ? 1 : 0];
        selectExclusiveOption(mmcxOption0, mmcxOptions);
        
        CheckedTextView boneConductionBtn = (CheckedTextView) findViewById(R.id.earphone_bone);
        boneConductionBtn.setOnClickListener(this);

        CheckedTextView inEartBtn = (CheckedTextView) findViewById(R.id.earphone_inear);
        inEartBtn.setOnClickListener(this);

        boneConductionOptions = new CheckedTextView[] { boneConductionBtn, inEartBtn };
        // The mapping is reversed here: true selects index 0 (bone), and false or an absent key
        // selects index 1 (in-ear).
        CheckedTextView boneConductionOption = boneConductionOptions[prefs.getBoolean("preference_bone_conduction", false) ? 0 : 1];
        selectExclusiveOption(boneConductionOption, boneConductionOptions);
                
        // Detect model
        final String latest_device = prefs.getString("preference_sys_latest_device", "GBH-S880");
        // GINI is sent only to models that either DeviceModels check accepts.
        if (DeviceModels.isSupportedModel(latest_device) || DeviceModels.isH7100Model(latest_device))
            new BTServiceReceiver().sendCommand(this, "com.gt.android.BTServiceS8.MainMenu", "GINI");

        // A row stays visible only when its DeviceModels check accepts the latest model; hidden
        // rows use GONE, so they take up no layout space.
        if(!DeviceModels.isSupportedModel(latest_device)) 
            findViewById(R.id.lllowbatAlert).setVisibility(View.GONE);
        
        if(!DeviceModels.isH7100Model(latest_device))
            findViewById(R.id.llchannelSwap).setVisibility(View.GONE);

        if (!DeviceModels.isSeirenFamily(latest_device))
            findViewById(R.id.llautosiri).setVisibility(View.GONE);

        // "GMCX" is requested only for models that isSeirenMuse or isFlexWave accepts; the other
        // models just hide the matching row.
        if (DeviceModels.isSeirenMuse(latest_device))
            new BTServiceReceiver().sendCommand(this, "com.gt.android.BTServiceS8.MainMenu", "GMCX");
        else
            findViewById(R.id.llMMCX).setVisibility(View.GONE);
        
        if (DeviceModels.isFlexWave(latest_device))
            new BTServiceReceiver().sendCommand(this, "com.gt.android.BTServiceS8.MainMenu", "GMCX");
        else
            findViewById(R.id.llBoneInear).setVisibility(View.GONE);

        // Fetched last. onClick reads it, and clicks cannot arrive before onCreate returns.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Keeps the controls in step with writes made by other components while the screen is visible.
     * Keys not listed here leave the UI unchanged.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        CheckedTextView ctv;
        if (DebugConfig.DEBUG)
            Log.d("SettingActivity", "onSharedPreferenceChanged key : " + key);
        // Values are read from the prefs field instead of the argument; both are "SYS_Pref",
        // because this listener is registered only on prefs.
        if (key.equals("preference_lowbat_alert_onoff"))
            lowBatCheckBox.setChecked(prefs.getBoolean("preference_lowbat_alert_onoff", false) ? true : false);
        
        else if (key.equals("preference_channel_swap_onoff"))
            channelSwapCheckBox.setChecked(prefs.getBoolean("preference_channel_swap_onoff", false) ? true : false);
        
        else if (key.equals("preference_auto_voice_recognition"))
            autoSiriCheckBox.setChecked(prefs.getBoolean("preference_auto_voice_recognition", false) ? true : false);
        
        else if (key.equals("preference_mmcx_use_other"))
        {
            // Uses the same index mapping as onCreate, so the UI matches the stored value after a
            // write from anywhere.
            ctv = mmcxOptions[prefs.getBoolean("preference_mmcx_use_other", false) ? 1 : 0];
            selectExclusiveOption(ctv, mmcxOptions);
        }
        else if (key.equals("preference_bone_conduction"))
        {
            ctv = boneConductionOptions[prefs.getBoolean("preference_bone_conduction", false) ? 0 : 1];
            selectExclusiveOption(ctv, boneConductionOptions);
        }
        
    }

    @Override
    public void onStart()
    {
        // Registered here and removed in onStop, so preference changes update the controls only
        // while the activity is started.
        prefs.registerOnSharedPreferenceChangeListener(this);
        super.onStart();
    }

    @Override
    public void onStop()
    {
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onStop();
    }

    /**
     * Inner class that uses the activity's prefs, bluetoothAdapter and dialog methods directly.
     */
    class ProfileProxy
    {
        /**
         * Each proxy field is set when the system delivers that proxy and cleared on disconnect or
         * close; onProfileConnected acts only when both are non-null.
         */
        protected BluetoothHeadset  headset;
        protected BluetoothA2dp     a2dp;

        /**
         * The system calls this listener after getProfileProxy. It stores the proxy and retries
         * onProfileConnected, so whichever of the two proxies arrives second triggers the check.
         */
        private BluetoothProfile.ServiceListener headsetListener = new BluetoothProfile.ServiceListener()
        {
            public void onServiceConnected(int profile , BluetoothProfile proxy )
            {
                if (profile == BluetoothProfile.HEADSET)
                {
                    headset = (BluetoothHeadset) proxy;
                    onProfileConnected();
                }
            }

            public void onServiceDisconnected(int profile)
            {
                if (profile == BluetoothProfile.HEADSET)
                    headset = null;
            }

        };

        private BluetoothProfile.ServiceListener a2dpListener = new BluetoothProfile.ServiceListener()
        {
            public void onServiceConnected(int profile, BluetoothProfile proxy)
            {
                if (profile == BluetoothProfile.A2DP)
                {
                    a2dp = (BluetoothA2dp) proxy;
                    onProfileConnected();
                }
            }

            public void onServiceDisconnected(int profile)
            {
                if (profile == BluetoothProfile.A2DP)
                    a2dp = null;
            }
        };

        /**
         * Releases both proxies and clears the fields, so the next connectProfiles starts with
         * both fields empty.
         */
        private void closeProfileProxies()
        {
            bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
            bluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, a2dp);
            headset = null;
            a2dp = null;
        }

        /**
         * Returns true for the first connected device whose name DeviceModels.isLegacyCompatModel
         * accepts, and stores true in "preference_a2dp_connected"; a false result leaves that key
         * unchanged.
         */
        private boolean isA2dpConnected()
        {
            List<BluetoothDevice> devices = a2dp.getConnectedDevices();
            if (devices != null && devices.size() > 0)
                for (BluetoothDevice d : devices)
                    if (DeviceModels.isLegacyCompatModel(d.getName()) && a2dp.getConnectionState(d) == BluetoothProfile.STATE_CONNECTED)
                    {
                        if (DebugConfig.DEBUG)
                            Log.d("SettingActivity", "isConnectedA2dp : true");
                        SharedPreferences.Editor edi = prefs.edit();
                        edi.putBoolean("preference_a2dp_connected", true);
                        edi.commit();
                        return true;
                    }
            if (DebugConfig.DEBUG)
                Log.d("SettingActivity", "isConnectedA2dp : false");
            return false;
        }

        private boolean isHeadsetConnected()
        {
            // Scans the same way as isA2dpConnected but writes no preference.
            List<BluetoothDevice> devices = headset.getConnectedDevices();
            if (devices != null && devices.size() > 0)
                for (BluetoothDevice d : devices)
                    if (DeviceModels.isLegacyCompatModel(d.getName()) && headset.getConnectionState(d) == BluetoothProfile.STATE_CONNECTED)
                    {
                        if (DebugConfig.DEBUG)
                            Log.d("SettingActivity", "isConnectedHsp : true");
                        return true;
                    }
            if (DebugConfig.DEBUG)
                Log.d("SettingActivity", "isConnectedHsp : false");
            return false;
        }

    	private void onProfileConnected()
        {
            // Wait until both profile proxies are available.
            if (headset != null && a2dp != null)
            {
                // Both checks run before the branch, so isA2dpConnected always gets to store its
                // flag.
                boolean isHeadsetConnected = isHeadsetConnected();
                boolean isA2dpConnected = isA2dpConnected();
                // If neither profile has a matching device, the problem is pairing. If a link
                // exists but "preference_sys_connected" is still false, the walkie-talkie
                // preference chooses which SPP dialog to show.
                if (!isHeadsetConnected && !isA2dpConnected)
                {
                    showPairingErrorDialog();
                } else if(prefs.getBoolean("preference_sys_connected", false) == false)
                {
                    if(prefs.getBoolean("preference_zello_onoff", false) == false)
                    {
                        showSppNotWalkieDialog();
                    }
                    else
                    {
                        showSppInWalkieDialog();
                    }
                }

                // The proxies are released after each check, so the next tap asks for fresh ones.
                closeProfileProxies();
            }
        }

        /**
         * onClick calls this when the device is not marked connected; when Bluetooth is off, it
         * shows the pairing error and stops.
         */
        void connectProfiles()
        {
            if (!bluetoothAdapter.isEnabled())
            {
                showPairingErrorDialog();
                return;
            }

            // A proxy left from an earlier tap is released before new ones arrive.
            closeProfileProxies();
            // getProfileProxy returns false when the request cannot be made. Its results are only
            // logged, and the outcome arrives through the two listeners.
            boolean proxyreturnhsp = bluetoothAdapter.getProfileProxy(getApplicationContext(), headsetListener, BluetoothProfile.HEADSET);
            boolean proxyreturna2dp = bluetoothAdapter.getProfileProxy(getApplicationContext(), a2dpListener, BluetoothProfile.A2DP);
            Log.d("SettingActivity", "proxyreturnhsp : " + proxyreturnhsp + " proxyreturna2dp : " + proxyreturna2dp);
        }
    }
}
