package org.llrp.ltk.generated.custom.enumerations;

/**
 * Stand-in for the reader vendor's LTK custom enumeration of direction report types (shipped in
 * the vendor's Octane SDK jar, which no registry serves): only what DirectionReportType calls, a
 * code given to the constructor and read back by intValue(), as from LTK's other enumerations.
 */
public class DordavoDirectionReportType {
    private final int value;

    public DordavoDirectionReportType(int value) {
        this.value = value;
    }

    public int intValue() {
        return value;
    }
}
