/*
 * Runs the real app against a local CloudServerStandIn whose URL is put into
 * Constants.SERVER_BASE_URL before the app starts, so each server call the app makes lands there.
 * Tests push the app into starting its upload activities for a result. runForResult plays one of
 * them to completion and hands its result back to the main screen. entry then reads the received
 * zip bodies the server kept by file name. stopServer clears the static URL after each test.
 */
package com.garrobex.serialmagic.gears;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garrobex.serialdevicemanager.devicemanager.DeviceListSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import com.garrobex.stubs.CloudServerStandIn;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's uploads and device validation against CloudServerStandIn, started by the app itself. */
public class CloudFromAppTest extends AppTestBase {
    private CloudServerStandIn server;

    @Override
    protected void setUpBeforeStart() {
        try {
            // The server accepts these credentials, the same pair stored below as isl_user and
            // isl_pass, so the app's requests pass its login check.
            server = new CloudServerStandIn("anna", "secret");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // This runs inside startApp before the activity is built, so the app sees the server URL
        // from its first start.
        Constants.SERVER_BASE_URL = server.url();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("isl_user", "anna")
                .putString("isl_pass", "secret").putBoolean("internet_license", true).commit();
    }

    @After
    public void stopServer() {
        server.stop();
        Constants.SERVER_BASE_URL = "";
    }

    /** Runs the activity the app started for a result, as the system would, and hands the result back. */
    private Intent runForResult(Class<? extends Activity> cls, List<IntentForResult> started) {
        // Takes the first started intent whose component matches and leaves the list unchanged.
        // One list from startedForResult can therefore serve several calls, as in the first test.
        IntentForResult run = started.stream().filter(i -> cls.getName().equals(i.intent.getComponent().getClassName()))
                .findFirst().orElseThrow(() -> new AssertionError(cls.getSimpleName() + " not started"));
        // The upload activity sends its request on its own and finishes itself. waitFor pumps the
        // main looper until it reports isFinishing.
        Activity upload = Robolectric.buildActivity(cls, run.intent).setup().get();
        waitFor(cls.getSimpleName(), upload::isFinishing);
        // The main activity's onActivityResult gets the same intent with the code and data the
        // upload left. idle then runs what that posts.
        shadowOf(activity).receiveResult(run.intent, shadowOf(upload).getResultCode(), shadowOf(upload).getResultIntent());
        idle();
        // Returns the launch intent, not the result, because the tests read the file path the app
        // put into its extras.
        return run.intent;
    }

    private List<IntentForResult> startedForResult() {
        List<IntentForResult> started = new ArrayList<>();
        // Each getNextStartedActivityForResult call removes one entry. A later call to this method
        // therefore returns only activities started since.
        for (IntentForResult i; (i = shadowOf(activity).getNextStartedActivityForResult()) != null; )
            started.add(i);
        return started;
    }

    /**
     * Returns the first entry with this name, decoded with the platform charset, or null when the
     * zip has none.
     */
    private static String entry(byte[] zip, String name) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; )
                if (e.getName().equals(name))
                    return new String(in.readAllBytes());
        }
        return null;
    }

    @Test
    public void dataStreamStopUploadsTheLogAndTheGridAndTheAppGetsTheResults() throws Exception {
        connectScanner();
        // Delivered like the SDM's stream monitor message for the connected scanner. State 0 makes
        // the app start both the log upload and the grid upload, as the two runForResult calls
        // below show.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.garrobex.serialdevicemanager.MESSAGE_STREAM_MONITOR_STATE")
                .putExtra("com.garrobex.serialdevicemanager.EXTRA_ADDRESS", SCANNER_ADDR)
                .putExtra("com.garrobex.serialdevicemanager.EXTRA_STATE", 0));
        idle();
        List<IntentForResult> started = startedForResult();

        File log = new File(SerialMagicGearsApp.gLogger.getFilename());
        // The log zip's file name is the key under which the server kept the upload.
        String logZip = runForResult(iScanListUploadLogActivity.class, started).getStringExtra("log_name");
        String logName = new File(logZip).getName();
        String zipped = entry(server.received.get(logName), log.getName());
        assertTrue(zipped, zipped.contains("try to upload log with user's name: anna"));
        // upload_ok came back: the log is cleared
        assertFalse(new String(Files.readAllBytes(log.toPath())).contains("try to upload log with user's name"));

        String gridZip = runForResult(iScanListUploadGridActivity.class, started).getStringExtra("grid_path");
        String gridName = new File(gridZip).getName();
        // The grid upload is keyed by its file name without .zip, and the zip holds an .sql entry
        // of the same base name. For example, a path ending X.zip is looked up as X, with entry
        // X.sql.
        String grid = entry(server.received.get(gridName.replace(".zip", "")), gridName.replace(".zip", ".sql"));
        assertTrue(grid.contains("DATA STREAM STOP") && grid.contains(SCANNER_NAME));
        // The app's toasts use a custom layout, so the text is read from its toast_info_message
        // view.
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_info_message);
        assertEquals("REQUEST_ISL_UPLOAD: " + activity.getString(R.string.log_uploaded_success), toast.getText().toString());
    }

    @Test
    public void aDeviceSilentForItsStreamMonitorTimeUploadsTheStopGrid() throws Exception {
        // Added to the device list before connecting, so its scanner params, stream_monitor_time
        // included, apply to this connection.
        SioDevice known = new SioDevice(SCANNER_NAME, SCANNER_ADDR, "", 1, 0, true, -1);
        known.getScannerParams().stream_monitor_time = 2; // 10 s
        DeviceListSingleton.getInstance().addDevice(known);
        connectScanner();
        // Nine seconds of looper time must start nothing. The next second reaches the monitor
        // time, and only then is the grid upload started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertTrue(startedForResult().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String gridZip = runForResult(iScanListUploadGridActivity.class, startedForResult()).getStringExtra("grid_path");
        String gridName = new File(gridZip).getName();
        String grid = entry(server.received.get(gridName.replace(".zip", "")), gridName.replace(".zip", ".sql"));
        assertTrue(grid.contains("DATA STREAM STOP") && grid.contains(SCANNER_NAME));
    }

    @Test
    public void refusedDeviceValidationLeavesTheScannerUnvalidatedAndScanning() throws Exception {
        connectScanner();
        // Connecting starts the device validation with the server. The refusal makes the app ask
        // the user for approval in an AlertDialog.
        waitFor("approval question", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The condition requires a dialog other than the question. Otherwise it would already hold
        // for the question itself.
        waitFor("refusal", () -> ShadowDialog.getLatestDialog() != ask && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        TextView refusal = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Approval of device " + SCANNER_NAME + " (" + SCANNER_ADDR + ") refused", refusal.getText().toString());

        assertFalse(activity.m_bValidDevice);
        // scan returns only once the grid's scan row index has moved, so the scan being posted is
        // the check that an unvalidated scanner still scans.
        scan("0123456789\r\n");
    }
}
