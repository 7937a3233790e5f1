package com.garrobex.serialdevicemanager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garrobex.bluetoothlib.BluetoothThread;
import com.garrobex.loggerlib.LoggerSinglton;
import com.garrobex.scanners.Constants;
import com.garrobex.scanners.ScannerHandler;
import com.garrobex.scanners.ScannerParams;
import com.garrobex.serialdevicemanager.bluetoothspp.DeviceHandler;
import com.garrobex.serialdevicemanager.devicemanager.CallbacksSender;
import com.garrobex.serialdevicemanager.devicemanager.ConstantsSdm;
import com.garrobex.serialdevicemanager.devicemanager.DeviceListSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import com.garrobex.serialdevicemanager.ndef.CloneIDNDEFActivity;
import com.garrobex.serialdevicemanager.nf4credentialsprofile.Nf4CredTypeBaseFormat;
import com.garrobex.serialdevicemanager.nf4credentialsprofile.Nf4CredTypeProfileEngine;
import com.garrobex.serialdevicemanager.settings.NF4ContactlessConfigSettingsActivitySDM;
import com.garrobex.serialdevicemanager.settings.NF4FACSettingsActivitySDM;
import com.garrobex.serialdevicemanager.settings.NF4PAcSettingsActivitySDM;
import com.garrobex.serialdevicemanager.settings.NF4PreferedDataTypeActivitySDM;
import com.garrobex.serialdevicemanager.settings.RS4ContactlessConfigSettingsActivitySDM;
import com.garrobex.serialdevicemanager.utilssio.SearchableList;
import com.garrobex.serialdevicemanager.utilssio.ToastSdm;
import com.garrobex.serialdevicemanager.utilssio.androidprocesses.DeviceAbilityChecker;

import java.util.Arrays;
import java.util.List;

/**
 * Implements the group-adapter callback so that toggling a device in the group dialog redraws that
 * dialog's list, and the shared-preference listener so that every persisted edit on this screen is
 * handled as soon as it is written.
 */
public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener,
    GroupDeviceAdapter.DeviceGroupInterface {

  /**
   * Preference keys used with findPreference on the inflated layout, with direct SharedPreferences
   * writes and with the key dispatch in onSharedPreferenceChanged; each must match a key in the
   * layout, or the lookup returns null and the cast field stays null.
   */
  public static String writeNdefKey = "pref_write_ndef";
  public static String setupScannerKey = "pref_setup_scanner";

  /**
   * The preference under this key is removed from the root screen for every device in
   * updateVisiblePreferences, so it is never shown; onPurchaseScannerClick is the code path tied
   * to it.
   */
  public static String purchaseScannerKey = "pref_purchase_scanner";
  public static String batchModeKey = "pref_batch_mode";
  public static String autoclearBatchKey = "pref_autoclear_batch";

  public static String setupTimeKey = "pref_setup_time";
  public static String showUnitTypeKey = "pref_show_unit_type";
  public static String actionByteKey = "pref_action_byte";
  public static String ignoreUnstableKey = "pref_ignore_unstable";
  public static String startFlagKey = "pref_start_flag";
  public static String showMonitorScanKey = "pref_show_monitor_scan";
  public static String tagTypeKey = "pref_tag_type";
  public static String autoOffTimeKey = "pref_auto_off_time";
  public static String unitTypeKey = "pref_unit_type";
  public static String rfidOrBarcodeKey = "pref_rfid_or_barcod";
  public static String roundDownEnableKey = "pref_round_down_enable";
  public static String enableRtsKey = "pref_enable_rts";
  public static String roundDownValueKey = "pref_round_down_value";
  public static String disableRtsKey = "pref_disable_rts";
  public static String epcPostKey = "pref_epc_post";
  public static String pulseRtsKey = "pref_pulse_rts";
  public static String pcPostKey = "pref_pc_post";
  public static String pulseTimeRtsKey = "pref_pulse_time_rts";
  public static String crcPostKey = "pref_crc_post";
  public static String fixedNumberDigitsKey = "pref_fixed_number_of_digits";
  public static String byteOrderPostKey = "pref_byte_order_post";
  /**
   * Antenna 0 is looked up only into a local variable in onCreate; only antennas 1 to 3 get
   * fields, because saving starts the antenna mask from the scanner type instead of reading a
   * checkbox.
   */
  public static String antenna0Key = "pref_atenna0";
  public static String tidPostKey = "pref_tid_post";
  public static String antenna1Key = "pref_atenna1";
  public static String utidoPostKey = "pref_utido_post";
  public static String antenna2Key = "pref_atenna2";
  public static String userDataPostKey = "pref_user_data_post";
  public static String antenna3Key = "pref_atenna3";
  public static String userDataSizeKey = "pref_user_data_size";
  public static String watchDogTimerKey = "pref_watch_dog_timer";
  public static String userDataSize1Key = "pref_user_data_size1";


  public static String userDataPagesKey = "pref_user_data_pages";

  public static String separatorKey = "pref_separator";
  public static String antennaPostKey = "pref_antenna_post";
  public static String rssiPostKey = "pref_rssi_post";
  public static String rawModeKey = "pref_raw_mode";
  public static String enableBeepKey = "pref_enable_beep";
  public static String constantReadModeKey = "pref_constant_read_mode";
  public static String showTechInfoKey = "pref_show_tech_info";
  public static String keyboardModeKey = "pref_keyboard_mode";
  public static String bluesnapTypeKey = "pref_bluesnap_type";
  public static String scanningTimeKey = "pref_scanning_time";
  public static String delayBleBlockKey = "pref_delay_ble_block";
  public static String streamMonitorTimeKey = "pref_stream_monitor_time";
  public static String packetByTimerModeKey = "pref_packet_by_timer_mode";
  /**
   * The bit count and its companion checkbox also drive the summary of the CSN credential screen
   * whenever the count is above zero.
   */
  public static String idBitCountKey = "pref_id_bit_count";
  public static String idBitCountSideKey = "pref_id_bit_count_side_calculation";
  public static String rs4ContactlessConfigKey = "pref_sdm_rs4_contactless_config";
  public static String nf4ContactlessConfigKey = "pref_sdm_nf4_contactless_config";
  public static String rs4CsnCredentialFormatKey = "pref_sdm_rs4_csn_credential_format";
  public static String intervalTimeKey = "pref_interval_time";
  public static String nf4SearchTagDelayKey = "pref_nf4_search_tag_delay";

  public static String readerPowerKey = "pref_reader_power";
  public static String scanfobModeKey = "pref_scanfob_mode";


  public static String writeEpcKey = "pref_write_epc";
  public static String writeAfiKey = "pref_write_afi";
  public static String writeNdxKey = "pref_write_ndx";
  public static String writeUserDataKey = "pref_write_user_data";
  public static String assignFingerprintKey = "pref_assign_fingerprint";
  /**
   * Checking the box under this key opens the FAC settings activity straight away; the result
   * comes back as request 6 and triggers a save.
   */
  public static String nf4FacCheckboxKey = "nf4_fac_checbox";


  public static String lockTagKey = "pref_lock_tag";
  /**
   * The fragment that messageHandler forwards to. It is set at the end of a successful onCreate
   * and cleared in onDestroy, so a message posted while it is null is consumed without any effect
   * on the screen.
   */
  private static SettingsFragment activeFragment = null;

  IntentFilter connectionFilter; // фильтр для событий подключения

  /**
   * Static, so that the static send methods can post to it without holding a fragment; it reaches
   * the screen only through activeFragment. msg.what selects the action, and every argument
   * travels in the message's Bundle.
   */
  private static final Handler messageHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {

      if (activeFragment != null) {
        switch (msg.what) {
          case 1: { // write tag result
            Bundle b = msg.getData();
            String strAddress = b.getString("address");
            int iCommand = b.getInt("command");
            int iResult = b.getInt("result");
            String strMessage = b.getString("message");

            LoggerSinglton.getInstance().putt("DeviceSettingsActivity.Handler.[MSG_RESULT_WRITE_TAG] Addr:%s  Cmd:%d Result:%d Message: %s\n",
                strAddress,
                iCommand,
                iResult,
                strMessage);
            // The wait dialog is closed for every result. Only a result of 0 goes on to a notice,
            // and an empty message is replaced by a default text so the notice is never blank.
            activeFragment.updateProgressDialog(3, "", "");
            if (iResult == 0) { // bad result
              if (strMessage.length() == 0) {
                strMessage = "Failed to write tag";
              }
              activeFragment.showWriteTagResult(strAddress, strMessage);
            }
          }
          break;
          case 2: { // address toast
            Bundle b = msg.getData();
            String strAddress = b.getString("address");
            String strMessage = b.getString("message");
            activeFragment.showAddressToast(strAddress, strMessage);
          }
          break;
          case 3: { // show wait
            // Action 2 reuses a dialog that is already showing and only swaps its text, so
            // repeated wait messages never stack several dialogs.
            activeFragment.updateProgressDialog(2, "", activeFragment.getString(R.string.please_wait));
          }
          break;
          case 4: { // lock tag result
            Bundle b = msg.getData();
            int iResult = b.getInt("result");
            // The lock result code is only logged; success and failure both simply close the wait
            // dialog.
            LoggerSinglton.getInstance().putt("DeviceSettingsActivity.Handler.[MSG_RESULT_LOCK_TAG] Result:%d\n",
                iResult);
            // Dismiss dialog
            activeFragment.updateProgressDialog(3, "", "");
          }
          break;
          case 5: { // hide progress
            activeFragment.updateProgressDialog(3, "", "");
          }
          break;
          default:
            break;
        }
      }
    }
  };

  /**
   * One checkbox per antenna bit. When loading, bits 2, 4 and 8 of scannerParams.antennas set the
   * boxes; when saving, checked boxes add the same values back.
   */
  private CheckBoxPreference antenna1Pref;
  private CheckBoxPreference antenna2Pref;
  private CheckBoxPreference antenna3Pref;


  /**
   * Cached once in onCreate. updateVisiblePreferences later detaches many of these from the
   * screen, but the references keep their values, which is why savePreferencesToDeviceDB can read
   * every widget, including hidden ones.
   */
  private ListPreferenceShowValueInSummary actionBytePref;
  private ListPreferenceShowValueInSummary startBytePref;
  private ListPreferenceShowValueInSummary tagTypePref;
  private ListPreferenceShowValueInSummary unitTypePref;
  private CheckBoxPreference roundDownEnablePref;
  private EditTextPreference rtsPulseTimePref;


  private ListPreferenceShowValueInSummary roundDownValuePref;
  private ListPreferenceShowValueInSummary epcPostPref;
  private ListPreferenceShowValueInSummary pcPostPref;
  private ListPreferenceShowValueInSummary crcPostPref;
  private ListPreferenceShowValueInSummary byteOrderPostPref;
  private ListPreferenceShowValueInSummary tidPostPref;
  private ListPreferenceShowValueInSummary utidoPostPref;
  private ListPreferenceShowValueInSummary userDataPostPref;
  private ListPreferenceShowValueInSummary userDataSizePref;
  /**
   * Free-text user-data size; updatePreferenceSummary clamps it to 1..65536, and for most types it
   * is the size that gets saved.
   */
  private EditTextPreference userDataSizeEditPref;

  /**
   * Page count used as the user-data size for scanner type 32: savePreferencesToDeviceDB stores
   * its progress in place of the edit-box text.
   */
  private PagesSeekBarPreference userDataPagesPref;

  private ListPreferenceShowValueInSummary separatorPref;
  private ListPreferenceShowValueInSummary antennaPostPref;
  private CheckBoxPreference rssiPostPref;
  private CheckBoxPreference rawModePref;
  private CheckBoxPreference beepPref;
  private CheckBoxPreference constantReadPref;
  private CheckBoxPreference showTechInfoPref;
  private CheckBoxPreference keyboardModePref;
  private CheckBoxPreference nf4FacCheckboxPref;
  private ListPreferenceShowValueInSummary bluesnapTypePref;
  private TimingSeekBarPreference scanningTimePref;
  private TimingSeekBarPreference intervalTimePref;
  private NF4DelaySeekBarPreference nf4SearchTagDelayPref;
  private TimingSeekBar2Preference delayBleBlockPref;
  private StreamMonitorSeekBarPreference streamMonitorPref;
  private PacketByTimerSeekBarPreference packetByTimerPref;
  private WatchDogTimerSeekBarPreference watchDogTimerPref;
  private PowerSeekBarPreference readerPowerPref;
  private ListPreferenceShowValueInSummary scanfobModePref;
  private ListPreferenceShowValueInSummary scanfobModeCopyPref;

  private IDBitSeekBarPreference idBitCountPref;
  private CheckBoxPreference idBitCountSidePref;

  /**
   * Set by updateVisiblePreferences and null before that, so every code that writes its summary
   * checks for null first.
   */
  PreferenceScreen csnCredentialScreen;

  private CheckBoxPreference batchModePref;
  private CheckBoxPreference showUnitTypePref;
  private CheckBoxPreference ignoreUnstablePref;
  private CheckBoxPreference autoclearBatchPref;
  private CheckBoxPreference setupTimePref;
  private ListPreferenceShowValueInSummary autoOffTimePref;
  private ListPreferenceShowValueInSummary rfidOrBarcodePref;

  /**
   * Shared by the contactless-config and heartbeat click listeners. A click on any of them less
   * than 1000 ms after the last accepted one is refused; clicks at 5000 ms and 5600 ms start only
   * one activity.
   */
  private long lastClickTime = 0;

  private Preference writeNdefPref;
  private Preference writeEpcPref, writeAfiPref, writeNdxPref;
  private Preference writeUserDataPref;
  private Preference assignFingerprintPref;

  private Preference lockTagPref;

  private Preference setupScannerPref;
  private Preference purchaseScannerPref;

  private Preference rs4ContactlessPref;
  private Preference nf4ContactlessPref;
  private Preference pacsNf4Pref;
  private Preference epcCsnPostPref;
  private ListPreferenceShowValueInSummary rs4CsnFormatPref;
  private EditTextPreference fixedNumberDigitsPref;

  /**
   * The device being edited and its parameter object. initPrefWithInitialValues reads
   * scannerParams, and savePreferencesToDeviceDB writes into that same object before handing it
   * on.
   */
  SioDevice device;
  DeviceListSingleton deviceList;
  ScannerParams scannerParams;
  private String deviceName = null;
  /**
   * Set from the device in onCreate and used as the key for every handler call, for the broadcast
   * filter in SdmBcastReceiver and for the group lists.
   */
  private String deviceAddress;
  boolean isBleDevice = false;
  /**
   * Numeric type detected in onCreate from the device name, the BLE flag and the BLE service type.
   * Visibility, power range, label choice and the save remapping all branch on it.
   */
  int scannerType = 0;

  DeviceHandler deviceHandler;

  SdmHandler sdmHandler;

  ProgressDialog progressDialog;
  /**
   * Title given to the reader-power slider; setReaderPowerRange replaces it with a device-specific
   * string when the name matches one.
   */
  String powerLabel = "Reader power";
  /**
   * Full-scale value for the percent power display, replaced in onCreate by powerBaseFor. A
   * percent p is shown as powerBase * p / 100, so 40% with base 500 reads 200.
   */
  int powerBase = 150;


  /**
   * Null until onCreateOptionsMenu runs; tintMenuItems does nothing while it is null.
   */
  Menu optionsMenu;

  /**
   * Rebuilt by refreshGroupDevices each time the group dialog opens and each time a grouped device
   * is saved, so it reflects the active list at that moment.
   */
  private SearchableList<SioDevice> groupDeviceList;

  /**
   * Non-null only while the group dialog is open; the OK button clears it, and
   * onDeviceGroupChanged checks it before redrawing.
   */
  public ArrayAdapter<SioDevice> groupAdapter;

  /**
   * Summary shows the tag ID stored under "heartbeat_tag"; it is refreshed when the monitor
   * activity returns with request 52.
   */
  Preference heartbeatPref;

  SdmBcastReceiver connectionReceiver = null;

  /**
   * True while the direct-mode dialog is open. It stops the revert done inside that dialog, which
   * fires the listener again, from opening a second dialog.
   */
  boolean keyboardDialogOpen = false;

  /**
   * Only redraws the dialog list. The menu colour is refreshed later, when the dialog's OK button
   * calls refreshGroupSettings.
   */
  @Override
  public void onDeviceGroupChanged(String address, boolean check) {

    if (null != groupAdapter) {
      groupAdapter.notifyDataSetChanged();
    }
  }

  /**
   * Lists the active devices of the current scanner type, with the current device always included,
   * and lets the adapter toggle group membership. Back and outside touches are disabled, so OK is
   * the only way out; it drops the adapter and recolours the menu.
   */
  private void showGroupDevicesDialog() {
    SdmHandler.gLogger.putt("showGloballyDialog\n");
    refreshGroupDevices();

    final ListView listViewGateways = new ListView(getActivity());

    AlertDialog.Builder builder;

    groupAdapter = new GroupDeviceAdapter(getActivity(), groupDeviceList, deviceAddress);
    listViewGateways.setAdapter(groupAdapter);

    ((GroupDeviceAdapter)groupAdapter).setDeviceGroupListener(this);

    builder = new AlertDialog.Builder(getActivity());

    builder.setCancelable(false);
    String m_strTagID;
    m_strTagID = String.format("Device Type settings\nType: %s", ScannerHandler.scannerTypeToString(scannerType));
    SdmHandler.gLogger.putt("showGloballyDialog\n" + m_strTagID);
    builder.setTitle(m_strTagID);
    builder.setMessage("   ");
    builder.setView(listViewGateways);

    AlertDialog m_hActiveDialog = builder.create();
    m_hActiveDialog.setCanceledOnTouchOutside(false);

    m_hActiveDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", (dialog, arg1) -> {
      groupAdapter = null;

      // Dismiss dialog
      dialog.dismiss();

      // Update group settings
      refreshGroupSettings(deviceAddress);
    });


    m_hActiveDialog.show();
  }

  /**
   * Copies the stored parameters into the widgets. It writes through the cached fields, so it must
   * run after the onCreate lookups, and after scannerType is set, which picks the auto-off list.
   * It also writes values back into scannerParams (clamped auto-off time, digit count, credential
   * format, and the tag type for two device kinds), so the stored object can change before the
   * user edits anything.
   */
  public void initPrefWithInitialValues(ScannerParams scannerParams) {
    SdmHandler.gLogger.putt("SettingsFragment.initPrefWithInitialValues.  tag_type or unit_type or bluesnap_type = %s\n", scannerParams.tag_type);
    SdmHandler.gLogger.putt("SettingsFragment.initPrefWithInitialValues.  epc_posting_format = %s\n", scannerParams.epc_posting_format);
    SdmHandler.gLogger.putt("SettingsFragment.initPrefWithInitialValues.  pc_posting_format = %s\n", scannerParams.pc_posting_format);
    SdmHandler.gLogger.putt("SettingsFragment.initPrefWithInitialValues.  crc_posting_format = %s\n", scannerParams.crc_posting_format);
    SdmHandler.gLogger.putt("SettingsFragment.initPrefWithInitialValues.  byte order = %s\n", scannerParams.byteOrderPost);
    SdmHandler.gLogger.putt("SettingsFragment.initPrefWithInitialValues.  tid_posting_format = %s\n", scannerParams.tid_posting_format);
    SdmHandler.gLogger.putt("SettingsFragment.initPrefWithInitialValues.  utidu_posting_format = %s\n", scannerParams.utidu_posting_format);
    SdmHandler.gLogger.putt("SettingsFragment.initPrefWithInitialValues.  userdata_posting_format = %s\n", scannerParams.userdata_posting_format);
    SdmHandler.gLogger.putt("SettingsFragment.initPrefWithInitialValues.  userdata_size = %s\n", scannerParams.userdata_size);
    SdmHandler.gLogger.putt("SettingsFragment.initPrefWithInitialValues.  rfid_delimiter = %s\n", scannerParams.rfid_delimiter);
    SdmHandler.gLogger.putt("SettingsFragment.initPrefWithInitialValues.  rfid_rssi_post = %b\n", scannerParams.rfid_rssi_post);
    SdmHandler.gLogger.putt("SettingsFragment.initPrefWithInitialValues.  rfid_constant_read = %b\n", scannerParams.rfid_constant_read);
    SdmHandler.gLogger.putt("SettingsFragment.initPrefWithInitialValues.  show_tech_info = %b\n", scannerParams.show_tech_info);
    SdmHandler.gLogger.putt("SettingsFragment.initPrefWithInitialValues.  keyboard_mode = %b\n", scannerParams.keyboard_mode);
    SdmHandler.gLogger.putt("SettingsFragment.initPrefWithInitialValues.  rfid_scanning_time = %d\n", scannerParams.rfid_scanning_time);
    SdmHandler.gLogger.putt("SettingsFragment.initPrefWithInitialValues.  rfid_interval_time = %d\n", scannerParams.rfid_interval_time);
    SdmHandler.gLogger.putt("SettingsFragment.initPrefWithInitialValues.  delay_ble_block = %d\n", scannerParams.delay_ble_block);
    SdmHandler.gLogger.putt("SettingsFragment.initPrefWithInitialValues.  rfid_reader_power = %d\n", scannerParams.rfid_reader_power);
    SdmHandler.gLogger.putt("SettingsFragment.initPrefWithInitialValues.  bRawMode = %b\n", scannerParams.bRawMode);
    SdmHandler.gLogger.putt("SettingsFragment.initPrefWithInitialValues.  bBeep = %b\n", scannerParams.bBeep);
    SdmHandler.gLogger.putt("SettingsFragment.initPrefWithInitialValues.  StartByte = %d\n", scannerParams.iStartByte);
    SdmHandler.gLogger.putt("SettingsFragment.initPrefWithInitialValues.  ActionByte = %d\n", scannerParams.iActionByte);
    SdmHandler.gLogger.putt("SettingsFragment.initPrefWithInitialValues.  scanfob mode = %s\n", scannerParams.rfid_scanfob_nfc_mode);
    SdmHandler.gLogger.putt("SettingsFragment.initPrefWithInitialValues.  batch_mode or show_unit_type or Ignore unstable = %B\n", scannerParams.batch_mode);
    SdmHandler.gLogger.putt("SettingsFragment.initPrefWithInitialValues.  autoclear_batch = %B\n", scannerParams.autoclear_batch);
    SdmHandler.gLogger.putt("SettingsFragment.initPrefWithInitialValues.  setup_time = %B\n", scannerParams.setup_time);
    SdmHandler.gLogger.putt("SettingsFragment.initPrefWithInitialValues.  stream_monitor_time = %d\n", scannerParams.stream_monitor_time);
    SdmHandler.gLogger.putt("SettingsFragment.initPrefWithInitialValues.  packet_by_timer = %d\n", scannerParams.packet_by_timer);
    SdmHandler.gLogger.putt("SettingsFragment.initPrefWithInitialValues.  auto_off_time = %d\n", scannerParams.auto_off_time);
    SdmHandler.gLogger.putt("SettingsFragment.initPrefWithInitialValues.  rs4CredentialFormat = %s\n", scannerParams.RS4PACSCredentialFormat);
    SdmHandler.gLogger.putt("SettingsFragment.initPrefWithInitialValues.  fixed_number_digits = %d\n", scannerParams.fixed_number_digits);
    SdmHandler.gLogger.putt("SettingsFragment.initPrefWithInitialValues.  antennas = %d\n", scannerParams.antennas);
    SdmHandler.gLogger.putt("SettingsFragment.initPrefWithInitialValues.  watch_dog_timer = %d\n", scannerParams.watch_dog_timer);
    SdmHandler.gLogger.putt("SettingsFragment.initPrefWithInitialValues.  id_bit_count = %d\n", scannerParams.id_bit_count);
    SdmHandler.gLogger.putt("SettingsFragment.initPrefWithInitialValues.  id_bit_count = %d\n", scannerParams.id_bit_count);
    SdmHandler.gLogger.putt("SettingsFragment.initPrefWithInitialValues.  bGroup = %B\n", scannerParams.bGroup);
    SdmHandler.gLogger.putt("SettingsFragment.initPrefWithInitialValues.  show_tech_info = %B\n", scannerParams.show_tech_info);
    SdmHandler.gLogger.putt("SettingsFragment.initPrefWithInitialValues.  keyboard_mode = %B\n", scannerParams.keyboard_mode);
    SdmHandler.gLogger.putt("SettingsFragment.initPrefWithInitialValues.  nf4_search_tag_delay = %d\n", scannerParams.nf4_search_tag_delay);

    // The slider values are committed to SharedPreferences under their keys before the widgets are
    // set below. When called from onCreate the change listener is not registered yet, since that
    // happens in onResume, so neither these writes nor the setValue calls further down trigger any
    // handling.
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
    SharedPreferences.Editor editor = sharedPref.edit();
    editor.putInt(scanningTimeKey, scannerParams.rfid_scanning_time);
    editor.putInt(intervalTimeKey, scannerParams.rfid_interval_time);
    editor.putInt(delayBleBlockKey, scannerParams.delay_ble_block);
    editor.putInt(streamMonitorTimeKey, scannerParams.stream_monitor_time);
    editor.putInt(packetByTimerModeKey, scannerParams.packet_by_timer);
    editor.putInt(nf4SearchTagDelayKey, scannerParams.nf4_search_tag_delay);
    editor.commit();

    // Two device kinds are recognised by name-check methods and also overwrite tag_type with their
    // entry. Entries 2 to 4 are chosen only when the device name equals the entry text exactly.
    // Otherwise an empty value falls back to entry 0, and a non-empty value is kept.
    if (ScannerHandler.isDeviceDB9(deviceName)) {
      bluesnapTypePref.setValue(getResources().getStringArray(R.array.bluesnap_type_sdm)[0]);
      this.scannerParams.tag_type = bluesnapTypePref.getValue();
    } else if (ScannerHandler.isDeviceDEX(deviceName)) {
      bluesnapTypePref.setValue(getResources().getStringArray(R.array.bluesnap_type_sdm)[1]);
      this.scannerParams.tag_type = bluesnapTypePref.getValue();
    } else if (deviceName.equals(getResources().getStringArray(R.array.bluesnap_type_sdm)[2])) {
      bluesnapTypePref.setValue(getResources().getStringArray(R.array.bluesnap_type_sdm)[2]);
    } else if (deviceName.equals(getResources().getStringArray(R.array.bluesnap_type_sdm)[3])) {
      bluesnapTypePref.setValue(getResources().getStringArray(R.array.bluesnap_type_sdm)[3]);
    } else if (deviceName.equals(getResources().getStringArray(R.array.bluesnap_type_sdm)[4])) {
      bluesnapTypePref.setValue(getResources().getStringArray(R.array.bluesnap_type_sdm)[4]);
    } else if (bluesnapTypePref.getValue().length() == 0) {
      bluesnapTypePref.setValue(getResources().getStringArray(R.array.bluesnap_type_sdm)[0]);
    }

    SdmHandler.gLogger.putt("SettingsFragment.bluesnapTypePref.value: %s\n", bluesnapTypePref.getValue());

    // The unit-type list shows tag_type because, for scanner type 29, savePreferencesToDeviceDB
    // stores the unit type in that field.
    unitTypePref.setValue(scannerParams.tag_type);
    epcPostPref.setValue(scannerParams.epc_posting_format);
    pcPostPref.setValue(scannerParams.pc_posting_format);
    crcPostPref.setValue(scannerParams.crc_posting_format);
    // A null or empty stored byte order leaves the widget at its current value, so a blank
    // parameter never clears the choice.
    if (scannerParams.byteOrderPost != null && scannerParams.byteOrderPost.contentEquals("") == false)
      byteOrderPostPref.setValue(scannerParams.byteOrderPost);
    tidPostPref.setValue(scannerParams.tid_posting_format);
    utidoPostPref.setValue(scannerParams.utidu_posting_format);
    userDataPostPref.setValue(scannerParams.userdata_posting_format);

    // Either size widget may be absent from the layout, in which case findPreference returned
    // null; that is why both are checked.
    if (userDataSizePref != null) {
      userDataSizePref.setValue(scannerParams.userdata_size);
    }

    if (userDataSizeEditPref != null) {
      // The stored size may carry a K suffix; the edit box receives the plain byte count, so "2K"
      // becomes "2048".
      userDataSizeEditPref.setText(updateUserDataSize(scannerParams.userdata_size));
    }

    separatorPref.setValue(scannerParams.rfid_delimiter);
    // antenna_post_type is used directly as an index into antenna_post_sdm. This is the inverse of
    // savePreferencesToDeviceDB, which maps entries 1 and 2 to 1 and 2 and anything else to 0.
    antennaPostPref.setValue(getResources().getStringArray(R.array.antenna_post_sdm)[scannerParams.antenna_post_type]);

    scanfobModePref.setValue(scannerParams.rfid_scanfob_nfc_mode);
    rawModePref.setChecked(scannerParams.bRawMode);
    rssiPostPref.setChecked(scannerParams.rfid_rssi_post);
    beepPref.setChecked(scannerParams.bBeep);
    constantReadPref.setChecked(scannerParams.rfid_constant_read);


    showTechInfoPref.setChecked(scannerParams.show_tech_info);
    keyboardModePref.setChecked(scannerParams.keyboard_mode);

    scanningTimePref.setmCurrentValue(scannerParams.rfid_scanning_time);
    intervalTimePref.setmCurrentValue(scannerParams.rfid_interval_time);
    nf4SearchTagDelayPref.setmCurrentValue(scannerParams.nf4_search_tag_delay);
    delayBleBlockPref.setmCurrentValue(scannerParams.delay_ble_block);
    streamMonitorPref.setmCurrentValue(scannerParams.stream_monitor_time);
    packetByTimerPref.setmCurrentValue(scannerParams.packet_by_timer);
    idBitCountPref.setmCurrentValue(scannerParams.id_bit_count);
    nf4FacCheckboxPref.setChecked(scannerParams.nf4_fac_post);
    idBitCountSidePref.setChecked(scannerParams.id_bit_count_side);

    // Start and action bytes are stored as numbers but shown as labels. byteToLabel converts them
    // here and labelToByte reverses it on save, so 13 round-trips through the CR label.
    startBytePref.setValue(byteToLabel(scannerParams.iStartByte));
    actionBytePref.setValue(byteToLabel(scannerParams.iActionByte));

    // All three boxes mirror batch_mode because savePreferencesToDeviceDB stores show-unit-type
    // (type 29) and ignore-unstable (type 39) in that same field; only the box that fits the
    // scanner type is saved back.
    batchModePref.setChecked(scannerParams.batch_mode);
    showUnitTypePref.setChecked(scannerParams.batch_mode);
    ignoreUnstablePref.setChecked(scannerParams.batch_mode);
    autoclearBatchPref.setChecked(scannerParams.autoclear_batch);
    setupTimePref.setChecked(scannerParams.setup_time);
    // For types 26 and 16, stored seconds become whole minutes clamped to 0..60 and are written
    // back. For example, 3700 s gives 61, is clamped to 60 and stored as 3600, and the list shows
    // "60 min". A result of 0 selects entry 6, which saving turns back into 0.
    if (scannerType == 26 || scannerType == 16) {
      autoOffTimePref.setEntries(R.array.auto_off_time_arr_4000_sdm);
      autoOffTimePref.setEntryValues(R.array.auto_off_time_arr_4000_sdm);
      autoOffTimePref.setDefaultValue(getResources().getStringArray(R.array.auto_off_time_arr_4000_sdm)[6]);
      int iAutoOff = scannerParams.auto_off_time  / 60;
      if (iAutoOff < 0) {
        iAutoOff = 0;
      } else if (iAutoOff > 60) {
        iAutoOff = 60;
      }
      scannerParams.auto_off_time = iAutoOff * 60;
      SdmHandler.gLogger.putt("SCANNER new auto_off_time=%d\n", scannerParams.auto_off_time);
      if (iAutoOff == 0) {
        autoOffTimePref.setValue(getResources().getStringArray(R.array.auto_off_time_arr_4000_sdm)[6]);
      } else {
        String value = String.format("%d min", scannerParams.auto_off_time / 60);
        autoOffTimePref.setValue(value);
      }
    } else {
      // Other types treat 0 as 300 s, so a device with no setting shows "5 min". Seconds are shown
      // in whole minutes, so 450 s shows "7 min".
      if (scannerParams.auto_off_time == 0)
        scannerParams.auto_off_time = 300;
      String value = String.format("%d min", scannerParams.auto_off_time / 60);
      autoOffTimePref.setValue(value);
    }

    // Entry 0 stands for batch_mode false and entry 1 for true; for types 17 and 18,
    // savePreferencesToDeviceDB turns the chosen entry back into batch_mode.
    if (scannerParams.batch_mode == false) {
      rfidOrBarcodePref.setValue(getResources().getStringArray(R.array.rfid_or_barcode_arr_sdm)[0]);
    } else {
      rfidOrBarcodePref.setValue(getResources().getStringArray(R.array.rfid_or_barcode_arr_sdm)[1]);
    }

    // A stored format containing the text "H10301 26-bit" is replaced by entry 3 of rs4_csn_format
    // before it is shown, and the replacement stays in scannerParams. A null format leaves the
    // widget unchanged.
    if (scannerParams.RS4PACSCredentialFormat != null) {
      if (scannerParams.RS4PACSCredentialFormat.contains("H10301 26-bit")) {
        scannerParams.RS4PACSCredentialFormat = getResources().getStringArray(R.array.rs4_csn_format)[3];
      }
      rs4CsnFormatPref.setValue(scannerParams.RS4PACSCredentialFormat);
    }

    // The digit count is clamped to 0..128 and written back, so a stored 200 becomes 128 in both
    // the parameters and the text box.
    int iFixedNumberDigits = scannerParams.fixed_number_digits;
    if (iFixedNumberDigits < 0) {
      iFixedNumberDigits = 0;
    } else if (iFixedNumberDigits > 128) {
      iFixedNumberDigits = 128;
    }
    scannerParams.fixed_number_digits = iFixedNumberDigits;
    String strValue = String.format("%d", iFixedNumberDigits);
    fixedNumberDigitsPref.setText(strValue);
    fixedNumberDigitsPref.setSummary(strValue);
    // antenna bit masks: 2 - antenna 1, 4 - antenna 2, 8 - antenna 3
    antenna1Pref.setChecked(((scannerParams.antennas & 2) == 2));
    antenna2Pref.setChecked(((scannerParams.antennas & 4) == 4));
    antenna3Pref.setChecked(((scannerParams.antennas & 8) == 8));

    // Watchdog and search delay are set last. They are pushed into their sliders directly and are
    // not committed to SharedPreferences above, except the search delay.
    watchDogTimerPref.setmCurrentValue(scannerParams.watch_dog_timer);
    nf4SearchTagDelayPref.setmCurrentValue(scannerParams.nf4_search_tag_delay);
  }

  /**
   * Order matters here. The device must be found first; the XML must be inflated before the
   * lookups; every lookup must finish before updateVisiblePreferences detaches preferences, since
   * findPreference cannot reach a detached one; and scannerType and powerBase must be set before
   * initPrefWithInitialValues and setReaderPowerRange read them.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The options menu carries the group-settings item handled in onOptionsItemSelected.
    setHasOptionsMenu(true);

    Bundle extras = getArguments();

    // The key matches the one written by newInstance.
    String strDeviceAddress = extras.getString("deviceAddress");
    DeviceListSingleton deviceListSingleton = DeviceListSingleton.getInstance();

    deviceList = deviceListSingleton;
    // If the device list or the device is missing, onCreate stops before loading any preferences,
    // so the screen stays empty and activeFragment is not set.
    if (deviceList == null)
      return;

    // Get the device to handle
    device = deviceList.getDevice(strDeviceAddress);
    if (device == null)
      return;

    scannerParams = device.getScannerParams();

    deviceName = device.getDeviceName();
    deviceAddress = device.getDeviceAddr();

    sdmHandler = SdmSingleton.getInstance();
    deviceHandler =  sdmHandler.getDeviceHandler();

    // The subtitle shows the device name and connection state; SdmBcastReceiver refreshes it when
    // the state changes.
    updateActionBarSubtitle(device);

    addPreferencesFromResource(R.xml.pref_sdm);

    actionBytePref = (ListPreferenceShowValueInSummary) findPreference(actionByteKey);
    startBytePref = (ListPreferenceShowValueInSummary) findPreference(startFlagKey);
    tagTypePref = (ListPreferenceShowValueInSummary) findPreference(tagTypeKey);
    unitTypePref = (ListPreferenceShowValueInSummary) findPreference(unitTypeKey);
    roundDownEnablePref = (CheckBoxPreference) findPreference(roundDownEnableKey);
    roundDownValuePref = (ListPreferenceShowValueInSummary) findPreference(roundDownValueKey);
    epcPostPref = (ListPreferenceShowValueInSummary) findPreference(epcPostKey);
    pcPostPref = (ListPreferenceShowValueInSummary) findPreference(pcPostKey);
    crcPostPref = (ListPreferenceShowValueInSummary) findPreference(crcPostKey);
    byteOrderPostPref = (ListPreferenceShowValueInSummary) findPreference(byteOrderPostKey);
    bluesnapTypePref = (ListPreferenceShowValueInSummary) findPreference(bluesnapTypeKey);
    tidPostPref = (ListPreferenceShowValueInSummary) findPreference(tidPostKey);
    utidoPostPref = (ListPreferenceShowValueInSummary) findPreference(utidoPostKey);
    userDataPostPref = (ListPreferenceShowValueInSummary) findPreference(userDataPostKey);
    userDataSizePref = (ListPreferenceShowValueInSummary) findPreference(userDataSizeKey);
    userDataSizeEditPref = (EditTextPreference) findPreference(userDataSize1Key);
    userDataPagesPref = (PagesSeekBarPreference) findPreference(userDataPagesKey);
    separatorPref = (ListPreferenceShowValueInSummary) findPreference(separatorKey);
    antennaPostPref = (ListPreferenceShowValueInSummary) findPreference(antennaPostKey);
    scanfobModePref = (ListPreferenceShowValueInSummary) findPreference(scanfobModeKey);
    autoOffTimePref = (ListPreferenceShowValueInSummary) findPreference(autoOffTimeKey);

    rawModePref = (CheckBoxPreference) findPreference(rawModeKey);
    rssiPostPref = (CheckBoxPreference) findPreference(rssiPostKey);
    beepPref = (CheckBoxPreference) findPreference(enableBeepKey);

    rs4ContactlessPref = findPreference(rs4ContactlessConfigKey);
    nf4ContactlessPref = findPreference(nf4ContactlessConfigKey);
    rs4CsnFormatPref = (ListPreferenceShowValueInSummary)findPreference(rs4CsnCredentialFormatKey);


    constantReadPref = (CheckBoxPreference) findPreference(constantReadModeKey);
    showTechInfoPref = (CheckBoxPreference) findPreference(showTechInfoKey);
    keyboardModePref = (CheckBoxPreference) findPreference(keyboardModeKey);

    nf4FacCheckboxPref = (CheckBoxPreference) findPreference(nf4FacCheckboxKey);

    scanningTimePref = (TimingSeekBarPreference) findPreference(scanningTimeKey);
    intervalTimePref = (TimingSeekBarPreference) findPreference(intervalTimeKey);
    delayBleBlockPref = (TimingSeekBar2Preference) findPreference(delayBleBlockKey);
    nf4SearchTagDelayPref = (NF4DelaySeekBarPreference) findPreference(nf4SearchTagDelayKey);
    streamMonitorPref = (StreamMonitorSeekBarPreference) findPreference(streamMonitorTimeKey);
    packetByTimerPref = (PacketByTimerSeekBarPreference) findPreference(packetByTimerModeKey);
    readerPowerPref = (PowerSeekBarPreference) findPreference(readerPowerKey);

    writeEpcPref = findPreference(writeEpcKey);
    writeAfiPref = findPreference(writeAfiKey);
    writeNdxPref = findPreference(writeNdxKey);
    writeUserDataPref = findPreference(writeUserDataKey);
    assignFingerprintPref = findPreference(assignFingerprintKey);

    lockTagPref = findPreference(lockTagKey);

    writeNdefPref = findPreference(writeNdefKey);

    setupScannerPref = findPreference(setupScannerKey);
    purchaseScannerPref = findPreference(purchaseScannerKey);

    fixedNumberDigitsPref = (EditTextPreference) findPreference(fixedNumberDigitsKey);

    idBitCountPref = (IDBitSeekBarPreference) findPreference(idBitCountKey);
    idBitCountSidePref = (CheckBoxPreference) findPreference(idBitCountSideKey);

    CheckBoxPreference antenna0Pref = (CheckBoxPreference) findPreference(antenna0Key);
    antenna1Pref = (CheckBoxPreference) findPreference(antenna1Key);
    antenna2Pref = (CheckBoxPreference) findPreference(antenna2Key);
    antenna3Pref = (CheckBoxPreference) findPreference(antenna3Key);
    // Looked up with the same key as scanfobModePref, so it refers to the same preference; the
    // separate field is used only to remove it from the tag category for type 37.
    scanfobModeCopyPref = (ListPreferenceShowValueInSummary) findPreference(scanfobModeKey);
    // Assign click listeners for specific buttons

    pacsNf4Pref = findPreference("pref_pacs_nf4");
    // Reachable only for scanner type 37: updateVisiblePreferences removes this entry and adds it
    // back only in the type-37 branch. The same holds for the preferred-data entry below.
    pacsNf4Pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference)
        {
            startPacsSettingsActivity();
            return true;
        }
    });

    epcCsnPostPref = findPreference("pref_prefered_epc_csn_post");
    epcCsnPostPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            startPreferedDataTypeActivity();
            return true;
        }
    });

    watchDogTimerPref = (WatchDogTimerSeekBarPreference) findPreference(watchDogTimerKey);

    findPreference(enableRtsKey);
    findPreference(disableRtsKey);
    findPreference(pulseRtsKey);

    rtsPulseTimePref = (EditTextPreference) findPreference(pulseTimeRtsKey);
    rfidOrBarcodePref = (ListPreferenceShowValueInSummary) findPreference(rfidOrBarcodeKey);

    // state 3 - connected
    if (device.getDeviceState() != 3) {
      // Setup needs a live connection (state 3). The state is read once here; the broadcast
      // receiver only refreshes the subtitle, so this flag keeps its onCreate value.
      setupScannerPref.setEnabled(false);
    }

    batchModePref = (CheckBoxPreference) findPreference(batchModeKey);
    showUnitTypePref = (CheckBoxPreference) findPreference(showUnitTypeKey);
    ignoreUnstablePref = (CheckBoxPreference) findPreference(ignoreUnstableKey);
    autoclearBatchPref = (CheckBoxPreference) findPreference(autoclearBatchKey);
    setupTimePref = (CheckBoxPreference) findPreference(setupTimeKey);

    boolean bBleDevice = false;
    // Only a device reporting DEVICE_TYPE_LE counts as BLE; dual-mode and classic devices take the
    // non-BLE paths, such as losing the BLE block delay.
    if (device.getDeviceType() == BluetoothDevice.DEVICE_TYPE_LE) {
      bBleDevice = true;
    }
    isBleDevice = bBleDevice;
    // Detected before initPrefWithInitialValues and powerBaseFor, both of which depend on it.
    scannerType = ScannerHandler.detectScannerType(deviceName, bBleDevice, device.getBleServiceType());
    int iPowerBase = powerBaseFor(scannerType);

    powerBase = iPowerBase;

    if (readerPowerPref != null) {
      // Types 20, 24 and 38 show power as a percent of powerBase, and all other types in dB. The
      // same three-type test appears in updatePowerSummary, setReaderPowerRange and the minus-one
      // adjustment in savePreferencesToDeviceDB, so they must stay in step.
      boolean percent = (scannerType == 20) ||
          (scannerType == 24) ||
          (scannerType == 38);
      readerPowerPref.setScannerType(percent, iPowerBase);
    }

    rs4ContactlessPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        // Shares lastClickTime with the other click listeners; returning false for a refused click
        // leaves the click unhandled.
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
          return false;
        }
        lastClickTime = SystemClock.elapsedRealtime();

        startRs4ContactlessConfig(deviceAddress);
        return true;
      }
    });

    nf4ContactlessPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
          return false;
        }
        lastClickTime = SystemClock.elapsedRealtime();

        startNf4ContactlessConfig(deviceAddress);
        return true;
      }
    });


    // Values are loaded before pruning because the pruning reads them; for example, the type-23
    // branch tests epcPostPref's value and scannerParams.keyboard_mode.
    initPrefWithInitialValues(scannerParams);

    updateVisiblePreferences(deviceName, scannerParams);
    // Set only once the widgets are filled and pruned, so a handler message cannot reach a
    // half-built screen.
    activeFragment = this;
    // Inspect the view hierarchy, to get the values for each of the preferences
    // shown to the user.
    updatePreferenceTree(getPreferenceScreen());


    // Null when the key is absent from the screen, in which case no summary or click handling is
    // set up.
    heartbeatPref = findPreference(showMonitorScanKey);
    if (null != heartbeatPref) {
      SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
      String tagId = sharedPref.getString("heartbeat_tag", "");
      heartbeatPref.setSummary(tagId);
      heartbeatPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
          if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return false;
          }
          lastClickTime = SystemClock.elapsedRealtime();

          startMonitorEpcActivity();
          return true;
        }
      });
    }

    // Needed separately because updatePreferenceTree only calls updatePreferenceSummary, which has
    // no branch for the stream-monitor slider.
    updateStreamMonitorSummary(streamMonitorPref);

    // регистрируем прием бродкаст сообщений о подключении
    connectionFilter = new IntentFilter("com.garrobex.serialdevicemanager.action.SDM_MESSAGE_CONNECTION_STATE");
    // Registered with the local broadcast manager for the fragment's lifetime and unregistered in
    // onDestroy; it only reacts to state changes of this device's address.
    connectionReceiver = new SdmBcastReceiver();
    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(connectionReceiver, connectionFilter);

}

  /**
   * The menu exists only from here on. Tint calls made earlier during onCreate found no menu and
   * did nothing, so the group colour (red when the device is grouped, white otherwise) is applied
   * here.
   */
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);

    optionsMenu = menu;

    if (device != null) {
      if (device.getDeviceGroup()) {
        tintMenuItems(Color.RED);
      } else {
        tintMenuItems(Color.WHITE);
      }
    }
  }

  /**
   * Clears the scanner-options flag that a write-EPC result sets, closes any dialog, and clears
   * activeFragment so that late handler messages are dropped.
   */
  @Override
  public void onDestroy() {
    // уничтожить обработчик бродкаст сообщений о подключении
    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(connectionReceiver);

    if (device != null)
      device.setScannerOptionOpened(false);

      if (progressDialog != null) {
          progressDialog.dismiss();
          progressDialog = null;
      }

      activeFragment = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Every item is reported as handled by returning true, but only the group-settings item does
    // anything.
    if (item.getItemId() == R.id.globally_settings_sdm) {
      showGroupDevicesDialog();
    }

    return true;
  }
  /**
   * The listener is active from here until onStop, so changes made while the fragment is not
   * resumed, including those during onCreate, are not handled.
   */
  @Override
  public void onResume() {
    super.onResume();
    PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext())
        .registerOnSharedPreferenceChangeListener(this);
  }

  /**
   * Runs for every persisted change while resumed, including programmatic setValue and setChecked
   * calls, which is why several branches guard against their own reverts. findPreference returns
   * null for keys not on the screen; the summary helpers test instanceof, which is false for null,
   * so such keys only reach the key dispatch.
   */
  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                        String key) {
    Preference preference = findPreference(key);

    // Update the summary text with the new value
    updatePreferenceSummary(preference);
    updatePowerSummary(preference);
    updateStreamMonitorSummary(preference);

    if (key.equals(constantReadModeKey)) {
      boolean bCheckedEnabled = constantReadPref.isChecked();
      // The warning appears only when constant read is switched on for the two device kinds named
      // by the checks; switching it off shows nothing.
      if ((ScannerHandler.isDeviceScanfobUHF(deviceName) || ScannerHandler.isDeviceScanfobHF(deviceName))
          && bCheckedEnabled == true) {
        showMessageDialog(getString(R.string.when_scanfob_hf_and_uhf_are_in_constant_mode_yellow_led_flesh_sdm));
      }
    }
    else
    if (key.equals(rawModeKey)) {
      // The dialog appears only when raw mode is switched on; the No button's uncheck fires this
      // listener again, but then the box is unchecked and no dialog follows.
      if (rawModePref.isChecked())
        showRawModeDialog();
    }
    else if (key.equals(nf4FacCheckboxKey)) {
      if (nf4FacCheckboxPref.isChecked())
        startNf4FacSettings(deviceAddress);
    }
    else if (key.equals(unitTypeKey)) {
      // Choosing entry 2 of the unit list also switches rounding down on; other unit choices leave
      // rounding as it was.
      if (unitTypePref.getValue().equals(getResources().getStringArray(R.array.unit_type_list_sdm)[2])) {
        roundDownEnablePref.setChecked(true);
      }
    }
    else if (key.equals(epcPostKey)) {
      String value = epcPostPref.getValue();
      // For type 23 the credential-format list is usable only while CSN posting is not off. For
      // type 7 the user is warned, without anything being blocked, when both CSN and user-data
      // posting are "OFF".
      if (scannerType == 23) {
        if (value.equals(getString(R.string.scanner_data_post_arr_sdm_off))) {
          rs4CsnFormatPref.setEnabled(false);
        } else {
          rs4CsnFormatPref.setEnabled(true);
        }
      } else {
        if (scannerType == 7) {
          String userDataValue = userDataPostPref.getValue();
          if (value.equals("OFF") && userDataValue.equals("OFF")) {
            ToastSdm.toastInfo(getActivity().getApplicationContext(), "You disabled all formats to post data.\nPlease select at least one to post data.", Toast.LENGTH_LONG);
          }
        }
      }
    } else if (key.equals(scanfobModeKey)) {
      // For type 32 a mode change reshapes the post and write entries and saves at once without
      // the change check, so the device is updated without pressing setup.
      if (scannerType == 32) {
        SdmHandler.gLogger.putt("onSharedPreferenceChanged, before clickSetupScanner (DX1)\n");
        updateDx1TagType();
        clickSetupScanner(false);
      }
    } else if (key.equals(keyboardModeKey)) {
      SdmHandler.gLogger.putt("onSharedPreferenceChanged, before keyboardModePref (RS4)\n");
      // Skipped while the direct-mode dialog is open, so the dialog's own revert does not open it
      // again.
      if (keyboardDialogOpen == false) {
        showDirectModeDialog();
      }
    } else if (key.equals(bluesnapTypeKey)) {
      String typeName = bluesnapTypePref.getValue();
      // Equal to the remembered type means there is nothing to apply. This also ends the echo when
      // No or cancel writes the old value back, which fires this listener once more.
      if (scannerParams.tag_type.equals(typeName)) {
        SdmHandler.gLogger.putt("onSharedPreferenceChanged PREF_BLUESNAP_TYPE return\n");
        return;
      }

      List<String> typeList = Arrays.asList(getResources().getStringArray(R.array.bluesnap_type_sdm));
      int ind = typeList.indexOf(typeName);
      // Entries above index 1 ask for confirmation. Yes applies the type and records it in
      // tag_type; No or cancel writes the recorded tag_type back into the list. Other indices are
      // applied without asking.
      if (ind > 1) {
        AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(getActivity());

        builder.setCancelable(true);
        builder.setTitle("BlueSnap type");

        String message = String.format("Logic and name of the device %s will changed to '%s'.\nTo back to DB9 or DEX type you will have to remove the device from DeviceManager list and connect the device again.\nAre you sure?",
            deviceName, typeName);
        builder.setMessage(message);

        builder.setPositiveButton(android.R.string.yes, (dialog, which) -> {
          ToastSdm.toastInfo(getActivity(), String.format("Logic and name of the device %s will changed to '%s'",
              deviceName, typeName), Toast.LENGTH_LONG);
          SdmHandler.gLogger.putt("onSharedPreferenceChanged. deviceHandler.changeBlueSnapType[%s]: ind= %d TypeName: %s\n,",
              new Object[]{deviceAddress, ind, typeName});
          deviceHandler.changeBlueSnapType(deviceAddress, ind);
          // Remember the type. If the user is canceled type selection it will be possible to recover
          scannerParams.tag_type = typeName;
        });

        builder.setNegativeButton(android.R.string.no, (dialog, which) -> {
          // Recover tag type
          bluesnapTypePref.setValue(scannerParams.tag_type);
        });
        builder.setOnCancelListener(dialog -> bluesnapTypePref.setValue(scannerParams.tag_type));

        builder.show();
      } else {
        ToastSdm.toastInfo(getActivity(), String.format("Logic and name of the device %s will changed to '%s'",
            deviceName, typeName), Toast.LENGTH_LONG);
        SdmHandler.gLogger.putt("onSharedPreferenceChanged. deviceHandler.changeBlueSnapType[%s]: ind= %d TypeName: %s\n,",
            new Object[]{deviceAddress, ind, typeName});
        deviceHandler.changeBlueSnapType(deviceAddress, ind);
        scannerParams.tag_type = typeName;
      }
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext())
        .unregisterOnSharedPreferenceChangeListener(this);
  }

  /**
   * Recolours the menu from the device's current group flag; the address parameter is only logged.
   */
  private void refreshGroupSettings(String deviceAddress) {
    // Update group settings
    if (device != null) {
      boolean isGroupDevice = device.getDeviceGroup();
      SdmHandler.gLogger.putt("updateGroupSettings: %s [%B]\n", deviceAddress, isGroupDevice);

      if (isGroupDevice == true) {
        tintMenuItems(Color.RED);
      } else {
        tintMenuItems(Color.WHITE);
      }
    }
  }

  /**
   * Uses request 5, so on return onActivityResult saves the settings without the change check.
   */
  public void startNf4ContactlessConfig(String deviceAddress) {
    Intent intent = new Intent(getActivity(), NF4ContactlessConfigSettingsActivitySDM.class);
    intent.putExtra("deviceAddress", deviceAddress);
    startActivityForResult(intent, 5);
  }

  /**
   * Builds the subtitle from the device name, coloured green, followed by the bracketed state text
   * from BluetoothThread.stateToString.
   */
  private void updateActionBarSubtitle(SioDevice device) {
    ActionBar ab = ((AppCompatActivity)getActivity()).getSupportActionBar();

    int connectionState = device.getDeviceState();
    String deviceName = String.format("%s", device.getDeviceName());

    Spannable spannable = new SpannableString(deviceName);
    spannable.setSpan(new ForegroundColorSpan(Color.GREEN), 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

    String stateString = String.format("[%s]", BluetoothThread.stateToString(connectionState));

    Spannable spannable1 = new SpannableStringBuilder(stateString);
    spannable1.setSpan(new AbsoluteSizeSpan(8), 0, stateString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

    // Concatenation keeps the colour span on the name; the state part is added as the plain
    // string.
    Spanned ss = (Spanned) TextUtils.concat(spannable, " ", stateString);
    ab.setSubtitle(ss);
  }

  /**
   * The address, command and result arguments are not put into the message; case 5 only hides the
   * progress dialog.
   */
  public static void sendHideProgress(String address, int command, int result) {
    if (messageHandler != null) {
      final android.os.Message m = messageHandler.obtainMessage(5);
      Bundle b = new Bundle();
      m.setData(b);
      m.sendToTarget();
    }
  }

  /**
   * Only posts to messageHandler, so it can be called from any thread; the fragment handles the
   * message on the handler's looper, or drops it if no fragment is active.
   */
  public static void sendWriteTagResult(String address, int command, int result, String message) {
    if (messageHandler != null) {
      final android.os.Message m = messageHandler.obtainMessage(1);
      Bundle b = new Bundle();
      b.putString("address", address);
      b.putInt("command", command);
      b.putInt("result", result);
      b.putString("message", message);
      m.setData(b);
      m.sendToTarget();
    }
  }

  /**
   * Posts message 4; the fragment logs the result and closes the wait dialog.
   */
  public static void sendLockTagResult(int result) {
    if (messageHandler != null) {
      final android.os.Message m = messageHandler.obtainMessage(4);
      Bundle b = new Bundle();
      b.putInt("result", result);
      m.setData(b);
      m.sendToTarget();
    }
  }

  /**
   * Type 0 is the EPC write; performWriteAction checks the connection and device ability before
   * opening the write activity.
   */
  public void onWriteTagClick() {
    performWriteAction(0);
  }

  public void onLockTagClick() {
    lockTagIfConnected();
  }

  /**
   * Locking needs state 3; otherwise only a toast is shown.
   */
  void lockTagIfConnected() {
    if (device.getDeviceState() == 3) {
      startLockTagFlow(deviceName);
    } else {
      ToastSdm.toastInfo(getActivity().getApplicationContext(), getResources().getString(R.string.device_isnt_connected_sdm), Toast.LENGTH_SHORT);
    }
  }

  /**
   * Uses the NDEF capability check; the chosen ID comes back as request 54 and is written through
   * the NDEF path.
   */
  void onCloneIdClick() {
    if (DeviceAbilityChecker.canWriteNdef(deviceName)) {
      startCloneIdActivity();
    } else {
      ToastSdm.toastInfo(getActivity().getApplicationContext(),
          getString(R.string.unable_to_clone_id) + "\n" + getResources().getString(R.string.not_uhf_hf_rs4_sdm),
          Toast.LENGTH_SHORT);
    }
  }

  /**
   * Uses request 6, so returning from FAC settings saves without the change check.
   */
  public void startNf4FacSettings(String deviceAddress) {
    Intent intent = new Intent(getActivity(), NF4FACSettingsActivitySDM.class);
    intent.putExtra("deviceAddress", deviceAddress);
    startActivityForResult(intent, 6);
  }

  /**
   * Keeps only active devices whose detected scanner type equals this one, with the current device
   * kept even if its type differs. Type detection repeats the onCreate rule for each device.
   */
  void refreshGroupDevices() {
    groupDeviceList = new SearchableList<>();
    deviceList.FillActiveList(groupDeviceList);

    // Walks from the end so that removing an element does not shift the elements still to be
    // visited; with three devices where index 1 differs, removing it leaves index 0 as the next to
    // check, unaffected.
    for (int i = groupDeviceList.size() - 1; i >= 0; i--) {
      SioDevice device = groupDeviceList.get(i);
      // Show devices with the same type as the active one
      String cfgDeviceName = device.getDeviceName();

      SioDevice sioDevice = device;
      int deviceType = sioDevice.getDeviceType();
      boolean bBleDevice = deviceType == BluetoothDevice.DEVICE_TYPE_LE;
      int cfgScannerType = ScannerHandler.detectScannerType(cfgDeviceName, bBleDevice, sioDevice.getBleServiceType());
      if (scannerType != cfgScannerType) {
        // Always show active device in list
        if (this.deviceAddress.equals(device.getDeviceAddr()) == false) {
          groupDeviceList.remove(device);
        }
      }
    }
    SdmHandler.gLogger.putt("ActiveGroupDevicesList[type: %d]: %d \n",
        scannerType,
        groupDeviceList.size());
  }

  // 2 - STX, 3 - ETX, 10 - LF, 13 - CR, 36 - '$', otherwise none
  String byteToLabel(int bt) {
    String res;
    switch (bt) {
      case 2:
        res = getString(R.string.stx_sdm);
        break;
      case 3:
        res = getString(R.string.etx_sdm);
        break;
      case 10:
        res = getString(R.string.lf_sdm);
        break;
      case 13:
        res = getString(R.string.cr_sdm);
        break;
      case 36:
        res = getString(R.string.bucks_sdm);
        break;
      default:
        res = getString(R.string.none_sdm);
        break;
    }
    return res;
  }

  /**
   * Compares case-insensitively against the same string resources as byteToLabel. The none label
   * and any unknown label both give 0, so a value outside the five known bytes is saved as 0.
   */
  int labelToByte(String label) {
    int byteValue;
    if (label.equalsIgnoreCase(getString(R.string.none_sdm))) {
      byteValue = 0;
    } else if (label.equalsIgnoreCase(getString(R.string.stx_sdm))) {
      byteValue = 2;
    } else if (label.equalsIgnoreCase(getString(R.string.etx_sdm))) {
      byteValue = 3;
    } else if (label.equalsIgnoreCase(getString(R.string.lf_sdm))) {
      byteValue = 10;
    } else if (label.equalsIgnoreCase(getString(R.string.cr_sdm))) {
      byteValue = 13;
    } else if (label.equalsIgnoreCase(getString(R.string.bucks_sdm))) {
      byteValue = 36;
    } else {
      byteValue = 0;
    }
    return byteValue;
  }

  /**
   * Shown only after the box was checked. Yes keeps it checked, No unchecks it, and cancelling
   * with back leaves it checked.
   */
  public void showRawModeDialog() {
    AlertDialog.Builder builder;

    builder = new AlertDialog.Builder(getActivity());

    builder.setCancelable(true);
    builder.setTitle("Raw mode");
    builder.setMessage(getString(R.string.using_this_option_disables_packet_mode_processing_sdm));
    builder.setPositiveButton(android.R.string.yes, (dialog, which) -> rawModePref.setChecked(true));

    builder.setNegativeButton(android.R.string.no, (dialog, which) ->
      // disable / uncheck this option
      rawModePref.setChecked(false)

    );
    builder.show();
  }

  /**
   * checkRevert holds the value after the change, so !checkRevert restores the previous state on
   * No or cancel. The flag is set before the dialog and cleared only after the revert, so the
   * revert's listener call does not reopen the dialog.
   */
  public void showDirectModeDialog() {
    keyboardDialogOpen = true;
    boolean checkRevert = keyboardModePref.isChecked();
    String strMsg = "You have to toggle the switch on the device.\nAre you sure you want to do this?";
    // Disconnect device automatically
    if (device.getDeviceState() == 3) {
      strMsg = "The device will be disconnected. " + strMsg;
    }
    AlertDialog.Builder builder;

    builder = new AlertDialog.Builder(getActivity());

    builder.setCancelable(true);
    builder.setTitle("Direct mode");
    builder.setMessage(strMsg);
    builder.setPositiveButton(android.R.string.yes, (dialog, which) -> {
      if (device.getDeviceState() == 3) {
        sdmHandler.disconnect(deviceAddress);
      }
      keyboardDialogOpen = false;

    });

    builder.setNegativeButton(android.R.string.no, (dialog, which) ->
        // revert the switch
    {
      keyboardModePref.setChecked(!checkRevert);
      keyboardDialogOpen = false;
    }

    );
    builder.setOnCancelListener(dialog -> {
      keyboardModePref.setChecked(!checkRevert);
      keyboardDialogOpen = false;
    });
    builder.show();
  }

  /**
   * Both RTS setters act only in state 3 and otherwise show the not-connected toast.
   */
  public void setRtsOn() {
    if (device.getDeviceState() == 3) {
      sdmHandler.setRTS(deviceAddress, true);
    } else {
      ToastSdm.toastInfo(getActivity().getApplicationContext(), getResources().getString(R.string.device_isnt_connected_sdm), Toast.LENGTH_SHORT);
    }
  }

  public void setRtsOff() {
    if (device.getDeviceState() == 3) {
      sdmHandler.setRTS(deviceAddress, false);
    } else {
      ToastSdm.toastInfo(getActivity().getApplicationContext(), getResources().getString(R.string.device_isnt_connected_sdm), Toast.LENGTH_SHORT);
    }
  }

  /**
   * The pulse length comes from the text preference, in the same unit that sdmHandler.setRTSpulse
   * takes. Text that does not parse, including a missing value, resets the preference to "1000"
   * and uses 1000.
   */
  public void pulseRts() {
    int iTimeOut = 1000;
    if (device.getDeviceState() == 3) {
      try {
        iTimeOut = Integer.parseInt(rtsPulseTimePref.getText());
      } catch (NumberFormatException e) {
        // Log exception.
        System.out.println("Could not parse " + e);
        rtsPulseTimePref.setText("1000");
        iTimeOut = 1000;
      }
      sdmHandler.setRTSpulse(deviceAddress, iTimeOut);
    } else {
      ToastSdm.toastInfo(getActivity().getApplicationContext(), getResources().getString(R.string.device_isnt_connected_sdm), Toast.LENGTH_SHORT);
    }
  }

  /**
   * For percent types, the summary shows both the percent and its share of powerBase; with base
   * 1000 and 30%, it passes 30 and 300 to the format. Other types pass the raw progress as dB. The
   * page slider gets its count summary here as well.
   */
  private void updatePowerSummary(Preference preference) {
    if (preference instanceof PowerSeekBarPreference) {
      PowerSeekBarPreference powerPref = (PowerSeekBarPreference) preference;
      int iCurrentPower = powerPref.getCurrentProgress();
      boolean percent = (scannerType == 20) ||
          (scannerType == 24) ||
          (scannerType == 38);
      if (percent) {
        readerPowerPref.setSummary(String.format(getString(R.string.current_value_is__percent_sdm), iCurrentPower, powerBase * iCurrentPower / 100));
      } else {
        readerPowerPref.setSummary(String.format(getString(R.string.current_value_is__db_sdm), iCurrentPower));
      }
    } else if (preference instanceof PagesSeekBarPreference) {
      PagesSeekBarPreference piecesPref = (PagesSeekBarPreference) preference;
      int iCurrentPieces = piecesPref.getCurrentProgress();
      piecesPref.setSummary(String.format(getString(R.string.user_data_pages_sdm1), iCurrentPieces));
    }
  }

  /**
   * Progress is shown times 5, and 0 reads "disabled"; a progress of 3 shows "15".
   */
  private void updateStreamMonitorSummary (Preference preference) {

    if (preference instanceof StreamMonitorSeekBarPreference) {
      StreamMonitorSeekBarPreference streamPref = (StreamMonitorSeekBarPreference) preference;
      int iCurrentTime = streamPref.getCurrentProgress();
      String channelLabel = iCurrentTime > 0 ? String.format("%d", iCurrentTime * 5) : "disabled";
      streamPref.setSummary(String.format("Current value is: %s", channelLabel));
    }
  }

  /**
   * Lists show the entry text rather than the stored value. Edit boxes are validated and rewritten
   * for two keys, and the ID-bit slider updates the credential screen's summary.
   */
  private void updatePreferenceSummary(Preference preference) {
    if (preference instanceof ListPreferenceShowValueInSummary) {
      preference.setSummary(((ListPreferenceShowValueInSummary) preference).getEntry());
    } else if (preference instanceof EditTextPreference) {
      EditTextPreference editPref = (EditTextPreference) preference;

      // Empty text counts as 0. The number is clamped to 0..128, and 0 is summarised as
      // "Disabled". The clamped text is written back, so 300 becomes "128"; if that changed the
      // text, the write fires the listener again and the second pass finds it in range.
      if (preference == fixedNumberDigitsPref) {
        String strValue = fixedNumberDigitsPref.getText();
        if (strValue.length() == 0)
          strValue = "0";
        int value = Integer.valueOf(strValue);
        if (value < 0)
          value = 0;
        else if (value > 128)
          value = 128;

        if (value == 0)
          fixedNumberDigitsPref.setSummary("Disabled");
        else
          preference.setSummary(String.valueOf(value));
        fixedNumberDigitsPref.setText(String.valueOf(value));
      } else if (preference == userDataSizeEditPref) {
        // Text that is not a number is treated as 0 and raised to 1 with a toast; values above
        // 65536 are lowered to 65536, also with a toast. The clamped value replaces the text.
        String strValue = userDataSizeEditPref.getText();
        if (strValue.length() == 0)
          strValue = "0";
        int value = 0;
        try {
          value = Integer.valueOf(strValue);
        } catch (NumberFormatException e) {
        }

        if (value < 1) {
          ToastSdm.toastInfo(getActivity(), "The value changed to the lowest possible", Toast.LENGTH_SHORT);
          value = 1;
        } else if (value > 65536) {
          ToastSdm.toastInfo(getActivity(), "The value changed to the maximum possible", Toast.LENGTH_SHORT);
          value = 65536;
        }
        preference.setSummary(String.valueOf(value));
        userDataSizeEditPref.setText(String.valueOf(value));
      } else {
          preference.setSummary(editPref.getText());
      }
    } else if (preference instanceof IDBitSeekBarPreference) {
      String key = preference.getKey();
      if (key.equalsIgnoreCase(idBitCountKey)) {
        // Only a positive bit count rewrites the credential summary; setting it back to 0 leaves
        // the previous text in place.
        if (idBitCountPref.getCurrentProgress() > 0) {
          if (csnCredentialScreen != null) {
            String str = String.format("CSN bit count enabled. Bit count: %d PAC Format: %s",
                idBitCountPref.getCurrentProgress(),
                idBitCountSidePref.isChecked() ? "on" : "off");
            csnCredentialScreen.setSummary(str);
          }
        }
      }

    }
  }

  /**
   * For type 32 the tag type comes from the mode list; all other types pass the first entry of
   * Constants.TAG_TYPES. The data comes back as request 46.
   */
  private void startWriteUserDataActivity() {
    Intent intent = new Intent(getActivity(), WriteUserDataActivity.class);

    intent.putExtra("connected_device", deviceName);
    // 32 - DX1
    if (scannerType == 32) {
      intent.putExtra("tag_type", scanfobModePref.getValue());
    } else {
      intent.putExtra("tag_type", Constants.TAG_TYPES[0]);
    }
    intent.putExtra("scanner_type", scannerType);

    startActivityForResult(intent, 46);
  }

  /**
   * Started by explicit component in this package; the NDEF bytes come back as request 50.
   */
  private void startWriteNdefActivity () {

    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setComponent(new ComponentName(getActivity().getPackageName(), WriteNDEFActivity.class.getName()));

    startActivityForResult(intent, 50);

  }

  /**
   * The animal data string comes back as request 58 and is written with writeNDX.
   */
  private void startWriteDx1Activity() {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setComponent(new ComponentName(getActivity().getPackageName(), WriteForDX1FDXHDXActivity.class.getName()));
    intent.putExtra("connected_device_address", deviceAddress);
    intent.putExtra("connected_device_name", deviceName);
    intent.putExtra("connected_device_type", scannerType);

    startActivityForResult(intent, 58);
  }
  /**
   * Passes the same address, name and type extras as the other write activities and uses request
   * 59.
   */
  private void startWriteAfiActivity () {

    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setComponent(new ComponentName(getActivity().getPackageName(), WriteAfiActivity.class.getName()));
    intent.putExtra("connected_device_address", deviceAddress);
    intent.putExtra("connected_device_name", deviceName);
    intent.putExtra("connected_device_type", scannerType);

    startActivityForResult(intent, 59);

  }

  /**
   * Request 55. A successful return switches CSN posting to entry 6 of the post-format list and
   * shows a notice.
   */
  private void startPacsSettingsActivity() {

    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.putExtra("adderess", deviceAddress);
    intent.setComponent(new ComponentName(getActivity().getPackageName(), NF4PAcSettingsActivitySDM.class.getName()));
    startActivityForResult(intent, 55);

  }

  private void startPreferedDataTypeActivity() {

    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setComponent(new ComponentName(getActivity().getPackageName(), NF4PreferedDataTypeActivitySDM.class.getName()));
    startActivityForResult(intent, 56);

  }

  private void startCloneIdActivity () {

    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.putExtra("connected_device_address", deviceAddress);
    intent.setComponent(new ComponentName(getActivity().getPackageName(), CloneIDNDEFActivity.class.getName()));
    startActivityForResult(intent, 54);

  }

  /**
   * Request 52; on return the heartbeat summary is reloaded from "heartbeat_tag".
   */
  private void startMonitorEpcActivity () {

    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setComponent(new ComponentName(getActivity().getPackageName(), MonitorEPCActivity.class.getName()));
    intent.putExtra("adderess", deviceAddress);
    startActivityForResult(intent, 52);
  }

  /**
   * Request 45. The returned tag ID either goes straight to the device or starts a wait for a tag,
   * depending on the device.
   */
  private void startWriteTagActivity () {

    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setComponent(new ComponentName(getActivity().getPackageName(), SendCommandActivity.class.getName()));
    intent.putExtra("connected_device_address", deviceAddress);
    intent.putExtra("connected_device_name", deviceName);
    intent.putExtra("connected_device_type", scannerType);

    startActivityForResult(intent, 45);

  }

  /**
   * Request 49. Only a returned "payload" string leads to a lock command.
   */
  private void startLockTagActivity(String deviceName) {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setComponent(new ComponentName(getActivity().getPackageName(), LockTagActivity.class.getName()));
    intent.putExtra("device_name", deviceName);

    startActivityForResult(intent, 49);
  }

  /**
   * Started with startActivity rather than for a result, so unlike the other contactless-config
   * screen, returning from it does not trigger a save.
   */
  public void startRs4ContactlessConfig(String deviceAddress) {

    Intent intent = new Intent(getActivity(), RS4ContactlessConfigSettingsActivitySDM.class);
    intent.putExtra("deviceAddress", deviceAddress);
    startActivity(intent);
  }

  /**
   * Informational only; OK just dismisses the dialog.
   */
  private void showMessageDialog(String strFlash) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    // Add the buttons
    builder.setTitle("SerialDeviceManager");

    builder.setMessage(strFlash);
    builder.setPositiveButton(android.R.string.ok, (dialog, arg1) -> {
    });
    builder.show();
  }

  /**
   * Used for type 32. If the chosen type is entry 3 of DX1_TAG_TYPE, the user-data write,
   * user-data post, separator and page entries are shown and EPC posting removed. Any other value
   * is forced to entry 2 and the opposite layout applied, with the NDX write entry added.
   */
  void updateDx1TagType() {

    PreferenceScreen prefsRoot = (PreferenceScreen) findPreference("app_settings");
    PreferenceCategory postPref = (PreferenceCategory) findPreference("post_format_cat");
    PreferenceCategory additTagPref = (PreferenceCategory) findPreference("addit_tag_cat");

    String dx1TagType = scanfobModePref.getValue();
    if (dx1TagType.equals(Constants.DX1_TAG_TYPE[3])) {
      additTagPref.addPreference(writeUserDataPref);
      postPref.addPreference(userDataPostPref);
      postPref.addPreference(separatorPref);
      postPref.addPreference(userDataPagesPref);
      postPref.removePreference(epcPostPref);
    } else {
      scanfobModePref.setValue(Constants.DX1_TAG_TYPE[2]);
      additTagPref.removePreference(writeUserDataPref);
      additTagPref.addPreference(writeNdxPref);
      postPref.removePreference(userDataPostPref);
      postPref.removePreference(separatorPref);
      postPref.removePreference(userDataPagesPref);
      postPref.addPreference(epcPostPref);
    }
  }

  /**
   * Works by removal: the inflated XML holds every entry, and this drops the categories and
   * entries the scanner type or device name does not use, then re-adds a few. Removing something
   * already gone is harmless, since PreferenceGroup.removePreference only returns false. RFID
   * scanners other than type 106 take a branch that empties the post category, re-adds entries per
   * device family and returns; all other devices lose the post, power, tag and additional-tag
   * categories.
   */
  public void updateVisiblePreferences (String deviceName, ScannerParams params) {

    PreferenceScreen prefsRoot = (PreferenceScreen) findPreference("app_settings");
    PreferenceCategory postPref = (PreferenceCategory) findPreference("post_format_cat");
    PreferenceCategory postPref1 = (PreferenceCategory) findPreference("post_format_cat1");
    PreferenceCategory tagPref = (PreferenceCategory) findPreference("tag_type_cat");
    PreferenceCategory timingPref = (PreferenceCategory) findPreference("timing_cat");
    PreferenceCategory powerPref = (PreferenceCategory) findPreference("power_cat");
    PreferenceCategory commonSettingsPref = (PreferenceCategory) findPreference("common_cat");
    PreferenceCategory additTagPref = (PreferenceCategory) findPreference("addit_tag_cat");
    PreferenceCategory batchModePref = (PreferenceCategory) findPreference("batch_cat");
    PreferenceCategory postFlagsPref = (PreferenceCategory) findPreference("post_flags_cat");
    PreferenceCategory dataStreamPref = (PreferenceCategory) findPreference("data_stream_cat");
    PreferenceCategory rtsLinePref = (PreferenceCategory) findPreference("rts_line_cat");
    PreferenceCategory antennaPref = (PreferenceCategory) findPreference("antenna_cat");
    csnCredentialScreen = (PreferenceScreen) findPreference("csn_credential_category");
    PreferenceCategory bluesnapTypePref = (PreferenceCategory) findPreference("bluesnap_type_cat");
    // Can be forced to false further down for type 23 in keyboard mode, which sends that device
    // down the non-RFID path.
    boolean bRfidScanner = ScannerHandler.isRfidScanner(deviceName, isBleDevice, device.getBleServiceType());

    SdmHandler.gLogger.putt("SettingsFragment.ScannerType=%d\n", scannerType);
    SdmHandler.gLogger.putt("SettingsFragment.bRfidScanner=%B\n", bRfidScanner);
    if (device.getDeviceGroup() == true) {
      tintMenuItems(Color.RED);
    } else {
      tintMenuItems(Color.WHITE);
    }

    // The PACS and preferred-data entries are added back only for type 37.
    postPref.removePreference(pacsNf4Pref);
    postPref.removePreference(epcCsnPostPref);
    postPref.removePreference(ignoreUnstablePref);

    // The type list is kept only for the two device kinds that initPrefWithInitialValues and the
    // save path treat as selectable types.
    if (!ScannerHandler.isDeviceDB9(deviceName) && !ScannerHandler.isDeviceDEX(deviceName)) {
      prefsRoot.removePreference(bluesnapTypePref);
    }
    prefsRoot.removePreference(purchaseScannerPref);

    // Type 33 is the only type that keeps the RTS category, and it loses the common, data-stream
    // and post-flag categories instead.
    if (scannerType == 33) {
      prefsRoot.removePreference(commonSettingsPref);
      prefsRoot.removePreference(dataStreamPref);
      prefsRoot.removePreference(postFlagsPref);
    } else {
      prefsRoot.removePreference(rtsLinePref);
    }

    // Only type 22 keeps PC and CRC posting.
    if (scannerType == 22) {
      streamMonitorPref.setEnabled(true);
    } else {
      postPref.removePreference(pcPostPref);
      postPref.removePreference(crcPostPref);
    }

    // Start and action bytes stay editable only for types 0, 34 and 106; those types lose RSSI and
    // constant read instead. Type 106 then disables the bytes again and drops the timing category.
    if ((scannerType != 0) &&
        (scannerType != 34) &&
        (scannerType != 106)) {
      actionBytePref.setEnabled(false);
      startBytePref.setEnabled(false);
    } else {
      commonSettingsPref.removePreference(rssiPostPref);
      commonSettingsPref.removePreference(constantReadPref);
    }
    if (scannerType == 106) {
      actionBytePref.setEnabled(false);
      startBytePref.setEnabled(false);
      prefsRoot.removePreference(timingPref);
    }

    // The batch category stays only for names that pass isDeviceScanfob.
    if (!ScannerHandler.isDeviceScanfob(deviceName)) {
      prefsRoot.removePreference(batchModePref);
    }

    // Beep stays only for the listed types.
    if ((scannerType != 6)
        && (scannerType != 7)
        && (scannerType != 3)
        && (scannerType != 21)
        && (scannerType != 41)
        && (scannerType != 16)
        && (scannerType != 31)
        && (scannerType != 37)
        && (scannerType != 102)
        && (scannerType != 107)
        && (scannerType != 108)
        && (scannerType != 103)
        && (scannerType != 105) ) {
      commonSettingsPref.removePreference(beepPref);
    }

    // RSSI posting stays only for types 8, 20, 24, 38 and 9.
    if ((scannerType != 8)
        && (scannerType != 20)
        && (scannerType != 24)
        && (scannerType != 38)
        && (scannerType != 9) ) {
      commonSettingsPref.removePreference(rssiPostPref);
    }

    // The second post category, holding the unit and stability options, stays only for types 29
    // and 39.
    if ((scannerType != 29) &&
        (scannerType != 39)) {
        prefsRoot.removePreference(postPref1);
    }

    // Type 39 keeps only the ignore-unstable box, which is enabled only when checkRegistrationCode
    // returns 2 for the stored key.
    if (scannerType == 39) {
      postPref1.removePreference(unitTypePref);
      postPref1.removePreference(showUnitTypePref);
      postPref1.removePreference(roundDownEnablePref);
      postPref1.removePreference(roundDownValuePref);

      // pref_ignore_unstable is available only for registered applications
      String regCode = sdmHandler.getRegKey();
      int regResult = sdmHandler.checkRegistrationCode(regCode);

      ignoreUnstablePref.setEnabled((regResult == 2));
    } else if (scannerType == 29) { // DISTO
      postPref1.removePreference(ignoreUnstablePref);
    }

    // Hide custom tag type field if not applicable (23 - RS4)
    if (scannerType != 23) {
      tagPref.removePreference(rs4ContactlessPref);
      postPref.removePreference(rs4CsnFormatPref);
      commonSettingsPref.removePreference(keyboardModePref);
    }
    // Type 23 relabels EPC posting as CSN posting and disables the format list while posting is
    // off. In keyboard mode it also drops RSSI, constant read and the contactless and format
    // entries, and continues as a non-RFID device.
    if (scannerType == 23) {
      epcPostPref.setTitle(getString(R.string.rs4_csn_post_sdm));
      epcPostPref.setDialogTitle(getString(R.string.rs4_csn_post_sdm));
      if (epcPostPref.getValue().equals(getString(R.string.scanner_data_post_arr_sdm_off))) {
        rs4CsnFormatPref.setEnabled(false);
      }

      if (scannerParams.keyboard_mode == true) {
        commonSettingsPref.removePreference(rssiPostPref);
        commonSettingsPref.removePreference(constantReadPref);
        tagPref.removePreference(rs4ContactlessPref);
        postPref.removePreference(rs4CsnFormatPref);
        bRfidScanner = false;
      }

    } else if ((scannerType == 5) ||
               (scannerType == 7) ||
               (scannerType == 19) ||
               (scannerType == 31))
    {
      epcPostPref.setTitle(getString(R.string.csn_post_sdm));
      epcPostPref.setDialogTitle(getString(R.string.csn_post_sdm));
    } else if (scannerType == 37) {
      epcPostPref.setTitle(getString(R.string.csn_pacs_post));
      epcPostPref.setDialogTitle(getString(R.string.csn_pacs_post));
      postPref.addPreference(pacsNf4Pref);
      postPref.addPreference(epcCsnPostPref);
      tagPref.removePreference(scanfobModeCopyPref);

      if (idBitCountPref.getCurrentProgress() > 0) {
        if (csnCredentialScreen != null) {
          String str = String.format("CSN bit count enabled. Bit count: %d PAC Format: %s",
              idBitCountPref.getCurrentProgress(),
              idBitCountSidePref.isChecked() ? "on" : "off");
          csnCredentialScreen.setSummary(str);
        }
      }
    }

    // Every other type loses the tech-info, credential, bit-count, FAC, contactless, search-delay
    // and AFI-write entries.
    if (scannerType != 37) {
      commonSettingsPref.removePreference(showTechInfoPref);
      if (csnCredentialScreen != null)
        postPref.removePreference(csnCredentialScreen);
      postPref.removePreference(idBitCountPref);
      postPref.removePreference(idBitCountSidePref);
      postPref.removePreference(nf4FacCheckboxPref);
      tagPref.removePreference(nf4ContactlessPref);
      timingPref.removePreference(nf4SearchTagDelayPref);
      additTagPref.removePreference(writeAfiPref);
    }

    // Auto-off is kept for types 6, 7, 22, 26 and 16, which matches the 26 and 16 special case in
    // initPrefWithInitialValues.
    if ((scannerType != 6) &&
        (scannerType != 7) &&
        (scannerType != 22) &&
        (scannerType != 26) &&
        (scannerType != 16)) {
      commonSettingsPref.removePreference(autoOffTimePref);
    }

    if (scannerType != 17) {
      commonSettingsPref.removePreference(rfidOrBarcodePref);
    }

    // Only type 38 keeps the antenna category, antenna posting and the watchdog timer; it is also
    // the type whose saved antenna mask starts at 1.
    if (scannerType != 38) {
      prefsRoot.removePreference(antennaPref);
      postPref.removePreference(antennaPostPref);
      commonSettingsPref.removePreference(watchDogTimerPref);
    }

    // Removing all post entries first and re-adding them per family leaves each device with only
    // its own set, in the order of the addPreference calls.
    if (bRfidScanner && scannerType != 106) {

      if (isBleDevice == false) {
        timingPref.removePreference(delayBleBlockPref);
      }

      // A type that setReaderPowerRange does not handle loses the whole power category.
      if (setReaderPowerRange(scannerType, params.rfid_reader_power) == false) {
          prefsRoot.removePreference(powerPref);
      }

      postPref.removePreference(tagTypePref);
      postPref.removePreference(epcPostPref);
      postPref.removePreference(tidPostPref);
      postPref.removePreference(utidoPostPref);
      postPref.removePreference(userDataPostPref);
      postPref.removePreference(userDataSizePref);
      postPref.removePreference(userDataSizeEditPref);
      postPref.removePreference(separatorPref);
      postPref.removePreference(userDataPagesPref);

      writeEpcPref.setEnabled(false);
      lockTagPref.setEnabled(false);
      additTagPref.removePreference(writeNdxPref);

      // Without a device name, the timing and user-data widgets are disabled and the method
      // returns, leaving the post category without the entries removed above.
      if (deviceName == null) {
        intervalTimePref.setEnabled(false);
        scanningTimePref.setEnabled(false);

        userDataPostPref.setEnabled(false);
        userDataSizeEditPref.setEnabled(false);

        tidPostPref.setTitle(getString(R.string.tid_post_sdm));
        return;
      }

      assignFingerprintPref.setEnabled(false);

      // The chain is tested in order, so a name matching two checks takes the first branch. Each
      // branch re-adds only the post entries its family uses and enables the matching write
      // actions.
      if (ScannerHandler.isDeviceIP30(deviceName)) {
        postPref.addPreference(epcPostPref);
        postPref.addPreference(tidPostPref);
        postPref.addPreference(userDataPostPref);
        postPref.addPreference(userDataSizeEditPref);
        postPref.addPreference(separatorPref);

        commonSettingsPref.removePreference(constantReadPref);

        writeEpcPref.setEnabled(true);

      } else if (ScannerHandler.isDeviceScanfobUHF(deviceName)) {
        postPref.addPreference(epcPostPref);
        postPref.addPreference(tidPostPref);
        postPref.addPreference(userDataPostPref);
        postPref.addPreference(userDataSizeEditPref);
        postPref.addPreference(separatorPref);

        utidoPostPref.setValue(Constants.DATA_POSTING_FORMAT_LIST[0]);

        intervalTimePref.setEnabled(true);
        scanningTimePref.setEnabled(true);
        userDataSizeEditPref.setEnabled(true);

        writeEpcPref.setEnabled(true);
        lockTagPref.setEnabled(true);
        writeNdefPref.setEnabled(false);

      } else if (ScannerHandler.isDeviceScanfobHF(deviceName) ||
                 ScannerHandler.isDeviceVWand(deviceName)) {
        postPref.addPreference(epcPostPref);
        postPref.addPreference(userDataPostPref);
        postPref.addPreference(userDataSizeEditPref);
        postPref.addPreference(separatorPref);

        tidPostPref.setValue(Constants.DATA_POSTING_FORMAT_LIST[0]);
        utidoPostPref.setValue(Constants.DATA_POSTING_FORMAT_LIST[0]);

        intervalTimePref.setEnabled(true);
        scanningTimePref.setEnabled(true);
        userDataSizeEditPref.setEnabled(true);
        additTagPref.removePreference(lockTagPref);
        additTagPref.removePreference(writeEpcPref);
      } else if (ScannerHandler.isDeviceRS4(deviceName)) {
        postPref.addPreference(epcPostPref);
        postPref.addPreference(userDataPostPref);
        postPref.addPreference(userDataSizeEditPref);
        postPref.addPreference(separatorPref);

        tidPostPref.setValue(Constants.DATA_POSTING_FORMAT_LIST[0]);
        utidoPostPref.setValue(Constants.DATA_POSTING_FORMAT_LIST[0]);

        intervalTimePref.setEnabled(true);
        scanningTimePref.setEnabled(true);
        userDataSizeEditPref.setEnabled(true);

        lockTagPref.setEnabled(true);

      }
      else if (ScannerHandler.isDeviceUhf1153(deviceName) || ScannerHandler.isDeviceUhf1128(deviceName)) {
        postPref.addPreference(epcPostPref);
        postPref.addPreference(tidPostPref);
        postPref.addPreference(utidoPostPref);
        postPref.addPreference(userDataPostPref);
        postPref.addPreference(userDataSizeEditPref);
        postPref.addPreference(separatorPref);

        prefsRoot.removePreference(timingPref);
        prefsRoot.removePreference(tagPref);
      }
      else if (ScannerHandler.isDeviceU1862(deviceName)) {
        postPref.addPreference(epcPostPref);
        postPref.addPreference(userDataPostPref);
        postPref.addPreference(userDataSizeEditPref);
        postPref.addPreference(separatorPref);

        writeEpcPref.setEnabled(true);
      }

      else if (ScannerHandler.isDeviceNF2(deviceName)) {
        prefsRoot.removePreference(tagPref);
        postPref.addPreference(epcPostPref);
        postPref.addPreference(userDataPostPref);
        postPref.addPreference(userDataSizeEditPref);
        postPref.addPreference(separatorPref);

        writeUserDataPref.setEnabled(true);
        writeNdefPref.setEnabled(true);
      }
      else if (ScannerHandler.isDeviceNF4(deviceName)) {
        postPref.addPreference(epcPostPref);
        postPref.addPreference(userDataPostPref);
        postPref.addPreference(userDataSizeEditPref);

        assignFingerprintPref.setEnabled(true);
        writeUserDataPref.setEnabled(true);
        writeNdefPref.setEnabled(true);
      }
      else if (ScannerHandler.isDeviceScanfobQID(deviceName) ||
               ScannerHandler.isDeviceEUA(deviceName) ||
               ScannerHandler.isDeviceEUB4(deviceName)) {
        postPref.addPreference(epcPostPref);
        postPref.addPreference(userDataPostPref);
        postPref.addPreference(userDataSizeEditPref);
        postPref.addPreference(separatorPref);

        intervalTimePref.setEnabled(true);
        scanningTimePref.setEnabled(true);
        userDataSizeEditPref.setEnabled(true);

        writeEpcPref.setEnabled(true);

        prefsRoot.removePreference(tagPref);
      } else if (ScannerHandler.isDeviceCfRu5103(deviceName) ||
                ScannerHandler.isDeviceCfRu5106(deviceName) ||
                ScannerHandler.isDeviceCfRu5109(deviceName)) {

        SdmHandler.gLogger.putt("SettingsFragment.addPreference isDeviceCfRu5103 epcOrCsnPref\n");
        postPref.addPreference(epcPostPref);

        prefsRoot.removePreference(timingPref);
        prefsRoot.removePreference(tagPref);
        prefsRoot.removePreference(additTagPref);
        commonSettingsPref.removePreference(constantReadPref);
          if (ScannerHandler.isDeviceCfRu5103(deviceName)) {
            prefsRoot.removePreference(powerPref);
          }

      } else if (ScannerHandler.isDeviceDX1(deviceName)) {
        scanfobModePref.setTitle("DX1 tag type");
        scanfobModePref.setDialogTitle("DX1 tag type");

        scanfobModePref.setEntries(Constants.DX1_TAG_TYPE_ALLOW);
        scanfobModePref.setEntryValues(Constants.DX1_TAG_TYPE_ALLOW);
        separatorPref.setEntries(Constants.DATA_DELIMITER_NEWPOST);
        separatorPref.setEntryValues(Constants.DATA_DELIMITER_NEWPOST);
        prefsRoot.removePreference(dataStreamPref);
        prefsRoot.removePreference(timingPref);

        commonSettingsPref.removePreference(constantReadPref);

        additTagPref.removePreference(writeEpcPref);
        additTagPref.removePreference(writeNdefPref);
        additTagPref.removePreference(lockTagPref);

        postPref.removePreference(byteOrderPostPref);
        postPref.addPreference(epcPostPref);

        epcPostPref.setTitle(getString(R.string.animal_post_sdm));
        epcPostPref.setDialogTitle(getString(R.string.animal_post_sdm));

        // The DX1 branch reshapes the lists for the current tag type and loads the page slider
        // from the stored size.
        updateDx1TagType();
        setUserDataPages(params.userdata_size);
      } else {
        tidPostPref.setTitle(getString(R.string.tid_post_sdm));
      }
      return;
    }

    // Non-RFID devices keep none of the RFID categories.
    prefsRoot.removePreference(postPref);
    prefsRoot.removePreference(powerPref);
    prefsRoot.removePreference(tagPref);
    prefsRoot.removePreference(additTagPref);
    if (ScannerHandler.isDeviceDX1(deviceName)) {
      postPref.removePreference(userDataSizeEditPref);
    } else {
      postPref.removePreference(userDataSizePref);
    }
    // Non-BLE devices lose the timing category. BLE devices keep it without the scanning and
    // interval sliders, so the BLE block delay stays visible.
    if (isBleDevice == false) {
      prefsRoot.removePreference(timingPref);
    } else {
      timingPref.removePreference(scanningTimePref);
      timingPref.removePreference(intervalTimePref);
    }
  }


  /**
   * Returns false, without touching the slider, for types it does not handle, and
   * updateVisiblePreferences then hides the power category. For handled types it converts the
   * stored power into a slider position, clamps it from above, commits it under readerPowerKey,
   * and sets the range, title and summary.
   */
  boolean setReaderPowerRange(int scannerType, int iCurrentPower) {
    boolean retVal = false;

    if (scannerType == 6 || scannerType == 7 || scannerType == 20 || scannerType == 24 || scannerType == 38
        || scannerType == 22 || scannerType == 8 || scannerType == 17 || scannerType == 18
        || scannerType == 103 || scannerType == 105) {
      powerLabel = getString(R.string.reader_power_sdm);
      // Type 8 keeps this 15 as its maximum; every other case sets its own.
      int iMaxValue = 15;
      // The first matching name check decides the title; a name matching none keeps the generic
      // reader-power label.
      if (deviceName != null) {
        if (deviceName.contains(ConstantsSdm.BlE_DEVICE_NAME_READ[1])) {
          powerLabel = getString(R.string.scanfob_ultra_bb2_le_power_sdm);
        } else if (deviceName.contains("Scanfob-U")) {
          powerLabel = getString(R.string.scanfob_ultra_bb_power_sdm);
        }
        else if (deviceName.contains("IP30")) {
          powerLabel = getString(R.string.ip30_power_sdm);
        }
        else if (deviceName.contains("idChamp-1128") || deviceName.endsWith("-1128")) {
          powerLabel = getString(R.string.scanfob_uhf_1128_power_sdm);
        }
        else if (deviceName.contains("idChamp-1153") || deviceName.endsWith("-1153")) {
          powerLabel = getString(R.string.scanfob_uhf_1153_power_sdm);
        }
        else if (deviceName.contains(ConstantsSdm.BlE_DEVICE_NAME_READ[5])) {
          powerLabel = getString(R.string.idchamp_eua_power_conducted_sdm);
        }
        else if (deviceName.contains(ConstantsSdm.BlE_DEVICE_NAME_READ[15])) {
          powerLabel = getString(R.string.idchamp_eub_power_conducted_sdm);
        }
        else if (ScannerHandler.isDeviceScanfobQID(deviceName)) {
          powerLabel = getString(R.string.qidmini_power_erp_sdm);
        }
        else if (ScannerHandler.isDeviceU1862(deviceName)) {
          powerLabel = getString(R.string._1862_uhf_power_sdm);
        }
        else if (ScannerHandler.isDeviceCfRu5106(deviceName)) {
          powerLabel = getString(R.string.idchamp_ru5106_power_sdm);
        }
        else if (ScannerHandler.isDeviceCfRu5109(deviceName)) {
          powerLabel = getString(R.string.idchamp_ru5109_power_sdm);
        }
      }

      // Types 17 and 18 show stored power plus 10 within 10..29, and types 20, 24 and 38 show it
      // plus 1 within 1..100; saving subtracts the same offset. A stored 25 on type 17 becomes 35,
      // is capped at 29, and is saved as 19. Types 103 and 105 use the stored value as-is with a
      // maximum of 30, and other types clamp negatives to 0 with a maximum of 19.
      int iNonNegativePower = iCurrentPower < 0 ? 0 : iCurrentPower;
      int iMinValue;
      switch (scannerType) {
        case 8:
          iCurrentPower = iNonNegativePower;
          iMinValue = 0;
          break;
        // min 10, max 29 -------------------------------------------------
        case 17:
        case 18:
          iCurrentPower += 10;
          iMinValue = 10;
          iMaxValue = 29;
          break;
        // min 1, max 100 -------------------------------------------------
        case 20:
        case 24:
        case 38:
          iCurrentPower++;
          iMinValue = 1;
          iMaxValue = 100;
          break;
        case 103:
        case 105:
          iMaxValue = 30;
          iMinValue = 0;
          break;
        default:
          iCurrentPower = iNonNegativePower;
          iMinValue = 0;
          iMaxValue = 19;
          break;
      }
      if (iCurrentPower > iMaxValue) {
        iCurrentPower = iMaxValue;
      }

      // Committing the slider position under readerPowerKey keeps the stored preference equal to
      // what the slider shows.
      SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
      SharedPreferences.Editor editor = sharedPref.edit();
      editor.putInt(readerPowerKey, iCurrentPower);
      editor.commit();

      readerPowerPref.setEnabled(true);
      readerPowerPref.setmMinValue(iMinValue);
      readerPowerPref.setmMaxValue(iMaxValue);
      readerPowerPref.setmCurrentValue(iCurrentPower);
      readerPowerPref.setTitle(powerLabel);

      boolean percent = (scannerType == 20) ||
          (scannerType == 24) ||
          (scannerType == 38);
      if (percent) {
        readerPowerPref.setSummary(String.format(getString(R.string.current_value_is__percent_sdm), iCurrentPower, powerBase * iCurrentPower / 100));
      } else {
        readerPowerPref.setSummary(String.format(getString(R.string.current_value_is__db_sdm), iCurrentPower));
      }
      retVal = true;
    }

    return retVal;
  }

  /**
   * Recurses through groups and gives only leaf preferences a summary. Preferences already
   * detached by updateVisiblePreferences are not visited.
   */
  private void updatePreferenceTree(Preference preference) {
    if (preference instanceof PreferenceGroup) {
      PreferenceGroup group = (PreferenceGroup) preference;
      for (int i = 0; i < group.getPreferenceCount(); ++i) {
        Preference nestedPreference = group.getPreference(i);
        updatePreferenceTree(nestedPreference);
      }
    } else {
      updatePreferenceSummary(preference);
    }
  }


  /**
   * Continue opens the lock-tag activity; Cancel only closes the dialog.
   */
  private void showNoteDialog(String strMessage) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    // Add the buttons
    builder.setTitle("Note");

    builder.setMessage(strMessage);
    builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        startLockTagActivity(deviceName);
      }
    });
    builder.setNegativeButton("Cancel", null);

    builder.show();
  }

  /**
   * Locking is offered for the three device kinds checked here. One of them gets the note dialog
   * first, and the rest open the activity straight away.
   */
  private void startLockTagFlow(String deviceName) {
    if (ScannerHandler.isDeviceScanfobUHF(deviceName) ||
        ScannerHandler.isDeviceScanfobHF(deviceName) ||
        ScannerHandler.isDeviceRS4(deviceName)) {
      if (ScannerHandler.isDeviceRS4(this.deviceName)) {
        showNoteDialog("idChamp RS4 currently supports only tag lock for Mifare Ultralight chips");
      } else {
        startLockTagActivity(this.deviceName);
      }
    } else {
      ToastSdm.toastInfo(getActivity().getApplicationContext(), getResources().getString(R.string.not_uhf_hf_sdm), Toast.LENGTH_LONG);
    }
  }

  /**
   * Assumes the host is DeviceSettingsActivity, which shows the notice with the device name above
   * the message.
   */
  private void showWriteTagResult(String strAddress, String strMessage) {
    String dlgTitle = "Write tag result";
    String msg = String.format("%s\n%s", deviceName, strMessage);

    ((DeviceSettingsActivity)getActivity()).showNoticeDialog(msg, dlgTitle);
  }

  /**
   * Nothing happens without a callback sender or purchase manager, or when no product ID exists
   * for the device name.
   */
  public void onPurchaseScannerClick() {

    SdmHandler.gLogger.putt("SettingsFragment.clickPurchaseScanner: %s\n", this.deviceName);
    CallbacksSender cs = CallbacksSender.getInstance();
    if (cs != null) {
      if (sdmHandler.iapManager != null) {
        String productId = sdmHandler.iapManager.getProductId(this.deviceName);
        if (productId.length() == 0)
          return;
        cs.purchaseRequest(productId);
      }
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }

  // Returns true when neither ISO14443B nor ISO15693 tag types are enabled in the NF4 profile
  private boolean areNf4TypesDisabled() {
    // Loads the profile from the engine on each call, so it reflects any change saved by the
    // settings activities.
    Nf4CredTypeProfileEngine engine = Nf4CredTypeProfileEngine.getInstance(getActivity());
    engine.loadProfile();
    // A 14443B format decides on its own: value 1 returns false, and any other value moves on. A
    // 15693 format returns false only with value 1. With neither enabled, or no formats at all,
    // the result is true.
    for (Nf4CredTypeBaseFormat nf4CredTypeBaseFormat : engine.profile.getFormats()) {
      if (nf4CredTypeBaseFormat.getType().equals("HFTAG_ISO14443B")) {
        if (nf4CredTypeBaseFormat.getValue() == 1) {
          return false;
        }
        continue;
      }
      if (nf4CredTypeBaseFormat.getType().equals("HFTAG_ISO15693") &&
          (nf4CredTypeBaseFormat.getValue() == 1)) {
        return false;
      }
    }
    return true;
  }

  // iType: 0 - EPC, 1 - user data, 2 - NDEF, 4 - animal data (DX1), 5 - AFI, 6 - assign fingerprint
  void performWriteAction(int iType) {

    // Every write type needs state 3 first; types missing from the switch, such as 3, do nothing
    // even when connected.
    if (device.getDeviceState() != 3) {
      ToastSdm.toastInfo(getActivity().getApplicationContext(), getResources().getString(R.string.device_isnt_connected_sdm), Toast.LENGTH_SHORT);
    } else {
      switch (iType) {

        case 0: {
          if (DeviceAbilityChecker.canWriteEpc(deviceName)) {
            startWriteTagActivity();
          } else {
            ToastSdm.toastInfo(getActivity().getApplicationContext(), getResources().getString(R.string.not_scanfob_uhf_sdm), Toast.LENGTH_SHORT);
          }
          break;
        }
        case 1: {
          if (DeviceAbilityChecker.canWriteUserData(deviceName)) {
            if (ScannerHandler.isDeviceNF4(deviceName)) {
              if (areNf4TypesDisabled()) {
                ToastSdm.toastInfo(getActivity().getApplicationContext(), getResources().getString(R.string.nf4_types_not_enabled_userdata), Toast.LENGTH_SHORT);
              } else {
                startWriteUserDataActivity();
              }
            } else {
              startWriteUserDataActivity();
            }
          } else {
            ToastSdm.toastInfo(getActivity().getApplicationContext(), getResources().getString(R.string.not_uhf_hf_rs4_sdm), Toast.LENGTH_SHORT);
          }
          break;
        }
        case 2: {
          if (DeviceAbilityChecker.canWriteNdef(deviceName)) {
            if (ScannerHandler.isDeviceNF4(deviceName)) {
              if (areNf4TypesDisabled()) {
                ToastSdm.toastInfo(getActivity().getApplicationContext(), getResources().getString(R.string.nf4_types_not_enabled), Toast.LENGTH_SHORT);
              } else {
                startWriteNdefActivity();
              }
            } else {
              startWriteNdefActivity();
            }
          } else {
            ToastSdm.toastInfo(getActivity().getApplicationContext(), getResources().getString(R.string.not_uhf_hf_rs4_sdm), Toast.LENGTH_SHORT);
          }
          break;
        }
        case 4: {
         if (DeviceAbilityChecker.canWriteAnimalData(deviceName)) {
           startWriteDx1Activity();
         } else {
           ToastSdm.toastInfo(getActivity().getApplicationContext(), "Not supported. Please use DX1", Toast.LENGTH_SHORT);
         }
         break;
        }
        case 5: {
          if (DeviceAbilityChecker.canWriteAfi(deviceName)) {
            startWriteAfiActivity();
          } else {
            ToastSdm.toastInfo(getActivity().getApplicationContext(), "Not supported.\nPlease use NF4 or BB2 reader", Toast.LENGTH_SHORT);
          }
          break;
        }

        case 6: {
          assignFingerprint();
          break;
        }
        default:
          break;
      }
    }
  }

  /**
   * Puts the device handler into ignore-scan mode for this device and shows a dialog; cancelling
   * that dialog turns the mode off again.
   */
  private void assignFingerprint() {

    sdmHandler.getDeviceHandler().setIsIgnoreScanMode(deviceAddress, true);
    updateProgressDialog(4, "Note", "Assign fingerprint");
  }
  private void showAddressToast(String address, String message) {
    String text = String.format("Addr:%s\n%s", address, message);
    ToastSdm.toastInfo(getActivity().getApplicationContext(), text, Toast.LENGTH_SHORT);
  }

  public void onAssignFingerprintClick() {
    performWriteAction(6);
  }

  public void onWriteNdefClick() {
    performWriteAction(2);
  }

  public void onWriteDx1Click() {
    performWriteAction(4);
  }
  public void onWriteUserDataClick() {
    performWriteAction(1);
  }

  public void onWriteAfiClick() {
    performWriteAction(5);
  }

  /**
   * Saving is the whole setup step; with bCheckChanges true, an unchanged form only reports back
   * to the activity.
   */
  public void clickSetupScanner(boolean bCheckChanges) {
    SdmHandler.gLogger.putt("SettingsFragment.clickSetupScanner\n");
    savePreferencesToDeviceDB(bCheckChanges);
  }

  /**
   * Reads every cached widget, including hidden ones, remaps the fields that some types share, and
   * compares the result with scannerParams. Unless the change check finds no difference, it stores
   * all values, hands them to the device accessor and the device list, tells the activity, and
   * sends them to the device when connected. Grouped devices then receive the saved settings.
   */
  public void savePreferencesToDeviceDB(boolean bCheckChanges) {
    SdmHandler.gLogger.putt("SettingsFragment.savePreferencesToDeviceDB. bCheckChanges=%B\n", bCheckChanges);
    String tagType = tagTypePref.getValue();
    boolean bBeep = beepPref.isChecked();
    String tidPostFormat = tidPostPref.getValue();
    boolean bBatchMode = batchModePref.isChecked();
    // Type 29 stores its unit type, round-down flag, round-down value and show-unit flag in the
    // tag type, beep, TID format and batch fields. Type 39 stores ignore-unstable in batch_mode.
    if (scannerType == 29) {
      // DISTO keeps unit settings in the same parameters
      tagType = unitTypePref.getValue();
      bBeep = roundDownEnablePref.isChecked();
      tidPostFormat = roundDownValuePref.getValue();
      bBatchMode = showUnitTypePref.isChecked();
    } else if (scannerType == 39) {
      bBatchMode = ignoreUnstablePref.isChecked();
    } else if (scannerType == 0 || ScannerHandler.isDeviceDB9(deviceName) || ScannerHandler.isDeviceDEX(deviceName)) {
      tagType = bluesnapTypePref.getValue();
    }
    if (tagType == null) {
      tagType = "";
    }
    String epcPostFormat = epcPostPref.getValue();
    String pcPostFormat = pcPostPref.getValue();
    String crcPostFormat = crcPostPref.getValue();
    String byteOrderPost = byteOrderPostPref.getValue();
    String utidoPostFormat = utidoPostPref.getValue();
    String userDataPostFormat = userDataPostPref.getValue();
    String userDataSize = userDataSizeEditPref.getText();
    // Type 32 saves the page count as the size string, for example "4", instead of the edit-box
    // text.
    if (scannerType == 32) {
      userDataSize = String.valueOf(userDataPagesPref.getCurrentProgress());
    }
    String delimiter = separatorPref.getValue();
    String rs4CredentialFormat = rs4CsnFormatPref.getValue();
    String scanfobMode = scanfobModePref.getValue();
    boolean bRawMode = rawModePref.isChecked();
    boolean bRssiPost = rssiPostPref.isChecked();
    boolean bConstantRead = constantReadPref.isChecked();
    boolean bShowTechInfo = showTechInfoPref.isChecked();
    boolean bKeyboardMode = keyboardModePref.isChecked();
    int iScanningTime = scanningTimePref.getCurrentProgress();
    int iIntervalTime = intervalTimePref.getCurrentProgress();
    int iDelayBleBlock = delayBleBlockPref.getCurrentProgress();
    int iReaderPower = readerPowerPref.getCurrentProgress();
    int iStreamMonitorTime = streamMonitorPref.getCurrentProgress();
    int iPacketByTimer = packetByTimerPref.getCurrentProgress();
    int iWatchDogTimer = watchDogTimerPref.getCurrentProgress();
    int iIdBitCount = idBitCountPref.getCurrentProgress();
    boolean bNf4FacPost = nf4FacCheckboxPref.isChecked();
    boolean bIdBitCountSide = idBitCountSidePref.isChecked();
    int iNf4SearchTagDelay = nf4SearchTagDelayPref.getCurrentProgress();
    // Reverses the display offsets from setReaderPowerRange: a type-20 slider at 51 is saved as
    // 50, and a type-17 slider at 19 as 9. Types 17 and 18 also take batch_mode from the
    // RFID/barcode list, with entry 0 meaning false.
    if (scannerType != 17 && scannerType != 18) {
      iReaderPower = scannerType == 20 || scannerType == 24 || scannerType == 38 ? iReaderPower - 1 : iReaderPower;
    } else {
      iReaderPower -= 10;
      if (rfidOrBarcodePref.getValue().equals(getResources().getStringArray(R.array.rfid_or_barcode_arr_sdm)[0])) {
        bBatchMode = false;
      } else {
        bBatchMode = true;
      }
    }
    // Labels are turned back into byte values; an unknown label is saved as 0.
    int iStartByte = labelToByte(startBytePref.getValue());
    int iActionByte = labelToByte(actionBytePref.getValue());
    boolean bAutoclearBatch = autoclearBatchPref.isChecked();
    boolean bSetupTime = setupTimePref.isChecked();
    // "10 min" becomes "10min", then "10", then 600 seconds. "Never", entry 6 of the long list,
    // and "AlwaysOn" become 0, and any text left that does not parse also gives 0.
    String strAutoOff = autoOffTimePref.getValue().replace(" ", "").replace("min", "");
    strAutoOff = strAutoOff.replace("Never", "0")
        .replace(getResources().getStringArray(R.array.auto_off_time_arr_4000_sdm)[6], "0")
        .replace("AlwaysOn", "0");
    int iAutoOffMinutes = 0;
    try {
      iAutoOffMinutes = Integer.parseInt(strAutoOff);
    } catch (NumberFormatException e) {
    }
    int iAutoOffTime = iAutoOffMinutes * 60;
    String strFixedNumberDigits = fixedNumberDigitsPref.getText();
    // Empty text counts as 0; the value was already clamped when the summary was updated.
    int iFixedNumberDigits = Integer.valueOf(strFixedNumberDigits.length() != 0 ? strFixedNumberDigits : "0");
    int iAntennas;
    // Type 38 starts the mask at 1 and each checked antenna adds its bit, so antennas 1 and 3 on
    // type 38 give 1 + 2 + 8 = 11, while other types would give 10.
    if (scannerType == 38) {
      iAntennas = 1;
    } else {
      iAntennas = 0;
    }
    if (antenna1Pref.isChecked()) {
      iAntennas += 2;
    }
    if (antenna2Pref.isChecked()) {
      iAntennas += 4;
    }
    if (antenna3Pref.isChecked()) {
      iAntennas += 8;
    }
    int iAntennaPostType;
    // Entries 1 and 2 map to 1 and 2; entry 0 or any unknown value gives 0.
    if (antennaPostPref.getValue().equals(getResources().getStringArray(R.array.antenna_post_sdm)[1])) {
      iAntennaPostType = 1;
    } else if (antennaPostPref.getValue().equals(getResources().getStringArray(R.array.antenna_post_sdm)[2])) {
      iAntennaPostType = 2;
    } else {
      iAntennaPostType = 0;
    }
    // The group flag is read from the device, where the group dialog changes it, rather than from
    // a widget.
    boolean bGroup = device.getDeviceGroup();
    SdmHandler.gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  tag_type or unit type = %s\n", tagType);
    SdmHandler.gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  epc_posting_format = %s\n", epcPostFormat);
    SdmHandler.gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  pc_posting_format = %s\n", pcPostFormat);
    SdmHandler.gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  crc_posting_format = %s\n", crcPostFormat);
    SdmHandler.gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  byte order format = %s\n", byteOrderPost);
    SdmHandler.gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  tid_posting_format or round enable (DISTO scanner) = %s\n", tidPostFormat);
    SdmHandler.gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  utidu_posting_format = %s\n", utidoPostFormat);
    SdmHandler.gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  userdata_posting_format = %s\n", userDataPostFormat);
    SdmHandler.gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  userdata_size = %s\n", userDataSize);
    SdmHandler.gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  rfid_delimiter = %s\n", delimiter);
    SdmHandler.gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  antenna_post_type = %s\n", iAntennaPostType);
    SdmHandler.gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  rfid_rssi_post = %b\n", bRssiPost);
    SdmHandler.gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  rfid_constant_read = %b\n", bConstantRead);
    SdmHandler.gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  rfid_scanning_time = %d\n", iScanningTime);
    SdmHandler.gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  rfid_interval_time = %d\n", iIntervalTime);
    SdmHandler.gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  delay_ble_block = %d\n", iDelayBleBlock);
    SdmHandler.gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  rfid_reader_power = %d\n", iReaderPower);
    SdmHandler.gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  bRawMode = %b\n", bRawMode);
    SdmHandler.gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  bBeep (or round enable DISTO scanner)= %b\n", bBeep);
    SdmHandler.gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  StartByte = %d\n", iStartByte);
    SdmHandler.gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  ActionByte = %d\n", iActionByte);
    SdmHandler.gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  scanfob mode = %s\n", scanfobMode);
    SdmHandler.gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  batch_mode or show_unit_type = %B\n", bBatchMode);
    SdmHandler.gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  autoclear_batch = %B\n", bAutoclearBatch);
    SdmHandler.gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  setup_time = %B\n", bSetupTime);
    SdmHandler.gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  stream_monitor_time = %d\n", iStreamMonitorTime);
    SdmHandler.gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  packet_by_timer = %d\n", iPacketByTimer);
    SdmHandler.gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  iAutoOffTime = %d\n", iAutoOffTime);
    SdmHandler.gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  rs4CredentialFormat = %s\n", rs4CredentialFormat);
    SdmHandler.gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  FixedNumberDigits = %s\n", iFixedNumberDigits);
    SdmHandler.gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  watch_dog_timer = %d\n", iWatchDogTimer);
    SdmHandler.gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  id_bit_count = %d\n", iIdBitCount);
    SdmHandler.gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  nf4_fac_post = %b\n", bNf4FacPost);
    SdmHandler.gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  bGroup = %b\n", bGroup);
    SdmHandler.gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  id_bit_count_side = %b\n", bIdBitCountSide);
    SdmHandler.gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  show_tech_info = %b\n", bShowTechInfo);
    SdmHandler.gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  keyboard_mode = %b\n", bKeyboardMode);
    SdmHandler.gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  nf4_search_delay = %d\n", iNf4SearchTagDelay);

    // The BLE block delay is stored into scannerParams before the comparison and is not part of
    // it, so a separate flag records whether it changed.
    boolean bBleDelayChanged;
    if (iDelayBleBlock != scannerParams.delay_ble_block) {
      scannerParams.delay_ble_block = iDelayBleBlock;
      bBleDelayChanged = true;
    } else {
      bBleDelayChanged = false;
    }

    boolean bChanged;
    // A null credential format counts as unchanged. With bCheckChanges false, the comparison is
    // skipped and the save always goes ahead.
    if (bCheckChanges) {
      bChanged = !(tagType.equals(scannerParams.tag_type)
          && epcPostFormat.equals(scannerParams.epc_posting_format)
          && pcPostFormat.equals(scannerParams.pc_posting_format)
          && crcPostFormat.equals(scannerParams.crc_posting_format)
          && tidPostFormat.equals(scannerParams.tid_posting_format)
          && utidoPostFormat.equals(scannerParams.utidu_posting_format)
          && userDataPostFormat.equals(scannerParams.userdata_posting_format)
          && userDataSize.equals(scannerParams.userdata_size)
          && delimiter.equals(scannerParams.rfid_delimiter)
          && bRssiPost == scannerParams.rfid_rssi_post
          && bConstantRead == scannerParams.rfid_constant_read
          && iScanningTime == scannerParams.rfid_scanning_time
          && iIntervalTime == scannerParams.rfid_interval_time
          && iReaderPower == scannerParams.rfid_reader_power
          && bRawMode == scannerParams.bRawMode
          && bBeep == scannerParams.bBeep
          && scanfobMode.equals(scannerParams.rfid_scanfob_nfc_mode)
          && iStartByte == scannerParams.iStartByte
          && iActionByte == scannerParams.iActionByte
          && bBatchMode == scannerParams.batch_mode
          && bAutoclearBatch == scannerParams.autoclear_batch
          && bSetupTime == scannerParams.setup_time
          && iStreamMonitorTime == scannerParams.stream_monitor_time
          && iPacketByTimer == scannerParams.packet_by_timer
          && iAutoOffTime == scannerParams.auto_off_time
          && byteOrderPost.equals(scannerParams.byteOrderPost)
          && (rs4CredentialFormat == null || rs4CredentialFormat.equals(scannerParams.RS4PACSCredentialFormat))
          && iFixedNumberDigits == scannerParams.fixed_number_digits
          && iAntennas == scannerParams.antennas
          && scannerParams.antenna_post_type == iAntennaPostType
          && iWatchDogTimer == scannerParams.watch_dog_timer
          && iIdBitCount == scannerParams.id_bit_count
          && bNf4FacPost == scannerParams.nf4_fac_post
          && bIdBitCountSide == scannerParams.id_bit_count_side
          && bShowTechInfo == scannerParams.show_tech_info
          && bKeyboardMode == scannerParams.keyboard_mode
          && bGroup == scannerParams.bGroup
          && iNf4SearchTagDelay == scannerParams.nf4_search_tag_delay);
    } else {
      bChanged = false;
    }

    // The not-changed path is taken only when checking was requested, nothing differs, and the BLE
    // delay is unchanged.
    if (!bChanged && bCheckChanges && !bBleDelayChanged) {
      SdmHandler.gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  SETTINGS NOT CHANGED\n");
      ((DeviceSettingsActivity) getActivity()).onSettingsNotChanged();
    } else {
      scannerParams.tag_type = tagType;
      scannerParams.epc_posting_format = epcPostFormat;
      scannerParams.pc_posting_format = pcPostFormat;
      scannerParams.crc_posting_format = crcPostFormat;
      scannerParams.tid_posting_format = tidPostFormat;
      scannerParams.utidu_posting_format = utidoPostFormat;
      scannerParams.userdata_posting_format = userDataPostFormat;
      scannerParams.userdata_size = userDataSize;
      scannerParams.rfid_delimiter = delimiter;
      scannerParams.rfid_rssi_post = bRssiPost;
      scannerParams.rfid_constant_read = bConstantRead;
      scannerParams.rfid_scanning_time = iScanningTime;
      scannerParams.rfid_interval_time = iIntervalTime;
      scannerParams.rfid_reader_power = iReaderPower;
      scannerParams.rfid_scanfob_nfc_mode = scanfobMode;
      scannerParams.bRawMode = bRawMode;
      scannerParams.bBeep = bBeep;
      scannerParams.iStartByte = iStartByte;
      scannerParams.iActionByte = iActionByte;
      scannerParams.batch_mode = bBatchMode;
      scannerParams.autoclear_batch = bAutoclearBatch;
      scannerParams.setup_time = bSetupTime;
      scannerParams.stream_monitor_time = iStreamMonitorTime;
      scannerParams.packet_by_timer = iPacketByTimer;
      scannerParams.auto_off_time = iAutoOffTime;
      scannerParams.byteOrderPost = byteOrderPost;
      // A null credential format keeps the stored one instead of clearing it.
      if (rs4CredentialFormat != null) {
        scannerParams.RS4PACSCredentialFormat = rs4CredentialFormat;
      }
      scannerParams.fixed_number_digits = iFixedNumberDigits;
      scannerParams.antennas = iAntennas;
      scannerParams.antenna_post_type = iAntennaPostType;
      scannerParams.watch_dog_timer = iWatchDogTimer;
      scannerParams.id_bit_count = iIdBitCount;
      scannerParams.nf4_fac_post = bNf4FacPost;
      scannerParams.id_bit_count_side = bIdBitCountSide;
      scannerParams.bGroup = bGroup;
      scannerParams.show_tech_info = bShowTechInfo;
      scannerParams.keyboard_mode = bKeyboardMode;
      scannerParams.nf4_search_tag_delay = iNf4SearchTagDelay;
      // The same parameter object is handed to the device accessor and to the device list.
      SioDeviceAccessorMain.getDevice().setScannerParams(device, scannerParams);
      SdmHandler.gLogger.putt("Before update scanner params1\n");
      deviceList.UpdateScannerParameters(deviceAddress, scannerParams);
      ((DeviceSettingsActivity) getActivity()).onSettingsSaved(deviceAddress, bCheckChanges);
      // The device is updated only in state 3; otherwise the new values live only in the stored
      // parameters.
      if (device.getDeviceState() == 3) {
        deviceHandler.setScannerSettings(deviceAddress);
      }
    }

    // Runs whenever this device is grouped, even when nothing changed. It re-reads the saved
    // parameters from sdmHandler and sends them to each other grouped device of the same scanner
    // type, skipping this device and devices without the group flag.
    if (bGroup) {
      // Copy the settings to the other group devices of the same type
      SdmHandler.gLogger.putt("SettingsFragment.GROUP [%s]\n", deviceAddress);
      refreshGroupDevices();
      ScannerParams groupParams = sdmHandler.getScannerSettings(deviceAddress);
      for (int i = 0; i < groupDeviceList.size(); i++) {
        SioDevice groupDevice = groupDeviceList.get(i);
        if (groupDevice != null && !groupDevice.getDeviceAddr().equals(deviceAddress)) {
          String groupDeviceAddress = groupDevice.getDeviceAddr();
          if (groupDevice.getDeviceGroup()) {
            SdmHandler.gLogger.putt("SettingsFragment.GROUP.setScannerSettings: [%s -> %s]\n",
                deviceAddress, groupDeviceAddress);
            sdmHandler.setScannerSettings(groupDevice.getDeviceAddr(), groupParams);
          }
        }
      }
    }
  }

  /**
   * Puts the address under the "deviceAddress" argument key that onCreate reads.
   */
  public static SettingsFragment newInstance(String deviceAddress) {
    SettingsFragment myFragment = new SettingsFragment();
    Bundle args = new Bundle();
    args.putString("deviceAddress", deviceAddress);
    myFragment.setArguments(args);
    return myFragment;
  }

  // iAction: 0 - show wait dialog, 2 - show wait dialog or update its message,
  // 3 - hide dialog, 4 - show assign fingerprint dialog
  private void updateProgressDialog(int iAction, String strTitle, String strBody) {
    switch (iAction) {
      // Action 0 replaces any showing dialog with a new spinner; cancelling it turns constant read
      // off for this device, using the saved beep flag.
      case 0:
        if (progressDialog != null && progressDialog.isShowing()) {
          progressDialog.dismiss();
        }
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setOnCancelListener(dialog -> {
          if (deviceHandler != null) {
            SdmHandler.gLogger.putt("wait tag canceled\n");
            deviceHandler.setConstantRead(deviceAddress, false, scannerParams.bBeep);
          }
        });
        progressDialog.setTitle(strTitle);
        progressDialog.setMessage(strBody);

        progressDialog.show();
        break;

      // Action 2 only swaps the text of a dialog that is showing; otherwise it builds one the same
      // way as action 0.
      case 2:
        if (progressDialog != null && progressDialog.isShowing()) {
          progressDialog.setMessage(strBody);
        } else {
          progressDialog = new ProgressDialog(getActivity());
          progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
          progressDialog.setOnCancelListener(dialog -> {
            if (deviceHandler != null) {
            SdmHandler.gLogger.putt("wait tag canceled\n");
              deviceHandler.setConstantRead(deviceAddress, false, scannerParams.bBeep);
            }
          });
          progressDialog.setTitle(strTitle);
          progressDialog.setMessage(strBody);

          progressDialog.show();
        }
        break;

      // Action 3 closes the dialog but keeps the reference, so a later action 2 builds a new one
      // because the old one is no longer showing.
      case 3:
        if (progressDialog != null && progressDialog.isShowing()) {
          progressDialog.dismiss();
        }
        break;
      // Action 4 is used by the fingerprint flow; cancelling it turns ignore-scan mode off again.
      case 4:
        if (progressDialog != null && progressDialog.isShowing()) {
          progressDialog.dismiss();
        }
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setOnCancelListener(dialog -> {
          if (deviceHandler != null) {
            SdmHandler.gLogger.putt("CMD_SHOW_ASSIGN  tag canceled\n");
            sdmHandler.getDeviceHandler().setIsIgnoreScanMode(deviceAddress, false);
          }
        });
        progressDialog.setTitle(strTitle);
        progressDialog.setMessage(strBody);

        progressDialog.show();
        break;
    }
  }

    /**
     * Keeps only the digits of the stored size and accepts 1..17; "4 pages" gives 4, and "20"
     * falls back to 1. The value is set on the slider, shown in its summary, and committed under
     * userDataPagesKey.
     */
    void setUserDataPages(String val) {
        int value = Integer.parseInt(val.replaceAll("[\\D]", ""));

        if (value < 1 || value > 17) {
            value = 1;
        }
        SdmHandler.gLogger.putt("SettingsFragment.setUserDataPagesValue. %d\n", value);

        int iPages = value;
        userDataPagesPref.setmCurrentValue(iPages);
        userDataPagesPref.setSummary(String.format(getString(R.string.user_data_pages_sdm1), iPages));

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(userDataPagesKey, iPages);
        editor.commit();
    }
  /**
   * A trailing K or k multiplies by 1024, so "2K" gives "2048" and "128" stays "128"; text that
   * does not parse gives the default 64.
   */
  String updateUserDataSize(String _strValue) {
    ScannerHandler.gLogger.putt("SettingsFragment.updateUserDataSize: %s\n", _strValue);

    int multiplier = 1;
    int actualCount;
    String strValue = _strValue;
    if (_strValue.endsWith("K") || _strValue.endsWith("k")) {
      multiplier = 1024; // value is given in kilobytes
      strValue =  _strValue.substring(0, _strValue.length() - 1);
    }
    int defaultValue = 64;

    try {
      actualCount = Integer.parseInt(strValue) * multiplier;

    } catch (NumberFormatException ex) {
      actualCount = defaultValue;
    }

    String result = String.valueOf(actualCount);

    ScannerHandler.gLogger.putt("SettingsFragment.updateUserDataSize: %s -> %s bytes\n", _strValue, result);
    return result;
  }

  /**
   * Recolours every menu title by wrapping it in a colour span; it does nothing before the menu
   * exists.
   */
  void tintMenuItems (int color) {

    if (optionsMenu == null) {
      return;
    }

    for (int i = 0; i < optionsMenu.size(); i++) {


      MenuItem menuItem = optionsMenu.getItem(i);
      String title = optionsMenu.getItem(i).getTitle().toString();

      SpannableString spanString = new SpannableString(title);

      spanString.setSpan(new ForegroundColorSpan(color), 0, spanString.length(), 0);

      menuItem.setTitle(spanString);
    }

  }

  /**
   * Type 20 uses 150 and type 38 uses 1000; every other type uses 500.
   */
  int powerBaseFor(int scannerType) {
      int iPowerBase = 500;
      switch (scannerType) {
        case 20:
          iPowerBase = 150;
          break;
        case 38:
          iPowerBase = 1000;
          break;
      }
    return iPowerBase;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {

    // Requests 5 and 6 save without the change check; requests 45 to 58 carry tag data to the
    // device handler behind a wait dialog; request 55 adjusts CSN posting.
    switch (requestCode) {
      case 52: // monitor tag
        SharedPreferences sharedPref = null;
        sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // The monitor activity leaves its tag under "heartbeat_tag"; an empty string clears the
        // summary.
        String tagId = sharedPref.getString("heartbeat_tag", "");
        heartbeatPref.setSummary(tagId);
        break;
      case 5:
        clickSetupScanner(false);
        break;
      case 6:
        clickSetupScanner(false);
        break;

      case 45: { // write EPC
        if (resultCode == Activity.RESULT_OK) {
          if (data != null) {
            String m_strTagID = data.getStringExtra("com.garrobex.serialdevicemanager.bt_message_data");
            if (device != null) {
              // The returned tag ID is kept with the device, and the scanner-options flag is set,
              // which onDestroy clears.
              device.setScannerOptionOpened(true);
            }
            SioDeviceAccessorMain.getDevice().setTagID(device, m_strTagID);

          SdmHandler.gLogger.putt("SettingsFragment.REQUEST_WRITE_EPC.  TagID = %s\n", m_strTagID);
            // One device kind writes the EPC at once and then clears the kept tag ID. The rest
            // start constant reading with the stored beep choice, default false, and wait for a
            // tag under the spinner, whose cancel stops the reading.
            if ((deviceName != null) && ScannerHandler.isDeviceU1862(deviceName)) {
              SdmHandler.gLogger.putt("SettingsFragment.REQUEST_WRITE_EPC. DeviceU1862  m_strTagID = %s\n", m_strTagID);
              String strMessage = getString(R.string.waiting_writing_epc_data_sdm);
              if (deviceHandler != null) {
                updateProgressDialog(0, getString(R.string.write_epc_sdm), strMessage);
                deviceHandler.writeEPC(deviceAddress, m_strTagID);
                SioDeviceAccessorMain.getDevice().setTagID(device, "");
              }
            } else if (deviceHandler != null) {
              String strMessage = getString(R.string.waiting_for_tag_sdm);

              updateProgressDialog(0, getString(R.string.write_epc_options_sdm), strMessage);
              deviceHandler.setConstantRead(deviceAddress, true, getPreferenceScreen().getSharedPreferences().getBoolean(enableBeepKey, false));
            }
          } else {
            ToastSdm.toastInfo(getActivity().getApplicationContext(), getResources().getString(R.string.no_epc_defined_sdm), Toast.LENGTH_SHORT);
          }
        }
        break;
      }
      case 46: { // write user data
        if (resultCode == Activity.RESULT_OK) {
          if (data != null) {
            String dataToWrite = data.getStringExtra("data");
            // An offset missing from the result defaults to 1, as in the NDEF and clone cases.
            int iOffset = data.getIntExtra("offset", 1);
            String strMessage = getString(R.string.waiting_for_tag_please_put_tag_in_view_sdm);

            if (deviceName != null && ScannerHandler.isDeviceU1862(deviceName)) {
              strMessage = getString(R.string.waiting_writing_user_data_to_scanner_buffer_sdm);
            } else if (deviceName != null && ScannerHandler.isDeviceNF4(deviceName)){
              strMessage = getString(R.string.waiting_for_tag_please_put_tag_in_view_sdm_nf4_userdata);
            }
            if (deviceHandler != null) {
              updateProgressDialog(0, getString(R.string.write_userdata_sdm), strMessage);
              deviceHandler.writeUserData(deviceAddress, iOffset, null, dataToWrite);
            }

          } else {
            ToastSdm.toastInfo(getActivity().getApplicationContext(), getResources().getString(R.string.no_tag_defined_sdm), Toast.LENGTH_SHORT);
          }
        }
        break;
      }
      case 49: { // lock tag
        if (resultCode == Activity.RESULT_OK) {
          if (data != null) {
            String dataToWrite = data.getStringExtra("payload");
            String strMessage = getString(R.string.waiting_for_tag_please_put_tag_in_view_sdm);
            // A lock command is sent only with a payload; without one nothing happens and no
            // dialog appears.
            if (deviceHandler != null && dataToWrite != null) {
              updateProgressDialog(0, getString(R.string.lock_tag_sdm), strMessage);
              deviceHandler.lockTag(deviceAddress, dataToWrite);
            }
          } else {
            ToastSdm.toastInfo(getActivity(), getResources().getString(R.string.no_tag_defined_sdm), Toast.LENGTH_SHORT);
          }
        }
        break;
      }
      case 50: { // write NDEF
        if (resultCode == Activity.RESULT_OK) {
          if (data != null) {
            String strMessage = getString(R.string.waiting_for_tag_please_put_tag_in_view_sdm);
            String strTitle = getString(R.string.writing_ndef_data_sdm);
            // The NDEF bytes are passed unchanged with the returned offset; the wait text depends
            // on the device kind.
            byte[]ndefData = data.getByteArrayExtra("ndefData");
            int iOffset = data.getIntExtra("offset", 1);
            if (deviceName != null && ScannerHandler.isDeviceRS4(deviceName)) {
              strMessage = getString(R.string.wput_tag_in_view_rs4_sdm);
            } else if (deviceName != null && ScannerHandler.isDeviceNF4(deviceName)) {
              strMessage = getString(R.string.waiting_for_tag_please_put_tag_in_view_sdm_nf4_ndef);
            }
            updateProgressDialog(0, strTitle, strMessage);

            deviceHandler.writeNDEF(deviceAddress, iOffset, null, ndefData);
          } else {
            // Notify the user that no tag is defined in the NDEF message

            ToastSdm.toastInfo(getActivity(), "No TAG defined", Toast.LENGTH_SHORT);
          }
        }
        break;
      }
      // Cloned IDs go through the same NDEF write as request 50, only with a different title.
      case 54: { // clone ID
        if (resultCode == Activity.RESULT_OK) {
          if (data != null) {
            String strMessage = getString(R.string.waiting_for_tag_please_put_tag_in_view_sdm);
            String strTitle = getString(R.string.writing_id_data);
            byte[]ndefData = data.getByteArrayExtra("ndefData");
            int iOffset = data.getIntExtra("offset", 1);
            if (deviceName != null && ScannerHandler.isDeviceRS4(deviceName)) {
              strMessage = getString(R.string.wput_tag_in_view_rs4_sdm);
            }
            updateProgressDialog(0, strTitle, strMessage);

            deviceHandler.writeNDEF(deviceAddress, iOffset, null, ndefData);
          } else {
            ToastSdm.toastInfo(getActivity(), "No TAG defined", Toast.LENGTH_SHORT);
          }
        }
        break;
      }
      case 58: { // write animal data
        if (resultCode == Activity.RESULT_OK) {
          if (data != null) {

            String strMessage = getString(R.string.waiting_for_tag_please_put_tag_in_view_sdm);
            String strToWrite = data.getStringExtra("com.garrobex.serialdevicemanager.bt_message_data");

            if (deviceName != null && ScannerHandler.isDeviceDX1(deviceName)) {
              strMessage = "Put tag in view of DX1";
            }
            updateProgressDialog(0, "Writing NDX", strMessage);

            deviceHandler.writeNDX(deviceAddress, strToWrite);
          } else {
            ToastSdm.toastInfo(getActivity(), "No TAG defined", Toast.LENGTH_SHORT);
          }
        }
        break;
      }
      case 55: // PACS settings

        if (resultCode == Activity.RESULT_OK) {

          String[] post_format = getResources().getStringArray(R.array.scanner_data_post_arr_sdm);

          // Switches CSN posting to entry 6 of the post-format list if it holds anything else,
          // refreshes the summary, and tells the user; an existing entry 6 is left alone without a
          // notice.
          if ((epcPostPref != null) && (epcPostPref.getValue() != null) && epcPostPref.getValue().equalsIgnoreCase(post_format[6]) == false) {

              epcPostPref.setValue(post_format[6]);
              updatePreferenceSummary(epcPostPref);
              ((DeviceSettingsActivity)getActivity()).showNoticeDialog("CSN/PAC Post format has changed to " + post_format[6], "Settings Change Notice");
          }

        }
        break;

      default:
        break;
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Ignores broadcasts for other addresses. For this device the state is only logged, and the
   * subtitle is rebuilt from the device's own current state.
   */
  class SdmBcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (action.equals("com.garrobex.serialdevicemanager.action.SDM_MESSAGE_CONNECTION_STATE")) {
        String strAddress = intent.getStringExtra("com.garrobex.serialdevicemanager.EXTRA_ADDRESS");
        if (deviceAddress.equals(strAddress)) {
          int iState = intent.getIntExtra("com.garrobex.serialdevicemanager.EXTRA_STATE", 0);
          SdmHandler.gLogger.putt("SettingsFragment.setAddress[%s] CONNECTION_STATE=%d\n", deviceAddress, iState);
          updateActionBarSubtitle(device);
        }
      }
    }

  }
}
