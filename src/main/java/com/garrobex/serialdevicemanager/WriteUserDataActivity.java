/*
 * Lets the user enter data to write to a tag, choose its format (HEX or ASCII), tag type and
 * offset, and returns the formatted data and the int offset to the calling activity with
 * RESULT_OK. onCreate loads saved preferences, opens or creates the SQLite history table, wires
 * the spinners, checkbox and buttons, and fills the history spinner last because that step needs
 * those views. The write button validates the offset, records the data in history, then formats
 * it: DX1 readers (scanner type 32) get a hex string, other devices get HEX decoded to raw
 * characters or ASCII unchanged, and RS4 devices also go through block-size padding checks. The
 * paths share state through fields: selectedFormat, tagType, offset, userData and rowFormats, the
 * last kept parallel to the history adapter's entries.
 */
package com.garrobex.serialdevicemanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.garrobex.serialdevicemanager.devicemanager.ConstantsSdm;
import com.garrobex.serialmagic.gears.SQLiteHelper;
import com.garrobex.serialdevicemanager.utilssio.ToastSdm;
import com.garrobex.serialmagic.gears.MainBroadcastActivity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import static com.garrobex.scanners.Constants.DX1_TAG_TYPE;
import static com.garrobex.scanners.Constants.TAG_TYPES;
import static com.garrobex.scanners.ScannerHandler.isDeviceRS4;
import static com.garrobex.serialdevicemanager.devicemanager.SdmHandler.gLogger;
import static com.garrobex.serialdevicemanager.utilssio.StringFormatter.convertUnicodeToUTF8;

public class WriteUserDataActivity extends MainBroadcastActivity implements AdapterView.OnItemSelectedListener {
    /**
     * Order matters: index 0 is HEX and index 1 is ASCII, and the formatting, history and spinner
     * code compares against formats[0] and formats[1] rather than literals; the format spinner's
     * positions map straight onto this array.
     */
    public static final String[] formats = {"HEX", "ASCII"};
    private Spinner formatSpinner = null;
    private Spinner tagTypeSpinner = null;
    private TextView offsetLabel = null;
    String selectedFormat = formats[0];
    /**
     * Replaced in onCreate by the launching Intent's tag_type extra, and afterwards by the tag
     * type spinner except for DX1 readers.
     */
    String tagType = TAG_TYPES[0];
    String offset = "0";
    int scannerType = 0;
    /**
     * Static, so the last entered data is shared by every instance of this activity in the
     * process; loadPreferences overwrites it in onCreate, and the write button replaces it, after
     * any UTF-8 conversion, before it is saved and stored in history.
     */
    static String userData = "";
    /**
     * Device name from the launching Intent; isDeviceRS4 on it decides whether the tag type
     * spinner is enabled and whether the write takes the RS4 padding path.
     */
    String connectedDevice;
    boolean convertUtf8 = false;

    EditText dataInput;
    Spinner historySpinner;
    ArrayAdapter<String> formatAdapter;
    ArrayAdapter<String> historyAdapter;
    SQLiteHelper database;
    Button clearHistoryButton;
    TextView charCounter;
    CheckBox convertUtf8CheckBox;
    //this array includes format of each history entry
    String[] rowFormats;

    /**
     * Keeps the length counter in step with the input: with UTF-8 conversion checked it shows the
     * converted byte count and, in parentheses, the byte count of the text as typed, both taken
     * with the platform default charset through getBytes(). The checkbox click listener in
     * onCreate repeats the same computation so toggling updates the counter without an edit.
     */
    private final TextWatcher lengthWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            boolean isConvertUtf8 = convertUtf8CheckBox.isChecked();
            String lengthText;

            if (!TextUtils.isEmpty(s)) {
                // generate charcounter based on convertUtf8 checkbox
                if (isConvertUtf8) {
                    String utf8String = convertUnicodeToUTF8(s.toString());
                    int utf8Length = utf8String.getBytes().length;
                    lengthText = String.format("Length:%d (%s) bytes", utf8Length, s.toString().getBytes().length);
                } else {
                    lengthText = String.format("Length:%d bytes", s.toString().getBytes().length);
                }
            } else {
                lengthText = "Length:0 bytes";
            }
            charCounter.setText(lengthText);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private void addDataFormatColumn() {
        SQLiteHelper sqlLiteDatabase = database;
        // Rows written before the column existed are backfilled as ASCII, like the seeded samples;
        // a tag type here would match no entry of the format spinner.
        sqlLiteDatabase.addColumnWithDefaultValue("user_data", "data_format", "TEXT", formats[1]);
    }

    private boolean hasDataFormatColumn() {
        SQLiteHelper sqlLiteDatabase = database;
        return sqlLiteDatabase.isColumnExist("user_data", "data_format");
    }

    /**
     * HEX input loses its spaces and is read two digits per byte, e.g. "41 42" becomes "4142",
     * then bytes 0x41 and 0x42, then "AB"; decoding with ISO-8859-1 maps each byte to one char of
     * the same value, so the string length equals the byte count, which the RS4 padding checks
     * rely on. A trailing odd digit is left out by the length/2 sizing, and a non-hex pair returns
     * null, which callers treat as a format error. ASCII input is returned unchanged; any other
     * format gives an empty string.
     */
    private String formatTagData(String tag) {
        gLogger.putt("formatTag: %s (%s)\n", tag, selectedFormat);
        if (selectedFormat.contentEquals(formats[0])) /* HEX */ {
            tag = tag.replace(" ", "");

            byte[] bytes = new byte[tag.length() / 2];
            try {

                for (int i = 0; i < bytes.length; i++) {
                    String tag_part = tag.substring(2 * i, 2 * i + 2);
                    byte b = (byte) (Integer.parseInt(tag_part, 16) & 0x00FF);
                    bytes[i] = b;
                }

            } catch (NumberFormatException ex) {
                return null;
            }

            tag = new String(bytes, StandardCharsets.ISO_8859_1);
        } else if (selectedFormat.contentEquals(formats[1])) /* ASCII */ {
            // do nothing, we already have ascii as input
        } else {
            tag = "";
        }
        gLogger.putt("formatted tag: %s\n", tag);

        return tag;
    }

    /**
     * DX1 readers take a hex string, so HEX input passes through as typed and ASCII input is
     * converted with asciiToHex; any other format yields an empty string. Unlike formatTagData
     * this never returns null.
     */
    private String formatDx1Data(String tag) {
        gLogger.putt("formatted tag DX1[in]: %s\n", tag);
        if (selectedFormat.contentEquals(formats[0])) /* HEX */ {
            // do nothing, we already have hex as input
        } else if (selectedFormat.contentEquals(formats[1])) /* ASCII */ {
            // do hex format
            tag = asciiToHex(tag);
        } else {
            tag = "";
        }
        gLogger.putt("formatted tag DX1[out]: %s\n", tag);

        return tag;
    }

    /**
     * Encodes each byte of the platform-default encoding as two uppercase hex digits, e.g. "Hi"
     * becomes "4869", while a newline byte is kept as a newline so each input line stays a
     * separate line of hex, in line with the DX1 one-line-per-page hint set in onCreate. Null or
     * input shorter than two characters returns an empty string.
     */
    private String asciiToHex(String ascii) {
        StringBuilder hex = new StringBuilder();
        if (ascii != null && ascii.length() > 1) {
            byte[] bytes = ascii.getBytes();
            for (int i = 0; i < bytes.length; i++) {
                byte b = bytes[i];
                if(b == '\n') {
                    hex.append("\n");
                    continue;
                }
                String hexChar = String.format("%02X", b);
                hex.append(hexChar);
            }
        }
        return hex.toString();
    }

    //region DB and History

    private void confirmClearHistory()
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(WriteUserDataActivity.this);
        dialog.setTitle(getString(R.string.delete_history_sdm));
        dialog.setMessage(getString(R.string.delete_user_data_history_sdm));
        // Deletes from user_data through the helper, then rebuilds the spinner so the adapter,
        // rowFormats and the clear button state follow the table.
        dialog.setPositiveButton(getString(android.R.string.yes), (dialog1, which) -> {
            database.deleteRow("user_data", "1");
            refreshHistorySpinner();
        });
        dialog.setNegativeButton(getString(android.R.string.cancel), (dialog1, which) -> {
            dialog1.cancel();
        });

        AlertDialog alert = dialog.create();
        alert.show();
    }

    /**
     * Writes the format, data and offset that loadPreferences reads on the next onCreate. commit()
     * writes synchronously, hence the lint suppression; in this class it is called just before
     * finish() with RESULT_OK, so the values are stored before the activity goes away.
     */
    @SuppressLint("ApplySharedPref")
    public void saveSettings() {
        SharedPreferences sharedpreferences = getSharedPreferences("SDM-prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();

        editor.putString("write_userdata_format", selectedFormat);
        editor.putString("write_userdata_sdm", userData);
        editor.putString("write_userdata_offset", offset);
        editor.commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.write_userdata_sdm);

        charCounter = findViewById(R.id.tvCharCounter);
        convertUtf8CheckBox = findViewById(R.id.checkBoxConvertUTF8);
        // Must run before the views below read selectedFormat, userData, offset and convertUtf8.
        loadPreferences();
        historySpinner = findViewById(R.id.spUserDataHistory);
        historySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Choosing a history entry copies it into the input, which fires lengthWatcher,
                // and restores the format saved with that row; rowFormats is indexed by the same
                // position, so this relies on the two selectColumn results in
                // refreshHistorySpinner listing rows in the same order.
                String selectedItem = parent.getItemAtPosition(position).toString();
                dataInput.setText(selectedItem);
                // find & set spinner format based on saved format
                if (rowFormats != null && rowFormats[position] != null)
                  formatSpinner.setSelection(formatAdapter.getPosition(rowFormats[position]));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        convertUtf8CheckBox.setChecked(convertUtf8);
        //onclick listener for checkbox to convert utf8
        convertUtf8CheckBox.setOnClickListener(v -> {
            // Same counter logic as lengthWatcher, run on toggle because checking the box does not
            // change the text.
            boolean isConvertUtf8 = convertUtf8CheckBox.isChecked();
            String data = dataInput.getText().toString();
            String lengthText;

            if (!TextUtils.isEmpty(data)) {
                // generate charcounter based on convertUtf8 checkbox
                if (isConvertUtf8) {
                    String utf8String = convertUnicodeToUTF8(data);
                    int utf8Length = utf8String.getBytes().length;
                    lengthText = String.format("Length:%d (%s) bytes", utf8Length, data.getBytes().length);
                } else {
                    lengthText = String.format("Length:%d bytes", data.getBytes().length);
                }
            } else {
                lengthText = "Length:0 bytes";
            }
            charCounter.setText(lengthText);
        });
        // Opens or creates the history table before refreshHistorySpinner reads it at the end of
        // onCreate.
        initDatabase();
        gLogger.putt("use old selected format %s\n", selectedFormat);

        Intent launchedIntent = getIntent();
        connectedDevice = launchedIntent.getStringExtra("connected_device");
        // A launching Intent without these extras leaves tagType null and scannerType 0.
        tagType = launchedIntent.getStringExtra("tag_type");
        scannerType = launchedIntent.getIntExtra("scanner_type", 0);
        offsetLabel = (TextView) findViewById(R.id.textOffset);
        TextView userDataHint = (TextView) findViewById(R.id.textView2);
        // scanner type 32 is the DX1 reader
        if (scannerType == 32) {
            offsetLabel.setVisibility(View.GONE);
            EditText offsetEdit = (EditText) findViewById(R.id.editOffset);
            offsetEdit.setVisibility(View.GONE);
            userDataHint.setText("Enter User Data: new string - new page(64bit Data). Max 17 pages");
        }
        tagTypeSpinner = (Spinner) findViewById(R.id.spnTagType);
        tagTypeSpinner.setOnItemSelectedListener(this);
        ArrayAdapter<String> tagArrayAdapter;
        // DX1 readers list their own tag types; onItemSelected ignores this spinner for them, so
        // tagType keeps the value from the Intent.
        if (scannerType == 32) {
            tagArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, DX1_TAG_TYPE);
        } else {
            tagArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, TAG_TYPES);
        }
        tagArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        tagTypeSpinner.setAdapter(tagArrayAdapter);
        tagTypeSpinner.setSelection(tagArrayAdapter.getPosition(tagType));
        // Only RS4 devices may change the tag type; for other devices the Intent's choice is shown
        // but fixed.
        tagTypeSpinner.setEnabled(isDeviceRS4(connectedDevice));

        formatSpinner = (Spinner) findViewById(R.id.spnFormat);
        formatSpinner.setOnItemSelectedListener(this);
        formatAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, formats);
        formatAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        formatSpinner.setAdapter(formatAdapter);
        // Restores the saved format; refreshHistorySpinner may later replace it with the selected
        // history row's format.
        formatSpinner.setSelection(formatAdapter.getPosition(selectedFormat));

        dataInput = (EditText) findViewById(R.id.editData);
        dataInput.setText(userData);
        dataInput.addTextChangedListener(lengthWatcher);
        EditText offsetEdit = (EditText) findViewById(R.id.editOffset);
        offsetEdit.setText(offset);
        clearHistoryButton = (Button)findViewById(R.id.btnClearHistory);
        clearHistoryButton.setOnClickListener(v -> {
            confirmClearHistory();
        });

        Button writeTagButton = (Button) findViewById(R.id.btn_write_data);
        writeTagButton.setOnClickListener(v -> {
            // All inputs are read at the moment of the click, so the saved settings, the history
            // row and the result match what is on screen.
            offset = offsetEdit.getText().toString();
            String uString = dataInput.getText().toString();
            userData = uString;
            selectedFormat = formatSpinner.getSelectedItem().toString();
            boolean isConvertUtf8 = convertUtf8CheckBox.isChecked();
            if (!TextUtils.isEmpty(userData) && isConvertUtf8) {
                // convert data to UTF-8 when the checkbox is set
                String utf8String = convertUnicodeToUTF8(userData);
                // If conversion gives an empty string the original text is kept and the failure is
                // only logged.
                if (!TextUtils.isEmpty(utf8String)) {
                    int utf8Length = utf8String.getBytes().length;
                    gLogger.putt("btnWriteTag:Length:%d (%s) bytes", utf8Length, userData.getBytes().length);
                    userData = utf8String;
                } else {
                    gLogger.putt("btnWriteTag:convertUnicodeToUTF8 error");
                }
            }

            // Nothing is formatted, stored or returned until the offset parses as an int; see
            // isValidOffset.
            if (TextUtils.isEmpty(offset)) {
                ToastSdm.toastInfo(getApplicationContext(), R.string.error_offset_empty_sdm, Toast.LENGTH_SHORT);
            } else if (!isValidOffset(offset)) {
                ToastSdm.toastInfo(getApplicationContext(), "Wrong offset format", Toast.LENGTH_SHORT);
            } else {
                // History is keyed by the data text after any UTF-8 conversion: new text gets a
                // row with the current format, while known text only has its stored format updated
                // when it differs, so repeated writes add no duplicate rows. refreshHistorySpinner
                // rebuilds historyAdapter and rowFormats after an insert so later lookups see the
                // new row.
                int foundHistory = historyAdapter.getPosition(userData);
                if (foundHistory == -1) {
                    insertHistoryEntry(userData, selectedFormat);
                    refreshHistorySpinner();
                } else if (rowFormats != null && rowFormats[foundHistory] != null){
                    if (!selectedFormat.equals(rowFormats[foundHistory]))
                        updateDataFormat(userData, selectedFormat);
                }
                // for DX1 reader flow
                String formatTag;
                Intent data = new Intent();
                if (scannerType == 32) {
                    //do hex if not hex
                    formatTag = formatDx1Data(userData);
                } else {
                    //hex input is converted to bytes, ascii input stays as is
                    formatTag = formatTagData(userData);
                }
                // On success this finishes with the DX1 or standard formatted data; an RS4
                // device skips this and finishes in the code below.
                if (formatTag != null && !isDeviceRS4(connectedDevice)) {
                    gLogger.putt("btnWriteTag:Length:%d bytes. Data:\n%s", formatTag.getBytes().length, formatTag);
                    gLogger.putHex(formatTag.getBytes());
                    //save user data to preferences
                    saveSettings();
                    data.putExtra("data", formatTag);
                    // The offset was checked above to parse as an integer.
                    data.putExtra("offset", Integer.parseInt(offset));
                    setResult(Activity.RESULT_OK, data);
                    finish();
                } else if (formatTag == null) {
                    ToastSdm.toastInfo(getApplicationContext(), R.string.error_inapproprioated_format_selected_sdm, Toast.LENGTH_SHORT);
                }
                // Only RS4 goes on below; any other device has its result set (or its error shown) above.
                if (!isDeviceRS4(connectedDevice)) return;

                String writeTagData = userData;
                if (isDeviceRS4(connectedDevice)) {
                    // Converted again from userData for the RS4 path; null here means a non-hex
                    // pair in HEX input and stops with a toast.
                    writeTagData = formatTagData(userData);
                    if (writeTagData == null) {
                        ToastSdm.toastInfo(getApplicationContext(), "Wrong text format", Toast.LENGTH_SHORT);
                        return;
                    }
                    // In HEX, the Mifare tag types need whole blocks: TAG_TYPES[1] a multiple of
                    // 16 bytes and TAG_TYPES[2] a multiple of 4. For example HEX "0102030405"
                    // gives 5 bytes, 5 % 4 = 1, so TAG_TYPES[2] asks in confirmPadding before
                    // finishing. ASCII data for those types is not checked; a toast warns and the
                    // write finishes at once.
                    if (selectedFormat.equalsIgnoreCase(formats[0])) {
                        if (tagType.equalsIgnoreCase(TAG_TYPES[1])) {
                            if ((writeTagData.length() % 16) != 0) {
                                confirmPadding(offset, writeTagData, 16);
                                return;
                            }
                        }
                        if (tagType.equalsIgnoreCase(TAG_TYPES[2])) {
                            if ((writeTagData.length() % 4) != 0) {
                                confirmPadding(offset, writeTagData, 4);
                                return;
                            }
                        }
                    } else {
                        if ((tagType.equalsIgnoreCase(TAG_TYPES[1])) || (tagType.equalsIgnoreCase(TAG_TYPES[2])))
                            ToastSdm.toastInfo(getApplicationContext(), "Write will be padded", Toast.LENGTH_SHORT);
                    }
                }

                finishWithData(offset, writeTagData);
            }

        });

        // Default result, so leaving without writing reports RESULT_CANCELED; the write paths
        // override it with RESULT_OK.
        setResult(Activity.RESULT_CANCELED);
        // Runs last because it uses formatSpinner, formatAdapter, historySpinner and
        // clearHistoryButton, all assigned above.
        refreshHistorySpinner();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The format and tag type spinners share this listener and are told apart by view id; the
        // history spinner has its own listener.
        if (parent.getId() == R.id.spnFormat) {
            // Positions match formats because formatAdapter is built from that array.
            selectedFormat = formats[position];
            gLogger.putt("selected format %s\n", selectedFormat);
        }

        if (parent.getId() == R.id.spnTagType) {
            // The DX1 spinner lists DX1_TAG_TYPE rather than TAG_TYPES, so its positions are not
            // looked up here and tagType keeps the Intent value.
            if (scannerType == 32) {
                return;
            }
            tagType = TAG_TYPES[position];
            // The first tag type takes a user-data address as offset and every other type takes a
            // starting block, so the label changes to match.
            if (tagType.equalsIgnoreCase(TAG_TYPES[0])) {
                offsetLabel.setText(getString(R.string.enter_user_data_address_sdm));
            } else {
                offsetLabel.setText(getString(R.string.enter_starting_block_sdm));
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        //nothing
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Adds one row with its id assigned by AUTOINCREMENT; nothing here checks for an existing row
     * with the same value, which the write button does beforehand.
     */
    private void insertHistoryEntry(String userDataValue, String userDataFormat) {
        ContentValues values = new ContentValues() ;
        values.put("user_data_value", userDataValue);
        values.put("data_format", userDataFormat);

        database.insertData("user_data", values);
    }

    /**
     * Sets data_format on every row whose value equals userDataValue; single quotes are doubled so
     * the value stays inside the SQL string literal, e.g. it's becomes 'it''s'. Nothing happens
     * while the database is not open.
     */
    public void updateDataFormat(String userDataValue, String userDataFormat) {
        if (database.isOpened())
            database.updateData("user_data", "data_format", userDataFormat, "user_data_value='" + userDataValue.replace("'", "''") + "'");
    }

    /**
     * When the helper reports the database not open, it is created with the three-column table and
     * six ASCII sample rows taken from string resources; an open one only gains data_format if the
     * column is absent.
     */
    private void initDatabase()
    {
        database = new SQLiteHelper(ConstantsSdm.USER_DATA_DB, false, false);
        if(!database.isOpened()) {
            database.createDB(ConstantsSdm.USER_DATA_DB);

            ArrayList<String> columns = new ArrayList<>();
            ArrayList<String> columnTypes = new ArrayList<>();

            columns.add("id"); columnTypes.add("INTEGER PRIMARY KEY AUTOINCREMENT");
            columns.add("user_data_value"); columnTypes.add("TEXT NOT NULL");
            columns.add("data_format"); columnTypes.add("TEXT NOT NULL");
            database.createTable("user_data", columns, columnTypes);
            insertHistoryEntry(getString(R.string.sixteen_16_bytes_sdm), formats[1]);
            insertHistoryEntry(getString(R.string.serialio_write_test_32_chars_sdm), formats[1]);
            insertHistoryEntry(getString(R.string.serialio_write_test_64_sdm), formats[1]);
            insertHistoryEntry(getString(R.string.serialio_write_test_112_sdm), formats[1]);
            insertHistoryEntry(getString(R.string.serialio_write_test_118_sdm), formats[1]);
            insertHistoryEntry(getString(R.string.serialio_write_test_128_sdm), formats[1]);
        } else {
            // upgrade DB...db already exist add data_format column
            if (!hasDataFormatColumn()) {
                addDataFormatColumn();
            }
        }
    }

    /**
     * Reloads both columns and rebuilds the adapter, then selects the row equal to userData or
     * else the last row, e.g. position 5 with the six seeded rows and empty userData, and matches
     * the format spinner to that row's stored format. Does nothing while the database is not open.
     */
    private void refreshHistorySpinner()
    {
        if(database.isOpened()) {
            String[] historyArray = database.selectColumn("user_data", "user_data_value", null);
            // also get column data_format
            rowFormats = database.selectColumn("user_data", "data_format", null);

            // A null result is replaced by an empty list, the spinner is made non-clickable and
            // the clear button disabled.
            if(historyArray == null) {
                //make empty array
                historyArray = new String[0];
                historySpinner.setClickable(false);
                setClearButtonEnabled(false);
            } else
                setClearButtonEnabled(true);

            historyAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, historyArray) ;
            // Specify the layout to use when the list of choices appears
            historyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // Apply the adapter to the spinner
            historySpinner.setAdapter(historyAdapter);
            // index selection. try to use saved data first or use last
            int selected = 0;
            if (historyAdapter.getPosition(userData) != -1) {
              selected = historyAdapter.getPosition(userData);
              historySpinner.setSelection(selected);
            } else {
              // use last data
              selected = historyAdapter.getCount() - 1;
              historySpinner.setSelection(selected);
            }
            // find spinner format with correct history format
            if (rowFormats != null && rowFormats[selected] != null)
              formatSpinner.setSelection(formatAdapter.getPosition(rowFormats[selected]));
        }
    }

    public void loadPreferences() {
        SharedPreferences sharedPreferences = getSharedPreferences("SDM-prefs", Context.MODE_PRIVATE);

        // Missing keys fall back to the current format (HEX on first run), empty data, offset 0
        // and no UTF-8 conversion.
        selectedFormat = sharedPreferences.getString("write_userdata_format", selectedFormat);
        userData = sharedPreferences.getString("write_userdata_sdm", "");
        offset = sharedPreferences.getString("write_userdata_offset", "0");
        convertUtf8 = sharedPreferences.getBoolean("convert_utf8", false);
    }

    /**
     * Shown on the RS4 HEX path when the data is not a whole number of padSize blocks; Yes
     * finishes with the data unchanged and No only closes the dialog, leaving the user on this
     * screen to edit.
     */
    private void confirmPadding(String strOffset, String finalData, int padSize) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(WriteUserDataActivity.this);
        dlg.setTitle("Write User Data");
        dlg.setMessage(String.format("Mifare requires %d byte blocks. Do you want to pad your write with zero values?", padSize));
        dlg.setPositiveButton(android.R.string.yes, (dialog, which) -> {
            finishWithData(strOffset, finalData);
        });
        dlg.setNegativeButton(android.R.string.no, (dialog, which) -> {});
        dlg.show();
    }

    /**
     * Shared end of the RS4 path and the padding dialog: saves settings and returns the data plus
     * the int offset with RESULT_OK. strOffset has already passed isValidOffset, so parseInt does
     * not throw here; null data shows a toast instead.
     */
    private void finishWithData(String strOffset, String finalData) {
        Intent data = new Intent();
        if (finalData != null) {
            saveSettings();
            data.putExtra("data", finalData);
            data.putExtra("offset", Integer.parseInt(strOffset));
            setResult(Activity.RESULT_OK, data);
            finish();
        } else {
            ToastSdm.toastInfo(getApplicationContext(), "Error: inappropriated format selected", Toast.LENGTH_SHORT);
        }
    }

    /**
     * Accepts any string Integer.parseInt accepts, a signed decimal within int range, so "-3"
     * passes while "0x10", "1.5" or "99999999999" fail.
     */
    private boolean isValidOffset(String value) {
        try {
            Integer.parseInt(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private void setClearButtonEnabled(boolean enabled)
    {
        clearHistoryButton.setEnabled(enabled);
    }
    //endregion
}
