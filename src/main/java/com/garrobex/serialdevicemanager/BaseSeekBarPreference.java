package com.garrobex.serialdevicemanager;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Dialog preference with one seek bar for an int setting of SettingsFragment, stored under its key
 * in the default shared preferences. Each subclass gives the range; android:defaultValue gives the
 * first value. The value changes, and is stored, only when the dialog closes with OK; the
 * settings screen sets it from the device's parameters with setmCurrentValue, which stores
 * nothing.
 */
public class BaseSeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
    private int mMinValue;
    private int mMaxValue;
    private int mCurrentValue;
    // working copy the seek bar edits while the dialog is open
    private int mCurrentValueIn;

    private TextView mValueText;

    public BaseSeekBarPreference(Context context, AttributeSet attrs, int minValue, int maxValue) {
        super(context, attrs);
        mMinValue = minValue;
        mMaxValue = maxValue;
        // Until onSetInitialValue runs, the value is the minimum.
        mCurrentValue = minValue;
    }

    public int getCurrentProgress() {
        return mCurrentValue;
    }

    /**
     * Only the shown value changes. The next OK stores whatever the dialog then holds.
     */
    public void setmCurrentValue(int value) {
        mCurrentValue = value;
        notifyChanged();
    }

    /**
     * New bounds take effect at the next dialog opening, where the bar's range is set.
     */
    public void setmMinValue(int minValue) {
        mMinValue = minValue;
    }

    public void setmMaxValue(int maxValue) {
        mMaxValue = maxValue;
    }

    /** The text above the seek bar for a value. */
    protected String valueText(int value) {
        return String.valueOf(value);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The default attribute is read as an int, with the minimum as the fallback.
        return a.getInt(index, mMinValue);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // A stored value wins. The current value is the fallback when the key holds nothing.
        mCurrentValue = restorePersistedValue ? getPersistedInt(mCurrentValue) : (Integer) defaultValue;
    }

    @Override
    protected View onCreateDialogView() {
        // Each opening starts the working copy from the current value, so an edit left with Cancel
        // is dropped.
        mCurrentValueIn = mCurrentValue;
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.seek_bar_pref_sdm, null);

        // Progress is value minus minimum: with 10..29 the bar runs 0..19.
        SeekBar seekBar = (SeekBar) view.findViewById(R.id.seek_bar_value);
        seekBar.setMax(mMaxValue - mMinValue);
        seekBar.setProgress(mCurrentValue - mMinValue);
        seekBar.setOnSeekBarChangeListener(this);

        mValueText = (TextView) view.findViewById(R.id.tvSeekBarValue);
        mValueText.setText(valueText(mCurrentValue));
        return view;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // A listener can veto through callChangeListener. A veto or Cancel leaves both the value
        // and the stored setting unchanged.
        if (positiveResult && callChangeListener(mCurrentValueIn)) {
            // The value is set before it is stored, so the screen's listener reads the new one.
            mCurrentValue = mCurrentValueIn;
            persistInt(mCurrentValue);
            notifyChanged();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Maps progress back to a value: progress 5 with minimum 10 gives 15.
        mCurrentValueIn = progress + mMinValue;
        mValueText.setText(valueText(mCurrentValueIn));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
