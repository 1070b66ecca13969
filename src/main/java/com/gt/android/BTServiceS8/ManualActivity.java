/*
 * Shows a two-tab manual screen. Each button opens a manual for the most recently used device,
 * which is read from the "SYS_Pref" preferences. onCreate builds the tabs, wires the buttons and
 * opens the preferences. onResume registers for preference changes and fills the labels, and
 * onPause unregisters, so labels update only while the screen is in front. A change to the
 * latest-device key relabels the screen with headphone or earphone text. Clicks build a web manual
 * address for the app and easy guides, or a PDF address from buildManualUrl for the full manual,
 * which an outside viewer opens.
 */
package com.gt.android.BTServiceS8;

import android.annotation.SuppressLint;
import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TextView;

import com.gt.android.BTServiceS8.view.FontTextView;

import java.util.Locale;

public class ManualActivity extends TabActivity implements TabHost.OnTabChangeListener, View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener {
	TabHost tabHost;
	private android.content.SharedPreferences preferences;
	
	private TextView appManualMenuText;
	private TextView easyManualMenuText;
	private TextView fullManualMenuText;
	private FontTextView easyManualTabTitle;
	
	/**
	 * Builds the full-manual PDF address from the UI locale and a device name. The locale picks a
	 * language suffix, the device picks a file model name, and both are joined onto the base path.
	 * For example, a Chinese locale with a device outside the first list gives langExt "ch" and a
	 * name ending "_Manual_ch.pdf". A Korean locale gives "_Manual.pdf", with no suffix.
	 */
	public String buildManualUrl(String latestDevice) {

		// retrieve local language
		String baseUrl = "https://www.vendor.example/kor/product/manual/";
		String modelName = "MFB-NB5100"; // default
		String langExt = "en";
		Locale locale = getResources().getConfiguration().locale;
		String langLabel = locale.getLanguage();
		// Only Korean and Chinese get their own suffix, and Chinese maps to "ch" rather than the
		// locale's "zh"; every other language falls back to English.
		if (langLabel.equalsIgnoreCase("ko")) {
			langExt = "ko";
		} else if (langLabel.equalsIgnoreCase("zh")) {
			langExt = "ch";
		} else {
			langExt = "en"; // default language
		}
		if(langExt.equals("ch") && (latestDevice.startsWith("GBH-S730")
				|| latestDevice.equals("GBH-S840")
				|| latestDevice.equals("GBH-S850")
				|| latestDevice.equals("GBH-S851")
				|| latestDevice.equals("GBH-S860")))
			langExt = "en";		// 언어가 CH(中文중국)에서 영문메뉴얼 설정

		// select appropriate model name
		if (latestDevice != null) {
			// Names map to a file model in three ways: some are used as they are, family names
			// share one series file, and any name not listed falls to the same series file as the
			// second group.
			if (latestDevice.startsWith("GBH-S730")
					|| latestDevice.equals("GBH-S840"))
				modelName = latestDevice;

			else if (latestDevice.equals("GBH-S850")
					|| latestDevice.equals("GBH-S851")
					|| latestDevice.equals("GBH-S860"))
				modelName = "GBH-S800_Series";
			else if (latestDevice.equals("MFB-E8600")
					|| latestDevice.equals("GBH-S870")
					|| latestDevice.equals("GBH-S880")
					|| latestDevice.equals("MFB-H7100"))
				modelName = latestDevice;
			else if (latestDevice.equals("Adibla Urban"))
				modelName = "adiblaUrban";
			else if (latestDevice.startsWith("GBH-G850"))
				modelName = latestDevice;
			else if (latestDevice.equals("Seiren Soul")
					|| latestDevice.equals("Seiren Air")
					|| latestDevice.equals("Seiren Muse")
					|| latestDevice.equals("Seiren Tech"))
				modelName = "MFB-C7200_Series";
			else if (latestDevice.equals("MFB-N5100") || latestDevice.equals("MFB-N5500") || latestDevice.equals("MFB-E7100")) {
				modelName = latestDevice;
			} else if(latestDevice.equals("Flex L Soul") || latestDevice.equals("Flex L Air")) {
				modelName = "MFB-NB7100";
			} else if (latestDevice.equals("MFB-NB5100S") || latestDevice.equals("MFB-NB5100A")) {
				modelName = "MFB-NB5100";
			} else if (latestDevice.equals("Flex Wave")) {
				modelName = "MFB-BC8100";
			} else if (latestDevice.equals("MFB-E3300") || latestDevice.equals("MFB-E3100 Plus")) {
				modelName = latestDevice;
			} else
				modelName = "GBH-S800_Series";
		} else {
			modelName = "";
		}

		// compose URL
		String url = null;
		// Korean manuals and names that pass the G850 prefix test use the file with no language
		// suffix, whatever the locale.
		if (langExt.equals("ko") || latestDevice.startsWith("GBH-G850")) {
			url = baseUrl + modelName + "_Manual.pdf";
		} else {
			url = baseUrl + modelName + "_Manual_" + langExt + ".pdf";
		}

		return url;
	}
	
	@SuppressLint("StringFormatInvalid")
    void updateManualLabels() {
        // The default applies when no device has been stored yet; onClick uses the same default.
        String latestDevice = preferences.getString("preference_sys_latest_device", "GBH-S880");
        // The result only decides which word, headphone or earphone, goes into the three menu
        // texts and the easy tab title. Each string resource takes that word as its format
        // argument.
        boolean isHeadphone = DeviceModels.isHeadphoneModel(latestDevice);
        if (isHeadphone) {
            appManualMenuText.setText(getString(R.string.appMaunalMenuInfo, getString(R.string.headphone)));
            easyManualMenuText.setText(getString(R.string.easyMaunalMenuInfo, getString(R.string.headphone)));
            fullManualMenuText.setText(getString(R.string.fullMaunalMenuInfo, getString(R.string.headphone)));

            easyManualTabTitle.setText(getString(R.string.easyMaunalTabTitle2, getString(R.string.headphone)));
        } else {
            appManualMenuText.setText(getString(R.string.appMaunalMenuInfo, getString(R.string.earphone)));
            easyManualMenuText.setText(getString(R.string.easyMaunalMenuInfo, getString(R.string.earphone)));
            fullManualMenuText.setText(getString(R.string.fullMaunalMenuInfo, getString(R.string.earphone)));

            easyManualTabTitle.setText(getString(R.string.easyMaunalTabTitle2, getString(R.string.earphone)));
        }
    }


	@Override
	public void onClick(View v) {
		int id = v.getId();
		Intent intent;
		// These three stored values fill the app manual query; the version defaults apply only if
		// nothing was saved.
		String latestDevice = preferences.getString("preference_sys_latest_device", "GBH-S880");
		String swVersion = preferences.getString("preference_sys_swversion", "1.0");
		String firmwareVersion = preferences.getString("preference_sys_firmwareVersion", "Jun 10 2015");
		Locale locale = getResources().getConfiguration().locale;
		String lang = locale.getLanguage();
		
        // Display names are rewritten to model codes for the two web manual queries only. The full
        // manual case below reads the preference again, so buildManualUrl gets the name before
        // this rewrite.
        if(latestDevice.equalsIgnoreCase("Seiren Soul")) {
            latestDevice = "MFB-C7200S";
        } else if(latestDevice.equalsIgnoreCase("Seiren Air")) {
            latestDevice = "MFB-C7200A";
        } else if(latestDevice.equalsIgnoreCase("Seiren Muse")) {
            latestDevice = "MFB-C7200M";
        } else if(latestDevice.equalsIgnoreCase("Seiren Tech")) {
            latestDevice = "MFB-C7200T";
        } else if(latestDevice.equalsIgnoreCase("Flex L Soul")) {
            latestDevice = "MFB-NB7100S";
        } else if(latestDevice.equalsIgnoreCase("Flex L Air")) {
            latestDevice = "MFB-NB7100A";
        } else if(latestDevice.equalsIgnoreCase("Flex Wave")) {
            latestDevice = "MFB-BC8100";
        } else if(latestDevice.equalsIgnoreCase("MFB-E3100 Plus")) {
            latestDevice = "MFB-E3100PLUS";
        }
		
		// Strips both vendor prefixes, so a code like "MFB-X" goes into the query as "X".
		String model = latestDevice.replace("GBH-", "").replace("MFB-", "");
		
		switch (id) {
		case R.id.btnBack:
			finish();
			break;

		case R.id.manual_open_app:
			intent = new Intent(this, WebManualActivity.class);
			
			// The app manual address also carries the app and firmware versions; the easy manual
			// case below sends only model, language and type.
			intent.putExtra("url", "https://www.vendor.example/app/manual/manual.php?model="+model+"&lang="+lang+"&type=app&appver="+swVersion+"&firmver="+firmwareVersion);
			
			startActivity(intent);
			break;
			
		case R.id.manual_open_easy:
			intent = new Intent(this, WebManualActivity.class);
			
			intent.putExtra("url", "https://www.vendor.example/app/manual/manual.php?model="+model+"&lang="+lang+"&type=product");
			
			startActivity(intent);
			break;
			
		case R.id.manual_open_full:
			String url = buildManualUrl(preferences.getString("preference_sys_latest_device", "GBH-S880"));
			// ACTION_VIEW hands the PDF address to whatever app handles it, not to the in-app web
			// view the other two buttons use.
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(intent);
			break;

		default:
			break;
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_manual);

		tabHost = getTabHost();

		FontTextView tf;
		View tabview;

		// Each tab gets its own inflated indicator view. After the second inflate, tabview holds
		// the easy tab's view, and onCreate keeps it later as easyManualTabTitle.
		tabview = LayoutInflater.from(this).inflate(R.layout.tab, null);
		tf = (FontTextView) tabview.findViewById(R.id.tab_text);
		tf.setText(R.string.appMaunalTabTitle);
		tabHost.addTab(tabHost.newTabSpec("app_manual").setIndicator(tabview).setContent(R.id.tab_app));

		tabview = LayoutInflater.from(this).inflate(R.layout.tab, null);
		tf = (FontTextView) tabview.findViewById(R.id.tab_text);
		tf.setText(R.string.easyMaunalTabTitle2);
		tabHost.addTab(tabHost.newTabSpec("easy_manual").setIndicator(tabview).setContent(R.id.tab_easy));

		tabHost.setCurrentTab(0);
		tabHost.setOnTabChangedListener(this);
		
		// add button listener
		findViewById(R.id.manual_open_app).setOnClickListener(this);
		findViewById(R.id.manual_open_easy).setOnClickListener(this);
		findViewById(R.id.manual_open_full).setOnClickListener(this);
		findViewById(R.id.btnBack).setOnClickListener(this);
		
        // Opened here, before onResume runs, because onResume, onPause and updateManualLabels all
        // dereference it.
        preferences = getSharedPreferences("SYS_Pref", MODE_PRIVATE);
		
        appManualMenuText = (TextView)findViewById(R.id.textappmanual);
        easyManualMenuText = (TextView)findViewById(R.id.texteasymanual);
        fullManualMenuText = (TextView)findViewById(R.id.textfullmanual);
        // Must follow the second tab's build, since tabview is reassigned for each tab; this is
        // the title that updateManualLabels relabels.
        easyManualTabTitle = (FontTextView) tabview.findViewById(R.id.tab_text);
	}
	
    @Override
    protected void onPause() {
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the removal in onPause so changes are handled only while visible. The
        // updateManualLabels call then catches any change made while paused.
        preferences.registerOnSharedPreferenceChangeListener(this);
        
        updateManualLabels();
    }

	@Override
	public void onTabChanged(String tabId) {
		if(tabId.equals("app_manual")) {
			
		} else if(tabId.equals("easy_manual")) {
			
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		if(DebugConfig.enabled)           
		    Log.d("ManualActivity", "onSharedPreferenceChanged key : " + key);
		
		// Only the device key affects the labels; other keys are logged in debug builds and
		// otherwise ignored.
		if(key.equals("preference_sys_latest_device")) {
			updateManualLabels();
		}
		
	}
}
