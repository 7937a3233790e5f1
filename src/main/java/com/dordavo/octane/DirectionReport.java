package com.dordavo.octane;

/**
 * Represents an entry on the RF Direction Report.
 * <p>
 * Each DirectionReport describes, for a single tag, when the tag was first
 * seen and last read, and the sectors it was first seen on and last read on.
 */
public class DirectionReport
{
    /**
     * These stay null until package code calls the setters, so callers of the getters must handle
     * null.
     */
    private TagData epc = null;
    private DordavoTimestamp firstSeenTime = null;
    private DordavoTimestamp lastReadTime = null;

    /**
     * A sector that is never set reads as 0, which cannot be told apart from a sector actually
     * reported as 0.
     */
    private short firstSeenSector = 0;
    private short lastReadSector = 0;
    private DirectionReportType reportType = null;
    private DirectionTagPopulationStatus tagPopulationStatus = null;

    /**
     * Only code in this package can create reports; they are filled in through the package-private
     * setters below.
     */
    DirectionReport() {
    }

    /**
     * Gets the EPC of the tag that the direction report references.
     *
     * @return The EPC tag identifier.
     */
    public TagData getEpc() {
        return this.epc;
    }

    /**
     * Sets the epc data for the report
     * @param value the EPC tag identifier
     */
    void setEpc(TagData value) {
        this.epc = value;
    }

    /**
     * Gets the timestamp of the initial sighting of the tag.
     *
     * @return Init Time
     */
    public DordavoTimestamp getFirstSeenTime() {
        return this.firstSeenTime;
    }

    /**
     * Sets the initial sighting of the tag
     * @param value the first seen time
     */
    void setFirstSeenTime(DordavoTimestamp value) {
        this.firstSeenTime = value;
    }

    /**
     * Gets the last known sector the tag was seen on.
     *
     * @return Sector ID
     */
    public short getLastReadSector() {
        return this.lastReadSector;
    }

    /**
     * Sets the lastReadSector property
     * @param value the last read sector
     */
    void setLastReadSector(short value) {
        this.lastReadSector = value;
    }

    /**
     * Gets the timestamp of the last sighting of the tag.
     *
     * @return Exit Time
     */
    public DordavoTimestamp getLastReadTime() {
        return this.lastReadTime;
    }

    /**
     * Sets the lastReadTime of the tag
     * @param value the last read time
     */
    void setLastReadTime(DordavoTimestamp value) {
        this.lastReadTime = value;
    }

    /**
     * Status/Type of report
     *
     * @return Report Type
     *
     */
    public DirectionReportType getReportType() {
        return this.reportType;
    }

    /**
     * Sets the DirectionReportType
     * @param value the report type
     */
    void setReportType(DirectionReportType value) {
        this.reportType = value;
    }

    /**
     * Returns the string describing this instance.
     *
     * @return A printable string.
     */

    public String toString() {
        // Uses the platform line separator, so the output differs between Windows and Unix hosts.
        String lineSeperator = System.getProperty("line.separator");
        StringBuilder sb;
        // 300 is only the starting capacity; the builder grows if the report is longer.
        sb = new StringBuilder(300);

        sb.append("DIRECTION REPORT:").append(lineSeperator);
        sb.append("--------------------------------------------------").append(lineSeperator);

        // Null fields print as "NULL" rather than throwing, so a partly filled report can still be
        // logged.
        String strTemp = (this.epc == null) ? "NULL" : this.epc.toString();
        sb.append("epc: ").append(strTemp).append(lineSeperator);

        strTemp = (this.firstSeenTime == null) ? "NULL" : this.firstSeenTime.getValue().toString();
        sb.append("firstSeenTime: ").append(strTemp).append(lineSeperator);

        strTemp = (this.lastReadTime == null) ? "NULL" : this.lastReadTime.getValue().toString();
        sb.append("lastReadTime: ").append(strTemp).append(lineSeperator);
        // Sectors are primitives, so they always print, showing 0 when unset.
        sb.append("firstSeenSector: ").append(this.firstSeenSector).append(lineSeperator);
        sb.append("lastReadSector: ").append(this.lastReadSector).append(lineSeperator);

        strTemp =(this.reportType == null) ? "NULL" : this.reportType.toString();
        sb.append("reportType: ").append(strTemp).append(lineSeperator);

        // The population status appears in this output even though the class has no public getter
        // for it.
        strTemp = (this.tagPopulationStatus == null) ? "NULL" :
                     this.tagPopulationStatus.toString();

        sb.append("tagPopulationStatus: ").append(strTemp).append(lineSeperator);

        return sb.toString();
    }

    /**
     * Gets the first sector the tag was seen on.
     *
     * @return FirstSeenSector
     */
    public short getFirstSeenSector() {
        return this.firstSeenSector;
    }

    /**
     * Sets the first sector the tag was seen on
     * @param value the first seen sector
     */
    void setFirstSeenSector(short value) {
        this.firstSeenSector = value;
    }

    /**
     * Sets the population status
     * @param value the tag population status
     */
    void setTagPopulationStatus(DirectionTagPopulationStatus value) {
        this.tagPopulationStatus = value;
    }


}
