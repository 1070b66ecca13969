/*
 * Shows call-related settings on up to three tabs (recording, outgoing calls, alerts), and which
 * tabs and sections appear depends on the model string stored under preference_sys_latest_device
 * in the SYS_Pref preferences. Each checkbox or button writes its value to SharedPreferences with
 * a synchronous commit. It then reads the value back to build a text command such as "SHOT:1" and
 * sends it through BTServiceReceiver.sendCommand to the MainMenu target. onCreate builds every
 * view from the stored values, and onResume registers the preference listener, sends "GMAE" and
 * calls refreshLayout. While the activity is resumed, preference changes update the vibration
 * controls, and a new latest device restarts the activity.
 */
package com.gt.android.BTServiceS8;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.gt.android.BTServiceS8.Recorder.RecorderActivity;
import com.gt.android.BTServiceS8.Recorder.VoiceRecorderView;
import com.gt.android.BTServiceS8.view.FontTextView;
import com.gt.android.BTServiceS8.view.TextViewWithImages;

/**
 * The activity is its own click, tab-change and preference-change listener, so every clickable
 * view set up in onCreate is handled in the single onClick switch by view id.
 */
public class CallActivity extends TabActivity implements TabHost.OnTabChangeListener, View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * Backed by the SYS_Pref file, this holds the hot call contact, on/off flags, vibration flag
     * and level, note2 mode and the latest device. It delivers change callbacks to this activity
     * only between onResume and onPause.
     */
    private SharedPreferences prefs;
    /**
     * Backed by the Recorder_Pref file, this holds the recorder on/off flag and the recorder state
     * used by the record button.
     */
    private SharedPreferences recorderPrefs;
    /**
     * One editor is created in onCreate and reused for every recorder commit in onClick.
     */
    private SharedPreferences.Editor recorderEditor;

    private CheckBox recordCheckBox;
    private Button recordButton;
    private CheckBox hotcallCheckBox, lastcallCheckBox;
    private TextView nameText, numberText;
    private ImageButton deleteButton;
    /**
     * Index 0 is the note2 "on" view and index 1 the "off" view, and both onCreate and the note2
     * case in onClick depend on that order.
     */
    private CheckedTextView[] note2Views;
    private ImageButton questionButton;
    private LinearLayout ringLayout;
    private LinearLayout vibLayout;
    private LinearLayout vibStrengthLayout;
    private CheckBox ringAlertCheckBox;
    private CheckBox vibAlertCheckBox;
    /**
     * Kept in 0..2 by the clamp in onCreate and the wrap-around in the level buttons, because it
     * indexes vibLevelNames.
     */
    private int vibLevel;
    private String[] vibLevelNames;
    private TextView vibLevelText;

    /**
     * All three specs are built in every onCreate, but only the ones that match the device model
     * are added to tabHost.
     */
    private TabHost.TabSpec recordTab;
    private TabHost.TabSpec hotcallTab;
    private TabHost.TabSpec ringTab;
    TabHost tabHost;
    
    /**
     * Sends "GMAE" to the MainMenu target, both from onResume and from refreshLayout for mid-range
     * models, so such models send it twice on each resume.
     */
    private void requestMainMenuState() {
        new BTServiceReceiver().sendCommand(this, "com.gt.android.BTServiceS8.MainMenu", "GMAE");
    }
    
    /**
     * Looks up the display name of the first contact that matches the number through the
     * PhoneLookup filter URI, with the number URI-encoded. It returns null when no row matches,
     * when the query returns no cursor, or when the query throws (the trace is printed).
     */
    public String lookupContactName(String phoneNumber) {
        String contactName = null;
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        ContentResolver resolver = this.getContentResolver();
        String fields[] = {ContactsContract.PhoneLookup.DISPLAY_NAME};
        try {
            Cursor cursor = resolver.query(uri, fields, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    contactName = cursor.getString(0);
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return contactName;
    }
    
    /**
     * Shows or hides the alert-tab sections for the stored model, and falls back to the default
     * model string when no device is stored. The ring section appears only for high-end models.
     * The vibration section appears only for mid-range models, and within it the strength row is
     * hidden when isSeirenOrFlexNb5100 matches.
     */
    void refreshLayout() {
        String latest_device = prefs.getString("preference_sys_latest_device", "GBH-S880");
        
        if(DeviceModels.isGbhHighEndModel(latest_device)) {
            ringLayout.setVisibility(LinearLayout.VISIBLE);
            
        } else {
            ringLayout.setVisibility(LinearLayout.GONE);
        }
        
        if(DeviceModels.isMidRangeModel(latest_device)) {
            requestMainMenuState();

            vibLayout.setVisibility(LinearLayout.VISIBLE);
            if(!DeviceModels.isSeirenOrFlexNb5100(latest_device))
                vibStrengthLayout.setVisibility(LinearLayout.VISIBLE);
            else
                vibStrengthLayout.setVisibility(LinearLayout.GONE);
        } else {
            vibLayout.setVisibility(LinearLayout.GONE);
        }
    }
    
    /**
     * Makes the views behave like a radio group by unchecking every view and then checking the
     * chosen one. The view passed in must be a CheckedTextView, or the cast fails.
     */
    void selectNote2Mode(View view, CheckedTextView[] views) {
        CheckedTextView selectedView = (CheckedTextView)view;
        for(CheckedTextView checkedTextview : views) {
            checkedTextview.setChecked(false);
        }
        selectedView.setChecked(true);
    }
    
    /**
     * Commits the name and number synchronously and mirrors them into the two text views. It
     * always makes the delete button visible, even for empty strings, so the delete path hides it
     * again right after calling this.
     */
    public void saveHotcallContact(String phoneNumber, String name) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("preference_hotcall_name", name);
        editor.putString("preference_hotcall_number", phoneNumber);
        editor.commit();
        nameText.setText(name);
        numberText.setText(phoneNumber);
        deleteButton.setVisibility(View.VISIBLE);
    }
    
    /**
     * Shows a custom dialog for typing a contact by hand. The register and cancel buttons are
     * plain views inside the layout rather than dialog buttons, so the dialog stays open after a
     * failed check and closes only through an explicit dismiss.
     */
    public void showAddContactDialog() {
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.dialog_reg_contact, null);
        final EditText nameEdit = (EditText)layout.findViewById(R.id.editName);
        final EditText phoneEdit = (EditText)layout.findViewById(R.id.editPhone);
        Button regButton = (Button)layout.findViewById(R.id.reg);
        Button cancelButton = (Button)layout.findViewById(R.id.cancel);
        
        final AlertDialog dialog = new AlertDialog.Builder(this)
            .setView(layout)
            .show();
    
        regButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name must not be empty and the phone must have at least 3 characters, so
                // "12" is rejected with focus moved to the phone field, while "123" is accepted.
                if(nameEdit.getText().length() == 0) {
                    DeviceModels.createDialogFromResIds(
                            CallActivity.this,
                            R.string.dialog_error_title,
                            R.string.input_name,
                            null, null);
                    nameEdit.requestFocus();
                } else if(phoneEdit.getText().length() < 3) {
                    DeviceModels.createDialogFromResIds(
                            CallActivity.this,
                            R.string.dialog_error_title,
                            R.string.input_phone,
                            null, null);
                    phoneEdit.requestFocus();
                } else {
                    // A valid entry closes the dialog before saving. If hot call is currently off,
                    // saving a contact also turns it on and tells the device.
                    dialog.dismiss();
                    saveHotcallContact(phoneEdit.getText().toString(), nameEdit.getText().toString());
                    if(!prefs.getBoolean("preference_hotcall_onoff", false)) {
                        DeviceModels.createDialogFromResIds(
                                CallActivity.this,
                                R.string.setting_hotcall,
                                R.string.hotcall_enabled,
                                null, null);
            
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("preference_hotcall_onoff", true);
                        editor.commit();
                        // The checkbox is set from the value read back from storage, not from a
                        // constant, so it matches what was committed.
                        hotcallCheckBox.setChecked(prefs.getBoolean("preference_hotcall_onoff", false));
                        // The flag was committed as true just above, so this always builds
                        // "SHOT:1".
                        String value =
                                "SHOT:" + String.valueOf(prefs.getBoolean("preference_hotcall_onoff", false) ? 1 : 0);
                        new BTServiceReceiver().sendCommand(CallActivity.this, "com.gt.android.BTServiceS8.MainMenu", value);
                    }
                }
            }
        });
        
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        
        // Asks for the soft keyboard and sets the dialog window to show it, so typing can start in
        // the name field.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInputFromInputMethod(nameEdit.getWindowToken(), InputMethodManager.SHOW_FORCED);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }
    
    /**
     * Handles the contact picker started from the phonebook button. Every RESULT_OK is treated as
     * a picked phone entry, whatever the request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent){
        super.onActivityResult(requestCode, resultCode, intent);

        if(DebugConfig.DEBUG) Log.v("CallActivity", "requestCode: " + requestCode + " ,resultCode: " + resultCode);
        if (resultCode == RESULT_OK) {
            Uri contactData = intent.getData();
            // The projection puts DISPLAY_NAME at index 0 and NUMBER at index 1, and
            // saveHotcallContact takes the number first, which is why the indices appear swapped
            // in the call below.
            Cursor cursor = getContentResolver().query(contactData, new String[]{ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
            if(cursor.moveToFirst()){
                saveHotcallContact(cursor.getString(1), cursor.getString(0));

                // Picking a contact while hot call is off turns it on, in the same way as manual
                // entry, and sends "SHOT:1".
                if(!prefs.getBoolean("preference_hotcall_onoff", false)) {
                    DeviceModels.createDialogFromResIds(
                            CallActivity.this,
                            R.string.setting_hotcall,
                            R.string.hotcall_enabled,
                            null, null);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("preference_hotcall_onoff", true);
                    editor.commit();
                    // The true default has no effect here because the key was just committed.
                    hotcallCheckBox.setChecked(prefs.getBoolean("preference_hotcall_onoff", true));
                    String value =
                            "SHOT:" + String.valueOf(prefs.getBoolean("preference_hotcall_onoff", false) ? 1 : 0);
                    new BTServiceReceiver().sendCommand(CallActivity.this, "com.gt.android.BTServiceS8.MainMenu", value);
                }
            }
            cursor.close();
        }
        
    }
    
    @Override
    public void onClick(View view) {
        Intent intent;
        String value;
        BTServiceReceiver btServiceReceiver;
        int vibrationFlag;
        
        switch (view.getId()) {
            case R.id.btnBack:
                finish();
                break;
            case R.id.recmenu_record:
                // State 0 means the recorder is idle. Setting state 1 before the recorder screen
                // opens means later taps are ignored for as long as the stored state stays
                // non-zero.
                if(recorderPrefs.getInt("preference_recorder_state", 0) == 0) {
                    // Recording starts only when external storage is mounted and has free space;
                    // otherwise only a short toast is shown.
                    if(DeviceModels.isExternalStorageMounted() && DeviceModels.hasFreeStorage()) {
                        recorderEditor.putInt("preference_recorder_state", 1);
                        recorderEditor.commit();

                        intent = new Intent(this, VoiceRecorderView.class);
                        // FLAG_ACTIVITY_NEW_TASK starts the recorder screen in its own task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, getString(R.string.not_available_storage), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.recmenu_list:
                intent = new Intent(this, RecorderActivity.class);
                startActivity(intent);
                break;
            case R.id.ib_question:
                DeviceModels.createDialogFromResIds(
                        this,
                        R.string.hotcall_note2_question,
                        R.string.hotcall_note2_description,
                        null, null);
                break;
            case R.id.checkbox_record:
                // Commits the checkbox state, then sends "VREG:1" or "VREG:0" built from the
                // stored value.
                recorderEditor.putBoolean("preference_recorder_onoff", recordCheckBox.isChecked());
                recorderEditor.commit();

                value = "VREG:" + String.valueOf(recorderPrefs.getBoolean("preference_recorder_onoff", false) ? 1 : 0);
                btServiceReceiver = new BTServiceReceiver();
                btServiceReceiver.sendCommand(this, "com.gt.android.BTServiceS8.MainMenu", value);
                break;
            case R.id.checkbox_vibalert:
                // The vibration flag is stored as an int (1 or 0), not a boolean, and the command
                // combines it with the stored level. For example, checked with level 2 gives
                // "SVIB:1:2", and unchecked with level 2 gives "SVIB:0:2".
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("preference_sys_vibration", vibAlertCheckBox.isChecked()?1:0);
                editor.commit();
                value = "SVIB:" + String.valueOf(prefs.getInt("preference_sys_vibration",0) + ":" + String.valueOf(prefs.getInt("preference_sys_vibration_level",0)));
                btServiceReceiver = new BTServiceReceiver();
                btServiceReceiver.sendCommand(this, "com.gt.android.BTServiceS8.MainMenu", value);
                break;
            case R.id.checkbox_ringalert:
                editor = prefs.edit();
                editor.putBoolean("preference_ring_alert_onoff", ringAlertCheckBox.isChecked());
                editor.commit();
                // Sends "SRVL:1" or "SRVL:0" from the committed ring-alert flag.
                value = "SRVL:" + String.valueOf(prefs.getBoolean("preference_ring_alert_onoff", false) ? 1 : 0);
                btServiceReceiver = new BTServiceReceiver();
                btServiceReceiver.sendCommand(this, "com.gt.android.BTServiceS8.MainMenu", value);
                break;
            case R.id.checkbox_hotcall:
                // Hot call cannot be turned on while no number is saved. The box is unchecked
                // again and nothing is stored or sent, but turning it off is always allowed.
                if(hotcallCheckBox.isChecked() && prefs.getString("preference_hotcall_number", "").length() == 0) {
                    DeviceModels.createDialogFromResIds(
                            this,
                            R.string.dialog_error_title,
                            R.string.sos_contacts_empty,
                            null, null);
                    hotcallCheckBox.setChecked(false);
                } else {
                    editor = prefs.edit();
                    editor.putBoolean("preference_hotcall_onoff", hotcallCheckBox.isChecked());
                    editor.commit();
                    value = "SHOT:" + String.valueOf(prefs.getBoolean("preference_hotcall_onoff", false) ? 1 : 0);
                    btServiceReceiver = new BTServiceReceiver();
                    btServiceReceiver.sendCommand(this, "com.gt.android.BTServiceS8.MainMenu", value);
                }
                break;
            
            case R.id.checkbox_lastcall:
                editor = prefs.edit();
                editor.putBoolean("preference_lastcall_onoff", lastcallCheckBox.isChecked());
                editor.commit();
                // Sends "SLST:1" or "SLST:0" from the committed last-call flag.
                value = "SLST:" + String.valueOf(prefs.getBoolean("preference_lastcall_onoff", false) ? 1 : 0);
                btServiceReceiver = new BTServiceReceiver();
                btServiceReceiver.sendCommand(this, "com.gt.android.BTServiceS8.MainMenu", value);
                break;
            
            case R.id.note2_on:
            case R.id.note2_off:
                // Tapping either view flips the stored flag, whichever view is currently checked.
                // For example, if the stored value is false, note2ModeOnOff is 0, the stored value
                // becomes true, "SHLM:1" is sent, and note2Views[0] (the "on" view) is checked.
                int note2ModeOnOff = prefs.getBoolean("preference_note2mode_onoff", false) ? 1 : 0;
                
                editor = prefs.edit();
                editor.putBoolean("preference_note2mode_onoff", !(note2ModeOnOff == 1));
                editor.commit();
                value = "SHLM:" + String.valueOf(prefs.getBoolean("preference_note2mode_onoff", false) ? 1 : 0);
                new BTServiceReceiver().sendCommand(this, "com.gt.android.BTServiceS8.MainMenu", value);
                
                // the old state's index picks the view of the new, toggled state
                selectNote2Mode(note2Views[note2ModeOnOff], note2Views);
                break;
            
            // Opens the manual entry dialog. Its register button saves through saveHotcallContact,
            // like the phonebook path.
            case R.id.inputman:
                showAddContactDialog();
                break;
                
            case R.id.phonebook:
                // Picks a single phone entry rather than a whole contact, so the returned URI has
                // a NUMBER column for onActivityResult, which receives request code 0.
                intent = new Intent(Intent.ACTION_PICK);
                intent.setData(ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                startActivityForResult(intent, 0);
                break;
            case R.id.btnDelete:
                // Asks for confirmation through DeviceModels, and the listener passed here runs
                // only when the user confirms the delete.
                DeviceModels.createDialogFromResIds(
                        this,
                        R.string.setting_hotcall,
                        R.string.q_delete,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Saving empty strings clears the contact, so hot call cannot be
                                // checked on again until a new number is saved. The delete button
                                // is then hidden because saveHotcallContact has just made it
                                // visible.
                                saveHotcallContact("","");
                                deleteButton.setVisibility((View.INVISIBLE));

                                boolean hotcall_on = prefs.getBoolean("preference_hotcall_onoff", false);
                                // Hot call is switched off only when it was on: the user is told,
                                // false is committed, the checkbox is synced and "SHOT:0" is sent.
                                if(true == hotcall_on) {
                                    DeviceModels.createDialogFromResIds(
                                            CallActivity.this,
                                            R.string.setting_hotcall,
                                            R.string.hotcall_disabled,
                                            null, null);

                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putBoolean("preference_hotcall_onoff", false);
                                    editor.commit();
                                    hotcallCheckBox.setChecked(prefs.getBoolean("preference_hotcall_onoff", false));
                                    String value = "SHOT:"+String.valueOf(prefs.getBoolean("preference_hotcall_onoff", false) ? 1 : 0);
                                    new BTServiceReceiver().sendCommand(CallActivity.this, "com.gt.android.BTServiceS8.MainMenu", value);
                                }
                            }
                        },
                        this
                );
            
                break;
            
            case R.id.ibVibLevelUp:
            case R.id.ibVibLevelDown:
                // The level changes only while the vibration checkbox is checked. It wraps at both
                // ends, so down from 0 gives 2 and up from 2 gives 0.
                if(vibAlertCheckBox.isChecked()) {
                    if (view.getId() == R.id.ibVibLevelDown) {
                        vibLevel--;
                        if (vibLevel < 0)
                            vibLevel = 2;
                    } else {
                        vibLevel++;
                        if (vibLevel > 2)
                            vibLevel = 0;
                    }
                    // The flag is read from storage rather than from the checkbox, and the command
                    // is sent only when it is positive, while the new level is always committed.
                    // The level label is not set here; committing the level key triggers
                    // onSharedPreferenceChanged, which updates vibLevelText.
                    vibrationFlag = prefs.getInt("preference_sys_vibration", 0);

                    if(vibrationFlag > 0) {
                        String cmd = "SVIB:" + String.valueOf(vibrationFlag) + ":" + String.valueOf(vibLevel);
                        new BTServiceReceiver().sendCommand(CallActivity.this, "com.gt.android.BTServiceS8.MainMenu", cmd);
                    }
                    editor = prefs.edit();
                    editor.putInt("preference_sys_vibration_level", vibLevel);
                    editor.commit();
                }
                break;
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must be called before setContentView, or the title-free window is
        // not applied.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_call);

        // prefs must be set before anything below or in refreshLayout reads it.
        prefs = getSharedPreferences("SYS_Pref", MODE_PRIVATE);

        LayoutInflater layoutInflater;
        TextView tabText;
        View tabView;

        tabHost = getTabHost();
        layoutInflater = LayoutInflater.from(this);

        // Each tab gets its own inflated indicator view, because one view can have only one
        // parent.
        tabView = layoutInflater.inflate(R.layout.tab, null);

        tabText = (FontTextView)tabView.findViewById(R.id.tab_text);
        tabText.setText(R.string.callrecord_on);
        recordTab = tabHost.newTabSpec("record")
                .setIndicator(tabView)
                .setContent(R.id.tab_record);

        tabView = layoutInflater.inflate(R.layout.tab, null);
        tabText = (FontTextView)tabView.findViewById(R.id.tab_text);
        tabText.setText(R.string.callOutgoingTabTitle);
        hotcallTab = tabHost.newTabSpec("hotcall")
                .setIndicator(tabView)
                .setContent(R.id.tab_hotcall);

        tabView = layoutInflater.inflate(R.layout.tab, null);
        tabText = (FontTextView)tabView.findViewById(R.id.tab_text);
        tabText.setText(R.string.callAlertTabTitle);
        ringTab = tabHost.newTabSpec("ring")
                .setIndicator(tabView)
                .setContent(R.id.tab_ring);

        // The stored model fixes the tab set. The record tab is added only for full-feature
        // models, the hot call tab always, and the ring tab for high-end or mid-range models. Tab
        // 0 is therefore the record tab when present, and the hot call tab otherwise.
        String latest_device = prefs.getString("preference_sys_latest_device", "GBH-S880");

        if(DeviceModels.isFullFeatureModel(latest_device))
            tabHost.addTab(recordTab);

        tabHost.addTab(hotcallTab);

        if(DeviceModels.isGbhHighEndModel(latest_device) || DeviceModels.isMidRangeModel(latest_device))
            tabHost.addTab(ringTab);

        tabHost.setCurrentTab(0);
        tabHost.setOnTabChangedListener(this);
        
        recorderPrefs = getSharedPreferences("Recorder_Pref", MODE_PRIVATE);
        // The recorder editor is created once here and used for all later recorder commits.
        recorderEditor = recorderPrefs.edit();
        recordButton = (Button)findViewById(R.id.recmenu_record);
        recordButton.setOnClickListener(this);
        findViewById(R.id.recmenu_list).setOnClickListener(this);
        recordCheckBox = (CheckBox)findViewById(R.id.checkbox_record);
        recordCheckBox.setOnClickListener(this);
        recordCheckBox.setChecked(recorderPrefs.getBoolean("preference_recorder_onoff", false));
        hotcallCheckBox = (CheckBox)findViewById(R.id.checkbox_hotcall);
        lastcallCheckBox = (CheckBox)findViewById(R.id.checkbox_lastcall);
        hotcallCheckBox.setOnClickListener(this);
        lastcallCheckBox.setOnClickListener(this);
        hotcallCheckBox.setChecked(prefs.getBoolean("preference_hotcall_onoff", false));
        lastcallCheckBox.setChecked(prefs.getBoolean("preference_lastcall_onoff", false));
        
        CheckedTextView onModeTextView = (CheckedTextView)findViewById(R.id.note2_on);
        onModeTextView.setOnClickListener(this);
        
        CheckedTextView offModeTextView = (CheckedTextView)findViewById(R.id.note2_off);
        offModeTextView.setOnClickListener(this);
        
        // The "on" view goes first, so a stored true selects index 0 in the next line.
        note2Views = new CheckedTextView[]{onModeTextView, offModeTextView};
        selectNote2Mode(prefs.getBoolean("preference_note2mode_onoff",false) ? note2Views[0] : note2Views[1], note2Views);
        
        findViewById(R.id.inputman).setOnClickListener(this);
        findViewById(R.id.phonebook).setOnClickListener(this);

        deleteButton = (ImageButton)findViewById(R.id.btnDelete);

        deleteButton.setOnClickListener(this);
        
        nameText = (TextView)findViewById(R.id.textName);
        numberText = (TextView)findViewById(R.id.textNumber);
        
        // For a saved number, the name from the current contacts list is shown in preference to
        // the stored name, and the stored name is shown only when the lookup returns null. With no
        // saved number, the delete button starts hidden.
        if(prefs.getString("preference_hotcall_number", "").length() > 0) {
            String contactName = lookupContactName(prefs.getString("preference_hotcall_number", ""));
            if (contactName != null) {
                nameText.setText(contactName);
            } else {
                nameText.setText(prefs.getString("preference_hotcall_name", ""));
            }
            numberText.setText(prefs.getString("preference_hotcall_number", ""));
        } else {
            deleteButton.setVisibility((View.INVISIBLE));
        }

        questionButton = (ImageButton)findViewById(R.id.ib_question);
        questionButton.setOnClickListener(this);
    
        TextView textView = (TextView)findViewById(R.id.textView_lastcall);

        LinearLayout lllastcallusageLayout = (LinearLayout)findViewById(R.id.lllastcallusage);
        LinearLayout lllastcallusageselectable = (LinearLayout)findViewById(R.id.lllastcallusageselectable);

        // Exactly one of the two last-call usage layouts is shown. For selectable models, the dial
        // usage text is chosen by model, with the Seiren/E8600 check first, then S730/N5, and then
        // the general text.
        boolean lastcallSelectableModel = DeviceModels.isLastCallSelectableModel(latest_device);

        if(lastcallSelectableModel) {
            lllastcallusageLayout.setVisibility(View.GONE);
            lllastcallusageselectable.setVisibility(View.VISIBLE);
            TextViewWithImages tvlastcalldialusage = (TextViewWithImages)findViewById(R.id.tvlastcalldialusage);
            int lastcalldialUsageResourceId;
            if(DeviceModels.isSeirenOrE8600Model(latest_device)) {
                lastcalldialUsageResourceId = R.string.hotcall_usage_lastcallselectable_dial_usage_volume_long;
            } else if(DeviceModels.isGbhS730OrN5Model(latest_device)) {
                lastcalldialUsageResourceId = R.string.hotcall_usage_lastcallselectable_dial_usage_play;
            } else {
                lastcalldialUsageResourceId = R.string.hotcall_usage_lastcallselectable_dial_usage;
            }
            tvlastcalldialusage.setText(lastcalldialUsageResourceId);
        } else {
            lllastcallusageLayout.setVisibility(View.VISIBLE);
            lllastcallusageselectable.setVisibility(View.GONE);
        }
        
        // The result switches between the single last-call "disabled" view and the three "enabled"
        // views.
        boolean newFirmwareModel = DeviceModels.isNewFirmwareModel(latest_device, this);
        (findViewById(R.id.lastcall_disabled)).setVisibility(newFirmwareModel ? View.GONE : View.VISIBLE);
        (findViewById(R.id.lastcall_enabled1)).setVisibility(newFirmwareModel ? View.VISIBLE : View.GONE);
        (findViewById(R.id.lastcall_enabled2)).setVisibility(newFirmwareModel ? View.VISIBLE : View.GONE);
        (findViewById(R.id.lastcall_enabled3)).setVisibility(newFirmwareModel ? View.VISIBLE : View.GONE);

        ringLayout = (LinearLayout)findViewById(R.id.ll_ring);
        vibLayout = (LinearLayout)findViewById(R.id.ll_vib);
        vibStrengthLayout = (LinearLayout)findViewById(R.id.ll_vibrationstrength);
        ringAlertCheckBox = (CheckBox)findViewById(R.id.checkbox_ringalert);
        vibAlertCheckBox = (CheckBox)findViewById(R.id.checkbox_vibalert);
        ringAlertCheckBox.setOnClickListener(this);
        vibAlertCheckBox.setOnClickListener(this);
        ringAlertCheckBox.setChecked(prefs.getBoolean("preference_ring_alert_onoff", false));
        // The checkbox is checked when the stored vibration int is positive, which matches how
        // onClick stores 1 or 0.
        vibAlertCheckBox.setChecked(prefs.getInt("preference_sys_vibration",0)>0);
        vibLevelNames = getResources().getStringArray(R.array.vibration_level);
        
        vibLevelText = (TextView)findViewById(R.id.textVibLevel);

        // A stored level outside 0..2 is reset to 0 before it indexes the names, so a stored 5
        // shows vibLevelNames[0].
        vibLevel = prefs.getInt("preference_sys_vibration_level", 0);
        if((vibLevel < 0) || (vibLevel > 2))
            vibLevel = 0;
        vibLevelText.setText(vibLevelNames[vibLevel]);
        
        findViewById(R.id.ibVibLevelDown).setOnClickListener(this);
        findViewById(R.id.ibVibLevelUp).setOnClickListener(this);

        findViewById(R.id.btnBack).setOnClickListener(this);

        // The call-record alert text is shown only on Android 8.0 (API 26) and later.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            findViewById(R.id.TextCallRecordAlert).setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Does nothing; tab switching is left to TabHost, which shows each tab's content view.
     */
    @Override
    public void onTabChanged(String tabId) {
    }

    /**
     * Unregisters before pausing, so preference callbacks stop updating views while the screen is
     * not in front. This pairs with the registration in onResume.
     */
    protected void onPause(){
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }
    
    protected void onResume(){
        // The listener is registered before "GMAE" is sent and the layout refreshed, so preference
        // changes made after the request reach onSharedPreferenceChanged.
        super.onResume();
        //Register OnsharedPreferenceChangeListener
        prefs.registerOnSharedPreferenceChangeListener(this);

        requestMainMenuState();

        refreshLayout();
    }

    /**
     * Reacts to only three keys, and every other key is ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if(DebugConfig.DEBUG) Log.d("CallActivity", "onSharedPreferenceChanged key : " + key);

        // Keeps the vibration checkbox in step with the stored int, including values written
        // outside this screen.
        if(key.equals("preference_sys_vibration")) {
            vibAlertCheckBox.setChecked(prefs.getInt("preference_sys_vibration", 0) > 0);
            if(DebugConfig.DEBUG)Log.i("CallActivity", "onSharedPreferenceChanged VIB" + sharedPreferences.getInt(key, 0));
            return;
        }

        if(key.equals("preference_sys_vibration_level")) {
            // Takes the new level straight from storage as the index into vibLevelNames, which
            // also refreshes the label after the level buttons commit.
            vibLevel = sharedPreferences.getInt(key, 0);
            vibLevelText.setText(vibLevelNames[vibLevel]);
            if(DebugConfig.DEBUG)Log.i("CallActivity", "onSharedPreferenceChanged VIB LEVEL" + sharedPreferences.getInt(key, 0));
            return;
        }

        // The tab set is fixed in onCreate, so a new latest device starts a fresh CallActivity and
        // finishes this one to rebuild the tabs for the new model.
        if(key.equals("preference_sys_latest_device")) {
            Intent intent = new Intent(this, CallActivity.class);
            startActivity(intent);
            finish();
            return;
        }
    }
}
