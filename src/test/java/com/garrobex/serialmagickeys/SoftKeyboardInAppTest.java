/*
 * Runs the keyboard service against the app started by the base class. Preferences and the system
 * input-method settings are prepared first. A keyboard service is then created, bound to an
 * EditText as its current input, and the test scanner is connected. One test checks that a scan
 * reaching the app is typed into the editor with the configured space substitution. The other
 * checks that key 24 pressed on the keyboard fires the app's trigger, which writes its command and
 * types nothing. Each test destroys its keyboard afterwards.
 */
package com.garrobex.serialmagickeys;

import android.inputmethodservice.InputMethodService;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.garrobex.serialmagic.gears.AppTestBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The keyboard as the current input method on an editor, with the app running and a scanner connected. */
public class SoftKeyboardInAppTest extends AppTestBase {
    private ServiceController<SoftKeyboard> keyboard;
    /**
     * Made from the application when the field is initialised, so it exists before any setup runs;
     * its text is what the tests read back.
     */
    private final EditText editor = new EditText(org.robolectric.RuntimeEnvironment.getApplication());

    @Override
    protected void setUpBeforeStart() {
        // Substitution turns each space into "-", and key 24 is mapped to "Volume UP" and then to
        // trigger command "T1". Both tests depend on these values, and commit() stores them at
        // once.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("use_alternate_keyboard", true)
                .putBoolean("sustitute_chars", true).putString("sustitute_char_from", "Space").putString("sustitute_char_to", "-")
                .putString("trigger_map", "{\"-1\":\"Disable\",\"24\":\"Volume UP\"}")
                .putString("trigger2_key", "Volume UP").putString("trigger2_command", "T1").commit();
        // Marks the keyboard as the selected input method and lists it as enabled, so code that
        // checks either setting finds it active.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
                "com.garrobex.serialmagic.gears/com.garrobex.serialmagickeys.SoftKeyboard");
        shadowOf(app.getSystemService(InputMethodManager.class)).setEnabledInputMethodInfoList(Collections.singletonList(
                new InputMethodInfo(app.getPackageName(), SoftKeyboard.class.getName(), "SerialMagic Keys", null)));
    }

    @Before
    public void startKeyboardOnEditor() throws Exception {
        keyboard = Robolectric.buildService(SoftKeyboard.class).create();
        EditorInfo info = new EditorInfo();
        // doStartInput is not public API, so it is called by reflection with exact parameter
        // types. It binds the editor's input connection to the keyboard, and false is its
        // restarting flag.
        ReflectionHelpers.callInstanceMethod(InputMethodService.class, keyboard.get(), "doStartInput",
                ClassParameter.from(InputConnection.class, editor.onCreateInputConnection(info)),
                ClassParameter.from(EditorInfo.class, info), ClassParameter.from(boolean.class, false));
        connectScanner();
    }

    @After
    public void stopKeyboard() {
        keyboard.destroy();
    }

    @Test
    public void scanFromTheScannerIsTypedIntoTheEditorWithSubstitution() throws Exception {
        controller.pause(); // the editor's app is in front
        scanner.send("0123 4567\r\n".getBytes());
        waitFor("typed scan", () -> editor.getText().length() > 0);
        // Example: "0123 4567\r\n" has its one space replaced, giving "0123-4567\r\n"; the line
        // ending is typed unchanged.
        assertEquals("0123-4567\r\n", editor.getText().toString());
    }

    @Test
    public void hotkeyOnTheKeyboardFiresTheAppsTrigger() throws Exception {
        assertTrue(keyboard.get().onKeyDown(24, new KeyEvent(KeyEvent.ACTION_DOWN, 24)));
        assertTrue(keyboard.get().onKeyUp(24, new KeyEvent(KeyEvent.ACTION_UP, 24)));
        StringBuilder got = new StringBuilder();
        // Each poll's result is appended, so the check covers everything read across polls, not
        // only the last read.
        waitFor("trigger command", () -> got.append(uncheckedWritten()).length() > 0);
        assertEquals("T1", got.toString());
        assertEquals("", editor.getText().toString());
    }

    /**
     * Turns the checked exception of written() into an unchecked one so it can be called inside
     * the waitFor condition.
     */
    private String uncheckedWritten() {
        try {
            return written();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
