/*
 * Checks that the start-bit and bit-count dialog writes the values picked on its bars into the
 * stored profile. The profile engine's singleton is cleared through reflection, so each
 * getInstance builds a new engine that reads the profile from the temporary folder. A second pass
 * adds a 6-bit format and checks that saving it leaves the 26-bit format alone.
 */
package com.garrobex.serialdevicemanager;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.View;
import android.widget.SeekBar;

import com.garrobex.serialdevicemanager.devicemanager.ConstantsSdm;
import com.garrobex.serialdevicemanager.facprofiles.FacBaseFormat;
import com.garrobex.serialdevicemanager.facprofiles.FacProfileEngine;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class FacBitStartAndCountBarPreferenceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void okSavesTheBarsValuesIntoTheFormatTheChipReads() throws Exception {
        // Profiles are stored in the rule's folder, which JUnit deletes after the test.
        ConstantsSdm.setFolder(folder.getRoot().getPath());
        Field f = FacProfileEngine.class.getDeclaredField("instance");
        f.setAccessible(true);
        // A null instance makes the next getInstance create a new engine instead of reusing one
        // left by another test.
        f.set(null, null);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Xml.asAttributeSet(activity.getResources().getXml(R.xml.fac_start_bit_bit_count_attr));
        // The last argument picks the bit format this dialog edits, here 35.
        FacBitStartAndCountBarPreference pref = new FacBitStartAndCountBarPreference(activity, attrs, 35);
        pref.setmCurrentValueStart(7);
        pref.setmCurrentValueCount(12);
        pref.setDelimiter(":");

        // the bars count from their minimum: start bit 0.., bit count 1..
        View view = pref.onCreateDialogView();
        ((SeekBar) view.findViewById(R.id.seek_bar_start_bit)).setProgress(9);
        ((SeekBar) view.findViewById(R.id.seek_bar_bit_count)).setProgress(19);
        // True takes the positive-button path, which saves what the bars show.
        pref.onDialogClosed(true);

        // read as the NF4 chip reads it
        f.set(null, null);
        // The engine was cleared again, so this one holds the profile as it was written to disk,
        // not as it was kept in memory.
        FacProfileEngine engine = FacProfileEngine.getInstance(activity);
        engine.load();
        for (FacBaseFormat format : engine.profileInfo.getFormats()) {
            if (format.getBitFormat() == 35) {
                // Start bar progress 9 gives start bit 9, and count bar progress 19 gives bit
                // count 19 + 1 = 20.
                assertEquals(9, format.getStart_bit());
                assertEquals(20, format.getBitCount());
            } else if (format.getBitFormat() == 26) {
                assertEquals(7, format.getStart_bit());
            }
        }
        assertEquals("Start bit: 9 Bit count: 20 Delimiter: :", pref.getSummary().toString());

        // a 6-bit format: its number is part of "26-bit", whose values stay
        HashMap<String, String> params = new HashMap<>();
        params.put(FacBaseFormat.PARAM_START_BIT, "1");
        params.put(FacBaseFormat.PARAM_BIT_COUNT, "4");
        params.put(FacBaseFormat.PARAM_DELIMITER, ":");
        // The 6-bit format is added and written to disk before its dialog saves into it.
        engine.addFormat(FacBaseFormat.createFormat(6, params));
        engine.saveProfile();
        attrs = Xml.asAttributeSet(activity.getResources().getXml(R.xml.fac_start_bit_bit_count_attr));
        FacBitStartAndCountBarPreference pref6 = new FacBitStartAndCountBarPreference(activity, attrs, 6);
        pref6.setmCurrentValueStart(1);
        pref6.setmCurrentValueCount(4);
        pref6.setDelimiter(":");
        ((SeekBar) pref6.onCreateDialogView().findViewById(R.id.seek_bar_start_bit)).setProgress(2);
        pref6.onDialogClosed(true);
        engine.load();
        for (FacBaseFormat format : engine.profileInfo.getFormats()) {
            if (format.getBitFormat() == 6) {
                // Start bar progress 2 gives start bit 2, while 26-bit keeps 7, so the save
                // changed only the format numbered exactly 6.
                assertEquals(2, format.getStart_bit());
            } else if (format.getBitFormat() == 26) {
                assertEquals(7, format.getStart_bit());
            }
        }
    }
}
