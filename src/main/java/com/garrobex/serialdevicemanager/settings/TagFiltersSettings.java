/*
 * Android settings screen for editing a tag filter list in one of two modes, ignore (0) or allow
 * (1), whose rows live in DataFilterSingleton's tables. Choosing a mode in the spinner reloads
 * that mode's rows into a TagFilterAdaptor, and the adaptor reports adds, edits and removals back
 * through the TagFilterInterface methods, which write them to the database and refresh the list
 * and the title count. While the collect checkbox is on, the screen asks by local broadcast to
 * receive scans. Each scan not already in the current list opens the row editor with the scanned
 * tag filled in. The collect flag is saved to shared preferences on pause and read back on create.
 */
package com.garrobex.serialdevicemanager.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.serialmagic.gears.MainBroadcastActivity;
import com.garrobex.serialdevicemanager.R;
import com.garrobex.serialdevicemanager.devicemanager.DataFilterSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.utilssio.SearchableList;

import java.util.Arrays;
import java.util.List;

public class TagFiltersSettings extends MainBroadcastActivity
implements TagFilterAdaptor.TagFilterInterface {
	Toolbar toolbar;
	List<String> filterPatterns;
	public static final String[] modeNames = {"MODE: IGNORE", "MODE: ALLOW"};
	CheckBox collectCheckBox;
	ListView filterListView;
	DataFilterSingleton dataFilter;
	Spinner modeSpinner;
	int filterMode = 0;
	boolean destroyed = false;
	boolean collectEnabled;

	public SearchableList<FilterTagRow> filterRows;
	private ArrayAdapter<FilterTagRow> rowAdapter;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tag_filters_settings_sdm);

		// The screen starts in allow mode only when the "filter_pattern" extra equals the third
		// entry of the pattern array; a missing or different extra leaves ignore mode (0).
		filterPatterns = Arrays.asList(getResources().getStringArray(R.array.tag_filter_pattern_list_sdm));
		String intentMode = getIntent().getStringExtra("filter_pattern");
		if (intentMode != null) {
			if (intentMode.equals(filterPatterns.get(2))) {
				filterMode = 1; // allow
			}
		}

		toolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_sdm);

		filterListView = (ListView) findViewById(R.id.lv_filter);

		final TextView empty = (TextView) findViewById(android.R.id.empty);
		empty.setText(R.string.tap_plus_to_add_tag_sdm);
		filterListView.setEmptyView(empty);

		// mode spinner
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, modeNames);
		spinnerArrayAdapter.setDropDownViewResource(
				android.R.layout.simple_spinner_dropdown_item);
		modeSpinner = (Spinner) findViewById(R.id.spinner_tag_filter);
		modeSpinner.setAdapter(spinnerArrayAdapter);
		modeSpinner.setSelection(filterMode);

		// mode  click
		modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()   {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				SdmHandler.gLogger.putt("TagFiltersSettings.filter_spinner. old position=%d new position=%d\n",
						filterMode, position);

				filterMode = position;
				reloadList(filterMode);

				if (filterMode == 0) {
					// collectCheckBox is assigned further down in onCreate, so this text update
					// needs the callback to run after onCreate has finished.
					collectCheckBox.setText("Add tags read to this IGNORE list");
				} else {
					collectCheckBox.setText("Add tags read to this ALLOW list");
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		FloatingActionButton button = (FloatingActionButton) findViewById(R.id.fab_add_tag);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TagFilterAdaptor adaptor = (TagFilterAdaptor)rowAdapter;
				// Same editRow call the scan receiver makes, but with an empty tag, so a new row
				// starts blank.
				adaptor.editRow(-1, "", "", true);
			}
		});

		dataFilter = DataFilterSingleton.getInstance(this);

		// Must run before the checkbox is set up so that setChecked shows the stored collect flag.
		loadPreferences();

		// collect button
		collectCheckBox = (CheckBox)findViewById(R.id.chBoxTagCollect);
		collectCheckBox.setChecked(collectEnabled);
		collectCheckBox.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick (View view)
			{
				CheckBox checkBox = (CheckBox)view;
				boolean collect = checkBox.isChecked();
				collectEnabled = collect;
				// The toast below appears on every click, whether the box was just checked or
				// unchecked.
				setScanReceiving(collect);
				Toast toast = Toast.makeText(TagFiltersSettings.this,
						"Scan a tag to add to this list. When dialog appears accept it.",
						Toast.LENGTH_LONG);
				toast.show();
			}
		});

	}

	/**
	 * Empties the old list, then replaces both the list and the adaptor. This registers the
	 * activity as the adaptor's callback and sets the count in the title for the new mode.
	 */
	void reloadList(int mode) {
		if (filterRows != null) {
			filterRows.clear();
		}
		filterRows = loadRows(mode);

		rowAdapter = new TagFilterAdaptor(this, filterRows, dataFilter, mode);
		TagFilterAdaptor adaptor = (TagFilterAdaptor)rowAdapter;
		adaptor.setTagFilterInterface(this);
		filterListView.setAdapter(adaptor);

		updateTitle();
	}

	/**
	 * Reads tag, sound_uri and enabled (non-zero means true) from each cursor row. A null cursor
	 * gives an empty list, and an exception part way through is printed and leaves the rows read
	 * so far.
	 */
	private SearchableList<FilterTagRow> loadRows(int mode) {
		Cursor tableData = dataFilter.getTableData(mode);
		SearchableList<FilterTagRow> list = new SearchableList<FilterTagRow>();

		SdmHandler.gLogger.putt("TagFiltersSettings. MakeLocalListEPC. Table size[%d]=%d\n",
				mode, dataFilter.getFilterCount(mode));

		if (tableData != null) {
			try {
				if (tableData.moveToFirst()) {
					do
					{
						FilterTagRow row = new FilterTagRow();
						row.tag = tableData.getString(tableData.getColumnIndex("tag"));
						row.soundUri = tableData.getString(tableData.getColumnIndex("sound_uri"));
						row.enabled = tableData.getInt(tableData.getColumnIndex("enabled")) != 0;
						list.add(row);
					}
					while (tableData.moveToNext());
				}
			}
			catch (Exception localException)
			{
				localException.printStackTrace();
			}
		}// if

		SdmHandler.gLogger.putt("TagFiltersSettings. MakeLocalListEPC. size=%d\n", list.size());
		return list;
	}

	/**
	 * Redraws the current adaptor and recounts the title; it does not reload from the database, so
	 * it relies on filterRows, the list handed to the adaptor, already holding the change.
	 */
	private void refreshList() {
		rowAdapter.notifyDataSetChanged();
		updateTitle();
	}

	@Override
	public void onDestroy()	{
		super.onDestroy();
		if(destroyed == false) {
			destroyed = true;
		}
	}

	/**
	 * Counts only enabled rows with a non-empty tag, e.g. rows {enabled, "A"}, {disabled, "B"},
	 * {enabled, ""} give "Filter: 1". It needs reloadList to have run, since filterRows is null
	 * before that.
	 */
	private void updateTitle() {
		int count = 0;
		for (int i = 0; i < filterRows.size(); i++) {
			FilterTagRow row = filterRows.get(i);
			if (row.enabled) {  // if enabled
				if (row.tag != null  &&   row.tag.length() > 0) {
					count++;
				}
			}
		}
		toolbar.setTitle("Filter: " + String.valueOf(count));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rc = true;
		switch (item.getItemId())	{
			// The toolbar back arrow closes the screen; every other item goes to the superclass.
			case android.R.id.home:{
				finish();
				break;}
			default:
				rc = super.onOptionsItemSelected(item);
		}
		return(rc);
	}

    public void pickRingtone() {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);

        // Request code 1 is the case onActivityResult handles for the chosen notification sound.
        this.startActivityForResult(intent, 1);
    }

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode){

		case 1: {
			TagFilterAdaptor adaptor = (TagFilterAdaptor)rowAdapter;
			final TextView sound = adaptor.soundTextView;
			if (resultCode == RESULT_OK){
				Uri sound_file_Iri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				if (sound_file_Iri != null) {
					SdmHandler.gLogger.putt("ACTIVITY_SET_RINGTONE.sound_file_Iri=%s\n", sound_file_Iri.toString());
					String sound_uri_string = sound_file_Iri.toString();
					Ringtone ringTone = RingtoneManager.getRingtone(getApplicationContext(),
							sound_file_Iri);
					ringTone.getTitle(getApplicationContext());
				}
				// A null URI, which the picker returns when no sound is chosen, is still passed
				// on; cancelling the picker skips this call.
				adaptor.setSoundUri(sound_file_Iri);  // get this to process
			}
			break;}
		}
	}

	public void savePreferences() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext());
		SharedPreferences.Editor editor = sharedPref.edit();
		// Only the collect flag is saved, and commit writes it before returning.
		editor.putBoolean("tag_filter_collect_sdm", collectEnabled);
		editor.commit();
	}

	public void loadPreferences() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext());
		collectEnabled = pref.getBoolean("tag_filter_collect_sdm", false);
	}  // loadPreferences

	@Override
	protected void onPause() {
		// Mirrors onResume: saves the flag, stops listening for scans and asks the scan source to
		// stop sending.
		savePreferences();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(scanReceiver);
		setScanReceiving(false);
		super.onPause();
	}

	private BroadcastReceiver scanReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String scanPayload = intent.getStringExtra("scan_data");
			String name = intent.getStringExtra("device_address");
			String code = intent.getStringExtra("device_name");
			String soundUri = "";

			// The duplicate check is done against the current mode's table, so a tag may sit in
			// both the ignore and allow lists.
			if (dataFilter.isTagInTagFilrer(filterMode, scanPayload) == false) {
				TagFilterAdaptor adaptor = (TagFilterAdaptor)rowAdapter;
				adaptor.editRow(-1, scanPayload, soundUri,true);
			} else {
				Toast toast = Toast.makeText(TagFiltersSettings.this,
						String.format("'%s' is already in list", scanPayload),
						Toast.LENGTH_SHORT);
				toast.show();
			}

		}
	};

	@Override
	protected void onResume() {
		// The receiver is registered on every resume, but scans are requested only if collecting
		// was on.
		LocalBroadcastManager.getInstance(this).registerReceiver(scanReceiver,
				new IntentFilter("scan_data_event"));
		if (collectEnabled == true) {
			setScanReceiving(true);
		}
		super.onResume();
	}

	/**
	 * Sends a local broadcast carrying the on/off flag and a fixed mode of 2.
	 */
	void setScanReceiving(boolean enabled) {
		Intent intent = new Intent("ability_to_receive_scan_event");
		intent.putExtra("is_can_receive", enabled);
		intent.putExtra("mode", 2);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	public void addRow(FilterTagRow row) {
		// Writes the new row into the table for the current mode, then redraws.
		dataFilter.insertData(filterMode, row.tag, row.soundUri, row.enabled);
		refreshList();
	}

	// remove a tag
	@Override
	public void removeRow(FilterTagRow row)
    {
		dataFilter.removeTagFromDB(filterMode, row.tag);
		refreshList();
    }

	// callback on edit of row
	@Override
	public void updateRow(FilterTagRow row) {
		dataFilter.updateData(filterMode, row.tag, row.soundUri, row.enabled);
		refreshList();
	}
}
