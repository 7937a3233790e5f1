/*
 * Shows a form where the user types text, picks a format and can append CRLF; on confirm the text
 * goes back to the caller as a result extra and the screen closes. It also holds a write-EPC flow
 * driven by local broadcasts. sendCModeCommand broadcasts a mode request. The receiver, registered
 * between onResume and onPause, routes each response to onCModeResult or showWriteEpcResult. Those
 * dismiss the spinner and open dialogs that post the next step (tag write or restart of constant
 * reading) to the main looper. The text, format and CRLF choice are kept in the "SDM-prefs" shared
 * preferences, loaded in onCreate and saved on confirm and on destroy.
 */
package com.garrobex.serialdevicemanager;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garrobex.serialdevicemanager.bluetoothspp.DeviceHandler;
import com.garrobex.serialdevicemanager.devicemanager.CallbacksSender;
import com.garrobex.serialdevicemanager.devicemanager.DeviceListSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import com.garrobex.serialdevicemanager.utilssio.ToastSdm;
import com.garrobex.serialmagic.gears.MainBroadcastActivity;

public class
        SendCommandActivity extends MainBroadcastActivity implements AdapterView.OnItemSelectedListener {
    /**
     * Spinner entries: a selected position indexes this array in onItemSelected, and onCreate maps
     * the stored name back to a position.
     */
    public static final String[] formatNames = {"HEX", "ASCII", "DEC", "HEX-BINARY"};
    CheckBox addCrlfCheckBox;
    EditText tagInput;
    ProgressDialog progressDialog;
    String connectedAddress;
    private Spinner formatSpinner = null;
    String writingFormat = formatNames[0];
    /**
     * Static, so the last confirmed text is shared by every instance of this activity in the
     * process.
     */
    static String messageToSend = "";
    /**
     * Set to -1 after each tag write and increased by one per mode response, so the first response
     * after a write makes it 0.
     */
    int cModeResultCount = -1;
    /**
     * Outstanding mode request: 0 makes the next response open the write dialog, 1 makes it show a
     * toast, and -1 (nothing sent yet) only dismisses the spinner.
     */
    int waitCModeType = -1;
    String tagId = "";
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // Saving here as well as on confirm keeps the typed text when the screen is left with
        // back.
        savePreferences();
        CallbacksSender.getInstance().onShowActivity(4, 0);
    }

    /**
     * Writes into tagInput and addCrlfCheckBox, so those views must already be found; a missing
     * stored format falls back to the current field value, HEX.
     */
    public void loadPreferences() {
        SharedPreferences scanPrefs = getApplicationContext().getSharedPreferences("SDM-prefs", MODE_PRIVATE);

        writingFormat = scanPrefs.getString("writing_format", writingFormat);


        final String writeTagId = scanPrefs.getString("stored_tag_id", "");

        final boolean isMainAttachChecked = scanPrefs.getBoolean("send_cmd_last_attach_CRLF", false); // by default off.-CRLF-

        addCrlfCheckBox.setChecked(isMainAttachChecked); // write epc attach crlf

        tagInput.setText(writeTagId);
    }

    public void savePreferences() {
        SharedPreferences scanPrefs = getApplicationContext().getSharedPreferences("SDM-prefs", MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = scanPrefs.edit();

        prefsEditor.putString("writing_format", writingFormat);
        prefsEditor.putString("stored_tag_id", tagInput.getText().toString());

        prefsEditor.putBoolean("send_cmd_last_attach_CRLF", addCrlfCheckBox.isChecked());

        // commit writes synchronously, so the values are stored before finish runs in the confirm
        // handler.
        prefsEditor.commit();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The position matches formatNames because the adapter is built from that same array.
        writingFormat = formatNames[position];
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so responses open dialogs only while the
        // activity is in the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter("write_epc_cmode_cmd_response");
        intentFilter.addAction("write_epc_result");

        LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, intentFilter);
    }

    /**
     * A missing result extra reads as 0, which showWriteEpcResult treats as success.
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("write_epc_cmode_cmd_response".equals(action)) {
                String address = intent.getStringExtra("device_address");
                int result = intent.getIntExtra("cmode_result", 0);
                SdmHandler.gLogger.putt("WriteTagActivity.EVENT_WRITE_EPC_CMODE_RESPONSE[%s]: %d\n", address, result);

                onCModeResult(result);
            } else if ("write_epc_result".equals(action)) {
                String address = intent.getStringExtra("device_address");
                int result = intent.getIntExtra("writeresult", 0);
                SdmHandler.gLogger.putt("WriteTagActivity.EVENT_WRITE_EPC_RESULT[%s]: %d\n", address, result);

                showWriteEpcResult(result);
            }
        }
    };

    /**
     * The response value is not examined; only the pending waitCModeType chooses the follow-up
     * dialog or toast.
     */
    private void onCModeResult(int result) {
        cModeResultCount += 1;
        SdmHandler.gLogger.putt("WriteTagActivity.showCModeResult: iWaitCModeType:%d, iCModeResult: %d\n", waitCModeType, cModeResultCount);
        stopProgress();

        if (waitCModeType == 0) {
            showReadingStoppedDialog();
        } else if (waitCModeType == 1) {
            ToastSdm.toastInfo(this, "Constant reading started", Toast.LENGTH_LONG);
        }
    }

    private void showWriteEpcResult(int result) {
        stopProgress();
        SdmHandler.gLogger.putt("WriteTagActivity.showWriteEpcResult: %d\n", result);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // 0 means success; any other value is shown as the error code, e.g. 5 gives "Write EPC
        // failed [error: 5]".
        if (result == 0) {
            builder.setMessage("Write EPC successful, tap continue to enable read");
        } else {
            builder.setMessage(String.format("Write EPC failed [error: %d], tap continue to enable read", result));
        }

        builder.setCancelable(false);
        builder.setPositiveButton("Continue", (dialog, which) -> {
            SdmHandler.gLogger.putt("WriteTagActivity.showWriteEpcResult. Pressed: Continue\n");

            // dialog.dismiss runs before the posted task, so the result dialog is closed before
            // the mode request and new spinner appear.
            Handler handlerTimer = new Handler(Looper.getMainLooper());
            handlerTimer.post(() -> {
                // Mode 1 makes the next response show the constant-reading toast.
                sendCModeCommand(1);
                startProgress("Constant reading starting", "Waiting");
            });
            dialog.dismiss();

        });

        builder.show();
    }

    void showReadingStoppedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Reading stopped, put tag in view and tap write");
        builder.setCancelable(false);
        builder.setPositiveButton("Write",
                (dialog, which) -> {
                    SdmHandler.gLogger.putt("tapWriteEPC.onClick.Write(do send write tag)\n");
                    Handler handlerTimer = new Handler(Looper.getMainLooper());
                    handlerTimer.post(() -> {
                        startProgress(getString(R.string.write_epc_options_sdm), getString(R.string.waiting_for_tag_sdm));
                        // Writes the tagId field to the device at connectedAddress and clears the
                        // response counter.
                        writeEpcTag(connectedAddress, tagId);
                    });
                    dialog.dismiss();
                });

        builder.show();
    }

    void sendCModeCommand(int type) {
        SdmHandler.gLogger.putt("WriteTagActivity.sendCmodeComd: %d\n", type);
        // Set before broadcasting so a response arriving later is matched to this request.
        waitCModeType = type;
        Intent intent = new Intent("write_epc_cmode_cmd");
        intent.putExtra("address", connectedAddress);
        intent.putExtra("cmode", type);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void stopProgress() {
        SdmHandler.gLogger.putt("WriteTagActivity.stopProgress\n");
        if (progressDialog != null && progressDialog.isShowing()) {
            SdmHandler.gLogger.putt("WriteTagActivity.stopProgress. stopped\n");
            progressDialog.dismiss();
        }
    }

    /**
     * Any visible spinner is dismissed first, so only one is on screen; the field then points to
     * the new one for stopProgress.
     */
    private void startProgress(String title, String content) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Back dismisses only the spinner; no command is withdrawn.
        progressDialog.setOnCancelListener((dialog) -> {
            progressDialog.dismiss();
        });

        progressDialog.setTitle(title);
        progressDialog.setMessage(content);

        SdmHandler.gLogger.putt("WriteTagActivity.startProgress: Title:%s Message:%s\n", title, content);
        progressDialog.show();
    }

    public void writeEpcTag(String address, String tagId) {

        DeviceHandler fmHandler = SdmSingleton.getInstance().getDeviceHandler();

        // The address must be in the device list, because the returned device is used at once.
        SioDevice scanDvc = DeviceListSingleton.getInstance().getDevice(address);

        scanDvc.setScannerOptionOpened(true); // at tap write EPC button.

        SioDeviceAccessorMain.getDevice().setTagID(scanDvc, tagId);

        SdmHandler.gLogger.putt("WriteTagActivity.WriteTagActivity.  TagID = %s\n", tagId);

        // do WRITE_EPC command.

        if (fmHandler != null) {
            // Without a handler the tag ID is still stored on the device, but no write command is
            // sent.
            fmHandler.writeEPC(address, tagId);
        }

        cModeResultCount = -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SdmHandler.gLogger.putt("SendCommandActivity\n");

        setContentView(R.layout.send_command_sdm);

        tagInput = (EditText) findViewById(R.id.editTag);

        formatSpinner = (Spinner) findViewById(R.id.spnFormat);

        addCrlfCheckBox = (CheckBox) findViewById(R.id.checkAddCRLF);

        // Get the Intent that started this activity and extract the string
        final Intent intent = getIntent();
        connectedAddress = intent.getStringExtra("connected_device_address");
        final String address = intent.getStringExtra("connected_device_name");
        final int type = intent.getIntExtra("connected_device_type", 0);

        // Runs after the views are found and before the adapter exists, so writingFormat is
        // restored first and applied by setSelection below.
        loadPreferences();

        formatSpinner.setOnItemSelectedListener(this);

        ArrayAdapter<String> adapterFormat = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, formatNames);

        adapterFormat.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        formatSpinner.setAdapter(adapterFormat);

        // Maps the restored name to its index, e.g. "DEC" gives 2, which then triggers
        // onItemSelected.
        formatSpinner.setSelection(adapterFormat.getPosition(writingFormat));

        final Button btnFM1 = (Button) findViewById(R.id.btn_write_tag);
        btnFM1.setOnClickListener(v -> {

            messageToSend = tagInput.getText().toString();

            // E.g. "AT" with the box checked becomes "AT\r\n".
            if(addCrlfCheckBox.isChecked())
                messageToSend += "\r\n";
            
            Intent i = new Intent();
            i.putExtra("com.garrobex.serialdevicemanager.bt_message_data", messageToSend);
            savePreferences();
            setResult(RESULT_OK, i);
            finish();

        });

        // Default result, so leaving with back gives RESULT_CANCELED; only the confirm button
        // replaces it with RESULT_OK.
        setResult(RESULT_CANCELED);
    }

}
