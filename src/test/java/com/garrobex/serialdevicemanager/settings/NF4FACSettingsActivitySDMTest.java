/*
 * Opens the NF4 FAC settings screen on a fresh engine, runs the wizard to add a 40-bit format, and
 * checks that the format list grows by exactly one row. The folder is set and the engine singleton
 * is cleared first, so the screen starts from the three default formats. The wizard is built from
 * the intent that the preference click started, and its result is handed to the fragment by hand
 * with request code 0x39.
 */
package com.garrobex.serialdevicemanager.settings;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.widget.EditText;

import com.garrobex.serialdevicemanager.R;
import com.garrobex.serialdevicemanager.devicemanager.ConstantsSdm;
import com.garrobex.serialdevicemanager.facprofiles.FacProfileEngine;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class NF4FACSettingsActivitySDMTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aFormatAddedByTheWizardIsListedOnceWithTheOthers() throws Exception {
        ConstantsSdm.setFolder(folder.getRoot().getPath());
        Field f = FacProfileEngine.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        NF4FACSettingsActivitySDM activity = Robolectric.buildActivity(NF4FACSettingsActivitySDM.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(
                com.garrobex.serialmagic.gears.R.id.preference_container);
        PreferenceCategory formats = (PreferenceCategory) fragment.findPreference("nf4_fac_profile");
        // One row for each of the three default formats.
        assertEquals(3, formats.getPreferenceCount());

        Preference wizardPref = fragment.findPreference("pref_nf4_fac_wizard");
        // Invoking the click listener starts the wizard just as a tap would, and
        // getNextStartedActivity then returns that intent.
        wizardPref.getOnPreferenceClickListener().onPreferenceClick(wizardPref);
        Intent wizardIntent = Shadows.shadowOf(activity).getNextStartedActivity();
        NF4FACWizardActivity wizard = Robolectric.buildActivity(NF4FACWizardActivity.class, wizardIntent).setup().get();
        ((EditText) wizard.findViewById(R.id.et_fac_format_bits)).setText("40");
        ((EditText) wizard.findViewById(R.id.et_fac_start_bit)).setText("1");
        ((EditText) wizard.findViewById(R.id.et_fac_bit_count)).setText("16");
        wizard.findViewById(R.id.btn_fac_add).performClick();
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(wizard).getResultCode());

        // The result is passed to the fragment directly, with request code 0x39 and no data, and
        // the fragment rebuilds its list from the engine.
        fragment.onActivityResult(0x39, Activity.RESULT_OK, null);
        assertEquals(4, formats.getPreferenceCount());
        // Four rows rather than five, with the new format last at index 3 and its title taken from
        // the 40 bits, so it is listed only once.
        assertEquals("FAC 40-bit", formats.getPreference(3).getTitle().toString());
    }
}
