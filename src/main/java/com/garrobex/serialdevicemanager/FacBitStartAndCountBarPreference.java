/*
 * Edits a start bit, a bit count and a delimiter character for one profile format, and writes them
 * into the matching format when the dialog is accepted. Values set from outside or committed by OK
 * live in mCurrentValueStart/Count and mDelimiter; while the dialog is open, the seek bars change
 * only the working copies mCurrentValueStartIn/CountIn. onCreateDialogView fills in defaults and
 * builds the seek bars, then onBindDialogView wires the delimiter spinner and its NONE button. On
 * OK, the working copies become committed, the summary is redrawn and FacProfileEngine is
 * reloaded, edited and saved.
 */
package com.garrobex.serialdevicemanager;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.facprofiles.FacBaseFormat;
import com.garrobex.serialdevicemanager.facprofiles.FacProfileEngine;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog preference that edits a start bit, a bit count and a one-character delimiter for the
 * profile format whose bit count is this preference's key.
 */
public class FacBitStartAndCountBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
    Context context;
    /**
     * Fallback for both XML defaults; without range attributes the start bar covers 0 to 30 and
     * the count bar 1 to 30.
     */
    private static final int DEFAULT_CURRENT_VALUE = 15;
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    private static final String PREFERENCE_NS = "http://schemas.android.com/apk/res/com.garrobex";
    private static final String ATTR_START_VALUE_DEFAULT_VALUE = "defaultValueStart";
    private static final String ATTR_MIN_START_VALUE = "minValueStart";
    private static final String ATTR_MAX_START_VALUE = "maxValueStart";
    private static final String ATTR_COUNT_DEFAULT_VALUE = "defaultValueCount";
    private static final String ATTR_MIN_COUNT_VALUE = "minValueCount";
    private static final String ATTR_MAX_COUNT_VALUE = "maxValueCount";

    private static final int DEFAULT_MIN_VALUE = 1;
    /**
     * Upper fallback for both bars; the start bar's lower fallback is 0, passed in the
     * constructor, while the count bar's is DEFAULT_MIN_VALUE.
     */
    private static final int DEFAULT_MAX_VALUE = 30;

    private SeekBar seek_bar_start_bit;
    private SeekBar seek_bar_bit_count;
    private TextView mValueTextStart;
    private TextView mValueTextCount;

    private int mMinValueStart;
    private int mMaxValueStart;
    private final int mDefaultValueStart;
    /**
     * Working copy set by the start seek bar; copied into mCurrentValueStart only when the dialog
     * closes with OK.
     */
    private int mCurrentValueStartIn;
    private int mCurrentValueStart;
    private int mMinValueCount;
    private int mMaxValueCount;
    private final int mDefaultValueCount;
    private int mCurrentValueCountIn;
    private int mCurrentValueCount;

    /**
     * One printable character, or the empty string after NONE; saved to the format unchanged.
     */
    private String mDelimiter;
    /**
     * Set when the current delimiter is not in the spinner list, so the next selection callback is
     * ignored.
     */
    private boolean mSkipInitialSelection;
    /**
     * Separates an unset start from a start of 0, which is a valid start bit; the count instead
     * treats 0 as unset.
     */
    private boolean mStartValueSet;

    private String selectedChar;
    private Spinner spKey;
    private ArrayAdapter<String> adapterForRelease;
    private TextView tvCurrentKey;
    /**
     * Characters with codes 32 to 126, so list index equals character code minus 32.
     */
    private List<String> charList;
    private Button btnNONE;

    /**
     * Ranges are read from the app namespace but defaults from the android namespace, so
     * defaultValueStart and defaultValueCount only take effect when written with the android
     * prefix.
     */
    public FacBitStartAndCountBarPreference(Context context, AttributeSet attrs, int position) {
        super(context,attrs);
        this.context = context;
        mMinValueStart = attrs.getAttributeIntValue(PREFERENCE_NS, ATTR_MIN_START_VALUE, 0);
        mMaxValueStart = attrs.getAttributeIntValue(PREFERENCE_NS, ATTR_MAX_START_VALUE, DEFAULT_MAX_VALUE);
        mDefaultValueStart = attrs.getAttributeIntValue(ANDROID_NS, ATTR_START_VALUE_DEFAULT_VALUE, DEFAULT_CURRENT_VALUE);

        mMinValueCount = attrs.getAttributeIntValue(PREFERENCE_NS, ATTR_MIN_COUNT_VALUE, DEFAULT_MIN_VALUE);
        mMaxValueCount = attrs.getAttributeIntValue(PREFERENCE_NS, ATTR_MAX_COUNT_VALUE, DEFAULT_MAX_VALUE);
        mDefaultValueCount = attrs.getAttributeIntValue(ANDROID_NS, ATTR_COUNT_DEFAULT_VALUE, DEFAULT_CURRENT_VALUE);

        // The key is the position as text; onDialogClosed matches it to the format of that
        // bit count.
        setKey(String.valueOf(position));
    }

    /**
     * Returns the committed start bit, not the unsaved position of the open seek bar.
     */
    public int getCurrentProgressStart() {
        return mCurrentValueStart;
    }

    @Override
    public CharSequence getSummary() {
        return getSummaryText();
    }

    /**
     * Built from committed values only; setters and OK call notifyChanged so the list shows the
     * new text.
     */
    private String getSummaryText() {
        return "Start bit: " + mCurrentValueStart + " Bit count: " + mCurrentValueCount + " Delimiter: " + mDelimiter;
    }

    @Override
    public void onBindDialogView(View view) {
        charList = new ArrayList<>();
        for (int i = 32; i <= 126; i++) {
            final String c = Character.toString((char) i);
            charList.add(c);
        }

        tvCurrentKey = (TextView) view.findViewById(R.id.tvCurrentKey);
        tvCurrentKey.setText(mDelimiter);
        spKey = (Spinner) view.findViewById(R.id.spKey);
        btnNONE = (Button) view.findViewById(R.id.btnNONE);

        btnNONE.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SdmHandler.gLogger.putt("CustomFACCharDialogPreference onClick NONE\n");
                tvCurrentKey.setText("NONE");
                // Empty rather than a character, so the summary and saved format carry no
                // delimiter while the label reads NONE.
                mDelimiter = "";
            }
        });

        adapterForRelease = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, charList);
        adapterForRelease.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); // The drop down view
        spKey.setAdapter(adapterForRelease);
        int spinnerPosition = adapterForRelease.getPosition(mDelimiter);
        // An absent delimiter, such as the empty one after NONE, would otherwise be replaced by
        // the space at position 0 when the spinner reports its first selection.
        mSkipInitialSelection = spinnerPosition < 0;
        if (spinnerPosition >= 0) {
            spKey.setSelection(spinnerPosition, true);
        }
        spKey.setOnItemSelectedListener(listener);
    }

    /**
     * An unset start value is replaced by the XML default (15 unless given); a start bit of 0
     * that was set is kept.
     */
    @Override
    protected View onCreateDialogView() {
        if (!mStartValueSet) {
            mCurrentValueStart = mDefaultValueStart;
            mStartValueSet = true;
        }
        // Seeds the working copies so a bar the user never touches still commits its current value
        // on OK.
        mCurrentValueStartIn = mCurrentValueStart;

        // 0 means never set, since the count range starts at 1 unless the XML says otherwise.
        if (mCurrentValueCount == 0) {
            mCurrentValueCount = mDefaultValueCount;
        }
        mCurrentValueCountIn = mCurrentValueCount;

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.fac_profile_pref, null);

        seek_bar_start_bit = (SeekBar) view.findViewById(R.id.seek_bar_start_bit);
        // Bars start at 0, so values are shifted by the minimum: with range 0 to 30 the max is 30
        // and a start of 15 sits at progress 15.
        seek_bar_start_bit.setMax(mMaxValueStart - mMinValueStart);
        seek_bar_start_bit.setProgress(mCurrentValueStart - mMinValueStart);
        seek_bar_start_bit.setOnSeekBarChangeListener(this);

        seek_bar_bit_count = (SeekBar) view.findViewById(R.id.seek_bar_bit_count);
        // With range 1 to 30 the max is 29 and a count of 15 sits at progress 14;
        // onProgressChanged adds the minimum back.
        seek_bar_bit_count.setMax(mMaxValueCount - mMinValueCount);
        seek_bar_bit_count.setProgress(mCurrentValueCount - mMinValueCount);
        seek_bar_bit_count.setOnSeekBarChangeListener(this);

        mValueTextStart = (TextView) view.findViewById(R.id.stBit);
        mValueTextStart.setText("Start bit: " + Integer.toString(mCurrentValueStart));

        mValueTextCount = (TextView) view.findViewById(R.id.stCount);
        mValueTextCount.setText("Bit count: " + Integer.toString(mCurrentValueCount));

        return view;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // Cancel resets the *In working copy to the committed values, so edits made with the
        // seek bars are discarded.
        if (!positiveResult) {
            mCurrentValueStartIn = mCurrentValueStart;
            mCurrentValueCountIn = mCurrentValueCount;
            return;
        }
        if (positiveResult) {
            mCurrentValueStart = mCurrentValueStartIn;
            mCurrentValueCount = mCurrentValueCountIn;

            notifyChanged();

            // The engine reloads before editing and saves the format whose bit-format text is
            // the key's, with the new start, count and delimiter.
            FacProfileEngine fac = FacProfileEngine.getInstance(context);
            fac.load();
            ArrayList<FacBaseFormat> formats = fac.profileInfo.getFormats();
            if (formats != null && formats.size() > 0) {
                for (FacBaseFormat item : formats) {
                    String str = item.getBitFormatFromType(item.getBitFormat());
                    // parseInt relies on the numeric key set in the constructor; every format
                    // whose bit-format text matches is updated, and the profile is saved after
                    // each one.
                    if (str.equals(item.getBitFormatFromType(Integer.parseInt(getKey())))) {
                        item.setBitCount(mCurrentValueCount);
                        item.setStart_bit(mCurrentValueStart);
                        item.setDelimiter(mDelimiter);
                        fac.saveProfile();
                    }
                }
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Both bars share this listener and are told apart by view id.
        if (seekBar.getId() == R.id.seek_bar_start_bit) {
            mCurrentValueStartIn = progress + mMinValueStart;
            mValueTextStart.setText("Start bit: " + Integer.toString(mCurrentValueStartIn));
        } else if (seekBar.getId() == R.id.seek_bar_bit_count) {
            // Progress 14 with minimum 1 gives a count of 15; only the working copy and its label
            // change here.
            mCurrentValueCountIn = progress + mMinValueCount;
            mValueTextCount.setText("Bit count: " + Integer.toString(mCurrentValueCountIn));
        }

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Marks the start as set, so opening the dialog keeps this value, even 0, instead of the XML
     * default.
     */
    public void setmCurrentValueStart(int begin) {
        mCurrentValueStart = begin;
        mStartValueSet = true;
        notifyChanged();
    }

    /**
     * A count of 0 is replaced by the XML default when the dialog next opens.
     */
    public void setmCurrentValueCount(int count) {
        mCurrentValueCount = count;
        notifyChanged();
    }

    /**
     * New bounds apply the next time the dialog view is created, where the bar's max and progress
     * are computed.
     */
    public void setmMaxValueStart(int mMaxValueStart) {
        this.mMaxValueStart = mMaxValueStart;
    }

    public void setmMinValueStart(int mMinValueStart) {
        this.mMinValueStart = mMinValueStart;
    }

    public void setDelimiter(String delimiter) {
        mDelimiter = delimiter;
        notifyChanged();
    }

    AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
            SdmHandler.gLogger.putt("CustomFACCharDialogPreference spinner onItemSelected\n");
            // Consumes the single callback flagged in onBindDialogView, leaving the delimiter
            // unchanged.
            if (mSkipInitialSelection) {
                mSkipInitialSelection = false;
                return;
            }
            // The position indexes charList directly because the adapter was built from it.
            mDelimiter = charList.get(position);
            updateCurrentChar();
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }
    };

    void updateCurrentChar() {
        tvCurrentKey.setText(mDelimiter);
    }

}
