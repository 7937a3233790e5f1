/*
 * Connects a ScannerHandler for an idChamp NF4 to an NF4ReaderStandIn, which records in frames
 * each frame the handler sends and answers it with replies queued beforehand; every SendMessage
 * ends up in msgs. Each test queues replies first and then calls configure, scan or a write, and
 * afterwards checks frames and the posted messages. configure produces two frames, so
 * framesFrom(2) skips the setup and framesFrom(5) also skips the three frames of an NTAG search.
 */
package com.garrobex.scanners.nf4;

import static org.junit.Assert.assertEquals;

import android.nfc.NdefMessage;

import com.garrobex.loggerlib.Logger;
import com.garrobex.scanners.RfidScanner;
import com.garrobex.scanners.ScannerCallbacks;
import com.garrobex.scanners.ScannerHandler;
import com.garrobex.scanners.ScannerParams;
import com.garrobex.serialdevicemanager.devicemanager.ConstantsSdm;
import com.garrobex.serialdevicemanager.facprofiles.FacBaseFormat;
import com.garrobex.serialdevicemanager.facprofiles.FacProfileEngine;
import com.garrobex.stubs.NF4ReaderStandIn;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** An NF4 reader stand-in answers the TWN4 frames; the app gets what ScannerHandler posts. */
@RunWith(RobolectricTestRunner.class)
public class TWN4ChipTest {
    static final String UID = "04A1B2C3D4E5F6";
    /** SearchTag replies: an NTAG (ISO14443A with its ATQA and SAK) and a 26-bit HID Prox card, FAC 0x5A, card 4660 */
    static final String[] NTAG = {"0001803807" + UID, "00014400", "000100"};
    static final String[] PROX = {"0001491A0400B42468"};
    /** Ultralight page 3: capability container, 48 bytes of data, read and write allowed */
    static final String CC = "0001E1100600";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    final List<Object[]> msgs = new ArrayList<>();
    final NF4ReaderStandIn reader = new NF4ReaderStandIn(new ScannerCallbacks() {
        @Override
        public void SendMessage(String addr, int msg, int arg1, Object obj) {
            msgs.add(new Object[]{msg, arg1, obj});
        }

        @Override
        public void MgapPushVariable(String addr, String name, String value) {
        }
    });
    final ScannerParams sp = new ScannerParams();
    ScannerHandler sh;

    @Before
    public void setUp() {
        // Points ConstantsSdm's folder at a temporary directory, which the rule deletes after each
        // test.
        ConstantsSdm.setFolder(folder.getRoot().getPath());
        sp.epc_posting_format = sp.write_id_format = "HEX";
        sp.pc_posting_format = sp.crc_posting_format = sp.tid_posting_format = "OFF";
        sp.utidu_posting_format = sp.userdata_posting_format = "OFF";
        sp.userdata_size = "16";
        sp.rfid_delimiter = "Off";
        sp.byteOrderPost = "Big endian";
        sp.tag_type = "EPC";
        sp.rfid_scanfob_nfc_mode = "ISO15693";
        sp.scanner_working_mode = "Smart";
        sp.RS4PACSCredentialFormat = "";
        // The reader doubles as the handler's callbacks, so whatever the handler posts passes
        // through it into msgs.
        sh = new ScannerHandler("idChamp NF4", "00:11:22:33:44:55", "", reader, 1, new Logger(),
                RuntimeEnvironment.getApplication(), -1);
        // Lets the reader feed its queued replies back into this handler.
        reader.connect(sh);
    }

    /** settings to the reader: its setup job reads the firmware version and sets the tag types */
    void configure() {
        // These replies are queued before StartConfig: the firmware text hex-encoded behind 000A,
        // then the answer to setting the tag types.
        reader.reply("000A" + RfidScanner.binToHex("TWN4/B1.64".getBytes()), "00");
        sh.StartConfig(sp);
    }

    void scan(String... replies) {
        reader.reply(replies);
        sh.StartRfidSearchTag(sp);
    }

    List<Object> posted(int code) {
        List<Object> res = new ArrayList<>();
        for (Object[] m : msgs)
            if ((Integer) m[0] == code) res.add(m[2]);
        return res;
    }

    List<String> framesFrom(int i) {
        return reader.frames.subList(i, reader.frames.size());
    }

    @Test
    public void tagScanPostsItsUidThenItsNdefText() {
        sp.userdata_posting_format = "NDEF";
        configure();
        // NDEF TLV of a text record "hi" in pages 4 to 6
        scan(NTAG[0], NTAG[1], NTAG[2], CC, "00010309D101", "000105540265", "00016E6869FE");

        // Code 111 carries the firmware text from the setup reply, and code 12 carries the card's
        // UID.
        assertEquals(Arrays.asList("TWN4/B1.64", UID), Arrays.asList(posted(111).get(0), posted(12).get(0)));
        assertEquals(Arrays.asList("050010", "1204", "1205", "0C0003", "0C0004", "0C0005", "0C0006"), framesFrom(2));
        NdefMessage ndef = (NdefMessage) posted(168).get(0);
        // A text record's payload starts with a status byte and the two-letter language code "en",
        // so the text begins at offset 3.
        assertEquals("hi", new String(ndef.getRecords()[0].getPayload(), 3, 2));
    }

    @Test
    public void proxCardPostsFacFromTheFacSettingsThenPacs() {
        FacProfileEngine fac = FacProfileEngine.getInstance(RuntimeEnvironment.getApplication());
        fac.load();
        for (FacBaseFormat format : fac.profileInfo.getFormats())
            if (format.getBitFormat() == 26)
                format.setBitCount(4); // FAC: the first 4 of its 8 bits
        fac.saveProfile();
        sp.nf4_fac_post = true;
        configure();
        scan(PROX);

        // The first 4 bits of FAC 0x5A give 5, which is joined to card number 4660 by a colon.
        assertEquals(Arrays.asList("5:4660"), posted(12));
    }

    @Test
    public void writeAfiSendsTheWriteAfiCommand() {
        configure();
        reader.reply("0001");
        sh.writeAFI((byte) 0x07);

        assertEquals(Arrays.asList("0D0002270107" + "20"), framesFrom(2));
        // The last message's arg1 is 1 after the 0001 reply, whereas the failing write gets 0
        // after a 0000 reply.
        assertEquals(1, msgs.get(msgs.size() - 1)[1]);
    }

    @Test
    public void writeUserDataWritesPageByPageAfterTheCapabilityContainer() {
        configure();
        scan(NTAG);
        reader.reply(CC, "0001", "0001");
        // Each character becomes one byte, so page 4 gets 41424344 and page 5 gets CAFE, padded
        // with zeros to four bytes.
        sh.writeUserData("", "ABCD\u00CA\u00FE", 0); // the screen's HEX "41424344CAFE"

        assertEquals(Arrays.asList("0C0003", "0C010441424344", "0C0105CAFE0000"), framesFrom(5));
        // On success, code 129 carries an empty text.
        assertEquals(Arrays.asList(1, ""), Arrays.asList(msgs.get(msgs.size() - 1)[1], posted(129).get(0)));
    }

    @Test
    public void readerErrorOnAWriteFailsTheWrite() {
        configure();
        scan(NTAG);
        reader.reply(CC, "0000");
        sh.writeUserData("", "ABCDEF", 0);

        // After the 0000 reply, the second page is never sent.
        assertEquals(Arrays.asList("0C0003", "0C010441424344"), framesFrom(5));
        assertEquals(Arrays.asList(0, "Write UserData failed"), Arrays.asList(msgs.get(msgs.size() - 1)[1], posted(129).get(0)));
    }

    @Test
    public void mifareLoginThatFailsTriesTheNextDefaultKeyAfterReselectingTheCard() {
        sp.userdata_posting_format = "NDEF";
        configure();
        scan(NTAG[0], NTAG[1], "000108", // SAK 08: Mifare Classic 1K
                "0000", NTAG[0], "0001", "0001" + "00000000000000000000000000000000", // MAD block 1
                "0001", "0001" + "0309D101055402656E6869FE00000000"); // block 4

        // The first login fails, so the card is searched for again before the next key is tried.
        // Block 1 is then read, and a fresh login comes before block 4 is read.
        assertEquals(Arrays.asList("0B00FFFFFFFFFFFF0000", "050010", "0B00A0A1A2A3A4A50000", "0B0101",
                "0B00FFFFFFFFFFFF0001", "0B0104"), framesFrom(5));
        NdefMessage ndef = (NdefMessage) posted(168).get(0);
        assertEquals("hi", new String(ndef.getRecords()[0].getPayload(), 3, 2));
    }
}
