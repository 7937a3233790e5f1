package com.garrobex.scanners;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garrobex.loggerlib.Logger;

import org.apache.http.util.ByteArrayBuffer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Bytes as a device sends them go into ScannerHandler; the parsed results come out. */
@RunWith(RobolectricTestRunner.class)
public class ScannerHandlerTest {
    static final String ADDR = "00:11:22:33:44:55";
    static final String EPC = "E2003411B802011526370494";

    /** Records what the drivers report, as BluetoothService.ScannerLibCallbacks receives it. */
    static class Rec implements ScannerCallbacks {
        final List<Object[]> msgs = new ArrayList<>();
        final List<String> mgap = new ArrayList<>();

        @Override
        public void SendMessage(String addr, int msg, int arg1, Object obj) {
            msgs.add(new Object[]{msg, arg1, obj});
        }

        @Override
        public void MgapPushVariable(String addr, String name, String value) {
            mgap.add(name + "=" + value);
        }

        List<Object> of(int code) {
            List<Object> res = new ArrayList<>();
            for (Object[] m : msgs)
                if ((Integer) m[0] == code) res.add(m[2]);
            return res;
        }
    }

    final Rec rec = new Rec();

    ScannerHandler handler(String name) {
        return new ScannerHandler(name, ADDR, "", rec, 1, new Logger(), RuntimeEnvironment.getApplication(), -1);
    }

    /** attaches the bytes and returns every packet parse() gives */
    static List<String> feed(ScannerHandler sh, byte[] bytes) {
        ByteArrayBuffer b = new ByteArrayBuffer(bytes.length);
        b.append(bytes, 0, bytes.length);
        sh.attach(b);
        List<String> out = new ArrayList<>();
        while (sh.parse())
            out.add(new String(sh.getDataArray().toByteArray()));
        return out;
    }

    static ScannerParams rfidParams() {
        ScannerParams sp = new ScannerParams();
        sp.epc_posting_format = "HEX";
        sp.pc_posting_format = sp.crc_posting_format = sp.tid_posting_format = "OFF";
        sp.utidu_posting_format = sp.userdata_posting_format = "OFF";
        sp.write_id_format = "HEX";
        sp.userdata_size = "16";
        sp.rfid_delimiter = "Off";
        sp.byteOrderPost = Constants.DATA_POSTING_BYTE_ORDER[0];
        sp.tag_type = Constants.TAG_TYPE_LIST[0];
        sp.rfid_scanfob_nfc_mode = Constants.SCANFOB_NFC_MODE[0];
        sp.scanner_working_mode = sp.RS4PACSCredentialFormat = "";
        return sp;
    }

    static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        return b;
    }

    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    /** CRC-16, polynomial 0x8408 (reflected), no final xor */
    static int crc16(int crc, byte[] b, int len) {
        for (int i = 0; i < len; i++) {
            crc ^= b[i] & 0xFF;
            for (int k = 0; k < 8; k++)
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0x8408 : crc >> 1;
        }
        return crc;
    }

    /** CF-RU reply: len, addr, cmd, status, data, CRC (init FFFF) low byte first */
    static byte[] cfRuFrame(int cmd, int status, byte[] data) {
        byte[] f = new byte[6 + data.length];
        f[0] = (byte) (f.length - 1);
        f[2] = (byte) cmd;
        f[3] = (byte) status;
        System.arraycopy(data, 0, f, 4, data.length);
        int crc = crc16(0xFFFF, f, f.length - 2);
        f[f.length - 2] = (byte) crc;
        f[f.length - 1] = (byte) (crc >> 8);
        return f;
    }

    /** FS900 frame: code, length of the rest, payload, CRC (init 0) high byte first */
    static byte[] fs900Frame(int code, byte[] payload) {
        byte[] f = new byte[4 + payload.length];
        f[0] = (byte) code;
        f[1] = (byte) (f.length - 2);
        System.arraycopy(payload, 0, f, 2, payload.length);
        int crc = crc16(0, f, f.length - 2);
        f[f.length - 2] = (byte) (crc >> 8);
        f[f.length - 1] = (byte) crc;
        return f;
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayBuffer b = new ByteArrayBuffer(64);
        for (byte[] p : parts) b.append(p, 0, p.length);
        return b.toByteArray();
    }

    /** CF-RU reader configured up to its inventory loop */
    ScannerHandler cfRuInInventory() {
        ScannerHandler sh = handler("RSA-0102");
        sh.StartConfig(rfidParams());
        int crc = crc16(0xFFFF, bytes(4, 0, 0x21), 3);
        assertArrayEquals(bytes(4, 0, 0x21, crc & 0xFF, crc >> 8), (byte[]) rec.of(103).get(0)); // INIT
        feed(sh, cfRuFrame(0x21, 0, new byte[0]));                 // INIT reply
        feed(sh, cfRuFrame(0x36, 0, bytes(0, 0, 0, 0, 0, 0)));     // GET WORKMODE reply -> INVENTORY sent
        return sh;
    }

    @Test
    public void plainBarcodeLinesComeOutOneByOne() {
        ScannerHandler sh = handler("Barcode Reader");
        assertEquals(List.of("0123456789\r\n"), feed(sh, "0123456789\r\nABC".getBytes()));
        assertEquals(List.of("ABCDEF\r\n", "XYZ\r\n"), feed(sh, "DEF\r\nXYZ\r\n".getBytes()));
    }

    @Test
    public void startByteDropsWhatComesBeforeIt() {
        ScannerHandler sh = handler("Barcode Reader");
        sh.StartConfig(new ScannerParams() {{ iStartByte = 0x02; iActionByte = 0x03; }});
        assertEquals(List.of("12345\u0003"), feed(sh, bytes('x', 'y', 2, '1', '2', '3', '4', '5', 3)));
    }

    @Test
    public void cfRuInventoryFramePostsEachEpc() {
        ScannerHandler sh = cfRuInInventory();
        byte[] inventory = cfRuFrame(0x01, 0x01, concat(bytes(1, 12), hex(EPC)));
        feed(sh, inventory);
        assertEquals(List.of(EPC), rec.of(12));
    }

    @Test
    public void framesWithABadCrcAreDropped() {
        ScannerHandler sh = cfRuInInventory();
        byte[] inventory = cfRuFrame(0x01, 0x01, concat(bytes(1, 12), hex(EPC)));
        inventory[inventory.length - 1] ^= 0x55;
        feed(sh, inventory);

        ScannerHandler fs = handler("FS901_0001");
        fs.StartRfidSearchTag(rfidParams());
        byte[] tag = fs900Frame(0x01, concat(bytes(0, 0), hex(EPC), new byte[10]));
        tag[tag.length - 1] ^= 0x55;
        feed(fs, concat(fs900Frame(0xC0, bytes(0)), tag));

        assertTrue(rec.of(12).isEmpty());
    }

    @Test
    public void fs900SearchPostsTheTagAndStops() {
        ScannerHandler sh = handler("FS901_0001");
        sh.StartRfidSearchTag(rfidParams());
        assertArrayEquals(fs900Frame(0xC0, bytes(1)), (byte[]) rec.of(103).get(0));
        byte[] tag = fs900Frame(0x01, concat(bytes(0, 0), hex(EPC), new byte[10]));
        feed(sh, concat(fs900Frame(0xC0, bytes(0)), tag));
        assertEquals(List.of(EPC), rec.of(12));
        assertArrayEquals(fs900Frame(0xC1, new byte[0]), (byte[]) rec.of(103).get(1));
    }

    @Test
    public void cfRu5000ActiveDataLongerThan127BytesPostsEveryTag() {
        ScannerHandler sh = handler("idChamp RU5000");
        // 'C' 'T', spare, length, address, command 0x45, status, serial number, tag count 9,
        // then per tag: length, type, antenna, EPC, RSSI; the checksum last
        ByteArrayBuffer b = new ByteArrayBuffer(160);
        b.append(bytes('C', 'T', 0, 0, 0, 0x45, 0, 1, 2, 3, 4, 5, 6, 7, 9), 0, 15);
        for (int i = 0; i < 9; i++) {
            b.append(bytes(12, 0, 1), 0, 3);
            b.append(hex(EPC), 0, 12);
            b.append(bytes(0xC0), 0, 1);
        }
        byte[] frame = concat(b.toByteArray(), new byte[1]);
        frame[3] = (byte) (frame.length - 4);
        int sum = 0;
        for (int i = 0; i < frame.length - 1; i++) sum += frame[i];
        frame[frame.length - 1] = (byte) -sum;
        feed(sh, frame);
        assertEquals(9, rec.of(12).size());
        assertEquals(EPC, rec.of(12).get(8));
    }

    /** Scanfob "$:" replies to the setup chain: get mode, read mode, power, auto-off */
    public static final String[] SCANFOB_SETUP_REPLIES = {"$:08000001\r\n", "$:06000000\r\n", "$:06000000\r\n", "$:06000000\r\n"};

    @Test
    public void scanfobUhfTagLinePostsTheEpc() {
        ScannerHandler sh = handler("Scanfob-UHF 2001");
        sh.StartConfig(rfidParams());
        for (String reply : SCANFOB_SETUP_REPLIES)
            feed(sh, reply.getBytes());
        assertTrue(sh.isConfigured());
        feed(sh, (EPC + "\r\n").getBytes());
        assertEquals(List.of(EPC), rec.of(12));
        assertEquals(List.of("EPC=" + EPC), rec.mgap);
    }

    @Test
    public void scanfobHfTagLineGivesTheUid() {
        ScannerHandler sh = handler("Scanfob-HF 2001");
        sh.StartConfig(rfidParams());
        // get mode, ISO15693, register, power, auto-off, read mode
        for (String reply : new String[]{"$:08000001\r\n", "$:08000000\r\n", "$:06000000\r\n",
                "$:06000000\r\n", "$:06000000\r\n", "$:06000000\r\n"})
            feed(sh, reply.getBytes());
        assertTrue(sh.isConfigured());
        String uid = "E004010012345678";
        assertEquals(List.of(uid + "\r\n"), feed(sh, (uid + "\r\n").getBytes()));
    }

    @Test
    public void eziWeighMeasurementGivesTheWeight() {
        ScannerHandler sh = handler("S3 Scale");
        // flags (kg), raw weight 250 little-endian, ..., byte 10 = 0 (stable)
        byte[] value = bytes(0, 250, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        byte[] notification = concat(EziWeighScalesScanner.CHARACTERISTIC_WEIGHT_SCALE_MEASURE.getBytes(), value);
        ByteArrayBuffer b = new ByteArrayBuffer(notification.length);
        b.append(notification, 0, notification.length);
        sh.attach_with_characteristic(b);
        assertTrue(sh.parse());
        assertEquals("12.50 kg", new String(sh.getDataArray().toByteArray()));
    }

    @Test
    public void chs7DecodeDataPacketGivesTheBarcode() {
        ScannerHandler sh = handler("Socket CHS 7Ci");
        // SSI decode data: length, F3, source 00, status 00, barcode type, data, checksum (2)
        byte[] packet = concat(bytes(10, 0xF3, 0, 0, 0x08), "12345".getBytes(), bytes(0xFD, 0xF4));
        assertEquals(List.of("12345"), feed(sh, packet));
    }
}
