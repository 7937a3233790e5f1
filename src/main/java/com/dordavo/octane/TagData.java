package com.dordavo.octane;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Represents the EPC tag identifier. The underlying data for this class is a list of 16 bit values. When represented as a string this list is
 * converted to a string of 4 character hex strings separated by spaces. 
 */
public class TagData {

    /**
     * Each element is one 16-bit word; words built by parseHex are always between 0 and 0xFFFF.
     */
    private List<Integer> words = new ArrayList<Integer>();

    /**
     * Constructor that creates an empty TagData
     */
    public TagData() {
    }

    /**
     * Creates TagData from a hex string. Hex strings are made up of 4 character tokens representing 16 bit hex values separated by spaces.
     * For example: 1A2B 3C4D 5E6F
     *
     * @param hexString The hex string to convert.
     * @return The TagData resulting from the hexString.
     * @throws OctaneSdkException if the string is null or contains invalid characters
     */
    public static TagData parseHex(String hexString) throws OctaneSdkException {

        if (hexString == null) {
            throw new OctaneSdkException("Conversion failed. The hex string cannot be null.");
        }

        String hex = hexString;

        // Remove all dashes and/or whitespace
        hex = hex.replaceAll("[-\\s]", "");

        // Input that is empty or contains only separators yields an empty TagData rather than an
        // error.
        if (0 == hex.length()) {
            // Build empty object
            return new TagData();
        }

        // Check for invalid hex chars in the input string
        String test = hex.replaceAll("[0-9a-fA-F -]", "");
        if (0 != test.length()) {
            throw new OctaneSdkException("Conversion failed. Hex string contains invalid characters. (" + hex + ")");
        }

        // String length must be divisible by four
        // If not, pad the end with zeros
        while (hex.length() % 4 != 0) {
            hex += "0";
        }

        TagData tdata = new TagData();

        int pos = 0;
        while (pos < hex.length()) {
            String temp = hex.substring(pos, pos + 4);
            // Four hex digits are at most 0xFFFF, so this parse cannot overflow an int.
            int val = Integer.parseInt(temp, 16);
            tdata.words.add(val);
            pos += 4;
        }

        return tdata;
    }

    /**
     * Returns the value as a hex string without spaces.
     *
     * @return The hex string.
     */
    public String toHexString() {
        String str = this.toSpacedHexString();
        return str.replace(" ", "");
    }

    /**
     * Returns the value as a hex string separated by spaces. Each 16 bit value will be displayed as a 4 character field.
     *
     * @return The TagData as a hex string.
     */
    public String toSpacedHexString() {
        String returnStr = "";

        for (int temp : words) {
            // Values above 0xFFFF format to more than four digits, and only the low four are kept
            // below. For example, 0x12345 prints as "2345".
            String str = String.format("%04X", temp); // make 4 chars by zero pad
            // Only keep the 4 least significant hex digits.
            if (str.length() > 4) {
                str = str.substring(str.length()-4);
            }

            returnStr += str + " ";
        }

        // An empty word list gives "".
        returnStr = returnStr.trim(); // remove trailing space

        return returnStr;
    }

    /**
     * Returns the value as a hex string separated by spaces. Each 16 bit value will be displayed as a 4 character field.
     *
     * @return The TagData as a hex string.
     */
    @Override
    public String toString() {
        return this.toSpacedHexString();
    }

    /**
     * Convert the TagData to a long value. If the data is bigger than 32-bits (8 digits hex) then an exception will be thrown. However, if the
     * data array is smaller, it will be zero extended. If the array contains one word it will represent the low 16-bits. If the array contains
     * two words, the first word will represent the high 16-bits. If the array contains no words, zero will be returned.
     *
     * @return The array represented as an Long.
     * @throws OctaneSdkException if the data holds more than two words
     */
    public long toLong() throws OctaneSdkException {
        if (words.size() == 0) {
            return 0;
        } else if (words.size() == 1) {
            // A single word is returned as its unsigned 16-bit value, with the upper bits zero.
            return words.get(0);
        } else if (words.size() == 2) {
            // Words 0x1234 and 0x5678 give 0x12345678. The cast to long before the shift stops a
            // high word of 0x8000 or above from producing a negative int.
            return ((long) words.get(0) << 16) | words.get(1);
        } else {
            throw new OctaneSdkException("Conversion failed. Data array should only contain up to 32-bits of data.");
        }
    }
}
