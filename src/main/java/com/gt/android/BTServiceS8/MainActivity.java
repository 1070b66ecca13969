/*
 * Runs the main screen for a Bluetooth headset. It shows the current track with its seek position,
 * lyrics, visualizer and album art, and lets the user pick EQ presets on a rotary wheel or with
 * arrow buttons, set volume and switch headset modes. User actions become short text commands sent
 * through BTServiceReceiver. Headset state such as battery, volume, EQ index and modes is read
 * back from the SYS_Pref preferences, and onSharedPreferenceChanged turns each changed key into a
 * UI update. That listener is active only between onStart and onStop, so onResume re-reads model,
 * mode and battery state and fires staggered status requests. eqPresetIndex and eqPresetCount are
 * shared by applyEqPreset, angleToPresetIndex and presetStartAnimation, which together keep the
 * wheel angle, the preset images and the stored preset in step.
 */
package com.gt.android.BTServiceS8;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.gt.android.BTServiceS8.pedometer.PedometerMainActivity;
import com.gt.android.BTServiceS8.view.FontTextView;
import com.gt.android.BTServiceS8.view.RadiusImageView;
import com.gt.android.BTServiceS8.view.RotorView;
import com.gt.android.BTServiceS8.view.VisualizerView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class MainActivity extends BasePlaybackActivity implements
        TextToSpeech.OnInitListener, View.OnClickListener,
        SharedPreferences.OnSharedPreferenceChangeListener, SeekBar.OnSeekBarChangeListener {

	/**
	 * Message codes for mUiHandler. MSG_UPDATE_ELAPSED_TIME drives the clock refresh about once a
	 * second. MSG_ADJUST_SEEK_POS carries a seek-bar position from 0 to 1000 in arg1.
	 * handleMessage consumes both codes and passes every other code to the base class.
	 */
	private static final int MSG_UPDATE_ELAPSED_TIME = 10;
	private static final int MSG_ADJUST_SEEK_POS = 18;

	private ImageButton eqPrivButton, eqNextButton, bassModeButton,
			speakerModeButton, bassEnhanceButton, surroundButton,
			musicListButton, presetButton;
	private ImageView batteryIcon, bluetoothIcon;
	
    private TextView modelNameText;
    private FontTextView eqNameText, eqInfoText,mmcxUserEqState;
    private ImageView eqInitialView;
    private FontTextView mediaTitleText,mediaArtistText;
    private TextView elapsedText,durationText;
    private LazyCoverView albumCover;
	private Button mediaTabButton,functionsTabButton;
	   
    private ImageButton volumeDownButton, volumeUpButton;
    private SeekBar mediaVolumeSeekBar, seekBar;
    private RadiusImageView radiusMode , streamingCover;
    private ImageView bgMask; 
    private RadiusImageView radiusImageMask;
    /**
     * Static, so the last known headset volume outlives a new instance of this activity; onCreate
     * pushes it into the volume bar through setVolume. setVolume keeps it within 0..15, and the
     * volume buttons and seek bar keep it at 1 or more.
     */
    public static int savedVolume;
    /**
     * Position of the active EQ preset, first read from preference_a2dp_eq. It is clamped to the
     * model's preset count in onCreate and then changed by the wheel, the arrow buttons and
     * preference changes. It indexes every per-model resource array in applyEqPreset.
     */
    private int eqPresetIndex;
    private View volumeLayout;
    
    /**
     * Both flags are set in onInit once the speech engine answers. The TTS function button reads
     * them to choose between opening TTSActivity, showing a language dialog, or showing a "still
     * checking" dialog.
     */
    public static boolean ttsReady;
    public static boolean ttsLanguageAvailable;
    private TextToSpeech tts;
    private AlertDialog pairingErrorDialog;
    private AlertDialog sppDialog;
    /**
     * Number of presets for the current model and mode. It starts at 7 until applyEqPreset
     * replaces it with the length of the matching info array. angleToPresetIndex and
     * presetStartAnimation split the circle into twice this many slots, so the value must match
     * the images being shown.
     */
    public static int eqPresetCount = 7;

    private CheckBox mmcxCheckBox ,boneCheckBox,lyricsCheckBox;
    
    /**
     * Each array holds drawable ids, one entry per preset, for one model family. They are obtained
     * once in onCreate and read by preset position, with -1 as the fallback id.
     */
    private TypedArray modeWave880Normal;
    private TypedArray modeWave880Bass;
    private TypedArray modeWave870;
    private TypedArray modeWave850;
    private TypedArray modeWave730Normal;
    private TypedArray modeWave730Bass;
    private TypedArray modeWave7200;
    private TypedArray modeWaveH7100;
    private TypedArray modeWaveC7200;
    private TypedArray modeWaveNb7100;
    private TypedArray modeWaveNb5100;
    private TypedArray modeWaveE3300;
    private TypedArray modeWaveE3100Plus;
    private TypedArray modeWaveBc8100;
    
    private TypedArray eqInitial880Normal;
    private TypedArray eqInitial880Bass;
    private TypedArray eqInitial870;
    private TypedArray eqInitial850;
    private TypedArray eqInitial730Normal; 
    private TypedArray eqInitial730Bass; 
    private TypedArray eqInitial7200;
    private TypedArray eqInitialH7100;
    private TypedArray eqInitialC7200;
    private TypedArray eqInitialNb7100;
    private TypedArray eqInitialE3100Plus;
    private TypedArray eqInitialE3300;
    private TypedArray eqInitialNb5100;
    private TypedArray eqInitialBc8100;
    
    /**
     * eqNames supplies the preset title for every model. The eqInfo arrays supply the description
     * text and, for several models, the content description. The accessibilityEqNames arrays
     * supply the content description for the remaining models. The length of the info array chosen
     * in applyEqPreset becomes eqPresetCount.
     */
    private String[] eqNames;
    private String[] eqInfo880Normal;
    private String[] eqInfo880Bass;
    private String[] eqInfo870;
    private String[] eqInfo850;
    private String[] eqInfo730Normal;
    private String[] eqInfo730Bass;
    private String[] eqInfo7200;
    private String[] eqInfoH7100;
    private String[] eqInfoC7200;
    private String[] eqInfoNb7100;
    private String[] eqInfoNb5100;
    private String[] eqInfoE3300;
    private String[] eqInfoE3100Plus;
    private String[] eqInfoBc8100;
    private String[] accessibilityEqNames880Bass;
    private String[] accessibilityEqNames870;
    private String[] accessibilityEqNames850;
    private String[] accessibilityEqNames730Bass;
    private String[] accessibilityEqNames7200;
    private String[] accessibilityEqNamesH7100;
    
	/**
	 * True while a finger is down on the seek bar, the volume bar, the lyrics list or the rotor.
	 * dispatchTouchEvent skips fling detection while it is set, so dragging those controls never
	 * flips pages.
	 */
	protected boolean touchLocked;
	/**
	 * Set in onPause and cleared in onResume. When set, updateElapsedTime stops re-posting itself,
	 * which ends the clock tick while the screen is hidden.
	 */
	private boolean paused;	
	private boolean activityVisible = true;
	private boolean seekBarDragging;
	/**
	 * Length of the current track in milliseconds. A value of 0 means no track or an unknown
	 * length, and updateElapsedTime then keeps the seek bar at 0 instead of dividing by it.
	 */
	private long durationMillis;
	/**
	 * Time in milliseconds of the last EQ or mode preference change. A volume preference change
	 * arriving less than 2000 ms after it does not pop up the volume bar.
	 */
	private long lastSettingChangeTime = 0L;
	
	private AlertDialog speakerDialog,boneMmcxDialog,mmcxDialog;
	/**
	 * Pages of the main screen. Child 0 is the media page, which updateTabSelection maps to the
	 * media tab, and showNextPage never goes past child 3.
	 */
	ViewFlipper viewFlipper;
	Animation inAnimation,outAnimation,prevInAnimation,prevOutAnimation;

	private Typeface typeface = null;
	private Animation fadeAnimation;
	private SharedPreferences prefs;
	private SharedPreferences settingsPrefs;
	private ViewGroup topLayout;
	private ImageView wheelOuterImage;
	private RotorView rotorView;
	private View lyricsLayout;
	private ListView lyricsList;
	private LyricsAdapter lyricsAdapter;
	private MediaTrack currentSong;
	private RelativeLayout onoLayout;
	private ViewFlipper onoFlipper;
	private ImageView eqInitialOnoView;
	private ImageView streamingBgView;
	private LinearLayout controlsTopLayout;
	/**
	 * Package name passed in the "pkgname" extra. When it is non-null, onCreate starts in the
	 * app-link playback UI and applyAppLink looks up the matching icon.
	 */
	private String appLinkPackageName;
	private String[] appPackageNames;
	private TypedArray applinkIcons;
	private MicSetting micSetting;
	private VibrationSetting vibrationSetting;
	
	/**
	 * The hide runnables are created here, before any click can post them. onClick hands them to
	 * mHandler.postDelayed, and the dialogs' dismiss listeners cancel them with removeCallbacks.
	 */
	public MainActivity() {
		new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String message = intent.getExtras().getString("message");
				MessageAlert.start(getApplicationContext());
				Toast.makeText(getApplicationContext(), "New Message: "+message,Toast.LENGTH_LONG).show();
				MessageAlert.stop();
			}
		};
		mmcxDialogHideTaskRunnable = new Runnable() {
			@Override
			public void run() {
				showMmcxDialog(false);
			}
		};
		boneDialogHideTaskRunnable = new Runnable() {
			@Override
			public void run() {
				showBoneDialog(false);
			}
		};
		// Both flags start false. The first updateAlbumCoverMode call that finds the mode enabled
		// therefore counts as a change and starts the slideshow.
		albumCoverMode = false;
		lyricsModeFlag = false;
	}

	private Runnable mmcxDialogHideTaskRunnable;
	private Runnable boneDialogHideTaskRunnable;
	private VisualizerView visualizerView;
	/**
	 * Result of the last updateAlbumCoverMode call. The next result is compared with it so the
	 * flipper is started or stopped only when the mode actually changes.
	 */
	boolean albumCoverMode;
	/**
	 * True while the app-link playback UI is shown, as set by setPlaybackUi. Playback buttons then
	 * send media key events instead of driving the local player, lyrics are not loaded, and onStop
	 * starts the floating services.
	 */
	private boolean lyricsModeFlag;

	private Visualizer visualizer;
	/**
	 * Last waveform received from the visualizer. It starts filled with -128 so that a silent
	 * capture compares equal to it.
	 */
	private byte visualizerBytes[];
	
    /**
     * Any message hides the volume bar and brings back the model name that was hidden when the bar
     * opened. Senders post what 0 with a 5000 ms delay, and onStartTrackingTouch removes the
     * pending message while the user drags the bar.
     */
    Handler volumeHideHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            volumeLayout.setVisibility(View.INVISIBLE);
            if( modelNameText.getVisibility() ==  View.GONE)
            	modelNameText.setVisibility(View.VISIBLE);
        }
    };
    com.gt.android.BTServiceS8.view.MainApplication mainApplication = com.gt.android.BTServiceS8.view.MainApplication.getInstance();

	/**
	 * Shared buffer for DateUtils.formatElapsedTime for both the elapsed and the duration text. It
	 * is only safe because both are called on the UI thread.
	 */
	private final StringBuilder timeBuilder = new StringBuilder();

	/**
	 * A horizontal swipe longer than 120 px picks the page. Right to left shows the next page and
	 * left to right the previous one. Example: a swipe from x 400 to x 250 is 150 px, so it shows
	 * the next page. Shorter swipes return false so the touch goes on to the views.
	 */
	GestureDetector.SimpleOnGestureListener flingListener = new GestureDetector.SimpleOnGestureListener() {
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (e1 == null || e2 == null)
				return false;

			if (e1.getX() - e2.getX() > 120) {
				showNextPage();
			} else if (e2.getX() - e1.getX() > 120) {
				showPreviousPage();
			} else
				return false;
			
			updateTabSelection();
			
			return true;
		}
	};
	
	/**
	 * Fed from dispatchTouchEvent for every touch on the activity, except while touchLocked is
	 * set.
	 */
	GestureDetector gestureDetector = new GestureDetector(flingListener);

    /**
     * value is the battery level: 1..5 pick the five battery images, and 0 is shown like 1. Any
     * other value, such as -1, means not connected. ProfileConnector.checkConnection calls with
     * force=true after checking the Bluetooth profiles. An unforced call with a level of 0 or more
     * starts such a profile check first, and for levels 0..5 it returns before drawing when a
     * connector exists, so the icon changes only when that check calls back with force=true.
     */
    private void updateBatteryIcon(int value, boolean force){
    	// Stops the low-battery blinking from an earlier call so a new level does not keep
    	// flashing.
    	final Animation previousAnimation = batteryIcon.getAnimation();
    	if (previousAnimation == fadeAnimation) {
    		batteryIcon.clearAnimation();
    	}
    	
		if (value > -1 && !force) {
			if (profileConnector != null && isBluetoothEnabled()) {
				profileConnector.connectProfiles();
        	}
		}
		
		// Walkie-talkie mode takes precedence over the connection state: it shows its own icon and
		// hides the battery and model name.
		if (settingsPrefs.getBoolean("preference_zello_onoff", false)) {
			bluetoothIcon.setImageResource(R.drawable.icn_not_connect_walkietalkie);
			bluetoothIcon.setContentDescription(getString(R.string.accessibility_bt_walkietalkie_mode));
			batteryIcon.setVisibility(View.INVISIBLE);
	        modelNameText.setVisibility(View.INVISIBLE);
		} else if (settingsPrefs.getBoolean("preference_sys_connected", false)) {
            switch (value) {
			// Levels 0 and 1 share the lowest image with a blinking fade, and the content
			// description reports level 1.
			case 0:
			case 1:
				if (profileConnector != null && !force)
					return;
				batteryIcon.setVisibility(View.VISIBLE);
				modelNameText.setVisibility(View.VISIBLE);
				batteryIcon.setImageResource(R.drawable.main_title_bat_0);
				batteryIcon.startAnimation(fadeAnimation);
				batteryIcon.setContentDescription(getString(
						R.string.accessibility_bat,
						Integer.toString(1)));
				bluetoothIcon.setImageResource(R.drawable.img_bt_connect);
				bluetoothIcon.setContentDescription(getString(R.string.bluetoothConnectAccessibilityValue));
				break;
            case 2:
            	if (profileConnector != null && !force)
            		return;
            	batteryIcon.setVisibility(View.VISIBLE);
            	modelNameText.setVisibility(View.VISIBLE);
                batteryIcon.setImageResource(R.drawable.main_title_bat_1);
                batteryIcon.setContentDescription(getString(
        				R.string.accessibility_bat,
        				Integer.toString(2)));
                bluetoothIcon.setImageResource(R.drawable.img_bt_connect);
                bluetoothIcon.setContentDescription(getString(R.string.bluetoothConnectAccessibilityValue));
            	break;
            case 3:
            	if (profileConnector != null && !force)
            		return;
            	batteryIcon.setVisibility(View.VISIBLE);
            	modelNameText.setVisibility(View.VISIBLE);
                batteryIcon.setImageResource(R.drawable.main_title_bat_2);
                bluetoothIcon.setImageResource(R.drawable.img_bt_connect);
                batteryIcon.setContentDescription(getString(
        				R.string.accessibility_bat,
        				Integer.toString(3)));
                bluetoothIcon.setContentDescription(getString(R.string.bluetoothConnectAccessibilityValue));
            	break;
            case 4:
            	if (profileConnector != null && !force)
            		return;
            	batteryIcon.setVisibility(View.VISIBLE);
            	modelNameText.setVisibility(View.VISIBLE);
                batteryIcon.setImageResource(R.drawable.main_title_bat_3);
                batteryIcon.setContentDescription(getString(
        				R.string.accessibility_bat,
        				Integer.toString(4)));
                bluetoothIcon.setImageResource(R.drawable.img_bt_connect);
                bluetoothIcon.setContentDescription(getString(R.string.bluetoothConnectAccessibilityValue));
            	break;
            case 5:
            	if (profileConnector != null && !force)
            		return;
            	batteryIcon.setVisibility(View.VISIBLE);
            	modelNameText.setVisibility(View.VISIBLE);
                batteryIcon.setImageResource(R.drawable.main_title_bat_4);
                batteryIcon.setContentDescription(getString(
        				R.string.accessibility_bat,
        				Integer.toString(5)));
                bluetoothIcon.setImageResource(R.drawable.img_bt_connect);
                bluetoothIcon.setContentDescription(getString(R.string.bluetoothConnectAccessibilityValue));
            	break;
            // Reached for values outside 0..5, for example the -1 that checkConnection passes when
            // neither profile has a matching headset connected.
            default:
            	batteryIcon.setVisibility(View.INVISIBLE);
            	modelNameText.setVisibility(View.INVISIBLE);
                bluetoothIcon.setImageResource(R.drawable.img_bt_not_connect);
                bluetoothIcon.setContentDescription(getString(R.string.bluetoothDisconnectAccessibilityValue));
                break;
            } 
        } else {
            bluetoothIcon.setImageResource(R.drawable.img_bt_not_connect);
            bluetoothIcon.setContentDescription(getString(R.string.bluetoothDisconnectAccessibilityValue));
        	batteryIcon.setVisibility(View.INVISIBLE);
        	modelNameText.setVisibility(View.INVISIBLE);
        }
	}
	
	private void showUpdateDialog(String oldVer, String newVer) {
		new AlertDialog.Builder(MainActivity.this)
				.setTitle("Application Updated")
				.setMessage(
						String.format(
								getString(R.string.need_app_update), oldVer, newVer))
				.setPositiveButton(getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
													int which) {
								Intent intent = new Intent(
										Intent.ACTION_VIEW);
								intent.setData(Uri
													   .parse("market://details?id="
																	  + getPackageName()));
								startActivity(intent);
							}
						})
				.setNegativeButton(getString(R.string.no),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
													int which) {
							}
						}).show();
	}
	
    /**
     * NetworkCheckTask gets the path, title, artist and duration. Its result string must equal
     * currentSong.path, so a result for a track that is no longer current is dropped. The lyrics
     * preference is read again because the user may have turned lyrics off while the task ran.
     * Stored lyrics are tried first. Otherwise lyrics embedded in the file's tag are shown as
     * plain text under the tagLyrics heading.
     */
    private void fetchLyricsAsync(final String path, String title, String artist, String duration) {
    	NetworkCheckTask networkCheckTask = new NetworkCheckTask(this){

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				boolean showLyrics = prefs.getBoolean("preference_show_lyrics", true);
				if(showLyrics){
					if(currentSong != null && currentSong.path != null && currentSong.path.equals(result)){
						String lyrics = readLyricsFromDb(currentSong.path);
						if (lyrics != null) {
							showLyricsView(lyrics); 
						} else {
							String tagLyrics = readLyricsFromTag(result);
							if (tagLyrics != null && !tagLyrics.isEmpty()) {
								tagLyrics = getString(R.string.tagLyrics) + "\n" + tagLyrics;
								showLyricsText(tagLyrics);
							}
						} 
					}
				}
			}

			@Override
			protected void onProgressUpdate(String... values) {
				super.onProgressUpdate(values);
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}
    	};
    	networkCheckTask.execute(path,title,artist,duration);
    }

	/**
	 * Returns true as soon as one bonded device has a name accepted by
	 * DeviceModels.isLegacyCompatModel; its bond state is only logged. No adapter, or no bonded
	 * device with such a name, gives false.
	 */
	private boolean isSppPairedDeviceConnected(Context context) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null)
			return false;

		Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
		if (bondedDevices.size() > 0) {
			Iterator<BluetoothDevice> i = bondedDevices.iterator();
			while (i.hasNext()) {
				BluetoothDevice device = i.next();
				if (DeviceModels.isLegacyCompatModel(device.getName())) {
					if (DebugConfig.DEBUG)
						Log.d("MainActivity", "device.getBondState() : " + device.getBondState());
					device.getAddress();
					return true;
				}
			}
		}
		return false;
	}
       
    /**
     * Setup order matters. Preferences come first because nearly every step reads them. rotorView,
     * radiusMode and the EQ arrays must exist before applyEqPreset runs, and the volume bar before
     * setVolume. topLayout is assigned after the rotor touch listener is installed, which works
     * because that listener only runs on a later touch.
     */
    @Override
	@SuppressLint("Recycle")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A non-null package name switches the screen to app-link mode at the end of onCreate
		// through setPlaybackUi.
		appLinkPackageName = getIntent().getStringExtra("pkgname");

        // The engine is only created to test language support; onInit records the result and shuts
        // the engine down.
        tts = new TextToSpeech(this, this);
        boolean startInAppLinkMode = false;
        // prefs and settingsPrefs both open the SYS_Pref file. The platform returns the same
        // instance for the same name, so a value written through one is seen through the other.
        prefs = getSharedPreferences("SYS_Pref", MODE_PRIVATE);
        mainApplication.initScale(this);
        loadTypeface();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
             
        setContentView(R.layout.activity_main);
        settingsPrefs = getSharedPreferences("SYS_Pref", MODE_PRIVATE );
    	String prefDevice = settingsPrefs.getString("preference_sys_latest_device", "");
		mediaTabButton = (Button) findViewById(R.id.indicator_media);
		mediaTabButton.setTypeface(typeface);
		mediaTabButton.setOnClickListener(this);
		functionsTabButton = (Button) findViewById(R.id.indicator_functions);
		functionsTabButton.setTypeface(typeface);
		functionsTabButton.setOnClickListener(this);
		
		// The stored preset is checked against the model's preset count. Example: a stored index
		// of 6 on a model limited to 6 presets (0..5) is reset to 0.
		eqPresetIndex = prefs.getInt("preference_a2dp_eq", 0);
		int maxEqPresetIndex;

		if (prefDevice.equalsIgnoreCase("GBH-S730")||prefDevice.equalsIgnoreCase("MFB-N5500")) {
			maxEqPresetIndex = (settingsPrefs
					.getInt("preference_sys_firmwareEqMode", 0) == 0 ? 6
					: 5);
		} else if (prefDevice.equalsIgnoreCase("MFB-N5100")
				|| prefDevice.equalsIgnoreCase("MFB-H7100")
				|| prefDevice.equalsIgnoreCase("Adibla Urban")) {
			maxEqPresetIndex = 6;
		} else
			// normal case
			maxEqPresetIndex = 7;

		if (eqPresetIndex >= maxEqPresetIndex)
			eqPresetIndex = 0;
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		visualizerView = (VisualizerView)findViewById(R.id.visualizerView);
		modelNameText = (TextView) findViewById(R.id.txt_model_name);
		modelNameText.setText(prefDevice );
				
		albumCover = (LazyCoverView) findViewById(R.id.musicbg);
		
		bgMask = (ImageView) findViewById(R.id.bgMask);
		radiusImageMask = (RadiusImageView) findViewById(R.id.radiusImageMask);
		elapsedText = (TextView) findViewById(R.id.elapsed);
		durationText = (TextView) findViewById(R.id.duration);		
		
        seekBar = (SeekBar) findViewById(R.id.seek_bar);
        // The seek bar works in thousandths of the track: updateElapsedTime computes progress as
        // 1000 × elapsed / duration, and MSG_ADJUST_SEEK_POS hands the same scale to the player.
        seekBar.setMax(1000);
        seekBar.setOnSeekBarChangeListener(this);
        // Returns false so the seek bar still handles the touch; the listener only raises
        // touchLocked for the time the finger is down.
        seekBar.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					touchLocked = true;
					
				}else if (event.getAction() == MotionEvent.ACTION_UP) {
					touchLocked = false;
					
				}
				return false;
			}
		});
        mCoverView = (CoverView)findViewById(R.id.radiusImage);
        mCoverView.setup(mLooper, this, 2);
        
        mShuffleButton = (ImageButton)findViewById(R.id.shuffle);
        mShuffleButton.setOnClickListener(this);
        
        mEndButton = (ImageButton)findViewById(R.id.end_action);       
        mEndButton.setOnClickListener(this);
        
		musicListButton = (ImageButton) findViewById(R.id.musiclist);
		
		modeWave880Normal = getResources().obtainTypedArray(R.array.eq_modewave_880_normal);
		modeWave880Bass = getResources().obtainTypedArray(R.array.eq_modewave_880_bass);
		modeWave870 = getResources().obtainTypedArray(R.array.eq_modewave_870);
		modeWave850 = getResources().obtainTypedArray(R.array.eq_modewave_850);
		modeWave730Normal = getResources().obtainTypedArray(R.array.eq_modewave_730_normal);
		modeWave730Bass = getResources().obtainTypedArray(R.array.eq_modewave_730_bass);
		modeWave7200 = getResources().obtainTypedArray(R.array.eq_modewave_7200);
		modeWaveH7100 = getResources().obtainTypedArray(R.array.eq_modewave_h7100);
		modeWaveC7200 = getResources().obtainTypedArray(R.array.eq_modewave_c7200);
		modeWaveNb7100 = getResources().obtainTypedArray(R.array.eq_modewave_nb7100);
		modeWaveNb5100 = getResources().obtainTypedArray(R.array.eq_modewave_nb5100);
		modeWaveE3300 = getResources().obtainTypedArray(R.array.eq_modewave_e3300);
		modeWaveE3100Plus = getResources().obtainTypedArray(R.array.eq_modewave_e3100Plus);
		modeWaveBc8100 = getResources().obtainTypedArray(R.array.eq_modewave_bc8100);
		
		radiusMode = (RadiusImageView) findViewById(R.id.radiusMode);
		eqInitial880Normal = getResources().obtainTypedArray(R.array.eq_initial_880_normal);	
		eqInitial880Bass = getResources().obtainTypedArray(R.array.eq_initial_880_bass);
		eqInitial870 = getResources().obtainTypedArray(R.array.eq_initial_870);
		eqInitial850 = getResources().obtainTypedArray(R.array.eq_initial_850);
		eqInitial730Normal = getResources().obtainTypedArray(R.array.eq_initial_730_normal);
		eqInitial730Bass = getResources().obtainTypedArray(R.array.eq_initial_730_bass);
		eqInitial7200 = getResources().obtainTypedArray(R.array.eq_initial_7200);
		eqInitialH7100 = getResources().obtainTypedArray(R.array.eq_initial_h7100);
		eqInitialC7200 = getResources().obtainTypedArray(R.array.eq_initial_c7200);
		eqInitialNb7100 = getResources().obtainTypedArray(R.array.eq_initial_nb7100);
		eqInitialNb5100 = getResources().obtainTypedArray(R.array.eq_initial_nb5100);
		eqInitialE3300 = getResources().obtainTypedArray(R.array.eq_initial_e3300);
		eqInitialE3100Plus = getResources().obtainTypedArray(R.array.eq_initial_e3100Plus);
		eqInitialBc8100 = getResources().obtainTypedArray(R.array.eq_initial_bc8100);

		eqNames = getResources().getStringArray(R.array.eq_name);
		eqInfo880Normal = getResources().getStringArray(R.array.eq_info_880_normal);
		eqInfo880Bass = getResources().getStringArray(R.array.eq_info_880_bass);
		eqInfo870 = getResources().getStringArray(R.array.eq_info_870);
		eqInfo850 = getResources().getStringArray(R.array.eq_info_850);
		eqInfo730Normal = getResources().getStringArray(R.array.eq_info_730_normal);
		eqInfo730Bass =getResources().getStringArray(R.array.eq_info_730_bass);
		eqInfo7200 = getResources().getStringArray(R.array.eq_info_7200);
		eqInfoH7100 = getResources().getStringArray(R.array.eq_info_h7100);
		eqInfoC7200 = getResources().getStringArray(R.array.eq_info_c7200);
		eqInfoNb7100 = getResources().getStringArray(R.array.eq_info_nb7100);
		eqInfoNb5100 = getResources().getStringArray(R.array.eq_info_nb5100);
		eqInfoE3300 = getResources().getStringArray(R.array.eq_info_e3300);
		eqInfoE3100Plus = getResources().getStringArray(R.array.eq_info_e3100Plus);
		eqInfoBc8100 = getResources().getStringArray(R.array.eq_info_bc8100);
		
		getResources().getStringArray(R.array.accessibility_eqnames_880_normal);
		accessibilityEqNames880Bass = getResources().getStringArray(R.array.accessibility_eqnames_880_bass);
		accessibilityEqNames870 = getResources().getStringArray(R.array.accessibility_eqnames_870);
		accessibilityEqNames850 = getResources().getStringArray(R.array.accessibility_eqnames_850);
		getResources().getStringArray(R.array.accessibility_eqnames_730_normal);
		accessibilityEqNames730Bass = getResources().getStringArray(R.array.accessibility_eqnames_730_bass);
		accessibilityEqNames7200 = getResources().getStringArray(R.array.accessibility_eqnames_7200);
		accessibilityEqNamesH7100 = getResources().getStringArray(R.array.accessibility_eqnames_h7100);
		getResources().getStringArray(R.array.accessibility_eqnames_c7200);
		getResources().getStringArray(R.array.accessibility_eqnames_nb7100);
		getResources().getStringArray(R.array.accessibility_eqnames_nb5100);
		getResources().getStringArray(R.array.accessibility_eqnames_e3300);
		getResources().getStringArray(R.array.accessibility_eqnames_e3100Plus);
		getResources().getStringArray(R.array.accessibility_eqnames_bc8100);
		
		eqInitialView = (ImageView) findViewById(R.id.EQInitial);
		eqInitialOnoView=(ImageView) this.findViewById(R.id.EQInitialono);
		eqNameText = (FontTextView) findViewById(R.id.EQName);
		eqInfoText = (FontTextView) findViewById(R.id.EQInfo);
		mmcxUserEqState = (FontTextView) findViewById(R.id.MmcxUserEQState);		
		eqPrivButton = (ImageButton) findViewById(R.id.eq_priv);
		eqNextButton = (ImageButton) findViewById(R.id.eq_next);
				

		mediaTitleText = (FontTextView) findViewById(R.id.txt_media_title);
		mediaArtistText = (FontTextView) findViewById(R.id.txt_media_artist);
		mPlayPauseButton = (ImageButton) findViewById(R.id.play_pause);		
        ImageButton prevButton = (ImageButton) findViewById(R.id.previous);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);        
		volumeDownButton = (ImageButton) findViewById(R.id.imgBtnMedia_VolumeDown);
		volumeUpButton = (ImageButton) findViewById(R.id.imgBtnMedia_VolumeUp);
		mediaVolumeSeekBar = (SeekBar) findViewById(R.id.seekBar_media_volume);
		volumeLayout = findViewById(R.id.seekbarlayout);
		presetButton = (ImageButton) findViewById(R.id.gopreset);
		lyricsLayout = findViewById(R.id.lyricslayout);		
		lyricsList = (ListView)findViewById(R.id.lvLyrics);
		lyricsList.setOnTouchListener(new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				touchLocked = true;
				
			}else if (event.getAction() == MotionEvent.ACTION_UP) {
				touchLocked = false;
				
			}
			return false;
		}
		});
		findViewById(R.id.imgBtnOpenVol).setOnClickListener(this);
		findViewById(R.id.ibclose).setOnClickListener(this);
		lyricsCheckBox =(CheckBox) findViewById(R.id.checkLyrics);
		lyricsCheckBox.setOnClickListener(this);
		boolean showLyricsFlag = prefs.getBoolean("preference_show_lyrics", true);
		lyricsCheckBox.setChecked(showLyricsFlag);

		musicListButton.setOnClickListener(this);
		eqPrivButton.setOnClickListener(this);
		eqNextButton.setOnClickListener(this);
		mPlayPauseButton.setOnClickListener(this);
		prevButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		volumeDownButton.setOnClickListener(this);
		volumeUpButton.setOnClickListener(this);
		mediaVolumeSeekBar.setOnSeekBarChangeListener(this);
		mediaVolumeSeekBar.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					touchLocked = true;
					
				}else if (event.getAction() == MotionEvent.ACTION_UP) {
					touchLocked = false;
					
				}
				return false;
			}
		});
		
		// Sends the initial SMOD:0 command to the main-menu target as soon as the screen is built.
		BTServiceReceiver receiver = new BTServiceReceiver();
		receiver.sendCommand(this, "com.gt.android.BTServiceS8.MainMenu", "SMOD:0");

		// For this model the bone-conduction state is requested at once.
		if (prefDevice.equals("Flex Wave")) {
			receiver.sendCommand(this, "com.gt.android.BTServiceS8.MainMenu", "GMCX");
		}
		// 1. Setup the Rotor View
		wheelOuterImage = (ImageView) findViewById(R.id.ivwheelouter);
		
		// 2. Insert it into the layout
		LinearLayout wrapperLayout = (LinearLayout) findViewById(R.id.llEQ);
			
        // The wheel is built in code and centred inside the EQ layout, on top of the images that
        // applyEqPreset changes.
        rotorView = new RotorView( this, R.drawable.img_music_mode_wheel_bar, R.drawable.img_speaker_mode_5);
        RelativeLayout.LayoutParams rotorParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rotorParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        wrapperLayout.addView(rotorView, rotorParams);
		
        // savedPosition starts at -1, so the first angle report always redraws the preset images.
        rotorView.setListener(new RotorView.RotorListener() {
        	int savedPosition = -1;
			
			@Override
			public void onAngleChanged(int pos) {
				Vibrator vibe = (Vibrator) MainActivity.this.getSystemService(Context.VIBRATOR_SERVICE);

				if (vibe != null) {
					vibe.vibrate(15);
				}

				// While the finger moves, the preset is only previewed with the wheel left where
				// it is (animation off). Saving and sending the preset waits for ACTION_UP in the
				// touch listener.
				int current = angleToPresetIndex(pos);
				if (savedPosition != current) {
					applyEqPreset(current, false);
					// The outer ring fades as the index grows: 255 − index × 23, for example index
					// 6 gives alpha 117.
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
						wheelOuterImage.setImageAlpha(255 - current*23);
				}
				savedPosition = current;
				
				Log.e("MainActivity", "onRotate " + pos + " index " + current);
			}
			
			@Override
			public void onCheckedChanged(boolean checked) {
				Log.e("MainActivity", "onStateChange " + checked);
				String device = prefs.getString("preference_sys_latest_device", "GBH-S880");
				// Only MMCX devices that use another cable can toggle the user EQ
               	if (!DeviceModels.isSeirenMuse(device) || !settingsPrefs.getBoolean("preference_mmcx_use_other", false))
               		return;
               		
               	// Prevent rapid fire
	            double currentTime = (new Date()).getTime();
				// Time is kept in seconds as a double. Example: taps at 100.0 s and 101.5 s give a
				// gap of 1.5, which is below 2.3, so the second tap is refused. While
				// lastClickTime is still 0 the gap equals currentTime, and that first tap is
				// always allowed.
				currentTime /= 1000;

				double gap = currentTime - lastClickTime;
				if (gap < 2.3 && gap != currentTime) {
					String msg = getResources().getString(R.string.try_again);

					Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT)
							.show();
					return;
				}
				lastClickTime = currentTime;	

				boolean mmcxUserEq = !settingsPrefs.getBoolean("preference_mmcx_usereq", false);
				
				SharedPreferences.Editor prefEditor = settingsPrefs.edit();
				prefEditor.putBoolean("preference_mmcx_usereq", mmcxUserEq);
				prefEditor.commit();

				BTServiceReceiver receiver = new BTServiceReceiver();
				String cmd = "SMCX:1";
				receiver.sendCommand(MainActivity.this,
						"com.gt.android.BTServiceS8.MainMenu", cmd);

				if (mmcxUserEq == true) {
					long currentBand = settingsPrefs.getLong(
							"preference_usereq_selected_" + DeviceModels.appendMmcxSuffix(MainActivity.this, device), -1L);
					cmd = "SBNK:" + currentBand;
					receiver
							.sendCommand(MainActivity.this, "com.gt.android.BTServiceS8.MainMenu", cmd);
				}

			}
			
		});
        
        // ACTION_DOWN shows the outer ring and stops the parent from intercepting, so page swipes
        // do not steal the rotation. ACTION_UP hides the ring again. If the wheel is rotatable and
        // its final angle lands on a different preset, the change must pass the connection,
        // speaker-mode and rapid-fire checks before it is saved. When a check fails, the wheel
        // snaps back to eqPresetIndex. The listener always returns false so RotorView still
        // receives every event.
        rotorView.setOnTouchListener(new View.OnTouchListener() {
			@Override
	         public boolean onTouch(View v, MotionEvent event) {
		         if (event.getAction() == MotionEvent.ACTION_DOWN ) {
		              wheelOuterImage.setVisibility(View.VISIBLE);
		              topLayout.requestDisallowInterceptTouchEvent(true);
		              touchLocked = true;
		              Log.e("MainActivity", "MotionEvent.ACTION_DOWN");
		         } else if (event.getAction() == MotionEvent.ACTION_UP) {
		        	  wheelOuterImage.setVisibility(View.GONE);
		        	  topLayout.requestDisallowInterceptTouchEvent(false);
		        	  touchLocked = false;
		        	  Log.e("MainActivity", "MotionEvent.ACTION_UP");

		         if (!rotorView.getRotatable())
		        	 return false;

		         int pos = (int)rotorView.getRotorPosAngle();
		         int current = angleToPresetIndex(pos);
		         
		         if (current == eqPresetIndex) {
		        	 return false;
		         }
		         
				String device = prefs.getString(
						"preference_sys_latest_device", "GBH-S880");
				boolean bSpeakerMode = settingsPrefs.getBoolean(
						"preference_sys_speakermode", false);
				if (prefs.getBoolean("preference_sys_connected", false) == false) {
					showPairingError();
				} else {
					if (bSpeakerMode == true && DeviceModels.isMfbH7100OrN5Model(device)) {
						showSpeakerModeError();
					} else {
						// Prevent rapid fire
						double currentTime = (new Date()).getTime();
						currentTime /= 1000;

						double gap = currentTime - lastClickTime;
						// This is the rapid-fire test inverted. A gap of at least 2.3 s, or the
						// first tap ever, accepts the new preset.
						if (!(gap < 2.3) || gap == currentTime) {
							lastClickTime = currentTime;

							eqPresetIndex = current;

							// saveEqPreset commits the index and sends S_EQ. The commit also fires
							// onSharedPreferenceChanged, which redraws the preset with the snap
							// animation.
							saveEqPreset(current);
							return false;
						}
						String msg = getResources().getString(R.string.try_again);

						Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT)
								.show();
					}
					// Snap the wheel back to the current preset
					applyEqPreset(eqPresetIndex, true);
				}
		       }
		       return false;
        	}
        });

		// initial Settings
		
		setVolume(savedVolume);
		applyEqPreset(eqPresetIndex, true);
		topLayout = (ViewGroup) findViewById(R.id.topRL);
		batteryIcon = (ImageView) findViewById(R.id.icn_bat_main);
		bluetoothIcon = (ImageView) findViewById(R.id.icn_bt_main);
		bassModeButton = (ImageButton) findViewById(R.id.imgBtn_bassmode);
		speakerModeButton = (ImageButton) findViewById(R.id.imgBtn_speeakermode);
		bassEnhanceButton = (ImageButton) findViewById(R.id.imgBtn_bassenhance);
		surroundButton = (ImageButton) findViewById(R.id.imgBtn_3dsurround);
		
		bassModeButton.setOnClickListener(this);
		speakerModeButton.setOnClickListener(this);
		bassEnhanceButton.setOnClickListener(this);
		surroundButton.setOnClickListener(this);
		
		mmcxCheckBox = (CheckBox) findViewById(R.id.checkbox_mmcx);
		mmcxCheckBox.setOnClickListener(this);
		mmcxCheckBox.setChecked(settingsPrefs.getBoolean(
				"preference_mmcx_use_other", false));
		
		boneCheckBox = (CheckBox) findViewById(R.id.checkbox_bone);
		boneCheckBox.setOnClickListener(this);
		boneCheckBox.setChecked(settingsPrefs.getBoolean(
				"preference_bone_conduction", false));
		
		// When the installed version name differs from the stored one, the new name is saved and
		// preference_sys_dialogbox is cleared, so the update-information dialog may appear again
		// for this version.
		String cur = getAppVersionName();
		if (!cur.equals(prefs.getString("preference_sys_swversion", "1.0"))) {
			SharedPreferences.Editor prefEditor = prefs.edit();
			prefEditor.putString("preference_sys_swversion", cur);
			prefEditor.commit();
			prefEditor.putBoolean("preference_sys_dialogbox", false);
			prefEditor.commit();
		}
		findViewById(R.id.function_bt).setOnClickListener(this);
		findViewById(R.id.function_mobihealth).setOnClickListener(this);	
		findViewById(R.id.function_tts).setOnClickListener(this);
		findViewById(R.id.function_call).setOnClickListener(this);
		findViewById(R.id.function_life).setOnClickListener(this);
		findViewById(R.id.function_spp).setOnClickListener(this);
		findViewById(R.id.function_walkieTalkie).setOnClickListener(this);
		findViewById(R.id.gopreset).setOnClickListener(this);
		findViewById(R.id.function_setting).setOnClickListener(this);
		findViewById(R.id.function_manual).setOnClickListener(this);
		findViewById(R.id.function_logo).setOnClickListener(this);

		// With Bluetooth off, a toast is shown and Bluetooth settings open 1500 ms later through
		// OpenBluetoothSettingsTask.
		if (!isBluetoothEnabled()) {
			Toast.makeText(getApplicationContext(),
					getBaseContext().getString(R.string.bluetoothDisabled),
					Toast.LENGTH_SHORT).show();
			new Handler().postDelayed(new OpenBluetoothSettingsTask(), 1500);
		}
		
		fadeAnimation = AnimationUtils.loadAnimation(this, R.anim.alpha);

		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// ProfileConnector is only created on API 11 and later, so every user checks
		// profileConnector for null first.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			profileConnector = new ProfileConnector();
			new BluetoothProfileHolder();
		}

		// For these models, the step count is reset once the day changes. Days are compared as
		// eight-digit yyyyMMdd numbers, and a later day always gives a larger number, so a
		// positive difference means at least one new day.
		if( DeviceModels.isGbhGroupModel(prefDevice) ){
        	com.gt.android.BTServiceS8.pedometer.PedometerUtil.logMessage("MainActivity", "onCreate() curDevice : " + prefDevice);
        	// reset PREFERENCE_PEDOMETER_CNT at first if date changed
        	Date date = new Date();
            SimpleDateFormat simpleDate =  new SimpleDateFormat("yyyyMMdd");
            String strDate = simpleDate.format(date);
            
            SharedPreferences pedometer_prefs = getSharedPreferences("Pedometer_Pref", MODE_PRIVATE);
            String lastSaveTime = pedometer_prefs.getString("preference_pedometer_last_saved_time", "");
            if (lastSaveTime.length() == 8) {
            	long timegap = Integer.parseInt(strDate) - Integer.parseInt(lastSaveTime); 
            	if (0 < timegap) {
            		SimpleDateFormat dateToHour =  new SimpleDateFormat("HH");
            		String nowHourStr = dateToHour.format(date);
            		com.gt.android.BTServiceS8.pedometer.PedometerUtil.logMessage("MainActivity", " onCreate() Date is changed, nowHourStr :" + nowHourStr);
            		// At hour 00 the reset waits until saveDailyRecord succeeds for today. At any
            		// other hour the count is reset right away. Each reset also sets the
            		// reset-at-midnight flag.
            		if ((nowHourStr.equals("00") && com.gt.android.BTServiceS8.pedometer.PedometerUtil.saveDailyRecord(this, strDate)) || !nowHourStr.equals("00")) {
               			SharedPreferences.Editor prefEditor = pedometer_prefs.edit();
            			prefEditor.putBoolean("preference_pedometer_reset_at_24_oclock", true);
            			prefEditor.commit();
            			com.gt.android.BTServiceS8.pedometer.PedometerUtil.logMessage("MainActivity", " onCreate() PREFERENCE_PEDOMETER_CNT = 0");
            			prefEditor.putInt("preference_pedometer_cnt", 0);
            			prefEditor.commit();
            		} 
            	}
            }
        	
			com.gt.android.BTServiceS8.pedometer.PedometerUtil.registerRepeatAlarm(this);
        }
	
       // Looks up the published version in the background; PlayStoreInfoTask.onPostExecute offers
       // an update if it differs.
       new PlayStoreInfoTask().execute();
		viewFlipper = (ViewFlipper) this.findViewById(R.id.view_flipper);
		// The bState extra opens the flipper on child 1 instead of the media page.
		boolean bListPlay = getIntent().getBooleanExtra("bState", false);
		if (bListPlay) {
			viewFlipper.setDisplayedChild(1);
		}

		inAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		outAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		prevInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		prevOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);

		// Creates the visualizer and enables it. If setup failed, visualizer may be null, hence
		// the check.
		setupVisualizer();
		if(visualizer != null)
			visualizer.setEnabled(true);
		onoFlipper = (ViewFlipper) findViewById(R.id.onoflipper);
		onoFlipper.setFlipInterval(3000);	
				
		onoLayout = (RelativeLayout) findViewById(R.id.rlono);
				
		streamingBgView = (ImageView) findViewById(R.id.musicbgStreaming);
		streamingCover = (RadiusImageView) findViewById(R.id.radiusStreaming);
		
		controlsTopLayout = (LinearLayout)findViewById(R.id.controls_top);
		appPackageNames = getResources().getStringArray(R.array.applink_packagename);	
		applinkIcons = getResources().obtainTypedArray(R.array.applink_icon);
		
		// Enters app-link mode only when a package name arrived with the intent; otherwise the
		// normal player UI is used.
		setPlaybackUi( (appLinkPackageName != null)?true:startInAppLinkMode);
	}

    /**
     * If the checkbox is ticked, preference_sys_dialogbox is set. onSharedPreferenceChanged then
     * stops showing this dialog until a version change clears the flag in onCreate.
     */
    private void showUpdateInfoDialog() {
		LayoutInflater This = (LayoutInflater) this
				.getSystemService(LAYOUT_INFLATER_SERVICE);
		LinearLayout Linear = (LinearLayout) This.inflate(
				R.layout.need_update, null);
		final CheckBox checkbox = (CheckBox) Linear.findViewById(R.id.checkbox_update_info);
		new AlertDialog.Builder(MainActivity.this)
				.setIcon(R.drawable.icn_settings_title1)
				.setTitle("Update Infomation")
				.setView(Linear)
				.setPositiveButton(getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
													int which) {
								if (checkbox.isChecked() == true) {
									SharedPreferences.Editor prefEditor = prefs
											.edit();
									prefEditor.putBoolean(
											"preference_sys_dialogbox",
											true);
									prefEditor.commit();
								}
								dialog.dismiss();
							}
						}).show();

	}

   /**
    * Fetches the published version info with GET and 3-second connect and read timeouts. On HTTP
    * 200 the body is read, otherwise the error stream. Lines are joined without separators and
    * trimmed. Any exception returns the exception's text instead. That text fails the JSON parse
    * in onPostExecute and is ignored there.
    */
   public class PlayStoreInfoTask extends AsyncTask<String, Integer, String> {
		String TAG = PlayStoreInfoTask.class.getSimpleName();

		@Override
		protected String doInBackground(String... params) {
			try {
				Log.d(TAG,
						"http://appinfo.example/game_list/inc/getPlayStoreInfo.php?pkgname="
								+ getPackageName());
				URL url = new URL(
						"http://appinfo.example/game_list/inc/getPlayStoreInfo.php?pkgname="
								+ getPackageName());
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setReadTimeout(3000);
				conn.setConnectTimeout(3000);
				conn.setDoOutput(true);
				conn.setDoInput(true);
				conn.setRequestMethod("GET");
				conn.setUseCaches(false);
				conn.connect();

				int resCode = conn.getResponseCode();
				InputStream inStream = null;
				if (resCode == HttpURLConnection.HTTP_OK) {
					inStream = conn.getInputStream();
				} else {
					inStream = conn.getErrorStream();
				}

				InputStreamReader streamReader = new InputStreamReader(inStream,
						"UTF-8");
				BufferedReader br = new BufferedReader(streamReader);

				StringBuilder builder = new StringBuilder();
				String str = null;
				while ((str = br.readLine()) != null) {
					builder.append(str);
				}
				br.close();
				conn.disconnect();
				return builder.toString().trim();

			} catch (Exception e) {
				return e.toString();
			}
		}

		@Override
		protected void onPostExecute(String result) {
			// Reads "appVer" from the JSON and compares it case-insensitively with the installed
			// versionName, which defaults to "1.0" if the lookup fails. Any parse or key error
			// skips the dialog silently.
			if (result != null) {
				try {
					final JSONObject jObject = new JSONObject(result);
					String newVer = jObject.getString("appVer");

					String oldVer = "1.0";
					try {
						PackageInfo pinfo = getPackageManager()
								.getPackageInfo(getPackageName(), 0);
						oldVer = pinfo.versionName;
					} catch (NameNotFoundException e) {
					}

					if (!oldVer.equalsIgnoreCase(newVer)) {
						showUpdateDialog(oldVer, newVer);
					}
				} catch (Exception e) {
				}
			}
			super.onPostExecute(result);
		}
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    
	/**
	 * Releases the audio capture, then drops everything still queued on mHandler, such as the
	 * dialog-hide runnables and the delayed status requests from onResume.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(visualizer != null)
			visualizer.release();
		mHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * Works only while the wheel is enabled and rotatable. It sets the title from eqNames, then
	 * chooses by model name, and for some models by firmware EQ mode, which arrays supply the wave
	 * image, the preset icon for both the normal and slideshow views, the description and
	 * eqPresetCount. Several branches fold an index at or above the model's count to 0 in the
	 * local copy only; eqPresetIndex itself is left unchanged. Any exception in the body is caught
	 * and dropped, so views set before the failing statement keep their new values.
	 */
	private void applyEqPreset(int currentIndex, boolean want_starti_animatiaon) {
	    if ((rotorView.isEnabled())&& (rotorView.getRotatable()) ) {
	    try {
	    		
			eqNameText.setText(eqNames[currentIndex]);
			
			String device = prefs.getString(
					"preference_sys_latest_device", "GBH-S880");
			// preference_sys_firmwareEqMode 0 selects the normal arrays and any other value the
			// bass arrays; the bass-mode button writes 0 or 1.
			if (device.equalsIgnoreCase("GBH-S880")) {
				if (settingsPrefs.getInt(
						"preference_sys_firmwareEqMode", 0) == 0) {
					radiusMode.setImageResource(modeWave880Normal.getResourceId(currentIndex, -1));
					eqInitialView.setContentDescription(eqInfo880Normal[currentIndex]);
					eqInitialView.setImageResource(eqInitial880Normal.getResourceId(currentIndex, -1));
					eqInitialOnoView.setContentDescription(eqInfo880Normal[currentIndex]);
					eqInitialOnoView.setImageResource(eqInitial880Normal.getResourceId(currentIndex, -1));
					eqInfoText.setText(eqInfo880Normal[currentIndex]);
					eqPresetCount = eqInfo880Normal.length;
				} else {
					radiusMode.setImageResource(modeWave880Bass.getResourceId(currentIndex, -1));
					eqInitialView.setContentDescription(accessibilityEqNames880Bass[currentIndex]);
					eqInitialView.setImageResource(eqInitial880Bass.getResourceId(currentIndex, -1));
					eqInitialOnoView.setContentDescription(accessibilityEqNames880Bass[currentIndex]);
					eqInitialOnoView.setImageResource(eqInitial880Bass.getResourceId(currentIndex, -1));
					eqInfoText.setText(eqInfo880Bass[currentIndex]);
					eqPresetCount = eqInfo880Bass.length;
				}
			} else if (device.equalsIgnoreCase("GBH-S730")||device.equalsIgnoreCase("MFB-N5500")) {
				if (settingsPrefs.getInt(
						"preference_sys_firmwareEqMode", 0) == 0) {
					if (currentIndex >= 6) {
						currentIndex = 0;
					}
					radiusMode.setImageResource(modeWave730Normal.getResourceId(currentIndex, -1));
					eqInitialView.setContentDescription(eqInfo730Normal[currentIndex]);
					eqInitialView.setImageResource(eqInitial730Normal.getResourceId(currentIndex, -1));
					eqInitialOnoView.setContentDescription(eqInfo730Normal[currentIndex]);
					eqInitialOnoView.setImageResource(eqInitial730Normal.getResourceId(currentIndex, -1));
					eqInfoText.setText(eqInfo730Normal[currentIndex]);
					eqPresetCount = eqInfo730Normal.length;
				} else {
					if (currentIndex >= 5) {
						currentIndex = 0;
					}
					radiusMode.setImageResource(modeWave730Bass.getResourceId(currentIndex, -1));
					eqInitialView.setContentDescription(accessibilityEqNames730Bass[currentIndex]);
					eqInitialView.setImageResource(eqInitial730Bass.getResourceId(currentIndex, -1));
					eqInitialOnoView.setContentDescription(accessibilityEqNames730Bass[currentIndex]);
					eqInitialOnoView.setImageResource(eqInitial730Bass.getResourceId(currentIndex, -1));
					eqInfoText.setText(eqInfo730Bass[currentIndex]);
					eqPresetCount = eqInfo730Bass.length;
				}
			} 
			else if (device.equalsIgnoreCase("Seiren Soul") || device.equalsIgnoreCase("Seiren Air")) {
				if (currentIndex >= 7) {
					currentIndex = 0;
				}				
				radiusMode.setImageResource(modeWaveC7200.getResourceId(currentIndex, -1));
				eqInitialView.setContentDescription(eqInfoC7200[currentIndex]);
				eqInitialView.setImageResource(eqInitialC7200.getResourceId(currentIndex, -1));
				eqInitialOnoView.setContentDescription(eqInfoC7200[currentIndex]);
				eqInitialOnoView.setImageResource(eqInitialC7200.getResourceId(currentIndex, -1));
				eqInfoText.setText(eqInfoC7200[currentIndex]);
				eqPresetCount = eqInfoC7200.length;
			} else if (device.equalsIgnoreCase("Flex L Soul") || device.equalsIgnoreCase("Flex L Air")) {
				if (currentIndex >= 6) {
					currentIndex = 0;
				}				
				radiusMode.setImageResource(modeWaveNb7100.getResourceId(currentIndex, -1));
				eqInitialView.setContentDescription(eqInfoNb7100[currentIndex]);
				eqInitialView.setImageResource(eqInitialNb7100.getResourceId(currentIndex, -1));
				eqInitialOnoView.setContentDescription(eqInfoNb7100[currentIndex]);
				eqInitialOnoView.setImageResource(eqInitialNb7100.getResourceId(currentIndex, -1));
				eqInfoText.setText(eqInfoNb7100[currentIndex]);
				eqPresetCount = eqInfoNb7100.length;
			} else if (device.equalsIgnoreCase("MFB-NB5100A") || device.equalsIgnoreCase("MFB-NB5100S")) {
				if (currentIndex >= 6) {
					currentIndex = 0;
				}				
				radiusMode.setImageResource(modeWaveNb5100.getResourceId(currentIndex, -1));
				eqInitialView.setContentDescription(eqInfoNb5100[currentIndex]);
				eqInitialView.setImageResource(eqInitialNb5100.getResourceId(currentIndex, -1));
				eqInitialOnoView.setContentDescription(eqInfoNb5100[currentIndex]);
				eqInitialOnoView.setImageResource(eqInitialNb5100.getResourceId(currentIndex, -1));
				eqInfoText.setText(eqInfoNb5100[currentIndex]);
				eqPresetCount = eqInfoNb5100.length;
			} else if (device.equalsIgnoreCase("MFB-E3300")) {				
				if (currentIndex >= 5) {
					currentIndex = 0;
				}
				radiusMode.setImageResource(modeWaveE3300.getResourceId(currentIndex, -1));
				eqInitialView.setContentDescription(eqInfoE3300[currentIndex]);
				eqInitialView.setImageResource(eqInitialE3300.getResourceId(currentIndex, -1));
				eqInitialOnoView.setContentDescription(eqInfoE3300[currentIndex]);
				eqInitialOnoView.setImageResource(eqInitialE3300.getResourceId(currentIndex, -1));
				eqInfoText.setText(eqInfoE3300[currentIndex]);
				eqPresetCount = eqInfoE3300.length;
			} else if (device.equalsIgnoreCase("MFB-E3100 Plus")) {
				if (currentIndex >= 5) {
					currentIndex = 0;
				}
				radiusMode.setImageResource(modeWaveE3100Plus.getResourceId(currentIndex, -1));
				eqInitialView.setContentDescription(eqInfoE3100Plus[currentIndex]);
				eqInitialView.setImageResource(eqInitialE3100Plus.getResourceId(currentIndex, -1));
				eqInitialOnoView.setContentDescription(eqInfoE3100Plus[currentIndex]);
				eqInitialOnoView.setImageResource(eqInitialE3100Plus.getResourceId(currentIndex, -1));
				eqInfoText.setText(eqInfoE3100Plus[currentIndex]);
				eqPresetCount = eqInfoE3100Plus.length;
			} else if (device.equalsIgnoreCase("Seiren Tech")) {
				if (currentIndex >= 7) {
					currentIndex = 0;
				}
				radiusMode.setImageResource(modeWaveC7200.getResourceId(currentIndex, -1));
				eqInitialView.setContentDescription(eqInfoC7200[currentIndex]);
				eqInitialView.setImageResource(eqInitialC7200.getResourceId(currentIndex, -1));
				eqInitialOnoView.setContentDescription(eqInfoC7200[currentIndex]);
				eqInitialOnoView.setImageResource(eqInitialC7200.getResourceId(currentIndex, -1));
				eqInfoText.setText(eqInfoC7200[currentIndex]);
				eqPresetCount = eqInfoC7200.length;
			} else if (device.equalsIgnoreCase("Flex Wave")) {
				// In bone-conduction mode this model has a single preset, so the index is forced
				// to 0.
				boolean isBone = settingsPrefs.getBoolean("preference_bone_conduction", false); 
				if (isBone) {
					currentIndex = 0;
					radiusMode.setImageResource(modeWaveBc8100.getResourceId(currentIndex, -1));
					eqInitialView.setContentDescription(eqInfoBc8100[currentIndex]);
					eqInitialView.setImageResource(eqInitialBc8100.getResourceId(currentIndex, -1));
					eqInitialOnoView.setContentDescription(eqInfoBc8100[currentIndex]);
					eqInitialOnoView.setImageResource(eqInitialBc8100.getResourceId(currentIndex, -1));
					eqInfoText.setText(eqInfoBc8100[currentIndex]);
					eqPresetCount = eqInfoBc8100.length;
				} else {
					if (currentIndex >= 6) {
						currentIndex = 0;
					}				
					radiusMode.setImageResource(modeWaveNb7100.getResourceId(currentIndex, -1));
					eqInitialView.setContentDescription(eqInfoNb7100[currentIndex]);
					eqInitialView.setImageResource(eqInitialNb7100.getResourceId(currentIndex, -1));
					eqInitialOnoView.setContentDescription(eqInfoNb7100[currentIndex]);
					eqInitialOnoView.setImageResource(eqInitialNb7100.getResourceId(currentIndex, -1));
					eqInfoText.setText(eqInfoNb7100[currentIndex]);
					eqPresetCount = eqInfoNb7100.length;
				}
			} else if (device.equalsIgnoreCase("MFB-H7100") || device.equalsIgnoreCase("Adibla Urban")) {
				radiusMode.setImageResource(modeWaveH7100.getResourceId(currentIndex, -1));
				eqInitialView.setContentDescription(accessibilityEqNamesH7100[currentIndex]);
				eqInitialView.setImageResource(eqInitialH7100.getResourceId(currentIndex, -1));
				eqInitialOnoView.setContentDescription(accessibilityEqNamesH7100[currentIndex]);
				eqInitialOnoView.setImageResource(eqInitialH7100.getResourceId(currentIndex, -1));
				eqInfoText.setText(eqInfoH7100[currentIndex]);
				eqPresetCount = eqInfoH7100.length;
			} else if (DeviceModels.isGbhS870(device)) {
				radiusMode.setImageResource(modeWave870.getResourceId(currentIndex, -1));
				eqInitialView.setContentDescription(accessibilityEqNames870[currentIndex]);
				eqInitialView.setImageResource(eqInitial870.getResourceId(currentIndex, -1));
				eqInitialOnoView.setContentDescription(accessibilityEqNames870[currentIndex]);
				eqInitialOnoView.setImageResource(eqInitial870.getResourceId(currentIndex, -1));
				eqInfoText.setText(eqInfo870[currentIndex]);
				eqPresetCount = eqInfo870.length;
			} else if (device.equalsIgnoreCase("MFB-N5100")) {
				radiusMode.setImageResource(modeWave7200.getResourceId(currentIndex, -1));
				eqInitialView.setContentDescription(accessibilityEqNames7200[currentIndex]);
				eqInitialView.setImageResource(eqInitial7200.getResourceId(currentIndex, -1));
				eqInitialOnoView.setContentDescription(accessibilityEqNames7200[currentIndex]);
				eqInitialOnoView.setImageResource(eqInitial7200.getResourceId(currentIndex, -1));
				eqInfoText.setText(eqInfo7200[currentIndex]);
				eqPresetCount = eqInfo7200.length;
			} else {
				radiusMode.setImageResource(modeWave850.getResourceId(currentIndex, -1));
				eqInitialView.setContentDescription(accessibilityEqNames850[currentIndex]);
				eqInitialView.setImageResource(eqInitial850.getResourceId(currentIndex, -1));
				eqInitialOnoView.setContentDescription(accessibilityEqNames850[currentIndex]);
				eqInitialOnoView.setImageResource(eqInitial850.getResourceId(currentIndex, -1));
				eqInfoText.setText(eqInfo850[currentIndex]);
				eqPresetCount = eqInfo850.length;
			}
			// Rotates the wheel to the preset. The rotor preview passes false so the wheel is not
			// moved under the user's finger.
			if(want_starti_animatiaon == true)
				presetStartAnimation(currentIndex);
			
			// For these models the preset button is shown only when the current index equals the
			// model tier from DeviceModels.getModelTier.
			if (DeviceModels.isSeirenOrFlexAdvanced(device)) {
				if (currentIndex == DeviceModels.getModelTier(device, this)) {
					presetButton.setVisibility(View.VISIBLE);
					presetButton.setEnabled(true);
				} else {
					presetButton.setVisibility(View.GONE);
				}
			}
		    } catch (Exception ex) {

		    }
	    }
	}

	// Maps a rotor angle to the preset slot it falls into
	private int angleToPresetIndex(int angle) {
		// The circle is split into count × 2 slots, and adding 1 before halving rounds to the
		// nearest preset. Example with 7 presets: slots are 360 / 14 = 25°. Angle 30 gives (1 + 1)
		// % 14 / 2 = 1. Angle 350 gives (14 + 1) % 14 / 2 = 0, so angles just short of 360 wrap
		// back to preset 0.
		int count = eqPresetCount;
		return (angle / (360 / (count * 2)) + 1) % (count * 2) / 2;
	}

	private void presetStartAnimation(int tar) {
		// Inverse of angleToPresetIndex: preset tar sits at tar × 2 slots. Example with 7 presets:
		// preset 3 gives 3 × 2 × 25 = 150°, and angleToPresetIndex(150) returns 3 again.
		int rang = tar * 2 * (360 / (eqPresetCount * 2));
		rotorView.setRotorPosAngle(rang);
	    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			wheelOuterImage.setImageAlpha(255 - tar * 23);
	    }
	}

	/**
	 * The dialog is built on the first show and reused afterwards. Its dismiss listener cancels
	 * the pending hide runnable, so a manual dismiss is not followed by a late hide call.
	 * show=false only dismisses a dialog that has already been built.
	 */
	private void showBoneDialog(boolean show) {
		if (show) {
			if (boneMmcxDialog != null) {
				boneMmcxDialog.show();
			} else {
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.bonedialog, null);
				boneMmcxDialog = new AlertDialog.Builder(this).setView(layout).create();
				boneMmcxDialog.show();
				boneMmcxDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						mHandler.removeCallbacks(boneDialogHideTaskRunnable);
					}
				});
			}
		} else if (boneMmcxDialog != null) {
			boneMmcxDialog.dismiss();
		}
	}

	/**
	 * Same pattern as showBoneDialog: built once and reused, and dismissing it cancels
	 * mmcxDialogHideTaskRunnable.
	 */
	private void showMmcxDialog(boolean show) {
		if (show) {
			if (mmcxDialog != null) {
				mmcxDialog.show();
			} else {
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.mmcxdialog, null);
				mmcxDialog = new AlertDialog.Builder(this).setView(layout).create();
				mmcxDialog.show();
				mmcxDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						mHandler.removeCallbacks(mmcxDialogHideTaskRunnable);
					}
				});
			}
		} else if (mmcxDialog != null) {
			mmcxDialog.dismiss();
		}
	}

	/**
	 * The dialog is built once. OK starts device discovery and opens Bluetooth settings in a new
	 * task, while Cancel only closes it. It is shown only if not already showing, so repeated
	 * failures do not stack dialogs. An exception from show is swallowed.
	 */
	private void showPairingError() {
		
		if (pairingErrorDialog == null) {
			pairingErrorDialog = new AlertDialog.Builder(this)
					.setTitle(getString(R.string.pairing_error_title))
					.setMessage(getString(R.string.pairing_error_message))
					.setPositiveButton(getString(android.R.string.ok),
							new DialogInterface.OnClickListener(){

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									startBluetoothDiscovery();
									Intent intent = new Intent(
											android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(intent);
									
								}})
					.setNegativeButton(getString(android.R.string.cancel),
							new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									
								}})
					.create();
		}
		try {
			if (!pairingErrorDialog.isShowing()){
				pairingErrorDialog.show();
			}
		} catch (Exception e) {

		}
		
	}

	/**
	 * The first call builds and shows the dialog in one step; later calls show the stored dialog
	 * again. OK opens SPPActivity.
	 */
	private void showSppDialog(){
		
		if (sppDialog == null) {
		sppDialog = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.pairing_error_title))
				.setMessage(getString(R.string.spp_dialog_in_walkietalkie))
				.setPositiveButton(getString(android.R.string.ok),
						new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(MainActivity.this, SPPActivity.class); 
				            	startActivity(intent);
				            	dialog.dismiss();
							}})
				.show();
				
		
	}else
		sppDialog.show();
		}
		
	private Dialog walkieTalkieErrorDialog;
	
	/**
	 * Built on the first call and shown again on later calls; OK only closes it.
	 */
	private void showWalkieTalkieError(){
		
		if (walkieTalkieErrorDialog != null)
			walkieTalkieErrorDialog.show();
		else {
			walkieTalkieErrorDialog = new AlertDialog.Builder(this)
					.setTitle(getString(R.string.pairing_error_title))
					.setMessage(getString(R.string.spp_dialog_not_walkietalkie))
					.setPositiveButton(getString(android.R.string.ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();
		}
	}
	
	private void updateBatteryLevel(int value) {
 		// Unforced path: when a ProfileConnector exists, the icon waits for its profile check to
 		// finish.
 		updateBatteryIcon(value, false);
	}

	private void showSpeakerModeError() {
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.speakermode_error_title))
				.setMessage(getString(R.string.speakermode_error_message))
				.setPositiveButton(getString(android.R.string.ok),
						new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {}}).show();
	}

	/**
	 * Shown for speaker-mode models whose mode cannot be switched; built once and reused.
	 */
	private void showUnchangeableSpeakerDialog() {
		if (speakerDialog != null) {
			speakerDialog.show();
		} else {
			speakerDialog = new AlertDialog.Builder(this)
					.setMessage(getString(R.string.unchangablespeaker))
					.setPositiveButton(getString(android.R.string.ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).show();
		}
	}
	
	/**
	 * Called by both arrow buttons. It needs a connection, and it is refused in speaker mode on
	 * the models accepted by isMfbH7100OrN5Model. It then finds the model's preset count, applies
	 * the shared 2.3-second throttle and steps the index with wrap-around. The new index is saved
	 * and sent through saveEqPreset.
	 */
	private void cycleEqPreset(int buttonIndex) {
		
		String device = prefs.getString("preference_sys_latest_device", "GBH-S880");
		boolean bSpeakerMode = settingsPrefs.getBoolean("preference_sys_speakermode", false);
		
		if (prefs.getBoolean("preference_sys_connected", false) == false) {
			showPairingError();
		} else if (bSpeakerMode == true && DeviceModels.isMfbH7100OrN5Model(device)){
			showSpeakerModeError();
		}
		else {

			int maxEqPresetIndex = 7;
			
			if (device.equalsIgnoreCase("GBH-S730")||device.equalsIgnoreCase("MFB-H7100")||device.equalsIgnoreCase("Adibla Urban")|| device.equalsIgnoreCase("MFB-N5500")) {
				// For these models the count is 6 with firmware EQ mode 0 and 5 otherwise. In
				// bone-conduction mode the last model in this chain has a single preset.
				maxEqPresetIndex = (settingsPrefs
						.getInt("preference_sys_firmwareEqMode", 0) == 0 ? 6
						: 5);
			} else if (device.equalsIgnoreCase("MFB-N5100")  || device.equalsIgnoreCase("Flex L Soul") || device.equalsIgnoreCase("Flex L Air")
					|| device.equalsIgnoreCase("MFB-NB5100S") || device.equalsIgnoreCase("MFB-NB5100A")) {
				maxEqPresetIndex = 6;
			} else if (device.equalsIgnoreCase("MFB-E3300") || device.equalsIgnoreCase("MFB-E3100 Plus")) {
				maxEqPresetIndex = 5;
			} else if (device.equalsIgnoreCase("Flex Wave")) {
				boolean isBone = settingsPrefs.getBoolean("preference_bone_conduction", false); 
				if (isBone) {
					maxEqPresetIndex = 1;
				} else {
					maxEqPresetIndex = 6;
				}
			}

			
          	// Prevent rapid fire
            double currentTime = (new Date()).getTime();
			currentTime /= 1000;

			double gap = currentTime - lastClickTime;
			// A refused tap redraws the current preset with animation, so the screen keeps showing
			// the preset still in effect.
			if(gap < 2.3 && gap != currentTime) {
				String msg = getResources().getString(R.string.try_again);

				Toast.makeText(MainActivity.this, msg,Toast.LENGTH_SHORT).show();
				applyEqPreset(eqPresetIndex, true);
				return;
			}
			
			lastClickTime = currentTime;

			// Example with 6 presets (0..5): previous from 0 goes to 5, next from 5 goes to 0. A
			// stored index beyond the range also lands on 5 when stepping back.
			if (buttonIndex == R.id.eq_priv ) {
				if (eqPresetIndex == 0 || eqPresetIndex > maxEqPresetIndex - 1)
					eqPresetIndex = maxEqPresetIndex - 1;
				else
					--eqPresetIndex;
			} else {
				if (eqPresetIndex >= maxEqPresetIndex - 1)
					eqPresetIndex = 0;
				else
					eqPresetIndex++;
			}
			saveEqPreset(eqPresetIndex);
		}
	}
	
	/**
	 * Builds a command such as "SVOL:7" for level 7 and sends it to the main-menu target.
	 */
	private void sendVolumeCommand(int level) {				
		String cmd = "SVOL:" + String.valueOf(level);
		new BTServiceReceiver().sendCommand(this, "com.gt.android.BTServiceS8.MainMenu", cmd);		
	}

	/**
	 * Levels above 15 are ignored entirely, and negative levels are shown as 0. The seek bar's own
	 * listener then lifts a 0 to 1.
	 */
	private void setVolume(int level) {
		if (level > 15)
			return;
		savedVolume = level < 0 ? 0 : level;
		mediaVolumeSeekBar.setProgress(savedVolume);
		mediaVolumeSeekBar.setContentDescription(getString(R.string.accessibility_volume_seekbar,
				Integer.toString(savedVolume)));
	}

	/**
	 * mode 1 is speaker mode, with a fixed speaker image and no preset choice. mode 2 is the
	 * custom cable EQ, with the user EQ ON/OFF label and the preset button enabled only while the
	 * user EQ is on. Any other mode restores the arrows and redraws the stored preset.
	 */
	private void setDeviceMode(int mode) {
		rotorView.setMode(mode);
		if (mode == 1) {
			eqPrivButton.setVisibility(View.INVISIBLE);
			eqNextButton.setVisibility(View.INVISIBLE);
			radiusMode.setImageResource(R.drawable.img_speaker_mode_8);
			eqInitialView.setContentDescription(getString(R.string.unchangablespeaker));
			eqInitialView.setImageResource(R.drawable.img_music_mode_speaker);
			eqInitialOnoView.setContentDescription(getString(R.string.unchangablespeaker));
			eqInitialOnoView.setImageResource(R.drawable.img_music_mode_speaker);
			eqInfoText.setText("");
			presetButton.setVisibility(View.GONE);
		} else if (mode == 2) {
			boolean userEq = settingsPrefs.getBoolean("preference_mmcx_usereq", false);
			eqPrivButton.setVisibility(View.INVISIBLE);
			eqNextButton.setVisibility(View.INVISIBLE);
			radiusMode.setImageResource(userEq ? R.drawable.img_music_modewave_user
					: R.drawable.img_music_modewave_flet);
			eqInitialView.setContentDescription(getString(R.string.accessibility_eqname_Custom));
			eqInitialView.setImageResource(R.drawable.img_music_mode_custom);
			eqInitialOnoView.setContentDescription(getString(R.string.accessibility_eqname_Custom));
			eqInitialOnoView.setImageResource(R.drawable.img_music_mode_custom);
			eqInfoText.setText("");
			eqNameText.setText("");
			presetButton.setVisibility(View.VISIBLE);
			presetButton.setEnabled(userEq);
			mmcxUserEqState.setVisibility(View.VISIBLE);
			mmcxUserEqState.setText(userEq ? "ON" : "OFF");
		} else {
			eqPrivButton.setVisibility(View.VISIBLE);
			eqNextButton.setVisibility(View.VISIBLE);
			applyEqPreset(eqPresetIndex, true);
			mmcxUserEqState.setVisibility(View.GONE);
		}
		// For this model the bone-conduction checkbox overrides the visibility set above: with
		// bone conduction on, the wheel and arrows stay hidden whatever the mode.
		if (prefs.getString("preference_sys_latest_device", "GBH-S880").equals("Flex Wave")) {
			if (boneCheckBox.isChecked()) {
				rotorView.setVisibility(View.INVISIBLE);
				eqPrivButton.setVisibility(View.INVISIBLE);
				eqNextButton.setVisibility(View.INVISIBLE);
			} else {
				rotorView.setVisibility(View.VISIBLE);
				eqPrivButton.setVisibility(View.VISIBLE);
				eqNextButton.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Clears the adapter first so updateElapsedTime stops highlighting lines of the previous
	 * track. Stored lyrics are shown at once. Otherwise the panel is hidden until fetchLyricsAsync
	 * finds something. Nothing is loaded in app-link mode or when lyrics are turned off, and a
	 * null track just hides the panel.
	 */
	protected void updateLyricsForSong(MediaTrack currentTrack) {
		lyricsAdapter = null;
		if (currentTrack != null) {
			boolean wantLyrics = prefs.getBoolean(
					"preference_show_lyrics", true);
		    boolean showLyrics = (wantLyrics == true && !lyricsModeFlag);
			if (showLyrics) {
				String lyrics = readLyricsFromDb(currentTrack.path);
				if (lyrics != null) {
					// We already got a track from the database, do not overwrite that one with an embedded one
					showLyricsView(lyrics);
				} else {
					if(lyricsLayout.getVisibility() == View.VISIBLE )
						lyricsLayout.setVisibility(View.GONE);
					
					fetchLyricsAsync(currentTrack.path,currentTrack.title,currentTrack.artistName,Long.toString(currentTrack.duration));
				}
			}
		} else {
			if(lyricsLayout.getVisibility() == View.VISIBLE )
				lyricsLayout.setVisibility(View.GONE);
		}
	}


	/**
	 * LinkParser derives the lookup key from the file path. The database is opened and closed on
	 * each call, and callers treat a null result as no stored lyrics.
	 */
	private String readLyricsFromDb(String path) {
		LinkParser lp = new LinkParser();
		lp.parse(path);

		LyricsDatabase db = new LyricsDatabase(this);
		db.open();

		String lyrics = db.getLyric(lp.songKey);
		db.close();
		return lyrics;
	}

	/**
	 * Reads the first LYRICS field from the file's tag with jaudiotagger. Any exception, including
	 * a file without a tag, is printed and gives null.
	 */
	public String readLyricsFromTag(String path) {
		try {			
			AudioFile f = AudioFileIO.read(new File(path));
			Tag tag = f.getTag();
			String value= tag.getFirst(FieldKey.LYRICS);
			if(value != null){
				Log.d("MainActivity", "TAG Lyrics : " + value);
				return value;
			} else
				return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Parses lyrics with timestamps, so the adapter can highlight and follow lines. If the parse
	 * finds no lines, the list is emptied but the panel is still shown.
	 */
	protected void showLyricsView(String lyrics) {
		LyricLines lyricLines = new LyricLines();

		lyricLines.parseTimed(lyrics);
		lyricsAdapter = null;
		if (!lyricLines.lines.isEmpty()) {
			lyricsAdapter = new LyricsAdapter(this, R.layout.lyrics_row, lyricLines.lines, true);
		}
		lyricsList.setAdapter(lyricsAdapter);
		if (lyricsLayout.getVisibility() != View.VISIBLE) {
			lyricsLayout.setVisibility(View.VISIBLE);
		}

	}
	
	/**
	 * While sound plays, the two mask images drop to half alpha (128 of 255) so the waveform shows
	 * through. Making the visualizer visible also leaves app-link mode through
	 * setPlaybackUi(false).
	 */
	public void setVisualizerVisible(boolean visible) {
		if(visible) {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
				bgMask.setImageAlpha(128);
				radiusImageMask.setImageAlpha(128);
			}
			visualizerView.setVisibility(View.VISIBLE);
			setPlaybackUi(false);
		} else {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
				bgMask.setImageAlpha(255);
				radiusImageMask.setImageAlpha(255);
			}
			visualizerView.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Asks for the current EQ state with G_EQ, sent to the EQ target rather than the main-menu
	 * target.
	 */
	public void requestEqState(){
		
		BTServiceReceiver btService = new BTServiceReceiver();
		btService.sendCommand(this, "com.gt.android.BTServiceS8.EQmain", "G_EQ");
	}
	
	/**
	 * Same as showLyricsView, but parses untimed text and builds the adapter with timing off.
	 */
	protected void showLyricsText(String lyrics) {
		LyricLines lyricLines = new LyricLines();
		lyricLines.parsePlain(lyrics);
		lyricsAdapter = null;
		if (!lyricLines.lines.isEmpty()) {
			lyricsAdapter = new LyricsAdapter(this, R.layout.lyrics_row,	lyricLines.lines, false);
		}
		lyricsList.setAdapter(lyricsAdapter);
		if (lyricsLayout.getVisibility() != View.VISIBLE) {
			lyricsLayout.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Commits preference_a2dp_eq first, which triggers onSharedPreferenceChanged and a redraw,
	 * then sends a command such as "S_EQ:A2P:3" for preset 3.
	 */
	public void saveEqPreset(int eqPresetIndex) {
		SharedPreferences.Editor prefEditor = prefs.edit();		
		prefEditor.putInt("preference_a2dp_eq", eqPresetIndex);
		prefEditor.commit();

		String cmd = "S_EQ:A2P:" + String.valueOf(eqPresetIndex);		
		new BTServiceReceiver().sendCommand(this, "com.gt.android.BTServiceS8.EQmain", cmd);
	}

	/**
	 * Marks the headset as connected in preferences, which fires the connected branch of
	 * onSharedPreferenceChanged, and starts BTConnectionService.
	 */
	private void markConnected() {
		if (DebugConfig.DEBUG)
			Log.d("MainActivity", "setConnectStateOn");
		SharedPreferences.Editor editor = settingsPrefs.edit();
		editor.putBoolean("preference_sys_connected", true);
		editor.commit();
		startService(new Intent(this, BTConnectionService.class));
	}
	
	/**
	 * Captures session 0, the output mix, at the largest capture size, with waveform only, at half
	 * the maximum rate. A failure in the constructor or setup is logged, and the visualizer is
	 * left null or partly set up.
	 */
	private void setupVisualizer() {
		try {
			visualizer = new Visualizer(0);
			visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
			visualizerBytes = new byte[Visualizer.getCaptureSizeRange()[1]];
			Arrays.fill(visualizerBytes, (byte)-128);
			visualizer.setDataCaptureListener(
		            new Visualizer.OnDataCaptureListener() {
		                @Override
		                public void onWaveFormDataCapture(Visualizer visualizer,
		                        byte[] bytes, int samplingRate) {
		                	// A capture identical to the previous one is treated as silence. New
		                	// data is drawn and copied for the next comparison. On silence an
		                	// active view is fed a flat line of -128 values. setMode then reports
		                	// whether sound is present.
		                	boolean hasSound = (!Arrays.equals(visualizerBytes, bytes));
		                	if (hasSound) {
		                		visualizerView.setWaveform(bytes);
		                		for (int i = 0; i < bytes.length; ++i)
		                			visualizerBytes[i] = bytes[i];
		                	} else if (visualizerView.isActive()) {
    		        			byte buf[] = new byte[bytes.length];
    		        			Arrays.fill(buf, (byte)-128);
    		                	visualizerView.setWaveform(buf);
		                	}
		                	
		        			visualizerView.setMode(hasSound);
		                }

						@Override
						public void onFftDataCapture(Visualizer visualizer, byte[] bytes,
								int samplingRate) {
						}
		            }, Visualizer.getMaxCaptureRate() / 2, true, false); 

			
		} catch (Exception e) {
			Log.e("MainActivity", e.toString());
		}
	}

	/**
	 * Seek requests arrive here after the 150 ms debounce in onProgressChanged and are applied
	 * with the 0..1000 position in arg1.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_UPDATE_ELAPSED_TIME:
			updateElapsedTime();
			return true;
		case MSG_ADJUST_SEEK_POS:
			PlaybackService.get(this).seekToProgress(msg.arg1);
			updateElapsedTime();
			return true;
		}
		return super.handleMessage(msg);
	}

	/**
	 * When the detector reports a fling, the event is turned into ACTION_CANCEL before it reaches
	 * the children. Views that were pressed under the swipe then drop their pressed state instead
	 * of firing a click.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent me) {
		if (touchLocked == false && gestureDetector.onTouchEvent(me)) {
			me.setAction(MotionEvent.ACTION_CANCEL);
		}
		return super.dispatchTouchEvent(me);
	}

	/**
	 * Reads the position from PlaybackService if one exists, otherwise uses 0. It updates the seek
	 * bar, the lyric highlight and the text, then schedules itself again while playing.
	 */
	private void updateElapsedTime() {
		long elapsed = 0;

		if (PlaybackService.hasInstance()) {
			elapsed = PlaybackService.get(this).getPosition();
		}

		if (!seekBarDragging) {
			// Example: 90,000 ms into a 180,000 ms track gives 1000 × 90000 / 180000 = 500.
			// Nothing is updated while the user drags, so the thumb is not pulled away from the
			// finger.
			seekBar.setProgress(durationMillis == 0? 0 : (int) (1000 * elapsed / durationMillis));
			if (lyricsAdapter != null) {
				if (lyricsAdapter.highlightForTime(elapsed)) {
					// auto scroll..
					int lineNum = lyricsAdapter.getHighlightIndex();
					lyricsList.smoothScrollToPositionFromTop(lineNum, lyricsList.getHeight()/2);
				}
			}

		}

		elapsedText.setText(DateUtils.formatElapsedTime(timeBuilder, elapsed / 1000));
		
		elapsedText.setContentDescription(getString(R.string.musicPlayTime,
				String.valueOf((elapsed / 1000) / 60),
				String.valueOf((elapsed / 1000) % 60)));

		seekBar.setContentDescription(getString(R.string.musicPlayTime,
				String.valueOf((elapsed / 1000) / 60),
				String.valueOf((elapsed / 1000) % 60)));
		
		// keep ticking while playing (state bit 1)
		if (!paused && (mState & 1) != 0) {
			// Aims just past the next whole second. Example: at 90,250 ms the delay is 1050 − 250
			// = 800 ms, so the next tick lands at 91,050 ms. Earlier pending ticks are removed so
			// only one stays queued.
			long delay = (1050 - (elapsed % 1000));
			mUiHandler.removeMessages(MSG_UPDATE_ELAPSED_TIME);
			mUiHandler.sendEmptyMessageDelayed(MSG_UPDATE_ELAPSED_TIME, delay);
		}
	}
	
    /**
     * changes marks the state bits that moved. Bit 1 is playback, which updates the play button
     * and the visualizer. Bits 0x70 select the finish action and bits 0x380 the shuffle mode, each
     * mapped through the PlaylistManager icon and label tables.
     */
    @Override
	protected void onStateChange(int state, int changes) {
		if ((changes & 1) != 0 && mPlayPauseButton != null) {
			boolean playing = (state & 1) != 0;
			mPlayPauseButton.setImageResource(playing ? R.drawable.img_music_play_nonpressed : R.drawable.img_music_play_pressed);
			
			mPlayPauseButton.setContentDescription(playing ? getString(R.string.musicStop) : getString(R.string.musicPlay) );
			setVisualizerVisible(playing);
		}
	
		if ((changes & 0x70) != 0 && mEndButton != null) {
			mEndButton.setImageResource(PlaylistManager.REPEAT_ICONS[PlaybackService.finishAction(state)]);
			
			mEndButton.setContentDescription(getString(PlaylistManager.REPEAT_LABELS[PlaybackService.finishAction(state)]));
		}
		if ((changes & 0x380) != 0 && mShuffleButton != null) {
			mShuffleButton.setImageResource(PlaylistManager.SHUFFLE_ICONS[PlaybackService.shuffleMode(state)]);

			mShuffleButton.setContentDescription(getString(PlaylistManager.SHUFFLE_LABELS[PlaybackService.shuffleMode(state)]));
		}
		if ((state & 1) != 0)
			updateElapsedTime();
	}
	
	/**
	 * Resets the duration first so updateElapsedTime divides by the new length. The stored
	 * currentSong lets the lyrics checkbox reload lyrics later. Cover, lyrics and slideshow mode
	 * follow, and a null track shows the default image and clears the text.
	 */
	@Override
	protected void onSongChange(MediaTrack track) {
		super.onSongChange(track);
			
		setDuration(track == null ? 0 : track.duration);		

		if (mediaTitleText != null) {
			if (track == null) {
				mediaTitleText.setText(null);
				mediaArtistText.setText(null);
			} else {
				mediaTitleText.setText(track.title);
				mediaArtistText.setText(track.artistName);
			}
		}
		
		currentSong = track;
		updateElapsedTime();

		if (track != null)
			albumCover.loadCover(1, track.albumId, null);	
		else
			albumCover.setImageResource(R.drawable.image);
		
        updateLyricsForSong(track);
		updateAlbumCoverMode(track);
	}

	/**
	 * Sends a press and a release of the same key, as the receiver expects a full key stroke.
	 */
	public void sendMediaKey(int code) {
		dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	/**
	 * Tries three routes in turn until one succeeds: AudioManager.dispatchMediaKeyEvent with a
	 * timestamp 1 ms in the past, the audio service reached by reflection, then an ordered
	 * ACTION_MEDIA_BUTTON broadcast. Only the first route rebuilds the event with the new
	 * timestamp; the other two pass the event as given.
	 */
	public void dispatchMediaKeyEvent(KeyEvent event) {
		AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
		boolean sent = false;
		
		try {
			long ts = SystemClock.uptimeMillis() - 1;
			am.dispatchMediaKeyEvent(new KeyEvent(ts, ts, event
					.getAction(), event.getKeyCode(), 0));
			sent = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if (sent == false) {
			try {
				// Fall back to the hidden audio service API.
				Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
				Method checkService = serviceManagerClass.getDeclaredMethod("checkService", String.class);
				IBinder binder = (IBinder) checkService.invoke(null, "audio");
				Class<?> stubClass = Class.forName("android.media.IAudioService$Stub");
				Method asInterface = stubClass.getDeclaredMethod("asInterface", IBinder.class);
				Object audioService = asInterface.invoke(null, binder);
				Method dispatchMediaKeyEvent = Class.forName("android.media.IAudioService").getDeclaredMethod(
						"dispatchMediaKeyEvent", KeyEvent.class);
				dispatchMediaKeyEvent.invoke(audioService, event);
				sent = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Fall back to broadcasting.
		if (sent == false) {
			try {
				Intent keyIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
				keyIntent.putExtra(Intent.EXTRA_KEY_EVENT, event);
				sendOrderedBroadcast(keyIntent, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}	

	/**
	 * true enters app-link mode: streaming art with the linked app's icon, hidden title, artist,
	 * shuffle and repeat controls, half-dimmed masks and a visible visualizer. false restores the
	 * normal player and restarts the album slideshow if that mode is on. The parameter is stored
	 * in lyricsModeFlag, which onClick, onStop and the lyrics methods read.
	 */
	void setPlaybackUi(boolean isPlaying) {
		lyricsModeFlag = isPlaying;
		if(lyricsModeFlag == true){			
			applyAppLink(appLinkPackageName);
			streamingBgView.setVisibility(View.VISIBLE);
			streamingCover.setVisibility(View.VISIBLE);
			mediaTitleText.setVisibility(View.INVISIBLE);
			mediaArtistText.setVisibility(View.INVISIBLE);
			controlsTopLayout.setVisibility(View.INVISIBLE);
			mShuffleButton.setVisibility(View.INVISIBLE);
			mEndButton.setVisibility(View.INVISIBLE);
			lyricsCheckBox.setVisibility(View.INVISIBLE);
			mPlayPauseButton.setImageResource(R.drawable.img_music_playpause);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
				bgMask.setImageAlpha(128);
				radiusImageMask.setImageAlpha(128);
			}
			visualizerView.setVisibility(View.VISIBLE); 
		} else {
			streamingBgView.setVisibility(View.INVISIBLE);
			streamingCover.setVisibility(View.INVISIBLE);
			mediaTitleText.setVisibility(View.VISIBLE);
			mediaArtistText.setVisibility(View.VISIBLE);
			controlsTopLayout.setVisibility(View.VISIBLE);
			mShuffleButton.setVisibility(View.VISIBLE);
			mEndButton.setVisibility(View.VISIBLE);
			lyricsCheckBox.setVisibility(View.VISIBLE);
			if(albumCoverMode == true){
				onoLayout.setVisibility(View.VISIBLE);
				onoFlipper.startFlipping();
			}
		}
	}

	/**
	 * Rebuilds the model-specific controls from the stored model name. Each feature button is
	 * shown or hidden by a DeviceModels test, and for each shown feature a status query (GEQM,
	 * GSPK, GMCX or GB3D) asks the headset for its current setting. The speaker and cable modes
	 * also set the EQ area through setDeviceMode.
	 */
	void refreshDeviceUi() {
		String device = prefs.getString("preference_sys_latest_device", "GBH-S880");
		String shownDevice = prefs.getString("preference_sys_latest_device", "");
		modelNameText.setText(shownDevice);
		Log.e("MainActivity", "curDevice" + device);
		findViewById(R.id.function_spp).setVisibility(View.GONE);
		View walkieTalkieView = findViewById(R.id.function_walkieTalkie);
		DeviceModels.isFlexWave(device);
		walkieTalkieView.setVisibility(View.GONE);
		View mobihealthView = findViewById(R.id.function_mobihealth);
		if (DeviceModels.isGbhGroupModel(device)) {
			mobihealthView.setVisibility(View.VISIBLE);
		} else {
			mobihealthView.setVisibility(View.GONE);
		}
		if (DeviceModels.isS730S880OrN5500(device)) {
			bassModeButton.setVisibility(View.VISIBLE);
			new BTServiceReceiver().sendCommand(this, "com.gt.android.BTServiceS8.MainMenu", "GEQM");
		} else {
			bassModeButton.setVisibility(View.GONE);
		}
		if (DeviceModels.isMfbH7100OrN5Model(device)) {
			speakerModeButton.setVisibility(View.VISIBLE);
			int mode = settingsPrefs.getBoolean("preference_sys_speakermode", false) ? 1 : 0;
			speakerModeButton.setSelected(mode != 0);
			setDeviceMode(mode);
			new BTServiceReceiver().sendCommand(this, "com.gt.android.BTServiceS8.MainMenu", "GSPK");
		} else if (DeviceModels.isSeirenMuse(device)) {
			speakerModeButton.setVisibility(View.GONE);
			if (settingsPrefs.getBoolean("preference_mmcx_use_other", false)) {
				setDeviceMode(2);
			} else {
				setDeviceMode(0);
			}
			new BTServiceReceiver().sendCommand(this, "com.gt.android.BTServiceS8.MainMenu", "GMCX");
		} else {
			speakerModeButton.setVisibility(View.GONE);
			setDeviceMode(0);
		}
		if (DeviceModels.isSeirenMuse(device)) {
			mmcxCheckBox.setVisibility(View.VISIBLE);
			mmcxCheckBox.setChecked(settingsPrefs.getBoolean("preference_mmcx_use_other", false));
		} else {
			mmcxCheckBox.setVisibility(View.GONE);
		}
		if (DeviceModels.isFlexWave(device)) {
			boneCheckBox.setVisibility(View.VISIBLE);
			boneCheckBox.setChecked(settingsPrefs.getBoolean("preference_bone_conduction", false));
			new BTServiceReceiver().sendCommand(this, "com.gt.android.BTServiceS8.MainMenu", "GMCX");
		} else {
			boneCheckBox.setVisibility(View.GONE);
		}
		if (DeviceModels.isFlexFamily(device)) {
			// In bone-conduction mode this model's bass and surround buttons are hidden and
			// deselected; otherwise they show the stored on/off states.
			if (device.equals("Flex Wave") && settingsPrefs.getBoolean("preference_bone_conduction", false)) {
				bassEnhanceButton.setVisibility(View.INVISIBLE);
				surroundButton.setVisibility(View.INVISIBLE);
				bassEnhanceButton.setSelected(false);
				surroundButton.setSelected(false);
			} else {
				bassEnhanceButton.setVisibility(View.VISIBLE);
				surroundButton.setVisibility(View.VISIBLE);
				bassEnhanceButton.setSelected(settingsPrefs.getBoolean("preference_sys_bassenhance", false));
				surroundButton.setSelected(settingsPrefs.getBoolean("preference_sys_3dsurround", false));
			}
			new BTServiceReceiver().sendCommand(this, "com.gt.android.BTServiceS8.MainMenu", "GB3D");
		} else {
			bassEnhanceButton.setVisibility(View.GONE);
			surroundButton.setVisibility(View.GONE);
		}
		updateTabSelection();
	}

	/**
	 * Album cover mode is on when the option is enabled and either all artists are allowed or the
	 * artist name contains the stored name, matched as plain text. The slideshow starts or stops
	 * only when the mode changes, and it never starts over the app-link view.
	 */
	protected void updateAlbumCoverMode(MediaTrack currentTrack) {		
		// The artist test uses Pattern.quote, so regex characters in the stored name match
		// literally.
		boolean showAlbumCoverFlag =  settingsPrefs.getBoolean("preference_useralbumcover_onoff", false);
		boolean showAllArtistFlag = settingsPrefs.getBoolean("preference_useralbumcover_allartist", false);
		String patternToMatch = settingsPrefs.getString("preference_useralbumcover_artistname", "Wanna One");
		boolean albumCoverModeFlag;
		if( true == showAlbumCoverFlag && ((showAllArtistFlag == true || (currentTrack != null && null != currentTrack.artistName && currentTrack.artistName.matches(".*" + Pattern.quote(patternToMatch)  + ".*"))))){
			albumCoverModeFlag = true;
		} else
			albumCoverModeFlag = false;
		if(albumCoverModeFlag != albumCoverMode){
			if(albumCoverModeFlag == true){
				if(lyricsModeFlag == false){
					onoLayout.setVisibility(View.VISIBLE);
					onoFlipper.startFlipping();
				}
			} else {
				onoFlipper.stopFlipping();
				onoLayout.setVisibility(View.GONE);
			}
		}
		albumCoverMode = albumCoverModeFlag;
	}

	/**
	 * Rebuilds the slideshow on each call: the slogan image first, then each "::"-separated URI
	 * from preference_useralbumcover_uris. Empty entries, such as the one produced by a trailing
	 * "::", are skipped.
	 */
	void loadAlbumCovers() {
		onoFlipper.removeAllViews();
		RadiusImageView sloganView = new RadiusImageView(this);
		String[] coverUris = settingsPrefs.getString("preference_useralbumcover_uris",
				"android.resource://com.gt.android.BTServiceS8/drawable/ono1::android.resource://com.gt.android.BTServiceS8/drawable/ono2::android.resource://com.gt.android.BTServiceS8/drawable/ono3::android.resource://com.gt.android.BTServiceS8/drawable/ono4::android.resource://com.gt.android.BTServiceS8/drawable/ono5::android.resource://com.gt.android.BTServiceS8/drawable/ono6::android.resource://com.gt.android.BTServiceS8/drawable/ono7::android.resource://com.gt.android.BTServiceS8/drawable/ono8::android.resource://com.gt.android.BTServiceS8/drawable/ono9::android.resource://com.gt.android.BTServiceS8/drawable/ono10::android.resource://com.gt.android.BTServiceS8/drawable/ono11")
				.split("::");
		sloganView.setImageURI(Uri.parse("android.resource://" + getPackageName() + "/drawable/img_music_mobifren_slogan"));
		onoFlipper.addView(sloganView);
		for (int i = 0; i < coverUris.length; i++) {
			if (coverUris[i].length() > 0) {
				RadiusImageView coverView = new RadiusImageView(this);
				coverView.setImageURI(Uri.parse(coverUris[i]));
				onoFlipper.addView(coverView);
			}
		}
	}
	
	/**
	 * The base class may call this off the UI thread, so the cover update is posted with
	 * runOnUiThread.
	 */
	@Override
	public void replaceSong(int pos, final MediaTrack track) {
		super.replaceSong(pos, track);
		this.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (track != null)
					albumCover.loadCover(1, track.albumId,null);	
				else
					albumCover.setImageResource(R.drawable.image);
				
			}
		});
		
	}

	/**
	 * Shows the app-link background and the icon at the package's position in applink_icon. An
	 * unknown package leaves both images unchanged. It always returns false.
	 */
	boolean applyAppLink(String PkgName) {
		int appNum = findAppIdxbyPkgName(PkgName);
		if(appNum >= 0){
			streamingBgView.setImageResource(R.drawable.img_app_link_background);
			streamingCover.setImageResource(applinkIcons.getResourceId(appNum, -1));
		}
		return false;
	}

	/**
	 * Case-insensitive position of pkgName in the applink package table, or -1 if absent. pkgName
	 * must not be null.
	 */
	int findAppIdxbyPkgName(String pkgName){
		int appIndex = 0;
		while(true){ 
			if(appIndex >= appPackageNames.length)
				return -1;
			if (pkgName.equalsIgnoreCase(appPackageNames[appIndex])) {
				return appIndex;
			}
			appIndex++;
		}
	}

	/**
	 * Stops the clock tick and the update-dialog checks, and removes the blinking battery
	 * animation while the screen is hidden.
	 */
	@Override
	public void onPause() {
		super.onPause();
		paused = true;
		activityVisible = false;
		if (batteryIcon != null) {
			final Animation previousAnimation = batteryIcon.getAnimation();
			if (previousAnimation == fadeAnimation) {
				batteryIcon.clearAnimation();
			}
		}
	}	

	/**
	 * Child 0 selects the media tab; any other child selects the functions tab.
	 */
	void updateTabSelection() {
		
		if (viewFlipper.getDisplayedChild() == 0) {
			mediaTabButton.setSelected(true);
			functionsTabButton.setSelected(false);
		} else {
			mediaTabButton.setSelected(false);
			functionsTabButton.setSelected(true);
		} 
	}

	/**
	 * Stops at child 3, so repeated forward swipes do not wrap to the first page.
	 */
	private void showNextPage() {
		if (viewFlipper.getDisplayedChild() == 3)
			return;

		viewFlipper.setInAnimation(inAnimation);
		viewFlipper.setOutAnimation(outAnimation);
		viewFlipper.showNext();
	}
	
	/**
	 * No lower bound is checked; ViewFlipper wraps from child 0 to the last child.
	 */
	private void showPreviousPage() { 
		viewFlipper.setInAnimation(prevInAnimation);
		viewFlipper.setOutAnimation(prevOutAnimation);		
		viewFlipper.showPrevious(); 
		
	}

	/**
	 * The back button has to be pressed twice within 2 seconds to leave.
	 */
	private long lastBackPressTime = 0L;
	
	/**
	 * Example: presses at t and t + 1500 ms fall within the 2000 ms window, so the second press
	 * leaves. A press 2500 ms later only restarts the window and shows the hint again.
	 * AppState.exitRequested is set before leaving and read in the next onResume.
	 */
	@Override
	public void onBackPressed() {

		long currentTime = System.currentTimeMillis();
		long gap = currentTime - lastBackPressTime;
		
		if( 0 <= gap && 2000L >= gap){
			AppState.exitRequested = true;
			super.onBackPressed();
		} else{
			lastBackPressTime = currentTime;
			String msg = getString(R.string.main_exit_message);

			Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
		}
	}
  
	/**
	 * Time in seconds of the last accepted EQ action. It is shared by the rotor, the arrow buttons
	 * and the user EQ toggle, so one 2.3-second throttle covers all three.
	 */
	protected double lastClickTime;

	private BluetoothAdapter bluetoothAdapter;
    ProfileConnector profileConnector;

	
	/**
	 * Example: 215,000 ms shows as 3:35, with a content description of 3 minutes and 35 seconds.
	 */
	private void setDuration(long duration) {
		durationMillis = duration;
		
		durationText.setText(DateUtils.formatElapsedTime(
				timeBuilder,
				durationMillis / 1000));
		durationText.setContentDescription(getString(R.string.musicPlayTime,
				String.valueOf((durationMillis / 1000) / 60),
				String.valueOf((durationMillis / 1000) % 60)));
	}

	/**
	 * Returns false when there is no adapter or Bluetooth is off; otherwise returns the result of
	 * startDiscovery.
	 */
	private boolean startBluetoothDiscovery() {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		if (bluetoothAdapter == null)
			return false;

		if (bluetoothAdapter.isEnabled())
			return bluetoothAdapter.startDiscovery();
		else
			return false;
	}

	/**
	 * ttsReady becomes true even when init fails; in that case ttsLanguageAvailable keeps its
	 * previous value. Korean, Japanese and Chinese are tested with fixed locales, and other
	 * languages with the device locale. The engine is shut down afterwards because it is only
	 * needed for this test.
	 */
	@Override
	public void onInit(int status) {
		ttsReady = true;

		if (status == TextToSpeech.SUCCESS) {
			Resources systemRes = getResources();
			Configuration config = systemRes.getConfiguration();

			String lang = config.locale.getLanguage();

			int result;

			if (lang.equalsIgnoreCase("ko"))
				result = tts.isLanguageAvailable(Locale.KOREA);
			else if (lang.equalsIgnoreCase("ja"))
				result = tts.isLanguageAvailable(Locale.JAPAN);
			else if (lang.equalsIgnoreCase("zh"))
				result = tts.isLanguageAvailable(Locale.CHINESE);
			else
				result = tts.isLanguageAvailable(config.locale);

			if (result == TextToSpeech.LANG_MISSING_DATA
					|| result == TextToSpeech.LANG_NOT_SUPPORTED)
				ttsLanguageAvailable = false;
			else
				ttsLanguageAvailable = true;
		}

		try {
			if (tts != null) {
				tts.shutdown();
				tts = null;
			}
		} catch (Exception e) {

		}
	}

	@Override
	public void onClick(View v) {
		// Read once for the whole click. The pairing checks below use this value, not a fresh
		// read.
		boolean isConnected = prefs.getBoolean("preference_sys_connected", false);
		
		if (DebugConfig.DEBUG)
			Log.v("MainActivity", "onClick Connected..." + isConnected);
		
		Class<?> clz;
		Intent intent;
		switch (v.getId()) {
		// Close unchecks the box and falls through, so it runs the same save-and-hide path as
		// unticking the lyrics checkbox.
		case R.id.ibclose:
			lyricsCheckBox.setChecked(false);
			// falls through
		case R.id.checkLyrics:
			boolean check = lyricsCheckBox.isChecked();
			SharedPreferences.Editor e = prefs.edit();
			e.putBoolean("preference_show_lyrics", check);
			e.commit();
			
			// Turning lyrics on reuses a loaded adapter if there is one; otherwise it reloads
			// lyrics for currentSong.
			if(check) {
				if (lyricsAdapter != null) {
					if (lyricsLayout.getVisibility() != View.VISIBLE) {
						lyricsLayout.setVisibility(View.VISIBLE);
					}
				} else {
					updateLyricsForSong(currentSong);
				}
			} else {
				if(lyricsLayout.getVisibility() == View.VISIBLE )
					lyricsLayout.setVisibility(View.GONE);
			}
			break;
		// Shows the bone-conduction dialog for 3000 ms, stores the checkbox state and sends SMCX:1
		// or SMCX:0 from the stored value. On the model that has bone conduction, it hides or
		// shows the wheel, arrows, bass and surround buttons.
		case R.id.checkbox_bone: {
			boolean checked = ((CheckBox) v).isChecked();
			showBoneDialog(true);
			mHandler.postDelayed(boneDialogHideTaskRunnable, 3000);
			SharedPreferences.Editor prefEditor = settingsPrefs.edit();
			prefEditor.putBoolean("preference_bone_conduction", checked);
			prefEditor.commit();
			String cmd = settingsPrefs.getBoolean("preference_bone_conduction", false) ? "SMCX:1" : "SMCX:0";
			new BTServiceReceiver().sendCommand(this, "com.gt.android.BTServiceS8.MainMenu", cmd);
			if (DeviceModels.isFlexWave(prefs.getString("preference_sys_latest_device", "GBH-S880"))) {
				if (boneCheckBox.isChecked()) {
					rotorView.setVisibility(View.INVISIBLE);
					eqPrivButton.setVisibility(View.INVISIBLE);
					eqNextButton.setVisibility(View.INVISIBLE);
					bassEnhanceButton.setVisibility(View.INVISIBLE);
					surroundButton.setVisibility(View.INVISIBLE);
				} else {
					rotorView.setVisibility(View.VISIBLE);
					eqPrivButton.setVisibility(View.VISIBLE);
					eqNextButton.setVisibility(View.VISIBLE);
					bassEnhanceButton.setVisibility(View.VISIBLE);
					surroundButton.setVisibility(View.VISIBLE);
				}
			}
			break;
		}
		// Stores the cable choice and sends SMCX:1 or SMCX:0. When the other cable is chosen and
		// the user EQ is on, it also sends SBNK with the band stored for the suffixed model key.
		case R.id.checkbox_mmcx: {
			boolean checked = ((CheckBox) v).isChecked();
			showMmcxDialog(true);
			mHandler.postDelayed(mmcxDialogHideTaskRunnable, 3000);
			SharedPreferences.Editor prefEditor = settingsPrefs.edit();
			prefEditor.putBoolean("preference_mmcx_use_other", checked);
			prefEditor.commit();
			String cmd = settingsPrefs.getBoolean("preference_mmcx_use_other", false) ? "SMCX:1" : "SMCX:0";
			BTServiceReceiver receiver = new BTServiceReceiver();
			receiver.sendCommand(this, "com.gt.android.BTServiceS8.MainMenu", cmd);
			if (settingsPrefs.getBoolean("preference_mmcx_use_other", false)) {
				String curDevice = settingsPrefs.getString("preference_sys_latest_device", "GBH-S880");
				if (settingsPrefs.getBoolean("preference_mmcx_usereq", false)) {
					String userEqKey = DeviceModels.appendMmcxSuffix(this, curDevice);
					cmd = "SBNK:" + settingsPrefs.getLong("preference_usereq_selected_" + userEqKey, -1L);
					receiver.sendCommand(this, "com.gt.android.BTServiceS8.MainMenu", cmd);
				}
			}
			break;
		}
		// Returns to the media page and removes children 3 and 2, higher index first, so index 2
		// still points at the intended child when it is removed.
		case R.id.indicator_media:
			viewFlipper.setInAnimation(prevInAnimation);
			viewFlipper.setOutAnimation(prevOutAnimation);
			viewFlipper.setDisplayedChild(0);
			removeFlipperChild(3);
			removeFlipperChild(2);
			updateTabSelection();

			break;
		case R.id.indicator_functions:
			showNextPage();
			updateTabSelection();
			// Opening the functions page also asks the headset for its game-mode state with GMAE.
			requestGameMode();
			break;
		case R.id.eq_next:
		case R.id.eq_priv:
			cycleEqPreset(v.getId());
			break;
			
		case R.id.function_bt:
			startBluetoothDiscovery();

			intent = new Intent(
					android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);

			break;
		// Opens the volume bar in place of the model name and posts the 5-second auto-hide.
		case R.id.imgBtnOpenVol:
			volumeLayout.setVisibility(View.VISIBLE);
			if( modelNameText.getVisibility() ==  View.VISIBLE)
	            	modelNameText.setVisibility(View.GONE);
			
			volumeHideHandler.sendEmptyMessageDelayed(0, 5000);
			break;
		case R.id.musiclist:
			clz = LibraryActivity.class;
			intent = new Intent(this, clz);
			startActivity(intent);
			break;
		// Opens PresetActivity only when connected, and not in speaker mode on the models accepted
		// by isMfbH7100OrN5Model.
		case R.id.gopreset:

			String device = prefs.getString(
					"preference_sys_latest_device", "GBH-S880");
			boolean bSpeakerMode = settingsPrefs.getBoolean(
					"preference_sys_speakermode", false);
			
			if (isConnected == false) {
				showPairingError();
			} else if (bSpeakerMode == true && DeviceModels.isMfbH7100OrN5Model(device)){
				showSpeakerModeError();
			} else {	
				clz = PresetActivity.class;
				intent = new Intent(this, clz);
				startActivity(intent);
			}
			break;
		case R.id.function_logo:
			clz = LogoActivity.class;
			intent = new Intent(this, clz);

			startActivity(intent);

			break;
		case R.id.function_setting:
			clz = SettingActivity.class;
			intent = new Intent(this, clz);
			startActivity(intent);
			break;
		case R.id.function_life:
			clz = LifeActivity.class;
			intent = new Intent(this, clz);
			startActivity(intent);
			break;
		case R.id.function_manual:
			clz = ManualActivity.class;
			intent = new Intent(this, clz);
			startActivity(intent);
			break;
		case R.id.function_mobihealth:
			clz = PedometerMainActivity.class;
			intent = new Intent(this, clz);
			startActivity(intent);
			break;
		case R.id.function_call:
			clz = CallActivity.class;
			intent = new Intent(this, clz);
			startActivity(intent);
			break;
		case R.id.function_spp: {
			clz = SPPActivity.class;
			intent = new Intent(this, clz);
			startActivity(intent);
			break;
		}
		case R.id.function_walkieTalkie: {
			clz = WalkieTalkieActivity.class;
			intent = new Intent(this, clz);
			startActivity(intent);
			break;
		}
		case R.id.function_tts: {
			// Below API 15 only a version message is shown. Otherwise TTSActivity opens if the
			// language test passed. A failed test offers the speech engine's store page, and a
			// test not yet finished shows the checking message.
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				String msg = getResources().getString(R.string.version_not_support)
						+ "\n( "
						+ getResources().getString(R.string.my_android_version)
						+ " : " + android.os.Build.VERSION.RELEASE.toString()
						+ " )";

				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				builder.setMessage(msg).setCancelable(false)
						.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {

							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			} else {
				int nTitle = R.string.dialog_error_title;
				int nMessage = 0;
				View.OnClickListener cancelListener = null;
				View.OnClickListener okListener = null;

				if (ttsReady) {
					if (ttsLanguageAvailable) {
						clz = TTSActivity.class;
						intent = new Intent(this, clz);
						startActivity(intent);
						return;
					} else {
						Resources systemRes = getResources();
						Configuration config = systemRes.getConfiguration();

						config.locale.getLanguage();
						nMessage = R.string.language_not_support;
						okListener = new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent intent = new Intent(
										Intent.ACTION_VIEW);
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								intent.setData(Uri
													   .parse("market://details?id=com.google.android.tts"));
								startActivity(intent);
							}

						};
						cancelListener = new View.OnClickListener() {
							@Override
							public void onClick(View v) {
							}

						};
					}
				} else {
					nMessage = R.string.checking_tts;
				}
				
				DeviceModels.createDialogFromResIds(this, nTitle, nMessage, okListener,
								   cancelListener);
			}

			break;
		}
		case R.id.imgBtn_bassmode: {
			// isSelected ^ 1 flips the current state: a selected button (1) sends 0 and an
			// unselected one (0) sends 1. For example, "SEQM:1" switches to the bass firmware EQ.
			// The preset then resets to 0, since the two modes have different preset counts.
			int isSelected = v.isSelected() ? 1 : 0;

			SharedPreferences.Editor prefEditor = settingsPrefs.edit();
			prefEditor.putInt(
					"preference_sys_firmwareEqMode", isSelected^1);
			prefEditor.commit();

			// Request Eq mode
			String cmd = "SEQM:"
					+ String.valueOf(isSelected^1);
			new BTServiceReceiver().sendCommand(this,
					"com.gt.android.BTServiceS8.MainMenu", cmd);
			// Change Preset
			saveEqPreset(0);
			break;
		}
		case R.id.imgBtn_speeakermode: {
			
			String curDevice = prefs.getString("preference_sys_latest_device", "GBH-S880");
			// For the models accepted by isMfbH7100OrAdibla the speaker mode cannot be changed, so
			// only a dialog is shown.
			if(DeviceModels.isMfbH7100OrAdibla(curDevice)) { 
				showUnchangeableSpeakerDialog();
			} 
			else{
				int isSelected = v.isSelected() ? 1 : 0;
				SharedPreferences.Editor prefEditor = settingsPrefs.edit();
				prefEditor.putBoolean(
						"preference_sys_speakermode", (isSelected^1) !=0);
				prefEditor.commit();
				String cmd = "SSPK:"
						+ String.valueOf(isSelected^1);
				BTServiceReceiver receiver = new BTServiceReceiver();
				receiver.sendCommand(this,
						"com.gt.android.BTServiceS8.MainMenu", cmd);
			}
			break;
		}
		case R.id.imgBtn_bassenhance: {
			int isSelected = v.isSelected() ? 1 : 0;
			SharedPreferences.Editor prefEditor = settingsPrefs.edit();
			prefEditor.putBoolean(
					"preference_sys_bassenhance", (isSelected^1) !=0);
			prefEditor.commit();
			String cmd = "SBSE:"
					+ String.valueOf(isSelected^1);
			BTServiceReceiver receiver = new BTServiceReceiver();
			receiver.sendCommand(this,
					"com.gt.android.BTServiceS8.MainMenu", cmd);
			break;
		}
		case R.id.imgBtn_3dsurround: {
			int isSelected = v.isSelected() ? 1 : 0;
			SharedPreferences.Editor prefEditor = settingsPrefs.edit();
			prefEditor.putBoolean(
					"preference_sys_3dsurround", (isSelected^1) !=0);
			prefEditor.commit();
			String cmd = "S3DS:"
					+ String.valueOf(isSelected^1);
			BTServiceReceiver receiver = new BTServiceReceiver();
			receiver.sendCommand(this,
					"com.gt.android.BTServiceS8.MainMenu", cmd);
			break;
		}
		// Starts from savedVolume when connected, otherwise from the bar. Example: at 1, "down"
		// computes 0 and stops, so the volume never goes below 1; "up" stops above the bar's
		// maximum. The new value is sent only when connected; otherwise the pairing error appears.
		case R.id.imgBtnMedia_VolumeDown:
		case R.id.imgBtnMedia_VolumeUp:
			if (mediaVolumeSeekBar != null) {
				int incr = (isConnected ? savedVolume : mediaVolumeSeekBar
						.getProgress());
				if (v.getId() == R.id.imgBtnMedia_VolumeDown) {
					incr--;
					if (incr <= 0)
						return;
				} else {
					incr++;
					if (incr > mediaVolumeSeekBar.getMax())
						return;
				}

				mediaVolumeSeekBar.setProgress(incr);
				if (isConnected == true) {
					savedVolume = incr;

					sendVolumeCommand(savedVolume);
				} else {
					showPairingError();
				}
			}
			break;
		default:
			// In app-link mode the transport buttons send media keys to whichever app is playing,
			// and other ids are ignored.
			if (lyricsModeFlag == true) {
				int key = 0;
				switch (v.getId()) {
				case R.id.next:
					key = KeyEvent.KEYCODE_MEDIA_NEXT;
					break;
				case R.id.previous:
					key = KeyEvent.KEYCODE_MEDIA_PREVIOUS;
					break;
				case R.id.play_pause:
					key = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
					break;
				default:
					return;
				}

				sendMediaKey(key);
				return;
			}

			// playback is controlled by the Bluetooth device (state bit 8)
			if ((mState & 8) != 0) {
				switch (v.getId()) {
				case R.id.next:
				case R.id.previous:
				case R.id.play_pause:
					break;
				default:
					return;
				}
    			 
				clz = LibraryActivity.class;
				intent = new Intent(this, clz);
				startActivity(intent);
				return;
			} else {
				super.onClick(v);
				return;
			}
		}
	}
	
	/**
	 * Restarts the clock tick, rebuilds the model UI and queries the headset. Queries are spread
	 * out in time: EQ, then volume 100 ms later on a worker thread, then battery at once, firmware
	 * at 500 ms, battery and volume again at 1000 ms, and a profile check at 1500 ms.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		paused = false;
		activityVisible = true;
		
        updateElapsedTime();
		
		refreshDeviceUi();

		new java.lang.Thread(new Runnable() {
			@Override
			public void run() {
				try {
					requestEqState();
				    java.lang.Thread.sleep(100);

				    requestVolume();
				} catch(Exception e2) {
				}
			}
		}).start();
		
        // While disconnected, the battery and model name are hidden, and the Bluetooth icon shows
        // either the walkie-talkie or the disconnected state.
        if( prefs.getBoolean("preference_sys_connected", false) == false ) {         
            batteryIcon.setVisibility(View.INVISIBLE);
        	modelNameText.setVisibility(View.INVISIBLE);
    		if (settingsPrefs.getBoolean(
    				"preference_zello_onoff", false)) {
    			bluetoothIcon.setImageResource(R.drawable.icn_not_connect_walkietalkie);
    			bluetoothIcon.setContentDescription(getString(R.string.accessibility_bt_walkietalkie_mode));
            } else {
            	bluetoothIcon.setImageResource(R.drawable.img_bt_not_connect);
            	bluetoothIcon.setContentDescription(getString(R.string.bluetoothDisconnectAccessibilityValue));
            }
        }
		
		requestBatteryValue();
		
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				requestFirmwareVersion();
			} }, 500);
		
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				requestBatteryValue();
				requestVolume();
			} }, 1000);
		
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (profileConnector != null &&	isBluetoothEnabled() ) {
					profileConnector.connectProfiles();
				}
			} }, 1500);
		
		// After a back-button exit in walkie-talkie mode, a Japanese locale turns that mode off,
		// stops SPP by broadcast and may mark the headset connected. Other locales open
		// SPPActivity instead. The exit flag is cleared in every case.
		if (AppState.exitRequested) {
			if (settingsPrefs.getBoolean(
					"preference_zello_onoff", false) == true) {
			
				String language = getResources().getConfiguration().locale.getLanguage();
				if (language.equalsIgnoreCase("ja")) {
					SharedPreferences.Editor editor = settingsPrefs.edit();
					editor.putBoolean("preference_zello_onoff", false);
					editor.commit();
					
					sendBroadcast(new Intent("com.gt.mobifren.sppstop"));
					if (isSppPairedDeviceConnected(this))
						markConnected();
					
				} else {
					startActivity(new Intent(this, SPPActivity.class));
				}
			}
		}
		
		AppState.exitRequested = false;
		
		// A one-shot request: the flag is cleared before the SppOn broadcast, which is limited to
		// this package.
		if (settingsPrefs.getBoolean("preference_external_spp_onoff", false)) {
			SharedPreferences.Editor editor = settingsPrefs.edit();
			editor.putBoolean("preference_external_spp_onoff", false);
			editor.commit();
			
			Intent serviceIntent = new Intent("com.gt.android.BTService.SppOn");
			sendBroadcast(serviceIntent.setPackage(getPackageName()));
		}
				
		bassModeButton.setSelected(settingsPrefs.getInt("preference_sys_firmwareEqMode", 0) == 1);
		speakerModeButton.setSelected(settingsPrefs.getBoolean("preference_sys_speakermode", false));
		

		String device = prefs.getString("preference_sys_latest_device", "GBH-S880");
		boolean bSpeakerMode = settingsPrefs.getBoolean("preference_sys_speakermode", false);
		boolean bMmcxMode = settingsPrefs.getBoolean("preference_mmcx_use_other", false);
		
		// Speaker mode and cable mode only apply on the model groups that support them; every
		// other case uses the normal preset mode.
		if (bSpeakerMode == true && DeviceModels.isMfbH7100OrN5Model(device)) {
			setDeviceMode(1);
		}
		else if (bMmcxMode == true && DeviceModels.isSeirenMuse(device)) {
			setDeviceMode(2);
		} else {
			setDeviceMode(0);
		}

		// The floating services are stopped while this screen is in front.
		stopService(new Intent(this, FloatingMobifrenService.class));
		stopService(new Intent(this, FloatingEQService.class));
		
		// Rebuilt on each resume, so cover changes made on other screens appear when the user
		// returns.
		loadAlbumCovers();
	}

	/**
	 * Maps each changed key to its UI action. Most mode and EQ keys also stamp
	 * lastSettingChangeTime so the volume echo that may follow does not pop up the volume bar.
	 * Keys not listed are ignored.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
		if (DebugConfig.DEBUG)
			Log.d("MainActivity", "onSharedPreferenceChanged key : " + key);

		int mode = 0;
		if (key.equals("preference_sys_bat")) {
			updateBatteryLevel(preferences.getInt(key, 0));
		} else if (key.equals("preference_sys_connected")) {
			boolean connected = preferences.getBoolean(key, false);
			if (DebugConfig.DEBUG)
				Log.d("MainActivity", "connected : " + Boolean.toString(connected));
			if (connected) {
				requestBatteryValue();
			} else {
				if (batteryIcon.getAnimation() == fadeAnimation) {
					batteryIcon.clearAnimation();
				}
				batteryIcon.setVisibility(View.INVISIBLE);
				modelNameText.setVisibility(View.INVISIBLE);
				if (settingsPrefs.getBoolean("preference_zello_onoff", false)) {
					bluetoothIcon.setImageResource(R.drawable.icn_not_connect_walkietalkie);
					bluetoothIcon.setContentDescription(getString(R.string.accessibility_bt_walkietalkie_mode));
				} else {
					bluetoothIcon.setImageResource(R.drawable.img_bt_not_connect);
					bluetoothIcon.setContentDescription(getString(R.string.bluetoothDisconnectAccessibilityValue));
				}
			}
		} else if (key.equals("preference_sys_needupdate")) {
			if (activityVisible) {
				boolean needUpdate = preferences.getBoolean(key, true);
				if (DebugConfig.DEBUG)
					Log.i("MainActivity", "PREFERENCE_SYS_NEEDUPDATE : " + needUpdate);
				if (needUpdate && !prefs.getBoolean("preference_sys_dialogbox", false)) {
					showUpdateInfoDialog();
				}
			}
		} else if (key.equals("preference_a2dp_eq")) {
			eqPresetIndex = preferences.getInt(key, 0);
			applyEqPreset(eqPresetIndex, true);
			lastSettingChangeTime = System.currentTimeMillis();
			String device = prefs.getString("preference_sys_latest_device", "GBH-S880");
			boolean bMmcxMode = settingsPrefs.getBoolean("preference_mmcx_use_other", false);
			// When the current preset is the model's user-EQ tier, and cable mode is not active on
			// the models that support it, the stored band for the plain model name is sent again
			// with SBNK.
			if ((!DeviceModels.isSeirenMuse(device) || !bMmcxMode) && DeviceModels.isSeirenOrFlexAdvanced(device)
					&& eqPresetIndex == DeviceModels.getModelTier(device, this)) {
				long currentBand = settingsPrefs.getLong("preference_usereq_selected_" + device, -1L);
				new BTServiceReceiver().sendCommand(this, "com.gt.android.BTServiceS8.MainMenu", "SBNK:" + currentBand);
			}
		} else if (key.equals("preference_sys_volume")) {
			setVolume(preferences.getInt(key, 0));
			long gap = System.currentTimeMillis() - lastSettingChangeTime;
			// Shows the volume bar only when 2000 ms or more have passed since the last EQ or mode
			// change, for example a volume change 500 ms after a preset switch stays hidden.
			if (0L <= gap && 2000L <= gap) {
				volumeLayout.setVisibility(View.VISIBLE);
				volumeHideHandler.sendEmptyMessageDelayed(0, 5000);
			}
		} else if (key.equals("preference_sys_latest_device")) {
			refreshDeviceUi();
		} else if (key.equals("preference_sys_vibration")) {
			if (DebugConfig.DEBUG)
				Log.i("MainActivity", "onSharedPreferenceChanged VIB" + preferences.getInt(key, 1));
			// A stored value of 1 applies mode 1; anything else applies 0.
			if (preferences.getInt(key, 1) == 1) {
				mode = 1;
			}
			if (vibrationSetting != null) {
				vibrationSetting.apply(mode);
			}
		} else if (key.equals("preference_sys_mic")) {
			if (DebugConfig.DEBUG)
				Log.d("MainActivity", "onSharedPreferenceChanged MIC : " + preferences.getInt(key, 2));
			// A missing value reads as 2 and is passed on unchanged.
			int mic = preferences.getInt(key, 2);
			if (micSetting != null) {
				micSetting.apply(mic);
			}
		} else if (key.equals("preference_sys_firmwareEqMode")) {
			bassModeButton.setSelected(preferences.getInt(key, 0) == 1);
			bassModeButton.setContentDescription(getString(preferences.getInt(key, 0) == 1
					? R.string.accessibiliy_ultra_eq
					: R.string.accessibiliy_normal_eq));
			lastSettingChangeTime = System.currentTimeMillis();
			applyEqPreset(eqPresetIndex, true);
		} else if (key.equals("preference_sys_speakermode")) {
			speakerModeButton.setSelected(preferences.getBoolean(key, false));
			speakerModeButton.setContentDescription(getString(preferences.getBoolean(key, false)
					? R.string.accessibiliy_speaker_mode : R.string.accessibiliy_headset_mode));
			lastSettingChangeTime = System.currentTimeMillis();
			setDeviceMode(preferences.getBoolean(key, false) ? 1 : 0);
		} else if (key.equals("preference_mmcx_use_other")) {
			lastSettingChangeTime = System.currentTimeMillis();
			mmcxCheckBox.setChecked(preferences.getBoolean(key, false));
			if (preferences.getBoolean(key, false)) {
				mode = 2;
			}
			setDeviceMode(mode);
		} else if (key.equals("preference_bone_conduction")) {
			lastSettingChangeTime = System.currentTimeMillis();
			applyEqPreset(eqPresetIndex, true);
			if (DeviceModels.isFlexWave(settingsPrefs.getString("preference_sys_latest_device", ""))) {
				boneCheckBox.setChecked(settingsPrefs.getBoolean("preference_bone_conduction", false));
				if (boneCheckBox.isChecked()) {
					rotorView.setVisibility(View.INVISIBLE);
					eqPrivButton.setVisibility(View.INVISIBLE);
					eqNextButton.setVisibility(View.INVISIBLE);
					bassEnhanceButton.setVisibility(View.INVISIBLE);
					surroundButton.setVisibility(View.INVISIBLE);
				} else {
					rotorView.setVisibility(View.VISIBLE);
					eqPrivButton.setVisibility(View.VISIBLE);
					eqNextButton.setVisibility(View.VISIBLE);
					bassEnhanceButton.setVisibility(View.VISIBLE);
					surroundButton.setVisibility(View.VISIBLE);
				}
			}
		} else if (key.equals("preference_mmcx_usereq")) {
			lastSettingChangeTime = System.currentTimeMillis();
			if (preferences.getBoolean("preference_mmcx_use_other", false)) {
				mode = 2;
			}
			setDeviceMode(mode);
		} else if (key.equals("preference_sys_latest_address")) {
			requestBatteryValue();
			requestEqState();
			requestVolume();
		} else if (key.equals("preference_sys_bassenhance")) {
			bassEnhanceButton.setSelected(preferences.getBoolean(key, false));
			bassEnhanceButton.setContentDescription(getString(preferences.getBoolean(key, false)
					? R.string.accessibiliy_bassenhance_on : R.string.accessibiliy_bassenhance_off));
			lastSettingChangeTime = System.currentTimeMillis();
		} else if (key.equals("preference_sys_3dsurround")) {
			surroundButton.setSelected(preferences.getBoolean(key, false));
			surroundButton.setContentDescription(getString(preferences.getBoolean(key, false)
					? R.string.accessibiliy_3dsurround_on : R.string.accessibiliy_3dsurround_off));
			lastSettingChangeTime = System.currentTimeMillis();
		}
	}

	/**
	 * The volume bar never rests at 0: a 0 is pushed back to 1, which calls this method again with
	 * 1. Only user moves send SVOL, and only when connected.
	 */
	@Override
	public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
		if (bar.getId() == R.id.seekBar_media_volume) {
			if (progress == 0) {
				mediaVolumeSeekBar.setProgress(1);
				return;
			}
			savedVolume = progress;
			if (fromUser) {
				if (prefs.getBoolean("preference_sys_connected", false)) {
					sendVolumeCommand(savedVolume);
				} else {
					showPairingError();
				}
			}
		} else if (fromUser) {
			// Example: progress 500 on a 180,000 ms track shows 500 × 180000 / 1,000,000 = 90 s at
			// once. The actual seek waits 150 ms, and each new move replaces the pending one, so a
			// drag produces only the last seek.
			elapsedText.setText(DateUtils.formatElapsedTime(timeBuilder, progress * durationMillis / 1000000L));
			mUiHandler.removeMessages(MSG_ADJUST_SEEK_POS);
			mUiHandler.sendMessageDelayed(mUiHandler.obtainMessage(MSG_ADJUST_SEEK_POS, progress, 0), 150L);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar bar) {
		// While the volume bar is being dragged its auto-hide is cancelled; for the seek bar,
		// dragging suspends the progress updates in updateElapsedTime.
		if (bar.getId() == R.id.seekBar_media_volume) {
			volumeHideHandler.removeMessages(0);
		} else {
			seekBarDragging = true;
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar bar) {
		// The volume bar's 5-second auto-hide is re-armed on release; the seek bar resumes
		// following playback.
		if (bar.getId() == R.id.seekBar_media_volume) {
			volumeHideHandler.sendEmptyMessageDelayed(0, 5000);
		} else {
			seekBarDragging = false;
		}
	}
	  
	@Override
	public void onStart() {
		// Registered before the base onStart, so preference changes are handled for the whole
		// visible period; changes made while stopped are covered by the refresh in onResume.
		prefs.registerOnSharedPreferenceChangeListener(this);
		super.onStart();
	}	

	@Override 
	public void onStop() {
		// Unregisters first, so preference writes made by services while stopped do not touch this
		// screen's views.
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		// In app-link mode the screen is left for the linked app; the floating icon leads back to it
		// and the floating EQ bar changes the headset's EQ there.
		if (lyricsModeFlag) {
			startService(new Intent(this, FloatingMobifrenService.class).putExtra("pkgname", appLinkPackageName));
			startService(new Intent(this, FloatingEQService.class));
		}
		super.onStop();
	} 
	
	/**
	 * checkConnection acts only when both the headset and the A2DP proxy are set. It shows the
	 * pairing error if neither has a matching device connected, or the SPP or walkie-talkie dialog
	 * if the stored connected flag is false. Both proxies are then closed.
	 */
	class BluetoothProfileHolder {
		protected BluetoothHeadset headset;
		protected BluetoothA2dp a2dp;

		BluetoothProfileHolder() {
			new BluetoothProfile.ServiceListener() {

				@Override
				public void onServiceConnected(int profile, BluetoothProfile proxy) {
					if (profile == BluetoothProfile.HEADSET) {
						headset = (BluetoothHeadset) proxy;
						checkConnection();
					}
				}

				@Override
				public void onServiceDisconnected(int profile) {
					if (profile == BluetoothProfile.HEADSET)
						headset = null;
				}
			};
			new BluetoothProfile.ServiceListener() {

				@Override
				public void onServiceConnected(int profile, BluetoothProfile proxy) {
					if (profile == BluetoothProfile.A2DP) {
						a2dp = (BluetoothA2dp) proxy;
						checkConnection();
					}
				}

				@Override
				public void onServiceDisconnected(int profile) {
					if (profile == BluetoothProfile.A2DP)
						a2dp = null;
				}
			};
		}
		
		private void closeProfiles() {
			bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
			bluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, a2dp);
			headset = null;
			a2dp = null;
		}
		
		private boolean isA2dpConnected() {
            // The first connected device with an accepted name wins: its name replaces the model
            // text and preference_a2dp_connected is set. No match clears the model text.
            List<BluetoothDevice> devices = a2dp.getConnectedDevices();
            if (devices != null && devices.size() > 0) {
            	Iterator<BluetoothDevice> i = devices.iterator();
            	while (i.hasNext()) {
            		BluetoothDevice dev = i.next();
            		if (DeviceModels.isLegacyCompatModel(dev.getName()) && 
            				a2dp.getConnectionState(dev) == BluetoothProfile.STATE_CONNECTED) {
            			if (DebugConfig.DEBUG) Log.d("MainActivity", "isConnectedA2dp : true");
            			SharedPreferences.Editor editor = settingsPrefs.edit();
            			editor.putBoolean("preference_a2dp_connected", true);
            			editor.commit();
            			
            			modelNameText.setText(dev.getName());
            			return true;
            		}
            	}
            }
            
    		modelNameText.setText("" );
    		if (DebugConfig.DEBUG) Log.d("MainActivity", "isConnectedA2dp : false");
            
            return false;
		}
		
		private boolean isHspConnected() {
            boolean isConnected = false;

            // Stops at the first connected headset-profile device whose name passes
            // isLegacyCompatModel; the result is only logged besides being returned.
            List<BluetoothDevice> devices = headset.getConnectedDevices();
            if (devices != null && devices.size() > 0) {
            	Iterator<BluetoothDevice> i = devices.iterator();
            	while (i.hasNext()) {
            		BluetoothDevice dev = i.next();
            		if (DeviceModels.isLegacyCompatModel(dev.getName()) &&
            				headset.getConnectionState(dev) == BluetoothProfile.STATE_CONNECTED) {
            			isConnected = true;
            			break;
            		}
            	}
            }
            
            if (isConnected) {
            	if (DebugConfig.DEBUG) Log.d("MainActivity", "isConnectedHsp : true");
            } else 
        		if (DebugConfig.DEBUG) Log.d("MainActivity", "isConnectedHsp : false");
            
            return isConnected;
		}
		
		private void checkConnection() {
			if (headset != null && a2dp != null) {
				boolean isHspConnected = isHspConnected();
				boolean isA2dpOnlyConnected = isA2dpConnected();
				if (!isHspConnected && !isA2dpOnlyConnected) {
					showPairingError();
				} else if (!settingsPrefs.getBoolean("preference_sys_connected", false)) {
					if (settingsPrefs.getBoolean("preference_zello_onoff", false))
						showSppDialog();
					else
						showWalkieTalkieError();
				}
				closeProfiles();
			}
		}
	}
	
	/**
	 * connectProfiles requests both proxies. Each listener stores its proxy and calls
	 * checkConnection, which waits until both have arrived, redraws the battery icon with
	 * force=true and then closes both. The next connectProfiles call therefore starts from
	 * nothing.
	 */
	class ProfileConnector {
		protected BluetoothHeadset headset;
		protected BluetoothA2dp a2dp;

		private BluetoothProfile.ServiceListener headsetListener = new BluetoothProfile.ServiceListener() {

			@Override
			public void onServiceConnected(int profile, BluetoothProfile proxy) {
				if (profile == BluetoothProfile.HEADSET) {
					headset = (BluetoothHeadset) proxy;
					checkConnection();
				}
			}

			@Override
			public void onServiceDisconnected(int profile) {
				if (profile == BluetoothProfile.HEADSET)
					headset = null;
			}
		};
		
		private BluetoothProfile.ServiceListener a2dpListener = new BluetoothProfile.ServiceListener() {

			@Override
			public void onServiceConnected(int profile, BluetoothProfile proxy) {
				if (profile == BluetoothProfile.A2DP) {
					a2dp = (BluetoothA2dp) proxy;
					checkConnection();
				}
			}

			@Override
			public void onServiceDisconnected(int profile) {
				if (profile == BluetoothProfile.A2DP)
					a2dp = null;
			}
		};
		
		private void closeProfiles() {
			bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
			bluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, a2dp);
			headset = null;
			a2dp = null;
		}
		
		private boolean isA2dpConnected() {
            int connectedDevicesNum = 0;

            // Counts every connected device with an accepted name, setting
            // preference_a2dp_connected for each. It returns true for one or more.
            List<BluetoothDevice> devices = a2dp.getConnectedDevices();
            if (devices != null && devices.size() > 0) {
            	Iterator<BluetoothDevice> i = devices.iterator();
            	while (i.hasNext()) {
            		BluetoothDevice dev = i.next();
            		if (DeviceModels.isLegacyCompatModel(dev.getName()) && 
            				a2dp.getConnectionState(dev) == BluetoothProfile.STATE_CONNECTED) {
                    	if (DebugConfig.DEBUG) Log.d("MainActivity", "isConnectedA2dp : true " + dev.getName());
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("preference_a2dp_connected", true);
                        editor.commit();
                        connectedDevicesNum++;
            		}
            	}
        	} 
            
            if (connectedDevicesNum == 0 && DebugConfig.DEBUG)
        		Log.d("MainActivity", "isConnectedA2dp : false");
            
            return connectedDevicesNum > 0 ? true : false;
		}
		
		private boolean isHspConnected() {
            boolean isConnected = false;

            List<BluetoothDevice> devices = headset.getConnectedDevices();
            if (devices != null && devices.size() > 0) {
            	Iterator<BluetoothDevice> i = devices.iterator();
            	while (i.hasNext()) {
            		BluetoothDevice dev = i.next();
            		if (DeviceModels.isLegacyCompatModel(dev.getName()) &&
            				headset.getConnectionState(dev) == BluetoothProfile.STATE_CONNECTED) {
            			isConnected = true;
            			break;
            		}
            	}
            } 
            
            if (isConnected) {
            	if (DebugConfig.DEBUG) Log.d("MainActivity", "isConnectedHsp : true");
            } else 
        		if (DebugConfig.DEBUG) Log.d("MainActivity", "isConnectedHsp : false");
            
            return isConnected;
		}
		
		/**
		 * Neither profile connected shows the pairing error and the disconnected icon (level -1).
		 * Otherwise the stored battery level is drawn forced. If the stored connected flag is
		 * still false and walkie-talkie mode is off, the walkie-talkie error is shown.
		 */
		private void checkConnection() {
			if (headset != null && a2dp != null) {
				boolean isHspConnected = isHspConnected();
				boolean isA2dpOnlyConnected = isA2dpConnected();
				if (!isHspConnected && !isA2dpOnlyConnected) {
					showPairingError();
					updateBatteryIcon(-1, true);
				} else {
					updateBatteryIcon(settingsPrefs.getInt("preference_sys_bat", 0), true);
					if (!settingsPrefs.getBoolean("preference_sys_connected", false)) {
						if (!settingsPrefs.getBoolean("preference_zello_onoff", false))
							showWalkieTalkieError();
					}

				}
				closeProfiles();
			}
		}
		
		void connectProfiles() {
			// Both requests return at once; the proxies arrive later through the listeners, in any
			// order.
			bluetoothAdapter.getProfileProxy(MainActivity.this, headsetListener, BluetoothProfile.HEADSET);
			bluetoothAdapter.getProfileProxy(MainActivity.this, a2dpListener, BluetoothProfile.A2DP);
		}
	}

	/**
	 * Posted with a 1500 ms delay from onCreate when Bluetooth is off. It opens the system
	 * Bluetooth settings in a new task.
	 */
	class OpenBluetoothSettingsTask implements Runnable {
		@Override
		public void run() {
			Intent intent = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}
	
	/**
	 * Removes the child only if that index exists, so repeated taps on the media tab are harmless.
	 */
	private void removeFlipperChild(int i) { 
		if (viewFlipper.getChildAt(i) != null)
			viewFlipper.removeViewAt(i);
	}

	/**
	 * The font asset is loaded once and reused for both tab buttons.
	 */
	private void loadTypeface() {
		if (typeface == null)
			typeface = Typeface.createFromAsset(getAssets(),
					"fonts/Roboto-Light.ttf");
	}

	private boolean isBluetoothEnabled() {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter == null)
			return false;

		return bluetoothAdapter.isEnabled();
	}

	/**
	 * Asks the package manager for this package's versionName; a lookup failure is printed.
	 */
	private String getAppVersionName() {
		PackageInfo pinfo = null;
		try {
			pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return pinfo.versionName;
	}
	
 
	/**
	 * Battery query (GBAT); the level comes back through the preference_sys_bat key.
	 */
	private void requestBatteryValue(){
		if (DebugConfig.DEBUG) Log.d("MainActivity", "getBatValue");
		BTServiceReceiver receiver = new BTServiceReceiver();
		receiver.sendCommand(this, "com.gt.android.BTServiceS8.MainMenu", "GBAT");
	}
	
	/**
	 * Volume query (GVOL), sent to the main-menu target.
	 */
	private void requestVolume(){
		BTServiceReceiver receiver = new BTServiceReceiver();
		receiver.sendCommand(this, "com.gt.android.BTServiceS8.MainMenu", "GVOL");		 
	}

	/**
	 * Firmware query (GDAT), sent 500 ms into onResume.
	 */
	private void requestFirmwareVersion(){
		if (DebugConfig.DEBUG) Log.d("MainActivity", "getFirmwareVersion");
		BTServiceReceiver receiver = new BTServiceReceiver();
		receiver.sendCommand(this, "com.gt.android.BTServiceS8.MainMenu", "GDAT");
	}
	
	/**
	 * Game-mode query (GMAE), sent when the functions tab opens.
	 */
	private void requestGameMode() {
		BTServiceReceiver receiver = new BTServiceReceiver();
		receiver.sendCommand(this, "com.gt.android.BTServiceS8.MainMenu", "GMAE");
		
	}
	
}
