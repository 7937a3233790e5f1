package com.garrobex.serialdevicemanager.builtinreaders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.garrobex.serialdevicemanager.devicemanager.BuiltInScannerSettings;
import com.garrobex.serialdevicemanager.devicemanager.CallbacksSender;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.utilssio.SearchableList;

import java.util.ArrayList;
import java.util.List;

/**
 * The readers built into the handheld the SDM runs on, found by its model (at most two, shown as
 * the device manager's built-in rows), and whether it carries built-in EM modules (Nomad 5, driven
 * by WelvavexEM). Scans the readers send go to the listener.
 */
public class BuiltInReaderManager {

    public interface Listener {
        void onBuiltInScan(int builtInType, byte[] data);
    }

    // built-in types by model, in the order of the trigger types offered for them
    private static final String[] MODELS = {"PDT-90P", "SG7100", "SG8108", "C5100", "ax6753_66_sh_n"};
    /**
     * Row i belongs to MODELS[i], so both arrays must keep the same length and order. For example,
     * PDT-90P gives type 5, then type 6.
     */
    private static final int[][] TYPES = {{5, 6}, {9, 10}, {11, 12}, {14, 15}, {16, 17}};

    private final Context mContext;
    private final List<BuiltInReader> mReaders = new ArrayList<>();
    private final SearchableList<BuiltInScannerSettings> mSettings = new SearchableList<>();

    private final BroadcastReceiver mReplyReceiver;

    public BuiltInReaderManager(Context context, final Listener listener) {
        mContext = context;
        for (int i = 0; i < MODELS.length; i++) {
            if (Build.MODEL.contains(MODELS[i])) {
                for (int type : TYPES[i]) {
                    // The index is the reader's position, so its preference keys end in 0 and 1 in
                    // TYPES order.
                    BuiltInReader reader = new BuiltInReader(context, mReaders.size(), type);
                    mReaders.add(reader);
                    // The list holds the reader's own settings object, so changes made by
                    // CModeCommand show in it.
                    mSettings.add(reader.settings);
                }
            }
        }
        SdmHandler.gLogger.putt("BuiltInReaderManager[%s]: %d readers\n", Build.MODEL, mReaders.size());
        mReplyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // No reader has type 0, so a reply without "type" is ignored.
                int type = intent.getIntExtra("type", 0);
                BuiltInReader reader = getReader(type);
                if (reader == null)
                    return;
                byte[] data = intent.getByteArrayExtra("data");
                if (data != null)
                    listener.onBuiltInScan(type, data);
                // Checked first so that a reply without a firmware keeps the last known value
                // rather than null.
                if (intent.hasExtra("firmware"))
                    reader.firmware = intent.getStringExtra("firmware");
                if (intent.hasExtra("temperature"))
                    reader.temperature = intent.getStringExtra("temperature");
            }
        };
        // The receiver is registered only when readers exist, and release applies the same test,
        // because unregistering a receiver that was never registered throws
        // IllegalArgumentException. The flag argument exists from API 33 on.
        if (mReaders.size() > 0) {
            // the reader service is another app: its replies come as exported broadcasts
            if (Build.VERSION.SDK_INT >= 33)
                context.registerReceiver(mReplyReceiver, new IntentFilter(BuiltInReader.ACTION_REPLY), Context.RECEIVER_EXPORTED);
            else
                context.registerReceiver(mReplyReceiver, new IntentFilter(BuiltInReader.ACTION_REPLY));
            // the saved settings go to the readers, which answer with their firmware and temperature
            for (BuiltInReader reader : mReaders)
                reader.send("settings");
            // This is sent right after the requests, before any reply, so firmware and temperature
            // can still be empty when it arrives.
            CallbacksSender.getInstance().sendLocalBroadcastMessage("com.garrobex.serialdevicemanager.MESSAGE_BUILTIN_READER_INITIALISED");
        }
    }

    public void release() {
        if (mReaders.size() > 0)
            mContext.unregisterReceiver(mReplyReceiver);
    }

    public boolean hasEMModules() {
        // Decided by the model name alone, independent of the readers found above.
        return Build.MODEL.contains("Nomad 5");
    }

    BuiltInReader getReader(int builtInType) {
        for (BuiltInReader reader : mReaders) {
            if (reader.settings.builtin_type == builtInType)
                return reader;
        }
        return null;
    }

    public SearchableList<BuiltInScannerSettings> getSettingsList() {
        return mSettings;
    }

    public int CountBuildInReaderPresent() {
        return mReaders.size();
    }

    // 0 (none) for an index without a reader: the device manager's long press asks for reader 1
    public int getBuiltInReaderType(int index) {
        // index must not be negative. The getters below also need an index below
        // CountBuildInReaderPresent.
        return index < mReaders.size() ? mReaders.get(index).settings.builtin_type : 0;
    }

    public int getPower(int index) {
        return mReaders.get(index).power;
    }

    public boolean getConstantRead(int index) {
        return mReaders.get(index).settings.constant_read_mode;
    }

    public int getTriggerScanKeyCode(int index) {
        return mReaders.get(index).triggerKeyCode;
    }

    public String getRegion(int index) {
        return mReaders.get(index).region;
    }

    public String getTemperature(int index) {
        return mReaders.get(index).temperature;
    }

    public String getFirmwareVersion(int index) {
        return mReaders.get(index).firmware;
    }

    public void CModeCommand(int index, boolean enable) {
        BuiltInReader reader = mReaders.get(index);
        // The mode is kept only in memory, so the next updateSettings reloads the saved mode.
        reader.settings.constant_read_mode = enable;
        reader.send("cmode");
    }

    public boolean scan(int builtInType) {
        BuiltInReader reader = getReader(builtInType);
        if (reader == null)
            return false;
        reader.send("scan");
        return true;
    }

    // the settings screen has saved the reader's settings: they go to the reader
    public void updateSettings(int index) {
        BuiltInReader reader = mReaders.get(index);
        // Reloaded first so that the broadcast carries the values just saved.
        reader.load();
        reader.send("settings");
    }
}
