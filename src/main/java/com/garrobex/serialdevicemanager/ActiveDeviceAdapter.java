/*
 * Fills a list of SioDevice rows for an Activity and turns row gestures into calls on a
 * DeviceManagerInterface. getView inflates a row or reuses one, caching its child views in a
 * ViewHolder tag, registers fresh listeners, then writes the device at that position into the
 * views. Each listener looks the device up again by the address text shown in the row at click
 * time, so it acts on whatever device the recycled row currently shows. setDeviceManager must be
 * called before any row is clicked, because every handler calls deviceManager without a null
 * check. Device states 2 and 3 count as active for the connect icon and toggle and for the
 * disconnect before removal.
 */
package com.garrobex.serialdevicemanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.bluetoothlib.BluetoothThread;
import com.garrobex.loggerlib.Logger;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import com.garrobex.serialdevicemanager.llrp.LLRP_TYPE;
import com.garrobex.serialdevicemanager.utilssio.SearchableList;

public class ActiveDeviceAdapter extends ArrayAdapter<SioDevice> {


    /**
     * This is the same list the ArrayAdapter was built with; click handlers search it by address,
     * while getView indexes it by position.
     */
    SearchableList<SioDevice> devices;
    Activity activity;
    DeviceManagerInterface deviceManager = null;

    /**
     * Caches a row's child views so a reused row skips the findViewById lookups; it is stored as
     * the row view's tag.
     */
    static class ViewHolder {
        TextView idText;
        TextView nameText;
        TextView bleText;
        TextView addressText;
        TextView statusText;

        TextView bleTypeText;
        TextView serialText;

        ImageView settingsButton;
        ImageView connectButton;
    }


    public ActiveDeviceAdapter(Activity activity, SearchableList<SioDevice> devices) {
        super(activity, R.layout.device_manager_list_sdm, devices);
        SdmSingleton.getInstance();
        Logger gLogger = SdmHandler.gLogger;
        this.activity = activity;
        this.devices = devices;
    }

    public void setDeviceManager(DeviceManagerInterface dmInterface){
        deviceManager = dmInterface;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        // convertView is a row returned earlier that is now being reused; when it is null, a new
        // row is inflated and its ViewHolder attached.
        View rowView = convertView;
        final int pos = position;

        if (rowView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            ViewHolder viewHolder = new ViewHolder();
            rowView = inflater.inflate(R.layout.device_manager_field_sdm, null);
            viewHolder.idText = rowView.findViewById(R.id.txtId);
            viewHolder.nameText = rowView.findViewById(R.id.txtName);
            viewHolder.bleText = rowView.findViewById(R.id.device_namger_ble);
            viewHolder.addressText = rowView.findViewById(R.id.txtAddr);
            viewHolder.statusText = rowView.findViewById(R.id.txtStatus);
            viewHolder.bleTypeText = rowView.findViewById(R.id.ble_type_name);
            viewHolder.serialText = rowView.findViewById(R.id.device_sn);
            viewHolder.settingsButton = rowView.findViewById(R.id.btnSettings);
            viewHolder.connectButton = rowView.findViewById(R.id.btnConnectDisconnect);
            rowView.setTag(viewHolder);
        }

        final ViewHolder rowHolder = (ViewHolder)rowView.getTag();

        // OnLongClick listener for removing items from devices
        rowView.setOnLongClickListener( view -> {
            String addr = rowHolder.addressText.getText().toString();
            // Null-checked like the connect and status handlers; a row whose address does not
            // resolve to a device opens no dialog.
            SioDevice device = devices.get(addr);
            if (device == null) return true;
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            LayoutInflater inflater = LayoutInflater.from(activity);
            View view_dialog = inflater.inflate(R.layout.remove_device, null);
            builder.setView(view_dialog);
            CheckBox cbRemoveFromDB = view_dialog.findViewById(R.id.chb_remove_from_db);
            cbRemoveFromDB.setText("Also remove from device database");
            cbRemoveFromDB.setChecked(true);

            builder.setTitle(R.string.remove_from_active_list_sdm);
            String msg = String.format("Remove this device\n%s[%s] ?", device.getDeviceName(), addr);
            builder.setMessage(msg);

            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                boolean DeleteFromDB = cbRemoveFromDB.isChecked();
                SdmHandler.gLogger.putt("DeviceAdapter. %s = %B  RemoveFromDB=%B\n", msg, true, DeleteFromDB);
                int deviceState = device.getDeviceState();
                // Worked case: in state 3 or 2, setConnected(addr, 0) is sent first and
                // removeDevice runs after 200 ms; in any other state removal runs after 1 ms.
                int delay = 1; // Delete immediately if devices is already disconnected
                if(deviceState == 3 ||
                        deviceState == 2) {
                    // Disconnect first.
                    deviceManager.setConnected(device.getDeviceAddr(), 0);
                    delay = 200;
                }
                // Removal is posted to the main looper, so it runs on the UI thread after this
                // dialog callback has returned.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.postDelayed(() -> {
                        SdmHandler.gLogger.putt("DeviceAdapter.postDelayed[200].deleteDevice \n");
                        deviceManager.removeDevice(device.getDeviceAddr(), DeleteFromDB);
                    }, delay
                );

            });
            builder.setNegativeButton(android.R.string.no,
                    (dialog, which) -> SdmHandler.gLogger.putt("DeviceAdapter. %s = %B\n", msg, false));
            builder.show();
            // Returning true consumes the long click.
            return true;
        });

        rowView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {

                String addr = rowHolder.addressText.getText().toString();
                SioDevice device = devices.get(addr);

                if (device != null) deviceManager.selectDevice(device.getDeviceAddr());

            }
        });


        rowHolder.connectButton.setOnClickListener(view -> {

            String addr = rowHolder.addressText.getText().toString();
            SioDevice device = devices.get(addr);
            if(device != null) {
                int deviceState = device.getDeviceState();
                int connect_mode = 1; // Connect
                // Disconnect if connected or connecting
                if(deviceState == 3 ||
                        deviceState == 2) connect_mode = 0;
                // Example: a device in state 3 sends setConnected(addr, 0), and one in state 0
                // sends setConnected(addr, 1).
                deviceManager.setConnected(device.getDeviceAddr(), connect_mode);
            }
        });


        rowHolder.settingsButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                String address = rowHolder.addressText.getText().toString();
                if(address != null) {
                    deviceManager.openSettings(address);
                }
            }
        });

        rowHolder.statusText.setOnClickListener(view -> {
            String addr = rowHolder.addressText.getText().toString();
            SioDevice device = devices.get(addr);
            if(device != null) {
                int deviceState = device.getDeviceState();
                // Only state 3 disconnects from a status tap; in state 2 a tap here does nothing,
                // unlike the connect button.
                if (deviceState == 3) {
                    deviceManager.disconnectDevice(device.getDeviceAddr());
                }
            }
        });


        // Display data comes from the position index, while the handlers above resolve the device
        // by the address text.
        SioDevice device = devices.get(position);
        String name = device.getDeviceName();
        String addr = device.getDeviceAddr();

        int state = device.getDeviceState();
        String status = BluetoothThread.stateToString(state);
        device.getBleName();

        String serial = device.getDeviceSN();

        int batt_level = device.getLastBattLevel();
        // Values above 100 are capped; negative values are kept and later suppress the percentage.
        if(batt_level > 100) batt_level = 100;

        boolean twoIponas =  device.getDeviceGroup();

        // These are reset before the type branches because a recycled row may still carry another
        // device's text or bold style.
        rowHolder.bleTypeText.setText("");
        rowHolder.bleTypeText.setTypeface(null, Typeface.NORMAL);

        // Type codes: 2 shows BLE, 4 the usb_sdm string with the BLE name in the type field, 1
        // spp_sdm, 11 hid_sdm and 5 llrp_sdm; any other code blanks both fields.
        if(device.getDeviceType() == 2) rowHolder.bleText.setText("BLE");
        else if(device.getDeviceType() == 4) {
            rowHolder.bleText.setText(activity.getString(R.string.usb_sdm));
            rowHolder.bleTypeText.setText(device.getBleName());
        } else if(device.getDeviceType() == 1) {
            rowHolder.bleText.setText(activity.getString(R.string.spp_sdm));
        } else if(device.getDeviceType() == 11) {
            rowHolder.bleText.setText(activity.getString(R.string.hid_sdm));
        } else if(device.getDeviceType() == 5) {

            rowHolder.bleText.setText(activity.getString(R.string.llrp_sdm));
            // non-plain LLRP readers show their llrpType as serial and the Octane type in the [BLE type] field
            if(device.getLlrpReaderParams().llrpType != LLRP_TYPE.LLRP){
                serial = device.getLlrpReaderParams().llrpType.toString();
                rowHolder.bleTypeText.setText(device.getLlrpReaderParams().octaneLlrpType.toString());
            }
            else rowHolder.bleTypeText.setText("");

        } else {
            rowHolder.bleText.setText("");
            rowHolder.bleTypeText.setText("");
        }

        // The group flag overrides any type text set above with a green bold T.
        if(twoIponas){
            rowHolder.bleTypeText.setText("T");
            rowHolder.bleTypeText.setTextColor(Color.GREEN);
            rowHolder.bleTypeText.setTypeface(null, Typeface.BOLD);
        }

        // This uses the same 2-or-3 test as the connect handler, so the icon matches the action a
        // tap will take.
        if(state == 3 || state == 2)
            rowHolder.connectButton.setImageResource(R.drawable.ic_menu_disconnect_vector);
        else
            rowHolder.connectButton.setImageResource(R.drawable.ic_menu_connect_vector);



        // Row numbers are 1-based, so position 0 shows 1.
        rowHolder.idText.setText(String.valueOf(pos+1));

        if(name != null){

            rowHolder.nameText.setText(name);
        }else{
            rowHolder.nameText.setText(activity.getResources().getString(R.string.name_not_detected_sdm));
        }

        if(addr != null){
            // The handlers read this text back as the lookup key, so it has to hold the exact
            // device address.
            rowHolder.addressText.setText(addr);

            rowHolder.addressText.setTextColor(activity.getResources().getColor(R.color.day_black_night_white));

        }else{
            rowHolder.addressText.setText(activity.getResources().getString(R.string.address_not_detected_sdm));
        }

        if(serial != null){
            rowHolder.serialText.setText(serial);
        }else{
            rowHolder.serialText.setText("");
        }

        if(status != null){
            // Example: state 3 with battery 120 is capped to 100 and shows the status plus 100%;
            // battery 18 shows 18% in red; battery -1 shows the status alone.
            if( state == 3 && batt_level >=0){
                if(batt_level > 100) batt_level = 100;
                status += String.format(" %d%%", batt_level);
                if(batt_level < 25) rowHolder.statusText.setTextColor(Color.RED);

            }else{
                rowHolder.statusText.setTextColor(activity.getResources().getColor(R.color.day_black_night_white));
            }
            rowHolder.statusText.setText(status);
        }else{
            rowHolder.statusText.setText(activity.getResources().getString(R.string.status_not_detected_sdm));
        }



        return rowView;
    }





    /**
     * The host supplies these callbacks through setDeviceManager; each receives the device
     * address, and the calls above pass setConnected mode 1 to connect and 0 to disconnect.
     */
    public interface DeviceManagerInterface{

        void openSettings(String addr);
        void setConnected(String addr, int connect_mode);
        void selectDevice(String addr);
        void removeDevice(String addr, boolean remove_from_db);
        void disconnectDevice(String addr);

    }

}
