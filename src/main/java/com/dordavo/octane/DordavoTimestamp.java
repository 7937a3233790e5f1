package com.dordavo.octane;

/**
 * A time of a direction report, in microseconds since 1970.
 */
public class DordavoTimestamp {
    /**
     * Boxed, but only ever set from a long, so getValue never returns null.
     */
    private final Long value;

    public DordavoTimestamp(long microseconds) {
        this.value = microseconds;
    }

    public Long getValue() {
        return value;
    }
}
