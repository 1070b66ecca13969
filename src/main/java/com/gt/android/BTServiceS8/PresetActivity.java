/*
 * Shows the equalizer presets stored for the most recently used device as a swipeable list, and
 * lets the user select, open, rename, delete or add them. The device name read at creation is used
 * for the database query and also for the key of the per-device selected-preset preference.
 * onCreate, onResume, onActivityResult and the row handlers reload or update both in step, and
 * send an SBNK command with the preset id to the service when a selection is applied. onResume and
 * certain preference changes re-run checkSelectedDevice, which finishes the activity when the
 * device settings no longer qualify. onResume also requests headset and A2DP proxies so that
 * bluetoothConnected is refreshed.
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
import android.bluetooth.BluetoothProfile.ServiceListener;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baoyz.swipemenulistview.BaseSwipListAdapter;
import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import audio.eq.parametric.model.bank.EqBank;

import java.util.List;

@SuppressLint("NewApi")
public class PresetActivity extends Activity implements OnClickListener, OnItemClickListener, OnSharedPreferenceChangeListener 
{
	private SharedPreferences prefs;
	private BluetoothAdapter bluetoothAdapter;
	private BluetoothProxyManager bluetoothProxyManager;
	/**
	 * Written by BluetoothProxyManager once both profile proxies have arrived; it is false while
	 * either proxy is missing.
	 */
	protected boolean bluetoothConnected;
	
	/**
	 * Loaded from presetDb for deviceName and replaced on each reload; row positions from the list
	 * and the swipe menu index straight into it, so it must match what the adapter was last told.
	 */
	private List<EqBank> presets;
	private PresetDatabase presetDb;
	private PresetListAdapter adapter;
	private SwipeMenuListView presetList;
	/**
	 * Id of the preset shown as selected, or -1 when the per-device preference has no value;
	 * getView compares each row's bank id to it.
	 */
	private long selectedPresetId;
	/**
	 * Latest device name with the suffix from DeviceModels.appendMmcxSuffix added; it is used for
	 * presetDb.getPresets and for the preference_usereq_selected_ key.
	 */
	private String deviceName;
	
	
	BTServiceReceiver btServiceReceiver;
	
	
	/**
	 * Converts density-independent pixels to pixels for the current display and truncates the
	 * float result; on a display with density 2.0, 90 dp gives 180 px.
	 */
	private int dpToPx(int dp) 
	{
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}
	
	/**
	 * Reports false when the device has no Bluetooth adapter, so callers need no null check.
	 */
	private boolean isBluetoothOn()
	{
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if(adapter == null)
			return false;
		else
			return adapter.isEnabled();
	}
	
	
	
	/**
	 * Builds the rename dialog with the current name filled in and the cursor after its last
	 * character, then forces the soft keyboard open; the dismiss handler refreshes the list and
	 * toggles the keyboard again. RenameRetryListener calls this again when an empty name is
	 * submitted.
	 */
	public void showRenameDialog(EqBank bank) 
	{
		LayoutInflater inflater = getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.dialog_preset_name, null);
		TextView dialogMessage = (TextView)dialogView.findViewById(R.id.dialog_message);
		dialogMessage.setText(R.string.popupRenamePresetMessage);
		EditText dialogEdit = (EditText)dialogView.findViewById(R.id.dialog_edit);
		dialogEdit.setText(bank.getName());
		dialogEdit.requestFocus();

		Editable text = dialogEdit.getText();
		Selection.setSelection(text, text.length());
		InputMethodManager im = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		im.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.popupRenamePresetTitle);
		builder.setView(dialogView);
		// RenameClickListener changes this same EqBank instance from presets; the list is told on
		// dismissal, so the row shows the new name.
		builder.setPositiveButton(android.R.string.ok, new RenameClickListener(this, dialogView, bank));
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
			}
		});
		builder.setOnDismissListener(new OnDismissListener() 
		{
			@Override
			public void onDismiss(DialogInterface dialog) 
			{
				adapter.notifyDataSetChanged();
				InputMethodManager im = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				im.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.RESULT_UNCHANGED_SHOWN);
			}
		});
		AlertDialog dialog = builder.create();
		// Taps outside the dialog do not close it, so it ends only through its buttons or the back
		// key.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}
	
	
	
	/**
	 * Fetches the headset and A2DP profile proxies asynchronously. Once both have arrived, it
	 * decides whether a compatible device is connected on either profile and then releases both
	 * proxies, so each requestProxies call starts a fresh round.
	 */
	class BluetoothProxyManager 
	{
		protected BluetoothHeadset headset;
		protected BluetoothA2dp a2dp;
		void requestProxies() 
		{
			// Proxies left from an earlier request are released before new ones arrive.
			closeProxies();
			// getProfileProxy returns at once, and the proxies arrive later through
			// headsetListener and a2dpListener; the booleans only tell whether the requests were
			// accepted.
			boolean proxyreturnhsp = bluetoothAdapter.getProfileProxy(
					getApplicationContext(), headsetListener, BluetoothProfile.HEADSET);
			boolean proxyreturna2dp = bluetoothAdapter.getProfileProxy(
					getApplicationContext(), a2dpListener, BluetoothProfile.A2DP);
			Log.d("PresetActivity", "proxyreturnhsp : " + proxyreturnhsp +  " proxyreturna2dp : " + proxyreturna2dp);
		}
		
		/**
		 * Also called from onDestroy; the fields are nulled so that updateConnectionState treats
		 * the proxies as absent until new ones connect.
		 */
		private void closeProxies() 
		{
			bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
			bluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, a2dp);
			headset = null;
			a2dp = null;
		}
		/**
		 * Runs when either profile connects; updateConnectionState acts only once the other proxy
		 * is also present, so the order in which they arrive does not matter.
		 */
		private ServiceListener headsetListener = new ServiceListener() 
		{
			public void onServiceConnected(int profile, BluetoothProfile proxy) {
				if (profile == BluetoothProfile.HEADSET) {
					BluetoothProxyManager.this.headset = (BluetoothHeadset) proxy;
					BluetoothProxyManager.this.updateConnectionState();
				}
			}
			public void onServiceDisconnected(int profile) {
				if (profile == BluetoothProfile.HEADSET) {
					BluetoothProxyManager.this.headset = null;
				}
			}
		};
		private ServiceListener a2dpListener = new ServiceListener() 
		{
			public void onServiceConnected(int profile, BluetoothProfile proxy) 
			{
				if (profile == BluetoothProfile.A2DP) 
				{
					BluetoothProxyManager.this.a2dp = (BluetoothA2dp) proxy;
					BluetoothProxyManager.this.updateConnectionState();
				}
			}
			public void onServiceDisconnected(int profile) 
			{
				if (profile == BluetoothProfile.A2DP) 
				{
					BluetoothProxyManager.this.a2dp = null;
				}
			}
		};
		/**
		 * Returns true on the first connected device whose name DeviceModels.isLegacyCompatModel
		 * accepts and whose state is STATE_CONNECTED. For example, with two devices where only the
		 * second matches, the loop skips the first and returns true on the second. Requires
		 * headset to be non-null.
		 */
		private boolean isHeadsetConnected() 
		{
			List<BluetoothDevice> devices = headset.getConnectedDevices();
			if (devices != null && devices.size() > 0) 
			{
				for (BluetoothDevice device : devices) 
				{
					if (DeviceModels.isLegacyCompatModel(device.getName())) 
					{
						int connectionState = headset.getConnectionState(device);
						if(connectionState == BluetoothProfile.STATE_CONNECTED) 
						{
							if(DebugConfig.enabled) Log.d("PresetActivity", "isConnectedHsp : true");
							return true;
						}
					}
				}
			}
			if(DebugConfig.enabled) Log.d("PresetActivity", "isConnectedHsp : false");
			return false;
		}
		
		/**
		 * Runs the same search as isHeadsetConnected over the A2DP proxy; on a match it also
		 * commits preference_a2dp_connected as true before returning, and a non-match leaves that
		 * preference as it was.
		 */
		private boolean isA2dpConnected() 
		{
			List<BluetoothDevice> devices = a2dp.getConnectedDevices();
			if (devices != null && devices.size() > 0) 
			{
				for (BluetoothDevice device : devices) 
				{
					if (DeviceModels.isLegacyCompatModel(device.getName())) 
					{
						int connectionState = a2dp.getConnectionState(device);
						if(connectionState == BluetoothProfile.STATE_CONNECTED) 
						{
							if(DebugConfig.enabled) Log.d("PresetActivity", "isConnectedA2dp : true");
							SharedPreferences.Editor editor = PresetActivity.this.prefs.edit();
							editor.putBoolean("preference_a2dp_connected", true);
							editor.commit();
							return true;
						}
					}
				}
			}
			if(DebugConfig.enabled) Log.d("PresetActivity", "isConnectedA2dp : false");
			return false;
		}
		
		/**
		 * While either proxy is missing, the state is set to false and nothing is closed. Once
		 * both are present, the state is true if either profile has a matching connected device;
		 * for example, headset false and A2DP true gives true.
		 */
		private void updateConnectionState() 
		{
			if(headset == null || a2dp == null) 
			{
				bluetoothConnected = false;
			} 
			else 
			{
				// Both checks run before the test, so the A2DP check still records its preference
				// when the headset already matches.
				boolean isHead = isHeadsetConnected();
				boolean isA2dp = isA2dpConnected();
				if ((!isHead) && (!isA2dp)) 
				{
					PresetActivity.this.bluetoothConnected = false;
				} 
				else 
				{
					PresetActivity.this.bluetoothConnected = true;
				}
				closeProxies();
			}
		}
	}
	
	

	/**
	 * Returns true for a Seiren or Flex Advanced device whose preference_a2dp_eq equals its model
	 * tier, unless speaker mode is on and isMfbH7100OrN5Model accepts the model; it also returns
	 * true for a Seiren Muse. Every other case finishes the activity and returns false. Example: a
	 * qualifying device with speaker mode on and isMfbH7100OrN5Model true gives isHighModeA2dp
	 * false, skips the Seiren Muse branch and finishes.
	 */
	boolean checkSelectedDevice() {
		// Reads the raw stored name, without the suffix that onCreate adds to the deviceName
		// field.
		String deviceName = prefs.getString("preference_sys_latest_device", "GBH-S880");
		int a2dpEqualizer = prefs.getInt("preference_a2dp_eq", 0);
		if (DeviceModels.isSeirenOrFlexAdvanced(deviceName) && a2dpEqualizer == DeviceModels.getModelTier(deviceName, this)) {
			boolean isHighModeA2dp = true;
			if (prefs.getBoolean("preference_sys_speakermode", false)) {
				isHighModeA2dp = DeviceModels.isMfbH7100OrN5Model(deviceName);
				isHighModeA2dp = !isHighModeA2dp;
			} 
			if (isHighModeA2dp)
			{
				return true;
			} 
		} 
		else if (DeviceModels.isSeirenMuse(deviceName)) {
			return true;
		} 
		finish();
		return false;
	}



	/**
	 * Request codes 1 and 2 match the startActivityForResult calls in onClick. On RESULT_OK both
	 * reload the presets and the stored selection and refresh the list; any other result keeps
	 * what is shown.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) 
	{
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) 
		{
			case 1: // Preset premium
					if (resultCode == RESULT_OK) 
					{
						presets = presetDb.getPresets(deviceName);
						selectedPresetId = prefs.getLong("preference_usereq_selected_" + deviceName, -1);
						adapter.notifyDataSetChanged();
					}
					break;
			case 2: //userEQ
					if (resultCode == RESULT_OK) 
					{
						presets = presetDb.getPresets(deviceName);
						selectedPresetId = prefs.getLong("preference_usereq_selected_" + deviceName, -1);
						adapter.notifyDataSetChanged();
					}
					break;
		}
	}
	


	@Override
	public void onClick(View v) 
	{
		Intent intent;
		// The codes passed here come back in onActivityResult: 2 for the user EQ screen and 1 for
		// the premium screen.
		switch(v.getId())
		{
			case R.id.btnBack:
					finish();
					break;
			case R.id.btnAdd:
					intent = new Intent(this, UserEQActivity.class);
					startActivityForResult(intent, 2);
					break;
			case R.id.btn_premium:
					intent = new Intent(this, PresetPremiumActivity.class);
					startActivityForResult(intent, 1);
					break;
			default: return;
		}
	}



	/**
	 * Reads the device name before opening the database, because the preset query and the
	 * selection key both depend on it. The proxy manager exists only from Honeycomb on, so later
	 * code checks it for null.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_preset);
		prefs = getSharedPreferences("SYS_Pref", Context.MODE_PRIVATE);
		deviceName = prefs.getString("preference_sys_latest_device", "GBH-S880");
		deviceName = DeviceModels.appendMmcxSuffix(this, deviceName);
		
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) 
			bluetoothProxyManager = new BluetoothProxyManager();
		btServiceReceiver = new BTServiceReceiver();
		
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.btnAdd).setOnClickListener(this);
		findViewById(R.id.btn_premium).setOnClickListener(this);
		presetDb = new PresetDatabase(this);
		// Stays open until onDestroy closes it.
		presetDb.open();
		presets = presetDb.getPresets(deviceName);
		selectedPresetId = prefs.getLong("preference_usereq_selected_" + deviceName, -1);
		adapter = new PresetListAdapter();
		
		presetList = (SwipeMenuListView) findViewById(R.id.preset_list);
		presetList.setAdapter(adapter);
		presetList.setOnItemClickListener(this);
		// step 1. create a MenuCreator
		SwipeMenuCreator creator = new SwipeMenuCreator() 
		{
			@Override
			public void create(SwipeMenu menu) 
			{
				// create "rename" item
				SwipeMenuItem openItem = new SwipeMenuItem(getApplicationContext());
				// set item background
				openItem.setBackground(new ColorDrawable(Color.rgb(0xff, 0xff, 0xff)));
				// set item width
				openItem.setWidth(dpToPx(90));
				// set a icon
				openItem.setIcon(R.drawable.icon_rename);
				// add to menu
				menu.addMenuItem(openItem);
				// View type 1 marks removable banks (see getItemViewType), and only they get a
				// second, delete item; non-removable rows also have swiping turned off by
				// getSwipEnableByPosition.
				if(menu.getViewType() == 1)
				{
					// create "delete" item
					SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
					// set item background
					deleteItem.setBackground(new ColorDrawable(Color.rgb(249, 63, 37)));
					// set item width
					deleteItem.setWidth(dpToPx(90));
					// set a icon
					deleteItem.setIcon(R.drawable.icon_wastebasket_white);
					// add to menu
					menu.addMenuItem(deleteItem);
				}

			}
		};
		// set creator
		presetList.setMenuCreator(creator);
		// step 2. listener item click event
		presetList.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu, int index) 
			{
				// index is the item's slot in the menu built by the creator above: 0 is rename,
				// and 1 is delete, which exists only on removable rows.
				EqBank bank = presets.get(position);
		
				switch (index) 
				{
				case 0: // Rename
					
					showRenameDialog(bank);
					break;
		
				case 1: // Delete
					// The preset is removed from both the database and the in-memory list at the
					// same position, so the row positions that follow still line up.
					presetDb.deletePreset(bank);
					presets.remove(position);
					long selected = prefs.getLong("preference_usereq_selected_" + deviceName, -1);
					// If the deleted preset was the stored selection, the device's default preset
					// id from the database becomes the new selection, in both the field and the
					// preference.
					if (bank.getId() == selected) 
					{
						selectedPresetId = presetDb.getDefaultPresetId(deviceName);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putLong("preference_usereq_selected_" + deviceName, selectedPresetId);
						editor.commit();
					}
		
					adapter.notifyDataSetChanged();
					break;
				}
				
				return false;
			}
		});
		// set SwipeListener
		presetList.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() 
		{
		
			@Override
			public void onSwipeStart(int position) 
			{
				
			}
		
			@Override
			public void onSwipeEnd(int position) 
			{
		
			}
		});
		
		// set MenuStateChangeListener
		presetList.setOnMenuStateChangeListener(new SwipeMenuListView.OnMenuStateChangeListener() 
		{
			@Override
			public void onMenuOpen(int position) {
		}
		
			@Override
			public void onMenuClose(int position) {
		
			}
		});
		
		// item long click
		presetList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

	          @Override
	          public boolean onItemLongClick(AdapterView<?> parent, View view,
	                                         int position, long id) 
	          {
	              return false;
	          }
		});
	}



	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the database opened in onCreate, and any proxy still held.
		presetDb.close();
		if (bluetoothProxyManager != null)
			bluetoothProxyManager.closeProxies();
	}




	/**
	 * Opens the tapped preset for editing by its bank id, and sends SBNK with that id only when it
	 * differs from the current selection; selectedPresetId and the preference are not changed
	 * here. The id argument is the row position (see getItemId), so the bank is looked up from
	 * presets.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		EqBank bank = presets.get(position);
		Intent intent = new Intent(this, UserEQActivity.class);
		intent.putExtra("id", bank.getId());
		startActivity(intent);
		if(selectedPresetId != bank.getId())
		{
			btServiceReceiver.sendCommand(this, "com.gt.android.BTServiceS8.MainMenu", "SBNK:" + bank.getId());
		}
	}



	/**
	 * Reads presets directly, so it shows each reassignment of that field once
	 * notifyDataSetChanged is called; the two view types let the swipe menu creator give removable
	 * rows a delete item.
	 */
	class PresetListAdapter extends BaseSwipListAdapter {
		

		@Override
		public int getViewTypeCount() 
		{
			return 2;
		}
		
		@Override
		public int getItemViewType(int position)
		{
			return (getItem(position).isRemovable()) ? 1 : 0;
		}
		
		@Override
		public boolean getSwipEnableByPosition(int position) {
			return getItem(position).isRemovable();
		}

		@Override
		public int getCount() {
			return presets.size();
		}

		@Override
		public EqBank getItem(int position) {
			return presets.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Returns the position, not the bank id.
			return position;
		}

		/**
		 * Reuses convertView when one is given; the ViewHolder constructor tags the newly inflated
		 * view with itself, which is why getTag works right after.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = View.inflate(getApplicationContext(), R.layout.item_list_app, null);
				new ViewHolder(convertView);
			}
			holder = (ViewHolder) convertView.getTag();
		
			EqBank bank = getItem(position);
			String name = bank.getName();
			// A bank with no name falls back to the generic user EQ or simple EQ label.
			if (name == null) {
				if (bank.isUserMode()) {
					name = getApplicationContext().getResources().getString(R.string.function_usereq);
				} else {
					name = getApplicationContext().getResources().getString(R.string.function_simpleeq);
				}
			}
			
			int imageres;
			// In user mode, a premium id above 0 shows the premium icon, or the premium-user icon
			// once the bank is marked modified, and a premium id of 0 or less shows the plain
			// preset icon; banks not in user mode show the easy preset icon.
			if(bank.isUserMode() == true)
			{
				if(bank.getPremiumId() > 0)
				{
					if(bank.isPremiumModified() == true)
					{
						imageres = R.drawable.img_music_premium_user_preset_eq;
					}
					else
					{
						imageres = R.drawable.img_music_premium_preset_eq;
					}
				}
				else
				{
					imageres = R.drawable.img_music_preset_eq;
				}
			}
			else
			{
				imageres = R.drawable.img_music_easy_preset_eq;
			}
			holder.icon.setImageResource(imageres);
		
			holder.nameText.setText(name);
		
			holder.rowLayout.setBackgroundResource(bank.isRemovable() ? R.drawable.preset_item : R.drawable.preset_item_default);
			
			if (bank.getId() == selectedPresetId) {
				holder.rowLayout.setSelected(true);
				holder.radio.setImageResource(R.drawable.img_music_preset_selected);
			} else {
				holder.rowLayout.setSelected(false);
				holder.radio.setImageResource(R.drawable.img_music_preset_unselected);
			}
		
			// A new listener is set on each bind, so a recycled view does not keep an earlier
			// position. Tapping the radio stores the bank id in the field and in the per-device
			// preference, redraws all rows, and sends SBNK with that id.
			holder.radio.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					final EqBank bank = getItem(position);
					selectedPresetId = bank.getId();
					long selectedPresetId = bank.getId();
					SharedPreferences.Editor editor = prefs.edit();
					editor.putLong("preference_usereq_selected_" + deviceName, selectedPresetId);
					editor.commit();
					adapter.notifyDataSetChanged();
					btServiceReceiver.sendCommand(PresetActivity.this, "com.gt.android.BTServiceS8.MainMenu", "SBNK:" + selectedPresetId);
				}
			});
			return convertView;
		}
		
		/**
		 * Holds the row's child views; the constructor stores itself as the view's tag.
		 */
		class ViewHolder {
			ImageView icon;
			ImageView radio;
			TextView nameText;
			RelativeLayout rowLayout;
		
			public ViewHolder(View view) {
				rowLayout = (RelativeLayout) view.findViewById(R.id.rl_item);
				icon = (ImageView) view.findViewById(R.id.iv_icon);
				radio = (ImageView) view.findViewById(R.id.radio);
				nameText = (TextView) view.findViewById(R.id.tv_name);
				view.setTag(this);
			}
		}
		
	}



	/**
	 * Runs only if checkSelectedDevice keeps the activity open. It reloads presets and the
	 * selection, requests fresh proxies when Bluetooth is on, and always resends SBNK with the
	 * selection, which is -1 when none is stored.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if(checkSelectedDevice())
		{
			presets = presetDb.getPresets(deviceName);
			long selected = prefs.getLong("preference_usereq_selected_" + deviceName, -1);

			if(selectedPresetId != selected)
			{
				selectedPresetId = selected;
			}
			// The list is reloaded above, so it is told in any case.
			adapter.notifyDataSetChanged();
			
			if(bluetoothProxyManager != null) 
			{
				if(isBluetoothOn())
				{
					bluetoothProxyManager.requestProxies();
				}
			}
			btServiceReceiver.sendCommand(this, "com.gt.android.BTServiceS8.MainMenu", "SBNK:" + selectedPresetId);
		}
	}




	/**
	 * Only the device, A2DP EQ and speaker mode keys re-run checkSelectedDevice, which can finish
	 * the activity; all other keys are ignored.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) 
	{
		if(DebugConfig.enabled) Log.d("PresetActivity", "onSharedPreferenceChanged key : " + key);
		boolean checkNeeded = false;
		if (key.equals("preference_sys_latest_device")) 
		{
			checkNeeded = true;
		} 
		else if (key.equals("preference_a2dp_eq")) 
		{
			
			checkNeeded = true;
		} 
		else if (key.equals("preference_sys_speakermode")) 
		{
			
			
			checkNeeded = true;
		}

		if (checkNeeded) {
			checkSelectedDevice();
		} 
	}
	
	/**
	 * Listening is limited to the started state by the matching unregister in onStop.
	 */
	@Override
	public void onStart() 
	{
		prefs.registerOnSharedPreferenceChangeListener(this);
		super.onStart();
	}
	
	@Override
	public void onStop() 
	{
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		super.onStop();
	}
}
