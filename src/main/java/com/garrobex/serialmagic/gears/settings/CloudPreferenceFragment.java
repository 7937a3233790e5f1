/*
 * Shows account login settings from an XML preference resource, keeps the username and a starred
 * mask of the password as their summaries, and checks the account on request. A click on the
 * validation preference reads both fields and, when neither is empty, starts a verification task
 * that is given the handler; a MESSAGE_CIH_VERIFY message carries two flags that showToast turns
 * into one of three messages. A change listener registered in onResume and removed in onPause
 * refreshes the summary of the changed key. Separately, packet-mode, btsn and column values are
 * read from default shared preferences on create and resume and written back on pause.
 */
package com.garrobex.serialmagic.gears.settings;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import com.garrobex.serialmagic.gears.R;
import com.garrobex.serialmagic.gears.VerifyCIHAccount;
import com.garrobex.serialmagic.gears.utils.ToastApp;

import java.util.Arrays;

public class CloudPreferenceFragment extends PreferenceFragment implements OnSharedPreferenceChangeListener {

    /**
     * Message code that the handler treats as a verification result; it ignores all other codes.
     */
    public static final int MESSAGE_CIH_VERIFY = 1;
    /**
     * Mirrors of stored values: loadPreferences fills them and savePreferences writes them back
     * unchanged. The column names' initial values also act as defaults when loading.
     */
    private Boolean packet_mode_on = true;
    private String btsn = "";
    int col2_state = View.GONE;
    int col3_state = View.GONE;
    int col4_state = View.GONE;
    int col5_state = View.GONE;
    String col1_name = "Scan";
    String col2_name = "";
    String col3_name = "";
    String col4_name = "";
    String col5_name = "";

    /**
     * Built with no looper argument, so it uses the looper of the thread that creates the
     * fragment, and handleMessage runs there.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_CIH_VERIFY:
                    // Each flag reads false if the bundle lacks it; two false flags give the
                    // not-valid message.
                    boolean is_exception_while_sending = msg.getData().getBoolean("is_exception_while_sending");
                    boolean is_cih_account_ok = msg.getData().getBoolean("is_cih_account_ok");
                    showToast(is_exception_while_sending, is_cih_account_ok);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadPreferences();
        addPreferencesFromResource(R.xml.preference_cih);

        // findPreference returns null for a key missing from the resource, and initSummary then
        // does nothing.
        initSummary((EditTextPreference) findPreference("isl_user"));
        initSummary((EditTextPreference) findPreference("isl_pass"));

        Preference myPreCIHAccountValidation = findPreference("btn_open_account_validation");
        myPreCIHAccountValidation.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                openAccountValidation();
                // Returning true marks the click as handled.
                return true;
            }});
    }

    private void openAccountValidation(){
        String cihUser = ((EditTextPreference) findPreference("isl_user")).getText();
        String cihPass = ((EditTextPreference) findPreference("isl_pass")).getText();

        // A null or empty username or password shows a prompt and starts no task.
        if (cihUser == null || cihPass == null || cihUser.equals("") || cihPass.equals("")){
            ToastApp.toastInfo(getActivity(), "Please enter login and password", Toast.LENGTH_LONG);
            return;
        }
        // The handler is passed so the task can post its result back to this fragment.
        new VerifyCIHAccount().startVerifyCihAccountTask(handler, cihUser, cihPass);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the fields so they match what is stored on return to the screen.
        loadPreferences();
        // Registered only while resumed, so summaries refresh only while the screen is active.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs while the listener is still registered, so changed keys from this commit reach
        // onSharedPreferenceChanged; those keys are not on this screen, so nothing updates.
        savePreferences();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    private void showToast(boolean is_exception_while_sending, boolean is_cih_account_ok){
        // A result can arrive after the fragment is detached; with no activity there is no
        // context, so the toast is dropped.
        if (getActivity() == null) {
            return;
        }
        // A sending failure takes precedence, and the validity flag is then not looked at.
        if(is_exception_while_sending){
            ToastApp.toastInfo(getActivity(), "Can't get info from portal.example \n Please check your internet connection", Toast.LENGTH_LONG);
            return;
        }

        if (is_cih_account_ok)
            ToastApp.toastInfo(getActivity(), "Cloud-In-Hand account is valid", Toast.LENGTH_LONG);
        else {
            ToastApp.toastInfo(getActivity(), "Cloud-In-Hand account not valid\nUsername or Password not correct", Toast.LENGTH_LONG);
        }
    }


    void savePreferences(){
        SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = mySharedPrefs.edit();
        editor.putBoolean("packet_mode_on", packet_mode_on);
        editor.putString("btsn", btsn);

        editor.putInt("col2_state", col2_state);
        editor.putInt("col3_state", col3_state);
        editor.putInt("col4_state", col4_state);
        editor.putInt("col5_state", col5_state);

        editor.putString("col1_name", col1_name);
        editor.putString("col2_name", col2_name);
        editor.putString("col3_name", col3_name);
        editor.putString("col4_name", col4_name);
        editor.putString("col5_name", col5_name);

        // commit writes synchronously, so the values are stored before unregistering follows.
        editor.commit();
    }

    public void loadPreferences(){
        SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        packet_mode_on = mySharedPrefs.getBoolean("packet_mode_on", true);
        // The default differs from the field's initial value: with nothing stored, btsn becomes
        // Unknown, and the next pause stores Unknown.
        btsn = mySharedPrefs.getString("btsn", "Unknown");

        col2_state = mySharedPrefs.getInt("col2_state", View.GONE);
        col3_state = mySharedPrefs.getInt("col3_state", View.GONE);
        col4_state = mySharedPrefs.getInt("col4_state", View.GONE);
        col5_state = mySharedPrefs.getInt("col5_state", View.GONE);

        // With nothing stored, col1_name stays Scan and the other names stay empty.
        col1_name = mySharedPrefs.getString("col1_name", col1_name);
        col2_name = mySharedPrefs.getString("col2_name", col2_name);
        col3_name = mySharedPrefs.getString("col3_name", col3_name);
        col4_name = mySharedPrefs.getString("col4_name", col4_name);
        col5_name = mySharedPrefs.getString("col5_name", col5_name);
    }

    @Override
    public void onSharedPreferenceChanged(
            SharedPreferences sharedPreferences, String key) {
        // findPreference returns null for keys not on this screen, and updatePrefSummary then does
        // nothing.
        updatePrefSummary(findPreference(key));
    }

    /**
     * Username shows as typed; password shows one star per character, so a six-character password
     * shows ******. Null text keeps the summary from the resource.
     */
    private void initSummary(EditTextPreference p) {
        if (p != null) {
            if(p.getKey().equals("isl_user")){
                String text = p.getText();
                if (text != null)
                    p.setSummary(text);
            }
            else if(p.getKey().equals("isl_pass")){
                String text = p.getText();
                if (text != null) {
                    int pasLength = text.length();
                    char[] charArray = new char[pasLength];
                    Arrays.fill(charArray, '*');
                    p.setSummary(String.valueOf(charArray));
                }
            }
        }
    }

    /**
     * Same summaries as initSummary for a changed key; the match ignores case, and the cast
     * assumes both keys are EditTextPreference entries.
     */
    private void updatePrefSummary(Preference p) {
        if (p != null) {
            if (p.getKey().equalsIgnoreCase("isl_user")) {
                EditTextPreference p1 = (EditTextPreference) p;
                String text = p1.getText();
                if (text != null)
                    p1.setSummary(text);
            }
            else if (p.getKey().equalsIgnoreCase("isl_pass")) {
                EditTextPreference p1 = (EditTextPreference) p;
                String text = p1.getText();
                if (text != null) {
                    int pasLength = text.length();
                    char[] charArray = new char[pasLength];
                    Arrays.fill(charArray, '*');
                    p1.setSummary(String.valueOf(charArray));
                }
            }
        }
    }
}
