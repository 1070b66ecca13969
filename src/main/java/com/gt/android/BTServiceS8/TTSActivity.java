/*
 * Settings screen, inside a two-tab TabHost, for spoken readout of incoming messages, callers and
 * the current time, with every choice persisted to the "SYS_Pref" SharedPreferences. onCreate
 * binds the views and restores their state from those preferences. onClick and onItemSelected
 * write each change back with commit, and the caller, time and mode toggles also send a text
 * command through BTServiceReceiver. Turning a message source on or off goes through the
 * set*Notification methods, which may open the system access settings instead and let
 * onActivityResult reconcile the checkbox with the real access state on return. onResume and a
 * preference-change callback re-run updateLayoutForDevice so the visible options follow the stored
 * device model and firmware date.
 */
package com.gt.android.BTServiceS8;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.gt.android.BTServiceS8.view.FontTextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One instance serves as its own tab, preference, click and spinner listener; the click and
 * spinner handlers tell sources apart by switching on the view id.
 */
public class TTSActivity extends TabActivity implements TabHost.OnTabChangeListener, SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener, AdapterView.OnItemSelectedListener {
	TabHost		tabHost;
	/**
	 * Opened in onCreate from "SYS_Pref"; every read and write in this class goes through it, so
	 * no method may run before onCreate assigns it.
	 */
	private SharedPreferences prefs;
	private CheckBox smsCheck;
	private CheckBox kakaotalkCheck;
	private CheckBox lineCheck;
	private CheckBox whatsappCheck;
	private CheckBox callerPhoneCheck;
	private CheckBox currentTimeCheck;
	private LinearLayout smsDetailLayout;
	private LinearLayout kakaotalkDetailLayout;
	private LinearLayout lineDetailLayout;
	private LinearLayout whatsappDetailLayout;
	/**
	 * Holds the auto view at index 0 and the manual view at index 1; onClick and onCreate rely on
	 * that order to map the stored preference_tts_auto flag to a view.
	 */
	private CheckedTextView[] modeViews;
	private Spinner smsDelaySpinner;
	private Spinner kakaotalkDelaySpinner;
	private Spinner lineDelaySpinner;
	private Spinner whatsappDelaySpinner;
	/**
	 * One adapter, built from R.array.tts_delay, backs all four delay spinners, so each spinner's
	 * stored int is a position in that same array.
	 */
	private ArrayAdapter<CharSequence> delayAdapter;
	private TextView manualDescView;
	private LinearLayout currentTimeLayout;
	private LinearLayout currentTimeSiriLayout;
	private CheckBox smsVibCheck;
	private CheckBox kakaotalkVibCheck;
	private CheckBox lineVibCheck;
	private CheckBox whatsappVibCheck;
	private LinearLayout smsVibLayout;
	private LinearLayout kakaotalkVibLayout;
	private LinearLayout lineVibLayout;
	private LinearLayout whatsappVibLayout;


	/**
	 * Enables or disables the caller and message notification checkboxes.
	 * */
	private void setCheckBoxesEnabled(boolean enabled) {
		// Called once from onCreate; it covers callerPhoneCheck, unlike the a2dp branch of
		// onSharedPreferenceChanged.
		callerPhoneCheck.setEnabled(enabled);
		smsCheck.setEnabled(enabled);
		kakaotalkCheck.setEnabled(enabled);
		lineCheck.setEnabled(enabled);
		whatsappCheck.setEnabled(enabled);
	}

    /**
     * Shows or hides the vibration, current time and manual description views for the latest device.
     * */
    void updateLayoutForDevice() {
        // With nothing stored, the model falls back to "GBH-S880" and every check below runs
        // against that value.
        String latestDevice = prefs.getString("preference_sys_latest_device", "GBH-S880");
        if (DeviceModels.isMidRangeModel(latestDevice)) {
            smsVibLayout.setVisibility(View.VISIBLE);
            kakaotalkVibLayout.setVisibility(View.VISIBLE);
            lineVibLayout.setVisibility(View.VISIBLE);
            whatsappVibLayout.setVisibility(View.VISIBLE);
        } else {
            smsVibLayout.setVisibility(View.GONE);
            kakaotalkVibLayout.setVisibility(View.GONE);
            lineVibLayout.setVisibility(View.GONE);
            whatsappVibLayout.setVisibility(View.GONE);
        }

        //get軟體版
        String curDate = prefs.getString("preference_sys_firmwareVersion", "Jun 10 2015");
        // Locale.US is fixed so English month abbreviations parse the same on devices set to any
        // language.
        SimpleDateFormat formatter = new SimpleDateFormat("MMM dd yyyy", Locale.US);
        Date date = null;
        Date compDate = null;
        try {
            date = formatter.parse("Jul 11 2016");
            compDate = formatter.parse(curDate);
        } catch (ParseException e) {
            // On a parse failure the method returns here, so the current-time layouts and the
            // manual description keep whatever state they already had, while the vibration rows
            // above are already updated.
            e.printStackTrace();
            return;
        }


        // Older firmware or extended support models show the plain current time option.
        if (compDate.before(date) || DeviceModels.isExtendedSupportModel(latestDevice)) {
            currentTimeLayout.setVisibility(View.VISIBLE);
            currentTimeSiriLayout.setVisibility(View.GONE);
        } else {
            currentTimeLayout.setVisibility(View.GONE);
            currentTimeSiriLayout.setVisibility(View.VISIBLE);
        }

        // The two exact models match ignoring case, while the S730 branch is a case-sensitive
        // prefix test, so any model string beginning "GBH-S730" selects that text.
        if (latestDevice != null && (latestDevice.equalsIgnoreCase("MFB-N5100") || latestDevice.equalsIgnoreCase("MFB-N5500"))) {
            manualDescView.setText(R.string.ttsmode_manual_desc_7200);
        } else if (latestDevice != null && latestDevice.startsWith("GBH-S730"))
            manualDescView.setText(R.string.ttsmode_manual_desc_730);
        else
            manualDescView.setText(R.string.ttsmode_manual_desc);
    }

	/**
	 * Opens the system screen where the user grants this app access, then returns through
	 * onActivityResult with requestCode; callers pass 1 to 4 to say which message checkbox to
	 * reconcile. On API 18 and later this is the notification listener settings, otherwise the
	 * accessibility settings.
	 */
	public void startNotificationAccessSettings(int requestCode) {
		String settingsAction;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			settingsAction = "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS";
		}else{
			settingsAction = "android.settings.ACCESSIBILITY_SETTINGS";
		}
		Intent intent = new Intent(settingsAction);
		startActivityForResult(intent, requestCode);
	}	

	/**
	 * Clears every view in the array and then checks the given one, so exactly one mode stays
	 * checked when view is one of views; view must be a CheckedTextView or the cast throws.
	 */
	void selectModeView(View view, CheckedTextView[] views) {
		CheckedTextView ctv = (CheckedTextView) view;
		for (int i = 0; i < views.length; i++) {
			views[i].setChecked(false);
		}
		ctv.setChecked(true);
	}

	/**
	 * Saves the checkbox state only when access needs no change: turning on requires access
	 * already granted, and turning off is saved when access is missing or another message checkbox
	 * still relies on it. Otherwise it opens the settings with request code 1 and saves nothing,
	 * leaving onActivityResult to set the checkbox and preference from the real access state.
	 * Example: unchecking this while access is on and the other three are off opens settings, and
	 * if the user leaves access on, the box comes back checked.
	 */
	public void setKakaotalkNotification(boolean isChecked) {
		boolean isEnabled = isAccessibilityServiceEnabled();
		if (isChecked) {
			if (isEnabled) {
				kakaotalkDetailLayout.setVisibility(View.VISIBLE);
			} else {
				startNotificationAccessSettings(1);
				return;
			}
		} else {
			// The settings screen is opened here only when access is on and no other message
			// checkbox is checked, that is when this was the last source relying on the shared
			// grant.
			if (!isEnabled || smsCheck.isChecked() || lineCheck.isChecked() || whatsappCheck.isChecked()) {
				kakaotalkDetailLayout.setVisibility(View.GONE);
			} else {
				startNotificationAccessSettings(1);
				return;
			}
		}

		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("preference_tts_kakaotalk_notification", isChecked);
		editor.commit();
	}

	/**
	 * Same flow as setKakaotalkNotification, using request code 2 and the key
	 * preference_tts_line_notification.
	 */
	public void setLineNotification(boolean isChecked) {
		boolean isEnabled = isAccessibilityServiceEnabled();
		if (isChecked) {
			if (isEnabled) {
				lineDetailLayout.setVisibility(View.VISIBLE);
			} else {
				startNotificationAccessSettings(2);
				return;
			}
		} else {
			if (!isEnabled || smsCheck.isChecked() || kakaotalkCheck.isChecked() || whatsappCheck.isChecked()) {
				lineDetailLayout.setVisibility(View.GONE);
			} else {
				startNotificationAccessSettings(2);
				return;
			}
		}

		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("preference_tts_line_notification", isChecked);
		editor.commit();
	}

	public boolean isNotificationListenerEnabled() {
		// Does a substring search for this package name in the colon-separated
		// "enabled_notification_listeners" secure setting; a null or empty setting counts as not
		// enabled.
		String applist = Settings.Secure.getString(getContentResolver(),"enabled_notification_listeners");
		if(!TextUtils.isEmpty(applist)){
		  if(applist.contains(getPackageName())){
		      return true;
		  }
		}
		return false;
	}

	/**
	 * Follows the same rules as the other set*Notification methods with request code 4; the paths
	 * that open settings return before any preference is written.
	 */
	public void setSmsNotification(boolean isChecked) {
		boolean isEnabled = isAccessibilityServiceEnabled();
		if (isChecked) {
			if (isEnabled) {
				smsDetailLayout.setVisibility(View.VISIBLE);
				SharedPreferences.Editor editor = prefs.edit(); 
				editor.putBoolean("preference_tts_sms_notification", isChecked);
				editor.commit();
			} else {
				// onActivityResult stores the outcome of the settings screen.
				startNotificationAccessSettings(4);
				return;
			}
		} else {
			if (!isEnabled || kakaotalkCheck.isChecked() || lineCheck.isChecked() || whatsappCheck.isChecked()) {
				smsDetailLayout.setVisibility(View.GONE);
				SharedPreferences.Editor editor = prefs.edit(); 
				editor.putBoolean("preference_tts_sms_notification", isChecked);
				editor.commit();
			} else {
				startNotificationAccessSettings(4);
				return;
			}
		}

		if (isChecked)
			smsDetailLayout.setVisibility(View.VISIBLE);
		else
			smsDetailLayout.setVisibility(View.GONE);
		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("preference_tts_sms_notification", isChecked);
		editor.commit();
	}

	public boolean isAccessibilityServiceEnabled() {
		// On API 18 and later the answer comes solely from isNotificationListenerEnabled; below
		// that it reads the global accessibility switch and, only when it is 1, scans the enabled
		// services list for SERVICE_NAME.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			return isNotificationListenerEnabled();
		}else{
			int accessibilityEnabled = 0;
			final String SERVICE_NAME = "com.gt.android.BTServiceS8/com.gt.android.BTServiceS8.NotificationService";
			boolean accessibilityFound = false;
			try {			
				// A missing setting is caught below and leaves accessibilityEnabled at 0, which
				// takes the disabled branch.
				accessibilityEnabled = Settings.Secure.getInt(getContentResolver(),Settings.Secure.ACCESSIBILITY_ENABLED);
				if (DebugConfig.DEBUG)
					Log.i("TTSSettingsActivity", "ACCESSIBILITY: " + accessibilityEnabled);
			} catch (Settings.SettingNotFoundException e) {
				if (DebugConfig.DEBUG)
					Log.i("TTSSettingsActivity",	"Error finding setting, default accessibility to not found: " + e.getMessage());
			}
			TextUtils.SimpleStringSplitter colonSplitter = new TextUtils.SimpleStringSplitter(':');

			if (accessibilityEnabled == 1) {
				if (DebugConfig.DEBUG)
					Log.i("TTSSettingsActivity", "***ACCESSIBILIY IS ENABLED***: ");
				String settingValue = Settings.Secure.getString(getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
				if (DebugConfig.DEBUG)
					Log.i("TTSSettingsActivity", "Setting: " + settingValue);
				if (settingValue != null) {
					// The splitter yields each ':'-separated entry, and the first case-insensitive
					// match with SERVICE_NAME returns true at once.
					colonSplitter.setString(settingValue);
					while (colonSplitter.hasNext()) {
						String accessibilityService = colonSplitter.next();

						if (DebugConfig.DEBUG)
							Log.i("TTSSettingsActivity", "Setting: " + accessibilityService);
						if (accessibilityService.equalsIgnoreCase(SERVICE_NAME)) {
							if (DebugConfig.DEBUG)
								Log.i("TTSSettingsActivity", "We've found the correct setting - accessibility is switched on! : ");
							return true;
						}
					}
				}

				if (DebugConfig.DEBUG)
					Log.i("TTSSettingsActivity", "***END***");
			} else {
				if (DebugConfig.DEBUG)
					Log.i("TTSSettingsActivity", "***ACCESSIBILIY IS DISABLED***");
			}
			// Reaching this line means no entry matched, and accessibilityFound is still false.
			return accessibilityFound;
		}
	}

	/**
	 * Same flow with request code 3; its key is preference_tts_whatsapp, without the _notification
	 * suffix of the other sources, and onCreate and onActivityResult use that same key.
	 */
	public void setWhatsappNotification(boolean isChecked) {
		boolean isEnabled = isAccessibilityServiceEnabled();
		if (isChecked) {
			if (isEnabled) {
				whatsappDetailLayout.setVisibility(View.VISIBLE);
			} else {
				startNotificationAccessSettings(3);
				return;
			}
		} else {
			if (!isEnabled || smsCheck.isChecked() || kakaotalkCheck.isChecked() || lineCheck.isChecked()) {
				whatsappDetailLayout.setVisibility(View.GONE);
			} else {
				startNotificationAccessSettings(3);
				return;
			}
		}

		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("preference_tts_whatsapp", isChecked);
		editor.commit();
	}

	/**
	 * Maps each request code back to its source (4 sms, 1 kakaotalk, 2 line, 3 whatsapp) and sets
	 * the checkbox, detail layout and stored flag to the access state read now; resultCode and
	 * data are not consulted, and other codes do nothing.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		if (DebugConfig.DEBUG)
			Log.v("TTSSettingsActivity", "requestCode: " + requestCode + " ,resultCode: " + resultCode);

		if (requestCode == 4) {
			boolean isEnabled = isAccessibilityServiceEnabled();

			smsCheck.setChecked(isEnabled);
			if (isEnabled)
				smsDetailLayout.setVisibility(View.VISIBLE);
			else
				smsDetailLayout.setVisibility(View.GONE);

			SharedPreferences.Editor editor = prefs.edit(); editor.putBoolean("preference_tts_sms_notification", isEnabled); editor.commit();
		} else if (requestCode == 1) {
			boolean isEnabled = isAccessibilityServiceEnabled();

			kakaotalkCheck.setChecked(isEnabled);
			if (isEnabled)
				kakaotalkDetailLayout.setVisibility(View.VISIBLE);
			else
				kakaotalkDetailLayout.setVisibility(View.GONE);

			SharedPreferences.Editor editor = prefs.edit(); editor.putBoolean("preference_tts_kakaotalk_notification", isEnabled); editor.commit();
		} else if (requestCode == 2) {
			boolean isEnabled = isAccessibilityServiceEnabled();

			lineCheck.setChecked(isEnabled);
			if (isEnabled)
				lineDetailLayout.setVisibility(View.VISIBLE);
			else
				lineDetailLayout.setVisibility(View.GONE);

			SharedPreferences.Editor editor = prefs.edit(); editor.putBoolean("preference_tts_line_notification", isEnabled); editor.commit();
		} else if (requestCode == 3) {
			boolean isEnabled = isAccessibilityServiceEnabled();

			whatsappCheck.setChecked(isEnabled);
			if (isEnabled)
				whatsappDetailLayout.setVisibility(View.VISIBLE);
			else
				whatsappDetailLayout.setVisibility(View.GONE);

			SharedPreferences.Editor editor = prefs.edit(); editor.putBoolean("preference_tts_whatsapp", isEnabled); editor.commit();
		}
	}

	@Override
	public void onClick(View v) {
		String cmd;
		BTServiceReceiver		receiver;
		AlertDialog.Builder	builder;

		SharedPreferences.Editor editor;

		boolean enabled;
		switch (v.getId()) {
		case R.id.checkbox_currenttime:
			// Writes the checkbox state, reads it back and sends "STIM:1" or "STIM:0" to the
			// MainMenu target through a new BTServiceReceiver; the read-back default of true never
			// applies because the key was just committed.
			editor = prefs.edit(); editor.putBoolean( "preference_timetts_onoff", currentTimeCheck.isChecked()); editor.commit();
			enabled = prefs.getBoolean( "preference_timetts_onoff", true);
			cmd = (enabled) ? "STIM:1" : "STIM:0";
			receiver = new BTServiceReceiver();
			receiver.sendCommand(this, "com.gt.android.BTServiceS8.MainMenu", cmd);
			break;

		case R.id.checkbox_sms:
			// Below API 18 the message checkboxes cannot be turned on: the click is undone and the
			// settings_disabled_below4_3_google_policy message is shown, in line with the flags
			// onCreate forces to false on those versions.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				setSmsNotification(smsCheck.isChecked());
			} else {
				smsCheck.setChecked(false);
				builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.settings_disabled_below4_3_google_policy).setNeutralButton(android.R.string.ok, null).create().show();
			}
			break;

		case R.id.checkbox_kakaotalk:
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				setKakaotalkNotification(kakaotalkCheck.isChecked());
			} else {
				kakaotalkCheck.setChecked(false);
				builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.settings_disabled_below4_3_google_policy).setNeutralButton(android.R.string.ok, null).create().show();
			}
			break;

		case R.id.checkbox_line:
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				setLineNotification(lineCheck.isChecked());
			} else {
				lineCheck.setChecked(false);
				builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.settings_disabled_below4_3_google_policy).setNeutralButton(android.R.string.ok, null).create().show();
			}
			break;

		case R.id.checkbox_whatsapp:
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				setWhatsappNotification(whatsappCheck.isChecked());
			} else {
				whatsappCheck.setChecked(false);
				builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.settings_disabled_below4_3_google_policy).setNeutralButton(android.R.string.ok, null).create().show();
			}
			break;
		// The four vibration switches only store their state; no command is sent and no access
		// check is made.
		case R.id.switch_sms_vib:
			CheckBox smsSwitch = (CheckBox)v;
			editor = prefs.edit();
			editor.putBoolean("preference_tts_sms_vib", smsSwitch.isChecked());
			editor.commit();
			break;
		case R.id.switch_kakaotalk_vib:
			CheckBox kakaotalkSwitch = (CheckBox)v;
			editor = prefs.edit();
			editor.putBoolean("preference_tts_kakaotalk_vib", kakaotalkSwitch.isChecked());
			editor.commit();
			break;
		case R.id.switch_line_vib:
			CheckBox lineSwitch = (CheckBox)v;
			editor = prefs.edit();
			editor.putBoolean("preference_tts_line_vib", lineSwitch.isChecked());
			editor.commit();
			break;
		case R.id.switch_whatsapp_vib:
			CheckBox whatsappSwitch = (CheckBox)v;
			editor = prefs.edit();
			editor.putBoolean("preference_tts_whatsapp_vib", whatsappSwitch.isChecked());
			editor.commit();
			break;
			
		case R.id.checkbox_callertts_phone:
			// Same pattern as the current-time branch, sending "TCID:1" or "TCID:0" from the
			// stored caller flag.
			editor = prefs.edit(); editor.putBoolean( "preference_caller_phone_onoff", callerPhoneCheck.isChecked()); editor.commit();
			enabled = prefs.getBoolean( "preference_caller_phone_onoff", true);
			cmd = (enabled) ? "TCID:1" : "TCID:0";
			receiver = new BTServiceReceiver();
			receiver.sendCommand(this, "com.gt.android.BTServiceS8.MainMenu", cmd);
			break;

		// Both mode views share one branch that flips the stored flag regardless of which was
		// tapped. Example: stored auto true gives newIdx 1, so false is stored,
		// preference_tts_auto_last_data is cleared to "", the manual view is checked and "TMOD:1"
		// is sent; auto maps to "TMOD:0".
		case R.id.ttsmode_auto:
		case R.id.ttsmode_manual:
			boolean oldState = prefs.getBoolean("preference_tts_auto", true);
			int newIdx = (oldState ? 1 : 0);
			editor = prefs.edit();
			editor.putBoolean("preference_tts_auto", !oldState);
			editor.putString("preference_tts_auto_last_data", "");
			editor.commit();

			// Runs after the commit so the checked view matches the newly stored flag.
			selectModeView(modeViews[newIdx], modeViews);

			enabled = prefs.getBoolean( "preference_tts_auto", true);
			cmd = (enabled) ? "TMOD:0" : "TMOD:1";
			receiver = new BTServiceReceiver();
			receiver.sendCommand(this, "com.gt.android.BTServiceS8.MainMenu", cmd);
			break;
			

		case R.id.btnBack:
			finish();
			break;
		}
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: prefs must be assigned before the API-level branch writes to it, and each
        // findViewById must finish before setCheckBoxesEnabled, the spinners and the restore code
        // touch those fields.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_tts);
        
		// Every preference on this screen lives in "SYS_Pref".
		prefs = getSharedPreferences("SYS_Pref", MODE_PRIVATE);
		
		TextView text = (TextView) findViewById(R.id.tts_access_info);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			text.setText(R.string.settings_notification_description);
		} else {
			text.setText(R.string.settings_disabled_below4_3_google_policy);
			// Below API 18 the four message flags are forced false on every launch, so the
			// checkboxes restored further down always start unchecked there.
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("preference_tts_sms_notification", false);
			editor.putBoolean("preference_tts_kakaotalk_notification", false);
			editor.putBoolean("preference_tts_line_notification", false);
			editor.putBoolean("preference_tts_whatsapp", false);
			editor.commit();
		}

		
        tabHost = getTabHost();
        LayoutInflater inflater = LayoutInflater.from(this);

        View tab = inflater.inflate(R.layout.tab, null);
        ((FontTextView)tab.findViewById(R.id.tab_text)).setText(R.string.ttsMessageTabTitle);
        // Tab ids "tts" and "easy_manual" are what onTabChanged receives; the second tab holds the
        // caller and current-time content.
        tabHost.addTab(tabHost.newTabSpec("tts").setIndicator(tab).setContent(R.id.tab_tts));
        
        tab = inflater.inflate(R.layout.tab, null);
        ((FontTextView)tab.findViewById(R.id.tab_text)).setText(R.string.ttsCallerTabTitle);
        tabHost.addTab(tabHost.newTabSpec("easy_manual").setIndicator(tab).setContent(R.id.tab_callertime));

		tabHost.setCurrentTab(0);
		tabHost.setOnTabChangedListener(this);
		
		manualDescView = (TextView)findViewById(R.id.txtttsmanual);

		smsCheck = (CheckBox) findViewById(R.id.checkbox_sms);
		kakaotalkCheck = (CheckBox) findViewById(R.id.checkbox_kakaotalk);
		lineCheck = (CheckBox) findViewById(R.id.checkbox_line);
		whatsappCheck = (CheckBox) findViewById(R.id.checkbox_whatsapp);
		callerPhoneCheck = (CheckBox) findViewById(R.id.checkbox_callertts_phone);
		currentTimeCheck = (CheckBox) findViewById(R.id.checkbox_currenttime);

		// Initial enabled state comes from MainActivity.ttsLanguageAvailable; a later change to
		// preference_a2dp_connected overrides it for the four message checkboxes.
		setCheckBoxesEnabled(MainActivity.ttsLanguageAvailable);
		smsDetailLayout = (LinearLayout) findViewById(R.id.layout_sms_detail);
		kakaotalkDetailLayout = (LinearLayout) findViewById(R.id.layout_kakaotalk_detail);
		lineDetailLayout = (LinearLayout) findViewById(R.id.layout_line_detail);
		whatsappDetailLayout = (LinearLayout) findViewById(R.id.layout_whatsapp_detail);
		smsVibLayout = (LinearLayout)findViewById(R.id.layout_sms_vib);
		kakaotalkVibLayout = (LinearLayout)findViewById(R.id.layout_kakaotalk_vib);
		lineVibLayout = (LinearLayout)findViewById(R.id.layout_line_vib);
		whatsappVibLayout = (LinearLayout)findViewById(R.id.layout_whatsapp_vib);
		smsVibCheck = (CheckBox)findViewById(R.id.switch_sms_vib);
		kakaotalkVibCheck = (CheckBox)findViewById(R.id.switch_kakaotalk_vib);
		lineVibCheck = (CheckBox)findViewById(R.id.switch_line_vib);
		whatsappVibCheck = (CheckBox)findViewById(R.id.switch_whatsapp_vib);

		currentTimeLayout = (LinearLayout)findViewById(R.id.llcurrentTime);
		currentTimeSiriLayout = (LinearLayout)findViewById(R.id.llcurrentTimeSiri);

		smsDelaySpinner = (Spinner) findViewById(R.id.spinner_sms_delay);
		kakaotalkDelaySpinner = (Spinner) findViewById(R.id.spinner_kakaotalk_delay);
		lineDelaySpinner = (Spinner) findViewById(R.id.spinner_line_delay);
		whatsappDelaySpinner = (Spinner) findViewById(R.id.spinner_whatsapp_delay);
		
		delayAdapter = ArrayAdapter.createFromResource(this, R.array.tts_delay, android.R.layout.simple_spinner_item);
		delayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		smsDelaySpinner.setAdapter(delayAdapter);
		// Stored delays are positions into R.array.tts_delay and default to 0, the first entry;
		// the selection listener is attached only further down.
		smsDelaySpinner.setSelection(prefs.getInt("preference_tts_sms_delay", 0));

		kakaotalkDelaySpinner.setAdapter(delayAdapter);
		kakaotalkDelaySpinner.setSelection(prefs.getInt("preference_tts_kakaotalk_delay", 0));

		lineDelaySpinner.setAdapter(delayAdapter);
		lineDelaySpinner.setSelection(prefs.getInt("preference_tts_line_delay", 0));
		
		
		whatsappDelaySpinner.setAdapter(delayAdapter);
		whatsappDelaySpinner.setSelection(prefs.getInt("preference_tts_whatsapp_delay", 0));

		// Every checkbox routes through onClick, which reads the checked state after the widget
		// has already toggled it.
		callerPhoneCheck.setOnClickListener(this);
		currentTimeCheck.setOnClickListener(this);
		smsCheck.setOnClickListener(this);
		kakaotalkCheck.setOnClickListener(this);
		lineCheck.setOnClickListener(this);
		whatsappCheck.setOnClickListener(this);
		smsVibCheck.setOnClickListener(this);
		kakaotalkVibCheck.setOnClickListener(this);
		lineVibCheck.setOnClickListener(this);
		whatsappVibCheck.setOnClickListener(this);

		findViewById(R.id.btnBack).setOnClickListener(this);

		smsDelaySpinner.setOnItemSelectedListener(this);
		kakaotalkDelaySpinner.setOnItemSelectedListener(this);
		lineDelaySpinner.setOnItemSelectedListener(this);
		whatsappDelaySpinner.setOnItemSelectedListener(this);

		CheckedTextView auto = (CheckedTextView) findViewById(R.id.ttsmode_auto);
		auto.setOnClickListener(this);
		CheckedTextView manual = (CheckedTextView) findViewById(R.id.ttsmode_manual);
		manual.setOnClickListener(this);

		modeViews = new CheckedTextView[] { auto, manual };

		// Auto mode is the default when nothing is stored, so modeViews[0] is checked in that
		// case.
		boolean isAuto = prefs.getBoolean("preference_tts_auto", true);
		selectModeView((isAuto) ? modeViews[0] : modeViews[1], modeViews);

		// Caller readout and current-time readout default to on when nothing has been stored.
		callerPhoneCheck.setChecked(prefs.getBoolean("preference_caller_phone_onoff", true));
		currentTimeCheck.setChecked(prefs.getBoolean("preference_timetts_onoff", true));
		// Message and vibration flags default to off, and each message checkbox's detail layout is
		// shown below only when that box is checked.
		smsCheck.setChecked(prefs.getBoolean("preference_tts_sms_notification", false));
		kakaotalkCheck.setChecked(prefs.getBoolean("preference_tts_kakaotalk_notification", false));
		lineCheck.setChecked(prefs.getBoolean("preference_tts_line_notification", false));
		whatsappCheck.setChecked(prefs.getBoolean("preference_tts_whatsapp", false));
		smsVibCheck.setChecked(prefs.getBoolean("preference_tts_sms_vib", false));
		kakaotalkVibCheck.setChecked(prefs.getBoolean("preference_tts_kakaotalk_vib", false));
		lineVibCheck.setChecked(prefs.getBoolean("preference_tts_line_vib", false));
		whatsappVibCheck.setChecked(prefs.getBoolean("preference_tts_whatsapp_vib", false));

		if (smsCheck.isChecked())
			smsDetailLayout.setVisibility(View.VISIBLE);
		else
			smsDetailLayout.setVisibility(View.GONE);

		if (kakaotalkCheck.isChecked())
			kakaotalkDetailLayout.setVisibility(View.VISIBLE);
		else
			kakaotalkDetailLayout.setVisibility(View.GONE);

		if (lineCheck.isChecked())
			lineDetailLayout.setVisibility(View.VISIBLE);
		else
			lineDetailLayout.setVisibility(View.GONE);

		if (whatsappCheck.isChecked())
			whatsappDetailLayout.setVisibility(View.VISIBLE);
		else
			whatsappDetailLayout.setVisibility(View.GONE);
    }

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,	long id) {	
		if (DebugConfig.DEBUG)
			Log.d("TTSSettingsActivity", "onItemSelected  position : "+position);

		SharedPreferences.Editor editor;
		switch (parent.getId()) {
		case R.id.spinner_sms_delay:
			if (DebugConfig.DEBUG)
				Log.d("TTSSettingsActivity", "onItemSelected spinner_sms_delay position : "+position);
			editor = prefs.edit();
			editor.putInt("preference_tts_sms_delay", position);
			editor.commit();
			break;

		case R.id.spinner_kakaotalk_delay:
			if (DebugConfig.DEBUG)
				Log.d("TTSSettingsActivity", "onItemSelected spinner_kakaotalk_delay position : "+position);
			editor = prefs.edit();
			editor.putInt("preference_tts_kakaotalk_delay", position);
			editor.commit();
			break;

		case R.id.spinner_line_delay:
			if (DebugConfig.DEBUG)
				Log.d("TTSSettingsActivity", "onItemSelected spinner_line_delay position : "+position);
			editor = prefs.edit();
			editor.putInt("preference_tts_line_delay", position);
			editor.commit();
			break;

		case R.id.spinner_whatsapp_delay:
			if (DebugConfig.DEBUG)
				Log.d("TTSSettingsActivity", "onItemSelected spinner_whatsapp_delay position : "+position);
			editor = prefs.edit();
			editor.putInt("preference_tts_whatsapp_delay", position);
			editor.commit();
			break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		if (DebugConfig.DEBUG)
			Log.d("TTSSettingsActivity", "onNothingSelected");
	}

    @Override
	protected void onPause() {
		// Unregisters so no preference callback reaches this activity while paused; onResume
		// registers it again.
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		prefs.registerOnSharedPreferenceChangeListener(this);

		// Runs on every resume so a stored model or firmware date that changed while this screen
		// was hidden is reflected.
		updateLayoutForDevice();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
		if (key.equals("preference_a2dp_connected")) {
			boolean a2dpConnected = preferences.getBoolean(key, false);
			if (DebugConfig.DEBUG)
				Log.d("TTSSettingsActivity", "a2dpConnected : " + Boolean.toString(a2dpConnected));
			// A connected state enables the four message checkboxes and a disconnected one
			// disables them; callerPhoneCheck is left as it is.
			if (a2dpConnected) {
				smsCheck.setEnabled(true);
				kakaotalkCheck.setEnabled(true);
				lineCheck.setEnabled(true);
				whatsappCheck.setEnabled(true);
			} else {
				smsCheck.setEnabled(false);
				kakaotalkCheck.setEnabled(false);
				lineCheck.setEnabled(false);
				whatsappCheck.setEnabled(false);
			}

		} else if (key.equals("preference_sys_latest_device")) {
			updateLayoutForDevice();
		}
	}

	@Override
	public void onTabChanged(String tabId) {
		if (tabId.equals("app_manual")) {
			
		} else if (tabId.equals("easy_manual")) {
		}
	}
}
