/*
 * Runs SioLLRP against an LlrpReaderStandIn on the loopback address through the SDM, collecting
 * SDM callbacks and three local LLRP broadcasts as strings in one shared list. setUp binds a
 * BluetoothService instance, registers the broadcast receiver, initialises the SDM singleton with
 * callbacks that append "state" and "data" lines, and drains the main looper. Each test sets up or
 * connects a reader, drives it, then polls for an exact event string with waitFor. tearDown
 * deinitialises the SDM and closes the reader.
 */
package com.garrobex.serialdevicemanager;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dordavo.octane.DirectionEngine;
import com.garrobex.serialdevicemanager.bluetoothspp.BluetoothService;
import com.garrobex.serialdevicemanager.devicemanager.DexStatus;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;
import com.garrobex.serialdevicemanager.devicemanager.iSdmCallbacks;
import com.garrobex.serialdevicemanager.llrp.LLRP_OCTANE_TYPE;
import com.garrobex.serialdevicemanager.llrp.LLRP_TYPE;
import com.garrobex.serialdevicemanager.llrp.LlrpParams;
import com.garrobex.stubs.LlrpReaderStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SioLLRPTest {
    /**
     * Serves as both the reader address and the search start, so every event for the reader
     * carries this string.
     */
    private static final String IP = "127.0.0.1";
    /**
     * Tag id the tests inject; plain LLRP data events carry it verbatim as the data.
     */
    private static final String EPC = "300833B2DDD9014000000001";
    /**
     * A CopyOnWriteArrayList, so waitFor can scan it while callbacks append to it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Tests write its last-reader fields and call it directly, alongside the SDM calls.
     */
    private final SioLLRP llrp = SioLLRP.getInstance();
    private Application app;
    private SdmHandler sdm;
    private LlrpReaderStandIn reader;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        reader = new LlrpReaderStandIn();
        // Creating the service and registering its binder lets the SDM's bindService to this
        // component get a live service under Robolectric.
        BluetoothService service = Robolectric.setupService(BluetoothService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothService.class), service.onBind(null));
        IntentFilter llrpEvents = new IntentFilter("llrp_reader_state_event");
        llrpEvents.addAction("llrp_scan_progress_event");
        llrpEvents.addAction("llrp_scan_finished_event");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent.getAction() + " " + intent.getStringExtra("address") + " " + intent.getIntExtra("state", -1)
                        + " " + intent.getIntExtra("current", -1) + "/" + intent.getIntExtra("max", -1));
            }
        }, llrpEvents);
        sdm = SdmSingleton.getInstance();
        // Connection status becomes "state ADDR N" and data becomes "data ADDR DATA", without the
        // type; DEX results are ignored.
        sdm.init(app, new iSdmCallbacks() {
            @Override
            public void onConnectionStatus(String address, int status) {
                events.add("state " + address + " " + status);
            }

            @Override
            public void onReceiveData(String address, int type, int iBuiltInType, int antenna, Object data) {
                events.add("data " + address + " " + data);
            }

            @Override
            public void onDexDataResult(String address, DexStatus dexStatus, String text, byte[] bytes) {
            }
        }, "");
        // Runs whatever init posted to the main thread before any test starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() throws Exception {
        sdm.deinit();
        reader.close();
    }

    /**
     * Up to 500 rounds of 10 ms virtual time plus 10 ms real sleep, so about 5 s each way, before
     * failing with every event seen so far.
     */
    private void waitFor(String event) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            // idleFor advances the looper clock, so delayed main-thread posts also become due, not
            // only those already queued.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (events.contains(event)) {
                return;
            }
            Thread.sleep(10);
        }
        fail("no \"" + event + "\" in " + events);
    }

    /**
     * Writes the alias, address and type into SioLLRP and saves them as preferences before
     * connecting, so the saved type is in place when ConnectLLRP runs.
     */
    private void addReader(String type) throws InterruptedException {
        llrp.lastLllrpAlias = "Dock door";
        llrp.lastLllrpAddress = IP;
        llrp.lastLllrpType = type;
        llrp.saveLlrpPreferences();
        sdm.ConnectLLRP(IP, "Dock door");
        // Every test that adds a reader waits for status 3 on the connection callback before
        // sending tags.
        waitFor("state " + IP + " 3");
    }

    @Test
    public void addedReaderInventoriesAndPostsItsTagsAsScans() throws Exception {
        addReader("LLRP");
        waitFor("llrp_reader_state_event " + IP + " 3 -1/-1");
        // The reader must receive exactly these three messages, in this order, and nothing else
        // during connect.
        assertEquals(Arrays.asList("DELETE_ROSPEC", "ADD_ROSPEC", "ENABLE_ROSPEC"), reader.received);

        // The second argument is the antenna and the third the RSSI, as the threshold test below
        // uses them.
        reader.tag(EPC, 1, -50);
        waitFor("data " + IP + " " + EPC);

        sdm.disconnect(IP);
        // Disconnect is reported as status 0 on the same callback.
        waitFor("state " + IP + " 0");
    }

    @Test
    public void plainReaderPostsATagOncePerAntennaAtOrAboveItsThreshold() throws Exception {
        // The threshold is keyed by PREF_RSSI_THRESHOLD plus the reader address and is written
        // before connecting.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(SioLLRP.PREF_RSSI_THRESHOLD + IP, -60).apply();
        addReader("LLRP");
        String weak = "300833B2DDD9014000000002";
        // Trace: -70 is below -60 and is dropped; EPC at -60 is at the threshold and posts for
        // antenna 1; -40 on antenna 1 repeats and is not posted; antenna 2 posts, giving 2.
        reader.tag(weak, 1, -70);
        reader.tag(EPC, 1, -60);
        reader.tag(EPC, 1, -40);
        reader.tag(EPC, 2, -40);
        waitFor("data " + IP + " " + EPC);
        // Sleeping and draining after the first post gives a late duplicate the chance to arrive
        // before counting.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(events.contains("data " + IP + " " + weak));
        assertEquals(2, events.stream().filter(("data " + IP + " " + EPC)::equals).count());

        // Forgets the tag and antenna pairs already posted, so the next antenna-2 read posts again
        // and the count becomes 3.
        llrp.clearLocationList();
        reader.tag(EPC, 2, -40);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, events.stream().filter(("data " + IP + " " + EPC)::equals).count());
    }

    @Test
    public void octaneReaderPostsEntryUpdateAndExitReports() throws Exception {
        // DirectionEngine's exit time is set to 0 before connecting; EXIT_REPORT is then expected
        // with no further tag.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(DirectionEngine.PREF_EXIT_TIME, 0).apply();
        // With this type, data arrives as "EPC,REPORT,n,m": ENTRY on the first read, UPDATE after
        // the antenna-2 read, then EXIT.
        addReader("XARRAY");
        reader.tag(EPC, 1, -50);
        waitFor("data " + IP + " " + EPC + ",ENTRY_REPORT,1,1");
        reader.tag(EPC, 2, -50);
        waitFor("data " + IP + " " + EPC + ",UPDATE_REPORT,1,2");
        waitFor("data " + IP + " " + EPC + ",EXIT_REPORT,1,2");
    }

    @Test
    public void searchFromLoopbackFindsTheReader() throws Exception {
        llrp.startSearchReader(IP, new LlrpParams(IP, LLRP_TYPE.XSPAN, LLRP_OCTANE_TYPE.Direction));
        // A finished search for IP reports state 0; the first recorded event must be the progress
        // broadcast, with no address and no state.
        waitFor("llrp_scan_finished_event " + IP + " 0 -1/-1");
        assertEquals("llrp_scan_progress_event null -1 1/254", events.get(0));
        assertFalse(llrp.isSearchingReader());
        // A successful search stores the reader's params under its address, with the type passed
        // in.
        assertEquals(LLRP_TYPE.XSPAN, llrp.addrToLlrpParams(IP).llrpType);
    }

    @Test
    public void addressesThatDoNotValidateFail() throws Exception {
        // An octet above 255 fails, reported as a state broadcast with state 1.
        llrp.connectLLRP("127.0.0.300");
        waitFor("llrp_reader_state_event 127.0.0.300 1 -1/-1");
        // A host name fails the same way and finishes the scan with state 1; no LLRP message
        // reaches the reader in either case.
        llrp.startSearchReader("reader.local", new LlrpParams("reader.local", LLRP_TYPE.LLRP, LLRP_OCTANE_TYPE.Direction));
        waitFor("llrp_scan_finished_event reader.local 1 -1/-1");
        assertEquals(0, reader.received.size());
    }
}
