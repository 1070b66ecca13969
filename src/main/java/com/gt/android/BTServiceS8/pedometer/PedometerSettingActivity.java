/*
 * Lets the user edit body weight, stride length and a daily step goal, kept as strings in the
 * private "Pedometer_Pref" preferences with defaults of 65 kg, 70 cm and 10000 steps. Touching one
 * of the four value labels opens an InputDialog, which checks the typed number. Weight and stride
 * are saved directly from the dialog. A step or calorie goal is not saved there; the dialog moves
 * the seek bar instead. onProgressChanged is the one place a goal is stored: it rounds the bar
 * position down to a multiple of 500 and then writes the goal, its step label and its calorie
 * label together. Calories are never stored; they are worked out from the goal and the stored
 * weight each time.
 */
package com.gt.android.BTServiceS8.pedometer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gt.android.BTServiceS8.R;

public class PedometerSettingActivity extends Activity implements View.OnTouchListener, SeekBar.OnSeekBarChangeListener,
		View.OnClickListener {

	/**
	 * Opened in onCreate, and every helper below reads it, so none of them may run before onCreate
	 * assigns it.
	 */
	SharedPreferences prefs = null;
	private TextView weightView, strideView, stepView, calorieView;
	private SeekBar stepSeekBar;
	/**
	 * Index 0-3 of the last touched label (weight, stride, step, calorie), the same numbering
	 * InputDialog uses for its type.
	 */
	private int selectedIndex;

	/**
	 * Static, so it is shared by every instance and outlives each one. onResume reloads it from
	 * the stored goal, so the comparison in onProgressChanged starts from the saved value.
	 */
	private static int currentAimStep = 0;

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.btnBack:
			finish();
			break;
		}

	}

	/**
	 * The one open input dialog, or null when none is open. Each close path resets it to null so
	 * that showInputDialog can open the next one.
	 */
	InputDialog dialog = null;

	/**
	 * Uses weight × 0.708 kcal per 1000 steps, rounded. For example, 65 kg and 10000 steps give 65
	 * × 0.708 × 10000 / 1000 = 460.2, so 460. A zero or negative count is treated as one step,
	 * which gives 0 kcal at any weight the dialog accepts.
	 */
	private int stepsToCalories(final int steps) {
		final String weight = prefs.getString("preference_pedometer_weight", "65");
		int tmpSteps = (steps <= 0) ? 1 : steps;
		return (int) Math.round(Integer.parseInt(weight) * 0.708 * tmpSteps / 1000);
	}

	/**
	 * The inverse of stepsToCalories, so a round trip can land a few steps off the original. The
	 * result still goes through the 500-step rounding in onProgressChanged before it is stored.
	 */
	private int caloriesToSteps(final int calories) {
		final String weight = prefs.getString("preference_pedometer_weight", "65");
		return (int) Math.round(calories * 1000 / (Integer.parseInt(weight) * 0.708));
	}

	/**
	 * Fills all four labels from the stored values, then moves the seek bar. If the position
	 * changes, setProgress calls onProgressChanged, which rewrites the step label, the calorie
	 * label and the stored goal in rounded form.
	 */
	private void refreshValues() {
		final String weight = prefs.getString("preference_pedometer_weight", "65");
		final String stride = prefs.getString("preference_pedometer_stride", "70");
		final String step = prefs.getString("preference_pedometer_aim_step", "10000");
		int steps = Integer.valueOf(step);
		int calories = stepsToCalories(steps);

		weightView.setText(weight + " kg");
		strideView.setText(stride + " cm");
		stepView.setText(step + " " + getString(R.string.pedometer_settings_step));
		calorieView.setText(calories + " kcal");
		stepSeekBar.setProgress(steps);

		onFieldSelected(selectedIndex);
	}

	private void onFieldSelected(final int index) {
	}

	/**
	 * Does nothing while a dialog is already showing, so repeated touch events from one gesture
	 * open only one dialog. An index outside 0-3 is ignored.
	 */
	private void showInputDialog(int index) {
		if (dialog == null) {
			switch (index) {
			case 0: // weight
				dialog = new InputDialog(this, 0);
				break;
			case 1: // stride
				dialog = new InputDialog(this, 1);
				break;
			case 2: // step
				dialog = new InputDialog(this, 2);
				break;
			case 3: // calorie
				dialog = new InputDialog(this, 3);
				break;
			default:
				return;
			}

			dialog.show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_pedometer_setting);
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// The list screen reads this same preferences file.
		prefs = getSharedPreferences("Pedometer_Pref", MODE_PRIVATE);

		weightView = (TextView) findViewById(R.id.textview_weight_value);
		strideView = (TextView) findViewById(R.id.textview_stride_value);
		stepView = (TextView) findViewById(R.id.textview_step_value);
		calorieView = (TextView) findViewById(R.id.textview_calorie_value);
		stepSeekBar = (SeekBar) findViewById(R.id.stepSeekBar);

		weightView.setOnTouchListener(this);
		strideView.setOnTouchListener(this);
		stepView.setOnTouchListener(this);
		calorieView.setOnTouchListener(this);
		// Registered before refreshValues runs, so that its setProgress call reaches
		// onProgressChanged and the rounded goal is written back.
		stepSeekBar.setOnSeekBarChangeListener(this);

		findViewById(R.id.btnBack).setOnClickListener(this);

		refreshValues();
	}

	/**
	 * Maps each value label to its index and opens the matching dialog. It returns false for every
	 * view, so the event is never consumed here.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		int index = 0;
		boolean result = true;

		switch (view.getId()) {
		case R.id.textview_weight_value:
			index = 0;
			break;
		case R.id.textview_stride_value:
			index = 1;
			break;
		case R.id.textview_step_value:
			index = 2;
			break;
		case R.id.textview_calorie_value:
			index = 3;
			break;
		default:
			result = false;
			break;
		}

		if (result) {
			selectedIndex = index;
			onFieldSelected(selectedIndex);
			showInputDialog(selectedIndex);
		}

		return false;
	}

	/**
	 * The type (0-3) selects the title, prompt, unit, length limit and starting text; the stride
	 * type also uses its own layout. Save checks the input and writes through the outer activity's
	 * prefs and views.
	 */
	class InputDialog extends Dialog implements View.OnClickListener {

		int type;
		EditText inputField;
		TextView contentView, titleView, unitView;
		Button saveButton, cancelButton;

		public InputDialog(Context context, int type) {
			super(context);
			this.type = type;
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
			setContentView((this.type != 1) ? R.layout.pedometer_settings_input_dialog
					: R.layout.pedometer_settings_stride_input_dialog);

			titleView = (TextView) findViewById(R.id.pedometer_setting_dialog_title);
			contentView = (TextView) findViewById(R.id.pedometer_setting_dialog_content);
			inputField = (EditText) findViewById(R.id.dialog_input);
			unitView = (TextView) findViewById(R.id.dialog_unit);
			saveButton = (Button) findViewById(R.id.input_dialog_save_button);
			cancelButton = (Button) findViewById(R.id.input_dialog_cancel_button);

			saveButton.setOnClickListener(this);
			cancelButton.setOnClickListener(this);

			this.type = type;
			InputFilter[] filter = new InputFilter[1];
			switch (this.type) {
			case 0:
				titleView.setText(R.string.pedometer_setting_weight_title);
				contentView.setText(R.string.popupInputWeight);
				// The starting text strips the unit suffix the activity added to the label, so the
				// field begins with just the number.
				inputField.setText(weightView.getText().toString().replace(" kg", ""));
				inputField.setSelection(inputField.length());
				// Three characters matches the save check of length < 4. The step and calorie
				// limits below (5 and 4) match their checks in the same way.
				filter[0] = new InputFilter.LengthFilter(3);
				inputField.setFilters(filter);
				unitView.setText("kg");
				break;
			case 1:
				titleView.setText(R.string.pedometer_setting_stride_title);
				contentView.setText(R.string.popupInputStride);
				inputField.setText(strideView.getText().toString().replace(" cm", ""));
				inputField.setSelection(inputField.length());
				filter[0] = new InputFilter.LengthFilter(3);
				inputField.setFilters(filter);
				unitView.setText("cm");
				break;
			case 2:
				titleView.setText(R.string.pedometer_setting_steps_title);
				contentView.setText(R.string.popupInputTargetSteps);
				inputField.setText(stepView.getText().toString()
						.replace(" " + getString(R.string.pedometer_settings_step), ""));
				inputField.setSelection(inputField.length());
				filter[0] = new InputFilter.LengthFilter(5);
				inputField.setFilters(filter);
				unitView.setText(R.string.pedometer_settings_step);
				break;
			case 3:
				titleView.setText(R.string.pedometer_setting_calories_title);
				contentView.setText(R.string.popupInputTargetCalorie);
				inputField.setText(calorieView.getText().toString().replace(" kcal", ""));
				inputField.setSelection(inputField.length());
				filter[0] = new InputFilter.LengthFilter(4);
				inputField.setFilters(filter);
				unitView.setText("kcal");
				break;
			}
		}

		/**
		 * Called for the back key or a touch outside the dialog. Clearing the activity's field
		 * lets the next touch open a new dialog.
		 */
		@Override
		public void cancel() {
			super.dismiss();
			dialog = null;
		}

		/**
		 * Save returns early only after a valid value has been applied. Invalid input (after its
		 * toast) and the cancel button both fall through to the dismiss at the end, so the dialog
		 * closes either way and must be reopened to try again.
		 */
		@Override
		public void onClick(View view) {
			if (view == saveButton) {
				String input = null, newValue;
				int value;
				SharedPreferences.Editor prefsEditor = PedometerSettingActivity.this.prefs.edit();
				Toast toast;

				switch (this.type) {
				case 0:
					input = inputField.getText().toString();
					int length = input.length();
					// Weight must be one to three characters and between 10 and 200 kg.
					if (length > 0 && length < 4) {
						value = Integer.valueOf(input);
						if (10 <= value && value <= 200) {
							newValue = input + " kg";
							prefsEditor.putString("preference_pedometer_weight", input);
							prefsEditor.commit();
							weightView.setText(newValue);
							// The goal itself is unchanged, but its calorie figure depends on
							// weight. commit above has already written the new weight, which
							// stepsToCalories reads back, so the label reflects it.
							calorieView.setText(stepsToCalories(currentAimStep) + " kcal");
							dismiss();
							dialog = null;
							return;
						} else {
							toast = Toast.makeText(getApplicationContext(), getString(R.string.pedometer_settings_wrong_weight), Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
							break;
						}
					} else {
						toast = Toast.makeText(getApplicationContext(), getString(R.string.pedometer_settings_wrong_weight), Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
						break;
					}
				// Stride must be between 10 and 300 cm. It is only stored and shown here; no
				// calorie figure in this class uses it.
				case 1:
					input = inputField.getText().toString();
					length = input.length();
					if (length > 0 && length < 4) {
						value = Integer.valueOf(input);
						if (10 <= value && value <= 300) {
							newValue = input + " cm";
							prefsEditor.putString("preference_pedometer_stride", input);
							prefsEditor.commit();
							strideView.setText(newValue);
							dismiss();
							dialog = null;
							return;
						} else {
							toast = Toast.makeText(getApplicationContext(), getString(R.string.pedometer_settings_wrong_stride), Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
							break;
						}
					} else {
						toast = Toast.makeText(getApplicationContext(), getString(R.string.pedometer_settings_wrong_stride), Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
						break;
					}
				case 2:
					input = inputField.getText().toString();
					length = input.length();
					if (length > 0 && length < 6) {
						value = Integer.valueOf(input);
						// Goal must be 500-50000 steps. The goal and its labels are not set here;
						// setProgress stores and shows it through onProgressChanged, which rounds
						// down to a multiple of 500.
						if (500 <= value && value <= 50000) {
							stepSeekBar.setProgress(value);
							dismiss();
							dialog = null;
							return;
						} else {
							toast = Toast.makeText(getApplicationContext(), getString(R.string.pedometer_settings_wrong_step), Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
							break;
						}
					} else {
						toast = Toast.makeText(getApplicationContext(), getString(R.string.pedometer_settings_wrong_step), Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
						break;
					}
				case 3:
					input = inputField.getText().toString();
					length = input.length();
					// The calorie limits follow the 500-50000 step limits at the current weight.
					// At 65 kg they are stepsToCalories(500) = 23 and stepsToCalories(50000) =
					// 2301 kcal, and the toast quotes them.
					int maxCalories = stepsToCalories(50000);
					int minCalories = stepsToCalories(500);
					// At most four characters, matching the length filter.
					if (length > 0 && length < 5) {
						value = Integer.valueOf(input);
						if (minCalories <= value && value <= maxCalories) {
							// Converted to steps, then rounded and stored by onProgressChanged.
							// Example: 460 kcal becomes 9996 steps, then 9500.
							int steps = caloriesToSteps(value);
							stepSeekBar.setProgress(steps);
							dismiss();
							dialog = null;
							return;
						} else {
							toast = Toast.makeText(getApplicationContext(), getString(R.string.pedometer_settings_wrong_calo1)
									+ minCalories + getString(R.string.pedometer_settings_wrong_calo2) + maxCalories + getString(R.string.pedometer_settings_wrong_calo3),
									Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
							break;
						}
					} else {
						toast = Toast.makeText(getApplicationContext(), getString(R.string.pedometer_settings_wrong_calo1)
								+ minCalories + getString(R.string.pedometer_settings_wrong_calo2) + maxCalories + getString(R.string.pedometer_settings_wrong_calo3),
								 Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
						break;
					}
				}
			}
			// Reached by the cancel button and by any failed check.
			dismiss();
			dialog = null;
		}

	}

	/**
	 * Rounds the position down to a multiple of 500, with 500 as the minimum: 12749 gives 25 × 500
	 * = 12500, and 250 gives 0, raised to 1, so 500. Labels and storage change only when the
	 * rounded goal differs from currentAimStep. fromUser is ignored, so drags and setProgress
	 * calls from the dialog are handled the same way.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

		int newAimStep = progress / 500; // 500걸음에 한번씩 체크
		if (newAimStep == 0)
			newAimStep = 1;
		newAimStep = newAimStep * 500;
		if (currentAimStep != newAimStep) {
			// 새로운 값이면 업데이트
			currentAimStep = newAimStep;
			int calories = stepsToCalories(currentAimStep);
			calorieView.setText(calories + " kcal");
			stepView.setText(currentAimStep + " " + getString(R.string.pedometer_settings_step));
			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putString("preference_pedometer_aim_step", "" + newAimStep);
			prefsEditor.commit();
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Reloads the static goal from storage each time the screen comes back, because that field is
	 * not tied to this instance.
	 */
	@Override
	public void onResume() {
		super.onResume();
		currentAimStep = Integer.valueOf(prefs.getString("preference_pedometer_aim_step", "10000"));
	}

}
