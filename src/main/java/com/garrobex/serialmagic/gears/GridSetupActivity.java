/*
 * Edits the names and on/off states of grid columns 2 to 5, kept in the default shared
 * preferences. onCreate loads every key into fields and fills the four text boxes and toggles.
 * Each toggle click then writes 0 (checked) or 8 (unchecked) into its colN_state field. onDestroy
 * copies the text boxes back into the name fields, and savePreferences writes all fields, so
 * nothing is stored until the activity is destroyed. isl_user, isl_pass, btsn, list_name_prefix
 * and col1_name are only read and then written back unchanged.
 */
package com.garrobex.serialmagic.gears;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ToggleButton;

public class GridSetupActivity extends Activity {

	private String isl_user = "";
	private String isl_pass = "";
	private String btsn = "";
	private String list_name_prefix = "";
	
	/**
	 * State codes: 0 matches a checked toggle and 8 an unchecked one. 8 is also the default when a
	 * key is missing.
	 */
	int col2_state = 8;
	int col3_state = 8;
	int col4_state = 8;
	int col5_state = 8;

	String col1_name = "Scan";
	String col2_name = "";
	String col3_name = "";
	String col4_name = "";
	String col5_name = "";

	

	public void savePreferences() {
		Log.e("SerialMagicGears", "savePreferences() in gridsetupactivity - col2_name is " + col2_name);
		SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = mySharedPrefs.edit();

		editor.putString("isl_user", isl_user);
		editor.putString("isl_pass", isl_pass);
		editor.putString("btsn", btsn);
		editor.putString("list_name_prefix", list_name_prefix);

		editor.putInt("col2_state", col2_state);
		editor.putInt("col3_state", col3_state);
		editor.putInt("col4_state", col4_state);
		editor.putInt("col5_state", col5_state);

		editor.putString("col1_name", col1_name);
		editor.putString("col2_name", col2_name);
		editor.putString("col3_name", col3_name);
		editor.putString("col4_name", col4_name);
		editor.putString("col5_name", col5_name);

		// Commit the edits!
		editor.commit();
	}

	public void loadPreferences() {

		SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		isl_user = mySharedPrefs.getString("isl_user", "");
		isl_pass = mySharedPrefs.getString("isl_pass", "");
		list_name_prefix = mySharedPrefs.getString("list_name_prefix", "");
		// btsn falls back to "Unknown" rather than the field's "". savePreferences later stores
		// that fallback, so after the first destroy the key exists with the value "Unknown".
		btsn = mySharedPrefs.getString("btsn", "Unknown");

		col2_state = mySharedPrefs.getInt("col2_state", 8);
		col3_state = mySharedPrefs.getInt("col3_state", 8);
		col4_state = mySharedPrefs.getInt("col4_state", 8);
		col5_state = mySharedPrefs.getInt("col5_state", 8);

		// Names default to the current field values. A missing col1_name key therefore yields
		// "Scan", and missing col2 to col5 names yield "".
		col1_name = mySharedPrefs.getString("col1_name", col1_name);
		col2_name = mySharedPrefs.getString("col2_name", col2_name);
		col3_name = mySharedPrefs.getString("col3_name", col3_name);
		col4_name = mySharedPrefs.getString("col4_name", col4_name);
		col5_name = mySharedPrefs.getString("col5_name", col5_name);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		setContentView(R.layout.grid_setup);
		loadPreferences();
		
		// RESULT_OK is set before any input, so the caller receives it however the screen is left.
		setResult(RESULT_OK);
		
		EditText col2 = (EditText) findViewById(R.id.col2name);
		EditText col3 = (EditText) findViewById(R.id.col3name);
		EditText col4 = (EditText) findViewById(R.id.col4name);
		EditText col5 = (EditText) findViewById(R.id.col5name);

		if (col2!=null) {
			col2.setText(col2_name);
		}
		
		if (col3!=null) {
			col3.setText(col3_name);
		}
		
		if (col4!=null) {
			col4.setText(col4_name);
		}
		
		if (col5!=null) {
			col5.setText(col5_name);
		}
		
		final ToggleButton tbcol2=(ToggleButton)findViewById(R.id.col2_toggle);
		// Any stored value other than 0, not only 8, shows the toggle unchecked. Only a click
		// rewrites the value to 0 or 8; if the user never clicks, the odd value is saved back as
		// it is.
		if (col2_state==0) {
			tbcol2.setChecked(true);
		} else {
			tbcol2.setChecked(false);
		}
		
		tbcol2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (tbcol2.isChecked()) {
					col2_state=0;
				} else {
					col2_state=8;
				}
			}
		});
		
		
		final ToggleButton tbcol3=(ToggleButton)findViewById(R.id.col3_toggle);
		if (col3_state==0) {
			tbcol3.setChecked(true);
		} else {
			tbcol3.setChecked(false);
		}
		
		tbcol3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (tbcol3.isChecked()) {
					col3_state=0;
				} else {
					col3_state=8;
				}
			}
		});
		
		
		final ToggleButton tbcol4=(ToggleButton)findViewById(R.id.col4_toggle);
		if (col4_state==0) {
			tbcol4.setChecked(true);
		} else {
			tbcol4.setChecked(false);
		}
		
		tbcol4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (tbcol4.isChecked()) {
					col4_state=0;
				} else {
					col4_state=8;
				}
			}
		});
		
		
		final ToggleButton tbcol5=(ToggleButton)findViewById(R.id.col5_toggle);
		if (col5_state==0) {
			tbcol5.setChecked(true);
		} else {
			tbcol5.setChecked(false);
		}
		
		tbcol5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (tbcol5.isChecked()) {
					col5_state=0;
				} else {
					col5_state=8;
				}
			}
		});

	}

	@Override
	protected void onDestroy() {
		// The views are read before super.onDestroy(). A missing view leaves its name as loaded.
		// The values are saved even when the activity is destroyed for a configuration change.
		EditText col2 = (EditText) findViewById(R.id.col2name);
		EditText col3 = (EditText) findViewById(R.id.col3name);
		EditText col4 = (EditText) findViewById(R.id.col4name);
		EditText col5 = (EditText) findViewById(R.id.col5name);

		if (col2!=null) {
			col2_name = col2.getText().toString();
		}
		
		if (col3!=null) {
			col3_name = col3.getText().toString();
		}
		
		if (col4!=null) {
			col4_name = col4.getText().toString();
		}
		
		if (col5!=null) {
			col5_name = col5.getText().toString();
		}
		
		savePreferences();
		super.onDestroy();
	}

}
