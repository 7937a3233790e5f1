package com.garrobex.serialmagic.gears;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.widget.Toast;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.android.material.navigation.NavigationView;
import com.garrobex.loggerlib.Logger;
import com.garrobex.serialdevicemanager.devicemanager.SdmError;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import com.garrobex.serialdevicemanager.devicemanager.iSdmHandler;
import com.garrobex.serialmagic.gears.utils.ToastApp;
import java.util.Timer;
import java.util.UUID;

public class SerialMagicGears extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener, KeyEventInterceptService.AccessibilityServiceCallbacks,
                CheckPermissions.iCheckPermission, MoveFiles.iMoveFiles  {

    public static SerialMagicGears m_SMG = null;
    SerialMagicGearsApp app;

    Logger gLogger;

    public iSdmHandler sdmHandler = null;

    UUID m_UUID = UUID.randomUUID();

    Boolean m_bRfidConstantRead;
    String strTriggerScan1;
    String strTriggerScan2;

    boolean bDataFromNFCGears = false;
    boolean isOtherAppPresent;
    int cntKeyLong = 0;

    Timer timerCustomKeyLongPress = null;
    boolean bShortPressBuiltIn = false;

    class BuiltInKeyCode {
        int bi_type = 0;
        int bi_keyCode = 0;

        BuiltInKeyCode() {}
    }

    public class KeyReceiverR1102 extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            final int keyCode = intent.getIntExtra("keyCode", 0);
            final boolean keyDown = intent.getBooleanExtra("keydown", false);
            gLogger.putt("KeyReceiverR1102: keyCode=%d keyDown=%B\n", keyCode, keyDown);
            Intent intentB = new Intent("EVENT_R1102_KEY");
            intentB.putExtra("key", keyCode);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intentB);

            switch (keyCode) {
                case KeyEvent.KEYCODE_F1: // 131
                case KeyEvent.KEYCODE_F2: // 132
                case KeyEvent.KEYCODE_F3: // 133
                case KeyEvent.KEYCODE_F4: // 134
                case KeyEvent.KEYCODE_F5: // 135
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (keyDown) {
                                if (cntKeyLong == 0) {
                                    bShortPressBuiltIn = true;
                                }
                                if (strTriggerScan1.contentEquals(triggerKeyMap_get(String.valueOf(keyCode))) ||
                                        strTriggerScan2.contentEquals(triggerKeyMap_get(String.valueOf(keyCode)))) { // is it custom trigger key?
                                    // turn on long press timer
                                    int timeMillisec = ViewConfiguration.getLongPressTimeout();
                                    boolean bTimerStarted = timerCustomKeyLongPress != null;
                                    gLogger.putt("getLongPressTimeout: %d  [cntKeyLong=%d] bTimerStarted: %B\n",
                                            timeMillisec, cntKeyLong, bTimerStarted);
                                    if (timerCustomKeyLongPress == null && // no timers started
                                            cntKeyLong == 0) { // no processed long presses
                                        cntKeyLong++;
                                        startCustomKeyLongPressTimer(keyCode);
                                    }
                                }
                            } else { // key is up
                                cntKeyLong = 0;
                                stopCustomKeyLongPressTimer();
                                onKeyUp(keyCode, null);
                            }
                        }
                    });
            }
        }
    }

    class OneShotTask implements Runnable {
        String address;

        OneShotTask(String addr) {
            address = addr;
        }

        public void run() {
            connectDisconnect(address, 1);
        }
    }

    class SMGBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String s = intent.getAction();
            Log.e("SMG", "onReceive(): " + s);
            gLogger.putt("SMG: Broadcast message: %s\n", s);
            if (s.equals("com.garrobex.serialmagic.gears.action.SCANNER_STATE_QUERY")) {
                String address = intent.getStringExtra("address");
                if (address == null) {
                    sendStatusMessage(SioDevice.getStateString(0));
                } else {
                    SioDevice dev = SerialMagicGearsApp.mService.mActiveDevices.get(address);
                    if (dev != null) {
                        sendStatusMessage(dev.getDeviceAddr(), dev.getDeviceName(), SioDevice.getStateString(dev.getDeviceState()));
                    } else {
                        sendStatusMessage(SioDevice.getStateString(0));
                    }
                }
            } else if (s.equals("com.garrobex.serialmagic.gears.action.OPEN")) {
                gLogger.putt("Broadcast message: SM_OPEN\n");
            } else if (s.equals("com.garrobex.serialmagic.gears.action.STARTRAWSESSION")) {
                String strAddress = "";
                if (intent.hasExtra("address")) {
                    strAddress = intent.getStringExtra("address");
                }
                if (strAddress == null) {
                    strAddress = "";
                }
                Log.d("SMG", "START RAW session");
                gLogger.putt("Broadcast message: SM_BCAST_STARTRAWSESSION [%s]\n", strAddress);
                SioDevice dev = SerialMagicGearsApp.mService.mActiveDevices.get(strAddress);
                if (dev != null) {
                    sdmHandler.setRawMode(strAddress, true);
                } else { // find active device
                    dev = isDeviceConnected();
                    if (dev != null) {
                        sdmHandler.setRawMode(dev.getDeviceAddr(), true);
                    }
                }
            } else if (s.equals("com.garrobex.serialmagic.gears.action.STOPRAWSESSION")) {
                String strAddress = "";
                if (intent.hasExtra("address")) {
                    strAddress = intent.getStringExtra("address");
                }
                if (strAddress == null) {
                    strAddress = "";
                }

                Log.d("SMG", "STOP RAW session");
                gLogger.putt("Broadcast message: SM_BCAST_STOPRAWSESSION [%s]", strAddress);
                SioDevice dev = SerialMagicGearsApp.mService.mActiveDevices.get(strAddress);
                if (dev != null) {
                    sdmHandler.setRawMode(strAddress, false);
                } else { // find active device
                    dev = isDeviceConnected();
                    if (dev != null) {
                        sdmHandler.setRawMode(dev.getDeviceAddr(), false);
                    }
                }
            } else if (s.equals("com.garrobex.serialmagic.gears.action.STATEQUERY")) {
                String strAppName = intent.getStringExtra("appname");
                gLogger.putt("Broadcast message: SM_BCAST_APP_STATE_QUERY from %s\n", strAppName);

                if ((strAppName != null) && strAppName.contentEquals(getResources().getString(R.string.title))) {
                    try {
                        gLogger.putt("received UUID %s\n", intent.getStringExtra("UUID"));
                        gLogger.putt("current UUID %s\n", m_UUID.toString());
                    } catch (Exception ex) {
                        gLogger.putt("SM_BCAST_APP_STATE_QUERY exception: %s\n", ex.getMessage().toString());
                    }
                } else {
                    // reply with own name + UUID
                    Intent i = new Intent("com.garrobex.serialmagic.gears.action.STATEREPLY");
                    String strRequester = "SerialMagic Gears";
                    i.putExtra("appname", strRequester);
                    i.putExtra("UUID", m_UUID.toString());
                    sendBroadcast(i);
                }
            } else if (s.equals("com.garrobex.serialmagic.gears.action.STATEREPLY")) {
                String strAppName = intent.getStringExtra("appname");
                if (strAppName != null && strAppName.contentEquals(getResources().getString(R.string.title))) {
                    String strUUID = intent.getStringExtra("UUID");
                    if (strUUID != null) {

                        UUID diffUUID = UUID.fromString(strUUID);
                        if (diffUUID.compareTo(m_UUID) != 0) {
                            gLogger.putt("Found another SMG copy with UUID: %s\n", strUUID);
                            ToastApp.toastInfo(getApplicationContext(), R.string.smg_already_running, Toast.LENGTH_LONG);
                            finish();
                        }
                    }
                } else {
                    stopOtherAppStartTimer();
                    isOtherAppPresent = true;
                    askForOtherApp(intent.getStringExtra("appname"));
                }

            } else if (s.equals("com.garrobex.serialmagic.gears.action.EXITQUERY")) {
                String strAppName = intent.getStringExtra("appname");
                gLogger.putt("Broadcast message: SM_BCAST_APP_EXIT_QUERY (%s)\n", strAppName);
                if (strAppName != null) {
                    if (!strAppName.contentEquals(getResources().getString(R.string.title))) {
                        Exit();
                    }
                }
            // scan data from NFC Gears
            } else if (s.equals("com.garrobex.nfccontact.action.SCAN") && bDataFromNFCGears) {
                String strScan = intent.getStringExtra("scan");
                gLogger.putt("received NFC scan: %s\n", strScan);
                if (sdmHandler.isScanFiltered(strScan)) {
                    gLogger.putt("data filtered\n");
                    return;
                }
                doMsgPost("", "NFC", strScan);

            } else if (s.equals("com.garrobex.serialmagic.gears.action.WAIT_CONNECTION")) {
                Log.d("SMG", "onReceive: SM_BCAST_WAIT_CONNECTION");
                gLogger.putt("SMG onReceive: SM_BCAST_WAIT_CONNECTION\n");
                startWaitConnection();
            }
            // Action: connect/disconnect a given device.
            else if (s.equals("com.garrobex.serialmagic.gears.action.CONNECT_DISCONNECT")) {
                String strAddress = intent.getStringExtra("address");
                String strName = intent.getStringExtra("name");
                String action = intent.getStringExtra("action");

                gLogger.putt(String.format("SMG onReceive: SM_CONNECT_DISCONNECT.  address:%s name:%s action:%s\n", strAddress, strName, action));
                Log.d("SMG", "action:" + action + ", address: " + strAddress + ", name: " + strName);
                if (strAddress != null && strAddress.length() > 0) {
                    if (sdmHandler != null) {
                        if ("connect".equals(action)) {
                            sdmHandler.connect(strAddress, strName, 0);
                        } else if ("disconnect".equals(action)) {
                            sdmHandler.disconnect(strAddress);
                        }
                    }
                }
            }
            else if (s.equals("com.garrobex.serialmagickeys.action.HOTKEY")) {
                int iHotKey = intent.getIntExtra("hotkey", 0);
                gLogger.putt("hotkey from SMK: %d\n", iHotKey);

                processHotKey(iHotKey);
            }
            else if (s.equals("com.garrobex.serialmagickeys.action.IME_BUILDIN_TRIGGER_KEY_CODE")) {
                int keyCode = intent.getIntExtra("com.garrobex.serialmagickeys.action.EVENT_BUILDIN_TRIGGER_KEY_CODE", -1);
                gLogger.putt("ACTION_BUILDIN_TRIGGER_KEY_CODE: %d\n", keyCode);
                if (keyCode > 0) {
                    onKeyUpLoc(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
                }
            }
            else if (s.equals("com.garrobex.serialmagic.gears.action.SENDDATA")) {
                String strAddress = "";
                if (intent.hasExtra("address")) {
                    strAddress = intent.getStringExtra("address");
                }
                if (strAddress == null) {
                    strAddress = "";
                }

                byte[] baData = intent.getByteArrayExtra("data");

                gLogger.putt("send data from application [%s]:\n", strAddress);
                gLogger.putHex(baData);

                SioDevice dev = SerialMagicGearsApp.mService.mConnectedDevices.get(strAddress);
                if (strAddress.length() > 0 && dev != null && sdmHandler != null) {
                    int iRet = sdmHandler.sendCommand(strAddress, baData);
                    if (iRet != 0) {
                        ToastApp.toastInfo(m_SMG, String.format("sendCommand error: %s", SdmError.getErrorString(iRet)), Toast.LENGTH_SHORT);
                    }
                } else {
                    sendMessage(baData);
                }

            }  else if (s.equals("com.garrobex.serialmagic.gears.action.WRITETAG")) {
                String strAddress = "";
                if (intent.hasExtra("address")) {
                    strAddress = intent.getStringExtra("address");
                }
                if (strAddress == null) {
                    strAddress = "";
                }

                String strTag = intent.getStringExtra("data");
                String strId = intent.getStringExtra("epc");

                int iOffset = intent.getIntExtra("offset", 0);

                if (strAddress == null) {
                    strAddress = "";
                }
                gLogger.putt("command SM_BCAST_WRITETAG [%s] %s\n", strAddress, strId);

                writeTag(strAddress, iOffset, strId, strTag);

            }  else if (s.equals("com.garrobex.serialmagic.gears.action.WRITEEPC")) {
                String strAddress = "";
                if (intent.hasExtra("address")) {
                    strAddress = intent.getStringExtra("address");
                }
                if (strAddress == null) {
                    strAddress = "";
                }

                String strId = intent.getStringExtra("epc");
                String strIdLog = strId;
                if (strId == null) {
                    strIdLog = "";
                }

                gLogger.putt("command SM_BCAST_WRITEEPC [%s] %s\n", strAddress, strIdLog);

                if (strId != null) {
                    writeEPC(strAddress, strId);
                }

            }  else if (s.equals("com.garrobex.serialmagic.gears.action.READTAG")) {
                String strAddress = "";
                if (intent.hasExtra("address")) {
                    strAddress = intent.getStringExtra("address");
                }
                if (strAddress == null) {
                    strAddress = "";
                }

                String strTag = intent.getStringExtra("epc");

                int iOffset = intent.getIntExtra("offset", 0);
                int iLength = intent.getIntExtra("length", 1);

                String strTagLog = strTag;
                if (strTag == null) {
                    strTagLog = "null";
                }
                gLogger.putt("command SM_BCAST_READTAG [%s] %s [offset=%d, length=%d]\n", strAddress, strTagLog, iOffset, iLength);

                if (strTag != null) {
                    readTag(strAddress, iOffset, iLength, strTag);

                } else {
                    ToastApp.toastInfo(getApplicationContext(), R.string.epc_cant_be_empty, Toast.LENGTH_LONG);
                }

            }
            else if (s.equals("com.garrobex.serialmagic.gears.action.DISCOVERING")) {
                String strCmd = intent.getStringExtra("command");
                String strCmdLog = strCmd;
                if (strCmd == null) {
                    strCmdLog = "null";
                }
                gLogger.putt("command SM_BCAST_DISCOVERING: %s\n", strCmdLog);
                discoverCmd(strCmd);
            } else if (s.equals("com.garrobex.serialmagic.gears.action.GET_SCANNER_LIST")) {
                gLogger.putt("command SM_BCAST_GET_DEVICE_LIST\n");
                sendDeviceList();

            } else if (s.equals("com.garrobex.serialmagic.gears.action.AUTORECONNECT")) {
                boolean bt_auto_reconnect = intent.getBooleanExtra("autoreconnect", false);
                String strAddress = intent.getStringExtra("address");
                if (strAddress == null) {
                    strAddress = "";
                }
                gLogger.putt("command SM_BCAST_AUTORECONNECT [%s] %B\n", strAddress, bt_auto_reconnect);

                SetupReconnect(strAddress, bt_auto_reconnect);

            } else if (s.equals("com.garrobex.serialmagic.gears.action.SETCONSTANTREAD")) {
                boolean m_bRfidConstantRead = intent.getBooleanExtra("value", false);
                String strAddress = intent.getStringExtra("address");
                if (strAddress == null) {
                    strAddress = "";
                }
                gLogger.putt("command SM_BCAST_SET_CONSTANTREAD [%s] %B\n", strAddress, m_bRfidConstantRead);

                SetupConstantRead(strAddress, m_bRfidConstantRead);
            } else if (s.equals("com.garrobex.serialmagic.gears.action.GETCONSTANTREAD")) {
                String strAddress = intent.getStringExtra("address");
                if (strAddress == null) {
                    strAddress = "";
                }
                gLogger.putt("command SM_BCAST_GET_CONSTANTREAD [%s]\n", strAddress);

                Intent i = new Intent("com.garrobex.serialmagic.gears.action.GETCONSTANTREAD_RESPONSE");

                SioDevice dev;
                if (strAddress.length() == 0) {
                    dev = isDeviceConnected();
                } else {
                    dev = SerialMagicGearsApp.mService.mActiveDevices.get(strAddress);
                }
                if (dev != null) {
                    i.putExtra("address", strAddress);
                    i.putExtra("name", dev.getDeviceName());
                    i.putExtra("value", dev.getScannerParams().rfid_constant_read);
                }
                sendBroadcast(i);

            }else  if (s.equals("com.garrobex.serialmagic.gears.action.TRIGGERSCAN")) {
                String strAddress = intent.getStringExtra("address");
                if (strAddress == null) {
                    strAddress = "";
                }
                gLogger.putt("command SM_BCAST_TRIGGERSCAN. [%s]\n", strAddress);

                // the connected device's address takes precedence
                SioDevice dev = isDeviceConnected();
                if (dev != null) {
                    strAddress = dev.getDeviceAddr();
                }
                if (strAddress != null && strAddress.length() > 0) {
                    doSendScanCommand(strAddress);
                }
            }
            else  if (s.equals("com.garrobex.serialmagic.gears.action.HIDE")) {
                gLogger.putt("command SM_BCAST_HIDE\n");
                moveTaskToBack(true);
            }
            else if (s.equals("com.garrobex.serialmagickeys.action.IME_BROADCAST_SEND_COMMAND")) {

                byte[] baData = intent.getByteArrayExtra("data");

                gLogger.putt("command SMK:\n");
                gLogger.putHex(baData);

                sendMessage(baData);
            } else if (s.equals("com.garrobex.serialmagickeys.action.LOG_CLOSED")) {
                gLogger.putt("ACTION_IME_BROADCAST_LOG_CLOSED\n");

            }
            // Other actions are not interesting
            else {
                Log.e("SMG", "Ignornig intent - not interested");
            }
        }
    }
}
