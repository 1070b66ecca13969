/*
 * A push-to-talk settings screen that mirrors a checkbox to "preference_sys_pushtotalk" in
 * "SYS_Pref" and tells the Bluetooth side about each change through BTServiceReceiver. The
 * activity listens to the same preferences, so a change written elsewhere updates the checkbox;
 * the listener is registered in onCreate and removed in onDestroy. Opening the screen also sends
 * "GPTT" when the last device name passes DeviceModels.isFlexWave. Other buttons close the screen
 * or open a web manual.
 */
package com.gt.android.BTServiceS8;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;

public class WalkieTalkieActivity extends Activity implements View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener {
    private SharedPreferences prefs;
    private CheckBox pushToTalkBox;

    @Override
    public void onClick(View v) {
        int id = v.getId();

        String lang = getResources().getConfiguration().locale.getLanguage();
        String url;
        if (id == R.id.btnBack) {
            finish();
        } else if (id == R.id.checkbox_walkieTalkie) {
            final SharedPreferences.Editor prefs_editor = prefs.edit();
            prefs_editor.putBoolean("preference_sys_pushtotalk", pushToTalkBox.isChecked()); // value to store
            // commit writes synchronously, so the read on the next line returns the value just
            // stored and the command matches the checkbox: "SPTT:1" when ticked, "SPTT:0" when
            // not.
            prefs_editor.commit();

            String msgCmd = "SPTT:" + (prefs.getBoolean("preference_sys_pushtotalk", false) ? 1 : 0);
            new BTServiceReceiver().sendCommand(WalkieTalkieActivity.this, "com.gt.android.BTServiceS8.MainMenu", msgCmd);

        } else if (id == R.id.zello_manual) {
            // The locale's language code is appended as the lang query parameter, and the page is
            // shown in WebManualActivity through the "url" extra.
            url = "https://manual.example/app/manual/zello.php?lang=" + lang;

            Intent myIntent = new Intent(this, WebManualActivity.class);
            myIntent.putExtra("url", url);
            this.startActivity(myIntent);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_walkie_talkie);

        prefs = getSharedPreferences("SYS_Pref", Context.MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener(this);

        findViewById(R.id.zello_manual).setOnClickListener(this);
        findViewById(R.id.btnBack).setOnClickListener(this);

        pushToTalkBox = (CheckBox) findViewById(R.id.checkbox_walkieTalkie);
        pushToTalkBox.setOnClickListener(this);
        pushToTalkBox.setChecked(prefs.getBoolean("preference_sys_pushtotalk", false));

        // "GBH-S880" is used as the device name when none has been stored.
        String latestDeviceName = prefs.getString("preference_sys_latest_device","GBH-S880");
        // The "GPTT" command is sent on open only when DeviceModels.isFlexWave accepts the device name.
        if( DeviceModels.isFlexWave(latestDeviceName) ) {
            new BTServiceReceiver().sendCommand(WalkieTalkieActivity.this, "com.gt.android.BTServiceS8.MainMenu", "GPTT");
        }
    }

    @Override
    protected void onDestroy() {
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPref, String key) {
        if (DebugConfig.enabled) {
            Log.d("WalkieTalkieActivity", "onSharedPreferenceChanged key : " + key);
        }

        // Only the push-to-talk key is acted on; other preference changes are just logged.
        if (key.equals("preference_sys_pushtotalk")) {
            pushToTalkBox.setChecked(prefs.getBoolean("preference_sys_pushtotalk", false));
        }
    }
}
