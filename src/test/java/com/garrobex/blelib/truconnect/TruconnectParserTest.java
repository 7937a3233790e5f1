/*
 * Feeds raw response text to TruconnectParser.parseResponse under a LIBHandler command code. The
 * result is null while an answer is incomplete or not accepted for that command; otherwise it is a
 * two-element array of value and result text.
 */
package com.garrobex.blelib.truconnect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import com.garrobex.blelib.LIBHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TruconnectParserTest {
    private final TruconnectParser parser = new TruconnectParser();

    @Test
    public void answerIsParsedOnceCompleteAfterAnEcho() {
        String answer = "get us v\r\nR000008\r\nRS3-LE\r\n";
        // Cutting the last three characters leaves the name line unterminated, so the parser
        // returns nothing yet.
        assertNull(parser.parseResponse(LIBHandler.BLENAME_RECEIVED, answer.substring(0, answer.length() - 3)));
        assertArrayEquals(new String[]{"RS3-LE", "Success"}, parser.parseResponse(LIBHandler.BLENAME_RECEIVED, answer));
    }

    @Test
    public void resultCodeBecomesItsText() {
        assertArrayEquals(new String[]{"Unknown command", "Unknown command"},
                parser.parseResponse(LIBHandler.BLENAME_READ_NAME, "R300017\r\nUnknown command\r\n"));
    }

    @Test
    public void headerlessAnswerCountsOnlyForTheHeaderCommand() {
        assertArrayEquals(new String[]{"Success", "Success"}, parser.parseResponse(LIBHandler.BLENAME_SEND_CMD, "Success\r\n"));
        // An echoed command line on its own yields no answer.
        assertNull(parser.parseResponse(LIBHandler.BLENAME_SEND_CMD, "set sy c h 1\r\n"));
        assertNull(parser.parseResponse(LIBHandler.BLENAME_RECEIVED, "Success\r\n"));
    }
}
