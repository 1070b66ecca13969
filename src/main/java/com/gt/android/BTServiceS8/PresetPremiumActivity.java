/*
 * Shows the premium presets available for the current device model. onCreate opens the local
 * preset database, shows a progress dialog and calls loadPresets, which fetches a JSON list on a
 * worker thread and passes the text to parsePresets on the UI thread. parsePresets refills the
 * shared presets list, then PresetHandler dismisses the dialog and refreshes PresetAdapter, whose
 * rows ask the database whether each preset is already stored. Tapping a row opens
 * PresetPremiumDetailActivity with request code 1, and onActivityResult either finishes with
 * RESULT_OK or resends the stored selection. While the screen is started, changes to three device
 * preferences run checkDevice, which can close it.
 */
package com.gt.android.BTServiceS8;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class PresetPremiumActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener,
										SharedPreferences.OnSharedPreferenceChangeListener {
	private ListView presetList = null;
	private TextView emptyText = null;
	/**
	 * Built over the same presets instance that parsePresets refills, so a refill shows up once
	 * notifyDataSetChanged is called.
	 */
	ArrayAdapter<Preset> adapter = null;

    // SharedPreference
    private SharedPreferences prefs = null;
    private String              selectedDevice = null;
    private BTServiceReceiver   receiver = null;

	private String baseUrl = "http://presets.example/app/musicmode/get.php?model=";
	private ProgressDialog progressDialog = null;
	
	/**
	 * Only parsePresets changes this list, and it runs on the UI thread, so the adapter never sees
	 * it change between notifications.
	 */
	ArrayList<Preset> presets = new ArrayList<Preset>();

	/**
	 * Opened in onCreate before loading starts and closed in onDestroy; Preset.isDownloaded
	 * queries it each time a row is bound.
	 */
	PresetDatabase presetDb;

	private final PresetHandler handler = new PresetHandler(this);

	/**
	 * Holds the activity weakly, so a message that arrives after the activity has been collected
	 * is dropped.
	 */
	private static class PresetHandler extends Handler {
		private final WeakReference<PresetPremiumActivity> activityRef;

		public PresetHandler(PresetPremiumActivity activity) {
			activityRef = new WeakReference<PresetPremiumActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			PresetPremiumActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}

			// 101: list parsed, 102: loading or parsing failed
			switch (msg.what) {
				case 101:
				case 102:
					activity.progressDialog.dismiss();
					activity.adapter.notifyDataSetChanged();

					// The empty-list text is only ever hidden here, so it stays visible when
					// loading ends with no presets.
					if (activity.adapter.getCount() > 0) {
						activity.emptyText.setVisibility(View.GONE);
					}
					break;
			}
		}
	}

	/**
	 * A null model returns before any thread starts, so no message is sent and the progress dialog
	 * shown in onCreate stays up.
	 */
	public void loadPresets(final  String deviceModel) {
		if (deviceModel == null) {
			return;
		}
		
		new Thread(new Runnable() {
			public void run() {
				String result = null;
				HttpURLConnection conn = null;
		        try
		        {
		            // HttpURLConnection
					Log.d("PresetPremiumActivity", baseUrl + deviceModel);
		            URL url = new URL(baseUrl + deviceModel);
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

		            // The body is read as UTF-8 and joined without line breaks; for a non-OK
		            // status it is the error body, which goes through the same parsing.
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
		            // The exception text is not JSON, so parsePresets rejects it and the handler
		            // gets message 102.
		            result = e.toString();
		        }
		        finally
		        {
		            // Also on a failed read, so the stream and socket are released.
		            if (conn != null)
		                conn.disconnect();
		        }

		        // The list the adapter shows is refilled on the UI thread only.
		        final String response = result;
		        runOnUiThread(new Runnable() {
		        	public void run() {
				        Message msg;
						if (parsePresets(response))
							msg = handler.obtainMessage(101);
						else
							msg = handler.obtainMessage(102);

						handler.sendMessage(msg);
		        	}
		        });
			}
		}).start();
	}

    /**
     * Succeeds when isSeirenOrFlexAdvanced holds and the stored EQ mode equals getModelTier,
     * unless speaker mode is on and isMfbH7100OrN5Model holds; isSeirenMuse alone also succeeds.
     * Any other combination finishes the activity.
     */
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
     * Expects an object with an items array whose entries each have string id, name, model and
     * writer, and keeps only id and name. The list is cleared only once items is found, so a
     * missing array leaves the old entries in place; an entry missing a field stops the loop with
     * the earlier entries already added and returns false.
     */
    public boolean parsePresets(String result) {
		if(result == null) 			
			return false;

    	try
    	{
		    JSONObject root = new JSONObject(result);
		    JSONArray list = root.getJSONArray("items");

		    presets.clear();
		    for(int i = 0; i < list.length(); i++){
		    	JSONObject item = list.getJSONObject(i);

		    	String id = item.getString("id");
		    	String name = item.getString("name");
		    	String model = item.getString("model");
		    	String writer = item.getString("writer");
		    	
		    	
		    	presets.add(new Preset(id, name));
		    	
		    }
    	}catch (JSONException je)
    	{
    		 Log.d("PresetPremiumActivity", je.toString());
    		 return false;
    	}
    	return true;

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any outcome other than request 1 with RESULT_OK resends the stored selection. Success is
		// passed on to this activity's own caller.
		if (requestCode != 1 || resultCode != RESULT_OK) {
			// The key uses appendMmcxSuffix, which is the suffix the detail screen uses when it
			// stores a download; -1 is sent when nothing is stored.
			long selectedId = prefs.getLong("preference_usereq_selected_" + DeviceModels.appendMmcxSuffix(this, prefs.getString("preference_sys_latest_device", "GBH-S880")), -1);
			receiver.sendCommand(this,"com.gt.android.BTServiceS8.MainMenu", "SBNK:" + selectedId);
		} else {
			this.setResult(RESULT_OK);
			finish();
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_preset_premium);
		prefs = getSharedPreferences("SYS_Pref", Context.MODE_PRIVATE);
		selectedDevice = prefs.getString("preference_sys_latest_device", "GBH-S880");
		// The converted model code is used only to build the list request.
		selectedDevice = DeviceModels.toMfbModelCode(selectedDevice);

		receiver = new BTServiceReceiver();

		findViewById(R.id.btnBack).setOnClickListener(this);
		
		emptyText = (TextView)findViewById(R.id.txtNoPreset);

		adapter = new PresetAdapter(this, R.layout.item_premium, presets);		

		presetList = (ListView)findViewById(R.id.preset_list);
		presetList.setAdapter(adapter);
		presetList.setOnItemClickListener(this);			
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Please wait.....");
		progressDialog.show();
		
		presetDb = new PresetDatabase(this);
		presetDb.open();
		
		// Called last, because the handler reached through this call uses the adapter, empty text
		// and dialog created above.
		loadPresets(selectedDevice);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		progressDialog.dismiss();
		presetDb.close();
	}	

	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		Preset preset = presets.get(position);
		
		Intent intent = new Intent(this, PresetPremiumDetailActivity.class);
		intent.putExtra("id", preset.presetId);
		startActivityForResult(intent, 1);
	}

	class Preset {
		String presetId;
		String presetName;		
		
		public Preset(String id, String name) {
			presetId = id;
			presetName = name;
		}
		
		/**
		 * An id such as "12" checks row 12 in the database.
		 */
		public boolean isDownloaded() {
			// An id that is no number, which the detail screen cannot load either, is never
			// downloaded.
			try {
				return presetDb.hasUnmodifiedPremium(Integer.parseInt(presetId));
			} catch (NumberFormatException e) {
				return false;
			}
		}
	}
	
	/**
	 * Keeps its own reference to the activity's presets list so getView reads the same entries the
	 * adapter counts.
	 */
	private class PresetAdapter extends ArrayAdapter<Preset> {
		private int layoutId;
		private ArrayList<Preset> presets;

		public PresetAdapter(Context context, int resId, ArrayList<Preset> presets) {
			super(context, resId, presets);
			this.presets = presets;
			this.layoutId = resId;
		}

		 @Override
		 public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// A recycled row is reused as is, and both of its views are overwritten below.
			if (view == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = vi.inflate(layoutId, null);
			}

			Preset preset = presets.get(position);
			if (preset != null)	{
				TextView tv = (TextView)view.findViewById(R.id.tv_name);
				tv.setText(preset.presetName);
                // The marker shows only when the database holds an unmodified copy of this preset,
                // so it updates after a download when the list is redrawn.
                view.findViewById(R.id.iv_exist).setVisibility(preset.isDownloaded() ? View.VISIBLE : View.GONE);
			}
			return view;
		 }

	}

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (DebugConfig.DEBUG) {
            Log.d("PresetPremiumActivity", "onSharedPreferenceChanged key : " + key);
        }

        // Only the device name, EQ mode and speaker-mode keys can change checkDevice's result.
        if (key.equals("preference_sys_latest_device")
                || key.equals("preference_a2dp_eq")
                || key.equals("preference_sys_speakermode")) {
            checkDevice();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        // Registered in onStart and removed in onStop, so preference changes close the screen only
        // while it is started.
        prefs.registerOnSharedPreferenceChangeListener(this);

        super.onStart();
    }

    @Override
    public void onStop() {
        prefs.unregisterOnSharedPreferenceChangeListener(this);

        super.onStop();
    }
}
