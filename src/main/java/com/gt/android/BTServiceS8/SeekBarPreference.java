/*
 * Provides a dialog preference holding an integer picked on a seek bar and shown through a
 * formatted summary, with an optional checkbox stored under its own key. Attributes read at
 * construction set the range, step, display scale and offset, format and labels. The value is
 * persisted on every touch move, and savedValue keeps the last confirmed value so a cancelled
 * dialog can restore it.
 */
package com.gt.android.BTServiceS8;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

    /**
     * value is the live position and savedValue the last loaded or confirmed one; max is the seek
     * bar's upper bound, with 0 as the lower bound.
     */
    private int max, value, savedValue, step;
    private float scale, offset;
    private String unit, format, defaultSummary;
    private CheckBox checkBox;
    private TextView valueText;
    private Context context;
    private String persistKey, checkBoxLabel;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        readAttributes(attrs);
    }

    /**
     * Adds offset and then multiplies by scale, each only when non-zero, and formats unit then
     * number. Example with the default format, unit "x", offset -10 and scale 0.5: i = 4 gives (4
     * - 10) * 0.5 = -3.0, shown as "x -3.0". A result of exactly zero returns zeroSummary instead
     * when it is set.
     */
    private String formatValue(int i) {
        float v = i;
        if(offset != 0) v += offset;
        if(scale != 0) v *= scale;
        String res = String.format(format, unit, v);
        if(v==0 && defaultSummary!=null) return defaultSummary;
        return res;
    }

    /**
     * Missing attributes give max 0, step 1, no scale or offset, format "%s %.1f" and an empty
     * unit; the checkbox appears only when persistKey is set.
     */
    private void readAttributes(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.SeekBarPreference);
        max = a.getInteger(R.styleable.SeekBarPreference_max, 0);
        step = a.getInteger(R.styleable.SeekBarPreference_step, 1);
        scale = a.getFloat(R.styleable.SeekBarPreference_scale, 0);
        offset = a.getFloat(R.styleable.SeekBarPreference_offset, 0);
        format = a.getString(R.styleable.SeekBarPreference_format);
        if(format == null) format = "%s %.1f";
        unit = a.getString(R.styleable.SeekBarPreference_unit);
        if(unit == null) unit = "";
        defaultSummary = a.getString(R.styleable.SeekBarPreference_zeroSummary);
        persistKey = a.getString(R.styleable.SeekBarPreference_persistKey);
        checkBoxLabel = a.getString(R.styleable.SeekBarPreference_checkBoxLabel);
        a.recycle();
    }

    private void saveBoolean(boolean value) {
        SharedPreferences.Editor editor = PlaybackService.getPreferences(context).edit();
        editor.putBoolean(persistKey, value);
        editor.apply();
    }

    private boolean loadBoolean() {
        return PlaybackService.getPreferences(context).getBoolean(persistKey, false);
    }

    /**
     * Persists immediately, so the stored value follows the thumb while the dialog is still open.
     */
    private void setValue(int value) {
        this.value = value;
        valueText.setText(formatValue(value));
        persistInt(value);
    }

    @Override
    public CharSequence getSummary() {
        return formatValue(value);
    }

    @Override
    protected View onCreateDialogView() {
        View view = super.onCreateDialogView();
        valueText = (TextView)view.findViewById(R.id.value);
        valueText.setText(formatValue(value));
        SeekBar seekBar = (SeekBar)view.findViewById(R.id.seek_bar);
        seekBar.setMax(max);
        seekBar.setProgress(value);
        seekBar.setOnSeekBarChangeListener(this);
        if(persistKey != null) {
            checkBox = (CheckBox)view.findViewById(R.id.check_box);
            checkBox.setText(checkBoxLabel);
            checkBox.setChecked(loadBoolean());
            checkBox.setVisibility(View.VISIBLE);
        }
        return view;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // Cancelling writes savedValue back through setValue, undoing the values persisted while
        // dragging; in both cases notifyChanged refreshes the summary.
        if(positiveResult) {
            savedValue = value;
            if(checkBox != null) saveBoolean(checkBox.isChecked());
        } else {
            setValue(savedValue);
        }
        notifyChanged();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a,int index) {
        // Falls back to 100 when the attribute holds no integer.
        return a.getInt(index, 100);
    }

    @Override
    public void onProgressChanged(SeekBar seek,int newValue, boolean fromTouch) {
        if(fromTouch) {
            // Integer division snaps down to a multiple of step: with step 5, 13 becomes 10.
            // Progress set from code reports fromTouch false, so this call does not recurse.
            newValue = newValue / step * step;
            seek.setProgress(newValue);
            setValue(newValue);
        }
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue,Object defaultValue) {
        // Restoring reads the persisted int, falling back to the current field; otherwise the
        // value from onGetDefaultValue is used, and the live and saved values start equal.
        int v = restoreValue ? getPersistedInt(value) : (Integer)defaultValue;
        savedValue = v;
        value = v;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seek) {}
    @Override
    public void onStopTrackingTouch(SeekBar seek) {}
}
