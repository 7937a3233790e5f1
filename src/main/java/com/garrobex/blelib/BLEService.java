package com.garrobex.blelib;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import androidx.core.app.NotificationCompat;

import com.garrobex.loggerlib.Logger;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Owns the library's GATT connections (BLEConnection) and runs their commands one at a time
 * through BLEQueueHandler.
 *
 * Two kinds of clients bind it with the same intent. LIBHandler casts the binder to BLEBinder and
 * calls IncomingProc directly; the service answers it through BleServiceCmdHandlerInterface, each
 * message stamped with the client id ("id") it was given. NotifController wraps the binder in a
 * Messenger and is answered through replyTo. Both send the same codes: 1 register, 2 unregister,
 * 3 connect, 4 disconnect, 6 notify, 7 read, 8 write string, 9 write bytes, 11 stop service,
 * 12 auto-reconnect, 13 write delay (bundle keys DeviceAddress, Service, Characteristic, data,
 * bEnable, autoReconnect, disableTxNotification, WriteTimeout).
 *
 * To LIBHandler go 1 and 2 (registered / unregistered), 11 (service stopping), 114 (connection
 * state), 103 (GATT error), 112 (connection failed), 106 and 111 (services discovered and their
 * characteristics), 107 (read), 108 (notified data), 109 (characteristic written), 110 (CCCD
 * written), 113 (a command that could not be sent) and 115 (the connected devices). Messenger
 * clients get 1, 2, 11 and the connection states as 3. While devices are connected a notification
 * lists them and opens NotifController.
 */
public class BLEService extends Service implements BLEConnection.iBLEConnection {
    /**
     * Static and shared: BLEDevicesScanner logs through it too, and setLogger swaps it for every
     * user.
     */
    public static Logger gLogger = new Logger();
    /**
     * LOG_MORE adds a log line for every GATT callback in OnBLEData.
     */
    public static int iLogMode = LIBHandler.LOG_ON;

    /**
     * One fixed ID, so each update replaces the single notification and cancel removes it.
     */
    private static final int NOTIFICATION_ID = 4068;
    private static final String CHANNEL_ID = "blelib_devices";

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Commands from Messenger clients run on the main thread.
     */
    private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper(), msg -> {
        IncomingProc(msg);
        return true;
    }));
    private final BLEBinder mBinder = new BLEBinder();
    /**
     * Holds only Messenger clients; LIBHandler is the single mDeviceHandler.
     */
    private final ArrayList<Messenger> mClients = new ArrayList<>();
    private final BLEConnectionList mConnList = new BLEConnectionList();
    private final BLEQueueHandler mQueueHandler = new BLEQueueHandler(mConnList);
    private BleServiceCmdHandlerInterface mDeviceHandler;
    /**
     * Stamped as id on every message to LIBHandler.
     */
    private long mClientID;

    public class BLEBinder extends Binder {
        BLEService getService() {
            return BLEService.this;
        }

        /**
         * NotifController wraps this binder in a Messenger, which asks it for IMessenger: it gets
         * the service's Messenger, so its messages reach IncomingProc too.
         */
        @Override
        public IInterface queryLocalInterface(String descriptor) {
            return mMessenger.getBinder().queryLocalInterface(descriptor);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same binder, whichever kind of client binds.
        return mBinder;
    }

    @Override
    public void onDestroy() {
        releaseResource();
        super.onDestroy();
    }

    public void SetDeviceHandlerInterface(BleServiceCmdHandlerInterface handler, long id) {
        gLogger.putt("BLEService:SetDeviceHandlerInterface. id=%d\n", id);
        mDeviceHandler = handler;
        // A later call replaces the handler, so only one LIBHandler client hears the service at a
        // time.
        mClientID = id;
    }

    public void setLogger(Logger logger) {
        gLogger = logger;
        iLogMode = LIBHandler.iLogMode;
    }

    /**
     * The client's scan filter setting (LIBHandler.seScanFilter); the scan itself runs in the
     * client's BLEDevicesScanner, so the service only logs it.
     */
    public void setDevScannerParams(boolean bScanFilter) {
        gLogger.putt("BLEService:setDevScannerParams. ScanFilter=%B\n", bScanFilter);
    }

    /**
     * Closes every connection (its clients hear state 0), empties the queue and drops the
     * LIBHandler client and the notification.
     */
    public void releaseResource() {
        gLogger.putt("BLEService:releaseResource. Connections: %d\n", mConnList.size());
        for (BLEConnection connection : mConnList) {
            // The device's queue is emptied before disconnecting so nothing more is sent to it.
            mQueueHandler.clearQueue(connection.getDeviceId());
            connection.disconnect();
        }
        mConnList.clear();
        // From here on nothing reaches LIBHandler, which is why stop (11) tells it first.
        mDeviceHandler = null;
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }

    /**
     * Commands from LIBHandler (replyTo null) and from Messenger clients; queued commands are
     * started at once when the queue is idle.
     */
    public void IncomingProc(Message msg) {
        Bundle data = msg.getData();
        String addr = data.getString("DeviceAddress");
        gLogger.putt("BLEService:IncomingProc. Msg=%d [%s]\n", msg.what, addr);
        // Null for an address without a connection yet, or when DeviceAddress is missing.
        BLEConnection connection = mConnList.getConnection(addr);
        switch (msg.what) {
            case 1:    // register client
                // LIBHandler registers without replyTo; it is answered through Reply but never
                // listed.
                if (msg.replyTo != null)
                    mClients.add(msg.replyTo);
                Reply(msg.replyTo, 1);
                break;
            case 2:    // unregister client
                // With a null replyTo nothing is removed, as null is never added.
                mClients.remove(msg.replyTo);
                Reply(msg.replyTo, 2);
                break;
            case 3:    // connect
                boolean autoReconnect = data.getBoolean("autoReconnect");
                // One connection per address. A later connect reuses it and passes its
                // autoReconnect only in the command.
                if (connection == null) {
                    BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
                    mConnList.add(new BLEConnection(manager.getAdapter().getRemoteDevice(addr), this, this, autoReconnect));
                }
                mQueueHandler.addCommand(addr, BLEcmdType.CONNECT, autoReconnect);
                break;
            case 4:    // disconnect: what is still queued for the device is dropped
                // Emptied first so the disconnect does not wait behind commands still queued.
                mQueueHandler.clearQueue(addr);
                String txUuid = ConstBleLib.TruConnDev.CHARACTERISTIC_TRUCONNECT_PER_TX_UUID;
                // Turning TX notification off is queued ahead of the disconnect, and only when the
                // connection has that characteristic.
                if (data.getBoolean("disableTxNotification") && connection != null && connection.findCharacteristic(txUuid) != null)
                    mQueueHandler.addCommand(addr, BLEcmdType.NOTIFY, txUuid, false);
                mQueueHandler.addCommand(addr, BLEcmdType.DISCONNECT);
                break;
            case 6:    // notify on/off
                mQueueHandler.addCommand(addr, BLEcmdType.NOTIFY, data.getString("Service"), data.getString("Characteristic"), data.getBoolean("bEnable"));
                break;
            case 7:    // read
                mQueueHandler.addCommand(addr, BLEcmdType.READ, data.getString("Service"), data.getString("Characteristic"));
                break;
            case 8:    // write a string
                mQueueHandler.addCommand(addr, BLEcmdType.WRITE_STRING, data.getString("Service"), data.getString("Characteristic"), data.getString("data"));
                break;
            case 9:    // write bytes
                mQueueHandler.addCommand(addr, BLEcmdType.WRITE_BYTES, data.getString("Service"), data.getString("Characteristic"), ByteBuffer.wrap(data.getByteArray("data")));
                break;
            case 11:   // stop the service
                SendToDeviceHandler(11, new Bundle());
                SendToMessengers(11, new Bundle());
                releaseResource();
                stopSelf();
                // Returns instead of triggering: the queue is empty and the service is stopping.
                return;
            case 12:   // auto-reconnect on/off
                if (connection != null)
                    connection.setAutoReconnect(data.getBoolean("autoReconnect"));
                break;
            case 13:   // minimum gap between writes ("all" = every device)
                mQueueHandler.setWriteTimeout(addr, data.getLong("WriteTimeout"));
                break;
        }
        // Every other code, register included, tries to start the next command.
        TriggerQueue();
    }

    /**
     * Sends queued commands until one is under way (status 0) or waits for the write gap (-1). A
     * command that could not be sent is reported (113) once it is given up: a failed string write
     * stays queued while BLEQueueHandler retries it.
     */
    private void TriggerQueue() {
        BLECommand cmd;
        while ((cmd = mQueueHandler.triggerNextCommand()) != null && cmd.getStatus() != 0 && cmd.getStatus() != -1) {
            // mRetryCount is a static field of BLEQueueHandler, shared by all devices.
            if (BLEQueueHandler.mRetryCount == 0)
                SendResultOfCommand(cmd);
        }
    }

    /**
     * The command under way has ended (answered, failed or timed out): the next one is started.
     * Posted, as GATT callbacks come on other threads and some come from inside a send.
     */
    private void CommandDone() {
        // Posted to the main thread, where the Messenger commands run too.
        mHandler.post(() -> {
            mQueueHandler.setCommandInProgress(false);
            TriggerQueue();
        });
    }

    private void SendResultOfCommand(BLECommand cmd) {
        Bundle bundle = new Bundle();
        bundle.putString("address", cmd.getAddr());
        // The enum ordinal: reordering BLEcmdType changes the numbers LIBHandler gets.
        bundle.putInt("cmd_type", cmd.getType().ordinal());
        bundle.putInt("status", cmd.getStatus());
        bundle.putString("error_message", cmd.getErrorMessage());
        bundle.putString("service", cmd.getService());
        bundle.putString("characteristic", cmd.getCharacteristic());
        bundle.putString("data_str", cmd.getStringData());
        bundle.putBoolean("data_bool", cmd.getBoolean());
        if (cmd.getBinaryData() != null)
            bundle.putByteArray("data_bytes", cmd.getBinaryData().array());
        SendToDeviceHandler(113, bundle);
    }

    @Override
    public void OnBleConnectionStatus(String address, String name, int status) {
        gLogger.putt("BLEService:OnBleConnectionStatus [%s] %s: %s\n", address, name, ConstBleLib.getStateString(status));
        Bundle bundle = MakeBundle(address, status, name, null);
        SendToDeviceHandler(114, bundle);
        SendToMessengers(3, bundle);
        // Connecting and disconnecting are passing states; only settled ones rebuild the device
        // list and the notification.
        if (status != ConstBleLib.STATE_CONNECTING && status != ConstBleLib.STATE_DISCONNECTING)
            NotifyConnectedDevices(address, status);
        // CONNECT ends when the characteristics are known; a failed or ended connection ends
        // whatever was under way.
        if (status == ConstBleLib.STATE_NONE || status == ConstBleLib.STATE_CONNECTION_FAIL || status == ConstBleLib.STATE_CONNECTION_LOST)
            CommandDone();
    }

    @Override
    public void OnBLEData(String address, String action, String info, int status, byte[] data) {
        if (iLogMode == LIBHandler.LOG_MORE)
            gLogger.putt("BLEService:OnBLEData [%s] %s status=%d\n", address, action, status);
        switch (action) {
            case "com.garrobex.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED":
                // 106 goes before 111, and CONNECT ends only after the characteristics list is
                // sent.
                SendToDeviceHandler(106, MakeBundle(address, status, info, null));
                BLEConnection connection = mConnList.getConnection(address);
                ArrayList<ServiceCharacteristic> list = new ArrayList<>();
                if (connection != null && connection.getBluetoothGatt() != null)
                    list.addAll(connection.collectServiceCharacteristics(connection.getBluetoothGatt()));
                Bundle bundle = MakeBundle(address, status, info, null);
                bundle.putSerializable("CharacteristicsList", list);
                SendToDeviceHandler(111, bundle);
                CommandDone();
                break;
            case "com.garrobex.bluetooth.le.ACTION_DATA_AVAILABLE_READ":
                SendToDeviceHandler(107, MakeBundle(address, status, info, data));
                CommandDone();
                break;
            case "com.garrobex.bluetooth.le.ACTION_DATA_AVAILABLE_CHANGED":
                // Notified data answers no command, so the queue is not moved on.
                SendToDeviceHandler(108, MakeBundle(address, status, info, data));
                break;
            case "com.garrobex.bluetooth.le.ACTION_GATT_CHARACTERISTIC_WRITE":
                SendToDeviceHandler(109, MakeBundle(address, status, info, data));
                CommandDone();
                break;
            case "com.garrobex.le.ACTION_DATA_DESCRIPTION_WRITE":
                SendToDeviceHandler(110, MakeBundle(address, status, info, null));
                CommandDone();
                break;
            case "com.garrobex.bluetooth.le.ACTION_GATT_ERROR":
                SendToDeviceHandler(103, MakeBundle(address, status, info, null));
                // A GATT error ends the command under way.
                CommandDone();
                break;
            case "com.garrobex.bluetooth.le.ACTION_GATT_FAIL":
                // Does not end the command under way; a failed-connection state does.
                SendToDeviceHandler(112, MakeBundle(address, status, info, null));
                break;
        }
    }

    @Override
    public void OnBleOperationTimeout(String address) {
        gLogger.putt("BLEService:OnBleOperationTimeout [%s]\n", address);
        // A timed-out command is ended so the queue does not stall.
        CommandDone();
    }

    /**
     * Tells LIBHandler (115) which devices are connected after a change and keeps the notification
     * that opens NotifController with the same list.
     */
    private void NotifyConnectedDevices(String address, int status) {
        ArrayList<BLEDevice> devices = new ArrayList<>();
        ArrayList<DeviceSerializable> notifDevices = new ArrayList<>();
        for (BLEConnection connection : mConnList) {
            // Only fully connected devices are listed.
            if (connection.getState() == ConstBleLib.STATE_CONNECTED) {
                devices.add(new BLEDevice(connection.getDeviceId(), connection.getDeviceName()));
                notifDevices.add(new DeviceSerializable(connection.getDeviceId(), connection.getDeviceName()));
            }
        }
        Bundle bundle = MakeBundle(address, status, null, null);
        // The key is cound_device, in the bundle and the intent alike.
        bundle.putInt("cound_device", devices.size());
        bundle.putSerializable("devices", devices);
        SendToDeviceHandler(115, bundle);

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // With no connected device the notification is removed instead of showing zero.
        if (devices.isEmpty()) {
            manager.cancel(NOTIFICATION_ID);
            return;
        }
        // Channels exist from Android 8.0 (API 26); creating an existing one again does not
        // duplicate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.blelib_notification_channel), NotificationManager.IMPORTANCE_LOW));
        Intent intent = new Intent(this, NotifController.class)
                .putExtra("cound_device", devices.size())
                .putExtra("devices", notifDevices)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 each time: UPDATE_CURRENT puts the new device list into the existing
        // PendingIntent. Android 12 and later require a mutability flag.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setContentTitle(getString(R.string.blelib_devices_connected, devices.size()))
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build());
    }

    private Bundle MakeBundle(String address, int status, String info, byte[] data) {
        Bundle bundle = new Bundle();
        bundle.putString("address", address);
        bundle.putInt("status", status);
        bundle.putString("info", info);
        bundle.putByteArray("data", data);
        return bundle;
    }

    private void SendToDeviceHandler(int what, Bundle bundle) {
        if (mDeviceHandler == null)
            return;
        // Copied so the id does not land in the bundle shared with the Messenger clients.
        Bundle copy = new Bundle(bundle);
        copy.putLong("id", mClientID);
        Message msg = Message.obtain(null, what);
        msg.setData(copy);
        mDeviceHandler.BleCmdProcData(msg);
    }

    private void SendToMessengers(int what, Bundle bundle) {
        // Walks a copy, since a failed send removes the client from mClients.
        for (Messenger client : new ArrayList<>(mClients))
            SendToMessenger(client, what, bundle);
    }

    private void SendToMessenger(Messenger client, int what, Bundle bundle) {
        Message msg = Message.obtain(null, what);
        msg.setData(new Bundle(bundle));
        try {
            client.send(msg);
        }
        catch (RemoteException e) {
            // A client whose process is gone is dropped.
            mClients.remove(client);
        }
    }

    /**
     * Answers a register/unregister: to the Messenger that sent it, or to LIBHandler.
     */
    private void Reply(Messenger replyTo, int what) {
        // Messenger clients get the answer themselves; LIBHandler gets it through its handler.
        if (replyTo != null)
            SendToMessenger(replyTo, what, new Bundle());
        else
            SendToDeviceHandler(what, new Bundle());
    }
}
