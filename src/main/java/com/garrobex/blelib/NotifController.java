/*
 * Shows the connected devices and lets the user disconnect one or stop the BLE service, talking to
 * BLEService only through Messenger messages keyed by an integer what code: 1 register, 2
 * unregister, 3 connection state update, 4 disconnect request, 11 stop service. onCreate takes the
 * initial device list from the launching intent, wraps that same list in the adapter, then binds.
 * Once bound, a register message carries this activity's Messenger as replyTo, so the service's
 * replies reach the handler, which edits the list and refreshes the adapter. onDestroy sends
 * unregister and then unbinds.
 */
package com.garrobex.blelib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

public class NotifController extends Activity {
    Button ButtonStopService;
    ListView DeviceListView;
    /**
     * Set only in onServiceConnected and cleared in onServiceDisconnected and unbindGattService;
     * bindGattService and unbindGattService both check it first.
     */
    boolean mIsBound;
    /**
     * Same list instance the adapter displays, so each add, remove or clear in the handler appears
     * on screen once notifyDataSetChanged is called.
     */
    private ArrayList<DeviceSerializable> ConnectDevices;
    private ArrayAdapter<DeviceSerializable> m_DeviceAdapter;

    // Messenger to the BLE service
    Messenger m_BLEService = null;

    /**
     * Created with the no-argument constructor on the main thread, so it runs on the main looper
     * and can touch the views and adapter directly.
     */
    public Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            Bundle bundle_data  = null;
            String input_str = "";
            String device_address = "";
            int status = 0;
            if (msg.getData()!=null)
            {
                bundle_data  = msg.getData();
                device_address = bundle_data.getString("address");
                input_str = bundle_data.getString("info");
                // Bundle.getInt returns 0 for a missing key, which equals STATE_NONE, so a what 3
                // message without a status is handled as a disconnect.
                status = bundle_data.getInt("status");
                bundle_data.getByteArray("data");
            }
            int mode = msg.what;
            switch (mode)
            {
                case 1: // register client
                    LIBHandler.gLogger.putt("NotifController: CMD_REGISTER_CLIENT\n");
                    break;
                case 2: // unregister client
                    LIBHandler.gLogger.putt("NotifController: CMD_UNREGISTER_CLIENT\n");
                    break;
                case 11: // stop service
                    LIBHandler.gLogger.putt("NotifController: CMD_STOP_SERVICE\n");

                    // The adapter must be told after every change to the list, or the ListView
                    // keeps showing stale rows.
                    ConnectDevices.clear();
                    m_DeviceAdapter.notifyDataSetChanged();
                    break;
                case 3: // connection state update
                    // Only STATE_CONNECTED and STATE_NONE change the list; for example status 3
                    // with address A adds one row built from A and the info string, while fail,
                    // connecting, lost and disconnecting updates have no effect.
                    if(status == ConstBleLib.STATE_CONNECTED)
                    {
                        ConnectDevices.add(new DeviceSerializable(device_address, input_str));
                        m_DeviceAdapter.notifyDataSetChanged();
                    }
                    else if(status == ConstBleLib.STATE_NONE)
                    {
                        LIBHandler.gLogger.putt("NotifController: MSG_ACTION_GATT_DISCONNECTED\n");
                        if(ConnectDevices != null) {
                            // Scans from the end and stops at the first match, so if an address
                            // appears twice only the later entry is removed.
                            for(int i=ConnectDevices.size()-1; i>=0; i--)
                            {
                                DeviceSerializable device =  ConnectDevices.get(i);
                                if(device.getAddress().equals(device_address))
                                {
                                    ConnectDevices.remove(device);
                                    break;
                                }
                            }
                        }

                        m_DeviceAdapter.notifyDataSetChanged();
                    }
                    break;
            }
        }
    };
    /**
     * Attached as replyTo on every outgoing message so the service can answer this activity.
     */
    Messenger mMessenger = new Messenger(handler);

    // Tracks binding to the BLE service and registers this client once connected.
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            LIBHandler.gLogger.putt("NotifController:onServiceConnected !!!!\n");
            m_BLEService = new Messenger(service);
            mIsBound = true;
            // Registration (what 1) is sent as soon as the binder arrives, through
            // SendMessToBLEservice, which adds the replyTo.
            Message msg = Message.obtain(null, 1);
            SendMessToBLEservice(msg);
        }

        public void onServiceDisconnected(ComponentName className) {
            LIBHandler.gLogger.putt("NotifController:onServiceDisconnected !!!!\n");
            // Only the flag is cleared; m_BLEService still holds the old Messenger.
            mIsBound = false;
        }
    };

    /**
     * A RemoteException from send is printed and dropped, so the caller gets no signal that the
     * message was lost.
     */
    private void SendMessToBLEservice(Message msg){
        if(msg!= null){
            msg.replyTo = mMessenger;
            try {
                m_BLEService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
    private void unbindGattService(){
        LIBHandler.gLogger.putt("NotifController:unbindBluetoothService()\n");
        // Unregister (what 2) goes out before unbindService while the Messenger is still usable;
        // both steps are skipped when not bound.
        if (mIsBound) {
            if (m_BLEService != null) {
                Message msg = Message.obtain(null, 2);
                SendMessToBLEservice(msg);
                m_BLEService = null;
            }
            unbindService(mConnection);
            mIsBound = false;
        }
    }

    void ShowDialogDisconnect(final int position){
        // The list position indexes ConnectDevices directly because the adapter was built on that
        // list.
        final String device_add = ConnectDevices.get(position).getAddress();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.disconnect_device)
                .setMessage(R.string.ask_disconnect)
                .setCancelable(false)
                .setNegativeButton(android.R.string.no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                .setPositiveButton(R.string.disconnect,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The address is captured when the dialog opens, so list changes
                                // before the user confirms do not affect it.
                                // send disconnect request to the service
                                Message msg = Message.obtain(null, 4);
                                Bundle send_data  = new Bundle();
                                // The row is not removed here; it goes only when a later what 3
                                // message reports STATE_NONE for this address.
                                send_data.putString("DeviceAddress", device_add);
                                send_data.putBoolean("disableTxNotification", false);
                                msg.setData(send_data);
                                SendMessToBLEservice(msg);
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    void ShowDialogSropService(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.stop_service)
                .setMessage(R.string.ask_stop_service)
                .setCancelable(false)
                .setNegativeButton(android.R.string.no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                .setPositiveButton(R.string.stop,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            // Only requests the stop; the list is cleared when a what 11 message
                            // reaches the handler.
                            Message msg = Message.obtain(null, 11);
                            SendMessToBLEservice(msg);
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }



    /**
     * Bind Bluetooth service.
     * @return Return true if the connection is being established
     */
    public boolean bindGattService() {
        LIBHandler.gLogger.putt("NotifController:bindgattService()\n");

        // Returns false without binding when already bound; BIND_AUTO_CREATE starts the service if
        // it is not running.
        if ( !mIsBound)
        {
            return bindService(new Intent(this, BLEService.class), mConnection, BIND_AUTO_CREATE);
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notif_controller);
        LIBHandler.gLogger.putt("NotifController: onCreate\n");

        Intent intent = getIntent();
        intent.getIntExtra("cound_device",0);
        // The launching intent must carry an ArrayList of DeviceSerializable under "devices";
        // getExtras() returns null for an intent with no extras, and this line would then throw.
        ConnectDevices  =  (ArrayList<DeviceSerializable>) intent.getExtras().getSerializable("devices");
        ButtonStopService = (Button) findViewById(R.id.button_stop_service);

        ButtonStopService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowDialogSropService();
            }
        });
        m_DeviceAdapter = new DeviceAdapter(this, ConnectDevices);
        DeviceListView = (ListView) findViewById(R.id.devices_connected);
        DeviceListView.setAdapter(m_DeviceAdapter);

        DeviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                ShowDialogDisconnect(position);
            }
        });
        // Binds last, after the list and adapter exist, since replies from the service modify
        // both.
        bindGattService();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LIBHandler.gLogger.putt("NotifController: onDestroy\n");
        // Pairs with the bind in onCreate, so the service connection lasts exactly as long as the
        // activity.
        unbindGattService();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
