package com.garrobex.blelib.truconnect;

import com.garrobex.blelib.ConstBleLib;

/**
 * TruConnect system commands that switch the response header, the echo and the prompt.
 */
public class TruCommands {
    /**
     * Static helpers only, so the class is never instantiated.
     */
    private TruCommands() {}

    /**
     * Each helper picks the on or the off command from ConstBleLib.CMD_TRU_CONN, depending on bOn.
     */
    public static String ResponseHeaderStr(boolean bOn) {
        return bOn ? ConstBleLib.CMD_TRU_CONN.CMD_headerOn : ConstBleLib.CMD_TRU_CONN.CMD_headerOff;
    }

    public static String EchoStr(boolean bOn) {
        return bOn ? ConstBleLib.CMD_TRU_CONN.CMD_echoOn : ConstBleLib.CMD_TRU_CONN.CMD_echoOff;
    }

    public static String PromptStr(boolean bOn) {
        return bOn ? ConstBleLib.CMD_TRU_CONN.CMD_promptOn : ConstBleLib.CMD_TRU_CONN.CMD_promptOff;
    }
}
