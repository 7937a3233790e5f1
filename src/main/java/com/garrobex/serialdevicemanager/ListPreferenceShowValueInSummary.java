package com.garrobex.serialdevicemanager;

import android.content.Context;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * Set Summary value to selected list value
 * with support multi line options
 */
public class ListPreferenceShowValueInSummary extends ListPreference {

    private final static String TAG = ListPreferenceShowValueInSummary.class.getName();

    public ListPreferenceShowValueInSummary(Context context) {
        super(context);
        init();
    }

    public ListPreferenceShowValueInSummary(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        this.setOnPreferenceChangeListener(
            new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Returns true so the new value is saved; the value is stored only after the
                    // listener returns, so the summary takes the entry of the new value.
                    preference.setSummary(getEntries()[findIndexOfValue((String) newValue)]);
                    return true;
                }
            });
    }

    public CharSequence getTitle() {
        CharSequence title = super.getTitle();
        return title;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // Multi-line titles: the stock title view is single line.
        TextView tv = (TextView) view.findViewById(android.R.id.title);
        if (tv != null) tv.setSingleLine(false);
    }

}
