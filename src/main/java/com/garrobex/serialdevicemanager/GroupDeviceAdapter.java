/*
 * Fills a list row for each SioDevice so the user can add devices to or remove them from a group.
 * Each row shows a number, name, address, type, serial number, status and battery, coloured by
 * connection state and by whether its address is connectedAddress. Tapping the row or its checkbox
 * finds the device by the address shown in the row, changes its group flag and reports the change
 * to the DeviceGroupInterface listener. Devices are found by position when the row is drawn and by
 * address when it is clicked.
 */
package com.garrobex.serialdevicemanager;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.garrobex.bluetoothlib.BluetoothThread;
import com.garrobex.loggerlib.Logger;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import com.garrobex.serialdevicemanager.llrp.LLRP_TYPE;
import com.garrobex.serialdevicemanager.utilssio.SearchableList;

public class GroupDeviceAdapter extends ArrayAdapter<SioDevice> {
    Activity activity;
    SearchableList<SioDevice> devices;
    /**
     * The row whose address equals this one is drawn green; it must not be null, since getView
     * calls equals on it.
     */
    String connectedAddress = "";
    /**
     * Must be set with setDeviceGroupListener before any row is clicked, because both click
     * handlers call it directly.
     */
    DeviceGroupInterface listener = null;

    public GroupDeviceAdapter(Activity context, SearchableList<SioDevice> devices, String connectedAddress) {
        super(context, R.layout.device_group_list_sdm, devices);
        SdmSingleton.getInstance();
        Logger gLogger = SdmHandler.gLogger;
        this.activity = context;
        this.devices = devices;
        this.connectedAddress = connectedAddress;
    }

    /**
     * Kept in the row's tag so recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView nameView;
        TextView addressView;
        TextView statusView;
        TextView typeView;
        TextView bleTypeNameView;
        TextView serialNumberView;
        TextView idView;
        CheckBox groupCheckBox;
    }

    public interface DeviceGroupInterface{
        void onDeviceGroupChanged(String address, boolean value);
    }

    public void setDeviceGroupListener(DeviceGroupInterface l){
        listener = l;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup params) {
        // Rows are inflated here from device_group_field_sdm, so the layout passed to super is not
        // used for them.
        View rowView = convertView;
        final ViewHolder clickHolder;

        if (rowView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            ViewHolder viewHolder = new ViewHolder();

            rowView = inflater.inflate(R.layout.device_group_field_sdm, null);
            viewHolder.idView = (TextView) rowView.findViewById(R.id.txtId);
            viewHolder.nameView = (TextView) rowView.findViewById(R.id.txtName);
            viewHolder.typeView = (TextView) rowView.findViewById(R.id.device_namger_ble);
            viewHolder.addressView = (TextView) rowView.findViewById(R.id.txtAddr);
            viewHolder.statusView = (TextView) rowView.findViewById(R.id.txtStatus);
            viewHolder.bleTypeNameView = (TextView)rowView.findViewById(R.id.ble_type_name); 
            viewHolder.serialNumberView = (TextView) rowView.findViewById(R.id.device_sn);
            viewHolder.groupCheckBox = (CheckBox) rowView.findViewById(R.id.cbEnableGroup);

            rowView.setTag(viewHolder);
            clickHolder = viewHolder;
        } else {
            clickHolder = (ViewHolder) rowView.getTag();
        }


        // The device is found by the address text shown at click time, so a recycled row acts on
        // the device it currently displays; a row click flips the flag and moves the checkbox to
        // match.
        final class ItemClickAdapter implements View.OnClickListener {
            int location;
            ItemClickAdapter(int l) {
                location = l;
            }
            public void onClick(View v) {
                String addr = clickHolder.addressView.getText().toString();
                SioDevice disabledDevice = devices.get(addr);
                if (disabledDevice == null) return;
                boolean devGroup = disabledDevice.getDeviceGroup();
                devGroup = !devGroup;
                disabledDevice.setDeviceGroup(devGroup);
                clickHolder.groupCheckBox.setChecked(devGroup);
                listener.onDeviceGroupChanged(addr, devGroup);
            }
        }

        // Listeners are attached again on every call so a recycled row refers to its current
        // holder and device.
        rowView.setOnClickListener(new ItemClickAdapter(position));

        // The checkbox has already toggled itself when this runs, so its new state becomes the
        // group flag.
        clickHolder.groupCheckBox.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                String addr = clickHolder.addressView.getText().toString();
                SioDevice disabledDevice = devices.get(addr);
                if (disabledDevice == null) return;
                boolean checkBoxState = ((CheckBox)v).isChecked();
                disabledDevice.setDeviceGroup(checkBoxState);
                listener.onDeviceGroupChanged(addr, checkBoxState);
            }
        });

        SioDevice device = devices.get(position);
        final String deviceName = device.getDeviceName();
        final String deviceAddr = device.getDeviceAddr();
        final int deviceState = device.getDeviceState();
        String  scannedStatus = BluetoothThread.stateToString(deviceState);
        final String bleTypeName = device.getBleName();
        String serialNumber = device.getDeviceSN();
        int deviceStateBattery = device.getLastBattLevel();
        boolean devGroup = device.getDeviceGroup();
        // Levels above 100 are clamped; a negative level means no percentage is shown later.
        if(deviceStateBattery > 100){
            deviceStateBattery = 100;
        }

        clickHolder.groupCheckBox.setChecked(devGroup);
        // Cleared first because a recycled row may still show a previous device's T or USB name.
        clickHolder.bleTypeNameView.setText("");
        clickHolder.bleTypeNameView.setTypeface(null, Typeface.NORMAL);
        // Type codes pick the label: 2 is BLE, 4 uses usb_sdm and shows the device name, 1
        // spp_sdm, 11 hid_sdm and 5 llrp_sdm; any other code leaves the label empty.
        if (device.getDeviceType() == 2) {
            clickHolder.typeView.setText("BLE");
        } else if (device.getDeviceType() == 4) {
            clickHolder.typeView.setText(activity.getString(R.string.usb_sdm));
            clickHolder.bleTypeNameView.setText(device.getBleName());
        } else if (device.getDeviceType() == 1) {
            clickHolder.typeView.setText(activity.getString(R.string.spp_sdm));
        } else if (device.getDeviceType() == 11) {
            clickHolder.typeView.setText(activity.getString(R.string.hid_sdm));
        } else if (device.getDeviceType() == 5) {
            clickHolder.typeView.setText(activity.getString(R.string.llrp_sdm));
            // For LLRP readers of a type other than LLRP, the serial-number field shows the type's
            // name instead.
            if(device.getLlrpReaderParams().llrpType != LLRP_TYPE.LLRP){
                serialNumber = device.getLlrpReaderParams().llrpType.name();
            }
        } else {
            clickHolder.typeView.setText("");
        }

        // Grouped devices get a bold green T, which overwrites any USB name set above.
        if(devGroup) {
            clickHolder.bleTypeNameView.setText("T");
            clickHolder.bleTypeNameView.setTextColor(Color.GREEN);
            clickHolder.bleTypeNameView.setTypeface(null, Typeface.BOLD);
        }

        // 3 is the connected state
        if (deviceState != 3) {
            // The name colour set here is overwritten by the address check below; only the type
            // stays grey.
            clickHolder.nameView.setTextColor(Color.GRAY);
            clickHolder.typeView.setTextColor(Color.GRAY);
        }
        clickHolder.idView.setText(String.valueOf(position + 1));
        if (deviceName != null) {
            clickHolder.nameView.setText(deviceName);
        } else {
            clickHolder.nameView.setText(activity.getResources().getString(R.string.name_not_detected_sdm));
        }

        if (deviceAddr != null) {
            clickHolder.addressView.setText(deviceAddr);
        } else {
            clickHolder.addressView.setText(activity.getResources().getString(R.string.address_not_detected_sdm));
        }

        // A null device address never equals connectedAddress, so such rows stay grey.
        if (this.connectedAddress.equals(deviceAddr)) {
            clickHolder.addressView.setTextColor(Color.GREEN);
            clickHolder.nameView.setTextColor(Color.GREEN);
        } else {
            clickHolder.addressView.setTextColor(Color.GRAY);
            clickHolder.nameView.setTextColor(Color.GRAY);
        }

        if (serialNumber != null) {
            clickHolder.serialNumberView.setText(serialNumber);
        } else {
            clickHolder.serialNumberView.setText("");
        }


        if (scannedStatus != null) {
            // A battery level is appended only for connected devices with a known level: state 3
            // and level 20 give the status text plus " 20%", shown in red because 20 is below 25.
            if (deviceState == 3 && deviceStateBattery >= 0) {
                if (deviceStateBattery > 100) {
                    deviceStateBattery = 100;
                }
                scannedStatus = scannedStatus + String.format(" %d%%", deviceStateBattery);
                if (deviceStateBattery < 25) {
                    clickHolder.statusView.setTextColor(Color.RED);
                }

            }
            clickHolder.statusView.setText(scannedStatus);
        } else {
            clickHolder.statusView.setText(activity.getResources().getString(R.string.status_not_detected_sdm));
        }

        return rowView;

    }
}
