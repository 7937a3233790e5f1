package com.garrobex.serialmagic.gears;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.garrobex.serialdevicemanager.devicemanager.ConstantsSdm;
import com.garrobex.serialdevicemanager.devicemanager.SdmError;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;
import com.garrobex.stubs.SppScannerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a user would: the runtime permissions granted, the first-run splash seen, the
 * wizard turned off in the settings and external storage mounted, then the launcher activity
 * SerialMagicGears, whose bindSmgService binds the real SmgForegroundService (and that the real
 * BluetoothService), until the SDM has finished its init. A bonded SPP scanner stand-in can be
 * connected through the SDM.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.ShadowToastNoText.class)
public abstract class AppTestBase {
    protected static final String SCANNER_ADDR = "00:11:22:33:44:55";
    protected static final String SCANNER_NAME = "Barcode SPP";
    protected Application app;
    protected ActivityController<SerialMagicGears> controller;
    protected SerialMagicGears activity;
    protected SppScannerStandIn scanner;
    private final StringBuilder written = new StringBuilder();

    @Before
    public void startApp() {
        app = RuntimeEnvironment.getApplication();
        // bindService creates, binds and connects the app's own services as the system does
        System.setProperty("robolectric.bindRealServices", "true");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Permissions are granted before start so the app's checks at startup already pass.
        shadowOf(app).grantPermissions(CheckPermissions.premissions);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // commit() writes synchronously, so the values are in place before the activity reads
        // them.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("show_splash", false).putBoolean("rebrandbuild", true)
                .putBoolean("show_wizard", false).commit();
        // A static field keeps its value across tests in the same JVM.
        SmgForegroundService.mBuildInReader = 0; // as in a new process
        // Runs before show_splash is read back, so a subclass may turn the splash on again.
        setUpBeforeStart();
        boolean splash = PreferenceManager.getDefaultSharedPreferences(app).getBoolean("show_splash", true);
        controller = Robolectric.buildActivity(SerialMagicGears.class).setup();
        activity = controller.get();
        // With the splash shown, only its closing is awaited; the SDM init begins after that.
        if (splash)
            waitFor("splash", () -> !activity.m_bShowSplash);
        else
            waitForInit();
    }

    /** Waits until the SDM has finished its init; on a first start that begins once the splash is closed. */
    protected void waitForInit() {
        waitFor("SDM init", () -> SerialMagicGearsApp.getInstance().bSDMInitFinished && activity.sdmHandler != null);
    }

    /** For a test that needs more set before the app starts (preferences, devices). */
    protected void setUpBeforeStart() {
    }

    @After
    public void stopApp() {
        // The activity is destroyed here only if the test has not already done so.
        if (!activity.isDestroyed())
            controller.pause().stop().destroy();
        // Unbinding comes before idle() so the service teardown it posts is run.
        SerialMagicGearsApp.getInstance().unbindSmgService();
        idle();
        // Cleared so later tests do not bind real services.
        System.clearProperty("robolectric.bindRealServices");
        // the SDM (a singleton) took the app's log path and with it this test's folder for its
        // files: the next test's SDM starts from its own defaults again
        SdmSingleton.getInstance().setLogging(app, false, null);
        // The restored folder matches the path used when external storage is mounted.
        ConstantsSdm.bLogging = true;
        ConstantsSdm.setFolder(Environment.getExternalStorageDirectory().getPath() + "/SMG_files");
    }

    /** Runs what is due on the main looper. */
    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, waiting up to 5 s for background threads;
     * the looper's clock moves on with the wait, so delayed posts run.
     */
    protected void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, 5, condition);
    }

    /** The same, waiting up to this many seconds. */
    protected void waitFor(String what, int seconds, BooleanSupplier condition) {
        // Each round advances the looper clock 10 ms and sleeps 10 ms. The default 5 s gives 500
        // rounds: about 5 s of looper time and at least 5 s of real time.
        for (int i = 0; i < seconds * 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // Checked after idling, so due looper work always runs once, even when the condition
            // already holds.
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("no " + what);
    }

    /** A bonded SPP scanner, connected as the app connects a device (sdmHandler.connect). */
    protected SppScannerStandIn connectScanner() throws Exception {
        return connectScanner(SCANNER_NAME);
    }

    /** The same with the scanner's Bluetooth name, which chooses its driver. */
    protected SppScannerStandIn connectScanner(String name) throws Exception {
        scannerOn(name);
        // connect must report SDM_OK before any waiting starts.
        assertEquals(SdmError.SDM_OK, activity.sdmHandler.connect(SCANNER_ADDR, name, 0));
        // Both the SDM's list and the service's map must hold the device; either one alone is not
        // enough.
        waitFor("connection", () -> activity.sdmHandler.getConnectedDeviceList().size() == 1
                && SerialMagicGearsApp.mService.mConnectedDevices.size() == 1);
        return scanner;
    }

    /** The scanner is switched on (again, after a disconnection closed its link): bonded, with a new link. */
    protected SppScannerStandIn scannerOn(String name) throws IOException {
        // Clears the Bluetooth shadow's static state, so only the new scanner is bonded.
        ShadowBluetoothDevice.reset();
        scanner = new SppScannerStandIn(SCANNER_ADDR, name);
        // Bytes collected from the previous link are dropped with it.
        written.setLength(0);
        return scanner;
    }

    /** The connected scanner sends a scan; returns once the app has posted it (its scan count went up). */
    protected void scan(String data) throws Exception {
        // The count is read before sending, so a post that happens quickly still counts as new.
        int posted = activity.currentScanIndexRow;
        scanner.send(data.getBytes());
        waitFor("scan " + data, () -> activity.currentScanIndexRow > posted);
    }

    /** All the app has written to the scanner so far, a char for each byte. */
    protected String written() {
        try {
            written.append(new String(scanner.received(), StandardCharsets.ISO_8859_1));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return written.toString();
    }

    /** The broadcasts the app has sent with this action (to other apps, the keyboard, itself). */
    protected List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (action.equals(intent.getAction()))
                found.add(intent);
        return found;
    }

    /** The scan grid on the main screen (row 0 is the header, column 1 the scan). */
    protected GridMagic grid() {
        // Child 0 of the scroll view is taken to be the grid; the cast fails if the layout places
        // something else there.
        return (GridMagic) ((FullScrollView) activity.findViewById(R.id.sv_fscroll)).getChildAt(0);
    }

    /**
     * Toast.makeText with no text yet, as SDM makes its reusable toast: Android takes it, Robolectric's
     * ShadowToast calls text.toString().
     */
    @Implements(Toast.class)
    public static class ShadowToastNoText extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            // A null text is replaced by "" before the shadow calls toString() on it.
            return ShadowToast.makeText(context, text == null ? "" : text, duration);
        }
    }

    /** Sends a broadcast to the app as another app would, and runs what it starts. */
    protected void send(Intent intent) {
        app.sendBroadcast(intent);
        // idle() runs the receivers dispatched on the main looper.
        idle();
    }
}
