/*
 * A two-tab screen (camera and find) that shows text chosen by the last connected device model,
 * turns two missing-device alarms on or off, and launches or offers to install a companion camera
 * app. onCreate builds the tabs, binds the views and sets both checkboxes from the "SYS_Pref"
 * preferences. onResume then refreshes every model-dependent text, because the stored model or the
 * installed apps may have changed while the screen was hidden. onClick writes each checkbox change
 * straight back to the same preferences; the phone checkbox also sends an "SLOS:" command through
 * BTServiceReceiver.
 */
package com.gt.android.BTServiceS8;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;

import com.gt.android.BTServiceS8.view.FontTextView;

@SuppressWarnings("deprecation")
public class LifeActivity extends TabActivity implements OnClickListener, OnTabChangeListener{

	/**
	 * Opened in onCreate; every other method reads it, so none of them may run before onCreate.
	 */
	private SharedPreferences prefs;

	CheckBox earsetCheck;
	CheckBox phoneCheck;
	private TextView cameraContentView;
	private TextView cameraDescriptionView;
	private Button cameraButton;
	private TextView findContentView;
	private FontTextView missingPhoneContentView;
	private LinearLayout phoneProtectLayout;
	private LinearLayout phoneProtectHeaderLayout;
	private TabHost tabHost;
	
	/**
	 * Shows or hides the phone-protection body and its header together, so they never disagree; an
	 * absent stored model falls back to the same default string that onResume uses.
	 */
	void updateProtectVisibility() {
		String latestDevice = prefs.getString("preference_sys_latest_device", "GBH-S880");
			
			if (DeviceModels.isUnsupportedModel(latestDevice)) {
				phoneProtectLayout.setVisibility(View.GONE);
				phoneProtectHeaderLayout.setVisibility(View.GONE);
			} else {
				phoneProtectLayout.setVisibility(View.VISIBLE);
				phoneProtectHeaderLayout.setVisibility(View.VISIBLE);
			}
	}
	
	/** 버튼 클릭 이벤트 */
	@Override
	public void onClick(View v) {
		// Any view id not listed here is ignored.
		switch (v.getId()) {
		case R.id.btnExecCamera: // 사진찍기 실행 or 설치
			// A null launch intent means the camera package is not installed, so the market: URI
			// opens its store listing instead; after a launch this screen finishes, so Back does
			// not return to it.
			PackageManager manager = this.getPackageManager();
			
			// 카메라 설치여부 검사
			Intent cameraApp = manager.getLaunchIntentForPackage("com.gttelecom.camera");
			if(cameraApp != null) {
				startActivity(cameraApp);
				finish();
			} else {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("market://details?id=" + "com.gttelecom.camera"));			
				startActivity(i);
			}
			break;
			
		case R.id.btnBack: // 상단 BACK
			finish();
			break;
			
		case R.id.check_earset:
			// commit writes synchronously, so the new state is already stored when the handler
			// returns.
			SharedPreferences.Editor headsetEditor = prefs.edit();
			headsetEditor.putBoolean("preference_defence_missing_headset_onoff",earsetCheck.isChecked());	
			headsetEditor.commit();
			break;
		
		case R.id.check_phone:
			SharedPreferences.Editor phoneEditor = prefs.edit();
			phoneEditor.putBoolean("preference_defence_missing_phone_onoff", phoneCheck.isChecked());
			phoneEditor.commit();
			// This reads back the value committed just above, so a checked box sends "SLOS:1" and
			// an unchecked one sends "SLOS:0".
			String command = "SLOS:"+ (prefs.getBoolean("preference_defence_missing_phone_onoff", true) ? "1" : "0");
			BTServiceReceiver btServiceReceiver = new BTServiceReceiver();
			btServiceReceiver.sendCommand(this, "com.gt.android.BTServiceS8.MainMenu",command);
			break;
		}
		
		
	}
		  
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature must be requested before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_life);
	
		tabHost = getTabHost();
		LayoutInflater inflater = LayoutInflater.from(this);

		// Must be opened before the checkboxes below read their saved states.
		prefs = getSharedPreferences("SYS_Pref", Context.MODE_PRIVATE);
	
		View tabviewCamera = inflater.inflate(R.layout.life_tab_camera, null);
		// Each tab's indicator is its own inflated layout, and its content is a view id inside
		// activity_life.
		tabHost.addTab(tabHost.newTabSpec("camera").setIndicator(tabviewCamera).setContent(R.id.tab_camera));

		View tabviewFind = inflater.inflate(R.layout.life_tab_find, null);
		tabHost.addTab(tabHost.newTabSpec("find").setIndicator(tabviewFind).setContent(R.id.tab_find));
		tabHost.setCurrentTab(0);
		tabHost.setOnTabChangedListener(this);
		
		 this.findContentView = (TextView)findViewById(R.id.find_content);
		 this.cameraContentView = (TextView)findViewById(R.id.textview_camera_content);
		 this.cameraDescriptionView = (TextView)findViewById(R.id.textview_camera_description);
		 
		 this.cameraButton= (Button)findViewById(R.id.btnExecCamera);
		 this.cameraButton.setOnClickListener(this);
		 this.earsetCheck = (CheckBox)findViewById(R.id.check_earset);
		 this.earsetCheck.setOnClickListener(this);
		 // The defaults differ: the headset alarm starts off and the phone alarm starts on, which
		 // matches the default read back in onClick.
		 this.earsetCheck.setChecked(prefs.getBoolean("preference_defence_missing_headset_onoff", false));
		 
		 this.phoneCheck = (CheckBox)findViewById(R.id.check_phone);
		 this.phoneCheck.setOnClickListener(this);
		 this.phoneCheck.setChecked(prefs.getBoolean("preference_defence_missing_phone_onoff", true));
		 
		 findViewById(R.id.btnBack).setOnClickListener(this);
		 
		 this.missingPhoneContentView = (FontTextView)findViewById(R.id.textview_missing_phone_content);
		 this.phoneProtectLayout = (LinearLayout)findViewById(R.id.ll_protect_phone_missing);
		 this.phoneProtectHeaderLayout = (LinearLayout)findViewById(R.id.ll_protect_phone_missing_header);
	}

	@Override
	public void onResume() {
		super.onResume();
		PackageManager manager = this.getPackageManager();
		
		// This is checked again on every resume, so after an install from the store the button
		// changes from install to run.
		Intent cameraApp = manager.getLaunchIntentForPackage("com.gttelecom.camera");
		if(cameraApp != null) {
			this.cameraDescriptionView.setText(R.string.settings_camera_description_run);
			this.cameraButton.setText(R.string.settings_camera_run);
		} else {
			this.cameraDescriptionView.setText(R.string.settings_camera_description_install);
			this.cameraButton.setText(R.string.settings_camera_install);
		}
		
		String latestDevice = prefs.getString("preference_sys_latest_device", "GBH-S880");
		
		// The first model gets its own texts. The next two models share the generic camera text
		// but use the first model's find text. Every other model uses the firmware check below.
		if (latestDevice.equalsIgnoreCase("GBH-S730")) {
			this.cameraContentView.setText(R.string.camera_content_730);
			this.cameraContentView.setContentDescription(getString(R.string.accessibiliy_camera_content_730));
			this.findContentView.setText(R.string.findphone_content_730);
			this.findContentView.setContentDescription(getString(R.string.accessibiliy_findphone_content_730));
		} else if (latestDevice.equalsIgnoreCase("MFB-N5100") || latestDevice.equalsIgnoreCase("MFB-N5500")) {
			this.cameraContentView.setText(R.string.camera_content);
			this.cameraContentView.setContentDescription(getString(R.string.accessibiliy_camera_content));
			this.findContentView.setText(R.string.findphone_content_730);
			this.findContentView.setContentDescription(getString(R.string.accessibiliy_findphone_content_730));
		} else {
			// On newer firmware the camera text changes, the description set above is replaced by
			// a warning, and the run/install button is hidden.
			if (DeviceModels.isPostMayFirmware(latestDevice, this)) {
				this.cameraContentView.setText(R.string.camera_content_qcc);
				this.cameraContentView.setContentDescription(getString(R.string.accessibiliy_camera_content_qcc));
				this.cameraDescriptionView.setText(R.string.camera_content_waring);
				this.cameraButton.setVisibility(View.GONE);
			} else {
				this.cameraContentView.setText(R.string.camera_content);
				this.cameraContentView.setContentDescription(getString(R.string.accessibiliy_camera_content));
			}
			this.findContentView.setText(R.string.findphone_content);
			this.findContentView.setContentDescription(getString(R.string.accessibiliy_findphone_content));
		}
		
		// Mid-range models get the vibration wording for the missing-phone alarm.
		if (DeviceModels.isMidRangeModel(latestDevice))
			this.missingPhoneContentView.setText(R.string.defence_missing_phone_content_vibration);
		else
			this.missingPhoneContentView.setText(R.string.defence_missing_phone_content);
		
		// Runs last, after the same preference value has been read here.
		updateProtectVisibility();
	}
	
	@Override
	public void onTabChanged(String tabId) {

		if (tabId.equals("camera")) {

		} else if (tabId.equals("find")) {
		}
	}

}
