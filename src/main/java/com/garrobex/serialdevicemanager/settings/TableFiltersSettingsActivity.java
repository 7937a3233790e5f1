/*
 * Edits one filter table of tag rows: it loads the table named by the "edit_table" extra, asks for
 * a new name when "create_table" is set, and otherwise closes. The rows list is shared with
 * TagFilterAdaptor, whose callbacks pass each added, updated or removed row to the
 * FilterTableManager singleton and then redraw the list. The mode spinner, back and home each save
 * the table. While the collect box is ticked, the screen asks by local broadcast for scan events,
 * and each scanned tag not yet in a table opens the adaptor's add dialog. Picked ringtones flow
 * back into that dialog.
 */
package com.garrobex.serialdevicemanager.settings;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.garrobex.serialmagic.gears.MainBroadcastActivity;
import com.garrobex.serialdevicemanager.R;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.settings.filtertablemanager.FilterMode;
import com.garrobex.serialdevicemanager.settings.filtertablemanager.FilterTable;
import com.garrobex.serialdevicemanager.settings.filtertablemanager.FilterTableManager;
import com.garrobex.serialdevicemanager.utilssio.ToastSdm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TableFiltersSettingsActivity extends MainBroadcastActivity
    implements TagFilterAdaptor.TagFilterInterface {
  Toolbar toolbar;
  ListView listView;
  Spinner filterSpinner;
  CheckBox collectCheckBox;
  private TagFilterAdaptor adapter;
  /**
   * Spinner labels, indexed by position. The position goes straight into FilterMode.fromCode, so
   * this order must match the mode codes. The spinner listener also treats positions 0 and 2 as
   * the BLOCK entries when it sets the checkbox text.
   */
  public static final String filterModeNames[] = {
      "BLOCK",
      "ALLOW",
      "BLOCK start with",
      "ALLOW start with"
  };

  /**
   * Spinner position used when no table is loaded. It starts at IGNORE's code and then tracks each
   * selection.
   */
  int filterModePosition = FilterMode.IGNORE.getCode();
  /**
   * The adaptor adds to and removes from this same list instance. When an existing table is
   * edited, the list is swapped for the manager's rows before setupAdapter runs.
   */
  public List<FilterTagRow> rows = new ArrayList<>();
  /**
   * Mirrors the collect checkbox and is stored under "tag_filter_collect_sdm". onResume reads it
   * to turn scan events back on.
   */
  boolean collectTags;
  boolean destroyed = false;
  FilterTable table;
  FilterTableManager tableManager;

  /**
   * Registered for "scan_data_event" in onResume and unregistered in onPause, so scans arrive only
   * while the screen is in front.
   */
  private BroadcastReceiver scanReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String scanData = intent.getStringExtra("scan_data");
      String deviceAddress = intent.getStringExtra("device_address");
      String deviceName = intent.getStringExtra("device_name");
      // Checks every table through the manager, not just this one. A new tag opens the add dialog
      // with position -1, no sound and enabled set.
      Boolean inTable = FilterTableManager.getInstance(TableFiltersSettingsActivity.this).containsTag(scanData);
      if (inTable == false) {
        if (adapter != null)
          adapter.showEditDialog(-1, scanData, "", true);
      } else {
        // The toast is posted to the main looper so it is shown on the UI thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> ToastSdm.toastInfo(TableFiltersSettingsActivity.this, String.format("'%s' is already in list", scanData),
            Toast.LENGTH_SHORT));
      }
    }
  };

  private void refreshList() {
    adapter.notifyDataSetChanged();
  }

  /**
   * The builder's empty button handlers only make the buttons appear. After show(), the positive
   * handler is replaced, so an empty or duplicate name keeps the dialog open instead of closing
   * it. Cancel finishes the activity, because without a name there is no table to edit.
   */
  private void showCreateTableDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle("Create new filter table");
    builder.setCancelable(false);
    EditText et = new EditText(this);
    builder.setView(et);
    builder.setMessage("Please enter a name of table");
    builder.setPositiveButton("Ok", (dialog, id) -> {
    });
    builder.setNegativeButton("Cancel", (dialog, id) -> {
    });
    AlertDialog dialog = builder.show();
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
      boolean wantToCloseDialog = true;
      if (!TextUtils.isEmpty(et.getText().toString())) {
        if (FilterTableManager.getInstance(this).getTable(et.getText().toString()) != null) {
          ToastSdm.toastInfo(this, "Error.\nTable with name " + et.getText().toString() + " already exist!",
              Toast.LENGTH_LONG);
          wantToCloseDialog = false;
        } else {
          // onCreate already ran setupAdapter while table was null, so the adapter and title are
          // built here once the new table is saved.
          table = new FilterTable(et.getText().toString(), FilterMode.IGNORE, true);
          FilterTableManager.getInstance(this).saveTable(table);
          setupAdapter();
          updateTitle();
          wantToCloseDialog = true;
        }
      } else {
        ToastSdm.toastInfo(this, "Please enter a name of table", Toast.LENGTH_LONG);
        wantToCloseDialog = false;
      }
      if (wantToCloseDialog)
        dialog.dismiss();
    });
    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(view -> {
      dialog.dismiss();
      finish();
    });
  }

  private void updateTitle() {
    if (table != null) {
      toolbar.setTitle(table.getName());
    }
  }

  /**
   * Does nothing until a table exists. Each call builds a fresh adaptor over the shared rows list.
   */
  private void setupAdapter() {
    if (table != null) {
      adapter = new TagFilterAdaptor(this, rows, tableManager, table);
      adapter.setListener(this);
      listView.setAdapter(adapter);
    }
  }

  /**
   * Request code 1 is the case handled in onActivityResult.
   */
  public void pickRingtone() {
    final Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
    int SOUND_PICK_REQUEST = 1;
    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
    startActivityForResult(intent, SOUND_PICK_REQUEST);
  }

  public void loadCollectPreference() {
    Context appContext = getApplicationContext();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
    collectTags = prefs.getBoolean("tag_filter_collect_sdm", false);
  }

  public void saveCollectPreference() {
    Context appContext = getApplicationContext();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean("tag_filter_collect_sdm", collectTags);
    editor.commit();
  }

  /**
   * On RESULT_OK with a picked URI, the adaptor stores it for the open dialog and shows its title
   * on the dialog's sound label. Other results leave the dialog as it was.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
      case 1:
        TextView label = this.adapter.soundLabel;
        if (resultCode == android.app.Activity.RESULT_OK) {
          Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
          if (uri != null) {
            SdmHandler.gLogger.putt("ACTIVITY_SET_RINGTONE.sound_file_Iri=%s\n", uri.toString());
            String path = uri.toString();
            Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), uri);
            String title = ringtone.getTitle(getApplicationContext());
            this.adapter.setSoundUri(uri);
          }
        }
        break;
    }
  }

  /**
   * Saves the table before the activity leaves.
   */
  @Override
  public void onBackPressed() {
    updateDataFilters(this.table);
    super.onBackPressed();
  }

  /**
   * The table and rows are resolved first, so the spinner selection and setupAdapter below can see
   * them. In create mode both wait until a name is accepted.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_tag_filters_settings_sdm);
    List<String> tagPatternList = Arrays.asList(getResources().getStringArray(R.array.tag_filter_pattern_list_sdm));
    boolean createTableExtra = getIntent().getBooleanExtra("create_table", false);
    tableManager = FilterTableManager.getInstance(this);
    String editTableExtra = getIntent().getStringExtra("edit_table");
    if (editTableExtra != null) {
      table = FilterTableManager.getInstance(this).getTable(editTableExtra);
      ArrayList<FilterTagRow> tags = FilterTableManager.getInstance(this).getTableRows(editTableExtra);
      if (tags != null)
        rows = tags;
    } else if (createTableExtra)
      showCreateTableDialog();
    else
      finish();
    toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(this.toolbar);
    ActionBar bar = getSupportActionBar();
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_sdm);
    listView = (ListView) findViewById(R.id.lv_filter);
    TextView emptyTV = (TextView) findViewById(android.R.id.empty);
    emptyTV.setText(R.string.tap_plus_to_add_tag_sdm);
    listView.setEmptyView(emptyTV);
    ArrayAdapter<CharSequence> spinnerAdapter =
        new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item,
            this.filterModeNames);
    spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    filterSpinner = (Spinner) findViewById(R.id.spinner_tag_filter);
    filterSpinner.setAdapter(spinnerAdapter);
    // Shows the loaded table's mode code. Without a table it shows the default position.
    filterSpinner.setSelection(table != null ? table.getMode().code : filterModePosition);
    filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        SdmHandler.gLogger.putt("TableFiltersSettingsActivity.filter_spinner."
                        + " old position=%d new position=%d\n", filterModePosition,
                pos);
        filterModePosition = pos;
        if (table != null) {
          // Maps the position to a mode and saves the table at once, so a change survives even if
          // the screen is not left by back or home.
          table.setMode(FilterMode.fromCode(pos));
          updateDataFilters(table);
        }
        // Positions 0 and 2 are the two BLOCK labels. For example, picking "ALLOW start with"
        // (position 3) gives the ALLOW text.
        if (filterModePosition == 0 || filterModePosition == 2)
          collectCheckBox.setText("Add tags read to this IGNORE list");
        else
          collectCheckBox.setText("Add tags read to this ALLOW list");
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });
    FloatingActionButton fabAddTag = (FloatingActionButton) findViewById(R.id.fab_add_tag);
    fabAddTag.setOnClickListener((view) -> adapter.showEditDialog(-1, "", "", true));
    // Loaded before the checkbox is set up, so the box shows the saved state.
    loadCollectPreference();
    collectCheckBox = (CheckBox) findViewById(R.id.chBoxTagCollect);
    collectCheckBox.setChecked(collectTags);
    // Each click sends the new state as a scan-event request. The hint toast appears whether the
    // box was ticked or cleared.
    collectCheckBox.setOnClickListener(view -> {
      collectTags = ((CheckBox) view).isChecked();
      setScanEventEnabled(collectTags);
      ToastSdm.toastInfo(this, "Scan a tag to add to this list.\nWhen dialog appears accept it.",
          Toast.LENGTH_LONG);
    });
    setupAdapter();
    updateTitle();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (!destroyed) {
      destroyed = true;
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == android.R.id.home) {
      updateDataFilters(table);
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Stores the collect choice and stops scan delivery while the screen is hidden. onResume undoes
   * this.
   */
  @Override
  protected void onPause() {
    saveCollectPreference();
    LocalBroadcastManager.getInstance(this).unregisterReceiver(scanReceiver);
    this.setScanEventEnabled(false);
    super.onPause();
  }

  /**
   * Scan events are requested again only if collecting was on.
   */
  @Override
  protected void onResume() {
    LocalBroadcastManager.getInstance(this).registerReceiver(scanReceiver,
        new IntentFilter("scan_data_event"));
    if (collectTags)
      this.setScanEventEnabled(true);
    super.onResume();
  }

  /**
   * The adaptor calls this before taking the row out of its list.
   */
  @Override
  public void onRowRemoved(FilterTagRow row) {
    FilterTableManager.getInstance(this).removeRow(row);
    refreshList();
  }

  @Override
  public void onRowUpdated(FilterTagRow row) {
    FilterTableManager.getInstance(this).updateRow(row);
    refreshList();
  }

  /**
   * The row is already appended to the shared list. The manager links it to the current table.
   */
  @Override
  public void onRowAdded(FilterTagRow row) {
    FilterTableManager.getInstance(this).addRow(row, table);
    refreshList();
  }

  /**
   * Logs the row count, which is 0 when there is no adaptor yet. It then saves the whole table. In
   * create mode before a name is given, the table is null and nothing is saved.
   */
  void updateDataFilters(FilterTable table) {
    int size = adapter != null ? adapter.getRows().size() : 0;
    SdmHandler.gLogger.putt("TableFiltersSettingsActivity.UpdateDataFilters. size=%d\n", size);
    if (table == null)
      return;
    FilterTableManager.getInstance(this).saveTable(table);
  }

  /**
   * Broadcasts the on/off flag together with mode 2, held in COLLECT_TAGS_MODE, for tag
   * collection.
   */
  void setScanEventEnabled(boolean enabled) {
    Intent intent = new Intent("ability_to_receive_scan_event");
    intent.putExtra("is_can_receive", enabled);
    int COLLECT_TAGS_MODE = 2;
    intent.putExtra("mode", COLLECT_TAGS_MODE);
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }

  /**
   * Called from the dialog's Disable button. It clears the box and stops scan events.
   */
  @Override
  public void onDisableRequested() {
    this.collectCheckBox.setChecked(false);
    this.setScanEventEnabled(false);
  }
}
