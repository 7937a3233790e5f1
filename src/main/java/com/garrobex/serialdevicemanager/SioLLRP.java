/*
 * Keeps one socket thread per LLRP reader address and, at most, one live search thread, all
 * reporting through this shared singleton. connectLLRP reads the address's saved types and starts
 * an LlrpReader, which connects, sets up ROSpec 1 and passes every RO_ACCESS_REPORT to onTags.
 * onTags either hands reads to the shared direction engine, whose reports come back through
 * onDirectionReport, or filters them by RSSI threshold and last antenna before posting. Types
 * chosen in the dialog or during a search are stored per address and take effect at the next
 * connect.
 */
package com.garrobex.serialdevicemanager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dordavo.octane.DirectionEngine;
import com.dordavo.octane.DirectionReport;
import com.garrobex.serialdevicemanager.bluetoothspp.DeviceHandler;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;
import com.garrobex.serialdevicemanager.llrp.LLRP_OCTANE_TYPE;
import com.garrobex.serialdevicemanager.llrp.LLRP_TYPE;
import com.garrobex.serialdevicemanager.llrp.LlrpParams;
import com.garrobex.serialdevicemanager.utilssio.UtilsSDM;

import org.llrp.ltk.generated.LLRPMessageFactory;
import org.llrp.ltk.generated.enumerations.AISpecStopTriggerType;
import org.llrp.ltk.generated.enumerations.AirProtocols;
import org.llrp.ltk.generated.enumerations.ConnectionAttemptStatusType;
import org.llrp.ltk.generated.enumerations.ROReportTriggerType;
import org.llrp.ltk.generated.enumerations.ROSpecStartTriggerType;
import org.llrp.ltk.generated.enumerations.ROSpecState;
import org.llrp.ltk.generated.enumerations.ROSpecStopTriggerType;
import org.llrp.ltk.generated.messages.ADD_ROSPEC;
import org.llrp.ltk.generated.messages.DELETE_ROSPEC;
import org.llrp.ltk.generated.messages.ENABLE_ROSPEC;
import org.llrp.ltk.generated.messages.READER_EVENT_NOTIFICATION;
import org.llrp.ltk.generated.messages.RO_ACCESS_REPORT;
import org.llrp.ltk.generated.parameters.AISpec;
import org.llrp.ltk.generated.parameters.AISpecStopTrigger;
import org.llrp.ltk.generated.parameters.ConnectionAttemptEvent;
import org.llrp.ltk.generated.parameters.EPCData;
import org.llrp.ltk.generated.parameters.EPC_96;
import org.llrp.ltk.generated.parameters.InventoryParameterSpec;
import org.llrp.ltk.generated.parameters.ROBoundarySpec;
import org.llrp.ltk.generated.parameters.ROReportSpec;
import org.llrp.ltk.generated.parameters.ROSpec;
import org.llrp.ltk.generated.parameters.ROSpecStartTrigger;
import org.llrp.ltk.generated.parameters.ROSpecStopTrigger;
import org.llrp.ltk.generated.parameters.TagReportContentSelector;
import org.llrp.ltk.generated.parameters.TagReportData;
import org.llrp.ltk.types.Bit;
import org.llrp.ltk.types.LLRPMessage;
import org.llrp.ltk.types.UnsignedByte;
import org.llrp.ltk.types.UnsignedInteger;
import org.llrp.ltk.types.UnsignedShort;
import org.llrp.ltk.types.UnsignedShortArray;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static com.garrobex.serialdevicemanager.devicemanager.SdmHandler.gLogger;

/**
 * The SDM's LLRP (network RFID) readers, by IPv4 address on the LLRP port. A connected reader
 * runs a continuous inventory (ROSpec 1) and its tags are posted as scans of the reader: those of
 * a plain reader when a tag comes into view of an antenna (the location list) with a peak RSSI at
 * or above the reader's threshold; those of an Octane reader (xArray, xSpan) in Direction mode
 * through the direction engine, as its entry, update and exit reports. States and scans go to the
 * DeviceHandler as BluetoothService's messages 113 and 12; states also go out as the local
 * broadcast llrp_reader_state_event. The search walks a subnet from a start address and reports
 * llrp_scan_progress_event and llrp_scan_finished_event. The add-reader dialog's last entries and
 * each reader's types are kept in the default preferences.
 */
public class SioLLRP implements DirectionEngine.Listener {
    /**
     * The TCP port used both by the search probe and by every reader connection.
     */
    public static final int LLRP_PORT = 5084;
    /**
     * Prefix of a per-reader int key: the reader's address is appended, as onTags and
     * ThresholdLlrpRSSI both do.
     */
    public static final String PREF_RSSI_THRESHOLD = "llrp_rssi_threshold_";
    private static final SioLLRP instance = new SioLLRP();

    /**
     * Filled by loadLlrpPreferences and written back by saveLlrpPreferences; empty until loaded.
     */
    public String lastLllrpAlias = "";
    public String lastLllrpAddress = "";
    public String lastLllrpType = LLRP_TYPE.LLRP.name();
    public String lastOctaneType = LLRP_OCTANE_TYPE.Direction.name();
    /**
     * The name of each LLRP_TYPE and LLRP_OCTANE_TYPE constant, added once by the constructor in
     * declaration order.
     */
    public final List<String> listLlrpType = new ArrayList<>();
    public final List<String> listOctaneType = new ArrayList<>();
    /**
     * Created on the first connect of a Direction reader and shared by every such reader
     * afterwards; it stays null until then, which is why clearDirectionLit checks it.
     */
    public DirectionEngine directionEngine;

    private Context mContext;
    /**
     * Runs mExitCheck on the main thread rather than on a reader's socket thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * One reader thread per address. It is concurrent because reader threads remove themselves
     * while other threads add and remove entries.
     */
    private final Map<String, LlrpReader> mReaders = new ConcurrentHashMap<>();
    // "address EPC" -> antenna the tag was last posted from (plain readers)
    private final Map<String, Integer> mLocations = new ConcurrentHashMap<>();
    /**
     * The running search thread. Setting it to null or to another thread makes the running loop
     * stop before its next address.
     */
    private volatile Thread mSearch;
    /**
     * True while mExitCheck is scheduled; onTags schedules it only when this is false, so each
     * read does not queue a new check.
     */
    private volatile boolean bExitCheck;

    private SioLLRP() {
        for (LLRP_TYPE type : LLRP_TYPE.values()) listLlrpType.add(type.name());
        for (LLRP_OCTANE_TYPE type : LLRP_OCTANE_TYPE.values()) listOctaneType.add(type.name());
    }

    public static SioLLRP getInstance() {
        return instance;
    }

    /**
     * prefs() and broadcast() use this context, so it must be set before preferences are loaded, a
     * reader is connected or a search is started.
     */
    public void setContext(Context context) {
        mContext = context.getApplicationContext();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    // --- the add-reader dialog's entries and the readers' types ---

    public void loadLlrpPreferences() {
        SharedPreferences sp = prefs();
        // The defaults are an empty alias and address, a plain LLRP reader, and Direction mode.
        lastLllrpAlias = sp.getString("llrp_alias", "");
        lastLllrpAddress = sp.getString("llrp_address", "");
        lastLllrpType = sp.getString("llrp_type", LLRP_TYPE.LLRP.name());
        lastOctaneType = sp.getString("llrp_octane_type", LLRP_OCTANE_TYPE.Direction.name());
    }

    // the last entries; their types become those of the reader at the last address
    public void saveLlrpPreferences() {
        prefs().edit().putString("llrp_alias", lastLllrpAlias).putString("llrp_address", lastLllrpAddress)
                .putString("llrp_type", lastLllrpType).putString("llrp_octane_type", lastOctaneType).apply();
        // Also writes the types under the last address's own keys, so a later connectLLRP of that
        // address reads them.
        saveParams(lastLllrpAddress, lastLllrpType, lastOctaneType);
    }

    private void saveParams(String address, String type, String octaneType) {
        prefs().edit().putString("llrp_type_" + address, type).putString("llrp_octane_type_" + address, octaneType).apply();
    }

    // the types saved for the reader at this address; null for an address with none
    public LlrpParams addrToLlrpParams(String address) {
        SharedPreferences sp = prefs();
        // Only the first key is tested because saveParams writes both keys together.
        if (!sp.contains("llrp_type_" + address)) {
            return null;
        }
        // A stored name that matches no constant falls back to LLRP or Direction through the two
        // converters below.
        return new LlrpParams(address, textToLlrpType(sp.getString("llrp_type_" + address, null)),
                textToOctaneType(sp.getString("llrp_octane_type_" + address, null)));
    }

    public LLRP_TYPE textToLlrpType(String text) {
        for (LLRP_TYPE type : LLRP_TYPE.values()) {
            if (type.name().equals(text)) return type;
        }
        // Text that matches no constant, null included, gives the plain LLRP type.
        return LLRP_TYPE.LLRP;
    }

    public LLRP_OCTANE_TYPE textToOctaneType(String text) {
        for (LLRP_OCTANE_TYPE type : LLRP_OCTANE_TYPE.values()) {
            if (type.name().equals(text)) return type;
        }
        return LLRP_OCTANE_TYPE.Direction;
    }

    // --- search ---

    public boolean isSearchingReader() {
        // A stopped search reads as not searching at once, even while its thread finishes the
        // probe in progress.
        return mSearch != null;
    }

    /**
     * Tries the addresses from startAddress up to .254 of its subnet, one at a time; the first
     * that answers as an LLRP reader is found (state 0) and gets the types of params. State 1:
     * none found, or the start address is not an IPv4 address.
     */
    public void startSearchReader(final String startAddress, final LlrpParams params) {
        gLogger.putt("SioLLRP.startSearchReader from %s\n", startAddress);
        // Any running search is stopped first; once mSearch holds the new thread, the old thread
        // ends without reporting.
        stopSearchReader();
        if (!UtilsSDM.validateIP(startAddress)) {
            // A bad start address is reported as state 1 at once, and no thread is started.
            searchFinished(startAddress, 1);
            return;
        }
        final String subnet = startAddress.substring(0, startAddress.lastIndexOf('.') + 1);
        final int first = Integer.parseInt(startAddress.substring(subnet.length()));
        mSearch = new Thread(() -> {
            String found = null;
            // The walk stops at .254: a start of .10 gives max 245 and probes .10 to .254, while a
            // start of .255 probes nothing and reports state 1.
            int max = 255 - first;
            // The loop ends at the first reader found, after the last address, or when this thread
            // is no longer mSearch.
            for (int i = 0; i < max && found == null && mSearch == Thread.currentThread(); i++) {
                String address = subnet + (first + i);
                // Progress counts from 1 to max before each probe, so it advances even for
                // addresses that time out.
                broadcast(new Intent("llrp_scan_progress_event").putExtra("current", i + 1).putExtra("max", max));
                if (isLlrpReader(address)) {
                    found = address;
                    // The types are stored under the found address, so connecting to it later uses
                    // them.
                    saveParams(address, params.llrpType.name(), params.octaneLlrpType.name());
                }
            }
            // A result is reported unless a newer search has taken mSearch; stopSearchReader
            // leaves null, so a stopped search still reports what it found, or state 1 if it found
            // nothing.
            if (mSearch == Thread.currentThread() || mSearch == null) {
                mSearch = null;
                searchFinished(found != null ? found : startAddress, found != null ? 0 : 1);
            }
        }, "LLRP search");
        mSearch.start();
    }

    public void stopSearchReader() {
        // Only clears the field; the thread stops after the probe in progress, which can take up
        // to the 300 ms connect timeout plus the 2 s read timeout.
        mSearch = null;
    }

    private void searchFinished(String address, int state) {
        gLogger.putt("SioLLRP.searchFinished %s state=%d\n", address, state);
        broadcast(new Intent("llrp_scan_finished_event").putExtra("address", address).putExtra("state", state));
    }

    private boolean isLlrpReader(String address) {
        try (Socket socket = new Socket()) {
            // The short connect timeout keeps the walk over absent hosts quick; the read timeout
            // bounds the wait for the reader's first message.
            socket.connect(new InetSocketAddress(address, LLRP_PORT), 300);
            socket.setSoTimeout(2000);
            // Any failure counts as no reader, whether a timeout, a refused connection, or a first
            // message that is not a successful connection attempt. The socket is closed either
            // way.
            return connectionAccepted(readMessage(new DataInputStream(socket.getInputStream())));
        } catch (Exception e) {
            return false;
        }
    }

    // a reader takes a client on with a READER_EVENT_NOTIFICATION: connection attempt Success
    private static boolean connectionAccepted(LLRPMessage msg) {
        if (!(msg instanceof READER_EVENT_NOTIFICATION)) return false;
        ConnectionAttemptEvent event = ((READER_EVENT_NOTIFICATION) msg).getReaderEventNotificationData().getConnectionAttemptEvent();
        // A notification without a connection attempt event is not an acceptance.
        return event != null && event.getStatus().intValue() == ConnectionAttemptStatusType.Success;
    }

    private static LLRPMessage readMessage(DataInputStream in) throws Exception {
        // The LLRP header is 10 bytes; bytes 2 to 5 hold the message's total length, header
        // included, as a big-endian int.
        byte[] header = new byte[10];
        in.readFully(header);
        // The header is copied into a buffer of the full length: a length field of 42 leaves 32
        // bytes to read. A length below 10 makes the copy or the read throw, and callers treat
        // that as a failed connection.
        byte[] msg = Arrays.copyOf(header, ByteBuffer.wrap(header, 2, 4).getInt());
        in.readFully(msg, 10, msg.length - 10);
        return LLRPMessageFactory.createLLRPMessage(msg);
    }

    // --- readers ---

    public void connectLLRP(String address) {
        gLogger.putt("SioLLRP.connectLLRP [%s]\n", address);
        // An invalid address is reported as state 1, and no thread is started.
        if (!UtilsSDM.validateIP(address)) {
            readerState(address, 1);
            return;
        }
        // An address that is already connected or connecting is left alone, so a repeated call
        // starts no second thread.
        if (mReaders.containsKey(address)) {
            return;
        }
        LlrpParams params = addrToLlrpParams(address);
        // Direction handling is used only when the saved type is not plain LLRP and the saved
        // Octane type is Direction; an address with no saved types is a plain reader.
        LlrpReader reader = new LlrpReader(address, params != null && params.llrpType != LLRP_TYPE.LLRP
                && params.octaneLlrpType == LLRP_OCTANE_TYPE.Direction);
        if (reader.bDirection && directionEngine == null) {
            // The engine reports back to this object through onDirectionReport.
            directionEngine = new DirectionEngine(mContext, this);
        }
        // The entry is put before start() so that the thread's final remove(address, this) finds
        // it.
        mReaders.put(address, reader);
        reader.start();
    }

    public void disconnectLLRP(String address) {
        gLogger.putt("SioLLRP.disconnectLLRP [%s]\n", address);
        // Removing the entry first lets a new connect to the same address start at once.
        LlrpReader reader = mReaders.remove(address);
        if (reader != null) {
            // bClosing is set before close() breaks the thread's blocking read, so run reports
            // state 0 instead of lost or failed.
            reader.bClosing = true;
            reader.close();
        }
    }

    // the plain readers' tags post again when next read
    public void clearLocationList() {
        mLocations.clear();
    }

    // the direction engine forgets its tags
    public void clearDirectionLit() {
        if (directionEngine != null) {
            directionEngine.clear();
        }
    }

    // state: 1 failed, 2 connecting, 3 connected, 4 lost, 0 disconnected
    private void readerState(String address, int state) {
        gLogger.putt("SioLLRP.readerState [%s] %d\n", address, state);
        // Each state goes both to the local broadcast and to the device handler, which gets the
        // state as arg1.
        broadcast(new Intent("llrp_reader_state_event").putExtra("address", address).putExtra("state", state));
        toClients(113, address, state, null);
    }

    private void postScan(String address, String scan) {
        // The scan's length goes as arg1 and its text goes in the bundle under "string".
        toClients(12, address, scan.length(), scan);
    }

    private void toClients(int what, String address, int arg1, String text) {
        DeviceHandler dh = SdmSingleton.getInstance().getDeviceHandler();
        // With no device handler yet, the message is dropped.
        if (dh != null) {
            Bundle b = new Bundle();
            b.putString("address", address);
            b.putString("string", text);
            // arg2 is always -1, and Message.obtain takes the message from Android's pool.
            Message msg = Message.obtain(null, what, arg1, -1);
            msg.setData(b);
            dh.BtCmdProcData(msg);
        }
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @Override
    public void onDirectionReport(String address, DirectionReport report) {
        gLogger.putt("SioLLRP [%s] %s", address, report.toString());
        // A scan is the EPC in hex, the report type, the first seen sector and the last read
        // sector, separated by commas.
        postScan(address, report.getEpc().toHexString() + "," + report.getReportType() + ","
                + report.getFirstSeenSector() + "," + report.getLastReadSector());
    }

    // EXIT reports, every 500 ms while the engine tracks tags
    private final Runnable mExitCheck = new Runnable() {
        @Override
        public void run() {
            // The check keeps rescheduling while checkExits returns a positive count. It uses the
            // same clock as onTags' tagRead calls, milliseconds times 1000.
            bExitCheck = directionEngine.checkExits(System.currentTimeMillis() * 1000) > 0;
            // Once no exits are pending, bExitCheck drops to false and the next Direction read
            // starts the timer again.
            if (bExitCheck) {
                mMainHandler.postDelayed(this, 500);
            }
        }
    };

    private void onTags(LlrpReader reader, RO_ACCESS_REPORT report) throws Exception {
        // The threshold is read for each report, so a value saved in ThresholdLlrpRSSI takes
        // effect on the next report. The default, -128, is the lowest peak RSSI a signed byte can
        // hold, so by default no read is filtered out.
        int threshold = prefs().getInt(PREF_RSSI_THRESHOLD + reader.address, -128);
        for (TagReportData tag : report.getTagReportDataList()) {
            // EPC-96 tags arrive as EPC_96 and others as EPCData; both are uppercased so map keys
            // and scans agree whatever the reader's case.
            String epc = tag.getEPCParameter() instanceof EPC_96 ? ((EPC_96) tag.getEPCParameter()).getEPC().toString()
                    : ((EPCData) tag.getEPCParameter()).getEPC().toString();
            epc = epc.toUpperCase();
            // A report without an antenna ID counts as antenna 0.
            int antenna = tag.getAntennaID() != null ? tag.getAntennaID().getAntennaID().intValue() : 0;
            if (reader.bDirection) {
                // Direction reads go to the shared engine keyed by reader address; its reports
                // come back through onDirectionReport.
                directionEngine.tagRead(reader.address, epc, (short) antenna, System.currentTimeMillis() * 1000);
                if (!bExitCheck) {
                    bExitCheck = true;
                    mMainHandler.postDelayed(mExitCheck, 500);
                }
            } else if ((tag.getPeakRSSI() == null || tag.getPeakRSSI().getPeakRSSI().intValue() >= threshold)
                    && !Integer.valueOf(antenna).equals(mLocations.put(reader.address + " " + epc, antenna))) {
                // Reached when the peak RSSI is missing or at least the threshold, and the tag's
                // antenna has changed. put returns the antenna stored before: a first read at
                // antenna 1 posts (null before), a repeat at 1 does not, and a read at 2 posts
                // again. A read below the threshold skips the put and keeps the stored antenna.
                postScan(reader.address, epc);
            }
        }
    }

    private static ADD_ROSPEC addRoSpec() {
        ROSpecStartTrigger start = new ROSpecStartTrigger();
        // The ROSpec starts as soon as it is enabled.
        start.setROSpecStartTriggerType(new ROSpecStartTriggerType(ROSpecStartTriggerType.Immediate));
        ROSpecStopTrigger stop = new ROSpecStopTrigger();
        // A Null stop trigger with duration 0 means the ROSpec never stops on its own.
        stop.setROSpecStopTriggerType(new ROSpecStopTriggerType(ROSpecStopTriggerType.Null));
        stop.setDurationTriggerValue(new UnsignedInteger(0));
        ROBoundarySpec boundary = new ROBoundarySpec();
        boundary.setROSpecStartTrigger(start);
        boundary.setROSpecStopTrigger(stop);

        // all antennas, until the ROSpec stops
        AISpec ai = new AISpec();
        UnsignedShortArray antennas = new UnsignedShortArray();
        antennas.add(new UnsignedShort(0));
        ai.setAntennaIDs(antennas);
        AISpecStopTrigger aiStop = new AISpecStopTrigger();
        // The AISpec has no stop condition of its own, so the inventory runs as long as the ROSpec
        // does.
        aiStop.setAISpecStopTriggerType(new AISpecStopTriggerType(AISpecStopTriggerType.Null));
        aiStop.setDurationTrigger(new UnsignedInteger(0));
        ai.setAISpecStopTrigger(aiStop);
        InventoryParameterSpec inventory = new InventoryParameterSpec();
        // There is a single Gen2 inventory spec, ID 1, with default settings.
        inventory.setInventoryParameterSpecID(new UnsignedShort(1));
        inventory.setProtocolID(new AirProtocols(AirProtocols.EPCGlobalClass1Gen2));
        ai.addToInventoryParameterSpecList(inventory);

        // each tag reported when read, with its antenna and peak RSSI
        TagReportContentSelector content = new TagReportContentSelector();
        content.setEnableROSpecID(new Bit(0));
        content.setEnableSpecIndex(new Bit(0));
        content.setEnableInventoryParameterSpecID(new Bit(0));
        content.setEnableAntennaID(new Bit(1));
        content.setEnableChannelIndex(new Bit(0));
        content.setEnablePeakRSSI(new Bit(1));
        content.setEnableFirstSeenTimestamp(new Bit(0));
        content.setEnableLastSeenTimestamp(new Bit(0));
        content.setEnableTagSeenCount(new Bit(0));
        content.setEnableAccessSpecID(new Bit(0));
        ROReportSpec reportSpec = new ROReportSpec();
        reportSpec.setROReportTrigger(new ROReportTriggerType(ROReportTriggerType.Upon_N_Tags_Or_End_Of_ROSpec));
        reportSpec.setN(new UnsignedShort(1));
        reportSpec.setTagReportContentSelector(content);

        ROSpec spec = new ROSpec();
        // The ROSpec is added disabled as ID 1; run enables the same ID right after adding it, and
        // the immediate start trigger then starts it.
        spec.setROSpecID(new UnsignedInteger(1));
        spec.setPriority(new UnsignedByte(0));
        spec.setCurrentState(new ROSpecState(ROSpecState.Disabled));
        spec.setROBoundarySpec(boundary);
        spec.addToSpecParameterList(ai);
        spec.setROReportSpec(reportSpec);
        ADD_ROSPEC add = new ADD_ROSPEC();
        add.setROSpec(spec);
        return add;
    }

    /**
     * One thread per connection. It owns its socket, reports state 2 and then 3, 4, 1 or 0, and
     * ends when a read fails or close() breaks it.
     */
    private class LlrpReader extends Thread {
        final String address;
        final boolean bDirection;
        /**
         * The socket is created with the thread, so disconnectLLRP can close it even before the
         * connect finishes.
         */
        private final Socket socket = new Socket();
        /**
         * Set only by disconnectLLRP; it tells a requested end apart from a lost or failed link.
         */
        private volatile boolean bClosing;

        LlrpReader(String address, boolean bDirection) {
            super("LLRP " + address);
            this.address = address;
            this.bDirection = bDirection;
        }

        @Override
        public void run() {
            // Stays 1 (failed) until the ROSpec messages are written, then becomes 3, which
            // decides between lost and failed at the end.
            int state = 1;
            readerState(address, 2);
            try {
                // There is a 3 s connect timeout but no read timeout, so the loop below blocks
                // until data arrives, close() is called or the link drops.
                socket.connect(new InetSocketAddress(address, LLRP_PORT), 3000);
                DataInputStream in = new DataInputStream(socket.getInputStream());
                if (!connectionAccepted(readMessage(in))) {
                    throw new IOException("the reader refused the connection");
                }
                // a clean ROSpec 1, enabled: it starts at once
                OutputStream out = socket.getOutputStream();
                DELETE_ROSPEC delete = new DELETE_ROSPEC();
                // ROSpec ID 0 addresses every ROSpec on the reader, so anything left from before
                // is removed ahead of adding ROSpec 1.
                delete.setROSpecID(new UnsignedInteger(0));
                ENABLE_ROSPEC enable = new ENABLE_ROSPEC();
                enable.setROSpecID(new UnsignedInteger(1));
                // The three messages are sent back to back without waiting; their replies arrive
                // later in the loop and are only logged by name.
                out.write(delete.encodeBinary());
                out.write(addRoSpec().encodeBinary());
                out.write(enable.encodeBinary());
                out.flush();
                readerState(address, state = 3);
                // Only an exception leaves this loop: a socket error, the end of the stream, or a
                // failure inside onTags.
                while (true) {
                    LLRPMessage msg = readMessage(in);
                    if (msg instanceof RO_ACCESS_REPORT) {
                        onTags(this, (RO_ACCESS_REPORT) msg);
                    } else {
                        gLogger.putt("SioLLRP [%s] %s\n", address, msg.getName());
                    }
                }
            } catch (Exception e) {
                gLogger.putt("SioLLRP [%s] connection ended: %s\n", address, e.toString());
            }
            // close() runs here as well, so a lost or failed link also frees the socket.
            close();
            // Only this thread's own entry is removed, so a newer reader for the same address is
            // kept.
            mReaders.remove(address, this);
            // bClosing gives 0; otherwise the state is 4 if the ROSpec setup completed, or 1 if it
            // did not.
            readerState(address, bClosing ? 0 : state == 3 ? 4 : 1);
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // A failure to close is only logged.
                gLogger.putt("SioLLRP [%s] close: %s\n", address, e.getMessage());
            }
        }
    }
}
