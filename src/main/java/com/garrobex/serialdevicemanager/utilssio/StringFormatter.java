/*
 * Converts strings between character forms: the hex digits of each character code, UTF-8 bytes
 * reread as ISO-8859-1 and back, ASCII-only text, and hex pairs decoded back into characters. Each
 * method is static and works alone, with no shared state.
 */
package com.garrobex.serialdevicemanager.utilssio;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

public class StringFormatter {
   public static String ASCIIToHex(String ASCII) {
       char[] chars = ASCII.toCharArray();
       StringBuilder hex = new StringBuilder();
       for (char ch : chars) {
           // Digits are not zero-padded, so codes below 0x10 give one digit; for example "A\n"
           // becomes "41" plus "A", giving "41A".
           hex.append(Integer.toHexString((int) ch).toUpperCase());
       }

       return hex.toString();
   }

    public static String convertStringToUTF8(String in){
        String s2 = null;

        try {
            // Each UTF-8 byte becomes one character, so "é" (bytes C3 A9) turns into the two
            // characters "Ã©"; the method returns null if a charset is unsupported.
            s2 = new String(in.getBytes("UTF-8"), "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
        return s2;
    }

    public static String convertUTF8ToString(String in){
        String s2 = null;
        try {
            // Reverses the method above: each character must be a single ISO-8859-1 byte, and
            // those bytes are then decoded as UTF-8.
            s2 = new String(in.getBytes("ISO-8859-1"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
        return s2;
    }

    public static  String convertUnicodeToUTF8(String in){
        String s2 = null;
        try {
            in = in.replaceAll("\\u00a0", " ").replaceAll("\\u2019", "'");
             // Any other non-ASCII character is encoded as '?' by US-ASCII, which is why
             // non-breaking spaces and right quotes are replaced first.
             s2 = new String(in.getBytes("US-ASCII"), StandardCharsets.UTF_8);
        } catch (UnsupportedEncodingException e) {

        }
        return s2;
    }

    public static String hexToAscii(String s) {
        String ascii = new String("");
        // Null input, empty input or a single character gives "".
        if (s != null && s.length() > 1) {
            byte b[] = s.getBytes();
            int n = 0;

            // skip a leading 0x7F byte
            if ((short) b[0] == 127) {
                n = 1;
            }


            // Reads two characters at a time, so an odd trailing character is ignored.
            for (int i = n; i < b.length - 1; i += 2) {
                // grab the hex in pairs
                String output = s.substring(i, (i + 2));
                // convert hex to decimal
                int decimal = 0;
                try {
                    // A pair that is not valid hex leaves decimal at 0.
                    decimal = Integer.decode("0x" + output);
                } catch (NumberFormatException nfe) {
                }


                // Zero pairs are skipped until output starts, and a later zero ends decoding; for
                // example "004100" yields "A".
                if (decimal != 0)
                    // convert the decimal to character
                    ascii += String.format("%c", decimal);
                else if (ascii.length() > 0)
                    break;
            }
        }
        return ascii;
    }
}
