/*
 * Screen listing FAC bit-format profiles, one bit start and count preference per profile, plus a
 * button that opens the wizard activity. onCreate inflates the layout, wires the button and fills
 * the category from the profile engine. When the wizard returns with request code 0x39, the
 * category is rebuilt from the engine.
 */
package com.garrobex.serialdevicemanager.settings;

import android.content.ComponentName;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.util.AttributeSet;
import android.util.Xml;
import android.widget.Toast;

import com.garrobex.serialdevicemanager.FacBitStartAndCountBarPreference;
import com.garrobex.serialdevicemanager.R;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.facprofiles.FacBaseFormat;
import com.garrobex.serialdevicemanager.facprofiles.FacProfileEngine;
import com.garrobex.serialdevicemanager.utilssio.ToastSdm;

import java.util.ArrayList;

public class NF4FACSettingsFragmentSDM extends PreferenceFragment implements NF4PAcSettingsActivitySDM.OnBackPressedListener {
    private PreferenceCategory facProfileCategory;

    /**
     * The category is cleared first, so a reload after the wizard shows each profile once.
     */
    private void loadFacProfiles() {
        FacProfileEngine fpe = FacProfileEngine.getInstance(this.getActivity());
        // load runs on every refill, before the profile list is read.
        fpe.load();

        ArrayList<FacBaseFormat> facProfiles = fpe.profileInfo.getProfileList();
        facProfileCategory.removeAll();

        if (facProfiles != null && facProfiles.size() > 0) {
            for (FacBaseFormat fp : facProfiles) {
                // Each preference gets its own parser, and so its own attribute set, from the same
                // XML resource.
                final XmlResourceParser xmlAttrs = getResources().getXml(R.xml.fac_start_bit_bit_count_attr);
                AttributeSet attrs = Xml.asAttributeSet(xmlAttrs);

                // The bit format is passed at construction and also builds the title, so a format
                // of 26 gives "FAC 26-bit".
                FacBitStartAndCountBarPreference tempfac = new FacBitStartAndCountBarPreference(this.getActivity(), attrs, fp.getBitFormat());
                SdmHandler.gLogger.putt("SettingsFragment.initNF4FacPref %d\n", fp.getBitFormat());
                //Map profile values
                tempfac.setmCurrentValueStart(fp.getStart_bit());
                tempfac.setmCurrentValueCount(fp.getBitCount());
                tempfac.setDelimiter(fp.getDelimiter());

                SdmHandler.gLogger.putt("SettingsFragment.Start_bit %d\n", fp.getStart_bit());
                SdmHandler.gLogger.putt("SettingsFragment.BitCount %d\n", fp.getBitCount());
                SdmHandler.gLogger.putt("SettingsFragment.Delimiter %s\n", fp.getDelimiter());

                tempfac.setTitle("FAC " + fp.getBitFormat() + "-bit");

                facProfileCategory.addPreference(tempfac);
            }
        } else {
            SdmHandler.gLogger.putt("SettingsFragment.initNF4FacPref no profiles!!!\n");
        }
    }

    @Override
    public void onBackPressed() {
        getActivity().finish();
    }

    public void launchFacWizard() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        // Explicit component in this app's own package; 0x39 is the request code that
        // onActivityResult checks for.
        i.setComponent(new ComponentName(getActivity().getPackageName(), NF4FACWizardActivity.class.getName()));

        startActivityForResult(i, 0x39);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 0x39:
                // The profiles are reloaded whatever result code the wizard returns.
                loadFacProfiles();
                break;

            default://Do nothing
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.addPreferencesFromResource(R.xml.nf4_fac_profile);

        findPreference("pref_nf4_fac_wizard").setOnPreferenceClickListener(preference -> {
            launchFacWizard();
            return true;
        });

        // Must be looked up before loadFacProfiles, which clears this category and refills it.
        facProfileCategory = (PreferenceCategory) findPreference("nf4_fac_profile");

        // Load NF4 FAC profiles
        loadFacProfiles();
    }
}
