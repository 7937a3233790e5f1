package com.garrobex.serialmagic.gears;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

/**
 * Register via web: asks the ISL licence server to register the connected scanner's serial number
 * (set by SerialMagicGears.doRVW) for this phone's device ID under the CIH account. No layout; it
 * returns RESULT_OK with the server's answer in "msg".
 */
public class RegisterViaWebActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Read once at creation, so doRVW must set the serial number before this activity starts.
		String strScannerSN = SerialMagicGears.m_SMG.m_strScannerSN;
		SerialMagicGearsApp.gLogger.putt("RegisterViaWebActivity: scanner SN %s\n", strScannerSN);

		// The validation call, under the method iscanlist.registerViaWeb
		IslValidateMobileDeviceTask task = new IslValidateMobileDeviceTask(this) {
			@Override
			String createXml() {
				// Depends on the validation XML holding the method name exactly.
				return super.createXml().replace("iscanlist.validateMobileDevice", "iscanlist.registerViaWeb");
			}

			@Override
			protected void onPostExecute(String result) {
				// Any answer, including an error text, comes back as RESULT_OK.
				Intent data = new Intent();
				data.putExtra("msg", result);
				setResult(RESULT_OK, data);
				finish();
			}
		};
		// Credentials that were never saved are sent empty.
		task.execute(prefs.getString("isl_user", ""), prefs.getString("isl_pass", ""), strScannerSN, "Bluetooth",
				SerialMagicGears.getDeviceID());
	}
}
