/*
 * Collects a Bluetooth address, a PIN and two flags, and returns them to the calling activity. The
 * address can be typed or picked by launching DeviceListActivity with request code 1; its result
 * fills the address box and the labels. On confirm the address must have 12 characters after
 * removing colons and the PIN exactly 4; otherwise a toast is shown and the form stays open. Valid
 * values go back under the EXTRA_* keys with RESULT_OK.
 */
package com.garrobex.serialdevicemanager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.serialdevicemanager.utilssio.ToastSdm;
import com.garrobex.serialmagic.gears.MainBroadcastActivity;

public class SetupBluesnapActivity extends MainBroadcastActivity {

    /**
     * Keys under which sendResultAndFinish stores values in the result intent the caller reads.
     */
    public static String EXTRA_DEVICE_ADDRESS = "device_address";
    public static String EXTRA_DEVICE_PIN = "device_pin";

    public static String EXTRA_AUTO_CONNECT = "auto_connect";
    public static String EXTRA_AUTHEN = "authen";

    boolean autoConnect = false;
    boolean authen = false;

    String deviceAddress = "";
    String deviceName = "";
    String devicePin = "";

    Context context = null;

    private void launchDeviceList() {
        // Launch the DeviceListActivity to see devices and do scan
        Intent serverIntent = new Intent(this, DeviceListActivity.class);
        serverIntent.putExtra(DeviceListActivity.extraReason, 200);
        serverIntent.putExtra(DeviceListActivity.extraTitle, "BlueSnap Setup: Tap target");
        startActivityForResult(serverIntent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1, set in launchDeviceList, is handled; a cancelled pick leaves the
        // fields and labels unchanged.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {

                // A picked device replaces whatever address was typed in the box.
                deviceAddress = data.getExtras().getString(DeviceListActivity.extraDeviceAddress);
                deviceName = data.getExtras().getString(DeviceListActivity.extraDeviceName);

                EditText editAddress = (EditText) findViewById(R.id.editText1);
                editAddress.setText(deviceAddress);

                TextView tvNationalID = (TextView) findViewById(R.id.tvtNationalID);
                TextView tvAddress = (TextView) findViewById(R.id.textView2);

                tvNationalID.setText(getString(R.string.bluesnap_that_will_setup) + deviceName);
                tvAddress.setText(getString(R.string.bluetooth_address_for) + deviceName);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.setup_bluesnap);

        // Default result, so leaving without confirming returns RESULT_CANCELED.
        setResult(RESULT_CANCELED);

        // Kept so the click lambdas can pass the activity to the toasts.
        context = this;

        final Button button = (Button) findViewById(R.id.button2);

        button.setOnClickListener(v -> launchDeviceList());

        final CheckBox chbAutoConnect = (CheckBox) findViewById(R.id.chb_enable_filter);
        // The flags change on click and are read again from the checkboxes on confirm, so
        // they match the checkboxes shown.
        chbAutoConnect.setOnClickListener(v -> autoConnect = chbAutoConnect.isChecked());

        final CheckBox checkBox2 = (CheckBox) findViewById(R.id.checkBox2);
        checkBox2.setOnClickListener(v -> authen = checkBox2.isChecked());

        // Capture button clicks
        Button btnUpload = (Button) findViewById(R.id.button_set_filter);
        btnUpload.setOnClickListener(v -> {

            EditText editAddress = (EditText) findViewById(R.id.editText1);


            String addressText = editAddress.getText().toString();

            // The stored address keeps any colons as typed; they are stripped only for the length
            // check.
            deviceAddress = addressText;

            String deviceAddrText = deviceAddress.replace(":", ""); // simply remove ":"

            // E.g. "00:11:22:33:44:55" becomes "001122334455", 12 characters, and passes; only the
            // length is checked, not the characters.
            if (deviceAddrText.length() != 12) {
                ToastSdm.toastInfo(context, R.string.enter_correct_bluetooth_addr, Toast.LENGTH_LONG);
                return;
            }

            // input PIN.
            EditText editText2 = (EditText) findViewById(R.id.editText2);

            String sDeviceSend = editText2.getText().toString();
            // Only the length is checked, e.g. "1234" passes and "123" shows the PIN toast.
            if (sDeviceSend.length() != 4) {
                ToastSdm.toastInfo(context, R.string.enter_correct_pin, Toast.LENGTH_LONG);
                return;
            }

            devicePin = sDeviceSend;
            // Flags are read again from the checkboxes here, so the result matches what is on
            // screen.
            autoConnect = chbAutoConnect.isChecked();
            authen = checkBox2.isChecked();

            sendResultAndFinish();

        });
    }

    private void sendResultAndFinish() {
        Intent returnIntent = new Intent();

        returnIntent.putExtra(EXTRA_DEVICE_ADDRESS, deviceAddress);
        returnIntent.putExtra(EXTRA_DEVICE_PIN, devicePin);

        returnIntent.putExtra(EXTRA_AUTO_CONNECT, autoConnect);
        returnIntent.putExtra(EXTRA_AUTHEN, authen);

        setResult(RESULT_OK, returnIntent);
        finish();
    }
}
