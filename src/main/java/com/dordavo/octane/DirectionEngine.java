package com.dordavo.octane;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Turns the tag reads of Octane readers into direction reports: ENTRY when a tag is first read,
 * UPDATE when it is read on another sector (antenna) than last time, EXIT once it has not been
 * read for the exit time (preference PREF_EXIT_TIME, seconds). Each report goes to the listener
 * with the address of the reader that read the tag. Times are in microseconds.
 */
public class DirectionEngine {
    public static final String PREF_EXIT_TIME = "octane_direction_exit_time";

    public interface Listener {
        void onDirectionReport(String address, DirectionReport report);
    }

    private final SharedPreferences prefs;
    private final Listener listener;
    // tracked tags by EPC, and the reader that read each last
    private final Map<String, DirectionReport> tags = new HashMap<>();
    private final Map<String, String> readers = new HashMap<>();
    private long exitTime;

    public DirectionEngine(Context context, Listener listener) {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.listener = listener;
        updatePreferences();
    }

    public void updatePreferences() {
        // The preference is in seconds, 3 by default, while times are in microseconds, so 3
        // becomes 3,000,000.
        exitTime = prefs.getInt(PREF_EXIT_TIME, 3) * 1000000L;
    }

    public synchronized void tagRead(String address, String epc, short sector, long time) throws OctaneSdkException {
        DirectionReport report = tags.get(epc);
        // Stored on every read, even one that is not reported, so EXIT goes to the reader that
        // read the tag last.
        readers.put(epc, address);
        if (report == null) {
            report = new DirectionReport();
            // If parseHex throws, nothing is put in tags and nothing is reported.
            report.setEpc(TagData.parseHex(epc));
            report.setFirstSeenTime(new DordavoTimestamp(time));
            report.setFirstSeenSector(sector);
            report.setReportType(DirectionReportType.ENTRY_REPORT);
            tags.put(epc, report);
        } else if (report.getLastReadSector() != sector) {
            report.setReportType(DirectionReportType.UPDATE_REPORT);
        } else {
            // Same sector: only the time moves on, which keeps the tag from exiting, and no report
            // is sent.
            report.setLastReadTime(new DordavoTimestamp(time));
            return;
        }
        report.setLastReadTime(new DordavoTimestamp(time));
        report.setLastReadSector(sector);
        listener.onDirectionReport(address, report);
    }

    /**
     * Reports EXIT for the tags not read for the exit time and stops tracking them; returns how
     * many tags are still tracked.
     */
    public synchronized int checkExits(long time) {
        Iterator<Map.Entry<String, DirectionReport>> it = tags.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, DirectionReport> tag = it.next();
            DirectionReport report = tag.getValue();
            // Strictly more than the exit time: with 3,000,000 and a last read at 10,000,000, the
            // tag exits only at a time after 13,000,000.
            if (time - report.getLastReadTime().getValue() > exitTime) {
                // Removed through the iterator so the map can shrink while it is being walked.
                it.remove();
                report.setReportType(DirectionReportType.EXIT_REPORT);
                listener.onDirectionReport(readers.remove(tag.getKey()), report);
            }
        }
        return tags.size();
    }

    // forgets the tracked tags without reporting them
    public synchronized void clear() {
        tags.clear();
        readers.clear();
    }
}
