package com.garrobex.serialdevicemanager.nf4credentialsprofile;

import android.content.Context;

import com.garrobex.serialdevicemanager.R;
import com.garrobex.serialdevicemanager.devicemanager.ConstantsSdm;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Scanner;

/**
 * The NF4 credential-type profile: which tag types the reader searches for. It is read from the
 * user's file in the SDM folder (NF4_CRED_TYPES_PROFILE_PATH, saveProfile), or while there is none
 * from the raw resource default_nf4_cred_types: {"Formats" : [ {"type" : "HFTAG_MIFARE", "value" : 1} ] }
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
		// Not synchronized. The first caller's context is the one kept, and contexts passed later
		// are ignored.
		if (instance == null) {
			instance = new Nf4CredTypeProfileEngine(context);
		}
		return instance;
	}

	private Nf4CredTypeProfileEngine(Context context) {
		// The application context, so this long-lived instance never holds on to an activity.
		this.context = context.getApplicationContext();
	}

	public void loadProfile() {
		// Cleared before reading. After a parse error the profile holds only the formats read
		// before it, possibly none.
		profile.formats.clear();
		File file = new File(ConstantsSdm.NF4_CRED_TYPES_PROFILE_PATH);
		// Once saveProfile has written the user's file, it is read instead of the default. With
		// the "\A" delimiter, next() returns the whole stream as one token.
		try (Scanner s = new Scanner(file.exists() ? new FileInputStream(file)
				: context.getResources().openRawResource(R.raw.default_nf4_cred_types)).useDelimiter("\\A")) {
			JSONArray formats = new JSONObject(s.next()).getJSONArray("Formats");
			for (int i = 0; i < formats.length(); i++) {
				JSONObject format = formats.getJSONObject(i);
				// "value" must be a number or a numeric string, otherwise reading stops at this
				// entry.
				profile.formats.add(new Nf4CredTypeBaseFormat(format.getString("type"), format.getInt("value")));
			}
		} catch (JSONException | IOException e) {
			SdmHandler.gLogger.putt("Nf4CredTypeProfileEngine.loadProfile: %s\n", e.toString());
		}
	}

	/** keeps the profile as it is now in the user's file */
	public void saveProfile() {
		// Overwrites the whole file with every format in the profile. Entries that are not in
		// memory are lost, so load before editing.
		try (FileWriter w = new FileWriter(ConstantsSdm.NF4_CRED_TYPES_PROFILE_PATH)) {
			JSONArray formats = new JSONArray();
			for (Nf4CredTypeBaseFormat format : profile.formats)
				formats.put(new JSONObject().put("type", format.getType()).put("value", format.getValue()));
			w.write(new JSONObject().put("Formats", formats).toString());
		} catch (JSONException | IOException e) {
			SdmHandler.gLogger.putt("Nf4CredTypeProfileEngine.saveProfile: %s\n", e.toString());
		}
	}
}
