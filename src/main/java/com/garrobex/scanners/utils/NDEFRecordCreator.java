/*
 * Builds Android NFC NdefRecord objects from a raw byte payload, with NDEFMRecordType choosing the
 * record kind. createNDEFRecord is the only public entry point; it logs the requested kind and
 * hands off to a private helper or an Android NdefRecord factory. Text records are assembled by
 * hand as well-known RTD_TEXT records.
 */
package com.garrobex.scanners.utils;

import android.content.Context;
import android.nfc.NdefRecord;

import com.garrobex.scanners.ScannerHandler;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class NDEFRecordCreator {

    public enum NDEFMRecordType {
        External,
        ApplicationRecord,
        MimeRecord,
        TextRecord,
        UriRecord,
        EmptyRecord
    }

    /**
     * The domain is the calling app's package name and the type is fixed, so records from one app
     * differ only in payload.
     */
    private static NdefRecord createExternalRecord(Context host, byte[] array) {
        String hostName = host.getPackageName();
        return NdefRecord.createExternal(hostName, "externalType", array);
    }

    private static NdefRecord createApplicationRecord(byte[] array) {
        // The package name is decoded from the bytes with the platform default charset, as is the
        // URI string below.
        return NdefRecord.createApplicationRecord(new String(array));
    }

    private static NdefRecord createMimeRecord(byte[] array, String intentName) {
        return NdefRecord.createMime(intentName, array);
    }

    private static NdefRecord createURIRecord(byte[] array) {
        return NdefRecord.createUri(new String(array));
    }

    /**
     * intentName is used only by MimeRecord, as the MIME type, and context only by External.
     */
    public static NdefRecord createNDEFRecord(Context context, NDEFMRecordType recordType, byte[] array, String intentName) throws Exception {
        ScannerHandler.gLogger.putt("NDEFRecordCreator createNDEFRecord record type = %s\n", recordType);
        switch (recordType) {
            case External:
                ScannerHandler.gLogger.putt("NDEFRecordCreator createNDEFRecord External\n");
                return createExternalRecord(context, array);
            case ApplicationRecord:
                ScannerHandler.gLogger.putt("NDEFRecordCreator createNDEFRecord ApplicationRecord\n");
                return createApplicationRecord(array);
            case MimeRecord:
                ScannerHandler.gLogger.putt("NDEFRecordCreator createNDEFRecord MimeRecord\n");
                return createMimeRecord(array, intentName);
            case TextRecord:
                ScannerHandler.gLogger.putt("NDEFRecordCreator createNDEFRecord TextRecord\n");
                // The payload is decoded as UTF-8 and written back as UTF-8 under the language of
                // Locale.US.
                String str_rf = new String(array, StandardCharsets.UTF_8);
                return createTextRecord(str_rf, Locale.US, true);
            case UriRecord:
                ScannerHandler.gLogger.putt("NDEFRecordCreator createNDEFRecord UriRecord\n");
                return createURIRecord(array);
            case EmptyRecord:
                ScannerHandler.gLogger.putt("NDEFRecordCreator createNDEFRecord EmptyRecord\n");
                return new NdefRecord((short) 0, null, null, null);
            default:
                ScannerHandler.gLogger.putt("NDEFRecordCreator createNDEFRecord default\n");
                throw new Exception("Creating NDEF Records fails : Not supported NDEF type");
        }
    }

    private static NdefRecord createTextRecord(String text, Locale locale, boolean encodeInUtf8) {
        final byte[] langBytes = locale.getLanguage().getBytes(Charset.forName("US-ASCII"));
        final Charset utfEncoding = encodeInUtf8 ? Charset.forName("UTF-8") : Charset.forName("UTF-16");
        final byte[] textBytes = text.getBytes(utfEncoding);
        // Bit 7 of the status byte selects UTF-16 and the low bits hold the language code length;
        // with language en and UTF-8 the status is 2, so the text hi gives the 5-byte payload 02
        // 65 6E 68 69.
        final int utfBit = encodeInUtf8 ? 0 : (1 << 7);
        final char status = (char) (utfBit + langBytes.length);
        final byte[] data = new byte[1 + langBytes.length + textBytes.length];
        data[0] = (byte) status;
        System.arraycopy(langBytes, 0, data, 1, langBytes.length);
        System.arraycopy(textBytes, 0, data, 1 + langBytes.length, textBytes.length);
        final NdefRecord record = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], data);
        return record;
    }
}
