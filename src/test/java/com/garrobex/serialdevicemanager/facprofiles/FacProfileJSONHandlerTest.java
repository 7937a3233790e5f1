/*
 * Tests the FAC profile engine together with its JSON file: the default profile is written on
 * first load, edits and added formats survive a save and a fresh read, and an older saved file is
 * brought up to the newer API version while keeping its own values. Each test points ConstantsSdm
 * at a fresh temporary folder and clears the engine's static instance by reflection, so
 * getInstance builds an engine that works in that folder. The params helper builds the start-bit,
 * bit-count and delimiter map that createFormat takes.
 */
package com.garrobex.serialdevicemanager.facprofiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garrobex.serialdevicemanager.devicemanager.ConstantsSdm;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class FacProfileJSONHandlerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private FacProfileEngine engine;

    @Before
    public void setUp() throws Exception {
        // Set before getInstance so the engine built below works in the temporary folder.
        ConstantsSdm.setFolder(folder.getRoot().getPath());
        Field f = FacProfileEngine.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        engine = FacProfileEngine.getInstance(RuntimeEnvironment.getApplication());
    }

    private static HashMap<String, String> params(int start, int count, String delimiter) {
        HashMap<String, String> p = new HashMap<>();
        // Every value is stored as a string, so a start of 0 and a count of 8 become "0" and "8".
        p.put(FacBaseFormat.PARAM_START_BIT, String.valueOf(start));
        p.put(FacBaseFormat.PARAM_BIT_COUNT, String.valueOf(count));
        p.put(FacBaseFormat.PARAM_DELIMITER, delimiter);
        return p;
    }

    @Test
    public void theDefaultProfileIsSavedThenEditsAreWrittenAndReadBack() {
        engine.load();
        assertTrue(new File(ConstantsSdm.NF4_FAC_FORMAT_PROFILE_PATH).exists());
        // The default profile holds three formats, so the two added below land at indexes 3 and 4.
        assertEquals(3, engine.profileInfo.getFormatCount());

        FacBaseFormat f26 = engine.profileInfo.getFormat(0);
        f26.setStart_bit(1);
        f26.setBitCount(24);
        f26.setDelimiter("-");
        // formats of one digit and of three digits keep their bit count through the file
        engine.addFormat(FacBaseFormat.createFormat(8, params(0, 8, "")));
        engine.addFormat(FacBaseFormat.createFormat(128, params(16, 32, ":")));
        // Writes the edited format 0 and both new formats to the path that loadProfileFile reads
        // next.
        engine.saveProfile();

        // A fresh FacProfileInfo rather than the engine's own, so every value checked comes from
        // the file.
        FacProfileInfo read = new FacProfileInfo();
        assertTrue(FacProfileJSONHandler.loadProfileFile(read, ConstantsSdm.NF4_FAC_FORMAT_PROFILE_PATH));
        assertEquals("NF4 FAC", read.getName());
        assertEquals(5, read.getFormatCount());
        FacBaseFormat back = read.getFormat(0);
        assertEquals("26-bit", back.getName());
        assertEquals(1, back.getStart_bit());
        assertEquals(24, back.getBitCount());
        assertEquals("-", back.getDelimiter());
        // getBitFormat returns the first argument given to createFormat, here 8 and then 128.
        assertEquals(8, read.getFormat(3).getBitFormat());
        assertEquals(128, read.getFormat(4).getBitFormat());
    }

    @Test
    public void aNewerDefaultAddsItsNewFormatsToTheSavedProfile() {
        FacProfileInfo old = new FacProfileInfo();
        old.setName("NF4 FAC");
        old.setApiVersion("0");
        old.addFormat(FacBaseFormat.createFormat(26, params(2, 3, ":")));
        // An old file at API version "0" holding one 26-bit format with start bit 2.
        FacProfileJSONHandler.saveProfileFile(old, ConstantsSdm.NF4_FAC_FORMAT_PROFILE_PATH);

        engine.load();

        // Version "1" with 3 formats: the one saved format plus the two other default formats, so
        // the default 26-bit format is not added a second time.
        assertEquals("1", engine.profileInfo.getApiVersion());
        assertEquals(3, engine.profileInfo.getFormatCount());
        // the saved 26-bit format keeps its own values
        assertEquals(2, engine.profileInfo.getFormat(0).getStart_bit());
    }
}
