/*
 * Plays an LLRP reader on a fixed local port. The accept thread starts one serve thread per
 * client, which greets it, decodes each length-framed message and answers the three ROSpec
 * requests. tag() writes reports to the socket that serve stored last, under the same class-wide
 * lock as the replies.
 */
package com.garrobex.stubs;

import org.llrp.ltk.generated.LLRPMessageFactory;
import org.llrp.ltk.generated.enumerations.ConnectionAttemptStatusType;
import org.llrp.ltk.generated.enumerations.StatusCode;
import org.llrp.ltk.generated.messages.ADD_ROSPEC;
import org.llrp.ltk.generated.messages.ADD_ROSPEC_RESPONSE;
import org.llrp.ltk.generated.messages.DELETE_ROSPEC;
import org.llrp.ltk.generated.messages.DELETE_ROSPEC_RESPONSE;
import org.llrp.ltk.generated.messages.ENABLE_ROSPEC;
import org.llrp.ltk.generated.messages.ENABLE_ROSPEC_RESPONSE;
import org.llrp.ltk.generated.messages.READER_EVENT_NOTIFICATION;
import org.llrp.ltk.generated.messages.RO_ACCESS_REPORT;
import org.llrp.ltk.generated.parameters.AntennaID;
import org.llrp.ltk.generated.parameters.ConnectionAttemptEvent;
import org.llrp.ltk.generated.parameters.EPC_96;
import org.llrp.ltk.generated.parameters.LLRPStatus;
import org.llrp.ltk.generated.parameters.PeakRSSI;
import org.llrp.ltk.generated.parameters.ReaderEventNotificationData;
import org.llrp.ltk.generated.parameters.TagReportData;
import org.llrp.ltk.generated.parameters.UTCTimestamp;
import org.llrp.ltk.types.Integer96_HEX;
import org.llrp.ltk.types.LLRPMessage;
import org.llrp.ltk.types.SignedByte;
import org.llrp.ltk.types.UTF8String_UTF_8;
import org.llrp.ltk.types.UnsignedLong_DATETIME;
import org.llrp.ltk.types.UnsignedShort;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for an LLRP network RFID reader on 127.0.0.1:5084 (the LLRP port), its messages
 * encoded and decoded by ltkjava. It takes each client on as a reader does (READER_EVENT_NOTIFICATION,
 * connection attempt Success), records the names of the messages it receives, answers DELETE_ROSPEC,
 * ADD_ROSPEC and ENABLE_ROSPEC with M_Success, and reports the tags a test gives it (tag()) to the
 * client that connected last, one RO_ACCESS_REPORT each (EPC-96, antenna, peak RSSI).
 */
public class LlrpReaderStandIn implements Closeable {
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final ServerSocket server = new ServerSocket();
    private volatile Socket client;

    public LlrpReaderStandIn() throws IOException {
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", 5084));
        new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket)).start();
                }
            } catch (IOException closed) {
                // close()
            }
        }, "LLRP reader stand-in").start();
    }

    private void serve(Socket socket) {
        try {
            ConnectionAttemptEvent attempt = new ConnectionAttemptEvent();
            attempt.setStatus(new ConnectionAttemptStatusType(ConnectionAttemptStatusType.Success));
            UTCTimestamp now = new UTCTimestamp();
            now.setMicroseconds(new UnsignedLong_DATETIME(System.currentTimeMillis() * 1000));
            ReaderEventNotificationData data = new ReaderEventNotificationData();
            data.setTimestamp(now);
            data.setConnectionAttemptEvent(attempt);
            READER_EVENT_NOTIFICATION hello = new READER_EVENT_NOTIFICATION();
            hello.setReaderEventNotificationData(data);
            send(socket, hello);
            client = socket;
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                byte[] header = new byte[10];
                in.readFully(header);
                byte[] bytes = Arrays.copyOf(header, ByteBuffer.wrap(header, 2, 4).getInt());
                in.readFully(bytes, 10, bytes.length - 10);
                LLRPMessage msg = LLRPMessageFactory.createLLRPMessage(bytes);
                received.add(msg.getName());
                LLRPMessage response = null;
                if (msg instanceof DELETE_ROSPEC) {
                    response = new DELETE_ROSPEC_RESPONSE();
                    ((DELETE_ROSPEC_RESPONSE) response).setLLRPStatus(success());
                } else if (msg instanceof ADD_ROSPEC) {
                    response = new ADD_ROSPEC_RESPONSE();
                    ((ADD_ROSPEC_RESPONSE) response).setLLRPStatus(success());
                } else if (msg instanceof ENABLE_ROSPEC) {
                    response = new ENABLE_ROSPEC_RESPONSE();
                    ((ENABLE_ROSPEC_RESPONSE) response).setLLRPStatus(success());
                }
                // Any other request, such as GET_READER_CAPABILITIES or CLOSE_CONNECTION, is
                // recorded and left unanswered, unlike an LLRP reader, which answers each request
                // with its response or an ERROR_MESSAGE. The three ROSpec answers are M_Success
                // whatever ROSpec ID they name.
                if (response != null) {
                    response.setMessageID(msg.getMessageID());
                    send(socket, response);
                }
            }
        } catch (Exception closed) {
            // the client went away
        }
    }

    private static LLRPStatus success() {
        LLRPStatus status = new LLRPStatus();
        status.setStatusCode(new StatusCode(StatusCode.M_Success));
        status.setErrorDescription(new UTF8String_UTF_8(""));
        return status;
    }

    private static synchronized void send(Socket socket, LLRPMessage msg) throws Exception {
        OutputStream out = socket.getOutputStream();
        out.write(msg.encodeBinary());
        out.flush();
    }

    /** Reports a tag (24 hex digits) read on the antenna with the peak RSSI (dBm). */
    public void tag(String epc, int antenna, int rssi) throws Exception {
        EPC_96 epc96 = new EPC_96();
        epc96.setEPC(new Integer96_HEX(epc, 16));
        AntennaID antennaID = new AntennaID();
        antennaID.setAntennaID(new UnsignedShort(antenna));
        PeakRSSI peak = new PeakRSSI();
        peak.setPeakRSSI(new SignedByte(rssi));
        TagReportData tag = new TagReportData();
        tag.setEPCParameter(epc96);
        tag.setAntennaID(antennaID);
        tag.setPeakRSSI(peak);
        RO_ACCESS_REPORT report = new RO_ACCESS_REPORT();
        report.addToTagReportDataList(tag);
        // The report goes out whether or not a ROSpec was added or enabled, unlike a reader, which
        // reports tags only while a ROSpec runs.
        send(client, report);
    }

    @Override
    public void close() throws IOException {
        server.close();
        if (client != null) {
            client.close();
        }
    }
}
