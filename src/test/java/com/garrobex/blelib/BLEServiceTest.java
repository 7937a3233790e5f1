/*
 * Tests BLEService by passing command Messages straight to IncomingProc, with Robolectric's shadow
 * device whose GATT connection offers one HM-10 service holding a writable, readable
 * characteristic. After each step a test idles the main looper so the service's queued work runs.
 * It then checks the characteristic's value, the messages the service handed to the handler
 * interface (collected in out), or the replies to a bound Messenger client. setUp builds a fresh
 * service, device and characteristic for every test, and the helpers at the end are shared.
 */
package com.garrobex.blelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * The command queue as BLEService runs it, with Robolectric's Bluetooth shadows as an HM-10 module.
 */
@RunWith(RobolectricTestRunner.class)
public class BLEServiceTest {
    private static final String ADDR = "00:11:22:33:44:55";
    private static final String DATA = ConstBleLib.HM10Dev.HM10_CHARACTERISTIC;

    private final List<Message> out = new ArrayList<>();
    private final BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(UUID.fromString(DATA),
            BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_READ, 0);
    private BLEService service;
    private BluetoothDevice device;

    @Before
    public void setUp() {
        service = Robolectric.setupService(BLEService.class);
        // Every message the service emits is added to out; 7 is the id the first test expects to
        // find on each of them.
        service.SetDeviceHandlerInterface(out::add, 7);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDR);
        BluetoothGattService hm10 = new BluetoothGattService(UUID.fromString(ConstBleLib.HM10Dev.HM10_SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        hm10.addCharacteristic(data);
        // The interceptor adds the HM-10 service to each GATT the device connects, so service
        // discovery finds the data characteristic.
        shadowOf(device).setGattConnectionInterceptor(gatt -> shadowOf(gatt).addDiscoverableService(hm10));
    }

    @Test
    public void commandsWaitForTheConnectionUnderWay() {
        send(3, "autoReconnect", false);
        send(8, "Characteristic", DATA, "data", "A");
        idle();
        // The connection has not been reported yet, so the queued write must not have reached the
        // characteristic.
        assertNull(data.getValue());

        shadowOf(gatt()).notifyConnection(ADDR);
        idle();
        assertEquals("A", new String(data.getValue()));
        // Checks that all emitted messages carry the single id 7 given in setUp.
        assertEquals(List.of(7L), out.stream().map(m -> m.getData().getLong("id")).distinct().collect(Collectors.toList()));
    }

    @Test
    public void failedStringWriteIsRetriedThenReportedAndTheQueueMovesOn() {
        connect();
        // From here every characteristic write on the shadow GATT returns 1, so the string write
        // fails while the read queued behind it must still run.
        shadowOf(gatt()).setWriteCharacteristicResult(1);
        send(8, "Characteristic", DATA, "data", "A");
        send(7, "Characteristic", "0000aaaa-0000-1000-8000-00805f9b34fb");
        idle();

        List<Bundle> results = out.stream().filter(m -> m.what == 113).map(Message::getData).collect(Collectors.toList());
        assertEquals(2, results.size());
        assertEquals(BLEcmdType.WRITE_STRING.ordinal(), results.get(0).getInt("cmd_type"));
        assertEquals(8, results.get(0).getInt("status"));
        assertEquals(BLEcmdType.READ.ordinal(), results.get(1).getInt("cmd_type"));
        assertEquals(10, results.get(1).getInt("status"));
        // The retry count is static, so this checks that it is back to 0 once the failure has been
        // reported.
        assertEquals(0, BLEQueueHandler.mRetryCount);
    }

    @Test
    public void writeGapHoldsTheNextWrite() {
        connect();
        Message gap = Message.obtain(null, 13);
        gap.getData().putString("DeviceAddress", "all");
        gap.getData().putLong("WriteTimeout", 100);
        // Command 13 for "all" with WriteTimeout 100 spaces the writes, so B must wait 100 ms
        // behind A.
        service.IncomingProc(gap);
        send(8, "Characteristic", DATA, "data", "A");
        send(8, "Characteristic", DATA, "data", "B");
        idle();
        assertEquals("A", new String(data.getValue()));

        // Moving the looper clock on by 100 ms lets the held second write through.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("B", new String(data.getValue()));
    }

    @Test
    public void messengerClientIsRegisteredAndToldOfConnections() throws Exception {
        List<String> replies = new ArrayList<>();
        Messenger client = new Messenger(new Handler(Looper.getMainLooper(), msg -> replies.add(msg.what + ":" + msg.getData().getInt("status"))));
        Message register = Message.obtain(null, 1);
        register.replyTo = client;
        // The register message goes through the service's binder, wrapped in a Messenger, with
        // client as replyTo.
        new Messenger(service.onBind(null)).send(register);
        idle();
        connect();
        // The registration reply comes first, then two connection replies with statuses 2 and 3,
        // in that order.
        assertEquals(List.of("1:0", "3:2", "3:3"), replies);
    }

    private void connect() {
        send(3, "autoReconnect", false);
        shadowOf(gatt()).notifyConnection(ADDR);
        idle();
    }

    private BluetoothGatt gatt() {
        // The service's first GATT is the only one these tests use.
        return shadowOf(device).getBluetoothGatts().get(0);
    }

    /** Sends command what for ADDR with the given key/value pairs. */
    private void send(int what, Object... keyValues) {
        Message msg = Message.obtain(null, what);
        Bundle bundle = msg.getData();
        bundle.putString("DeviceAddress", ADDR);
        for (int i = 0; i < keyValues.length; i += 2) {
            // Boolean values are stored as booleans and all others are cast to String; a key
            // without a value throws ArrayIndexOutOfBoundsException.
            if (keyValues[i + 1] instanceof Boolean)
                bundle.putBoolean((String) keyValues[i], (Boolean) keyValues[i + 1]);
            else
                bundle.putString((String) keyValues[i], (String) keyValues[i + 1]);
        }
        service.IncomingProc(msg);
    }

    private static void idle() {
        // Runs only the tasks that are already due; delayed tasks wait for idleFor, which
        // writeGapHoldsTheNextWrite relies on.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
