package com.garrobex.serialdevicemanager.pacsprofiles;

import android.content.Context;

import com.garrobex.serialdevicemanager.R;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Scanner;

/**
 * The NF4 PACS profile: per credential bit format, where the card number is. It is read from the
 * raw resource default_nf4_pacs, laid out as the FAC profile:
 * {"Formats" : [ {"Format" : "26-bit", "params" : [ {"start_bit" : "15", "bit_count" : "16"} ] } ] }
 */
public class PACSProfileEngine {

	public Profile m_profile = new Profile();

	static PACSProfileEngine instance = null;
	Context context = null;

	public static class Profile {
		private final ArrayList<BaseFormat> formats = new ArrayList<BaseFormat>();

		public ArrayList<BaseFormat> getFormats() {
			return formats;
		}
	}

	/**
	 * Singleton implementation
	 * @return the single instance
	 */
	public static PACSProfileEngine getInstance(Context context) {
		if (instance == null) {
			instance = new PACSProfileEngine(context);
		}
		return instance;
	}

	private PACSProfileEngine(Context context) {
		this.context = context.getApplicationContext();
	}

	public void loadProfile() {
		m_profile.formats.clear();
		// Only the raw resource is read; there is no user file for this profile.
		try (Scanner s = new Scanner(context.getResources().openRawResource(R.raw.default_nf4_pacs)).useDelimiter("\\A")) {
			JSONArray formats = new JSONObject(s.next()).getJSONArray("Formats");
			for (int i = 0; i < formats.length(); i++) {
				JSONObject format = formats.getJSONObject(i);
				// Only the first entry of "params" is used, and any others are ignored.
				JSONObject params = format.getJSONArray("params").getJSONObject(0);
				// "26-bit" splits into "26", giving bit format 26. The string "15" for start_bit
				// is taken as the number 15.
				m_profile.formats.add(new BaseFormat(Integer.parseInt(format.getString("Format").split("-")[0]),
						params.getInt("start_bit"), params.getInt("bit_count")));
			}
		} catch (JSONException | NumberFormatException e) {
			// A bad "Format", such as one without a leading number, stops the load. The formats
			// read before it are kept.
			SdmHandler.gLogger.putt("PACSProfileEngine.loadProfile: %s\n", e.toString());
		}
	}
}
