/*
 * Lets the user edit a five-band parametric equalizer bank drawn by a CirclesDrawingView and push
 * each change live as a text command. The view reports drags, steps and selections through the
 * BankListener callbacks, which read the bank's selected band and send SFNG, SGAN, SFRQ or SQLT
 * strings through a BTServiceReceiver. An all-bands panel and a numeric input panel allow direct
 * entry, with range checks, in addition to dragging. Saving writes the bank to a PresetDatabase
 * and stores its id in shared preferences. A 500 ms timer toggles a touch-blocking overlay on
 * playback state, and a preference listener, live between onStart and onStop, finishes the
 * activity when the device stops qualifying.
 */
package com.gt.android.BTServiceS8;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import audio.eq.parametric.model.bank.EqBand;
import audio.eq.parametric.model.bank.EqBank;
import com.gt.android.BTServiceS8.view.CirclesDrawingView;
import com.gt.android.BTServiceS8.view.FontTextView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is its own listener for bank events, button clicks, touches, long clicks and
 * preference changes, so every handler below shares the fields declared here.
 */
@SuppressLint("NewApi")
public class UserEQActivity extends Activity implements CirclesDrawingView.BankListener, View.OnClickListener, View.OnTouchListener, SharedPreferences.OnSharedPreferenceChangeListener, View.OnLongClickListener {
	private static final String TAG = "UserEQActivity";

    /**
     * Row of the all-bands panel that is highlighted, from 1 to 5; it drives the "All" step
     * buttons and is kept apart from the bank's own selected index.
     */
    private int selectedBand = 1;
    CirclesDrawingView circlesView;
    LinearLayout simpleAdjustLayout;
    LinearLayout userAdjustLayout;
    LinearLayout simpleTopbar;
    RelativeLayout userTopbar;

    TextView gain1Label;
    TextView freqLabel;
    TextView gainLabel;
    TextView qLabel;
    RelativeLayout notLayout;
    RelativeLayout allLayout;

    AudioManager audioManager;
    /**
     * Last playback state seen; the poll task compares it with the current state so the overlay is
     * updated only when the state flips.
     */
    private boolean musicActive;
    private Timer pollTimer;
    private TimerTask pollTask;

    /**
     * Name shown in the title bar, reused as the title of the reset dialog.
     */
    private String title;
    private BTServiceReceiver receiver;

    private SharedPreferences prefs;
    /**
     * Preference value with the suffix from appendMmcxSuffix added; it keys both the preset lookup
     * and the stored "selected preset" preference.
     */
    private String deviceName;

    private TextView radio1Button;
    private TextView freq1Label;
    private TextView gain1Value;
    private TextView q1Label;
    private TextView radio2Button;
    private TextView freq2Label;
    private TextView gain2Value;
    private TextView q2Label;
    private TextView radio3Button;
    private TextView freq3Label;
    private TextView gain3Value;
    private TextView q3Label;
    private TextView radio4Button;
    private TextView freq4Label;
    private TextView gain4Value;
    private TextView q4Label;
    private TextView radio5Button;
    private TextView freq5Label;
    private TextView gain5Value;
    private TextView q5Label;

    private ImageView signButton;
    private EditText inputEdit;
    private TextView unitLabel;
    private RelativeLayout inputLayout;

    /**
     * Field the input panel edits: 1 frequency, 2 gain, 3 Q; set by the edit methods and read by
     * applyInput.
     */
    int inputMode = 1;
    /**
     * Band, 1 to 5, that applyInput writes to when OK is pressed.
     */
    int inputBand = 1;
    /**
     * Sign given to the typed gain, because the gain field takes only a magnitude; toggled by the
     * sign button and read by applyInput.
     */
    private boolean gainPositive;

    /**
     * Opens the input panel for a band's frequency as whole hertz, with no sign button and a
     * digits-only keyboard.
     */
    private void editFrequency(int band) {
		selectBand(band);

		inputMode = 1;
		inputBand = band;

		inputLayout.setVisibility(View.VISIBLE);
		signButton.setVisibility(View.GONE);
		unitLabel.setVisibility(View.VISIBLE);
		unitLabel.setText("Hz");
		inputEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		inputEdit.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.showSoftInput(inputEdit, 0);

		// The current frequency is cut to an int, so a value such as 1000.7 is offered as "1000";
		// selecting all lets the first keystroke replace it.
		int value = (int) circlesView.getBank().getBand(band).getFrequency().getValue();
		inputEdit.setText(Integer.toString(value));
		inputEdit.selectAll();
    }

    /**
     * Opens the input panel for a band's gain, showing the sign button because the decimal field
     * takes only a magnitude.
     */
    private void editGain(int band) {
    	selectBand(band);

		inputMode = 2;
		inputBand = band;

		inputLayout.setVisibility(View.VISIBLE);
		signButton.setVisibility(View.VISIBLE);
		unitLabel.setVisibility(View.VISIBLE);
		unitLabel.setText("dB");
		inputEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		inputEdit.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.showSoftInput(inputEdit, 0);

		// The sign comes from the current gain: -3.5 gives false and a minus image, while 0 counts
		// as positive.
		gainPositive = circlesView.getBank().getBand(band).getGain().getValue() >= 0;

		signButton.setImageResource(gainPositive ? R.drawable.btn_preset_plus : R.drawable.btn_preset_minus);
		inputEdit.setText(circlesView.getBank().getBand(band).getGain().getEditText());
		inputEdit.selectAll();
	}

    /**
     * Opens the input panel for a band's Q, a decimal with neither unit label nor sign button.
     */
    private void editQ(int band) {
    	selectBand(band);

    	inputMode = 3;
    	inputBand = band;

		inputLayout.setVisibility(View.VISIBLE);
		signButton.setVisibility(View.GONE);
		unitLabel.setVisibility(View.GONE);
		inputEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		inputEdit.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.showSoftInput(inputEdit, 0);

		inputEdit.setText(circlesView.getBank().getBand(band).getQ().getEditText());
		inputEdit.selectAll();
    }

    /**
     * Parses the input panel's text for the field chosen by inputMode and applies it to band
     * inputBand. It returns true only when a value was applied. On empty, non-numeric or
     * out-of-range text it shows the matching range dialog and returns false, which leaves the
     * panel open.
     */
    private boolean applyInput() {
    	try {
    		if (inputMode == 1) {
    			String text = inputEdit.getText().toString();
    			if (text.length() > 0) {
    				int value = Integer.parseInt(text);
    				// Bounds are inclusive: "20000" is applied, while "15" falls through to the
    				// frequency range dialog.
    				if (value >= 20 && value <= 20000) {
    					circlesView.setFrequency(inputBand, value);
    					return true;
    				} 
    			}
    		} else if (inputMode == 2) {
    			String text = inputEdit.getText().toString();
    			if (text.length() > 0) {
    				float value = Float.parseFloat(text);
    				// Only the magnitude is checked, from 0 to 12; with the minus sign chosen,
    				// "4.5" is applied as -4.5.
    				if (value >= 0.0f && value <= 12) {
    					if (!gainPositive)
    						value = -value;
    					circlesView.setGain(inputBand, value);
    					return true;
    				} 
    			}
    		} else if (inputMode == 3) {
    			String text = inputEdit.getText().toString();
    			if (text.length() > 0) {
    				float value = Float.parseFloat(text);
    				// Inclusive 0.3 to 4; "0.2" falls through to the Q range dialog.
    				if (value >= 0.3f && value <= 4) {
    					circlesView.setBandwidth(inputBand, value);
    					return true;
    				} 
    			}
    		}
    	} catch (NumberFormatException e) {
    		// Text that is no number, such as "." or too many digits, gets the range dialog too.
    	}
    	// This is reached for empty text, text that is no number and values outside the range.
    	if (inputMode == 1) {
    		new AlertDialog.Builder(this)
    		.setMessage(R.string.popupFrequencyRangeMessage)
    		.setNeutralButton(android.R.string.ok, null)
    		.create().show();
    	} else if (inputMode == 2) {
    		new AlertDialog.Builder(this)
    		.setMessage(R.string.popupGainRangeMessage)
    		.setNeutralButton(android.R.string.ok, null)
    		.create().show();
    	} else if (inputMode == 3) {
    		new AlertDialog.Builder(this)
    		.setMessage(R.string.popupQRangeMessage)
    		.setNeutralButton(android.R.string.ok, null)
    		.create().show();
    	}
    	return false;
    }

    /**
     * Asks whether to reset the bank; only Yes calls resetBank, and No just closes the dialog.
     */
    private void showInitDialog() {
    	new AlertDialog.Builder(this).setTitle(title)
    	.setMessage(R.string.popupInitializeUserBand)
    	.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			resetBank();
    		}
    	}).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    		}
    	}).show();
    }

    /**
     * Shows the all-bands panel with every band's frequency, gain and Q text as the bank holds it
     * now, then highlights row 1 whatever band the bank has selected.
     */
    private void showAllBands() {
    	allLayout.setVisibility(View.VISIBLE);

    	EqBank bank = circlesView.getBank();
    	freq1Label.setText(bank.getBand(1).getFrequency().getText());
    	freq2Label.setText(bank.getBand(2).getFrequency().getText());
    	freq3Label.setText(bank.getBand(3).getFrequency().getText());
    	freq4Label.setText(bank.getBand(4).getFrequency().getText());
    	freq5Label.setText(bank.getBand(5).getFrequency().getText());

    	gain1Value.setText(bank.getBand(1).getGain().getText());
    	gain2Value.setText(bank.getBand(2).getGain().getText());
    	gain3Value.setText(bank.getBand(3).getGain().getText());
    	gain4Value.setText(bank.getBand(4).getGain().getText());
    	gain5Value.setText(bank.getBand(5).getGain().getText());

    	q1Label.setText(bank.getBand(1).getQ().getText());
    	q2Label.setText(bank.getBand(2).getQ().getText());
    	q3Label.setText(bank.getBand(3).getQ().getText());
    	q4Label.setText(bank.getBand(4).getQ().getText());
    	q5Label.setText(bank.getBand(5).getQ().getText());

    	selectBand(1);
    }

    /**
     * Changes only the panel highlight and selectedBand; the bank's own selected band stays as it
     * is.
     */
    void selectBand(int i) {
        selectedBand = i;
        radio1Button.setBackgroundResource(i == 1 ? R.drawable.btn_round_circle_mid : R.drawable.btn_round_circle_mid_un);
        radio2Button.setBackgroundResource(i == 2 ? R.drawable.btn_round_circle_mid : R.drawable.btn_round_circle_mid_un);
        radio3Button.setBackgroundResource(i == 3 ? R.drawable.btn_round_circle_mid : R.drawable.btn_round_circle_mid_un);
        radio4Button.setBackgroundResource(i == 4 ? R.drawable.btn_round_circle_mid : R.drawable.btn_round_circle_mid_un);
        radio5Button.setBackgroundResource(i == 5 ? R.drawable.btn_round_circle_mid : R.drawable.btn_round_circle_mid_un);
    }

    /**
     * Sent after a band moves. In user mode frequency and gain travel together, so band 2 with raw
     * values 1000 and 30 sends "SFNG:2:1000:30"; in simple mode only "SGAN:2:30" is sent.
     */
    @Override
    public void onBankChanged(EqBank bank) {
		int band = bank.getSelectedIndex();
		EqBand eqBand = bank.getSelectedBand();
		int frequency = eqBand.getFrequency().getRawValue();
		int gain = eqBand.getGain().getRawValue();
		if (bank.isUserMode())
			receiver.sendCommand(this, "com.gt.android.BTServiceS8.MainMenu", "SFNG:" + band + ":" + frequency + ":" + gain);
		else
			receiver.sendCommand(this, "com.gt.android.BTServiceS8.MainMenu", "SGAN:" + band + ":" + gain);
    }

    /**
     * parameterIndex uses the same codes the step buttons pass: 1 frequency, 2 gain, 3 Q. Any
     * other value sends nothing, and the band sent is the bank's selected one.
     */
    @Override
	public void onBankBandChanged(EqBank bank, int parameterIndex) {
		int band = bank.getSelectedIndex();
		EqBand eqBand = bank.getSelectedBand();
		switch (parameterIndex) {
		case 1: {
			int frequency = eqBand.getFrequency().getRawValue();
			receiver.sendCommand(this, "com.gt.android.BTServiceS8.MainMenu", "SFRQ:" + band + ":" + frequency);
			break;
		}

		case 2: {
			int gain = eqBand.getGain().getRawValue();
			receiver.sendCommand(this, "com.gt.android.BTServiceS8.MainMenu", "SGAN:" + band + ":" + gain);
			break;
		}

		case 3: {
			int q = eqBand.getQ().getRawValue();
			receiver.sendCommand(this, "com.gt.android.BTServiceS8.MainMenu", "SQLT:" + band + ":" + q);
			break;
		}
		}
	}

    /**
     * While a drag or step is in progress, a live readout replaces the top bar that matches the
     * mode: gain alone in simple mode, frequency, gain and Q in user mode.
     */
    @Override
	public void onSelectionChanged(boolean inProgress, EqBand band) {
		if (inProgress) {
			if (circlesView.isSimpleMode()) {
				simpleTopbar.setVisibility(View.INVISIBLE);
				simpleAdjustLayout.setVisibility(View.VISIBLE);
				gain1Label.setText("G: " + band.getGain().getText());
			} else {
				userTopbar.setVisibility(View.INVISIBLE);
				userAdjustLayout.setVisibility(View.VISIBLE);
				gainLabel.setText("G: " + band.getGain().getText());
				freqLabel.setText("F: " + band.getFrequency().getText());
				qLabel.setText("Q: " + band.getQ().getText());
			}
		} else {
			if (circlesView.isSimpleMode()) {
				simpleTopbar.setVisibility(View.VISIBLE);
				simpleAdjustLayout.setVisibility(View.INVISIBLE);
			} else {
				userTopbar.setVisibility(View.VISIBLE);
				userAdjustLayout.setVisibility(View.INVISIBLE);
			}
			if (allLayout.getVisibility() == View.VISIBLE) {
				TextView gain = gain1Value;
				TextView frequency = freq1Label;
				TextView q = q1Label;
				// Row 1 is the default, so any selectedBand outside 2 to 5 writes into the first
				// row.
				switch (selectedBand) {
				case 2: gain = gain2Value; frequency = freq2Label; q = q2Label; break;
				case 3: gain = gain3Value; frequency = freq3Label; q = q3Label; break;
				case 4: gain = gain4Value; frequency = freq4Label; q = q4Label; break;
				case 5: gain = gain5Value; frequency = freq5Label; q = q5Label; break;
				}
				gain.setText(band.getGain().getText());
				frequency.setText(band.getFrequency().getText());
				q.setText(band.getQ().getText());
			}
		}
	}

    // Closes the activity when the latest device no longer supports user EQ editing.
    boolean isDeviceSupported()
    {
		// Reads the same preference key and default that onCreate uses for deviceName, but without
		// the suffix step.
		String latestDevice = prefs.getString("preference_sys_latest_device", "GBH-S880");

		int eqPreset = prefs.getInt("preference_a2dp_eq", 0);
		
		boolean supportedDevice = false;
		
		// The first branch needs the stored EQ preset to equal the model tier and is then refused
		// only in speaker mode on an isMfbH7100OrN5Model device; the second branch accepts
		// isSeirenMuse devices regardless of preset.
		if (DeviceModels.isSeirenOrFlexAdvanced(latestDevice) && eqPreset == DeviceModels.getModelTier(latestDevice, this))
		{
			supportedDevice = !(prefs.getBoolean("preference_sys_speakermode", false)
					&& DeviceModels.isMfbH7100OrN5Model(latestDevice));
		}
		else if(DeviceModels.isSeirenMuse(latestDevice))
		{
			supportedDevice = true;
		}
		
		if(!supportedDevice)
		{
			finish();
		}
		
		return supportedDevice;
	}

    /**
     * Brings every band back to the factory values for this device and mode and sends each band
     * live.
     */
    void resetBank() {
		// All bands are marked dirty before the values are overwritten.
		circlesView.markAllDirty();

		EqBank bank = circlesView.getBank();
		EqBank equalizer = EqualizerPresets.createEqualizer(this.deviceName, bank.isUserMode());
		// A model without its own factory bank takes the default one, as onCreate does.
		if (equalizer == null)
			equalizer = EqualizerPresets.createEqualizer(null, bank.isUserMode());

		// The loop below selects each band in turn because onBankChanged and onBankEdited read
		// only the selected band; the user's choice is saved here and restored after the loop.
		int selected = bank.getSelectedIndex();
		for (int i = 1; i <= 5; i++) {
			// Raw values are copied field by field into the existing bank, so its name, id and
			// mode stay as they are.
			bank.getBand(i).getFrequency().setRawValue(equalizer.getBand(i).getFrequency().getRawValue());
			bank.getBand(i).getGain().setRawValue(equalizer.getBand(i).getGain().getRawValue());
			bank.getBand(i).getQ().setRawValue(equalizer.getBand(i).getQ().getRawValue());
			// sent live, as a drag sends the band
			bank.selectBand(i);
			onBankChanged(bank);
			// In simple mode onBankEdited sends nothing, so a reset sends only the gain commands.
			onBankEdited(bank);
		}
		bank.selectBand(selected);
		// Handing the same bank back to the view makes it take up the new values.
		circlesView.setBank(bank);
    }

    @Override
    public void onBankEdited(EqBank bank) {
    	int index = bank.getSelectedIndex();
		int q = bank.getSelectedBand().getQ().getRawValue();
		if (bank.isUserMode())
			receiver.sendCommand(this, "com.gt.android.BTServiceS8.MainMenu", "SQLT:" + index + ":" + q);
    }

    /**
     * Asks for a preset name, then saves the bank and closes the activity. A bank whose id is -1
     * is inserted as a new row, and the returned id becomes the selected preset for this device. A
     * bank that already has an id is updated in place and flagged as premium-modified.
     */
    public void showSavePresetDialog() {
		LayoutInflater layoutInflater = getLayoutInflater();
		
		final View dialogView = layoutInflater.inflate(R.layout.dialog_preset_name,null);
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.popupSavePresetTitle);
		dialog.setView(dialogView);
		
		dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		    	String presetName = ((EditText) dialogView.findViewById(R.id.dialog_edit)).getText().toString();
				// An empty name saves nothing; the message's OK reopens this dialog, while Cancel
				// drops the save.
				if (presetName.length() > 0) {
					EqBank bank = circlesView.getBank();
					bank.setName(presetName);

		    		PresetDatabase db = new PresetDatabase(UserEQActivity.this);
					db.open();
					SharedPreferences.Editor editor = prefs.edit();
					long id = -1;
					if (bank.getId() == -1) {
						id = db.insertPreset(bank, deviceName);
				    	editor.putLong("preference_usereq_selected_" + deviceName, id);
					} else {
						bank.setPremiumModified(true);
						db.updatePreset(bank);
				    	editor.putLong("preference_usereq_selected_" + deviceName, bank.getId());
					}
					// The selection preference is committed before the activity finishes, so the
					// stored preset id is written first.
					editor.commit();
					db.close();

		    		finish();

				} else {
		    		new AlertDialog.Builder(UserEQActivity.this).setTitle(getString(R.string.popupSavePresetTitle))
		        	.setMessage(getString(R.string.popupSavePresetNameInputMessage))
		        	.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
		        		public void onClick(DialogInterface dialog, int which) {
		        			showSavePresetDialog();
		        		}
		        	}).setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
		        		public void onClick(DialogInterface dialog, int which) {
		        		}
		        	}).create().show();
				}
		    }
		});
		
		dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		    }
		});
		
		AlertDialog alert = dialog.create();
		// Touching outside cannot dismiss the dialog; only OK or Cancel closes it.
		alert.setCanceledOnTouchOutside(false); 
		alert.show();
	}

    @Override
    public void onBackPressed() {
    	// Unsaved edits need a confirmation before leaving, and OK leaves without saving.
    	if (circlesView.isChanged()) {
    		new AlertDialog.Builder(UserEQActivity.this).setTitle(getString(R.string.popupSavePresetTitle))
        	.setMessage(R.string.warningNotSave)
        	.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int which) {
        			finish();
        		}
        	}).setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int which) {
        		}
        	}).create().show();
    	} else
    		super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
    	switch (v.getId()) {
		case R.id.btnBack:
	    	// Back in the title bar behaves like the system back key: it leaves at once when
	    	// nothing changed and asks first otherwise.
	    	if (!circlesView.isChanged()) {
	        	finish();
	    	} else {
	    		new AlertDialog.Builder(UserEQActivity.this).setTitle(getString(R.string.popupSavePresetTitle))
	        	.setMessage(R.string.warningNotSave)
	        	.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
	        		public void onClick(DialogInterface dialog, int which) {
	        			finish();
	        		}
	        	}).setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
	        		public void onClick(DialogInterface dialog, int which) {
	        		}
	        	}).create().show();
	    	}
	    	break;

		case R.id.btnSave:
			EqBank bank = circlesView.getBank();
			// Only a new removable bank, such as the default bank opened without a preset id, asks
			// for a name. Any other bank is saved under its current name after a confirmation, and
			// a non-removable bank with id -1 is inserted that way without being asked for a name.
			if (bank.isRemovable() && bank.getId() == -1) {
				showSavePresetDialog();
				return;
			}

    		new AlertDialog.Builder(UserEQActivity.this).setTitle(getString(R.string.popupSavePresetTitle))
        	.setMessage(R.string.popupSavePresetMessage)
        	.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int which) {
        			EqBank bank = circlesView.getBank();
					PresetDatabase db = new PresetDatabase(UserEQActivity.this);
					db.open();
					SharedPreferences.Editor editor = prefs.edit();
					long id = -1;
	    			if (bank.getId() == -1) {
						id = db.insertPreset(bank, deviceName);
				    	editor.putLong("preference_usereq_selected_" + deviceName, id);
	    			} else {
	    				bank.setPremiumModified(true);
						db.updatePreset(bank);
				    	editor.putLong("preference_usereq_selected_" + deviceName, bank.getId());
	    			}
					editor.commit();
					db.close();

				    finish();        			
        		}
        	}).setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int which) {
        		}
        	}).create().show();
			break;

    	case R.id.ivGain1Down:
    	case R.id.ivGainDown:
    		// These adjust-bar buttons step whichever band the view has selected, using the codes
    		// 1 frequency, 2 gain, 3 Q.
    		circlesView.stepSelectedBand(2, false);
    		break;

    	case R.id.ivGain1Up:
    	case R.id.ivGainUp:
    		circlesView.stepSelectedBand(2, true);
    		break;

    	case R.id.ivFrqDown:
    		circlesView.stepSelectedBand(1, false);
    		break;

    	case R.id.ivFrqUp:
    		circlesView.stepSelectedBand(1, true);
    		break;

    	case R.id.ivQDown:
    		circlesView.stepSelectedBand(3, false);
    		break;

    	case R.id.ivQUp:
    		circlesView.stepSelectedBand(3, true);
    		break;

    	case R.id.ivFrqDownAll:
    		// The "All" panel buttons step the row highlighted in the panel, which can differ from
    		// the view's selected band.
    		circlesView.stepBand(selectedBand, 1, false);
    		break;

    	case R.id.ivFrqUpAll:
    		circlesView.stepBand(selectedBand, 1, true);
    		break;

    	case R.id.ivGainDownAll:
    		circlesView.stepBand(selectedBand, 2, false);
    		break;

    	case R.id.ivGainUpAll:
    		circlesView.stepBand(selectedBand, 2, true);
    		break;

    	case R.id.ivQDownAll:
    		circlesView.stepBand(selectedBand, 3, false);
    		break;

    	case R.id.ivQUpAll:
    		circlesView.stepBand(selectedBand, 3, true);
    		break;

    	case R.id.txtBtn_close:
    		allLayout.setVisibility(View.GONE);
    		// The view is redrawn once the panel that covered it is gone.
    		circlesView.invalidate();
    		break;

    	case R.id.txtBtn_radio1:
    		selectBand(1);
    		break;

    	case R.id.txtBtn_radio2:
    		selectBand(2);
    		break;

    	case R.id.txtBtn_radio3:
    		selectBand(3);
    		break;

    	case R.id.txtBtn_radio4:
    		selectBand(4);
    		break;

    	case R.id.txtBtn_radio5:
    		selectBand(5);
    		break;

    	case R.id.txtAllFreq1:
    		editFrequency(1);
    		break;

    	case R.id.txtAllFreq2:
    		editFrequency(2);
    		break;

    	case R.id.txtAllFreq3:
    		editFrequency(3);
    		break;

    	case R.id.txtAllFreq4:
    		editFrequency(4);
    		break;

    	case R.id.txtAllFreq5:
    		editFrequency(5);
    		break;

    	case R.id.txtAllGain1:
    		editGain(1);
    		break;

    	case R.id.txtAllGain2:
    		editGain(2);
    		break;

    	case R.id.txtAllGain3:
    		editGain(3);
    		break;

    	case R.id.txtAllGain4:
    		editGain(4);
    		break;

    	case R.id.txtAllGain5:
    		editGain(5);
    		break;

    	case R.id.txtAllQ1:
    		editQ(1);
    		break;

    	case R.id.txtAllQ2:
    		editQ(2);
    		break;

    	case R.id.txtAllQ3:
    		editQ(3);
    		break;

    	case R.id.txtAllQ4:
    		editQ(4);
    		break;

    	case R.id.txtAllQ5:
    		editQ(5);
    		break;

    	case R.id.txtBtn_all:
    		showAllBands();
    		break;

    	case R.id.ivplus:
    		// Only the sign and its icon change here; the gain is applied when OK is pressed.
    		gainPositive = !gainPositive;
    		signButton.setImageResource(gainPositive ? R.drawable.btn_preset_plus : R.drawable.btn_preset_minus);
    		break;

    	case R.id.txtBtn_cancel:
    		// Cancel closes the panel without applying the typed text.
    		inputLayout.setVisibility(View.GONE);
    		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);
    		break;

    	case R.id.txtBtn_ok:
    		// The panel and keyboard stay open when applyInput rejects the text, so the user can
    		// correct it after the range dialog.
    		if (applyInput()) {
    			inputLayout.setVisibility(View.GONE);
    			((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
    					.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);
    		}
    		break;

    	case R.id.txtBtn_close2:
	    	if (!circlesView.isChanged()) {
	        	finish();
	    	} else {
	    		new AlertDialog.Builder(UserEQActivity.this).setTitle(getString(R.string.popupSavePresetTitle))
	        	.setMessage(R.string.warningNotSave)
	        	.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
	        		public void onClick(DialogInterface dialog, int which) {
	        			finish();
	        		}
	        	}).setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
	        		public void onClick(DialogInterface dialog, int which) {
	        		}
	        	}).create().show();
	    	}
			break;

    	case R.id.txtBtn_init:
    	case R.id.txtBtn_init2:
    		showInitDialog();
    		break;
    	}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	// Must come before setContentView, because Android refuses window features once content
    	// has been added.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);

    	setContentView(R.layout.activity_usereq);

    	this.receiver = new BTServiceReceiver();
		
		// deviceName and every preference read later come from this "SYS_Pref" file, which onStart
		// also listens to.
		prefs = getSharedPreferences("SYS_Pref", MODE_PRIVATE);
		
		this.deviceName = prefs.getString("preference_sys_latest_device", "GBH-S880");
		this.deviceName = DeviceModels.appendMmcxSuffix(this, this.deviceName);

		TextView effectText = (FontTextView) findViewById(R.id.FontTextTitle);
    	
    	findViewById(R.id.btnBack).setOnClickListener(this);
    	findViewById(R.id.txtBtn_close2).setOnClickListener(this);
    	findViewById(R.id.btnSave).setOnClickListener(this);

    	circlesView = (CirclesDrawingView) findViewById(R.id.paramEq);
    	simpleAdjustLayout = (LinearLayout) findViewById(R.id.llAdjustSimple);
    	simpleAdjustLayout.setVisibility(View.INVISIBLE);
    	userAdjustLayout = (LinearLayout) findViewById(R.id.llAdjustUser);
    	userAdjustLayout.setVisibility(View.INVISIBLE);
    	simpleTopbar = (LinearLayout) findViewById(R.id.topbarSimple);
    	userTopbar = (RelativeLayout) findViewById(R.id.topbarUser);
    	gain1Label = (TextView) findViewById(R.id.txtGain1);
    	freqLabel = (TextView) findViewById(R.id.txtFrq);
    	gainLabel = (TextView) findViewById(R.id.txtGain);
    	qLabel = (TextView) findViewById(R.id.txtQ);

    	findViewById(R.id.ivGain1Down).setOnClickListener(this);
    	findViewById(R.id.ivGain1Up).setOnClickListener(this);
    	findViewById(R.id.ivFrqDown).setOnClickListener(this);
    	findViewById(R.id.ivFrqUp).setOnClickListener(this);
    	findViewById(R.id.ivGainDown).setOnClickListener(this);
    	findViewById(R.id.ivGainUp).setOnClickListener(this);
    	findViewById(R.id.ivQDown).setOnClickListener(this);
    	findViewById(R.id.ivQUp).setOnClickListener(this);
    	findViewById(R.id.txtBtn_init).setOnClickListener(this);
    	findViewById(R.id.txtBtn_init2).setOnClickListener(this);
    	findViewById(R.id.txtBtn_all).setOnClickListener(this);

    	circlesView.setListener(this);
    	circlesView.setOnLongClickListener(this);

    	notLayout = (RelativeLayout) findViewById(R.id.rlNot);
    	// notLayout, allLayout and inputLayout each swallow every touch, so while one is shown
    	// nothing beneath it reacts.
    	notLayout.setOnTouchListener(new View.OnTouchListener() {
    		@Override
    		public boolean onTouch(View v, MotionEvent event) {
    			return true;
    		}
        });

    	allLayout = (RelativeLayout) findViewById(R.id.rlAll);
    	allLayout.setOnTouchListener(new View.OnTouchListener() {
    		@Override
    		public boolean onTouch(View v, MotionEvent event) {
    			return true;
    		}
        });
    	allLayout.setVisibility(View.GONE);

    	inputLayout = (RelativeLayout) findViewById(R.id.rlInput);
    	inputLayout.setOnTouchListener(new View.OnTouchListener() {
    		@Override
    		public boolean onTouch(View v, MotionEvent event) {
    			return true;
    		}
        });
    	inputLayout.setVisibility(View.GONE);

        radio1Button = (TextView) findViewById(R.id.txtBtn_radio1);
        freq1Label = (TextView) findViewById(R.id.txtAllFreq1);
        gain1Value = (TextView) findViewById(R.id.txtAllGain1);
        q1Label = (TextView) findViewById(R.id.txtAllQ1);
        radio2Button = (TextView) findViewById(R.id.txtBtn_radio2);
        freq2Label = (TextView) findViewById(R.id.txtAllFreq2);
        gain2Value = (TextView) findViewById(R.id.txtAllGain2);
        q2Label = (TextView) findViewById(R.id.txtAllQ2);
        radio3Button = (TextView) findViewById(R.id.txtBtn_radio3);
        freq3Label = (TextView) findViewById(R.id.txtAllFreq3);
        gain3Value = (TextView) findViewById(R.id.txtAllGain3);
        q3Label = (TextView) findViewById(R.id.txtAllQ3);
        radio4Button = (TextView) findViewById(R.id.txtBtn_radio4);
        freq4Label = (TextView) findViewById(R.id.txtAllFreq4);
        gain4Value = (TextView) findViewById(R.id.txtAllGain4);
        q4Label = (TextView) findViewById(R.id.txtAllQ4);
        radio5Button = (TextView) findViewById(R.id.txtBtn_radio5);
        freq5Label = (TextView) findViewById(R.id.txtAllFreq5);
        gain5Value = (TextView) findViewById(R.id.txtAllGain5);
        q5Label = (TextView) findViewById(R.id.txtAllQ5);
    	findViewById(R.id.ivFrqDownAll).setOnClickListener(this);
    	findViewById(R.id.ivFrqUpAll).setOnClickListener(this);
    	findViewById(R.id.ivGainDownAll).setOnClickListener(this);
    	findViewById(R.id.ivGainUpAll).setOnClickListener(this);
    	findViewById(R.id.ivQDownAll).setOnClickListener(this);
    	findViewById(R.id.ivQUpAll).setOnClickListener(this);
    	findViewById(R.id.txtBtn_close).setOnClickListener(this);
        radio1Button.setOnClickListener(this);
        radio2Button.setOnClickListener(this);
        radio3Button.setOnClickListener(this);
        radio4Button.setOnClickListener(this);
        radio5Button.setOnClickListener(this);
        freq1Label.setOnClickListener(this);
        gain1Value.setOnClickListener(this);
        q1Label.setOnClickListener(this);
        freq2Label.setOnClickListener(this);
        gain2Value.setOnClickListener(this);
        q2Label.setOnClickListener(this);
        freq3Label.setOnClickListener(this);
        gain3Value.setOnClickListener(this);
        q3Label.setOnClickListener(this);
        freq4Label.setOnClickListener(this);
        gain4Value.setOnClickListener(this);
        q4Label.setOnClickListener(this);
        freq5Label.setOnClickListener(this);
        gain5Value.setOnClickListener(this);
        q5Label.setOnClickListener(this);

        signButton = (ImageView) findViewById(R.id.ivplus);
        signButton.setOnClickListener(this);
        inputEdit = (EditText) findViewById(R.id.editinput);
        unitLabel = (TextView) findViewById(R.id.txthz);
        findViewById(R.id.txtBtn_ok).setOnClickListener(this);
        findViewById(R.id.txtBtn_cancel).setOnClickListener(this);

    	// Without an "id" extra, the factory bank for this device is opened as a new removable
    	// bank; with one, the stored preset is loaded. Either way the default factory bank stands
    	// in when nothing is found.
    	int presetId = getIntent().getIntExtra("id", -1);
    	EqBank equalizer;
    	if (presetId == -1) {
    		equalizer = EqualizerPresets.createEqualizer(this.deviceName, true);
    		if (equalizer == null)
    			equalizer = EqualizerPresets.createEqualizer(null, true);
    		equalizer.setRemovable(true);
    		circlesView.setBank(equalizer);
    	} else {
    		PresetDatabase database = new PresetDatabase(this);
    		database.open();
    		equalizer = database.getPreset(this.deviceName, presetId);
    		if (equalizer == null)
    			equalizer = EqualizerPresets.createEqualizer(null, true);
    		circlesView.setBank(equalizer);
    		database.close();
    	}

    	title = equalizer.getName();
    	// A bank with no name is titled after its mode, user EQ or simple EQ.
    	if (title == null)
    		title = equalizer.isUserMode() ? 
    			getApplicationContext().getResources().getString(R.string.function_usereq) :
    			getApplicationContext().getResources().getString(R.string.function_simpleeq);
    	effectText.setText(title);

    	if (!equalizer.isUserMode())
    		circlesView.setSimpleMode(true);

    	audioManager = (AudioManager) this.getSystemService(AUDIO_SERVICE);
    	musicActive = audioManager.isMusicActive();
    	// Starting state of the touch gate: during playback the overlay hides and the view handles
    	// its own touches; otherwise the overlay shows and onTouch consumes every touch on the
    	// view.
    	if (musicActive) {
    		if (notLayout.getVisibility() != View.GONE)
    			notLayout.setVisibility(View.GONE);
    		circlesView.setOnTouchListener(null);
    	} else {
    		if (notLayout.getVisibility() != View.VISIBLE)
    			notLayout.setVisibility(View.VISIBLE);
    		circlesView.setOnTouchListener(this);
    	}
    	// Polls the playback state and blocks editing while no music is playing.
    	pollTask = new TimerTask() {
			@Override
			public void run() {
				if (musicActive != audioManager.isMusicActive()) {
					musicActive = audioManager.isMusicActive();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
					    	if (musicActive) {
					    		if (notLayout.getVisibility() != View.GONE)
					    			notLayout.setVisibility(View.GONE);
					    		circlesView.setOnTouchListener(null);
					    	} else {
					    		if (notLayout.getVisibility() != View.VISIBLE)
					    			notLayout.setVisibility(View.VISIBLE);
					    		circlesView.setOnTouchListener(UserEQActivity.this);
					    		// When playback stops, the keyboard is hidden as well, since the
					    		// overlay now covers the input.
					    		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);
					    	}
						}
					});
				}
			}    		
    	};
    	pollTimer = new Timer();
    	// The first check comes 500 ms after start, then one every 500 ms until onDestroy cancels
    	// the timer.
    	pollTimer.schedule(pollTask, 500, 500);

    	// Only the top bar that matches the mode stays visible.
    	if (circlesView.isSimpleMode()) {
    		userTopbar.setVisibility(View.INVISIBLE);
    	} else
    		simpleTopbar.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onDestroy() {
    	// Cancelling stops the polling, so no task posts UI work to a destroyed activity.
    	pollTimer.cancel();
    	super.onDestroy();
    }

    @Override
    public boolean onLongClick(View v) {
    	showInitDialog();
		return true;
	}

    @Override
    protected void onResume() {
    	// Support is checked again on each return, since the device or EQ preference may have
    	// changed while the activity was away.
    	super.onResume();

    	isDeviceSupported();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (DebugConfig.enabled)
		{
            Log.d(TAG, "onSharedPreferenceChanged key : " + key);
		}
		// Only the three keys that isDeviceSupported reads trigger a recheck.
		if (key.equals("preference_sys_latest_device")
				|| key.equals("preference_a2dp_eq")
				|| key.equals("preference_sys_speakermode"))
		{
			isDeviceSupported();
		}
    }

    @Override
    public void onStart() {
            // The listener is live only between onStart and onStop; prefs is set in onCreate,
            // which runs before this.
            prefs.registerOnSharedPreferenceChangeListener(this);
            super.onStart();
    }

    @Override
    public void onStop()
    {
    	prefs.unregisterOnSharedPreferenceChangeListener(this);
    	super.onStop();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
    	return true;
    }
}
