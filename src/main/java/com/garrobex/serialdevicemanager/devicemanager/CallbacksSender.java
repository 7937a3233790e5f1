package com.garrobex.serialdevicemanager.devicemanager;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Sends the SDM's events to the host app and to the SDM screens as local broadcasts
 * ("com.garrobex.serialdevicemanager.MESSAGE_*" for the host, "...action.*" for the screens).
 */
public class CallbacksSender {
    static final String PKG = "com.garrobex.serialdevicemanager.";
    static final String EXTRA_ADDRESS = PKG + "EXTRA_ADDRESS";
    static final String EXTRA_STATE = PKG + "EXTRA_STATE";
    static final String EXTRA_MESSAGE = PKG + "EXTRA_MESSAGE";
    static final String EXTRA_VALUE = PKG + "EXTRA_VALUE";
    static final String EXTRA_ID = PKG + "EXTRA_ID";
    static final String EXTRA_TYPE = PKG + "EXTRA_TYPE";
    static final String EXTRA_TITLE = PKG + "EXTRA_TITLE";
    static final String EXTRA_NAME = PKG + "EXTRA_NAME";
    static final String EXTRA_REASON = PKG + "EXTRA_REASON";
    static final String EXTRA_RESULT = PKG + "EXTRA_RESULT";
    static final String EXTRA_DATA = PKG + "EXTRA_DATA";

    private static final CallbacksSender instance = new CallbacksSender();
    private Context mContext;
    private boolean bInitReported;
    /** Address of a device-list change held back until the init has been reported, else null. */
    private String mHeldListUpdate;

    public static CallbacksSender getInstance() {
        return instance;
    }

    void setContext(Context context) {
        mContext = context;
        // A new context starts unreported, so list updates are held again until the next init
        // message.
        bInitReported = false;
        mHeldListUpdate = null;
    }

    // the host takes the SDM with this message; a device-list change held back until then follows
    // once the host has handled it (its own broadcasts run first)
    void sendInitFinished() {
        send(PKG + "MESSAGE_INIT_IS_FINISHED", null);
        bInitReported = true;
        if (mHeldListUpdate != null) {
            final String address = mHeldListUpdate;
            // The field is cleared before posting, so a second sendInitFinished does not send the
            // same update again.
            mHeldListUpdate = null;
            // This is posted to the main looper rather than sent now, so the host handles the init
            // message before the held list update reaches it.
            new Handler(Looper.getMainLooper()).post(() -> sendUpdateDeviceList(address));
        }
    }

    // builds an intent from action, address and extra name/value pairs
    void send(String action, String address, Object... extras) {
        // Before setContext, events are dropped, not queued.
        if (mContext == null) {
            return;
        }
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_ADDRESS, address);
        // Extras come as name/value pairs, and an odd trailing name is ignored. A non-Integer
        // value is cast to String, so any other type throws ClassCastException.
        for (int i = 0; i + 1 < extras.length; i += 2) {
            Object value = extras[i + 1];
            if (value instanceof Integer) {
                intent.putExtra((String) extras[i], (Integer) value);
            } else {
                intent.putExtra((String) extras[i], (String) value);
            }
        }
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    public void sendLocalBroadcastMessage(String action) {
        send(action, null);
    }

    // id: SDM screen (1 device manager, 2 device list, ...), shown 1/0
    public void onShowActivity(int id, int shown) {
        send(PKG + "MESSAGE_SHOW_ACTIVITY", null, EXTRA_ID, id, EXTRA_STATE, shown);
    }

    public void onDiscoverListActivity(String address, String name, int reason) {
        send(PKG + "MESSAGE_SELECTED_DEVICE", address, EXTRA_NAME, name, EXTRA_REASON, reason);
    }

    public void onShowDialog(String message, int durationMs) {
        send(PKG + "MESSAGE_SHOW_DIALOG", null, EXTRA_MESSAGE, message, EXTRA_VALUE, durationMs);
    }

    public void ShowProgress(String address, int id, String message, String title) {
        ProgressMessage(address, id, 0, message, title);
    }

    // id: 0 connect, 2 search, 3 wait-reconnect; type: 0 show, 1 update, 2 hide
    public void ProgressMessage(String address, int id, int type, String message, String title) {
        // Each progress event goes out twice: the "action." form for the SDM screens and the
        // "MESSAGE_" form for the host.
        send(PKG + "action.MSG_PROGRESS", address, EXTRA_ID, id, EXTRA_TYPE, type, EXTRA_MESSAGE, message, EXTRA_TITLE, title);
        send(PKG + "MESSAGE_PROGRESS", address, EXTRA_ID, id, EXTRA_TYPE, type, EXTRA_MESSAGE, message, EXTRA_TITLE, title);
    }

    public void onBuilInSettings(int builtInType) {
        send(PKG + "MESSAGE_BUILTIN_SETTINGS", null, EXTRA_TYPE, builtInType);
    }

    public void purchaseRequest(String productId) {
        send(PKG + "MESSAGE_PURCHASE_REQUEST", null, EXTRA_MESSAGE, productId);
    }

    public void sendUpdateDeviceList(String address) {
        // Before the init is reported, only the latest address is kept. Earlier held addresses are
        // overwritten.
        if (!bInitReported) {
            mHeldListUpdate = address;
            return;
        }
        send(PKG + "action.MSG_UPDATE_DEVICE_LIST", address);
        send(PKG + "MESSAGE_DEVICE_LIST_UPDATED", address);
    }

    void sendConnectionState(String address, int state) {
        send(PKG + "action.SDM_MESSAGE_CONNECTION_STATE", address, EXTRA_STATE, state);
    }
}
