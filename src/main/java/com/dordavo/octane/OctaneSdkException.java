package com.dordavo.octane;

/**
 * Thrown when reader data cannot be converted (TagData's hex conversions).
 */
public class OctaneSdkException extends Exception {
    /**
     * Holds only a message; no cause is attached.
     */
    public OctaneSdkException(String message) {
        super(message);
    }
}
