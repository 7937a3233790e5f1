/*
 * Drives the keyboard service on its own, without the app, through broadcasts and direct key
 * calls. A fresh service is created before each test and destroyed after it. Broadcasts the test
 * sends are delivered by idling the main looper, and the keyboard's answers are read from the
 * application's recorded broadcasts. The tests cover typing a string from the app into a bound
 * editor, mapped keys sent to the app as hotkey broadcasts, and key 139 forwarded only until the
 * app reports it stopped. They also cover the camera key starting the one-shot camera, and closing
 * and reopening the static log.
 */
package com.garrobex.serialmagickeys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.garrobex.serialmagickeys.camera.CameraStart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SoftKeyboardTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<SoftKeyboard> controller;
	private SoftKeyboard ime;

	@Before
	public void setUp() {
		controller = Robolectric.buildService(SoftKeyboard.class).create();
		ime = controller.get();
	}

	@After
	public void tearDown() {
		controller.destroy();
	}

	/** Sends a broadcast as SerialMagicGearsApp does and lets it arrive. */
	private void sendAsApp(Intent intent) {
		app.sendBroadcast(intent);
		// Broadcast receivers run on the main looper, so the intent only arrives once the looper
		// is idled; asserting before this would see the old state.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private List<Intent> sent() {
		// Holds every broadcast sent through the application, the test's own included, so checks
		// take the last entry after the keyboard has answered.
		return shadowOf(app).getBroadcastIntents();
	}

	@Test
	public void scanFromAppIsTypedIntoFocusedEditor() {
		EditText editor = new EditText(app);
		EditorInfo info = new EditorInfo();
		InputConnection ic = editor.onCreateInputConnection(info);
		// Binds the editor as the keyboard's current input; without this the keyboard has no
		// connection to type the received string into.
		ReflectionHelpers.callInstanceMethod(android.inputmethodservice.InputMethodService.class, ime, "doStartInput",
				ClassParameter.from(InputConnection.class, ic), ClassParameter.from(EditorInfo.class, info),
				ClassParameter.from(boolean.class, false));

		sendAsApp(new Intent("com.garrobex.serialmagickeys.action.IME_BROADCAST_SEND_STRING")
				.putExtra("com.garrobex.serialmagickeys.action.EVENT_KEY_EXTRA", "0123456789"));

		assertEquals("0123456789", editor.getText().toString());
	}

	@Test
	public void triggerMapKeyGoesToAppAsHotkeyAndNotToEditor() {
		// Only key 24 is mapped here, so any other key, such as A below, must be left alone.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("trigger_map", "{\"-1\":\"Disable\",\"24\":\"Volume UP\"}").commit();

		// Both key down and key up must be consumed (true) so the editor never sees the mapped
		// key.
		assertTrue(ime.onKeyDown(24, new KeyEvent(KeyEvent.ACTION_DOWN, 24)));
		assertTrue(ime.onKeyUp(24, new KeyEvent(KeyEvent.ACTION_UP, 24)));

		Intent hotkey = sent().get(sent().size() - 1);
		assertEquals("com.garrobex.serialmagickeys.action.HOTKEY", hotkey.getAction());
		assertEquals(24, hotkey.getIntExtra("hotkey", 0));

		// Other keys are left to the editor.
		int before = sent().size();
		assertFalse(ime.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
		// An unchanged count shows that no broadcast at all was sent for the unmapped key.
		assertEquals(before, sent().size());
	}

	@Test
	public void builtInScanKeyGoesToAppKeyHandlingOnlyWhileAppRuns() {
		// Key code 139 is handled with no trigger map set, and before any state broadcast from the
		// app.
		assertTrue(ime.onKeyUp(139, new KeyEvent(KeyEvent.ACTION_UP, 139)));
		Intent key = sent().get(sent().size() - 1);
		assertEquals("com.garrobex.serialmagickeys.action.IME_BUILDIN_TRIGGER_KEY_CODE", key.getAction());
		assertEquals(139, key.getIntExtra("com.garrobex.serialmagickeys.action.EVENT_BUILDIN_TRIGGER_KEY_CODE", -1));

		sendAsApp(new Intent("com.garrobex.serialmagickeys.action.IME_BROADCAST_STOPPED"));
		// After IME_BROADCAST_STOPPED the same key returns false, so it falls through to the
		// editor.
		assertFalse(ime.onKeyUp(139, new KeyEvent(KeyEvent.ACTION_UP, 139)));
	}

	@Test
	public void cameraKeyOpensOneShotCamera() {
		// The click comes from a freshly built input view. The started intent must carry param 1,
		// the value CameraStartTest uses for the one-shot camera.
		ime.onCreateInputView().findViewById(R.id.smk_key_camera).performClick();

		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(CameraStart.class.getName(), started.getComponent().getClassName());
		assertEquals(1, started.getIntExtra("param", 0));
	}

	@Test
	public void closeLogClosesKeyboardLogAndAnswersLogClosed() {
		assertTrue(SoftKeyboard.gLogger.isOpened());
		assertTrue(SoftKeyboard.gLogger.getFilename().endsWith("/SMKeysLog.txt"));

		sendAsApp(new Intent("com.garrobex.serialmagickeys.action.CLOSE_LOG"));
		assertFalse(SoftKeyboard.gLogger.isOpened());
		assertEquals("com.garrobex.serialmagickeys.action.LOG_CLOSED", sent().get(sent().size() - 1).getAction());

		// gLogger is static and outlives this service instance, so the test reopens it to leave it
		// as it was for later tests.
		sendAsApp(new Intent("com.garrobex.serialmagickeys.action.START_LOG"));
		assertTrue(SoftKeyboard.gLogger.isOpened());
	}
}
