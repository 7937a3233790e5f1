/*
 * Counts each distinct trimmed scan string that arrives in "scan_data_event" broadcasts and shows
 * it with its count. While the screen is resumed it registers the receiver and broadcasts a
 * request for scan events in mode 1; on pause it withdraws the request and unregisters. tags,
 * counts and rows are parallel lists kept at the same index, and a tap stores the tapped tag as
 * heartbeat_tag.
 */
package com.garrobex.serialdevicemanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialmagic.gears.MainBroadcastActivity;

import java.util.ArrayList;

/**
 * Live list of the tags (EPCs) the connected readers post, each with how often it was read. A tap
 * makes that tag the heartbeat tag (default pref "heartbeat_tag", which SettingsFragment shows on
 * return) and closes the screen with RESULT_OK.
 */
public class MonitorEPCActivity extends MainBroadcastActivity {

    /** Mode sent with "ability_to_receive_scan_event"; the tag filter screen's collect mode is 2. */
    static final int MONITOR_EPC_MODE = 1;

    /**
     * tags, counts and rows grow together, one entry per distinct tag in the order first seen, so
     * a row's list position indexes all three.
     */
    ArrayList<String> tags = new ArrayList<>();
    ArrayList<Integer> counts = new ArrayList<>();
    ArrayList<String> rows = new ArrayList<>();
    ArrayAdapter<String> adapter;

    private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String scanData = intent.getStringExtra("scan_data");
            // Null, empty or whitespace-only data is dropped and counts nothing.
            if (scanData == null || scanData.trim().length() == 0) return;
            scanData = scanData.trim();
            int index = tags.indexOf(scanData);
            if (index == -1) {
                tags.add(scanData);
                counts.add(1);
                // This placeholder gives rows the new index; it is filled in below the same way as
                // an existing row.
                rows.add("");
                index = tags.size() - 1;
            } else {
                counts.set(index, counts.get(index) + 1);
            }
            // On a second read of tag A, its count goes from 1 to 2 and the row becomes "A  (2)".
            rows.set(index, String.format("%s  (%d)", scanData, counts.get(index)));
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_simple_list_sdm);
        setTitle(R.string.monitor_epc_sdm);
        String heartbeatTag = PreferenceManager.getDefaultSharedPreferences(this).getString("heartbeat_tag", "");
        ((TextView) findViewById(R.id.tvListHint)).setText(getString(R.string.tap_to_set_heartbeat_tag_sdm, heartbeatTag));

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows);
        ListView listView = findViewById(R.id.lvDevices);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            SdmHandler.gLogger.putt("MonitorEPCActivity. heartbeat tag: %s\n", tags.get(position));
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("heartbeat_tag", tags.get(position)).apply();
            setResult(RESULT_OK);
            finish();
        });
        // Leaving without a tap, for example with back, returns RESULT_CANCELED.
        setResult(RESULT_CANCELED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered before the request goes out, so events are asked for only
        // while it listens; counts already in the lists survive a pause and resume.
        LocalBroadcastManager.getInstance(this).registerReceiver(scanReceiver, new IntentFilter("scan_data_event"));
        setScanEventEnabled(true);
    }

    @Override
    protected void onPause() {
        // This runs in the reverse order of onResume, so the request is withdrawn while the
        // receiver is still registered.
        setScanEventEnabled(false);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(scanReceiver);
        super.onPause();
    }

    /** Asks, like TableFiltersSettingsActivity, for scan data to be posted here as "scan_data_event". */
    void setScanEventEnabled(boolean enabled) {
        Intent intent = new Intent("ability_to_receive_scan_event");
        intent.putExtra("is_can_receive", enabled);
        intent.putExtra("mode", MONITOR_EPC_MODE);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
