package com.garrobex.blelib.truconnect;

import com.garrobex.blelib.LIBHandler;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses answers of a TruConnect module in remote command mode. With the response header on, an
 * answer is "R" + one digit result code + five digit length + CRLF, then that many characters
 * (the text and its CRLF), e.g. "R000009\r\nSuccess\r\n". Text before the header (an echoed
 * command) is skipped. LIBHandler collects the notified text in m_strTotalBuffer until
 * parseResponse gives a result.
 */
public class TruconnectParser implements Serializable {
    /**
     * Result texts by result code; code 0 is success.
     */
    public static final String[] CODE_STRING = {"Success", "Command failed", "Parse error", "Unknown command",
            "Too few args", "Too many args", "Unknown variable or option", "Invalid argument"};

    /**
     * Group 1 is the one-digit result code, and group 2 is the five-digit length of what follows
     * the CRLF.
     */
    private static final Pattern HEADER = Pattern.compile("R(\\d)(\\d{5})\r\n");

    public String m_strTotalBuffer = "";

    /**
     * Returns {answer text, result text} for a complete answer in buffer, or null while it is
     * incomplete. The answer to the command that turns the header on (state BLENAME_SEND_CMD) may
     * still come without a header: then a last line that is a result text is the answer.
     */
    public String[] parseResponse(int status, String buffer) {
        Matcher m = HEADER.matcher(buffer);
        if (m.find()) {
            int start = m.end();
            // The length counts from after the header CRLF: for "R000009\r\nSuccess\r\n" start is
            // 9 and end is 18.
            int end = start + Integer.parseInt(m.group(2));
            // The header has arrived but the body is incomplete, so wait for more notified text.
            if (buffer.length() < end)
                return null;
            int code = Integer.parseInt(m.group(1));
            // Codes 8 and 9 are past the table, so their digit itself becomes the result text.
            String result = code < CODE_STRING.length ? CODE_STRING[code] : m.group(1);
            // trim drops the body's CRLF, and anything after end is not returned.
            return new String[]{buffer.substring(start, end).trim(), result};
        }
        // Without a header, only BLENAME_SEND_CMD gets a result, and only once a full line has
        // ended.
        if (status == LIBHandler.BLENAME_SEND_CMD && buffer.endsWith("\r\n")) {
            // For a buffer of only "\r\n", lines holds one empty string, so nothing matches.
            String[] lines = buffer.trim().split("\r\n");
            String last = lines[lines.length - 1];
            for (String result : CODE_STRING) {
                if (result.equals(last))
                    return new String[]{last, last};
            }
        }
        return null;
    }
}
