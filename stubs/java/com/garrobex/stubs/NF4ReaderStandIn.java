package com.garrobex.stubs;

import com.garrobex.scanners.ScannerCallbacks;
import com.garrobex.scanners.ScannerHandler;

import org.apache.http.util.ByteArrayBuffer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

/**
 * Stand-in for the idChamp NF4 reader (an Elatec TWN4 speaking the ASCII Simple Protocol) on its
 * serial link. It sits where the link is, behind the driver's ScannerCallbacks: each frame the
 * driver writes (message 103) is kept in frames and answered with the next reply the test queued,
 * handed to the ScannerHandler as the reader's bytes (reply + CR LF), one reply at a time; a frame
 * with no reply left gets no answer. Every other message goes on to the app's callbacks. In the app
 * it stands in BluetoothService's callbacks, and the handler is the one the service built for the
 * address the driver writes from. It computes nothing for the app: the replies come from the test.
 */
public class NF4ReaderStandIn implements ScannerCallbacks {
    public final List<String> frames = new ArrayList<>();
    private final ArrayDeque<String> replies = new ArrayDeque<>();
    private final ArrayDeque<String> answers = new ArrayDeque<>();
    private final ScannerCallbacks app;
    private Function<String, ScannerHandler> handlers;
    private boolean answering = false;

    public NF4ReaderStandIn(ScannerCallbacks app) {
        this.app = app;
    }

    public void connect(ScannerHandler handler) {
        connect(addr -> handler);
    }

    /** the handler of each address, as BluetoothService.getScanner gives it */
    public void connect(Function<String, ScannerHandler> handlers) {
        this.handlers = handlers;
    }

    /** the reader's next replies, one per frame it gets */
    public void reply(String... hex) {
        replies.addAll(Arrays.asList(hex));
    }

    @Override
    public void SendMessage(String addr, int msg, int arg1, Object obj) {
        if (msg != 103) {
            app.SendMessage(addr, msg, arg1, obj);
            return;
        }
        frames.add(new String((byte[]) obj).trim());
        if (!replies.isEmpty())
            answers.add(replies.poll());
        // a reply goes out once the driver is done with the previous one, as on a serial link
        if (answering)
            return;
        answering = true;
        while (!answers.isEmpty()) {
            byte[] bytes = (answers.poll() + "\r\n").getBytes();
            ByteArrayBuffer buffer = new ByteArrayBuffer(bytes.length);
            buffer.append(bytes, 0, bytes.length);
            ScannerHandler sh = handlers.apply(addr);
            sh.attach(buffer);
            while (sh.parse()) {
            }
        }
        answering = false;
    }

    @Override
    public void MgapPushVariable(String addr, String name, String value) {
        app.MgapPushVariable(addr, name, value);
    }
}
