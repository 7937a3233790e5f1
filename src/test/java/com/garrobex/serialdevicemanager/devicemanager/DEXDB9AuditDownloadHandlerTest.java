/*
 * Runs a DEX audit download over a Bluetooth SPP link through the SDM, against a DexMachineStandIn
 * scripted with byte sequences it expects from the app and the reply to each. connectMachine
 * grants the Bluetooth permissions, builds the machine, binds BluetoothService, initialises the
 * SDM with a callback that records DEX results as "STATUS ADDR TEXT", and connects. waitFor drains
 * the main looper and calls machine.poll on each round until the expected result appears. The
 * tests vary only the audit text and the CRC the machine sends with it.
 */
package com.garrobex.serialdevicemanager.devicemanager;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.garrobex.serialdevicemanager.bluetoothspp.BluetoothService;
import com.garrobex.stubs.DexMachineStandIn;
import com.garrobex.stubs.SppScannerStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DEXDB9AuditDownloadHandlerTest {
    /**
     * ASCII control bytes used in the DEX framing.
     */
    private static final byte DLE = 0x10, SOH = 0x01, STX = 0x02, ETX = 0x03, EOT = 0x04, ENQ = 0x05;
    /**
     * Audit text with CRLF line ends, sent as the payload of the STX block.
     */
    public static final String AUDIT = "DXS*1234567890*VA*V0/6*1\r\nST*001*0001\r\nID1*SN123*MODEL1\r\n"
            + "VA1*2500*10*0*0\r\nSE*4*0001\r\nDXE*1*1\r\n";
    public static final int AUDIT_CRC = 0x9B6F; // CRC-16 (ARC) of the audit and ETX
    private final List<String> events = new CopyOnWriteArrayList<>();
    private SdmHandler sdm;
    private DexMachineStandIn machine;

    // DLE start payload DLE ETX, then the CRC low byte first
    private static byte[] frame(byte start, String payload, int crc) {
        // Example: frame(SOH, "AB", 0x1234) yields 10 01 41 42 10 03 34 12.
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        f.write(DLE);
        f.write(start);
        // Writes payload.length() bytes of getBytes(), which matches only while each character
        // encodes to one byte, as with the ASCII payloads here.
        f.write(payload.getBytes(), 0, payload.length());
        f.write(DLE);
        f.write(ETX);
        f.write(crc & 0xFF);
        // For a 16-bit CRC the shift leaves the high byte; write keeps only the low 8 bits of each
        // int.
        f.write(crc >> 8);
        return f.toByteArray();
    }

    /** A DEX machine on this link whose audit block carries auditCrc. */
    public static DexMachineStandIn machine(SppScannerStandIn link, String audit, int auditCrc) {
        // After the handshake, the first DLE '0' ack gets the SOH header frame, DLE '1' gets EOT
        // ENQ, the next DLE '0' gets the STX audit block with auditCrc, and the final DLE '1' gets
        // EOT.
        return new DexMachineStandIn(link)
                .on(new byte[]{ENQ}, new byte[]{DLE, '0'})            // it answers as slave
                .on(new byte[]{DLE, ETX}, new byte[]{DLE, '1'})       // takes the app's handshake
                .on(new byte[]{EOT}, new byte[]{ENQ})                 // then is master
                .on(new byte[]{DLE, '0'}, frame(SOH, "1234567890RR01L01", 0x4DDE))
                .on(new byte[]{DLE, '1'}, new byte[]{EOT, ENQ})
                .on(new byte[]{DLE, '0'}, frame(STX, audit, auditCrc))
                .on(new byte[]{DLE, '1'}, new byte[]{EOT});
    }

    // a DEX machine whose audit block carries auditCrc, connected through the SDM
    private void connectMachine(String address, String audit, int auditCrc) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Permissions are granted before the SDM is started and the connect call runs.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        machine = machine(new SppScannerStandIn(address, "DEX-01"), audit, auditCrc);
        BluetoothService service = Robolectric.setupService(BluetoothService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothService.class), service.onBind(null));
        sdm = SdmSingleton.getInstance();
        sdm.init(app, new iSdmCallbacks() {
            @Override
            public void onConnectionStatus(String address, int status) {
            }

            @Override
            public void onReceiveData(String address, int type, int iBuiltInType, int antenna, Object data) {
            }

            @Override
            public void onDexDataResult(String address, DexStatus dexStatus, String text, byte[] bytes) {
                // Bytes take precedence over text, so a download records "DOWNLOADED ADDR " plus
                // the audit and an error records its message.
                events.add(dexStatus + " " + address + " " + (bytes != null ? new String(bytes) : text));
            }
        }, "");
        shadowOf(Looper.getMainLooper()).idle();
        // connect returns SDM_OK at once; the DEX exchange runs afterwards and is driven by
        // waitFor.
        assertEquals(SdmError.SDM_OK, sdm.connect(address, "DEX-01", 0));
    }

    private void waitFor(String event) throws Exception {
        // 2500 rounds of 10 ms allow about 25 s for the full exchange.
        for (int i = 0; i < 2500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Called every round, so the machine gets a chance to answer between looper drains.
            machine.poll();
            if (events.contains(event)) {
                return;
            }
            Thread.sleep(10);
        }
        fail("no \"" + event + "\" in " + events);
    }

    @After
    public void tearDown() {
        sdm.deinit();
    }

    @Test
    public void auditDownloadedFromADexMachineReachesTheApp() throws Exception {
        connectMachine("00:11:22:33:44:D1", AUDIT, AUDIT_CRC);
        waitFor("DOWNLOADED 00:11:22:33:44:D1 " + AUDIT);
    }

    @Test
    public void aBlockWhoseCrcHasAZeroByteIsTaken() throws Exception {
        // Changing one value gives the CRC 0x0043, whose high byte is zero, so the frame carries
        // 43 00 after DLE ETX.
        String audit = AUDIT.replace("VA1*2500", "VA1*3037"); // CRC 0x0043
        connectMachine("00:11:22:33:44:D3", audit, 0x0043);
        waitFor("DOWNLOADED 00:11:22:33:44:D3 " + audit);
    }

    @Test
    public void aBlockWithABadCrcEndsInError() throws Exception {
        // Flipping the lowest bit makes the CRC wrong; the test expects the ERROR result with code
        // 12.
        connectMachine("00:11:22:33:44:D2", AUDIT, AUDIT_CRC ^ 1);
        waitFor("ERROR 00:11:22:33:44:D2 DEX transfer failed with code: 12");
    }
}
