/*
 * Loads one premium preset by the id passed in the intent, shows its details and lets the user
 * store it. onCreate disables the download button, shows a progress dialog and calls loadPreset,
 * which fetches JSON on a worker thread and parses it there into an EqBank held in presetData.
 * parsePreset posts the text fields and enables the button on the UI thread, then DetailHandler
 * hands the bank to the application and sends a command to the main menu. The download button
 * writes the bank to PresetDatabase, stores its row as the device's selection and returns
 * RESULT_OK to the list screen.
 */
package com.gt.android.BTServiceS8;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import audio.eq.parametric.model.bank.EqBank;

import com.gt.android.BTServiceS8.view.FontTextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class PresetPremiumDetailActivity extends Activity implements View.OnClickListener,
                            SharedPreferences.OnSharedPreferenceChangeListener {
    // SharedPreference
    private SharedPreferences prefs = null;
    private String selectedDevice = null;

    private BTServiceReceiver receiver = null;

	private String baseUrl = "http://presets.example/app/musicmode/get.php?id=";
	private ProgressDialog progressDialog = null;
	
	FontTextView titleText = null;
	FontTextView subtitleText = null;
	private TextView writerText = null;
	private TextView descriptionText = null;
	private TextView dateText = null;
	/**
	 * Disabled in onCreate and enabled only after a preset entry has been parsed, so onClick
	 * normally sees presetData set.
	 */
	private Button downloadButton = null;

	/**
	 * Written on the worker thread by parsePreset, then read by the handler and by onClick on the
	 * UI thread.
	 */
	private EqBank presetData = null; 

	private final DetailHandler handler = new DetailHandler(this);

	private static class DetailHandler extends Handler {
		private final WeakReference<PresetPremiumDetailActivity> activityRef;

		public DetailHandler(PresetPremiumDetailActivity activity) {
			activityRef = new WeakReference<PresetPremiumDetailActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			PresetPremiumDetailActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}

			// 101: preset parsed, 102: loading or parsing failed
			switch (msg.what) {
				// On success the parsed bank is stored in the application object before the
				// command goes out, so the receiver of "SBNK:0" can find it there.
				case 101:
					activity.progressDialog.dismiss();

					MyApplication app = (MyApplication)activity.getApplicationContext();
					app.setPremiumBank(activity.presetData);
					activity.receiver.sendCommand(activity, "com.gt.android.BTServiceS8.MainMenu","SBNK:0");
					break;
				case 102:
					activity.progressDialog.dismiss();
					break;
			}
		}
	}
	
	/**
	 * A null id returns without a request, so the dialog stays shown and the button stays
	 * disabled.
	 */
	public void loadPreset(final String presetId) {
		if (presetId == null) {
			return;
		}
		
		new Thread(new Runnable() {
			public void run() {
				String result = null;
				HttpURLConnection conn = null;
		        try
		        {
		            // HttpURLConnection
					Log.d("PresetPremiumDetail", baseUrl + presetId);
		            URL url = new URL(baseUrl + presetId);
		            conn = (HttpURLConnection) url.openConnection();
		            conn.setReadTimeout(3000);
		            conn.setConnectTimeout(3000);
		            conn.setDoOutput(false); // a GET sends no body; output on would make it a POST
		            conn.setDoInput(true);
		            conn.setRequestMethod("GET");
		            conn.setUseCaches(false);
		            conn.connect();

		            InputStream inputStream;		            		            

		            // getResponseCode() : 응답코드 반환
		            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
		                inputStream = conn.getInputStream();
		            else
		                inputStream = conn.getErrorStream();

		            InputStreamReader streamReader = new InputStreamReader(inputStream, "UTF-8");
		            BufferedReader reader = new BufferedReader(streamReader);

		            StringBuilder builder = new StringBuilder();

		            String  str;
		            while ((str = reader.readLine()) != null)
		                builder.append(str);

		            reader.close();
		            conn.disconnect();

		            result = builder.toString().trim();
		        }
		        catch (Exception e)
		        {
		            // The exception text is not JSON, so parsePreset fails and message 102 only
		            // dismisses the dialog.
		            result = e.toString();
		        }
		        finally
		        {
		            // Also on a failed read, so the stream and socket are released.
		            if (conn != null)
		                conn.disconnect();
		        }

		        // Unlike the list screen, parsing runs on this worker thread; parsePreset
		        // therefore posts its own view updates, and the handler message follows.
		        Message msg;
				if (parsePreset(result))
					msg = handler.obtainMessage(101);
				else
					msg = handler.obtainMessage(102);

				handler.sendMessage(msg);
			}
		}).start();
	}

    boolean checkDevice() {
        String deviceName = prefs.getString("preference_sys_latest_device", "GBH-S880");
        int mode = prefs.getInt("preference_a2dp_eq", 0);
        boolean sysSpeaker = prefs.getBoolean("preference_sys_speakermode", false);
        boolean bSuccess = false;

        if (DeviceModels.isSeirenOrFlexAdvanced(deviceName) && mode == DeviceModels.getModelTier(deviceName, this)) {
			if (!sysSpeaker || !DeviceModels.isMfbH7100OrN5Model(deviceName))
				bSuccess = true;
		} else if (DeviceModels.isSeirenMuse(deviceName)) {
			bSuccess = true;
		}

		if (!bSuccess) 
			finish();
		return bSuccess;
    }

    /**
     * Each item must carry string fields, including id and the fifteen band values, that parse as
     * numbers; a missing field or a bad number returns false. Entries parsed before a failure have
     * already updated presetData and the views.
     */
    public boolean parsePreset(String result) {
		if(result == null) 			
			return false;

    	try
    	{
		    JSONObject root = new JSONObject(result);
		    JSONArray list = root.getJSONArray("items");

		    for(int i = 0; i < list.length(); i++){
		    	JSONObject item = list.getJSONObject(i);

		    	final String id = item.getString("id");
		    	final String name = item.getString("name");
		    	String model = item.getString("model");
		    	final String writer = item.getString("writer");
		    	final String description = item.getString("description");
		    	final String regdate = item.getString("regdate");

		    	// All values arrive as JSON strings, so "1000" becomes the int 1000 and "-3.5"
		    	// becomes the float -3.5; a value such as "abc" throws NumberFormatException.
		    	int presetId = Integer.parseInt(id);
		    	int band1f = Integer.parseInt(item.getString("frequency1"));
		    	float band1g = Float.parseFloat(item.getString("gain1"));
		    	float band1q = Float.parseFloat(item.getString("q1"));
		    	int band2f = Integer.parseInt(item.getString("frequency2"));
		    	float band2g = Float.parseFloat(item.getString("gain2"));
		    	float band2q = Float.parseFloat(item.getString("q2"));
		    	int band3f = Integer.parseInt(item.getString("frequency3"));
		    	float band3g = Float.parseFloat(item.getString("gain3"));
		    	float band3q = Float.parseFloat(item.getString("q3"));
		    	int band4f = Integer.parseInt(item.getString("frequency4"));
		    	float band4g = Float.parseFloat(item.getString("gain4"));
		    	float band4q = Float.parseFloat(item.getString("q4"));
		    	int band5f = Integer.parseInt(item.getString("frequency5"));
		    	float band5g = Float.parseFloat(item.getString("gain5"));
		    	float band5q = Float.parseFloat(item.getString("q5"));

		    	// Fields frequencyN, gainN and qN go to getBand(N) for N from 1 to 5.
		    	EqBank eq = new EqBank(5);
		    	eq.setName(name);
		    	eq.setUserMode(true);
		    	eq.setRemovable(true);
		    	eq.getBand(1).getFrequency().setValue(band1f);
		    	eq.getBand(1).getGain().setValue(band1g);
		    	eq.getBand(1).getQ().setValue(band1q);
		    	eq.getBand(2).getFrequency().setValue(band2f);
		    	eq.getBand(2).getGain().setValue(band2g);
		    	eq.getBand(2).getQ().setValue(band2q);
		    	eq.getBand(3).getFrequency().setValue(band3f);
		    	eq.getBand(3).getGain().setValue(band3g);
		    	eq.getBand(3).getQ().setValue(band3q);
		    	eq.getBand(4).getFrequency().setValue(band4f);
		    	eq.getBand(4).getGain().setValue(band4g);
		    	eq.getBand(4).getQ().setValue(band4q);
		    	eq.getBand(5).getFrequency().setValue(band5f);
		    	eq.getBand(5).getGain().setValue(band5g);
		    	eq.getBand(5).getQ().setValue(band5q);
		    	// The premium id is what onClick checks to avoid storing the same preset twice.
		    	eq.setPremiumId(presetId);

		    	// With more than one item, the last one parsed is the preset that is kept and
		    	// shown.
		    	presetData = eq;
		    	         
		    	// The views may be touched only on the UI thread, and this method runs on the
		    	// worker thread.
		    	runOnUiThread(new Runnable() {
	                public void run() {
	                	titleText.setText(name);
	                	subtitleText.setText(name);
	                	writerText.setText(writer);
	                	descriptionText.setText(description);
	                	dateText.setText(regdate);
	                	
	                	downloadButton.setEnabled(true);
	                }
	            });
		    	
		    }
    	}catch (JSONException | NumberFormatException je)
    	{
    		 Log.d("PresetPremiumDetail", je.toString());
    		 return false;
    	}
    	return true;

	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
			
		case R.id.btn_download:
			// Does nothing before a preset has been parsed.
			if (presetData != null) {
				PresetDatabase presetDb = new PresetDatabase(this);
				presetDb.open();
				// If an unmodified copy of this premium id is already stored, nothing is inserted
				// and the screen stays open.
				if (!presetDb.hasUnmodifiedPremium(presetData.getPremiumId())) {
					// Writer, description and date are taken from the views that parsePreset
					// filled.
					long presetIdx = presetDb.insertPremiumPreset(presetData, selectedDevice, 
																    writerText.getText().toString(),
																    descriptionText.getText().toString(),
																    dateText.getText().toString());															  
					// Updated preset
		            SharedPreferences.Editor prefEditor = prefs.edit();
		            // The key uses the suffixed device name, matching the key the list screen
		            // reads in onActivityResult.
		            prefEditor.putLong("preference_usereq_selected_" + selectedDevice, presetIdx);
		            prefEditor.commit();

					// Report success to the caller
					this.setResult(RESULT_OK);
					// finish only schedules closing, so the database close below still runs on
					// this path.
					finish();
				}
				presetDb.close();
			}
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_preset_premium_detail);
        prefs = getSharedPreferences("SYS_Pref", Context.MODE_PRIVATE);
        selectedDevice = prefs.getString("preference_sys_latest_device", "GBH-S880");
        // The suffixed name is both stored with the inserted row and used in the selection key.
        selectedDevice = DeviceModels.appendMmcxSuffix(this, selectedDevice);

		findViewById(R.id.btnBack).setOnClickListener(this);
		
		downloadButton = (Button)findViewById(R.id.btn_download);
		downloadButton.setOnClickListener(this);
		downloadButton.setEnabled(false);
		
		titleText = (FontTextView)findViewById(R.id.FontTextTitle);
		subtitleText = (FontTextView)findViewById(R.id.FontTextTitle01);
		writerText = (TextView)findViewById(R.id.txtWriter);
		descriptionText = (TextView)findViewById(R.id.txtDescription);
		dateText = (TextView)findViewById(R.id.txtDate);
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Please wait.....");
		progressDialog.show();

		receiver = new BTServiceReceiver();
		
		// The id is the presetId that the list screen put in the extra.
		loadPreset(getIntent().getStringExtra("id"));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissed here because a load still in progress would otherwise leave the dialog
		// attached to a destroyed activity.
		progressDialog.dismiss();
	}	

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (DebugConfig.DEBUG) {
            Log.d("PresetPremiumDetail", "onSharedPreferenceChanged key : " + key);
        }

        if (key.equals("preference_sys_latest_device")
                || key.equals("preference_a2dp_eq")
                || key.equals("preference_sys_speakermode")) {
            // checkDevice closes this screen when the connected device or mode no longer qualifies
            // for premium presets.
            checkDevice();
        }
    }

    @Override
    public void onStart() {
        // Paired with the removal in onStop, so checkDevice runs only while the screen is started.
        prefs.registerOnSharedPreferenceChangeListener(this);

        super.onStart();
    }

    @Override
    public void onStop() {
        prefs.unregisterOnSharedPreferenceChangeListener(this);

        super.onStop();
    }
}
