package com.garrobex.stubs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.garrobex.serialdevicemanager.builtinreaders.BuiltInReader;

import java.util.ArrayDeque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the reader service of a handheld with built-in readers: it keeps the commands the
 * app broadcasts (commands) and answers as the reader would, a scan command with the next bytes the
 * test gave (scan), a settings command with the firmware and temperature the test gave (info). It
 * computes nothing for the app.
 */
public class BuiltInReaderStandIn extends BroadcastReceiver {
    public final List<Intent> commands = new CopyOnWriteArrayList<>();
    private final ArrayDeque<byte[]> scans = new ArrayDeque<>();
    private String firmware = "";
    private String temperature = "";

    public BuiltInReaderStandIn(Context context) {
        context.registerReceiver(this, new IntentFilter(BuiltInReader.ACTION_COMMAND), Context.RECEIVER_EXPORTED);
    }

    /** the bytes the reader reads at its next scan command */
    public void scan(byte[] data) {
        scans.add(data);
    }

    public void info(String firmware, String temperature) {
        this.firmware = firmware;
        this.temperature = temperature;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        commands.add(intent);
        Intent reply = new Intent(BuiltInReader.ACTION_REPLY).putExtra("type", intent.getIntExtra("type", 0));
        String command = intent.getStringExtra("command");
        if ("scan".equals(command) && !scans.isEmpty()) {
            context.sendBroadcast(reply.putExtra("data", scans.poll()));
        } else if ("settings".equals(command)) {
            context.sendBroadcast(reply.putExtra("firmware", firmware).putExtra("temperature", temperature));
        }
    }
}
