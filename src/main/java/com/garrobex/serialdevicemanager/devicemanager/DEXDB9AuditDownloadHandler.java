/*
 * Downloads a DEX audit over a serial link through a singleton that reaches its host only by
 * callbacks: bytes to send go to SendToSDMCallback.onSendCmd, received bytes come in through
 * onDataReceived, and progress, errors and the finished audit go to DexCallback.onDexDownloading.
 * startGetDex runs the session on its own thread and arms a 25-second timeout. transfer then
 * probes the link with ENQ and runs the two handshakes in an order set by the device's answer.
 * After that, exchangeData collects CRC-checked blocks into resultDex. The receiving thread and
 * the download thread share byteBuffer, which the loops drain one byte at a time.
 * stopDEXDownloadTask sets isStopped and interrupts the thread so the loops end.
 */
package com.garrobex.serialdevicemanager.devicemanager;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Callbacks are invoked from several threads: the download thread, the Timer thread (on timeout)
 * and whichever thread calls onDataReceived.
 */
public class DEXDB9AuditDownloadHandler  {
    public static final String TAG = "DB9DEXAudit";
    private Context ctx;
    /**
     * Together with timerResponseTimeout, holds the pending session timeout; both are null when
     * none is armed, and StopWaitingEndSession restores that state.
     */
    private TimerTask taskResponseTimeout = null;

    private Timer timerResponseTimeout = null;

    /**
     * Sleep lengths in milliseconds that sendByte waits after a send, giving the device time to
     * answer before the loop polls byteBuffer again.
     */
    public static final int WAIT_TIME_MILLISECONDS_1000 = 1000;
    public static final int WAIT_TIME_MILLISECONDS_750 = 750;
    public static final int WAIT_TIME_MILLISECONDS_600 = 600;
    public static final int WAIT_TIME_MILLISECONDS_500 = 500;
    public static final int WAIT_TIME_MILLISECONDS_400 = 400;
    public static final int WAIT_TIME_MILLISECONDS_300 = 300;
    public static final int WAIT_TIME_MILLISECONDS_200 = 200;
    public static final int WAIT_TIME_MILLISECONDS_100 = 100;

    public static final int WAIT_TIME_MILLISECONDS_50 = 50;
    public static final int WAIT_TIME_MILLISECONDS_15 = 15;


    /**
     * Result codes from getConnection and the stage methods. 0 is also what connectAsMaster,
     * connectAsSlave and exchangeData return when they complete, and startGetDex treats a final 0
     * as success; DEX_STOPPED shares its value 14 with ERROR_CODE_STOPPED.
     */
    private static final int DEX_FAIL = 0;
    private static final int DEX_SLAVE = 1;
    private static final int DEX_MASTER = 2;
    private static final int DEX_STOPPED = 14;

    /**
     * A count of ENQ probes, not a time: getConnection sleeps 500 ms after each, so ten probes
     * wait about 5 s in all.
     */
    private static final int CONNECT_TIMEOUT = 10;
    /**
     * Used only as the pause after the closing EOT in connectAsMaster.
     */
    private static final int CHAR_DELAY = 5; // x1 milliseconds
    /**
     * Serves both as the index readByteData reads from, so the oldest byte, and as the
     * empty-buffer threshold in exchangeData.
     */
    private static final int CHAR_DELAY_ZERO = 0;
    /**
     * Size of each block buffer; a data byte landing at index 511 ends exchangeData with an error,
     * while connectAsSlave restarts at state 0.
     */
    private static final int MAX_BUFFER = 512; // buffer before overflow

    /**
     * ASCII control character values; the framing below uses DLE, SOH, STX, ETX, ETB, ENQ, EOT and
     * NAK.
     */
    private static final byte NULL = 0x00;
    private static final byte SOH = 0x01;
    private static final byte STX = 0x02;
    private static final byte ETX = 0x03;
    private static final byte EOT = 0x04;
    private static final byte ENQ = 0x05;
    private static final byte ACK = 0x06;
    private static final byte BEL = 0x07;
    private static final byte bs = 0x08;
    private static final byte ht = 0x09;
    private static final byte lf = 0x0a;
    private static final byte vt = 0x0b;
    private static final byte ff = 0x0c;
    private static final byte cr = 0x0d;
    private static final byte so = 0x0e;
    private static final byte si = 0x0f;
    private static final byte dc1 = 0x11;
    private static final byte dc2 = 0x12;
    private static final byte dc3 = 0x13;
    private static final byte dc4 = 0x14;
    private static final byte NAK = 0x15;
    private static final byte SYN = 0x16;
    private static final byte can = 0x18;
    private static final byte sub = 0x1a;
    private static final byte esc = 0x1b;
    private static final byte fs = 0x1c;
    private static final byte gs = 0x1d;
    private static final byte rs = 0x1e;
    private static final byte us = 0x1f;
    private static final byte sp = 0x20;
    private static final byte del = 0x7f;
    private static final byte DLE = 0x10;
    private static final byte ETB = 0x17;
    private static final byte EOM = 0x19;



    /**
     * Message.what codes; MSG_DEX_DATA tags the Message built in sendDEXDataToMainActivity.
     */
    public static final int MSG_SESSION_DEX_STATUS = 101;
    public static final int MSG_SESSION_START_DEX = 102;
    public static final int MSG_SESSION_END_DEX = 103;
    public static final int  MSG_TIMEOUT_DEX_SESSION	  = 104;

    public static final int 	MSG_DEX_DATA=	105;



    /**
     * Payloads for the DLE SOH frame in connectAsMaster: the DEX_SLAVE role sends SLAVE_STRING (17
     * bytes), the DEX_MASTER role MASTER_STRING (18 bytes).
     */
    private static final byte[] MASTER_STRING = "009264230092R01L01".getBytes();
    private static final byte[] SLAVE_STRING = "9264230000RR01L01".getBytes();

    private boolean IsProcSession;

    /**
     * Passed by startGetDex as head to transfer, which hands it to connectAsMaster as
     * separator_sign.
     */
    private int machine = DEX_SLAVE;

    /**
     * Filled by onDataReceived and emptied by the download thread, hence the synchronized list;
     * statCommunication replaces it at the start of each session.
     */
    private List<Byte> byteBuffer = Collections.synchronizedList(new LinkedList<Byte>());
    /**
     * Timestamps sendData uses to log the time from a send to the next reply; 0 means not yet set.
     */
    long lastReceiveMilliseconds;
    long lastSendMilliseconds;

    /**
     * The last payload sendByte sent, kept so the loops can repeat it when no reply came;
     * lastSentByte -1 means the array was sent last.
     */
    byte lastSentByte;
    /**
     * Cleared by sendByte and set by onDataReceived, so it tells whether anything arrived since
     * the last send.
     */
    boolean isDataReceived = false;
    byte[] lastSentByteArray;
    private Thread dexDownloadThread;
    /**
     * Two-step state of interruptThreadSleep, counting the two bytes that follow an ETB or ETX.
     */
    private boolean waitingBlockEnd;
    private boolean blockEnd;
    private int channel = 0;
    /**
     * Target of sendDEXDataToMainActivity; replaced on each public getInstance call.
     */
    private Messenger m_Messenger = null;

    /**
     * All saved blocks concatenated in arrival order; reset per session and passed with
     * DOWNLOADED.
     */
    private byte[] resultDex = new byte[0];
    /**
     * Set only by stopDEXDownloadTask and cleared by startGetDex; every loop checks it, and
     * onDataReceived drops input while it is set.
     */
    boolean isStopped = false;
    String addr;
    SendToSDMCallback sendReceiveCallback;
    DexCallback callback;


    /**
     * Wraps data in a Bundle under the key "dex_data" and delivers it as an MSG_DEX_DATA Message
     * to the current Messenger; a RemoteException is only printed.
     */
    public void sendDEXDataToMainActivity(final byte[] data) {


        // Taken from the Message pool with no target Handler; Messenger.send supplies the
        // destination.
        Message message = Message.obtain(null, MSG_DEX_DATA);



        try
        {

            Bundle b = new Bundle();

            b.putByteArray("dex_data", data);


            message.setData(b);

            m_Messenger.send(message);


        }

        catch (RemoteException e)
        {

            e.printStackTrace();
        }

    }
    private static DEXDB9AuditDownloadHandler gInstance = null;

    /**
     * Returns the current instance, or null before the public factory has run once.
     */
    private static DEXDB9AuditDownloadHandler getInstance()
    {
        return gInstance;
    }


    /**
     * This is a lazy singleton. Every call hands the instance its address, messenger and callbacks,
     * so that a later device or session reports under its own address. The check is not
     * synchronized.
     */
    public static DEXDB9AuditDownloadHandler getInstance(
            String addr,
            Messenger messenger,
            DexCallback callback,
            SendToSDMCallback sendReceiveCallback

    )
    {
        if (gInstance == null)
        {
            gInstance = new DEXDB9AuditDownloadHandler(addr, messenger, callback, sendReceiveCallback);
        }
        gInstance.addr = addr;
        gInstance.m_Messenger = messenger;
        gInstance.callback = callback;
        gInstance.sendReceiveCallback = sendReceiveCallback;
        return  gInstance;
    }
    /**
     * Private so that instances only come from getInstance; fields it does not set keep their
     * defaults, e.g. machine = DEX_SLAVE.
     */
    private DEXDB9AuditDownloadHandler(
            String addr,
            Messenger mMessenger,
            DexCallback callback,
            SendToSDMCallback sendReceiveCallback
    ) {
        SdmHandler.gLogger.putt("DB9DEXAuditDownloadHandler\n");
        this.sendReceiveCallback = sendReceiveCallback;
        this.callback = callback;
        this.addr = addr;
        m_Messenger = mMessenger;
    }


    /**
     * Logs the send and hands buf to SendToSDMCallback.onSendCmd; every sendByte call passes
     * through here, which keeps the round-trip timing in one place.
     */
    public void sendData(int channel, byte[] buf)
    {

        // Logs receive time minus send time once per reply; zeroing lastReceiveMilliseconds stops
        // the same gap from being logged again before the next reply.
        if(lastReceiveMilliseconds != 0 && lastSendMilliseconds != 0)
        {

            notifySessionStatus(String.valueOf(lastReceiveMilliseconds - lastSendMilliseconds));
            lastReceiveMilliseconds = 0;
        }


        lastSendMilliseconds = new Date().getTime();

        SdmHandler.gLogger.putt("lastSendMilliseconds %s\n",String.valueOf(lastSendMilliseconds) );
        String str = "sendData";


        str += Arrays.toString(buf) ;
        Log.d(TAG, str);
        SdmHandler.gLogger.putt("send next command:\n");

        SdmHandler.gLogger.putHex(buf);


        notifySessionStatus(getStringRepresentation(buf));

        // The host is told about the command before onSendCmd, so its log shows the send even if
        // the send callback throws.
        callback.onDexDownloading(addr, DexStatus.SENT_DATA_CMD,  getStringRepresentation(buf),null);
        sendReceiveCallback.onSendCmd(addr, buf);

    }

    /**
     * Formats each byte as two hex digits in brackets, e.g. {0x10, 0x30} gives "[10][30]"; %02x on
     * a negative byte prints its unsigned value, so (byte) 0xFF gives "[ff]".
     */
    private String getStringRepresentation(byte[] list){
        StringBuffer buffer = new StringBuffer();
        for (int i =0; i<list .length; i++)
            buffer.append(String.format("[%02x]", list[i]));
        return buffer.toString();
    }


    /**
     * Starts a session on a new thread; the caller returns at once and results arrive through
     * DexCallback.
     */
    void startGetDex()
    {

        // DEX Session
        isStopped = false;
        dexDownloadThread = new Thread(() -> {

            // Arms the 25 s timeout before any I/O, so a device that never answers ends the
            // session through noResponse.
            notifyCommandSessionStart("DEX downloading... ");
            callback.onDexDownloading(addr, DexStatus.DOWNLOAD_STARTED,  "Download started", null);
            int scanResult = statCommunication(machine);
            // Only 0 counts as success; any positive code from transfer is reported as ERROR
            // together with that code.
            if (scanResult == 0) {
                SdmHandler.gLogger.putt("startGetDex\n");
                notifySessionStatus("DEX transfer success");
                notifySessionStatus(new String(resultDex));
                callback.onDexDownloading(addr, DexStatus.DOWNLOADED,  "DEX transfer success", resultDex);
            } else {

                notifySessionStatus("DEX transfer failed with code: " + scanResult);
                callback.onDexDownloading(addr, DexStatus.ERROR,  "DEX transfer failed with code: " + scanResult, null);
            }
            // The thread cancels the timeout on every exit, so a finished session is not later
            // reported as "no response".
            StopWaitingEndSession();
        });
        dexDownloadThread.start();
    }

    /**
     * Arms a one-shot timeout on a fresh Timer. When it fires, the task cancels itself and calls
     * noResponse, which reports ERROR and stops the download.
     */
    public void StartWaitingEndSession(Long waitTime)
    {
        SdmHandler.gLogger.putt("Scanner.startResponseTimer\n");
        // Cancelling first leaves at most one pending timeout, since each call replaces both
        // fields.
        StopWaitingEndSession();

        taskResponseTimeout = new TimerTask() {
            @Override
            public void run() {

                StopWaitingEndSession();
                noResponse();
            }
        };
        timerResponseTimeout = new Timer();


        timerResponseTimeout.schedule(taskResponseTimeout, waitTime);

    }
    /**
     * Cancelling the Timer also ends its thread; it is safe to call when nothing is armed because
     * both fields are null-checked.
     */
    private void StopWaitingEndSession ()
    {

        SdmHandler.gLogger.putt("BluetoothManager.StopWaitingEndSession\n");
        // stop waiting for the session timeout

        if (taskResponseTimeout != null)
        {
            taskResponseTimeout.cancel();
            taskResponseTimeout = null;
        }
        if (timerResponseTimeout != null)
        {
            timerResponseTimeout.cancel();
            timerResponseTimeout = null;
        }

    }


    /**
     * Runs on the Timer thread; reports ERROR first, then stopDEXDownloadTask reports STOPPED and
     * wakes the download thread.
     */
    private void noResponse() {
        callback.onDexDownloading(addr, DexStatus.ERROR,  "DEX transfer failed: " + " no response", null);
        stopDEXDownloadTask();
    }

    /**
     * Wakes the download thread once a block's two CRC bytes have arrived. ETB or ETX sets
     * waitingBlockEnd, the next byte moves to blockEnd, and the byte after that interrupts the
     * thread. For DLE ETB c1 c2, c2 triggers the interrupt. While a flag is set, a further ETB or
     * ETX counts only as one of the two bytes.
     */
    void interruptThreadSleep(byte c) {
        if (((c == ETB) || (c == ETX)) && !waitingBlockEnd && !blockEnd) {
            SdmHandler.gLogger.putt("###interruptThreadSleep waitingBlockEnd\n");
            waitingBlockEnd = true;
        } else if (waitingBlockEnd) {
            waitingBlockEnd = false;
            blockEnd = true;
        } else if (blockEnd) {
            SdmHandler.gLogger.putt("###interruptThreadSleep interrupt\n");

            if(dexDownloadThread != null)
            {
                // The interrupt cuts short the Thread.sleep in sendByte or exchangeData; those
                // catch it and carry on, so the loop reads the finished block sooner.
                dexDownloadThread.interrupt();
            }
            blockEnd = false;
            waitingBlockEnd = false;
        }
    }

    /**
     * Appends each byte to byteBuffer in order and feeds it to interruptThreadSleep; null, empty
     * input or a stopped session is ignored.
     */
    void onDataReceived(byte[] buffer) {
        if (buffer == null || buffer.length <= 0 || isStopped) {

            return;
        }

        // Marks a reply, so the next loop pass does not repeat the last send.
        isDataReceived = true;

        lastReceiveMilliseconds = new Date().getTime();

        SdmHandler.gLogger.putt("lastReceiveMilliseconds %s\n",String.valueOf(lastReceiveMilliseconds) );
        notifySessionStatus(getStringRepresentation(buffer));

        callback.onDexDownloading(addr, DexStatus.RECEIVED_DATA_RESPONSE,  getStringRepresentation(buffer),null);

        for (int count = 0; count < buffer.length; count++) {
            String s = String.format("%02x", buffer[count]);
            SdmHandler.gLogger.putt("onDataReceived %s \n",s );
            byteBuffer.add(buffer[count]);
            interruptThreadSleep(buffer[count]);
        }
    }

    /**
     * Only cancels the session timeout; err plays no part in it.
     */
    public void notifyCommandSessionEnd (int err)
    {

        StopWaitingEndSession();

    }
    public void notifyCommandSessionStart(String msg)
    {
        // 25 × 1000 = 25000 ms for the whole session; nothing in the exchange re-arms it, so a
        // download longer than that is stopped.
        StartWaitingEndSession((long) (WAIT_TIME_MILLISECONDS_1000 * 25));

    }
    /**
     * Sends one byte and then sleeps for delay ms so the reply can build up in byteBuffer; the
     * byte is remembered for a repeat.
     */
    void sendByte(int channel, byte b, int delay) {
        // Cleared before sending so that a reply arriving during the sleep is seen by the next
        // isDataReceived check.
        isDataReceived = false;
        sendData(channel, new byte[] {b});
        lastSentByteArray = null;
        lastSentByte = b;
        // An interrupted sleep is only logged; the caller carries on, and the loops see isStopped
        // if the interrupt came from a stop.
        if (delay > 0) {
            try {
                SdmHandler.gLogger.putt("!!!!! sendByte and  sleep %d  ms !!!!!\n", (int) delay);
                Thread.sleep(delay);

            } catch (InterruptedException e) {
                SdmHandler.gLogger.putt("sendByte InterruptedException\n");

                e.printStackTrace();
            }
        }
    }

    /**
     * Array variant; lastSentByte = -1 makes the repeat logic resend the whole array instead of a
     * single byte.
     */
    void sendByte(int channel, byte[] b, int delay) {
        isDataReceived = false;
        sendData(channel, b);
        lastSentByteArray = b;
        lastSentByte = -1;
        if (delay > 0) {
            try {
                SdmHandler.gLogger.putt("!!!!! sendByte array and  sleep %d  ms !!!!!\n", (int) delay);

                Thread.sleep(delay);
            } catch (InterruptedException e) {
                SdmHandler.gLogger.putt("sendByte InterruptedException\n");

                e.printStackTrace();
            }
        }
    }

    // Takes (and removes) the byte at the given index of the receive buffer, 0 if there is none
    byte readByteData(int timeout) {
        // Every caller passes CHAR_DELAY_ZERO, so this takes the oldest byte. A received 0x00 and
        // an empty buffer both give 0, which is why exchangeData checks the size first.
        if (byteBuffer.size() > timeout) {
            byte buf = byteBuffer.get(timeout).byteValue();
            byteBuffer.remove(timeout);
            SdmHandler.gLogger.putt("readByteData byte = %s\n", Byte.toString(buf));
            return buf;
        }
        SdmHandler.gLogger.putt("readByteData return 0\n");

        return 0;
    }

    /**
     * Receives data blocks framed as DLE STX data DLE ETB or ETX and two CRC bytes. Each good
     * block is acknowledged with DLE and a 0x31/0x30 that alternates per block, and bad ones get a
     * NAK. After the ETX block it waits for EOT and returns 0, or 12 when retries run out, data
     * overflows or the session is stopped.
     */
    int exchangeData() {
        SdmHandler.gLogger.putt("exchangeData\n");
        byte[] buffer = new byte[MAX_BUFFER];
        try {
            // Gives the device 2 s to start sending; a block-end interrupt from onDataReceived can
            // end the wait early, and only a stop turns the interrupt into a return.
            Thread.sleep(WAIT_TIME_MILLISECONDS_1000 * 2);
        } catch (InterruptedException e) {
            SdmHandler.gLogger.putt("exchangeData InterruptedException\n");

            e.printStackTrace();
            if (isStopped) {
                return ERROR_CODE_NO_RESPONSE_DURING_EXCHANGE_DEX_DATA;
            }
        }
        int position = 0;
        int state = 0;
        // Running CRC over the data bytes and the terminator; the two received CRC bytes are fed
        // in too, and a result of 0 means the block checks out.
        int CRC = 0;
        int count = 5;
        // Block counter starting at 1, so the first accepted block is acknowledged with 0x31, the
        // second with 0x30, the third with 0x31.
        int block = 1;
        // count is a budget of passes without progress: each handled byte resets it to 5 and each
        // pass takes one off, so five idle passes end the loop.
        while (count > 0 && !isStopped) {
            SdmHandler.gLogger.putt("exchangeData, retry=%d\n",  count);
            boolean hasByte = byteBuffer.size() > CHAR_DELAY_ZERO;
            byte Ch = hasByte ? readByteData(CHAR_DELAY_ZERO) : 0;

            // State 6 runs without a new byte, so the byte that moved the machine into state 6 is
            // consumed again as the first CRC byte. In other states a byte, zero included, is
            // handled only when one was in the buffer.
            if (hasByte || state == 6) {
                // With an empty buffer Ch is 0. State 6 still runs then, feeding that 0 into the
                // CRC and moving to state 7; other states wait for a real byte.
                switch (state) {
                    // Idle state: an ENQ is answered with DLE 0x30 and the state stays 0, while a
                    // DLE announces a block; other bytes are skipped.
                    case 0:
                        SdmHandler.gLogger.putt("exchangeData case 0\n");

                        if (Ch == ENQ) {
                            SdmHandler.gLogger.putt("exchangeData case 0 ENQ\n");

                            sendByte(channel, DLE, WAIT_TIME_MILLISECONDS_15);
                            sendByte(channel, (byte)0x30, WAIT_TIME_MILLISECONDS_1000);
                            state = 0;
                            count = 5;
                        } else if (Ch == DLE) {
                            SdmHandler.gLogger.putt("exchangeData case 0 DLE\n");

                            count = 5;
                            state = 1;
                        } else {
                            count = 5;
                        }
                        break;
                    // Case 1 breaks only on STX. Any other byte falls through into case 2 and is
                    // handled there while state stays 1, unless that byte is DLE, which moves to
                    // state 3.
                    case 1:
                        SdmHandler.gLogger.putt("exchangeData case 1\n");
//                        ...waiting for STX
                        if (Ch == STX) {
                            SdmHandler.gLogger.putt("exchangeData case 1 STX\n");
//                        ...Initialize postion and CRC
                            position = 0;
                            CRC = 0;
                            state = 2;
                            count = 5;
                            break;
                        }
                    case 2:
//                        ...recept data until DLE if recept max buffer return error
                        SdmHandler.gLogger.putt("exchangeData case 2\n");

                        // The first DLE ends the data part; bytes before it are stored and added
                        // to the CRC.
                        if (Ch == DLE) {
                            SdmHandler.gLogger.putt("exchangeData case 1 DLE\n");

//                            ...After data change state
                            count = 5;
                            state = 3;
                        } else {
                            buffer[position] = (byte) Ch;
                            CRC = CRC16(CRC, (short) (Ch & 0xFF));
                            position++;
                            // The check runs after storing, so a block holds at most 511 data
                            // bytes; the 512th ends the whole exchange with code 12.
                            if (position >= MAX_BUFFER) {
                                SdmHandler.gLogger.putt("exchangeData case 1 DLE return 12\n");
                                return ERROR_CODE_NO_RESPONSE_DURING_EXCHANGE_DEX_DATA;
                            }
                            count = 5;
                        }
                        break;
                    case 3:
//                        ...if character is ETB recept CRC
                        SdmHandler.gLogger.putt("exchangeData case 3\n");

                        // ETB marks a middle block and ETX the last one; either is added to the
                        // CRC before the two CRC bytes. Any other byte after DLE draws a NAK and a
                        // return to idle.
                        if (Ch == ETB) {
                            SdmHandler.gLogger.putt("exchangeData case 3 ETB\n");

                            count = 5;
                            state = 4;
                            CRC = CRC16(CRC, (short) (Ch & 0xFF));
                        } else if (Ch == ETX) {
                            SdmHandler.gLogger.putt("exchangeData case 3 ETX\n");

//                            ...if last block continue
                            count = 5;
                            state = 6;
                            CRC = CRC16(CRC, (short) (Ch & 0xFF));
                        } else {
                            sendByte(channel, NAK, WAIT_TIME_MILLISECONDS_200);
                            state = 0;
                            count = 5;
                        }
                        break;

                    // Folds in the first CRC byte whatever its value.
                    case 4:

                        SdmHandler.gLogger.putt("exchangeData case 4\n");
                        count = 5;
                        state = 5;
                        CRC = CRC16(CRC, (short) (Ch & 0xFF));
                        break;
                    case 5:
                        SdmHandler.gLogger.putt("exchangeData case 5\n");

                        CRC = CRC16(CRC, (short) (Ch & 0xFF));
                        // Folding the received low and high CRC bytes into this reflected CRC
                        // yields 0 exactly when they match the computed value, so no separate
                        // compare is needed.
                        if (CRC == 0) {
                            SdmHandler.gLogger.putt("exchangeData case 5 CRC==0\n");

                            sendByte(channel, DLE, WAIT_TIME_MILLISECONDS_15);
                            // The acknowledgement alternates with block parity: block 1 → 0x31,
                            // block 2 → 0x30. block is incremented afterwards so the next block
                            // gets the other digit.
                            sendByte(channel, block % 2 == 1 ? (byte)0x31 : (byte)0x30, WAIT_TIME_MILLISECONDS_1000);
                            state = 0;
                            count = 5;
                            // saveBlock runs after the acknowledgement is sent, and a fresh zeroed
                            // buffer follows so the next block's trailing zeros can be trimmed.
                            block++;

//                        ...Received block
                            saveBlock(buffer);
//                        ...data to zero
                            buffer = new byte[MAX_BUFFER];
                        } else {
                            sendByte(channel, (byte) NAK, WAIT_TIME_MILLISECONDS_200);
                            state = 0;
                            count = 5;
                        }
                        break;
                    // First CRC byte of the last block; see the note above on an empty buffer in
                    // this state.
                    case 6:

                        SdmHandler.gLogger.putt("exchangeData case 6\n");
                        CRC = CRC16(CRC, (short) (Ch & 0xFF));
                        count = 5;
                        state = 7;
                        break;
                    case 7:
                        SdmHandler.gLogger.putt("exchangeData case 7\n");
//                        ...calculate CRC
                        CRC = CRC16(CRC, (short) (Ch & 0xFF));
                        // As in state 5, but a good last block leads to state 8 instead of idle.
                        if (CRC == 0) {
                            SdmHandler.gLogger.putt("exchangeData case 7 CRC 0\n");

//                            ...Acknowledge last block
                            sendByte(channel, DLE, WAIT_TIME_MILLISECONDS_15);
                            sendByte(channel, block % 2 == 1 ? (byte)0x31 : (byte)0x30, WAIT_TIME_MILLISECONDS_1000);
                            block++;
//                            ...Save data
                            saveBlock(buffer);
//                            ...Set data to zero
                            buffer = new byte[MAX_BUFFER];
                            state = 8;
                            count = 5;
                        } else {
                            // A failed last block is NAKed and the machine returns to idle,
                            // waiting for the block to come again.
                            sendByte(channel, (byte) NAK, WAIT_TIME_MILLISECONDS_1000);
                            state = 0;
                            count = 5;
                        }
                        break;
                    // After the last block: EOT ends the exchange with 0, a DLE is skipped, and a
                    // bare 0x30 or 0x31 is also taken as the end.
                    case 8:

//                        ...Waiting for EOT or listening for data
                        SdmHandler.gLogger.putt("exchangeData case 8\n");

                        if (Ch == EOT) {
                            SdmHandler.gLogger.putt("exchangeData case 8 EOT\n");

                            return DEX_FAIL;
                        } else if (Ch == DLE) {
                            count = 5;
                        } else if (Ch == (byte)0x30 || Ch == (byte)0x31) {
                            SdmHandler.gLogger.putt("exchangeData case 8 0x10 0x30 (0x31) decide to return success in this case\n");

//                        case for some DEX which omit final EOT and instead send 0x10 0x30 (0x31)
                            return DEX_FAIL;
                        } else {
                            // Any other byte is NAKed, which restarts reception at idle with the
                            // saved blocks kept.
                            sendByte(channel, (byte) NAK, WAIT_TIME_MILLISECONDS_1000);
                            state = 0;
                            count = 5;
                        }
                        break;
                    default:
                        count = 5;
                        break;
                }
            }
        // No reply since the last send: only the last sendByte call is repeated, so after an
        // acknowledgement DLE 0x31 just the 0x31 goes out again, followed by a 500 ms wait.
        if (!isDataReceived) {
            if (lastSentByte != -1) {
                sendByte(channel, lastSentByte, WAIT_TIME_MILLISECONDS_500);
            } else if (lastSentByteArray != null) {
                sendByte(channel, lastSentByteArray, WAIT_TIME_MILLISECONDS_500);
            }
        }

            // Once data has arrived but the buffer is empty, a pass neither resends nor sleeps, so
            // it only uses up one of the five tries.
            count--;
        }

        return ERROR_CODE_NO_RESPONSE_DURING_EXCHANGE_DEX_DATA;
    }

    /**
     * Appends the block to resultDex after dropping the unused zero tail of the 512-byte buffer.
     */
    private void saveBlock(byte[] buffer) {
        SdmHandler.gLogger.putt("saveBlock\n");

        SdmHandler.gLogger.putHex(buffer);


        // trim also drops zero bytes that were real data at the end of a block, since the buffer
        // gives no record of its length.
        byte[] blockBytes = trim(buffer);

        resultDex = concat(resultDex, blockBytes);

        SdmHandler.gLogger.putHex(resultDex);


    }


    /**
     * Returns buffer up to its last nonzero byte: a 512-byte buffer holding 0x41 0x42 then zeros
     * gives {0x41, 0x42}; all zeros give an empty array.
     */
    static byte[] trim(byte[] buffer) {
        int position = buffer.length - 1;
        while (position >= 0 && buffer[position] == 0) {
            position--;
        }
        return Arrays.copyOf(buffer, position + 1);
    }


    /**
     * Sends the DLE SOH request frame and waits for DLE followed by 0x30 or 0x31, then closes with
     * EOT and returns 0. As DEX_MASTER it first sends ENQ and waits for DLE 0x30; otherwise it
     * sends the frame at once. A reply other than DLE after the frame returns 11, and running out
     * of tries also returns 11.
     */
    private int connectAsMaster(int separator_sign, int machine_role) {
        SdmHandler.gLogger.putt("connectAsMaster\n");
        notifySessionStatus("Connect as master");
        callback.onDexDownloading(addr, DexStatus.DOWNLOADING,  "Connect as master",null);


        byte Ch;
        int state = 0;

        byte[] string = MASTER_STRING;
        // The switch below copies the payload for separator_sign 0 or 1; any other value leaves
        // this array filled with zeros.
        byte[] recept = new byte[string.length];
        if (machine_role == DEX_MASTER) {
            SdmHandler.gLogger.putt("connectAsMaster DEX_MASTER\n");
            Log.d(TAG, "connectAsMaster DEX_MASTER");
            switch (separator_sign) {
                case 0:
                    SdmHandler.gLogger.putt("connectAsMaster DEX_MASTER case 0\n");
                    recept = Arrays.copyOf(string, string.length);
                    break;

                case 1:
                    SdmHandler.gLogger.putt("connectAsMaster DEX_MASTER case 1\n");
                    recept = Arrays.copyOf(string, string.length);
                    break;
            }
            sendByte(channel, ENQ, WAIT_TIME_MILLISECONDS_100);
        } else {
            SdmHandler.gLogger.putt("connectAsMaster SLAVE\n");
            Log.d(TAG, "connectAsMaster SLAVE");

            switch (separator_sign) {
                case 0:
                    SdmHandler.gLogger.putt("connectAsMaster SLAVE case 0\n");
                    recept = Arrays.copyOf(SLAVE_STRING, SLAVE_STRING.length);
                    break;

                case 1:
                    SdmHandler.gLogger.putt("connectAsMaster SLAVE case 1\n");
                    recept = Arrays.copyOf(SLAVE_STRING, SLAVE_STRING.length);
                    break;
            }
            // Starting in state 3 sends the frame on the first pass without waiting for a byte.
            state = 3;
            Log.d(TAG, "connectAsMaster set state=3");
            SdmHandler.gLogger.putt("connectAsMaster SLAVE set state 3\n");

        }
        int receptSize = recept.length;
        int count = 5;
        while (count > 0 && !isStopped) {
            SdmHandler.gLogger.putt("connectAsMaster while\n");
            Log.d(TAG, "connectAsMaster while");
            Ch = readByteData(CHAR_DELAY_ZERO);
            // State 3 runs even when no byte was read; a byte read on that pass is discarded.
            if (state == 3 || Ch != 0) {
                SdmHandler.gLogger.putt("connectAsMaster while state == 3 || (Ch != 0)\n");

                switch (state) {
                    // State 0 waits for DLE and state 1 for 0x30; any other byte resends ENQ and
                    // starts over at state 0.
                    case 0:
                        SdmHandler.gLogger.putt("connectAsMaster while case 0\n");
//                        ..Wait for addressed DLE
                        if (Ch == DLE) {
                            state = 1;
                            SdmHandler.gLogger.putt("connectAsMaster while case 0 DLE\n");
                            count = 5;
                        } else {
                            sendByte(channel, ENQ, WAIT_TIME_MILLISECONDS_100);
                            state = 0;
                            count = 5;
                        }
                        break;
                    case 1:
//                        ..Wait for addressed X
                        SdmHandler.gLogger.putt("connectAsMaster while case 1\n");

                        if (Ch == (byte)0x30) {
                            SdmHandler.gLogger.putt("connectAsMaster while case 1 byte 0x30\n");
                            state = 3;

                            count = 5;
                        } else {
                            sendByte(channel, ENQ, WAIT_TIME_MILLISECONDS_100);
                            state = 0;
                            count = 5;

                        }
                        break;
                    case 3:
//                        Transmit require
                    {
                        SdmHandler.gLogger.putt("connectAsMaster while case 3\n");
                        // Frame layout: DLE SOH payload DLE ETX crcLow crcHigh, so an 18-byte
                        // payload makes 24 bytes.
                        byte[] temp = new byte[receptSize + 6];
                        temp[0] = DLE;
                        temp[1] = SOH;

                        int crc = 0;
                        for (int counter = 0; counter < receptSize; counter++) {
                            // The payloads are ASCII, so each byte is below 0x80 and gives the
                            // same value with or without an 0xFF mask.
                            crc = CRC16(crc, (short) (recept[counter]));
                            temp[counter + 2] = recept[counter];
                        }
//                        ..calculate transmit CRC
                        temp[2 + receptSize] = DLE;
                        // The CRC covers the payload and ETX; the leading DLE SOH and the DLE
                        // before ETX are left out.
                        crc = CRC16(crc, (short) (ETX & 0xFF));
                        SdmHandler.gLogger.putt("connectAsMaster while case 3 Transmit checksum: %s\n", Integer.toBinaryString(crc));
                        temp[2 + 1 + receptSize] = ETX;
                        // The low byte goes first, the order the receiving side uses to fold the
                        // CRC down to zero.
                        temp[2 + 2 + receptSize] = (byte) crc;
                        temp[2 + 3 + receptSize] = (byte) (crc >> 8);

                        sendByte(channel, temp, WAIT_TIME_MILLISECONDS_1000);
                        state = 4;
                        count = 5;
                    }
                    break;
                    // Right after the frame, only DLE is accepted; anything else ends the
                    // handshake at once with 11 instead of retrying.
                    case 4:
//                        Wait for DEX answer DLE
                        if (Ch == DLE) {
                            state = 5;
                            count = 5;
                        } else {
                            return ERROR_CODE_NO_RESPONSE_DURING_CONNECT_AS_MASTER;
                        }
                        break;
                    case 5:
                        if (Ch == (byte)0x30 || Ch == (byte)0x31) {
//                            ..send desicions EOT
                            sendByte(channel, EOT, CHAR_DELAY);
                            return DEX_FAIL;
                        } else {
                            sendByte(channel, NAK, WAIT_TIME_MILLISECONDS_200);
                            state = 0;
                            count = 5;
                        }
                        break;
                    default:
                        count = 5;
                        break;
                }

            }
            // Same repeat rule as in exchangeData, with a 300 ms wait.
            if (!isDataReceived) {
                if (lastSentByte != -1) {
                    sendByte(channel, lastSentByte, WAIT_TIME_MILLISECONDS_300);
                } else if (lastSentByteArray != null) {
                    sendByte(channel, lastSentByteArray, WAIT_TIME_MILLISECONDS_300);
                }
            }
            count--;
        }

        return ERROR_CODE_NO_RESPONSE_DURING_CONNECT_AS_MASTER;
    }


    /**
     * Sends ENQ up to head times, 500 ms apart, and reads one byte after each. An ENQ in reply
     * gives DEX_MASTER and a DLE gives DEX_SLAVE; other bytes are consumed and ignored. When the
     * tries run out the result is DEX_STOPPED if a stop was requested, else DEX_FAIL.
     */
    int getConnection(int head) {
        SdmHandler.gLogger.putt("getConnection\n");
        int retry = 0;
        byte Ch;
        do {
//            ...send out ENQ waiting for DLE
            sendByte(channel, ENQ, WAIT_TIME_MILLISECONDS_500);
            // Only one byte is taken per probe; anything behind it stays in byteBuffer for the
            // handshake that follows.
            Ch = readByteData(CHAR_DELAY_ZERO);
            if (Ch != 0) {
                SdmHandler.gLogger.putt("getConnection Ch != 0\n");

                if (Ch == ENQ) {
                    SdmHandler.gLogger.putt("getConnection  ENQ\n");
                    Log.d(TAG, "Connecting as master...");
                    notifySessionStatus("Connecting as master...");
                    callback.onDexDownloading(addr, DexStatus.DOWNLOADING,  "Connecting as master...", null);
                    SdmHandler.gLogger.putt(": Connecting as master...\n");
                    return DEX_MASTER;
                } else if (Ch == DLE) {
                    SdmHandler.gLogger.putt("getConnection  DLE\n");
                    Log.d(TAG, "Connecting as slave...\n");
                    notifySessionStatus("Connecting as slave...");
                    callback.onDexDownloading(addr, DexStatus.DOWNLOADING,  "Connecting as slave...", null);
                    SdmHandler.gLogger.putt(": Connecting as slave...\n");
                    return DEX_SLAVE;
                }
            }
        } while (++retry < head && !isStopped);
        Log.d(TAG, "DEX Connection failed...");
        SdmHandler.gLogger.putt("getConnection failed\n");

        return isStopped ? DEX_STOPPED : DEX_FAIL;
    }

    /**
     * Answers the device's request frame: ENQ gets DLE 0x30, and a DLE SOH data DLE ETX crc frame
     * with a good CRC gets DLE 0x31 or otherwise a NAK. An EOT then returns 0. The frame contents
     * are used only for the CRC. Running out of tries returns 10.
     */
    int connectAsSlave() {
        SdmHandler.gLogger.putt("connectAsSlave\n");
        notifySessionStatus("Connect as slave");
        callback.onDexDownloading(addr, DexStatus.DOWNLOADING,  "Connect as slave",null);


        byte[] buffer = new byte[MAX_BUFFER];
        int position = 0;
        int state = 0;
        int CRC = 0;
        byte Ch;
        int count = 5;
        try {
            Thread.sleep(WAIT_TIME_MILLISECONDS_500);
        } catch (InterruptedException e) {
            SdmHandler.gLogger.putt("connectAsSlave InterruptedException\n");

            e.printStackTrace();
        }
        while (count > 0 && !isStopped) {
            SdmHandler.gLogger.putt("connectAsSlave retry\n");
            Ch = readByteData(CHAR_DELAY_ZERO);
            // 0x00 bytes cannot be told from an empty buffer and are skipped.
            if (Ch != 0) {
                SdmHandler.gLogger.putt("connectAsSlave retry Ch != 0\n");

                switch (state) {
                    case 0:
                        SdmHandler.gLogger.putt("connectAsSlave retry case 0\n");

                        // EOT closes this handshake with 0, and transfer then goes on to the next
                        // stage.
                        if (Ch == EOT) {
                            SdmHandler.gLogger.putt("connectAsSlave retry case 0 EOT\n");

                            return DEX_FAIL;
                        } else if (Ch == ENQ) {
                            SdmHandler.gLogger.putt("connectAsSlave retry case 0 ENQ\n");

                            sendByte(channel, DLE, WAIT_TIME_MILLISECONDS_15);
                            sendByte(channel, (byte)0x30, WAIT_TIME_MILLISECONDS_600);
                            state = 0;
                            count = 5;
                        } else if (Ch == DLE) {
                            SdmHandler.gLogger.putt("connectAsSlave retry case 0 DLE\n");

                            count = 5;
                            state = 1;
                        } else {
                            count = 5;
                        }
                        break;
                    case 1:
//                        ...waiting for SOH
                        SdmHandler.gLogger.putt("connectAsSlave retry case 1\n");


                        // Only SOH may follow the DLE here; any other byte drops back to idle.
                        if (Ch == SOH) {
                            SdmHandler.gLogger.putt("connectAsSlave retry case 1 SOH\n");

                            position = 0;
                            CRC = 0;
                            state = 2;
                            count = 5;
                        } else {
                            count = 5;
                            state = 0;
                        }
                        break;
                    case 2:
//                        ...recept data until DLE, start over if max buffer is reached
                        SdmHandler.gLogger.putt("connectAsSlave retry case 2\n");
                        if (Ch == DLE) {
//                            ...After data change state
                            SdmHandler.gLogger.putt("connectAsSlave retry case 1 DEL\n");

                            count = 5;
                            state = 3;
                        } else {
                            buffer[position] = (byte) Ch;
                            CRC = CRC16(CRC, (short) (Ch & 0xFF));
                            position++;
                            count = 5;
                            // On overflow the machine returns to idle without failing; the next
                            // SOH resets position.
                            if (position >= MAX_BUFFER) {
                                SdmHandler.gLogger.putt("connectAsSlave retry case 1 pos>=MAX_BUFFER\n");

                                state = 0;
                                count = 5;
                            }
                        }
                        break;
                    case 3:
//                        ...if character is ETX recept CRC
                        SdmHandler.gLogger.putt("connectAsSlave retry case 3\n");
                        // The frame must end with ETX; ETX is added to the CRC before the two CRC
                        // bytes.
                        if (Ch == ETX) {
                            SdmHandler.gLogger.putt("connectAsSlave retry case 3 ETX\n");

                            count = 5;
                            state = 4;
                            CRC = CRC16(CRC, (short) (Ch & 0xFF));
                        } else {
                            state = 0;
                            count = 5;
                        }
                        break;
                    case 4:
                        SdmHandler.gLogger.putt("connectAsSlave retry case 4\n");

                        count = 5;
                        state = 5;
                        CRC = CRC16(CRC, (short) (Ch & 0xFF));
                        break;
                    case 5:
//                        ...calculate CRC
                        SdmHandler.gLogger.putt("connectAsSlave retry case 5\n");
                        CRC = CRC16(CRC, (short) (Ch & 0xFF));
                        // Zero after both CRC bytes means the frame is intact; it is acknowledged
                        // with DLE 0x31 and the machine waits for EOT in state 0.
                        if (CRC == 0) {
                            SdmHandler.gLogger.putt("connectAsSlave retry case 5 CRC==0\n");

//                            ...Save data
                            sendByte(channel, DLE, WAIT_TIME_MILLISECONDS_15);
                            sendByte(channel, (byte)0x31, WAIT_TIME_MILLISECONDS_300);
                            count = 5;
                            state = 0;
//                            ...if received data continue
                        } else {
                            SdmHandler.gLogger.putt("connectAsSlave retry case 5 else\n");

                            sendByte(channel, NAK, WAIT_TIME_MILLISECONDS_300);
                            state = 0;
                            count = 5;
                        }
                        break;
                    default:
                        count = 5;
                        break;
                }
            }
            if (!isDataReceived) {
                if (lastSentByte != -1) {
                    sendByte(channel, lastSentByte, WAIT_TIME_MILLISECONDS_300);
                } else if (lastSentByteArray != null) {
                    sendByte(channel, lastSentByteArray, WAIT_TIME_MILLISECONDS_300);
                }
            }

            count--;
        }
        SdmHandler.gLogger.putt("connectAsSlave return 10\n");

        // Same value as ERROR_CODE_NO_RESPONSE_DURING_CONNECT_AS_SLAVE.
        return 10;
    }

    /**
     * Acts only when a download thread exists and its interrupt flag is clear. It reports STOPPED,
     * sets isStopped, wakes the thread and cancels the timeout. The thread then finishes through
     * startGetDex, which reports ERROR with whatever code the interrupted stage returned.
     */
    public void stopDEXDownloadTask() {
        SdmHandler.gLogger.putt("stopDEXDownloadTask\n");

        if (dexDownloadThread != null && !dexDownloadThread.isInterrupted()) {
            SdmHandler.gLogger.putt("stopDEXDownloadTask_1\n");

            callback.onDexDownloading(addr, DexStatus.STOPPED, "Stop DEX download task", null);

            notifySessionStatus("Stop DEX download task");

            // isStopped is set before the interrupt so the woken thread sees it, e.g. in the catch
            // after exchangeData's first sleep.
            isStopped = true;
            dexDownloadThread.interrupt();
            StopWaitingEndSession();
        }
    }
    /**
     * Status text goes only to the log, not to the host.
     */
    private void notifySessionStatus(String status) {
        SdmHandler.gLogger.putt("DEXDB9AuditDownloadHandler %s\n", status);
    }

    /**
     * Runs the whole protocol and returns 0 on success or a positive error code. A DLE answer
     * leads to connectAsMaster and then connectAsSlave; an ENQ answer leads to the reverse order.
     * Both paths end with exchangeData.
     */
    int transfer(int head) {


        SdmHandler.gLogger.putt("transfer\n");
        int result;
        switch (getConnection(CONNECT_TIMEOUT))
        {
            case DEX_SLAVE:
                SdmHandler.gLogger.putt("transfer DEX_SLAVE\n");
                // Error codes are all positive, so any result > 0 stops the sequence, while 0 lets
                // the next stage run.
                result = connectAsMaster(head, DEX_SLAVE);
                if (result > 0)
                {
                    return result;
                }

                result = connectAsSlave();
                if (result > 0)
                {
                    return result;
                }
                break;
            case DEX_STOPPED:
                SdmHandler.gLogger.putt("transfer DEX_STOPPED\n");
                return DEX_STOPPED;
            case DEX_MASTER:
                SdmHandler.gLogger.putt("transfer DEX_MASTER\n");
                result = connectAsSlave();
                if (result > 0)
                {
                    return result;
                }
                // In this order the handshake starts by sending ENQ and waiting for DLE 0x30
                // before its frame.
                result = connectAsMaster(head, DEX_MASTER);

                if (result > 0)
                {
                    return result;
                }
                break;

            // No usable answer to any of the ten probes.
            case DEX_FAIL:
                SdmHandler.gLogger.putt("transfer DEX_FAIL\n");
                return ERROR_CODE_NO_RESPONSE;

            // getConnection returns only DEX_FAIL, DEX_SLAVE, DEX_MASTER or DEX_STOPPED, all
            // handled above.
            default:
                SdmHandler.gLogger.putt("transfer default\n");
                return ERROR_CODE_WRONG_VM_ROLE;
        }
        result = exchangeData();
        if (result > 0)
        {
            return result;
        }

        return DEX_FAIL;
    }

    /**
     * Clears the per-session state before transfer, so timings, received bytes and audit data from
     * an earlier session do not carry over.
     */
    private int statCommunication(int head)
    {
                lastReceiveMilliseconds = 0;
                lastSendMilliseconds = 0;
                // A new list rather than clear(), so bytes from an earlier session are gone before
                // the first probe is sent.
                byteBuffer = Collections.synchronizedList(new LinkedList<Byte>());
                resultDex = new byte[0];

                return transfer(head);
    }

    /**
     * Turns a code from transfer into text; 0 and 14 have no case and give "Unknown error".
     */
    static String getStringRepresentationOfDexError(int  error) {

        switch (error) {

            case ERROR_CODE_NO_RESPONSE:

                return "No response from DEX";

            case ERROR_CODE_WRONG_VM_ROLE:

                return "Wrong VM role";

            case ERROR_CODE_NO_RESPONSE_DURING_CONNECT_AS_MASTER:

                return "No or wrong response during connect as master stage";

            case ERROR_CODE_NO_RESPONSE_DURING_CONNECT_AS_SLAVE:

                return "No or wrong response during connect as slave stage";

            case ERROR_CODE_NO_RESPONSE_DURING_EXCHANGE_DEX_DATA:

                return "No or wrong response during DEX exchange stage";
        }

        return "Unknown error";
    }

    /**
     * transfer returns these codes, plus 14 from a stop during getConnection; all are positive, so
     * callers can test result > 0.
     */
    public static final int ERROR_CODE_NO_RESPONSE = 13;
    public static final int ERROR_CODE_WRONG_VM_ROLE = 3;
    public static final int ERROR_CODE_NO_RESPONSE_DURING_CONNECT_AS_MASTER = 11;
    public static final int ERROR_CODE_NO_RESPONSE_DURING_CONNECT_AS_SLAVE = 10;
    public static final int ERROR_CODE_NO_RESPONSE_DURING_EXCHANGE_DEX_DATA = 12;
    public static final int ERROR_CODE_STOPPED = 14;


    /**
     * Bitwise reflected CRC-16 with polynomial 0xA001, fed LSB first, one bit per step over 8 bits
     * of data. For example, CRC16(0, 0x01) already holds 0xA001 after the first step. The result
     * stays within 16 bits.
     */
    private int CRC16(int crc, short data) {
        short i;
        int temp = 0;
        for (i = 0; i < 8; i++) {
            // The feedback bit is the XOR of the low bits of crc and data; when it is 1 the
            // polynomial bits 15, 13 and 0 get flipped.
            temp = ((crc & 0x0001) ^ (data & 0x01)) & 0x0001;
            // bit 14 of the value before shifting feeds bit 13
            int bit14 = (crc & 0x4000) >> 14;
            crc = (crc & 0xFFFF) >> 1;
            // Masking with 0x5FFE clears bits 15, 13 and 0 so the next lines can set them from the
            // feedback; bit 0 becomes temp XOR the shifted value's bit 0.
            crc = (crc & 0xFFFF & 0x5FFE & 0xFFFF | (((temp ^ (crc & 0x0001)) & 0x0001) & 0xFFFF)) & 0xFFFF;
            crc = ((temp << 15) & 0xFFFF) | crc;
            // Bit 13 takes old bit 14 XOR temp, completing the 0xA001 XOR when temp is 1.
            if ((bit14 ^ temp)==1) {
                crc = ((1 << 13) & 0xFFFF) | crc;
            }
            // Moves the next data bit into position; the 0xFFFF mask keeps the shift unsigned for
            // values with bit 7 set.
            data = (short) ((data & 0xFFFF) >> 1);
        }
        return crc;
    }

    /**
     * Returns a new array holding a followed by b, e.g. {1,2} and {3} give {1,2,3}; neither input
     * is changed.
     */
    public byte[] concat(byte[] a, byte[] b) {
        int aLen = a.length;
        int bLen = b.length;
        byte[] c = new byte[aLen+bLen];
        System.arraycopy(a, 0, c, 0, aLen);
        System.arraycopy(b, 0, c, aLen, bLen);
        return c;
    }


    /**
     * Outbound path: every byte the protocol sends is handed to onSendCmd together with the device
     * address.
     */
    public interface SendToSDMCallback {
        void onSendCmd(String addr, byte[] arr);

    }


    /**
     * Status path: status is the event kind, text a message or hex dump, and arr carries the audit
     * only with DOWNLOADED.
     */
    public interface DexCallback {
        void onDexDownloading(String addr, DexStatus status, String text, byte[] arr);
    }



}
