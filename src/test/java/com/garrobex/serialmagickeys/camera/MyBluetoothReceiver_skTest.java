/*
 * Feeds the Bluetooth receiver ACL-connect and input-method-change intents directly and watches
 * what it starts, posts and stores. The selected keyboard is set through the secure
 * DEFAULT_INPUT_METHOD setting, and the ShowDialog preference records the state the receiver
 * keeps. An iMedia device connecting while another keyboard is selected should start
 * MessageActivity and post one notification, and do so only once. Another device name, or this
 * keyboard already being selected, starts nothing.
 */
package com.garrobex.serialmagickeys.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyBluetoothReceiver_skTest {
	private static final String SMK = "com.garrobex.serialmagic.gears/com.garrobex.serialmagickeys.SoftKeyboard";
	private static final String OTHER_IME = "com.example.ime/.OtherKeyboard";
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
	}

	private void defaultIme(String id) {
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, id);
	}

	private void connect(String name) {
		// Only the name differs between tests; every call reuses the same fixed address.
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		shadowOf(device).setName(name);
		new MyBluetoothReceiver_sk().onReceive(app,
				new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
	}

	private boolean promptStarted() {
		// getNextStartedActivity removes the intent it returns, so each call only sees activities
		// started since the previous call.
		Intent started = shadowOf(app).getNextStartedActivity();
		return started != null && MessageActivity.class.getName().equals(started.getComponent().getClassName());
	}

	private boolean showDialog() {
		return PreferenceManager.getDefaultSharedPreferences(app).getBoolean("ShowDialog", false);
	}

	@Test
	public void iMediaConnectPromptsOnceWhileAnotherKeyboardIsSelected() {
		defaultIme(OTHER_IME);

		connect("iMedia 2000");
		assertTrue(promptStarted());
		assertTrue(showDialog());
		assertEquals(1, shadowOf(app.getSystemService(android.app.NotificationManager.class)).size());

		connect("iMedia 2000");
		// The first connect set ShowDialog to true, and a second connect under the same conditions
		// starts no prompt.
		assertFalse(promptStarted());
	}

	@Test
	public void noPromptForOtherDevicesOrWhenSmkIsSelected() {
		defaultIme(OTHER_IME);
		connect("Scanfob 2006");
		// The Scanfob name gives no prompt even while another keyboard is selected.
		assertNull(shadowOf(app).getNextStartedActivity());

		defaultIme(SMK);
		connect("iMedia 2000");
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void keyboardChangeStoresWhetherSmkIsSelected() {
		defaultIme(SMK);
		// On this intent the receiver reads the current DEFAULT_INPUT_METHOD and stores in
		// ShowDialog whether it is SMK.
		new MyBluetoothReceiver_sk().onReceive(app, new Intent("android.intent.action.INPUT_METHOD_CHANGED"));
		assertTrue(showDialog());

		defaultIme(OTHER_IME);
		new MyBluetoothReceiver_sk().onReceive(app, new Intent("android.intent.action.INPUT_METHOD_CHANGED"));
		assertFalse(showDialog());
	}
}
