package com.garrobex.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a DEX/UCS vending machine behind its DEX BlueSnap, played on an SPP link stand-in:
 * the test gives its session as steps, each a trigger and a reply; once what the app has sent since
 * the last reply contains the step's trigger, the step's reply goes back. poll() takes one look
 * (the test calls it while it waits). It computes nothing for the app: frames and their CRCs come
 * from the test.
 */
public class DexMachineStandIn {
    private final SppScannerStandIn link;
    private final List<byte[][]> steps = new ArrayList<>();
    private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
    private int step = 0;

    public DexMachineStandIn(SppScannerStandIn link) {
        this.link = link;
    }

    public DexMachineStandIn on(byte[] trigger, byte[] reply) {
        steps.add(new byte[][]{trigger, reply});
        return this;
    }

    public void poll() {
        try {
            sent.write(link.received());
            if (step < steps.size() && contains(sent.toByteArray(), steps.get(step)[0])) {
                sent.reset();
                link.send(steps.get(step++)[1]);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static boolean contains(byte[] data, byte[] part) {
        for (int i = 0; i + part.length <= data.length; i++) {
            int j = 0;
            while (j < part.length && data[i + j] == part[j]) {
                j++;
            }
            if (j == part.length) {
                return true;
            }
        }
        return false;
    }
}
