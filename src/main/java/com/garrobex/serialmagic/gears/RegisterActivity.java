/*
 * Registration screen: it shows the device ID in four-character groups and takes a key, which goes
 * back to the caller as an activity result. The result code is one of the REG_RESULT values, or
 * RESULT_CANCELED if the user backs out. The caller's intent extras shape the layout: a positive
 * reg_type shows the registered state, and isRoot reveals a root notice. An optional countdown
 * closes the screen on its own, but it is armed only if setAutodismiss ran before onCreate. An
 * internet-license checkbox is stored under "internet_license" and opens the cloud settings screen
 * when it is checked.
 */
package com.garrobex.serialmagic.gears;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.garrobex.serialmagic.gears.settings.CloudPreferenceActivity;

import java.util.Timer;
import java.util.TimerTask;

public class RegisterActivity extends BaseActivity {

    /**
     * Key under which saveRegKey puts the entered text in the result intent.
     */
    public static String EXTRA_REG_KEY = "reg_key";
    /**
     * Custom result codes passed to setResult by the register and review buttons; the cancel code
     * is not set in this class.
     */
    public static int REG_RESULT_OK = 2;
    public static int REG_RESULT_RVW = 3;
    public static int REG_RESULT_CANCEL = 4;
    // Member fields
    private TextView editID;
    private EditText editKey;
    private TextView textRoot, textKey, textID, textCountdown;
    /**
     * Created only in the auto-dismiss branch of onCreate, so both stay null otherwise.
     */
    private TimerTask taskCountdown = null;
    private Timer timerCountdown = null;
    /**
     * Seconds left before auto-dismiss, counted down once per timer run.
     */
    private int m_iTick = 10;
    private boolean m_bAutoDismiss = false;
    private boolean m_bInternetLicense = false;
    private CheckBox checkInternetLicense;
    private int m_iRType = 0;
    private boolean m_bRoot = false;
    private String m_strKey;
    String pendingRegKey;
    int count = 0, keyDel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Request the spinner progress bar
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);

        SerialMagicGearsApp.gLogger.putt("RegisterActivity.onCreate\n");

        // Set the view content
        setContentView(R.layout.registration);
        // Loads the stored license flag before the checkbox is built, so the checkbox shows the
        // saved state.
        loadPreferences();
        Intent intent = getIntent();
        m_iRType = intent.getIntExtra("com.garrobex.serialmagic.gears.reg_type", 0);
        m_bRoot = intent.getBooleanExtra("isRoot", false);

        // Set result CANCELED in case the user backs out or rejects registration
        setResult(Activity.RESULT_CANCELED);

        textCountdown = (TextView) findViewById(R.id.txt_count_down);

        checkInternetLicense = findViewById(R.id.checkInternetLicense);
        checkInternetLicense.setChecked(m_bInternetLicense);
        checkInternetLicense.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The checkbox has already toggled when this runs, so isChecked gives the new
                // state, which is saved at once.
                m_bInternetLicense = checkInternetLicense.isChecked();
                savePreferences();
                if (m_bInternetLicense) {
                    doShowIslOptions();
                }
            }
        });


        Button btnReg = (Button) findViewById(R.id.button_reg);
        btnReg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Prepare intent which is to send back
                saveRegKey(REG_RESULT_OK);

                // Quit
                finish();
            }
        });

        Button btnRVW = (Button) findViewById(R.id.button_rvw);
        btnRVW.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Prepare intent which is to send back
                saveRegKey(REG_RESULT_RVW);

                // Quit
                finish();
            }
        });

        SerialMagicGearsApp.gLogger.putt("RegisterActivity.onCreate\n");

        textRoot = (TextView) findViewById(R.id.txt_root);
        textKey = (TextView) findViewById(R.id.txt_key);
        textID = (TextView) findViewById(R.id.txt_device_id);
        editKey = (EditText) findViewById(R.id.reg_key);
        // Nineteen characters fit a sixteen-character key plus three dashes, such as
        // ABCD-EFGH-IJKL-MNOP. Input is forced to upper case.
        editKey.setFilters(new InputFilter[] {new InputFilter.LengthFilter(19), new InputFilter.AllCaps()});
        editKey.addTextChangedListener(new RegKeyNumberTextWatcher(editKey));
        editKey.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        editID = (TextView) findViewById(R.id.device_id);
        String strDeviceId = "";
        String strTemp = SerialMagicGears.getDeviceID();
        SerialMagicGearsApp.gLogger.putt("device ID(%d):%s\n", strTemp.length(), strTemp);
        // When getDeviceID returns the string compared here, the ID row shows a wifi message in
        // red. The key field and both buttons are hidden, so no key can be submitted.
        if (strTemp.contentEquals("0000000000000000")) {
            strDeviceId = getString(R.string.please_enable_wifi_module_and_connect_wlan);
            btnReg.setVisibility(View.GONE);
            btnRVW.setVisibility(View.GONE);
            textKey.setVisibility(View.GONE);
            editKey.setVisibility(View.GONE);
            textID.setVisibility(View.GONE);
            editID.setTextColor(Color.RED);
            editID.setTextSize(14);
            editID.setGravity(Gravity.CENTER);
        } else {
            // Splits the first sixteen characters into four dashed groups, so 0123456789ABCDEF
            // becomes 0123-4567-89AB-CDEF. A shorter ID would make substring throw.
            strDeviceId = strDeviceId + strTemp.substring(0, 4);
            for (int i = 1; i < 4; i++) {
                strDeviceId = strDeviceId + "-";
                strDeviceId = strDeviceId.concat(strTemp.substring(i * 4, i * 4 + 4));
            }
        }
        editID.setText(strDeviceId);
        if (m_bRoot) {
            textRoot.setVisibility(View.VISIBLE);
        }
        if (m_bAutoDismiss) {
            // Runs on the Timer thread, so UI changes are posted through runOnUiThread. Starting
            // from m_iTick 10, runs one second apart show 9 down to 1, and the tenth run reaches 0
            // and closes the screen.
            taskCountdown = new TimerTask() {
                public void run() {
                    m_iTick--;
                    if (m_iTick > 0) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                String strCount = new String();
                                strCount = String.format(getString(R.string.register_smg_or_wait), m_iTick);
                                textCountdown.setText(strCount);
                            }
                        });
                    } else {
                        // Cancelling both the task and the timer stops further runs before finish
                        // is called.
                        taskCountdown.cancel();
                        timerCountdown.cancel();
                        finish();
                    }
                }

            };
            timerCountdown = new Timer();
            timerCountdown.scheduleAtFixedRate(taskCountdown, 1000, 1000);
        } else if (m_iRType > 0) {
            textCountdown.setText(R.string.smg_registered);
            textCountdown.setTextColor(Color.GREEN);
            if (m_iRType == 1) {
                textKey.setText(R.string.licensed_professional);
                btnReg.setText("Enter Power Upgrade Key");
            } else {
                textKey.setText(R.string.licensed_power_upgrade);
                ViewGroup.LayoutParams lp = btnReg.getLayoutParams();
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                btnReg.setLayoutParams(lp);
            }
            btnRVW.setVisibility(View.GONE);
        } else {
            // An unregistered screen without auto-dismiss shows no countdown line at all.
            textCountdown.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the input unchanged when it is empty, already contains a dash, or is not exactly
     * sixteen characters. Otherwise a dash goes before indices 4, 8 and 12, so ABCDEFGHIJKLMNOP
     * becomes ABCD-EFGH-IJKL-MNOP.
     */
    private String prepareKeyWithSeparator(String txtKey) {
        if (TextUtils.isEmpty(txtKey) || txtKey.toString().contains("-") ||
                txtKey.length() != 16) {
            return txtKey;
        }
        String strStr = "";
        for (int i = 0; i < txtKey.length(); i++) {
            if (i == 4 || i == 8 || i == 12) {
                strStr = strStr + "-";
                strStr = strStr + (txtKey.charAt(i));
            } else {
                strStr = strStr + (txtKey.charAt(i));
            }
        }
        return strStr;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Only has an effect before onCreate, because that is where m_bAutoDismiss is read and the
     * timer is started.
     */
    void setAutodismiss(int iDismissPeriod) {
        m_iTick = iDismissPeriod;
        m_bAutoDismiss = true;
    }

    /**
     * Puts the raw field text, including any dashes the user typed, into the result. The button
     * handlers call finish right after, which delivers the result.
     */
    void saveRegKey(int iResult) {
        // Prepare intent which is to send back
        Intent intent = new Intent();
        intent.putExtra(EXTRA_REG_KEY, editKey.getText().toString());

        setResult(iResult, intent);
    }

    /**
     * commit writes synchronously, so the flag is stored before doShowIslOptions opens the next
     * screen.
     */
    void savePreferences() {
        SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = mySharedPrefs.edit();
        editor.putBoolean("internet_license", m_bInternetLicense);
        SerialMagicGearsApp.gLogger.putt("RegisterActivity.savePreference\n");
        editor.commit();
    }

    void loadPreferences() {
        SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The stored key is read into m_strKey along with the license flag.
        m_strKey = mySharedPrefs.getString("reg_key", "");
        m_bInternetLicense = mySharedPrefs.getBoolean("internet_license", false);
    }

    void doShowIslOptions() {
        final Intent isloptionsIntent = new Intent(this, CloudPreferenceActivity.class);
        // Started without expecting a result, so this screen is unaffected by what is chosen
        // there.
        startActivity(isloptionsIntent);
    }

}
