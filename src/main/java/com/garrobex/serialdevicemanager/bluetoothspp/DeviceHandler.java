/*
 * Binds BluetoothService when constructed. Once the binder arrives, it registers itself as the
 * service's callback and sends command 100; release sends 101, detaches and unbinds. Every request
 * goes through command, which builds a Message from what and its two args, writes the target
 * address into the bundle, and calls the service's IncomingProc directly on the caller's thread.
 * Reports come back on service threads through the two interface methods and are reposted to the
 * main looper. Connection status 113 is checked there first: a connected device gets its scanner
 * settings pushed, and a lost one may be reconnected. Device details are looked up in
 * DeviceListSingleton by address.
 */
package com.garrobex.serialdevicemanager.bluetoothspp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.garrobex.scanners.ScannerHandler;
import com.garrobex.scanners.ScannerParams;
import com.garrobex.serialdevicemanager.R;
import com.garrobex.serialdevicemanager.devicemanager.CallbacksSender;
import com.garrobex.serialdevicemanager.devicemanager.DeviceListSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;

import static com.garrobex.serialdevicemanager.devicemanager.SdmHandler.gLogger;

/**
 * The SDM's side of BluetoothService: binds it, speaks its numbered commands (what, then a bundle
 * with "address") and hands what the service reports to the SDM on the main thread.
 */
public class DeviceHandler implements BtServiceCmdHandlerInterface {
    private final Context mContext;
    private final BtServiceCmdHandlerInterface mSdm;
    /**
     * Every report from the service, and the delayed reconnect, runs on this main-thread handler.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private BluetoothService mService;
    /**
     * Starts enabled, so a lost link is retried unless setAutoReConnect(false) is called.
     */
    private boolean bAutoReConnect = true;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            gLogger.putt("DeviceHandler.onServiceConnected\n");
            // A binder of any other type leaves mService null, so isReady stays false and every
            // command returns false.
            if (binder instanceof BluetoothService.BTServiceBinder) {
                mService = ((BluetoothService.BTServiceBinder) binder).getService();
                mService.SetContext(mContext);
                mService.SetDeviceHandlerInterface(DeviceHandler.this);
                // Sent only after the callback interface is set, so the service already has
                // somewhere to report its reply to 100.
                command(100, 0, 0, "", null);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            gLogger.putt("DeviceHandler.onServiceDisconnected\n");
            mService = null;
        }
    };

    public DeviceHandler(Context context, BtServiceCmdHandlerInterface sdm) {
        mContext = context;
        mSdm = sdm;
        // Binding is asynchronous: until onServiceConnected runs, isReady is false and command
        // only logs and returns false.
        context.bindService(new Intent(context, BluetoothService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    public void release() {
        if (mService != null) {
            // Command 101 goes out while the service still holds this handler as its callback; the
            // callback is detached only afterwards.
            command(101, 0, 0, "", null);
            mService.SetDeviceHandlerInterface(null);
            mService = null;
        }
        // Unbinds whether or not the connection ever completed.
        mContext.unbindService(mConnection);
    }

    public boolean isReady() {
        return mService != null;
    }

    /** Sends command what to the service; false while the service is not bound. */
    public boolean command(int what, int arg1, int arg2, String address, Bundle b) {
        // Reads mService once, so the null check and the call below use the same reference even if
        // a disconnect clears the field meanwhile.
        BluetoothService service = mService;
        if (service == null) {
            gLogger.putt("DeviceHandler.command %d [%s]: service not bound\n", what, address);
            return false;
        }
        if (b == null) {
            b = new Bundle();
        }
        // Overwrites any "address" already in the caller's bundle. waitForConnection relies on
        // this to send the literal "wait_connection" as the address.
        b.putString("address", address);
        Message msg = Message.obtain(null, what, arg1, arg2);
        msg.setData(b);
        service.IncomingProc(msg);
        return true;
    }

    public boolean connect(SioDevice dev, boolean bConnect) {
        Bundle b = new Bundle();
        // In command 102, arg1 selects connect (1) or disconnect (0).
        b.putInt("device_type", dev.getDeviceType());
        b.putInt("service_type", dev.getBleServiceType());
        b.putString("name", dev.getDeviceName());
        b.putString("ble_name", dev.getBleName());
        return command(102, bConnect ? 1 : 0, 0, dev.getDeviceAddr(), b);
    }

    /** The BlueSnap of this address takes the name of type ind, so it gets that type's driver. */
    public boolean changeBlueSnapType(String address, int ind) {
        // ind must be a valid index into bluesnap_type_sdm, or the array access throws before
        // anything is sent.
        String name = mContext.getResources().getStringArray(R.array.bluesnap_type_sdm)[ind];
        // The list entry is renamed before command 160 is sent. An unknown address still gets the
        // command, with an empty "ble_name".
        DeviceListSingleton.getInstance().updateName(address, name);
        SioDevice dev = DeviceListSingleton.getInstance().getDevice(address);
        Bundle b = new Bundle();
        b.putString("name", name);
        b.putString("ble_name", dev != null ? dev.getBleName() : "");
        return command(160, 0, 0, address, b);
    }

    public boolean sendData(String address, byte[] data) {
        Bundle b = new Bundle();
        b.putByteArray("data", data);
        return command(103, 0, 0, address, b);
    }

    // From BluetoothService, on its threads: on to the SDM on the main thread
    @Override
    public void BtCmdProcData(final Message msg) {
        // A copy is posted because the lambda runs later on the main thread, after the service has
        // its own Message back.
        final Message copy = Message.obtain(msg);
        mMainHandler.post(() -> {
            // Status 113 carries the state in arg1: the reconnect and settings logic runs before
            // the SDM sees the same message.
            if (copy.what == 113) {
                onConnectionStatus(copy.getData().getString("address"), copy.arg1);
            }
            mSdm.BtCmdProcData(copy);
        });
    }

    @Override
    public void BtCmdProcDataObj(final String strAddr, final int msg, final Object object) {
        mMainHandler.post(() -> mSdm.BtCmdProcDataObj(strAddr, msg, object));
    }

    private void onConnectionStatus(String address, int state) {
        SioDevice dev = DeviceListSingleton.getInstance().getDevice(address);
        if (dev == null) {
            return;
        }
        // State 3 (connected) closes the progress dialog and sends the full scanner settings;
        // state 4 (lost) may schedule a reconnect.
        if (state == 3) {
            CloseProgressConnBT();
            setScannerSettings(address);
        } else if (state == 4 && bAutoReConnect) {
            // the link was lost: try again once, a second later
            mMainHandler.postDelayed(() -> {
                // Checked again after the delay: if the device has left state 4 by then, nothing
                // is sent.
                if (dev.getDeviceState() == 4) connect(dev, true);
            }, 1000);
        }
    }

    public void CloseProgressConnBT() {
        CallbacksSender.getInstance().ProgressMessage("", 0, 2, "", "");
    }

    public void setAutoReConnect(boolean on) {
        bAutoReConnect = on;
    }

    public void waitForConnection(boolean bStart) {
        Bundle b = new Bundle();
        b.putBoolean("start_stop", bStart);
        command(133, 0, 0, "wait_connection", b);
    }

    public void settingsOpened(String address, boolean opened) {
        SioDevice dev = DeviceListSingleton.getInstance().getDevice(address);
        if (dev != null) {
            dev.setScannerOptionOpened(opened);
        }
    }

    public void setShowBattery(String address) {
        SioDevice dev = DeviceListSingleton.getInstance().getDevice(address);
        if (dev != null) {
            Bundle b = new Bundle();
            b.putBoolean("show_batt", dev.getScannerParams().show_batt);
            // Command 108 carries only the battery flag, unlike the full bundle that
            // setScannerSettings sends.
            command(108, 0, 0, address, b);
        }
    }

    public void writeEPC(String address, String tag) {
        Bundle b = new Bundle();
        b.putString("tag", tag);
        command(126, 0, 0, address, b);
    }

    /**
     * Copies every field of the device's ScannerParams into one bundle and sends it as command
     * 120. An unknown address sends nothing.
     */
    public void setScannerSettings(String address) {
        SioDevice dev = DeviceListSingleton.getInstance().getDevice(address);
        if (dev == null) {
            return;
        }
        ScannerParams p = dev.getScannerParams();
        Bundle b = new Bundle();
        b.putBoolean("rfid_constant_read", p.rfid_constant_read);
        b.putBoolean("rfid_rssi_post", p.rfid_rssi_post);
        b.putBoolean("show_batt", p.show_batt);
        b.putInt("rfid_scanning_time", p.rfid_scanning_time);
        b.putInt("rfid_interval_time", p.rfid_interval_time);
        b.putInt("rfid_reader_power", p.rfid_reader_power);
        b.putString("rfid_scanfob_nfc_mode", p.rfid_scanfob_nfc_mode);
        b.putString("epc_posting_format", p.epc_posting_format);
        b.putString("pc_posting_format", p.pc_posting_format);
        b.putString("crc_posting_format", p.crc_posting_format);
        b.putString("byte_order_post", p.byteOrderPost);
        b.putString("tid_posting_format", p.tid_posting_format);
        b.putString("utidu_posting_format", p.utidu_posting_format);
        b.putString("userdata_posting_format", p.userdata_posting_format);
        b.putString("write_id_format", p.write_id_format);
        b.putString("userdata_size", p.userdata_size);
        b.putString("tag_type", p.tag_type);
        b.putString("rfid_delimiter", p.rfid_delimiter);
        b.putInt("start_byte", p.iStartByte);
        b.putInt("action_byte", p.iActionByte);
        b.putBoolean("beep", p.bBeep);
        b.putBoolean("batch_mode", p.batch_mode);
        b.putBoolean("autoclear_batch", p.autoclear_batch);
        b.putBoolean("setup_time", p.setup_time);
        b.putBoolean("raw_mode", p.bRawMode);
        b.putInt("packet_by_timer", p.packet_by_timer);
        b.putBoolean("rs4_ble_mode", p.RS4BLEMode);
        b.putInt("auto_off_time", p.auto_off_time);
        b.putString("rs4_pacs_credential_format", p.RS4PACSCredentialFormat);
        b.putInt("fixed_number_digits", p.fixed_number_digits);
        b.putInt("antennas", p.antennas);
        b.putInt("watch_dog_timer", p.watch_dog_timer);
        b.putInt("bleServiceType", p.bleServiceType);
        b.putInt("id_bit_count", p.id_bit_count);
        b.putBoolean("nf4_fac_post", p.nf4_fac_post);
        b.putBoolean("bGroup", p.bGroup);
        b.putString("scanner_working_mode", p.scanner_working_mode);
        b.putInt("need_to_read_ble_name", p.iNeed_to_read_ble_name);
        b.putBoolean("id_bit_count_side", p.id_bit_count_side);
        b.putBoolean("show_tech_info", p.show_tech_info);
        b.putBoolean("keyboard_mode", p.keyboard_mode);
        b.putInt("nf4_search_tag_delay", p.nf4_search_tag_delay);
        command(120, 0, 0, address, b);
        // an RFID reader then searches for tags with these settings (StartRfidSearchTag reads its keys from the same bundle)
        if (ScannerHandler.isRfidScanner(dev.getDeviceName(), dev.getDeviceType() == 2, dev.getBleServiceType())) {
            // The same bundle is reused, and it already holds "address" from the first command, so
            // 104 sees identical keys.
            command(104, 0, 0, address, b);
        }
    }

    public void setConstantRead(String address, boolean on, boolean beep) {
        Bundle b = new Bundle();
        b.putBoolean("beep", beep);
        // The on/off flag travels in arg2 and arg1 stays 0, unlike connect, which uses arg1.
        command(145, 0, on ? 1 : 0, address, b);
    }

    public void setIsIgnoreScanMode(String address, boolean isIgnore) {
        Bundle b = new Bundle();
        b.putBoolean("isIgnore", isIgnore);
        command(216, 0, 0, address, b);
    }

    public void lockTag(String address, String payload) {
        Bundle b = new Bundle();
        b.putString("payload", payload);
        command(149, 0, 0, address, b);
    }

    public void writeUserData(String address, int offset, String tag, String userData) {
        Bundle b = new Bundle();
        b.putString("tag", tag);
        b.putString("user_data", userData);
        b.putInt("offset", offset);
        // The offset goes in the bundle with the tag and data, not in the message args.
        command(128, 0, 0, address, b);
    }

    public void writeNDEF(String address, int offset, String id, byte[] ndefData) {
        Bundle b = new Bundle();
        b.putByteArray("ndef_data", ndefData);
        b.putString("id", id);
        b.putInt("offset", offset);
        // The NDEF bytes, tag id and start block all go in one bundle for command 151.
        command(151, 0, 0, address, b);
    }

    public void writeNDX(String address, String ndx) {
        Bundle b = new Bundle();
        b.putString("ndx", ndx);
        command(208, 0, 0, address, b);
    }
}
