package com.garrobex.serialdevicemanager.nf4credentialsprofile;

import android.content.Context;

import com.garrobex.serialdevicemanager.R;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Scanner;

/**
 * The NF4 credential-type profile: which tag types the reader searches for. It is read from the raw
 * resource default_nf4_cred_types: {"Formats" : [ {"type" : "HFTAG_MIFARE", "value" : 1} ] }
 */
public class Nf4CredTypeProfileEngine {

	public Profile profile = new Profile();

	static Nf4CredTypeProfileEngine instance = null;
	Context context = null;

	public static class Profile {
		private final ArrayList<Nf4CredTypeBaseFormat> formats = new ArrayList<Nf4CredTypeBaseFormat>();

		public ArrayList<Nf4CredTypeBaseFormat> getFormats() {
			return formats;
		}
	}

	/**
	 * Singleton implementation
	 * @return the single instance
	 */
	public static Nf4CredTypeProfileEngine getInstance(Context context) {
		if (instance == null) {
			instance = new Nf4CredTypeProfileEngine(context);
		}
		return instance;
	}

	private Nf4CredTypeProfileEngine(Context context) {
		this.context = context.getApplicationContext();
	}

	public void loadProfile() {
		profile.formats.clear();
		try (Scanner s = new Scanner(context.getResources().openRawResource(R.raw.default_nf4_cred_types)).useDelimiter("\\A")) {
			JSONArray formats = new JSONObject(s.next()).getJSONArray("Formats");
			for (int i = 0; i < formats.length(); i++) {
				JSONObject format = formats.getJSONObject(i);
				profile.formats.add(new Nf4CredTypeBaseFormat(format.getString("type"), format.getInt("value")));
			}
		} catch (JSONException e) {
			SdmHandler.gLogger.putt("Nf4CredTypeProfileEngine.loadProfile: %s\n", e.toString());
		}
	}
}
