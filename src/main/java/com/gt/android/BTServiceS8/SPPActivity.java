/*
 * Hosts a three-tab screen that turns a stored mode flag on and off, launches companion apps and
 * lists games from a local database that is refreshed over HTTP. Taps on the two mode views flip
 * "preference_zello_onoff" and start or stop BTConnectionService through
 * "preference_sys_connected". Turning the mode off arms a 3-second timer that reverts it unless a
 * "Connected" broadcast arrives first. Bluetooth headset and A2DP proxies are requested on resume
 * and on "btstate" broadcasts, and their answer sets btConnected, which decides whether that timer
 * is armed and which error is shown. The game list cursor comes from GameListDatabase and is
 * requeried after a background fetch imports new rows.
 */
package com.gt.android.BTServiceS8;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.gt.android.BTServiceS8.view.FontTextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Click handling, the broadcast receiver, the delayed runnable and the profile listeners all read
 * and write the same SYS_Pref flags and the btConnected field.
 */
@SuppressLint("NewApi")
public class SPPActivity extends TabActivity implements TabHost.OnTabChangeListener,
        View.OnClickListener, AdapterView.OnItemClickListener {
    TabHost tabHost;

    private Context context;
    private SharedPreferences prefs;
    /**
     * Used by BluetoothProfileManager to request and close the headset and A2DP profile proxies.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Created only on Honeycomb and later and null otherwise, so every use is guarded by a null
     * check.
     */
    private BluetoothProfileManager profileManager;
    private ImageButton zelloButton;
    private ImageButton vobeeButton;
    /**
     * Index 0 is the "on" view and index 1 the "off" view; every selectModeView call maps a true
     * flag to 0 and a false flag to 1.
     */
    private CheckedTextView[] modeViews;
    private TextView helpText;
    private EditText searchInput;
    private ListView gameList;
    private GameListDatabase database;
    private GameListAdapter gameAdapter;

    private Handler handler;
    /**
     * Fires 3 seconds after the mode is turned off while btConnected is true, unless the Connected
     * broadcast removes it first.
     */
    private Runnable zelloEnableRunnable;
    /**
     * True between onResume and onPause; the revert timer shows the pairing dialog only while this
     * flag is set.
     */
    private boolean resumed;

    /**
     * Set by BluetoothProfileManager from the headset and A2DP checks, and false until both
     * proxies have answered.
     */
    protected boolean btConnected = false;
    ConnectionStateReceiver connectionReceiver;

    /**
     * Offered when the revert timer fires with no connected device; OK starts discovery before
     * opening system Bluetooth settings in a new task, so scanning is already running when the
     * settings list appears.
     */
    private void showPairingErrorDialog() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.pairing_error_title))
                .setMessage(getString(R.string.pairing_error_message))
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        SPPActivity.this.startBluetoothDiscovery();
                        Intent intent = new Intent("android.settings.BLUETOOTH_SETTINGS");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        SPPActivity.this.startActivity(intent);
                    }
                })
                .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Shown when an app button is tapped while the mode flag is off; OK only closes the dialog.
     */
    private void showNeedActivateDialog() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.dialog_error_title))
                .setMessage(getString(R.string.need_activate_walkietalkie_mode))
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Returns false when the device has no Bluetooth adapter, so callers can skip proxy requests
     * without their own null check.
     */
    private boolean isBluetoothEnabled() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            return false;
        }
        return bluetoothAdapter.isEnabled();
    }

    /**
     * Only clears the flag; stopping BTConnectionService is left to the callers.
     */
    private void setConnectStateOff() {
        if (DebugConfig.enabled) {
            Log.d("SPPActivity", "setConnectStateOff");
        }

        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("preference_sys_connected", false);
        // commit writes synchronously, so the flag is stored before the caller goes on to stop the
        // service.
        edit.commit();
    }

    /**
     * Stores the flag before starting BTConnectionService, so it is already set when the service
     * is started.
     */
    private void setConnectStateOn() {
        if (DebugConfig.enabled) {
            Log.d("SPPActivity", "setConnectStateOn");
        }

        SharedPreferences.Editor edit = prefs.edit();

        edit.putBoolean("preference_sys_connected", true);
        edit.commit();
        Intent intent = new Intent(this, BTConnectionService.class);
        startService(intent);
    }

    /**
     * Returns false when there is no adapter or it is off; otherwise returns whatever
     * startDiscovery reports.
     */
    private boolean startBluetoothDiscovery() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            return false;
        }
        if (bluetoothAdapter.isEnabled()) {
            return bluetoothAdapter.startDiscovery();
        }
        return false;
    }

    /**
     * Unchecks every view in the group and then checks the given one, giving radio-button
     * behaviour; v must be a CheckedTextView or the cast throws.
     */
    void selectModeView(View v, CheckedTextView[] modeViews) {
        CheckedTextView ctv = (CheckedTextView) v;
        int size = modeViews.length;

        for (int i = 0; i < size; i++) {
            CheckedTextView view = modeViews[i];
            view.setChecked(false);
        }

        ctv.setChecked(true);
    }

    /**
     * Falls back to the store details page through the market scheme when the package has no
     * launch intent, for example when it is not installed.
     */
    void openApp(String packageName) {
        Intent i = getPackageManager().getLaunchIntentForPackage(packageName);
        if (i == null) {
            i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("market://details?id=" + packageName));
        }
        startActivity(i);
    }

    @Override
    public void onClick(View v) {
        // Picks between two video links in the sample and simulation cases; the language
        // comparison ignores case.
        boolean isKorean = getResources().getConfiguration().locale.getLanguage().equalsIgnoreCase("ko");
        Intent intent;
        String str;
        Intent launchIntent;

        switch (v.getId()) {
            case R.id.zello_off:
            case R.id.zello_on:
                // current is the state before the tap; for example, tapping the off view while
                // current is true passes the guard below and flips the flag to false.
                boolean current = prefs.getBoolean("preference_zello_onoff", false);
                // The selected mode tapped again stays as it is.
                if (current == (v.getId() == R.id.zello_on))
                    break;
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("preference_zello_onoff", !current);
                edit.commit();

                if (current) { // the mode is now off
                    sendBroadcast(new Intent("com.gt.mobifren.sppstop"));

                    // The revert timer is armed only when a device is connected; any pending run
                    // is removed first so repeated taps leave a single timer. The service is then
                    // started and sent the GBAT command, and a Connected broadcast inside the 3
                    // seconds cancels the revert.
                    if (btConnected) {
                        handler.removeCallbacks(zelloEnableRunnable);
                        handler.postDelayed(zelloEnableRunnable, 3000);

                        setConnectStateOn();
                        new BTServiceReceiver().sendCommand(this, "com.gt.android.BTServiceS8.MainMenu", "GBAT");
                    }

                    helpText.setText(R.string.setting_spp_modehelp_off);
                } else {
                    // Turning the mode on clears the connection flag and stops the service.
                    setConnectStateOff();
                    helpText.setText(R.string.setting_spp_modehelp_on);
                    stopService(new Intent(this, BTConnectionService.class));
                }

                // current true means the mode was just turned off, so index 1, the off view, is
                // checked; current false checks index 0.
                selectModeView(modeViews[current ? 1 : 0], modeViews);
                break;
            // Starts the installed app only while the mode flag is on and otherwise explains that
            // the mode must be activated; with no launch intent it opens the store page whatever
            // the flag is.
            case R.id.zelloapp:
                launchIntent = getPackageManager().getLaunchIntentForPackage("com.loudtalks");
                if (launchIntent != null) {
                    boolean onOff = prefs.getBoolean("preference_zello_onoff", false);
                    if (onOff)
                        startActivity(launchIntent);
                    else
                        showNeedActivateDialog();
                } else {
                    launchIntent = new Intent(Intent.ACTION_VIEW);
                    launchIntent.setData(Uri.parse("market://details?id=com.loudtalks"));
                    startActivity(launchIntent);
                }

                break;
            // Same flow as the case above, for a second package.
            case R.id.vobeeapp:
                launchIntent = getPackageManager().getLaunchIntentForPackage("com.vobee.android");
                if (launchIntent != null) {
                    boolean onOff = prefs.getBoolean("preference_zello_onoff", false);
                    if (onOff)
                        startActivity(launchIntent);
                    else
                        showNeedActivateDialog();
                } else {
                    launchIntent = new Intent(Intent.ACTION_VIEW);
                    launchIntent.setData(Uri.parse("market://details?id=com.vobee.android"));
                    startActivity(launchIntent);
                }

                break;
            case R.id.txt_homepage:
                intent = new Intent(Intent.ACTION_VIEW);
                str = "https://www.vendor.example/support/developer.php";
                intent.setData(Uri.parse(str));
                startActivity(intent);
                break;

            case R.id.iv_sample:
                intent = new Intent(Intent.ACTION_VIEW);
                str = isKorean ? "https://youtu.be/7JoebZNVOU0" : "https://youtu.be/k0I5MxqrNvA";
                intent.setData(Uri.parse(str));
                startActivity(intent);
                break;
            case R.id.iv_simul:
                intent = new Intent(Intent.ACTION_VIEW);
                str = isKorean ? "https://youtu.be/LZJlMm37k3o" : "https://youtu.be/Zc4poV28aXA";
                intent.setData(Uri.parse(str));
                startActivity(intent);
                break;
            // A new adapter is built around the filtered cursor, and the old cursor is closed only
            // after the list has moved to the new adapter, so the list never shows a closed
            // cursor.
            case R.id.game_search:
                Cursor cursor = database.queryGames(searchInput.getText().toString());
                Cursor previous = gameAdapter.getCursor();
                gameAdapter = new GameListAdapter(this, cursor);
                gameList.setAdapter(gameAdapter);
                // The earlier list's cursor is no longer shown.
                previous.close();

                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0); //강제로 키보드 숨기기
                break;

            // Closing the screen leads to onDestroy, which unregisters the receiver and closes the
            // database.
            case R.id.btnBack:
                finish();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_spp);

        tabHost = getTabHost();

        LayoutInflater layoutInflater = LayoutInflater.from(this);

        // Each tab indicator is its own inflation of the same tab layout, carrying its own label.
        View zello_tabView = layoutInflater.inflate(R.layout.tab, null);
        ((FontTextView) zello_tabView.findViewById(R.id.tab_text)).setText(R.string.game_setting_title);
        tabHost.addTab(tabHost.newTabSpec("zello").setIndicator(zello_tabView).setContent(R.id.tab_zello));

        View game_vibration_tabView = layoutInflater.inflate(R.layout.tab, null);
        ((FontTextView) game_vibration_tabView.findViewById(R.id.tab_text)).setText(R.string.game_vibration_title);
        tabHost.addTab(tabHost.newTabSpec("game_vibration").setIndicator(game_vibration_tabView).setContent(R.id.tab_game_vibration));

        View game_list_tabView = layoutInflater.inflate(R.layout.tab, null);
        ((FontTextView) game_list_tabView.findViewById(R.id.tab_text)).setText(R.string.game_list_title);
        tabHost.addTab(tabHost.newTabSpec("game_list").setIndicator(game_list_tabView).setContent(R.id.tab_game_list));

        // The first tab is selected before the listener is set, so this initial selection never
        // reaches onTabChanged.
        tabHost.setCurrentTab(0);
        tabHost.setOnTabChangedListener(this);


        context = this;
        helpText = (TextView) findViewById(R.id.sppmodehelp);
        vobeeButton = (ImageButton) findViewById(R.id.vobeeapp);
        vobeeButton.setOnClickListener(this);

        zelloButton = (ImageButton) findViewById(R.id.zelloapp);
        zelloButton.setOnClickListener(this);

        // All mode and connection flags live in the private SYS_Pref file.
        prefs = getSharedPreferences("SYS_Pref", Context.MODE_PRIVATE);

        CheckedTextView zelloOn = (CheckedTextView) findViewById(R.id.zello_on);
        zelloOn.setOnClickListener(this);

        CheckedTextView zelloOff = (CheckedTextView) findViewById(R.id.zello_off);
        zelloOff.setOnClickListener(this);

        modeViews = new CheckedTextView[2];
        modeViews[0] = zelloOn;
        modeViews[1] = zelloOff;
        // A stored true checks index 0; false, including a first run with nothing stored, checks
        // index 1.
        selectModeView(modeViews[prefs.getBoolean("preference_zello_onoff", false) ? 0 : 1], modeViews);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Profile proxies need API 11; on older systems profileManager stays null and btConnected
        // stays false, so turning the mode off never arms the revert timer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            profileManager = new BluetoothProfileManager();

        helpText.setText(prefs.getBoolean("preference_zello_onoff", false) ? R.string.setting_spp_modehelp_on : R.string.setting_spp_modehelp_off);

        // Connected cancels the revert timer; btstate triggers a new profile check.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.gt.android.BTServiceS8.Connected");
        filter.addAction("com.gt.android.BTServiceS8.btstate");

        connectionReceiver = new ConnectionStateReceiver();
        registerReceiver(connectionReceiver, filter);

        // Runs when no connection confirmation arrived in time after turning the mode off
        zelloEnableRunnable = new Runnable() {
            @Override
            public void run() {
                // Forces the flag back on and mirrors the on branch of onClick: connection flag
                // cleared, help text for on, service stopped, on view checked.
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("preference_zello_onoff", true);
                edit.commit();

                setConnectStateOff();
                helpText.setText(R.string.setting_spp_modehelp_on);

                Intent intent = new Intent(context, BTConnectionService.class);
                stopService(intent);

                selectModeView(modeViews[prefs.getBoolean("preference_zello_onoff", false) ? 0 : 1], modeViews);

                // The one-second vibration happens whether or not the screen is in front.
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                vibrator.vibrate(1000);

                Log.d("SPPActivity", "mBTConnected " + btConnected);
                // The dialog is shown only with a resumed activity and no connected device; in
                // every other case a long toast reports the failure instead.
                if (!btConnected && resumed) {
                    showPairingErrorDialog();
                } else {
                    Toast.makeText(context, getString(R.string.walkietalkie_mode_error_contents), Toast.LENGTH_LONG).show();
                }
            }
        };

        // Created on the main thread in onCreate, so the delayed runnable runs on the UI thread.
        handler = new Handler();

        findViewById(R.id.txt_homepage).setOnClickListener(this);
        findViewById(R.id.iv_sample).setOnClickListener(this);
        findViewById(R.id.iv_simul).setOnClickListener(this);
        findViewById(R.id.game_search).setOnClickListener(this);
        findViewById(R.id.btnBack).setOnClickListener(this);

        gameList = findViewById(R.id.game_list);
        searchInput = findViewById(R.id.txt_search);
        // The database stays open for the activity's lifetime; search, item clicks and the initial
        // list all query it directly.
        database = new GameListDatabase(this);
        database.open();

        // The list first shows the rows already stored; the fetch task requeries this cursor after
        // importing.
        Cursor cursor = database.getAllGames();
        gameAdapter = new GameListAdapter(this, cursor);
        gameList.setAdapter(gameAdapter);
        gameList.setOnItemClickListener(this);

        // Started on every creation, so each recreation of the activity fetches the list again.
        GameListFetchTask gameListFetchTask = new GameListFetchTask();
        gameListFetchTask.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(connectionReceiver);
        database.close();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // id is the row id supplied by the adapter; its package name is looked up and then
        // launched, or its store page opened.
        openApp(database.getPackageName(id));
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        resumed = true;

        // Proxies are closed after each evaluation, so they are requested again every time the
        // screen returns.
        if (profileManager != null && isBluetoothEnabled()) {
            profileManager.requestProfileProxies();
        }

        gameAdapter.notifyDataSetInvalidated(); //갱신
    }

    /**
     * Tab switches need no handling; the registered listener does nothing.
     */
    @Override
    public void onTabChanged(String tabId) {
    }

    /**
     * Requests headset and A2DP proxies asynchronously; each listener stores its proxy and
     * re-evaluates, and only when both are present is btConnected computed and both proxies
     * closed. Example: if the headset proxy arrives first, btConnected is set false, and the real
     * check runs when the A2DP proxy follows.
     */
    class BluetoothProfileManager {
        protected BluetoothHeadset headset;
        protected BluetoothA2dp a2dp;

        private BluetoothProfile.ServiceListener headsetListener = new BluetoothProfile.ServiceListener() {
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                if (profile == BluetoothProfile.HEADSET) {
                    headset = (BluetoothHeadset) proxy;
                    updateBtConnectedState();
                }
            }

            public void onServiceDisconnected(int profile) {
                if (profile == BluetoothProfile.HEADSET) {
                    headset = null;
                }
            }
        };

        private BluetoothProfile.ServiceListener a2dpListener = new BluetoothProfile.ServiceListener() {
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                if (profile == BluetoothProfile.A2DP) {
                    a2dp = (BluetoothA2dp) proxy;
                    updateBtConnectedState();
                }
            }

            public void onServiceDisconnected(int profile) {
                if (profile == BluetoothProfile.A2DP) {
                    a2dp = null;
                }
            }
        };

        /**
         * Runs after every full evaluation, so both fields are null until the next
         * requestProfileProxies, and a later onServiceDisconnected finds them already cleared.
         */
        private void closeProxies() {
            bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
            bluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, a2dp);
            headset = null;
            a2dp = null;
        }

        /**
         * True if any connected A2DP device has a name DeviceModels.isLegacyCompatModel accepts
         * and reports STATE_CONNECTED; a match also stores preference_a2dp_connected as true, and
         * this method never writes false.
         */
        private boolean isA2dpConnected() {
            List<BluetoothDevice> devices = a2dp.getConnectedDevices();
            if (devices != null && devices.size() > 0) {

                for (BluetoothDevice device : devices) {
                    if (DeviceModels.isLegacyCompatModel(device.getName()) == true && a2dp.getConnectionState(device) == BluetoothProfile.STATE_CONNECTED) {
                        if (DebugConfig.enabled) {
                            Log.d("SPPActivity", "isConnectedA2dp : true");
                        }

                        SharedPreferences.Editor edit = prefs.edit();

                        edit.putBoolean("preference_a2dp_connected", true);
                        edit.commit();
                        return true;
                    }
                }
            }

            if (DebugConfig.enabled) {
                Log.d("SPPActivity", "isConnectedA2dp : false");
            }
            return false;
        }

        /**
         * Same device test as isA2dpConnected, applied to the headset proxy and without writing
         * any preference.
         */
        private boolean isHeadsetConnected() {
            List<BluetoothDevice> devices = headset.getConnectedDevices();
            if (devices != null && devices.size() > 0) {
                for (BluetoothDevice device : devices) {
                    if (DeviceModels.isLegacyCompatModel(device.getName()) && headset.getConnectionState(device) == BluetoothProfile.STATE_CONNECTED) {
                        if (DebugConfig.enabled) {
                            Log.d("SPPActivity", "isConnectedHsp : true");
                        }
                        return true;
                    }
                }
            }
            if (DebugConfig.enabled) {
                Log.d("SPPActivity", "isConnectedHsp : false");
            }
            return false;
        }

        private void updateBtConnectedState() {
            // Each listener calls this when its own proxy arrives; while the other is still
            // missing the state is reported as not connected and the proxies stay open.
            if (headset == null || a2dp == null) {
                btConnected = false;
                return;
            }
            // Both checks run so the A2DP state is always stored
            boolean headsetConnected = isHeadsetConnected();
            boolean a2dpConnected = isA2dpConnected();
            btConnected = headsetConnected || a2dpConnected;
            // Closing here means every new check needs another requestProfileProxies call.
            closeProxies();
        }

        /**
         * The return values only say whether each request was accepted; the proxies themselves
         * arrive later through the two listeners.
         */
        void requestProfileProxies() {
            boolean connectedHeadset = bluetoothAdapter.getProfileProxy(getApplicationContext(), headsetListener, BluetoothProfile.HEADSET);
            boolean connectedA2dp = bluetoothAdapter.getProfileProxy(getApplicationContext(), a2dpListener, BluetoothProfile.A2DP);
            Log.d("SPPActivity", "proxyreturnhsp : " + connectedHeadset + " proxyreturna2dp : " + connectedA2dp);
        }
    }

    public class ConnectionStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A Connected broadcast while the flag is off means the device answered in time, so
            // the pending revert is cancelled.
            if (action.equals("com.gt.android.BTServiceS8.Connected")) {
                if (!prefs.getBoolean("preference_zello_onoff", false)) {
                    handler.removeCallbacks(zelloEnableRunnable);
                }
            } else if (action.equals("com.gt.android.BTServiceS8.btstate")) {
                if (profileManager != null && isBluetoothEnabled()) {
                    profileManager.requestProfileProxies();
                }
            }
        }
    }

    /**
     * Downloads the game list as JSON off the UI thread and imports it on the UI thread; the
     * String result is either the trimmed response body or an exception's text.
     */
    public class GameListFetchTask extends AsyncTask<String, Integer, String> {
        String tag = GameListFetchTask.class.getSimpleName();

        @Override
        protected String doInBackground(String... strings) {
            try {
                String url = "http://gamelist.example/game_list/getsbyjson.php?rowCount=-1";
                Log.d(tag, url);

                HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();

                // The same 3000 ms limit applies to connecting and to each read; a timeout ends up
                // in the catch below.
                int timeout = 3000; //(ms)
                con.setReadTimeout(timeout);
                con.setConnectTimeout(timeout);
                con.setDoOutput(true);
                con.setDoInput(true);
                con.setRequestMethod("GET");
                con.setUseCaches(false);
                con.connect();

                StringBuilder sb = new StringBuilder();
                InputStream is;

                // Non-200 responses read the error stream, so that body still reaches
                // onPostExecute, where it is imported only if it parses as the expected JSON.
                int response = con.getResponseCode();
                if (response == HttpURLConnection.HTTP_OK)
                    is = con.getInputStream();
                else
                    is = con.getErrorStream();

                InputStreamReader isr = new InputStreamReader(is, "UTF-8");
                BufferedReader br = new BufferedReader(isr);

                String line = null;
                // Lines are joined without separators, which leaves JSON intact because line
                // breaks there are only whitespace between tokens.
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }

                br.close();
                con.disconnect();

                return sb.toString().trim();

            } catch (Exception e) {
                // Returning the exception text means onPostExecute still tries to parse it;
                // parsing fails and the list is left unchanged.
                return e.toString();
            }
        }

        @Override
        protected void onPostExecute(String s) {
            if (s != null) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    // The value is unused, but a missing or non-numeric total throws and skips the
                    // whole import.
                    jsonObject.getInt("total");

                    // A separate database object is opened for the import and closed afterwards,
                    // leaving the activity's own connection open.
                    GameListDatabase database = new GameListDatabase(SPPActivity.this);
                    database.open();

                    JSONArray rows = jsonObject.getJSONArray("rows");
                    database.importGames(rows);

                    // requery reloads the adapter's list cursor in place, so the imported rows
                    // appear without building a new adapter.
                    gameAdapter.getListCursor().requery();
                    gameAdapter.notifyDataSetChanged();
                    gameAdapter.notifyDataSetInvalidated();

                    database.close();
                } catch (Exception e) {

                }
            }

            super.onPostExecute(s);
        }
    }
}
