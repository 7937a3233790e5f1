package com.zallalio.barcode;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * A Util class to decode byte[] of data that contain barcode string and return the string. The
 * method will automatically switch between character set on ECI part. Parts without an ECI are
 * decoded with a character set guessed from the candidates passed into the parameter.
 */
public class BarcodeCharsetDecoder {
    /**
     * Never read or written by any code in this class; decode results are returned through
     * DecodeResult instead.
     */
    String mDetectedCharsetName = "";
    int mNumberOfCharsets = 0;

    /**
     * Joins charset names with ';' and no leading separator, e.g. "" + "UTF-8" gives "UTF-8", then
     * "UTF-8" + "Shift_JIS" gives "UTF-8;Shift_JIS".
     */
    private static String addDetectedEncoding(String stringBuilder, String encoding) {
        if (stringBuilder.isEmpty()) {
            return encoding;
        }
        return stringBuilder + ";" + encoding;
    }

    /**
     * Decodes one part of the data with the character set of its ECI (or a guessed one), appends it
     * to the string builder and returns the detected encodings including the one used here.
     */
    private static String appendPartToStringBuilder(EciSearchResult eciSearchResult,
            ByteBuffer bytes,
            int length,
            StringBuilder stringBuilder,
            String detectedEncodingString,
            String[] charsetCandidates) {
        // Can happen if ECI is present & another ECI follow right after it
        if (length <= 0) {
            return detectedEncodingString;
        }

        // The part starts at the search result's position, which for an ECI is the byte right
        // after its six digits.
        int startPosition = eciSearchResult.position;
        bytes.position(startPosition);
        try {
            // getCharsetName may consume bytes while guessing, so the position is reset to the
            // start of the part before the copy.
            String charsetName = getCharsetName(eciSearchResult, bytes, length, charsetCandidates);

            if (charsetName != null) {
                // Charset.forName throws IllegalArgumentException for unknown or illegal names;
                // the catch below turns that into a skipped part.
                Charset charset = Charset.forName(charsetName);
                bytes.position(startPosition);
                byte[] newByteArray = new byte[length];
                bytes.get(newByteArray, 0, length);
                // Charset.decode replaces malformed or unmappable bytes rather than throwing.
                stringBuilder.append(charset.decode(ByteBuffer.wrap(newByteArray)).toString());
                // Only parts that were actually decoded add their charset to the list.
                return BarcodeCharsetDecoder.addDetectedEncoding(detectedEncodingString, charsetName);
            }
        } catch (IllegalArgumentException e) {
            // Skip that part if it is not decodable
            bytes.position(startPosition + length);
        }
        // Reached when no charset name was found or decoding failed; nothing is appended and the
        // encoding list stays as it was.
        return detectedEncodingString;
    }

    /**
     * Searches from the current position of the buffer for the next ECI marker (a backslash followed
     * by six digits). Returns the position right after the marker and its value, or the limit of the
     * buffer and -1 if no ECI is found.
     */
    private static final EciSearchResult findNextEciPart(ByteBuffer bytes) {
        // Bytes are consumed as they are scanned, so after a miss the position equals the limit.
        while (bytes.remaining() > 0) {
            byte b = bytes.get();

            // if found backslash in the string, it might be the start of ECI part
            if (b == '\\') {
                int cursor = bytes.position();
                // Needs six more bytes after the backslash; a backslash near the end is ordinary
                // data.
                if (bytes.limit() - cursor >= 6
                        && Character.isDigit(bytes.get(cursor))
                        && Character.isDigit(bytes.get(cursor + 1))
                        && Character.isDigit(bytes.get(cursor + 2))
                        && Character.isDigit(bytes.get(cursor + 3))
                        && Character.isDigit(bytes.get(cursor + 4))
                        && Character.isDigit(bytes.get(cursor + 5))) {
                    byte[] eciByte = new byte[6];
                    bytes.get(eciByte, 0, 6);
                    String eciString = new String(eciByte);
                    // Six ASCII digits always fit in an int, at most 999999, so parseInt cannot
                    // overflow here.
                    int eciValue = Integer.parseInt(eciString);
                    // The position is just past the digits: a backslash at 10 with digits at 11 to
                    // 16 gives position 17.
                    EciSearchResult eciSearchResult = new EciSearchResult(cursor + 6, eciValue);
                    return eciSearchResult;
                }
            }
        }
        // -1 marks that no ECI was found; the limit is returned as the position so callers can
        // measure up to the end.
        return new EciSearchResult(bytes.limit(), -1);
    }

    /**
     * Will get the charset name from the ECI code value. If that doesn't exist in the lookup table, we
     * will return null. This function will modify the position of the byte buffer, the caller will
     * need to set the position of the buffer.
     */
    private static String getCharsetName(
            EciSearchResult eciSearchResult, ByteBuffer bytes, int length, String[] charsetCandidates) {
        int eciValue = eciSearchResult.eciValue;
        // With no ECI the bytes are consumed from the current position to guess a charset, which
        // is why the caller resets the position.
        if (eciValue == -1) {
            byte[] dst = new byte[length];
            bytes.get(dst, 0, length);
            String guessEncoding = StringUtils.guessEncoding(dst, charsetCandidates);
            return guessEncoding;
        } else {
            CharacterSetECI characterSetECI = CharacterSetECI.getCharacterSetECIByValue(eciValue);
            if (characterSetECI != null) {
                // The enum constant name is used as the charset name passed to Charset.forName.
                return characterSetECI.name();
            }
        }
        return null;
    }

    /**
     * @param bytes the byte data input
     * @return result string and the charset found in the formt of DecodeResult
     */
    public static final DecodeResult decode(ByteBuffer bytes) {
        // Without candidates the guess for parts with no ECI is left to StringUtils.guessEncoding.
        return decode(bytes, null);
    }

    /**
     * @param bytes byte data input
     * @param charsetCandidates the character sets to guess from for parts without an ECI
     * @return result string and the charset found in the formt of DecodeResult
     */
    public static DecodeResult decode(ByteBuffer bytes, String[] charsetCandidates) {
        // Returns the concatenated text of every decodable part and a ';'-separated list of the
        // charsets used in order.
        StringBuilder stringBuilder = new StringBuilder();
        String detectedEncoding = "";

        // Prepare for read
        bytes.rewind();
        // Search the first occurrence of ECI
        EciSearchResult eciSearchResult = findNextEciPart(bytes);

        // No ECI anywhere: the whole buffer, from 0 to the limit, is decoded as one guessed part.
        if (eciSearchResult.eciValue == -1) {
            bytes.position(eciSearchResult.position);
            EciSearchResult firstEciSearch = new EciSearchResult(0, -1);
            detectedEncoding =
                    BarcodeCharsetDecoder.appendPartToStringBuilder(
                            firstEciSearch, bytes, bytes.limit(), stringBuilder, "", charsetCandidates);
        } else {
            if (eciSearchResult.eciValue != -1) {
                // Leading bytes before the first ECI form their own guessed part; if the ECI
                // starts at 0 (position 7), there is nothing before it.
                if (eciSearchResult.position
                                > 6 + 1 // \000009 is 7 bytes, so the part before it ends at position - 7
                        ) {
                    EciSearchResult firstEciSearch = new EciSearchResult(0, -1);
                    detectedEncoding =
                            BarcodeCharsetDecoder.appendPartToStringBuilder(
                                    firstEciSearch,
                                    bytes,
                                    eciSearchResult.position - 7,
                                    stringBuilder,
                                    "",
                                    charsetCandidates);
                }
            }
            // Move the cursor to the start of the first ECI part
            bytes.position(eciSearchResult.position);

            do {
                EciSearchResult nextResult = findNextEciPart(bytes);
                if (nextResult.eciValue == -1) {
                    detectedEncoding =
                            BarcodeCharsetDecoder.appendPartToStringBuilder(
                                    eciSearchResult,
                                    bytes,
                                    bytes.limit() - eciSearchResult.position,
                                    stringBuilder,
                                    detectedEncoding,
                                    charsetCandidates);
                    break;
                } else {
                    detectedEncoding =
                            BarcodeCharsetDecoder.appendPartToStringBuilder(
                                    eciSearchResult,
                                    bytes,
                                    nextResult.position - 7 - eciSearchResult.position,
                                    stringBuilder,
                                    detectedEncoding,
                                    charsetCandidates);
                    // Set the cursur to the next ECI part
                    bytes.position(nextResult.position);
                    eciSearchResult = nextResult;
                    // A marker ending exactly at the limit leaves an empty last part, so the loop
                    // stops.
                    if (bytes.position() == bytes.limit()) {
                        break;
                    }
                }
            } while (true);
        }
        return new DecodeResult(stringBuilder.toString(), detectedEncoding);
    }
}
