package com.garrobex.serialmagic.gears;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.garrobex.stubs.CloudServerStandIn;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's server jobs against CloudServerStandIn, reached through Constants.SERVER_BASE_URL. */
@RunWith(RobolectricTestRunner.class)
public class CloudServicesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Message> messages = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            messages.add(Message.obtain(msg));
        }
    };
    private CloudServerStandIn server;

    @Before
    public void setUp() throws Exception {
        server = new CloudServerStandIn("anna", "secret");
        Constants.SERVER_BASE_URL = server.url();
    }

    @After
    public void tearDown() {
        server.stop();
        Constants.SERVER_BASE_URL = "";
        SerialMagicGears.m_SMG = null;
    }

    /** Runs the main looper until the condition holds: the requests run on background threads. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private Message nextMessage() throws InterruptedException {
        await(() -> !messages.isEmpty());
        return messages.remove(0);
    }

    private Intent finishedResult(Class<? extends Activity> cls, Intent intent) throws InterruptedException {
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    @Test
    public void cihAccountCheckAcceptsTheKnownUserAndRejectsAnUnknownOne() throws Exception {
        new VerifyCIHAccount().startVerifyCihAccountTask(handler, "anna", "secret");
        Message ok = nextMessage();
        assertTrue(ok.getData().getBoolean("is_cih_account_ok"));
        assertFalse(ok.getData().getBoolean("is_exception_while_sending"));

        new VerifyCIHAccount().startVerifyCihAccountTask(handler, "bob", "guess");
        Message refused = nextMessage();
        assertFalse(refused.getData().getBoolean("is_cih_account_ok"));
        assertFalse(refused.getData().getBoolean("is_exception_while_sending"));
    }

    @Test
    public void scanListUploadSendsTheRowsTheStandInHolds() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("isl_user", "anna")
                .putString("isl_pass", "secret").putInt("col2_state", 0).putString("col2_name", "Qty").commit();
        Intent intent = new Intent(context, iScanListUploadActivity.class).putStringArrayListExtra(
                "com.garrobex.serialmagic.gears.isldata2", new ArrayList<>(Arrays.asList("4006381333931:2", "9780201379624:5")));
        Intent result = finishedResult(iScanListUploadActivity.class, intent);
        assertTrue(result.getBooleanExtra("upload_ok", false));
        assertEquals("4006381333931:2\n9780201379624:5\n", new String(server.received.values().iterator().next()));
    }

    @Test
    public void logUploadSendsTheZipTheStandInHoldsThenDeletesIt() throws Exception {
        File zip = new File(context.getFilesDir(), "autoupload__ID_20240101_SMGearsLog.zip");
        byte[] content = "PK\u0003\u0004 zipped log".getBytes();
        Files.write(zip.toPath(), content);
        Intent intent = new Intent(context, iScanListUploadLogActivity.class).putExtra("isl_user", "anna")
                .putExtra("isl_pass", "secret").putExtra("log_name", zip.getPath());
        Intent result = finishedResult(iScanListUploadLogActivity.class, intent);
        assertTrue(result.getStringExtra("msg"), result.getBooleanExtra("upload_ok", false));
        assertArrayEquals(content, server.received.get(zip.getName()));
        await(() -> !zip.exists());
    }

    @Test
    public void gridUploadSendsTheDatabaseZipTheStandInHolds() throws Exception {
        File zip = new File(context.getFilesDir(), "ID_2024-01-01_DATA_STREAM_STOP.zip");
        byte[] content = "PK\u0003\u0004 grid db".getBytes();
        Files.write(zip.toPath(), content);
        Intent intent = new Intent(context, iScanListUploadGridActivity.class).putExtra("isl_user", "anna")
                .putExtra("isl_pass", "secret").putExtra("grid_path", zip.getPath());
        assertTrue(finishedResult(iScanListUploadGridActivity.class, intent).getBooleanExtra("upload_ok", false));
        assertArrayEquals(content, server.received.get("ID_2024-01-01_DATA_STREAM_STOP"));
    }

    @Test
    public void deviceValidationAndApprovalAreRefused() throws Exception {
        IslValidateMobileDeviceTask validation = new IslValidateMobileDeviceTask(context);
        validation.setParentHandler(handler);
        validation.execute("anna", "secret", "RS3-1234", "Bluetooth", "00:11:22:33:44:55");
        Message refused = nextMessage();
        assertEquals(15, refused.what);
        assertEquals(0, refused.arg1);
        assertEquals("Device RS3-1234 (00:11:22:33:44:55) is not registered", refused.getData().getString("message"));

        // "not registered" makes the app ask for approval
        IslApproveMobileDeviceTask approval = new IslApproveMobileDeviceTask(context);
        approval.setParentHandler(handler);
        approval.execute("anna", "secret", "RS3-1234", "Bluetooth", "00:11:22:33:44:55");
        Message alert = nextMessage();
        assertEquals(16, alert.what);
        assertEquals("Approval of device RS3-1234 (00:11:22:33:44:55) refused", alert.getData().getString("message"));
    }

    @Test
    public void registerViaWebIsRefusedForTheScannerSerial() throws Exception {
        SerialMagicGears.m_SMG = Robolectric.buildActivity(SerialMagicGears.class).get();
        SerialMagicGears.m_SMG.m_strScannerSN = "SN7001";
        Intent result = finishedResult(RegisterViaWebActivity.class, new Intent(context, RegisterViaWebActivity.class));
        assertEquals("Scanner SN7001 can not be registered", result.getStringExtra("msg"));
    }

    @Test
    public void connectBarcodePageShowsTheDeviceAddressAsQrCode() throws Exception {
        Intent intent = new Intent(context, MakeConnectBarcodeActivity.class)
                .putExtra(Constants.EXTRA_DEVICE_ADDRESS, "00:11:22:33:44:55").putExtra(Constants.EXTRA_DEVICE_NAME, "RS3-1234");
        ActivityController<MakeConnectBarcodeActivity> controller = Robolectric.buildActivity(MakeConnectBarcodeActivity.class, intent).setup();
        controller.get().onContextItemSelected(new RoboMenuItem(R.id.device_ble));
        String url = shadowOf((WebView) controller.get().findViewById(R.id.webView1)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(server.url() + "/barcode/generator/generate?"));

        BufferedImage png = ImageIO.read(new URL(url));
        int[] pixels = png.getRGB(0, 0, png.getWidth(), png.getHeight(), null, 0, png.getWidth());
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(png.getWidth(), png.getHeight(), pixels)));
        assertEquals("001122334455", new QRCodeReader().decode(bitmap).getText());
    }
}
