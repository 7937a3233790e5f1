/*
 * Holds one GPS fix as public fields that start at zero or false until a parser sets them;
 * toString prints every field on one line except fixed.
 */
package com.garrobex.scanners.utils;

/**
 * NMEA 0183 GPS data.
 */
public class NMEA {
    /** One GPS fix as read from $GPGGA/$GPRMC sentences. */
    public static class GPSPosition {
        public float time = 0.0f;
        public float lat = 0.0f;
        public float lon = 0.0f;
        public boolean fixed = false;
        public int quality = 0;
        public float dir = 0.0f;
        public float altitude = 0.0f;
        public float velocity = 0.0f;

        @Override
        public String toString() {
            return String.format("POSITION: lat: %f, lon: %f, time: %f, Q: %d, dir: %f, alt: %f, vel: %f",
                    lat, lon, time, quality, dir, altitude, velocity);
        }
    }
}
