/*
 * Drives the app's secondary screens the way a user reaches them: a drawer item, an options menu
 * item, a preference tap, or a startActivity made on the main activity. opened takes the matching
 * intent off the application's started-activity queue and builds that screen with it. close ends
 * the screen and hands its result to its caller. closeScreens destroys any screen still alive
 * after each test. setUpBeforeStart chooses, from the test's name, whether the wizard and the
 * first-start splash appear, so the wizard tests begin from another app state. Each test then
 * checks the effect back in the app: the grid, the preferences, the bytes the scanner received,
 * the sent broadcasts or a home-screen widget.
 */
package com.garrobex.serialmagic.gears;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.garrobex.serialmagic.gears.settings.MainPreferenceActivity;
import com.garrobex.serialmagic.gears.settings.SMKSettingsActivity;
import com.garrobex.serialmagic.gears.settings.SustitutePreferenceActivity;
import com.garrobex.serialmagic.gears.widget.Widget;
import com.garrobex.stubs.SppScannerStandIn;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's other screens, each reached from the main screen and its result seen back in the app. */
@Config(shadows = ScreensFromAppTest.ShadowWidgetHost.class)
public class ScreensFromAppTest extends AppTestBase {

    /** The home screen's widget host: an update for the widget's provider reaches each of its widgets. */
    @Implements(AppWidgetManager.class)
    public static class ShadowWidgetHost extends ShadowAppWidgetManager {
        /**
         * Turns the update for a provider into the id-based update for each widget id bound to
         * that provider. Views made by createWidget therefore get the app's RemoteViews, and an
         * update with no bound ids changes nothing.
         */
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    /**
     * Each screen opened in a test, kept so closeScreens can destroy the ones the test left
     * running. The main activity is handled by stopApp instead.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    @Rule
    public final TestName test = new TestName();

    @Override
    protected void setUpBeforeStart() {
        // the device's id, which the registration screen shows and the key is checked against
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "3f8a1c0b7d2e4a95");
        // Prefix match: a test named wizardOnFirstStart matches both checks, so it gets the wizard
        // and the splash. Other wizard tests get only the wizard.
        if (test.getMethodName().startsWith("wizard"))
            prefs().edit().putBoolean("show_wizard", true).commit();
        if (test.getMethodName().startsWith("wizardOnFirstStart"))
            prefs().edit().putBoolean("show_splash", true).commit(); // a new user's first start
    }

    @After
    public void closeScreens() {
        // Skips screens already destroyed by close or by the test itself.
        for (ActivityController<? extends Activity> screen : screens)
            if (!screen.get().isDestroyed())
                screen.pause().stop().destroy();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** The screen the app has just started, opened as the system would. */
    private <T extends Activity> ActivityController<T> opened(Class<T> screen) {
        // Discards each queued intent for another screen until one for this class turns up. For
        // example, with a splash then a wizard queued, opened(WizardActivity.class) drops the
        // splash intent, and a later opened(SplashActivity.class) would fail.
        Intent intent = shadowOf(app).getNextStartedActivity();
        while (intent != null && !screen.getName().equals(intent.getComponent().getClassName()))
            intent = shadowOf(app).getNextStartedActivity();
        assertTrue("not started: " + screen.getSimpleName(), intent != null);
        // The screen is built with the exact intent the app sent, so its extras reach it as in the
        // running app.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        // Runs what the screen posted while it started, so the test sees its settled state.
        idle();
        return controller;
    }

    /** The disconnected scanner is switched off and on: its next link is a new RFCOMM socket. */
    private void restartScanner() throws Exception {
        // The Bluetooth shadow state is reset only after the SDM reports no connected device, so
        // the old link has already been dropped by the app.
        waitFor("disconnection", () -> activity.sdmHandler.getConnectedDeviceList().isEmpty());
        ShadowBluetoothDevice.reset();
        // Unlike scannerOn, the text collected by written() is kept across this restart.
        scanner = new SppScannerStandIn(SCANNER_ADDR, SCANNER_NAME);
    }

    /** The screen closes and the caller gets its result, as when the user goes back to it. */
    private void close(ActivityController<? extends Activity> screen, Activity caller) {
        // A screen that already finished itself is not sent back again. Otherwise onBackPressed
        // lets it set its result as it does on the back key.
        Activity done = screen.get();
        if (!done.isFinishing())
            done.onBackPressed();
        screen.pause().stop().destroy();
        // The caller's onActivityResult gets the code and data the screen left. The screen's own
        // intent identifies which request this answers.
        shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        idle();
    }

    private void drawer(int item) {
        // Runs the drawer item's listener as a tap does. idle then runs the screen start it leads
        // to.
        activity.navigationView.getMenu().performIdentifierAction(item, 0);
        idle();
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    /** A user's tap on a preference of a settings screen. */
    private static void tapPreference(Activity screen, String key) {
        // Settings screens hold a PreferenceFragment in preference_container. The tap goes through
        // its ListView, so the preference's own click handling runs, such as opening its dialog or
        // a sub-screen.
        PreferenceFragment fragment = (PreferenceFragment) screen.getFragmentManager().findFragmentById(R.id.preference_container);
        Preference pref = fragment.findPreference(key);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        // The row is found by identity with the Preference object, because list positions also
        // count category rows and cannot be derived from the key.
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i) == pref) {
                list.performItemClick(null, i, adapter.getItemId(i));
                return;
            }
        // Reached when the key has no preference or its row is absent from the adapter.
        throw new AssertionError("no preference " + key);
    }

    private static void typeInPreference(Activity screen, String key, String text) {
        tapPreference(screen, key);
        // The tap above opened the preference's dialog. The text goes into its EditText, and the
        // positive button stores it as OK does.
        EditTextPreference pref = (EditTextPreference) ((PreferenceFragment) screen.getFragmentManager()
                .findFragmentById(R.id.preference_container)).findPreference(key);
        pref.getEditText().setText(text);
        ((AlertDialog) pref.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static String lastToast() {
        // The app's toasts use a custom layout, so the text comes from toast_info_message, not
        // from the toast's own text.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_info_message)).getText().toString();
    }

    private boolean gridShows(String scan) {
        // Row 0 is the header, so the search starts at row 1. Column 1 is trimmed so a cell that
        // kept the line end still matches: a cell holding "4006381333931\r\n" matches
        // "4006381333931".
        for (int row = 1; row < grid().getRowCount(); row++)
            if (scan.equals(String.valueOf(grid().getText(row, 1)).trim()))
                return true;
        return false;
    }

    @Test
    public void wrongRegistrationKeyIsRefusedAndTheStoredKeyKept() {
        assertEquals(0, activity.isRegistered()); // unregistered
        drawer(R.id.nav_registration);
        ActivityController<RegisterActivity> register = opened(RegisterActivity.class);
        EditText key = register.get().findViewById(R.id.reg_key);
        key.setText("abcd1234efgh5678");
        // The field reformats what is typed: upper-cased and cut into groups of four joined by
        // dashes.
        assertEquals("ABCD-1234-EFGH-5678", key.getText().toString());
        click(register.get(), R.id.button_reg);
        close(register, activity);

        // Checked after close, so the message is seen whether the refusal is shown by the register
        // screen or by the main screen when it handles the result.
        assertEquals(app.getString(R.string.key_invalid), lastToast());
        assertEquals("", prefs().getString("reg_key", ""));
        assertEquals(0, activity.isRegistered());
    }

    @Test
    public void apiSwitchDecidesWhetherScansAreBroadcast() throws Exception {
        connectScanner();
        // The first pass turns broadcasting on and expects one more SCAN broadcast. The second
        // finds the switch still checked, turns it off and expects no new broadcast. Each pass
        // sends a different code, so the grid wait cannot be met by the earlier scan.
        for (boolean on : new boolean[] {true, false}) {
            shadowOf(activity).clickMenuItem(R.id.apigears);
            ActivityController<ApiGearsActivity> api = opened(ApiGearsActivity.class);
            if (!on) // the switch shows what was set last time
                assertTrue(((ToggleButton) api.get().findViewById(R.id.send_bcast_scans)).isChecked());
            click(api.get(), R.id.send_bcast_scans);
            close(api, activity);

            String data = on ? "4006381333931" : "9780201379624";
            int before = broadcasts("com.garrobex.serialmagic.gears.action.SCAN").size();
            scanner.send((data + "\r\n").getBytes());
            waitFor("scan in the grid", () -> gridShows(data));
            assertEquals(on ? before + 1 : before, broadcasts("com.garrobex.serialmagic.gears.action.SCAN").size());
        }
    }

    @Test
    public void substituteCharacterSetInSettingsChangesTheScanOnTheMainScreen() throws Exception {
        connectScanner();
        drawer(R.id.nav_settings);
        ActivityController<MainPreferenceActivity> settings = opened(MainPreferenceActivity.class);
        tapPreference(settings.get(), "sustitute_chars");
        ActivityController<SustitutePreferenceActivity> substitute = opened(SustitutePreferenceActivity.class);
        // The target is given as the word Space. The scan 12-34 must then show as 12 34, so the
        // app turns that word into a space character.
        typeInPreference(substitute.get(), "sustitute_char_from", "-");
        typeInPreference(substitute.get(), "sustitute_char_to", "Space");
        // Screens are closed innermost first, each result going to the screen that opened it, as
        // the back key would.
        close(substitute, settings.get());
        close(settings, activity);

        scan("12-34\r\n");
        assertTrue(gridShows("12 34"));
    }

    @Test
    public void sentMessageReachesTheConnectedScanner() throws Exception {
        connectScanner();
        shadowOf(activity).clickMenuItem(R.id.btnMsg);
        ActivityController<SendMessageActivity> send = opened(SendMessageActivity.class);
        ((EditText) send.get().findViewById(R.id.edit_text_out)).setText("PING");
        ((CheckBox) send.get().findViewById(R.id.checkAddCRLF)).setChecked(true);
        // The message leaves through the SDM's link to the connected scanner.
        click(send.get(), R.id.button_send);
        close(send, activity);

        // written() collects everything the scanner received since the link was made, so endsWith
        // allows for bytes the app sent earlier.
        waitFor("the message at the scanner", () -> written().endsWith("PING\r\n"));
    }

    @Test
    public void widgetButtonDisconnectsAndConnectsAndItsStatusFollows() throws Exception {
        // since Android 8 a receiver declared in the manifest gets only the broadcasts addressed to it
        for (ShadowApplication.Wrapper declared : shadowOf(app).getRegisteredReceivers())
            if (declared.getBroadcastReceiver() instanceof Widget) {
                // The Widget receiver is registered again with an empty IntentFilter, so it no
                // longer matches broadcasts by action.
                app.unregisterReceiver(declared.getBroadcastReceiver());
                app.registerReceiver(declared.getBroadcastReceiver(), new IntentFilter());
            }
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // Binds a widget of the Widget provider using the R.layout.widget layout. That is the
        // widget ShadowWidgetHost's provider-wide updates reach.
        int widget = shadowOf(manager).createWidget(Widget.class, R.layout.widget);
        connectScanner();
        waitFor("widget connected", () -> "Connected".equals(widgetText(widget, R.id.status)));
        assertEquals(SCANNER_NAME, widgetText(widget, R.id.device));
        assertEquals(app.getString(R.string.tap_here_to_disconnect), widgetText(widget, R.id.action));

        // A click on the label toggles the connection. Here it disconnects, and the status follows
        // to Disconnected.
        shadowOf(manager).getViewFor(widget).findViewById(R.id.label).performClick();
        waitFor("widget disconnected", () -> "Disconnected".equals(widgetText(widget, R.id.status)));
        // The disconnection closed the scanner's link, so a new one must exist before the second
        // tap can connect again.
        restartScanner();
        assertEquals(app.getString(R.string.tap_here_to_connect), widgetText(widget, R.id.action));

        shadowOf(manager).getViewFor(widget).findViewById(R.id.label).performClick();
        waitFor("widget connected again", () -> "Connected".equals(widgetText(widget, R.id.status)));
        // Exactly one device, so the tap reconnected the same scanner instead of adding another.
        assertEquals(1, activity.sdmHandler.getConnectedDeviceList().size());
    }

    private String widgetText(int widget, int id) {
        return ((TextView) shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById(id)).getText().toString();
    }

    @Test
    public void gridSetupStoresTheColumnsForTheApp() {
        prefs().edit().putString("isl_user", "anna").commit();
        // nothing in the app starts it: its host does, for the app's result 9
        activity.startActivityForResult(new Intent(activity, GridSetupActivity.class), 9);
        // Takes the intent the test itself just queued.
        ActivityController<GridSetupActivity> setup = opened(GridSetupActivity.class);
        ((EditText) setup.get().findViewById(R.id.col2name)).setText("Qty");
        click(setup.get(), R.id.col2_toggle);
        close(setup, activity);

        assertEquals("Qty", prefs().getString("col2_name", ""));
        // col2_toggle flips column 2 to VISIBLE. Column 3, untouched, reads GONE. The isl_user set
        // before the screen opened is still there after it saved its settings.
        assertEquals(View.VISIBLE, prefs().getInt("col2_state", View.GONE));
        assertEquals(View.GONE, prefs().getInt("col3_state", View.VISIBLE));
        assertEquals("anna", prefs().getString("isl_user", ""));
    }

    @Test
    public void nfcOptionsOfferNfcGearsAndStoreTheChosenFormat() {
        // nothing in the app starts it: its host does; NFC Gears is not installed
        activity.startActivity(new Intent(activity, NfcOptionsActivity.class));
        ActivityController<NfcOptionsActivity> nfc = opened(NfcOptionsActivity.class);
        // With the other app absent, the screen opens an install dialog at once. Its positive
        // button starts a store search, whose data the next assertion reads.
        androidx.appcompat.app.AlertDialog install = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        install.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://search?q=pname:com.garrobex.nfcgears", shadowOf(app).getNextStartedActivity().getDataString());

        Spinner formats = nfc.get().findViewById(R.id.spnNfcFormat);
        // Position 7 of the format spinner is stored as HEX Android. The check follows back and
        // destroy, so a value saved at either step is seen.
        formats.setSelection(7);
        idle();
        nfc.get().onBackPressed();
        nfc.pause().stop().destroy();
        assertEquals("HEX Android", prefs().getString("nfc_posting_format", ""));
    }

    @Test
    public void minimizePromptSendsTheAppBackUnlessItsButtonIsPressed() throws Exception {
        // nothing in the app starts it: its host does, for the app's result 22
        activity.startActivityForResult(new Intent(activity, MinimizeOnLaunchActivity.class), 22);
        ActivityController<MinimizeOnLaunchActivity> kept = opened(MinimizeOnLaunchActivity.class);
        // The button keeps the app in front, so no move to the back follows its result.
        click(kept.get(), R.id.button);
        close(kept, activity);
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        activity.startActivityForResult(new Intent(activity, MinimizeOnLaunchActivity.class), 22);
        ActivityController<MinimizeOnLaunchActivity> timedOut = opened(MinimizeOnLaunchActivity.class);
        // The prompt closes itself after a delay. The real sleep covers a delay in wall-clock
        // time, and waitFor's looper idling covers one posted on the main looper.
        Thread.sleep(3100);
        waitFor("the prompt closing itself", () -> timedOut.get().isFinishing());
        close(timedOut, activity);
        // Closing on the timer, without the button, makes the main activity move its task to the
        // back.
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void enabledKeyboardGetsTheScansWhileTheAppIsInTheBackground() throws Exception {
        connectScanner();
        drawer(R.id.nav_settings);
        ActivityController<MainPreferenceActivity> settings = opened(MainPreferenceActivity.class);
        tapPreference(settings.get(), "btn_smk");
        ActivityController<SMKSettingsActivity> smk = opened(SMKSettingsActivity.class);
        tapPreference(smk.get(), "enable_smk_keybord");
        ActivityController<EnableKeyboardActivity> enable = opened(EnableKeyboardActivity.class);
        // btnEnable hides activateSMKLL. The screen is then destroyed directly, with no result
        // handed to the keyboard settings screen.
        click(enable.get(), R.id.btnEnable);
        assertEquals(View.GONE, enable.get().findViewById(R.id.activateSMKLL).getVisibility());
        click(enable.get(), R.id.btnClose);
        enable.pause().stop().destroy();
        close(smk, settings.get());
        close(settings, activity);

        // the user has picked the app's keyboard, then leaves the app
        shadowOf((InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE)).setEnabledInputMethodInfoList(
                Collections.singletonList(new InputMethodInfo("com.garrobex.serialmagic.gears", "com.garrobex.serialmagickeys.SoftKeyboard", "SMK", null)));
        // The default input method now names the app's keyboard package, and the input method
        // manager lists it as enabled. The app should then send scans to the keyboard.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, Constants.SMK_PACKAGE);
        // Only paused: the activity and its connection stay alive, as when the user switches to
        // another app.
        controller.pause();
        scan("4006381333931\r\n");
        // The whole scan, line end included, goes out in the broadcast's string extra.
        assertEquals("4006381333931\r\n", broadcasts("com.garrobex.serialmagickeys.action.IME_BROADCAST_SEND_STRING").get(0)
                .getStringExtra("com.garrobex.serialmagickeys.action.EVENT_KEY_EXTRA"));
    }

    @Test
    public void wizardConnectsTheChosenDeviceThenOpensItsSettingsPage() throws Exception {
        // the app has started its wizard (setUpBeforeStart); the scanner was paired with the app before
        connectScanner();
        // Connecting first makes the scanner known to the app. The disconnect then leaves it
        // unconnected when the wizard lists devices.
        activity.sdmHandler.disconnect(SCANNER_ADDR);
        restartScanner();
        ActivityController<WizardActivity> wizard = opened(WizardActivity.class);
        CustomViewPager pager = wizard.get().findViewById(R.id.pager);
        // With nothing connected, the swipe must leave the pager on page 0 and show the
        // connect-first toast.
        swipeLeft(pager);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(app.getString(R.string.wizard_connect_first), lastToast());

        ListView devices = wizard.get().findViewById(R.id.lvWizardDevices);
        // Each row shows the device name and address on two lines.
        assertEquals(SCANNER_NAME + "\n" + SCANNER_ADDR, devices.getAdapter().getItem(0));
        // Tapping row 0 connects that device through the SDM. The same swipe then moves the pager
        // to page 1.
        devices.performItemClick(devices.getChildAt(0), 0, 0);
        waitFor("connection", () -> activity.sdmHandler.getConnectedDeviceList().size() == 1);
        swipeLeft(pager);
        assertEquals(1, pager.getCurrentItem());
        View settingsPage = wizard.get().findViewById(R.id.wizard_device_settings);
        assertEquals(SCANNER_NAME + "\n" + SCANNER_ADDR, ((TextView) settingsPage.findViewById(R.id.tvTitle)).getText().toString());

        // its registration row: a wrong key is refused here too
        wizard.get().findViewById(R.id.wizard_registration).performClick();
        ActivityController<RegisterActivity> register = opened(RegisterActivity.class);
        ((EditText) register.get().findViewById(R.id.reg_key)).setText("ABCD1234EFGH5678");
        click(register.get(), R.id.button_reg);
        // The register screen's result goes to the wizard, which opened it here.
        close(register, wizard.get());
        assertEquals(app.getString(R.string.key_invalid), lastToast());
        assertEquals("", prefs().getString("reg_key", ""));

        // Leaving the wizard keeps the connection it made, so the scan below reaches the main
        // grid.
        click(wizard.get(), R.id.fabExitWizard);
        close(wizard, activity);
        scan("4006381333931\r\n");
        assertTrue(gridShows("4006381333931"));
    }

    @Test
    public void wizardOnFirstStartListsThePairedScannerAndATapConnectsIt() throws Exception {
        scannerOn(SCANNER_NAME); // paired in Android only, unknown to the app
        // show_splash was set for this test, so the app starts the splash first.
        ActivityController<SplashActivity> splash = opened(SplashActivity.class);
        assertEquals("Version 1.33.64 (13364)", ((TextView) splash.get().findViewById(R.id.splash_version)).getText().toString());
        // Tapping the root closes the splash. The SDM init begins only after that, hence
        // waitForInit before the wizard is taken.
        click(splash.get(), R.id.splash_root);
        close(splash, activity);
        waitForInit();
        ActivityController<WizardActivity> wizard = opened(WizardActivity.class);
        ListView devices = wizard.get().findViewById(R.id.lvWizardDevices);
        assertEquals(SCANNER_NAME + "\n" + SCANNER_ADDR, devices.getAdapter().getItem(0));
        // The scanner was paired only in Android, yet the tap connects it. The app therefore lists
        // paired devices it has not seen before.
        devices.performItemClick(devices.getChildAt(0), 0, 0);
        waitFor("connection", () -> activity.sdmHandler.getConnectedDeviceList().size() == 1);
        click(wizard.get(), R.id.fabExitWizard);
        close(wizard, activity);
        scan("4006381333931\r\n");
        assertTrue(gridShows("4006381333931"));
    }

    private void swipeLeft(View pager) {
        // All events share this down time, and their event times grow from it, so the pager reads
        // one gesture.
        long t = android.os.SystemClock.uptimeMillis();
        // The drag runs at half the pager's height, so it stays inside the pager vertically.
        int y = pager.getHeight() / 2, w = pager.getWidth();
        // The drag starts at 90% of the width, and eight moves 10 ms apart go left in 10% steps.
        // For example, with a width of 1000 the x values are 900, 800, and so on down to 100.
        pager.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, w * 0.9f, y, 0));
        for (int i = 1; i <= 8; i++)
            pager.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 10, android.view.MotionEvent.ACTION_MOVE, w * (0.9f - i * 0.1f), y, 0));
        // The pointer lifts at 10% of the width 100 ms after the touch began. This fast leftward
        // drag asks the pager for the next page unless the pager refuses it.
        pager.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, w * 0.1f, y, 0));
        idle();
    }
}
