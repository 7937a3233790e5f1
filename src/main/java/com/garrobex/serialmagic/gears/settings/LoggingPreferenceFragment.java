/*
 * Backs the logging settings screen: it shows the maximum log size, clears the app log after a
 * confirmation, and packages the log for upload. Sending runs as a chain of dialogs.
 * askForLogPassword collects a password, a logcat choice and a note, askForIslLogin asks for a
 * user name only when none is stored, and doSendLog zips the log with related files and starts the
 * upload activity. The password, user name and note live in fields that these dialog callbacks
 * share. onActivityResult reads the upload outcome and, on success, offers to clear the log.
 */
package com.garrobex.serialmagic.gears.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.garrobex.serialmagic.gears.Constants;
import com.garrobex.serialmagic.gears.R;
import com.garrobex.serialmagic.gears.SerialMagicGears;
import com.garrobex.serialmagic.gears.SerialMagicGearsApp;
import com.garrobex.serialmagic.gears.iScanListUploadLogActivity;
import com.garrobex.serialmagic.gears.utils.ToastApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

public class LoggingPreferenceFragment extends PreferenceFragment  {
    /**
     * The three builders are created once in onCreate and reused. Each ask method sets the
     * message, view and buttons again before showing. dlgAskLogPassword serves both the password
     * prompt and the user-name prompt.
     */
    MaterialAlertDialogBuilder dlgAskLogClear = null;
    MaterialAlertDialogBuilder dlgAskLogPassword = null;

    MaterialAlertDialogBuilder logSizeSelectDialog = null;

    /**
     * Filled from the password dialog and passed to the upload activity as the "isl_pass" extra.
     */
    private String m_strLogPassword = "";
    private String m_strLastZip = "";
    /**
     * User name sent with uploads. It is loaded from "isl_user" at creation and saved only after a
     * non-empty, accepted name is entered.
     */
    private String m_strIslLogin = "";

    /**
     * Free-text description from the send dialog. When non-empty, doSendLog writes it to
     * description.txt and adds that file to the zip.
     */
    String noteStr = "";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must run before the findPreference calls below, which would otherwise return null for
        // these keys.
        addPreferencesFromResource(R.xml.preference_logging);

        dlgAskLogClear = new MaterialAlertDialogBuilder(getActivity());
        dlgAskLogPassword = new MaterialAlertDialogBuilder(getActivity());

        logSizeSelectDialog = new MaterialAlertDialogBuilder(getActivity());

        // Loads the saved user name so that the send flow can skip the name prompt when one
        // already exists.
        loadPreferences();

        Preference myPrefLogSize = (Preference) findPreference("logging_size");

        // The default 4 * 1024 = 4096 is shown when the key was never stored; the size dialog
        // labels this value in KB.
        long loggerSize = getPreferenceManager().getSharedPreferences().getLong("logging_size", 4 * 1024);
        myPrefLogSize.setSummary(String.valueOf(loggerSize));

        myPrefLogSize.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                showLogSizeSelectDialog();
                return true;
            }
        });

        Preference myPrefDeleteLog = (Preference) findPreference("pref_delete_log_btn");
        myPrefDeleteLog.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                askClearLog();
                return true;
            }
        });

        Preference myPrefSendLog = (Preference) findPreference("pref_send_log_btn");
        myPrefSendLog.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                askForLogPassword();
                return true;
            }
        });

    }

    /**
     * Reads "isl_user" from the default shared preferences and yields an empty string when it was
     * never saved; it needs an attached activity.
     */
    public void loadPreferences() {
        // load the user name associated with uploaded logs
        SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        m_strIslLogin = mySharedPrefs.getString("isl_user", "");
    }

    /**
     * commit() writes synchronously, so the name is stored before doSendLog dumps the preferences
     * into the zip.
     */
    public void savePreferences() {
        // save the user name associated with uploaded logs
        SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = mySharedPrefs.edit();
        editor.putString("isl_user", m_strIslLogin);
        editor.commit();
    }

    /**
     * Prompts for a new maximum log size. It rereads the stored value on each call, so the field
     * always starts at the current setting.
     */
    void showLogSizeSelectDialog(){
        final long loggerSize = getPreferenceManager().getSharedPreferences().getLong("logging_size", 4 * 1024);
        logSizeSelectDialog.setCancelable(true);
        final EditText input = new EditText(getActivity());
        // The number class without the signed flag limits the keyboard to digits, but the text can
        // still be empty or too large for a long.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setText(String.valueOf(loggerSize));

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);


        input.setLayoutParams(layoutParams);

        logSizeSelectDialog.setView(input);
        logSizeSelectDialog.setMessage("Max size log (KB)");

        logSizeSelectDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
                SharedPreferences.Editor editor = prefs.edit();
                try {
                    // Empty input, or a value above Long.MAX_VALUE, throws NumberFormatException.
                    // The stored size then stays unchanged and an alert is shown.
                    long logging_size = Long.parseLong(input.getText().toString());
                    editor.putLong("logging_size", logging_size);
                    editor.commit();
                    Preference myPrefLogSize = (Preference) findPreference("logging_size");
                    // Refreshes the summary so the screen matches the new value without being
                    // reopened.
                    myPrefLogSize.setSummary(String.valueOf(logging_size));
                } catch (NumberFormatException e) {
                    showAlert(getString(R.string.app_name), "Wrong log size. Please correct.");
                }
            }
        });
        logSizeSelectDialog.setNegativeButton(android.R.string.cancel, null);
        logSizeSelectDialog.show();
    }

    /**
     * Builds a zip holding the log, the device database, a text dump of the preferences, two other
     * log files, an optional logcat dump and an optional note, then launches the upload. The short
     * name is the text after the last slash, so "/x/y/Log.txt" gives "Log.txt"; a path that ends
     * in "/" gives an empty name and aborts the send.
     */
    private void doSendLog(final String strLogname, final boolean bSendLogcat) {
        Calendar Cal = Calendar.getInstance();
        // Each %t conversion formats one field from the same Calendar, giving four-digit year,
        // month, day, an underscore, then hours, minutes and seconds, each zero-padded to two
        // digits.
        String strTime = String.format("%tY%tm%td_%tH%tM%tS", Cal, Cal, Cal, Cal, Cal, Cal);
        String strShortLogname = strLogname.substring(strLogname.lastIndexOf("/") + 1);
        if(strShortLogname.length() == 0){
            SerialMagicGearsApp.gLogger.putt("Log file not found or it is empty\n");
            showAlert( getString(R.string.log_file_not_found) );
            return;
        }

        File SharedPrefFile = new File(Constants.SHARED_PREF_FILE);
        // Preferences are dumped to a temporary file so that they can be zipped; the file is
        // deleted once zipping is done.
        saveSharedPreferencesToFile(SharedPrefFile);

        // The zip name is deviceID_time_shortname with every ".txt" replaced by ".zip", so
        // "Log.txt" ends up as "..._Log.zip".
        String strZipname = String.format( "%s/%s_%s_%s", Constants.INTERNAL_FILES_PATH, SerialMagicGears.getDeviceID(), strTime, strShortLogname).replace(".txt", ".zip");

        SerialMagicGearsApp.gLogger.putt( SerialMagicGearsApp.logAppInfo() );
        SerialMagicGearsApp.gLogger.putt( "Try add to zip log file: %s\n", strShortLogname );
        SerialMagicGearsApp.gLogger.putt( "try to upload log with user's name: %s\n", m_strIslLogin );
        // The logger is closed after these lines are written so that the log file is complete when
        // it is zipped. It is reopened in append mode afterwards.
        SerialMagicGearsApp.gLogger.close();

        ArrayList<String> strFiles = new ArrayList<String>();
        strFiles.add(strLogname);
        strFiles.add(Constants.DEVICE_DB);
        strFiles.add(Constants.SHARED_PREF_FILE);
        strFiles.add(Constants.INTERNAL_FILES_PATH + "/SMKeysLog.txt");
        strFiles.add(Constants.INTERNAL_FILES_PATH + "/NFCGearsLog.txt");

        String strLogcatFile = Constants.FOLDER_PATH + "/Logcat.txt";

        if(bSendLogcat) {
            // Logcat is dumped to a temporary file only when requested, and that file is removed
            // after zipping.
            SerialMagicGears.doWriteLogcat(strLogcatFile);
            strFiles.add(strLogcatFile); // log info
        }

        if(noteStr!=null && noteStr.length() > 0) {
            generateNoteOnSD(getActivity(), "description.txt", noteStr);
            strFiles.add(Constants.FOLDER_PATH + "/Notes/description.txt");
        }

        // Zipping must happen before the cleanup below, while the temporary logcat and preference
        // files still exist.
        SerialMagicGears.addToZip(strFiles.toArray( new String[strFiles.size()]), strZipname);

        if(bSendLogcat) {
            File logcat = new File(strLogcatFile);
            if (logcat.exists())
                logcat.delete();
        }

        if( SharedPrefFile.exists() )
            SharedPrefFile.delete();

        // Reopens with append set to true, so later entries go to the end of the same log instead
        // of replacing it.
        SerialMagicGearsApp.gLogger.open( SerialMagicGearsApp.gLogger.getFilename(), true ); // add to end log
        doShowUploadFile(strZipname);
    }

    /**
     * Asks for confirmation before clearing the log; answering no does nothing. It is also called
     * after a successful upload.
     */
    private void askClearLog()
    {
        dlgAskLogClear.setCancelable(true);
        dlgAskLogClear.setMessage(getString(R.string.do_you_want_clear_log));
        dlgAskLogClear.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                SerialMagicGearsApp.gLogger.clear();
            }
        });

        dlgAskLogClear.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
            }
        });
        dlgAskLogClear.show();
    }

    /**
     * Passes the password, the zip path and the user name as extras. The result comes back to
     * onActivityResult under request code 16.
     */
    void doShowUploadFile(String  strFileForUpload){
        SerialMagicGearsApp.gLogger.putt("doShowUploadFile\n");
        Intent islIntent = new Intent(getActivity(), iScanListUploadLogActivity.class);
        Bundle extras = new Bundle();
        extras.putString("isl_pass", m_strLogPassword);
        extras.putString("log_name", strFileForUpload);
        extras.putString("isl_user", m_strIslLogin);
        islIntent.putExtras(extras);
        startActivityForResult(islIntent, 16 );
    }

    /**
     * This alert shows the app icon and a title taken from a resource. The two-argument overload
     * below takes its title as a parameter instead.
     */
    private void showAlert(String strText)
    {
        MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(getActivity());
        alertDialog.setIcon(R.drawable.icon);
        alertDialog.setTitle(getString(R.string.title));
        alertDialog.setMessage(strText);
        alertDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i)	 {}
        });
        alertDialog.show();
    }

    /**
     * Asks for a user name when none is stored. bSendLog carries the logcat choice through to
     * doSendLog.
     */
    private void askForIslLogin(final boolean bSendLog)
    {

        final EditText editPassword = new EditText(getActivity());
        editPassword.setInputType(InputType.TYPE_CLASS_TEXT);
        dlgAskLogPassword.setCancelable(true);
        dlgAskLogPassword.setView(editPassword);
        dlgAskLogPassword.setMessage(getString(R.string.enter_name_associate_log));
        dlgAskLogPassword.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                m_strIslLogin = editPassword.getText().toString();

                if(m_strIslLogin.length() > 0) {
                    // A name equal to this fixed string is refused and the prompt is shown again.
                    // Any other non-empty name is saved before sending.
                    if (!m_strIslLogin.equals("<LOG_UPLOAD_PASSWORD>")) {
                        savePreferences();
                        doSendLog(SerialMagicGearsApp.gLogger.getFilename(), bSendLog);
                    }
                    else{
                        ToastApp.toastInfo(getActivity(), "Name must be different from log upload password", Toast.LENGTH_LONG);
                        askForIslLogin(bSendLog);
                    }
                }
                else {
                    // An empty name shows a toast and ends the flow, with no send and no new
                    // prompt.
                    ToastApp.toastInfo(getActivity().getApplicationContext(), R.string.name_required, Toast.LENGTH_LONG);
                }
            }
        });

        dlgAskLogPassword.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
            }
        });
        dlgAskLogPassword.show();
    }

    /**
     * Starts the send flow. It inflates a layout with a password field, a logcat checkbox (checked
     * by default) and a description field.
     */
    private void askForLogPassword()
    {
        SerialMagicGearsApp.gLogger.putt( "OptionsActiviry.doSendLog\n" );

        LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.log_password, null);

        final EditText editPassword = (EditText) layout.findViewById(R.id.editLogPassword);
        final CheckBox checkSendLogcat = (CheckBox) layout.findViewById(R.id.checkSendLogcat);
        final EditText editTextDescription = (EditText) layout.findViewById(R.id.editTextDescription);

        checkSendLogcat.setChecked(true);
        dlgAskLogPassword.setCancelable(true);
        dlgAskLogPassword.setView(layout);
        dlgAskLogPassword.setMessage(getString(R.string.enter_password_for_log));
        dlgAskLogPassword.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                boolean bSendLogcat = checkSendLogcat.isChecked();
                noteStr = editTextDescription.getText().toString();
                m_strLogPassword = editPassword.getText().toString();
                // With no stored user name, sending waits for the name prompt; otherwise it starts
                // at once.
                if( m_strIslLogin.length() == 0 ){
                    askForIslLogin(bSendLogcat);
                }
                else{
                    doSendLog( SerialMagicGearsApp.gLogger.getFilename(), bSendLogcat );
                }
            }
        });

        dlgAskLogPassword.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
            }
        });
        dlgAskLogPassword.show();
    }

    /**
     * Only request code 16, from the upload activity, is handled. A null data intent, such as when
     * that activity closes without setting a result, is ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 16:
                if (data != null) {
                    String msg = data.getStringExtra("msg");
                    String log_name = data.getStringExtra("log_name");
                    // A missing "upload_ok" extra defaults to false, which is treated as a failure
                    // and shown in an alert.
                    boolean bupload_ok = data.getBooleanExtra("upload_ok", false);
                    if( !bupload_ok ){
                        showAlert(getResources().getString(R.string.title), msg);
                    }
                    else{
                        ToastApp.toastInfo(getActivity().getApplicationContext(), msg, Toast.LENGTH_LONG);
                        askClearLog();
                    }
                }
                break;
        }
    }

    private void showAlert(String strTitle, String strContent)
    {
        MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(getActivity());
        alertDialog.setTitle(strTitle);
        alertDialog.setMessage(strContent);
        alertDialog.setPositiveButton(android.R.string.ok, null);
        alertDialog.show();
    }

    @SuppressWarnings("unchecked")
    private boolean saveSharedPreferencesToFile(final File dst) {
        boolean res = false;

        FileOutputStream file = null;
        OutputStreamWriter fileStream = null;

        try {
            file = new FileOutputStream(dst);
            fileStream = new OutputStreamWriter(file);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        }

        if ( fileStream == null )
            return false;

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( getActivity() );
        Map<String, ?> prefsMap = pref.getAll();
        SerialMagicGearsApp.gLogger.putt("SharedPreferences has = %s key/value items\n", prefsMap.size());
        String strBuf = "";

        for( Map.Entry<String, ?> entry : prefsMap.entrySet()) {
            String strKey = entry.getKey();
            Object objValue = entry.getValue();
            String strValue;
            if(objValue==null)
                strValue = "";
            else
                strValue = objValue.toString();
            strBuf += String.format("%s: %s\n", strKey, strValue);
        }

        try {
            fileStream.write( strBuf, 0, strBuf.length() );
            fileStream.flush();
            file.flush();
            res = true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return res;
    }

    @SuppressWarnings({ "unchecked", "resource" })
    private boolean loadSharedPreferencesFromFile( final File src) {
        boolean res = false;
        ObjectInputStream input = null;
        try {
            input = new ObjectInputStream(new FileInputStream( src ));
            SharedPreferences prefs = getPreferenceManager().getSharedPreferences();

            SharedPreferences.Editor prefEdit = prefs.edit();
            // clear() is only staged on the editor and takes effect with the commit after the
            // loop, so a failed read leaves the stored preferences as they were.
            prefEdit.clear();
            Map<String, ?> entries = (Map<String, ?>) input.readObject();
            for( Map.Entry<String, ?> entry : entries.entrySet()) {
                Object v = entry.getValue();
                String key = entry.getKey();

                if(v instanceof Boolean)
                    prefEdit.putBoolean(key, ((Boolean) v).booleanValue());
                else if(v instanceof Float)
                    prefEdit.putFloat(key, ((Float) v).floatValue());
                else if(v instanceof Integer)
                    prefEdit.putInt(key, ((Integer) v).intValue());
                else if(v instanceof Long)
                    prefEdit.putLong(key, ((Long) v).longValue());
                else if(v instanceof String)
                    prefEdit.putString(key, ((String) v));
            }
            prefEdit.commit();
            res = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return res;
    }

    /**
     * Writes sBody to Notes/sFileName under Constants.FOLDER_PATH, creating the folder if needed
     * and overwriting any existing file. doSendLog adds this same path to the zip. An IOException
     * is only printed, so the caller still lists the file.
     */
    public void generateNoteOnSD(Context context, String sFileName, String sBody) {
        try {
            File root = new File(Constants.FOLDER_PATH, "Notes");
            if (!root.exists()) {
                root.mkdirs();
            }
            File gpxfile = new File(root, sFileName);
            FileWriter writer = new FileWriter(gpxfile);
            writer.append(sBody);
            writer.flush();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
