/*
 * Shows a draggable equalizer panel as an overlay window with a close button and seven mode
 * buttons, keeping the chosen mode in the "SYS_Pref" preferences. onCreate opens those preferences
 * and registers a change listener; the first onStartCommand inflates the panel, marks the stored
 * mode and adds the window, and every start refreshes the icons for the last saved device. A mode
 * tap goes through applyEqMode, which throttles taps, then saveAndSendEqMode, which commits
 * "preference_a2dp_eq" and sends an "S_EQ:A2P:<mode>" command; that commit fires the listener,
 * which re-marks the selected button. onDestroy removes the window and unregisters the listener.
 */
package com.gt.android.BTServiceS8;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Date;

public class FloatingEQService extends Service {
    public String tag = FloatingEQService.class.getSimpleName();

    private ImageButton closeButton = null;
    private ImageButton mmodeButton = null;
    private ImageButton kmodeButton = null;
    private ImageButton imodeButton = null;
    private ImageButton xmodeButton = null;
    private ImageButton smodeButton = null;
    private ImageButton bmodeButton = null;
    private ImageButton cmodeButton = null;
    private LinearLayout rootLayout = null;
    private WindowManager.LayoutParams layoutParams;
    private WindowManager windowManager = null;

    /**
     * Largest allowed window offsets; -1 means not measured yet, and measureBounds fills them on
     * the first touch.
     */
    private int maxX = -1;
    private int maxY = -1;

    /**
     * Window offsets and raw finger position captured on ACTION_DOWN; each ACTION_MOVE recomputes
     * the position from these instead of adding up deltas.
     */
    private int startParamX;
    private int startParamY;
    private float touchStartRawX;
    private float touchStartRawY;
    /**
     * Seconds of the last accepted mode change; onCreate seeds it with the creation time, so the
     * 2.3 second throttle also covers taps right after creation.
     */
    private double lastClickSeconds = 0;
    private SharedPreferences prefs;
    private int eqMode;

    /**
     * Returns true for every event so the panel background can be dragged; touches landing on a
     * clickable button are consumed by that button first.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            switch(event.getAction()){
                case MotionEvent.ACTION_DOWN:
                    // Measured lazily because the panel has no width or height until it has been
                    // laid out.
                    if(maxX==-1){
                        measureBounds();
                    }
                    touchStartRawX = event.getRawX();
                    touchStartRawY = event.getRawY();
                    startParamX = layoutParams.x;
                    startParamY = layoutParams.y;
                    break;
                case MotionEvent.ACTION_MOVE:
                    int moveDeltaX = (int) (event.getRawX() - touchStartRawX);
                    int moveDeltaY = (int) (event.getRawY() - touchStartRawY);
                    layoutParams.x = startParamX + moveDeltaX;
                    // With Gravity.BOTTOM, y is the distance from the bottom edge, so the delta is
                    // subtracted: from y 100, moving up 40px (delta -40) gives y 140.
                    layoutParams.y = startParamY - moveDeltaY;

                    clampPosition();
                    windowManager.updateViewLayout(rootLayout, layoutParams);
            }

            return true;
        }


    };

    /**
     * Upper limits are applied before the zero floor, so a negative max (panel bigger than the
     * display) ends at 0. A full-width panel gives maxX 0, holding x at 0.
     */
    private void clampPosition() {
        Log.d(tag, "mParams.y " + layoutParams.y + " MAX_Y " + maxY);

        if(layoutParams.x>maxX){
            layoutParams.x = maxX;
        }
        if(layoutParams.y>maxY){
            layoutParams.y = maxY;
        }

        if(layoutParams.x<0){
            layoutParams.x = 0;
        }
        if(layoutParams.y<0){
            layoutParams.y = 0;
        }
    }

    /**
     * Maps the mode buttons to indices 0 to 6 (mmode 0 through cmode 6), the same mapping
     * updateModeSelection uses in reverse. Close stops the service, whose onDestroy removes the
     * window.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch(v.getId()){
                case R.id.eqButton_close:
                    stopSelf();
                    break;
                case R.id.eqButton_mmode:
                    applyEqMode(0);
                    break;
                case R.id.eqButton_kmode:
                    applyEqMode(1);
                    break;
                case R.id.eqButton_imode:
                    applyEqMode(2);
                    break;
                case R.id.eqButton_xmode:
                    applyEqMode(3);
                    break;
                case R.id.eqButton_smode:
                    applyEqMode(4);
                    break;
                case R.id.eqButton_bmode:
                    applyEqMode(5);
                    break;
                case R.id.eqButton_cmode:
                    applyEqMode(6);
                    break;

            }

        }
    };

    /**
     * Kept in a field because SharedPreferences holds listeners only weakly. A new
     * "preference_a2dp_eq" value from any writer of this file re-marks the selection; a new latest
     * device swaps the icon set. Both paths need the buttons that onStartCommand inflates.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String pref) {
        if(pref.equals("preference_a2dp_eq")){
            eqMode = prefs.getInt(pref, 0);
            updateModeSelection();
        }else if(pref.equals("preference_sys_latest_device")){
            updateButtonIcons();
        }
        }
    };



    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(tag, "StartCommand " + tag);

        // The panel is built once; later starts only refresh the icons.
        if(rootLayout == null){
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            rootLayout = (LinearLayout) inflater.inflate(R.layout.floating_eq_view, null);
            rootLayout.setOnTouchListener(touchListener);

            closeButton = (ImageButton)rootLayout.findViewById(R.id.eqButton_close);
            closeButton.setOnClickListener(clickListener);

            mmodeButton = (ImageButton)rootLayout.findViewById(R.id.eqButton_mmode);
            mmodeButton.setOnClickListener(clickListener);

            kmodeButton = (ImageButton)rootLayout.findViewById(R.id.eqButton_kmode);
            kmodeButton.setOnClickListener(clickListener);

            imodeButton = (ImageButton)rootLayout.findViewById(R.id.eqButton_imode);
            imodeButton.setOnClickListener(clickListener);

            xmodeButton = (ImageButton)rootLayout.findViewById(R.id.eqButton_xmode);
            xmodeButton.setOnClickListener(clickListener);

            smodeButton = (ImageButton)rootLayout.findViewById(R.id.eqButton_smode);
            smodeButton.setOnClickListener(clickListener);

            bmodeButton = (ImageButton)rootLayout.findViewById(R.id.eqButton_bmode);
            bmodeButton.setOnClickListener(clickListener);

            cmodeButton = (ImageButton)rootLayout.findViewById(R.id.eqButton_cmode);
            cmodeButton.setOnClickListener(clickListener);

            prefs.getInt("preference_sys_firmwareEqMode",0);
            // Default 0 marks the first button when no mode has been saved.
            eqMode = prefs.getInt("preference_a2dp_eq",0);

            updateModeSelection();

            // Full width, content height; FLAG_NOT_FOCUSABLE leaves key input with the window
            // underneath. API 26 and later need TYPE_APPLICATION_OVERLAY in place of TYPE_PHONE.
            layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            : WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            layoutParams.gravity = Gravity.BOTTOM;

            // windowManager is set only here, just before addView, so onDestroy treats a non-null
            // value as a sign the panel was added.
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            windowManager.addView(rootLayout, layoutParams);

        }

        updateButtonIcons();


        // START_STICKY asks the system to recreate the service after it is killed.
        return  START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if(DebugConfig.DEBUG) Log.d(tag, "onCreate");

        prefs = getSharedPreferences("SYS_Pref", Context.MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener(prefsListener);
        double nowSeconds = new Date().getTime()/1000.0;
        lastClickSeconds = nowSeconds;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundNotification();
        }
    }

    /**
     * Clears all seven buttons, then marks the one for eqMode, e.g. 3 marks xmodeButton; a value
     * outside 0 to 6 leaves none marked.
     */
    private void updateModeSelection(){
        mmodeButton.setSelected(false);
        kmodeButton.setSelected(false);
        imodeButton.setSelected(false);
        xmodeButton.setSelected(false);
        smodeButton.setSelected(false);
        bmodeButton.setSelected(false);
        cmodeButton.setSelected(false);

        ImageButton selectedMode = null;
        switch(eqMode){
            case 0:
                selectedMode = mmodeButton;
                break;
            case 1:
                selectedMode = kmodeButton;
                break;
            case 2:
                selectedMode = imodeButton;
                break;
            case 3:
                selectedMode = xmodeButton;
                break;
            case 4:
                selectedMode = smodeButton;
                break;
            case 5:
                selectedMode = bmodeButton;
                break;
            case 6:
                selectedMode = cmodeButton;
                break;
        }
        if(selectedMode!=null){
            selectedMode.setSelected(true);
        }
    }

    /**
     * Limits are display size minus panel size: a 1080x1920 display with a 1080x300 panel gives
     * maxX 0 and maxY 1620. y is then reset to the panel's top, before ACTION_DOWN records
     * startParamY.
     */
    private void measureBounds() {
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        maxX = metrics.widthPixels - rootLayout.getWidth();
        maxY = metrics.heightPixels - rootLayout.getHeight();

        layoutParams.y = rootLayout.getTop();
    }

    /**
     * On API 26 and later, posts the same ongoing notification as the other services, on the
     * shared channel id with id 2.
     */
    private void startForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.notification);
            int importance = NotificationManager.IMPORTANCE_NONE;
            NotificationChannel channel = new NotificationChannel("com.gt.android.BTServiceS8", name, importance);
            channel.setLightColor(Color.BLUE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this,"com.gt.android.BTServiceS8");
            builder.setOngoing(true);
            builder.setSmallIcon(R.drawable.ic_launcher);
            builder.setContentTitle(getString(R.string.app_name));
            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            builder.setCategory("service");

            Intent startIntent = new Intent(getApplicationContext(), MainActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, startIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            builder.setContentIntent(pendingIntent);

            startForeground(2, builder.build());
        }
    }

    /**
     * Only drawables change; each button keeps its mode index, so the selection from
     * updateModeSelection is unaffected.
     */
    void updateButtonIcons(){
        boolean isNewEq = false;
        // When no device has been saved, "GBH-S880" is used. The new-style icons are used only
        // when DeviceModels.isGbhS870 returns true.
        isNewEq = DeviceModels.isGbhS870(prefs.getString("preference_sys_latest_device", "GBH-S880"));
        if(!isNewEq){
            mmodeButton.setImageResource(R.drawable.ani_floating_eq_mmode);
            kmodeButton.setImageResource(R.drawable.ani_floating_eq_kmode);
            imodeButton.setImageResource(R.drawable.ani_floating_eq_imode);
            xmodeButton.setImageResource(R.drawable.ani_floating_eq_xmode);
            smodeButton.setImageResource(R.drawable.ani_floating_eq_smode);
            bmodeButton.setImageResource(R.drawable.ani_floating_eq_bmode);
            cmodeButton.setImageResource(R.drawable.ani_floating_eq_cmode);
        }else{
            mmodeButton.setImageResource(R.drawable.ani_floating_neweq_m);
            kmodeButton.setImageResource(R.drawable.ani_floating_neweq_b);
            imodeButton.setImageResource(R.drawable.ani_floating_neweq_s);
            xmodeButton.setImageResource(R.drawable.ani_floating_neweq_d);
            smodeButton.setImageResource(R.drawable.ani_floating_neweq_f);
            bmodeButton.setImageResource(R.drawable.ani_floating_neweq_bass);
            cmodeButton.setImageResource(R.drawable.ani_floating_neweq_cinema);
        }
    }

    /**
     * Allows one change per 2.3 seconds, counted from the last accepted change since rejected taps
     * leave lastClickSeconds alone: accepted at 100.0 s, a tap at 101.5 s shows the toast, one at
     * 102.4 s passes. The second test lets a change through when lastClickSeconds is still 0,
     * where the delta equals the current time.
     */
    public void applyEqMode(int mode){
        double nowSeconds = new Date().getTime()/1000.0;
        double deltaSeconds = nowSeconds - lastClickSeconds;

        // Reject mode changes that come within 2.3 seconds of the previous one
        if(deltaSeconds < 2.3 && deltaSeconds != nowSeconds){

            Toast.makeText(FloatingEQService.this, getResources().getString(R.string.try_again), Toast.LENGTH_SHORT).show();

            return;
        }else{
            lastClickSeconds = nowSeconds;
            saveAndSendEqMode(mode);
        }
    }

    /**
     * commit writes synchronously, so the mode is stored before the command goes out; mode 3 gives
     * "S_EQ:A2P:3", sent with the "com.gt.android.BTServiceS8.EQmain" action through a new
     * BTServiceReceiver.
     */
    public void saveAndSendEqMode(int mode) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putInt("preference_a2dp_eq", mode);
        prefsEditor.commit();

        String cmdPayload = "S_EQ:A2P:" + String.valueOf(mode);
        BTServiceReceiver receiver = new BTServiceReceiver();
        receiver.sendCommand(FloatingEQService.this, "com.gt.android.BTServiceS8.EQmain", cmdPayload);
    }

    @Override
    public void onDestroy() {
        Log.d(tag, "Destory " + tag);
        if(windowManager!=null){
            windowManager.removeView(rootLayout);
            rootLayout = null;
        }

        // Unregistering stops preference changes from reaching buttons of a removed panel.
        prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
        super.onDestroy();
    }
}
