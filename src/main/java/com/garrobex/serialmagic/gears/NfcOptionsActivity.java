/*
 * Lets the user choose the format used when posting NFC data, keeping the choice under
 * "nfc_posting_format" in the default shared preferences. onCreate loads the stored format, fills
 * a spinner from the nfc_post_format string array and selects that format. Later selections update
 * m_strFormat, which is saved on pause, on destroy and when leaving through the Up button.
 * onCreate also looks up a companion NFC package and, if it is not installed, offers a dialog that
 * opens a store search for it.
 */
package com.garrobex.serialmagic.gears;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.garrobex.serialmagic.gears.utils.ToastApp;

public class NfcOptionsActivity extends BaseActivity implements AdapterView.OnItemSelectedListener {
    private Spinner spnNfcFormats = null;
    private String[] m_lstNfcFormats = null;
    /**
     * Default used when nothing is stored yet; loadPreferences replaces it with the saved value
     * before the spinner is built.
     */
    private String m_strFormat = Constants.DATA_POSTING_FORMAT_LIST[0];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the spinner setup, because the selection there is taken from the loaded
        // m_strFormat.
        loadPreferences();
        setContentView(R.layout.nfc_options);

        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);

        // The screen always reports a cancelled result to its caller; the choice is passed on only
        // through shared preferences.
        setResult(RESULT_CANCELED);

        m_lstNfcFormats = getResources().getStringArray(R.array.nfc_post_format);
        spnNfcFormats = findViewById(R.id.spnNfcFormat);
        spnNfcFormats.setOnItemSelectedListener(this);

        ArrayAdapter<String> adapterFormatsList =
                new ArrayAdapter<String>(this,
                        android.R.layout.simple_spinner_item,
                        m_lstNfcFormats);

        adapterFormatsList.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnNfcFormats.setAdapter(adapterFormatsList);
        // The adapter looks up the stored string among the array entries. If the stored format is
        // not one of them, getPosition yields -1.
        spnNfcFormats.setSelection(adapterFormatsList.getPosition(m_strFormat));

        PackageManager packageManager = this.getPackageManager();
        try {
            // getApplicationInfo throws NameNotFoundException when the package is absent, and that
            // is the only path that shows the install prompt.
            ApplicationInfo appInfo = packageManager.getApplicationInfo("com.garrobex.nfcgears", 0);
            SerialMagicGearsApp.gLogger.putt("NFCG installed: %s\n", appInfo.name);
        } catch (PackageManager.NameNotFoundException e) {
            askInstallNfc();
        }
    }

    private void askInstallNfc() {
        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View layout = inflater.inflate(R.layout.check_nfc, (ViewGroup) findViewById(R.id.layout_root_NFC));

        MaterialAlertDialogBuilder downloadDialog = new MaterialAlertDialogBuilder(this);
        downloadDialog.setIcon(R.drawable.icon);

        downloadDialog.setView(layout);
        downloadDialog.setTitle(getString(R.string.instal_nfc_gears_app));
        downloadDialog.setMessage(getString(R.string.would_you_like_install_nfcg));

        downloadDialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The market: scheme is served by an installed store app. Without one,
                // startActivity throws ActivityNotFoundException and the user gets a toast
                // instead.
                Uri uri = Uri.parse("market://search?q=pname:com.garrobex.nfcgears");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException anf) {
                    SerialMagicGearsApp.gLogger.putt("NFCG NOTE PLAY MAARKET NOT INSTALLED ON THIS DEVICE\n");
                    ToastApp.toastInfo(NfcOptionsActivity.this, "Can't install NFC Gears app\nDevice doesn't have Play Market", Toast.LENGTH_LONG);
                }

            }
        });
        // The negative button only closes the dialog and leaves the activity as it is.
        downloadDialog.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing
            }
        });
        downloadDialog.show();
    }

    public void savePreferences() {

        SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        SharedPreferences.Editor editor = mySharedPrefs.edit();
        editor.putString("nfc_posting_format", m_strFormat);
        // commit writes synchronously. Saving happens on pause and again on destroy, so the second
        // write stores the same value.
        editor.commit();
    }

    public void loadPreferences() {
        SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        m_strFormat = mySharedPrefs.getString("nfc_posting_format", m_strFormat);
    }

    @Override
    protected void onPause() {
        savePreferences();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        savePreferences();
        super.onDestroy();
    }

    @Override
    public void onItemSelected(AdapterView<?> arg0, View view, int pos, long id) {
        // The id check keeps other spinners from changing the format. pos indexes m_lstNfcFormats,
        // the same array that backs the adapter.
        if (arg0.getId() == R.id.spnNfcFormat) {
            m_strFormat = m_lstNfcFormats[pos];
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up saves before finishing, so the choice is stored even before onPause runs.
        if (item.getItemId() == android.R.id.home) {
            savePreferences();
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


}
