/*
 * Serializes BLE operations. Callers enqueue commands through the addCommand overloads, and
 * triggerNextCommand sends the queue head through SendCommandToBLE to the matching BLEConnection.
 * When that send returns status 0, the command is marked in progress, and later triggers do
 * nothing until the flag is cleared. The queue, the in-progress flag and dispatch are guarded by
 * mCommandLock. Writes stay at the queue head until they are sent or run out of retries, while
 * other types are removed before sending. A write delay set per address, or for "all", starts a
 * main-looper timer that clears the flag and triggers the next command when it expires.
 */
package com.garrobex.blelib;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Looper;

import com.garrobex.serialdevicemanager.utilssio.SearchableList;

import java.nio.ByteBuffer;
import java.util.NoSuchElementException;

public class BLEQueueHandler {

    /**
     * Extra attempts allowed for a WRITE_STRING that fails with status 8; with the counter check
     * in processNextCommand this gives four sends in total before the command is dropped.
     */
    public static final int RETRY_COUNT_MAX = 3;
    /**
     * Static, so one count is shared by every handler instance and every address;
     * processNextCommand resets it to 0 whenever a write is not being retried.
     */
    public static int mRetryCount;
    BLEConnectionList mConnList;
    private BLECommand mCurrentCommand;
    /**
     * Set by triggerNextCommand after a send that returned 0; while it is true, triggerNextCommand
     * dispatches nothing.
     */
    private boolean mCommandInProgress = false;
    /**
     * Non-null only between startTimeoutWrite and either the timer firing or
     * removeCallbacksTimeoutWrite.
     */
    private Handler mHandlerTimeoutWrite;                    // Timeout WriteProperty
    private BLECommandQueue mQueue;

    /**
     * A non-null value means a write delay is still running; processNextCommand then holds back
     * the next delayed write.
     */
    private Runnable timeoutWriteRunnable;
    /**
     * Delay entries keyed by device address or by "all"; setWriteTimeout replaces an entry with
     * the same key instead of adding a second one.
     */
    SearchableList<DelayWrData> listDelayWriteData = new SearchableList<>();
    /**
     * Guards the queue, the in-progress flag and dispatch; synchronized blocks are reentrant, so
     * processNextCommand can call getNextElementCommand and getNextCommand while
     * triggerNextCommand already holds the lock.
     */
    public volatile Object mCommandLock = new Object();
    /**
     * Hold the values of the latest setWriteTimeout call; the delays applied to writes are read
     * from listDelayWriteData.
     */
    long lWriteTimeout = 0;
    String sWrTimeoutAddress = "";
    /**
     * One delay setting: Address is a device address or "all", and lDelay is the milliseconds
     * passed to postDelayed.
     */
    public class DelayWrData
    {
        String Address;
        long lDelay;
        public DelayWrData(String address,long lDelay)
        {
            Address = address;
            this.lDelay=lDelay;
        }
        /**
         * Yields only the address, so an entry prints as its key.
         */
        @Override
        public String toString()
        {
            return Address;
        }
    }

    BLEQueueHandler(BLEConnectionList connList) {
        mConnList = connList;
        mQueue=new BLECommandQueue();
    }

    /**
     * Only zeroes the shared retry counter.
     */
    private void resetBuffers() {
        mRetryCount=0;
    }

    /**
     * Dispatches one command synchronously and returns a status code: 0 success, 1 no connection
     * list, 2 no connection for the address, 3 GATT not connected, 4 to 9 the connect, disconnect,
     * notify, read, string-write or byte-write call returned false, 10 characteristic not found,
     * 11 unknown type. Every nonzero code also stores an error message on the command.
     */
    int SendCommandToBLE(BLECommand cmd)
    {
        // Declare a characteristic and assign null (no characteristic) to it
        BluetoothGattCharacteristic gattCharacteristic = null;
        String addr = cmd.getAddr();
        BLEcmdType type = cmd.getType();
        boolean enabled = cmd.getBoolean();
        String service =cmd.getService();
        String characteristic =cmd.getCharacteristic();
        // Get a connection instance for this gatt object
        int iStatusCommand;
        if (mConnList != null) {
            BLEConnection connection = mConnList.getConnection(addr);
            if (connection == null) {
                BLEService.gLogger.putt("Connection == null\n");
                String sError = "connection is null";
                cmd.setErrorMessage(sError);
                iStatusCommand = 2;
            }
            // Every command except CONNECT needs a connected GATT
            else if (type != BLEcmdType.CONNECT && !isGattConnected(addr)) {
                BLEService.gLogger.putt("GATT == null\n");
                String sError = "GATT is null";
                cmd.setErrorMessage(sError);
                iStatusCommand = 3;
            }
            else // Connection != null
            {
                // All commands needs at least the address, some can work without the characteristic.

                // If they provide a characteristic, attempt to find it.
                if (characteristic != null)
                {
                    // A non-empty service narrows the lookup to that service, otherwise
                    // findCharacteristic searches the connection without one. A null
                    // characteristic leaves gattCharacteristic null, which NOTIFY, READ and both
                    // writes turn into status 10.
                    if (service != null && service.length()>0) gattCharacteristic = connection.getCharacteristic2(service, characteristic);
                    else gattCharacteristic = connection.findCharacteristic(characteristic);
                }

                // The log text is built before dispatch, extended by each case, and written once
                // after the switch.
                String str = "SendBLECommand." +
                        String.format("[characteristic=%s]:\n",
                                gattCharacteristic != null ? BLEGattAttributes.lookup(characteristic, gattCharacteristic.getUuid().toString()) : "") +
                        String.format("[addr=%s] ", addr) +
                        String.format("[type=%s]\n", type.toString());

                // Switch on all command types.
                switch (type) {

                    case CONNECT:
                        str = str + " CONNECT\n";
                        // enabled comes from the command's boolean and is passed straight to
                        // connect.
                        if (!connection.connect(addr, enabled)) {
                            String sError = "CONNECT error";
                            cmd.setErrorMessage(sError);
                            iStatusCommand = 4;
                        }
                        else iStatusCommand=0;
                        break;

                    case DISCONNECT:
                        str = str + " DISCONNECT\n";
                        if (!connection.disconnectWithRefresh())
                        {
                            String sError = "DISCONNECT error";
                            cmd.setErrorMessage(sError);
                            iStatusCommand = 5;
                        }
                        else iStatusCommand=0;

                        break;

                    case NOTIFY:
                      if (gattCharacteristic != null)
                      {
                            str = str + String.format(" NOTIFY: %B\n", cmd.getBoolean());

                            if (!connection.setCharacteristicNotification(gattCharacteristic, cmd.getBoolean())) {
                                String sError = "NOTIFY error";
                                cmd.setErrorMessage(sError);
                                iStatusCommand = 6;
                            }
                            else iStatusCommand=0;
                        }
                        else {
                            String sError = "NOTIFY error: Characteristic is null";
                            cmd.setErrorMessage(sError);
                            iStatusCommand = 10;
                        }
                        break;

                    case READ:
                        if (gattCharacteristic != null)
                        {
                            str = str + " READ\n";
                            if (!connection.readCharacteristic(gattCharacteristic)) {
                                String sError = "READ error";
                                cmd.setErrorMessage(sError);
                                iStatusCommand = 7;
                            }
                            else iStatusCommand=0;
                        }
                        else {
                            String sError = "READ error: Characteristic is null";
                            cmd.setErrorMessage(sError);
                            iStatusCommand = 10;
                        }
                        break;

                    case WRITE_STRING:
                        if (gattCharacteristic != null) {

                            String sValue = cmd.getStringData();
                            str = str + String.format(" WRITE_STRING[%d]: %s\n", sValue.length(), sValue);

                            // setValue stores the string in the characteristic before the write
                            // request is issued.
                            gattCharacteristic.setValue(sValue);
                            if (!connection.writeCharacteristic(gattCharacteristic)) {
                                String sError = "WRITE_STRING error";
                                cmd.setErrorMessage(sError);
                                iStatusCommand = 8;
                            }
                            else iStatusCommand=0;
                        }
                        else
                        {
                            String sError = "WRITE_STRING error: Characteristic is null";
                            cmd.setErrorMessage(sError);
                            iStatusCommand = 10;
                        }
                        break;

                    case WRITE_BYTES:
                        if (gattCharacteristic != null) {
                            // array() returns the whole backing array of the buffer, so position
                            // and limit are ignored and a buffer without an accessible array
                            // throws; this same array is logged byte by byte and then written.
                            byte [] bytes = cmd.getBinaryData().array();
                            str = str + String.format(" WRITE_BYTES:[%d] ", bytes.length);
                            for(int ii=0; ii<bytes.length; ++ii) str = str + String.format("[%02X]", bytes[ii]);
                            str = str + "\n";

                            gattCharacteristic.setValue(cmd.getBinaryData().array());
                            if (!connection.writeCharacteristic(gattCharacteristic)) {
                                String sError = "WRITE_BYTES error";
                                cmd.setErrorMessage(sError);
                                iStatusCommand = 9;
                            }
                            else iStatusCommand=0;
                        }
                        else
                        {
                            String sError = "WRITE_BYTES error: Characteristic is null";
                            cmd.setErrorMessage(sError);
                            iStatusCommand = 10;
                        }
                        break;

                    default:
                        String sError = "Undefined command";
                        cmd.setErrorMessage(sError);
                        iStatusCommand = 11;
                        break;
                }
                BLEService.gLogger.putt(str);
            }
        }
        else {
            BLEService.gLogger.putt("ConnectionList == null\n");
            String sError = "device is not connected";
            cmd.setErrorMessage(sError);
            iStatusCommand = 1;
        }
        BLEService.gLogger.putt("*** BLEQueueHandler:SendCommandToBLE.End. Status:%d ****\n", iStatusCommand);
        return iStatusCommand;
    }


    /**
     * Each overload logs the queue size before adding, so the logged size excludes the new
     * command. The return value is the queue's add result, and adding does not dispatch anything;
     * triggerNextCommand must be called for that.
     */
    boolean addCommand(String addr, BLEcmdType type ) {
        synchronized (mCommandLock) {
        BLEService.gLogger.putt("BLEQueueHandler:addCommand:[%s] size: %d type: %s\n", addr, mQueue.size(), type.name());
        return mQueue.add(new BLECommand(addr, type));
        }
    }

    boolean addCommand(String addr, BLEcmdType type, boolean boolVal ) {
        synchronized (mCommandLock) {
            BLEService.gLogger.putt("BLEQueueHandler:addCommand:[%s] size: %d type: %s\n", addr, mQueue.size(), type.name());
            return mQueue.add(new BLECommand(addr, type, boolVal));
        }
    }

    boolean addCommand(String addr, BLEcmdType type, String characteristic ) {
        synchronized (mCommandLock) {
            BLEService.gLogger.putt("BLEQueueHandler:addCommand:[%s] size: %d type: %s characteristic: %s\n", addr, mQueue.size(), type.name(), BLEGattAttributes.lookup(characteristic, characteristic));
            return mQueue.add(new BLECommand(addr, type, characteristic));
        }
    }

    boolean addCommand(String addr, BLEcmdType type, String characteristic, boolean boolVal ) {
        synchronized (mCommandLock) {
            BLEService.gLogger.putt("BLEQueueHandler:addCommand:[%s] size: %d type: %s characteristic: %s\n", addr, mQueue.size(), type.name(), BLEGattAttributes.lookup(characteristic, characteristic));
            return mQueue.add(new BLECommand(addr, type, characteristic, boolVal));
        }
    }

    boolean addCommand(String addr, BLEcmdType type, String service, String characteristic, boolean boolVal ) {
        synchronized (mCommandLock) {
            BLEService.gLogger.putt("BLEQueueHandler:addCommand:[%s] size: %d type: %s characteristic: %s\n", addr, mQueue.size(), type.name(), BLEGattAttributes.lookup(characteristic, characteristic));
            return mQueue.add(new BLECommand(addr, type, service, characteristic, boolVal));
        }
    }
    boolean addCommand(String addr, BLEcmdType type, String service, String characteristic) {
        synchronized (mCommandLock) {
            BLEService.gLogger.putt("BLEQueueHandler:addCommand:[%s] size: %d type: %s characteristic: %s\n", addr, mQueue.size(), type.name(), BLEGattAttributes.lookup(service, service));
            return mQueue.add(new BLECommand(addr, type, service, characteristic));
        }
    }
    boolean addCommand(String addr, BLEcmdType type, String service, String characteristic, String stringValue) {
        synchronized (mCommandLock) {
            BLEService.gLogger.putt("BLEQueueHandler:addCommand:[%s] size: %d type: %s characteristic: %s\n", addr, mQueue.size(), type.name(), BLEGattAttributes.lookup(characteristic, characteristic));
            return mQueue.add(new BLECommand(addr, type, service, characteristic, stringValue));
        }
    }

    boolean addCommand(String addr, BLEcmdType type, String characteristic, ByteBuffer buffer) {
        synchronized (mCommandLock) {
            BLEService.gLogger.putt("BLEQueueHandler:addCommand:[%s] size: %d type: %s characteristic: %s\n", addr, mQueue.size(), type.name(), BLEGattAttributes.lookup(characteristic, characteristic));
            return mQueue.add(new BLECommand(addr, type, characteristic, buffer));
        }
    }

    boolean addCommand(String addr, BLEcmdType type, String service, String characteristic, ByteBuffer buffer) {
        synchronized (mCommandLock) {
            BLEService.gLogger.putt("BLEQueueHandler:addCommand:[%s] size: %d type: %s characteristic: %s\n", addr, mQueue.size(), type.name(), BLEGattAttributes.lookup(characteristic, characteristic));
            return mQueue.add(new BLECommand(addr, type, service, characteristic, buffer));
        }
    }

    /**
     * Cancels any pending write delay before dropping addr's commands. The in-progress flag is
     * cleared only if nothing is left for any address; otherwise it keeps its value.
     */
    public void clearQueue(String addr)
    {
        BLEService.gLogger.putt("BLEQueueHandler:clearQueue commands: %s\n", addr);
        synchronized (mCommandLock) {
            removeCallbacksTimeoutWrite();
            mQueue.clear(addr);
            if (mQueue.size() == 0) {
                setCommandInProgress(false);
            }
        }
    }

    /**
     * Removes and returns the head, or null on an empty queue.
     */
    BLECommand getNextCommand() {
        synchronized (mCommandLock) {
            BLECommand bleCmd = null;
            try {
                bleCmd = mQueue.remove();
            } catch (NoSuchElementException e)
            {
                return null;
            }
            return bleCmd;
        }
    }

    /**
     * Peeks at the head without removing it and returns null on an empty queue; processNextCommand
     * relies on this so a write stays queued until it is done with.
     */
    BLECommand getNextElementCommand() {
        synchronized (mCommandLock) {
            BLECommand bleCmd = null;
            try {
                bleCmd = mQueue.element();
            } catch (NoSuchElementException e)
            {
                return null;
            }
            return bleCmd;
        }
    }

    boolean isCommandInProgress() {
        synchronized (mCommandLock) {
            return mCommandInProgress;
        }
    }

    public boolean isGattConnected(String addr)
    {
        if (mConnList!=null) {
            BLEConnection connection = mConnList.getConnection(addr);
            if (connection!=null) {
                // Only connection state 3 counts as connected; a missing list or a missing
                // connection also gives false.
                if (connection.getState() == 3)
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Called from triggerNextCommand with the lock held. Example: a 200 ms delay for "all" and two
     * queued writes. The first write starts the timer, is sent with status 0 and is removed, and
     * triggerNextCommand sets the flag. Further triggers do nothing until the timer fires after
     * 200 ms, clears the flag and triggers the second write, which starts a new timer.
     */
    BLECommand processNextCommand() {
        synchronized (mCommandLock) {
            BLECommand nextCommand = getNextElementCommand();
            mCurrentCommand = nextCommand;

            int iStatus = 0;
            if (mCurrentCommand != null) {
                // Writes are only peeked at here, so a failed one can stay at the head for a
                // retry; removal happens after the send.
                if (mCurrentCommand.getType() == BLEcmdType.WRITE_BYTES || mCurrentCommand.getType() == BLEcmdType.WRITE_STRING) {
                    DelayWrData data = listDelayWriteData.get(mCurrentCommand.getAddr());
                    // An entry for the address takes precedence over the "all" entry.
                    if (data == null) data = listDelayWriteData.get("all");
                    if (data != null) {
                        if (data.lDelay > 0) {

                            BLEService.gLogger.putt("BLEQueueHandler[TimeoutWrite]:processNextCommand[%s]: %d \n", data.Address, data.lDelay);
                            // A timer is still running, so the write is not sent. It gets status
                            // -1 and stays at the head, the nonzero status keeps
                            // triggerNextCommand from setting the flag, and the timer's own
                            // trigger picks it up later.
                            if (timeoutWriteRunnable != null) {
                                BLEService.gLogger.putt("BLEQueueHandler[TimeoutWrite]:processNextCommand. In timeout of Write \n");
                                mCurrentCommand.setStatus(-1);
                                setCommandInProgress(false);
                                mCurrentCommand = null;
                                return nextCommand;
                            }

                            // The timer length comes from data.lDelay of the matched entry.
                            startTimeoutWrite(data.lDelay);
                        }
                    }
                }
                else {
                    // Non-write commands are removed before sending, so they are never retried,
                    // whatever their status.
                    getNextCommand();
                }
                iStatus = SendCommandToBLE(mCurrentCommand);
                mCurrentCommand.setStatus(iStatus);
                BLEService.gLogger.putt("status :%d\n", iStatus);

                if (mCurrentCommand.getType() == BLEcmdType.WRITE_BYTES || mCurrentCommand.getType() == BLEcmdType.WRITE_STRING) {
                    // Only status 8, a failed WRITE_STRING, is retried; a failed WRITE_BYTES with
                    // status 9 is removed like a success. Example: failures with the counter at 0,
                    // 1 and 2 raise it to 3 and keep the write queued, and because status 8 leaves
                    // the flag false, the next trigger resends it. A fourth failure finds 3,
                    // resets the counter and removes the write.
                    if (iStatus == 8 && mRetryCount < RETRY_COUNT_MAX) {
                        BLEService.gLogger.putt("BLEQueueHandler:processNextCommand. write error. (RetryCount=%d) \n", mRetryCount);
                        if (mRetryCount < RETRY_COUNT_MAX) {
                            mRetryCount++;
                            BLEService.gLogger.putt("BLEQueueHandler:processNextCommand. mRetryCount < RETRY_COUNT_MAX \n");
                        }
                        else //Нет возможности послать пакет повторно.
                        {
                            getNextCommand();
                        }
                    }
                    else {
                        mRetryCount=0;
                        getNextCommand();
                    }
                }
            }
            else {
                // The queue is empty here, so the remove just returns null and the flag is
                // cleared.
                getNextCommand();
                setCommandInProgress(false);
                mCurrentCommand = null;
            }
            return nextCommand;
        }
    }

    /**
     * Not synchronized itself; clearQueue calls it under the lock. Nulling timeoutWriteRunnable
     * lets the next delayed write start a fresh timer instead of being held back.
     */
    void removeCallbacksTimeoutWrite() {
        if (mHandlerTimeoutWrite != null) {
            BLEService.gLogger.putt("BLEQueueHandler[TimeoutWrite]:removeCallbacksTimeoutWrite.true\n");
            if (timeoutWriteRunnable!=null) {
                mHandlerTimeoutWrite.removeCallbacks (timeoutWriteRunnable);
                timeoutWriteRunnable=null;
            }
            mHandlerTimeoutWrite=null;
        } else BLEService.gLogger.putt("BLEQueueHandler[TimeoutWrite]:removeCallbacksTimeoutWrite.false\n");
    }

    /**
     * Also reached from the timer on the main thread, hence the lock.
     */
    void setCommandInProgress(boolean inProgress) {
        synchronized (mCommandLock) {
            mCommandInProgress = inProgress;
            if (BLEService.iLogMode == 2) BLEService.gLogger.putt("BLEQueueHandler:setCommandInProgress=%B\n", inProgress);
        }
    }

    /**
     * Stores or replaces the delay entry for sAddress, using the key "all" for every address. It
     * also sets lWriteTimeout; each delayed write takes the delay of its own entry.
     */
    void setWriteTimeout(String sAddress, long lDelay)
    {
        sWrTimeoutAddress = sAddress;
        lWriteTimeout=lDelay;
        DelayWrData data = new DelayWrData(sWrTimeoutAddress,lDelay);
        // set replaces a matching entry; the code treats a result of -1 as no match, and only then
        // appends the new entry.
        int iInd = listDelayWriteData.set(sWrTimeoutAddress, data );
        if (iInd==-1) listDelayWriteData.add(data);
        BLEService.gLogger.putt("BLEQueueHandler:setWriteTimeout. [%s] Delay:%d ListSize:%d Ind:%d\n", sWrTimeoutAddress, lDelay, listDelayWriteData.size(), iInd);
    }

    /**
     * Only called from processNextCommand when no timer is pending, so a live Handler and Runnable
     * are never overwritten.
     */
    void startTimeoutWrite(long lDelay)
    {
        BLEService.gLogger.putt("BLEQueueHandler[TimeoutWrite]:StartTimeoutWrite (Queue size: %d)\n", mQueue.size());
        mHandlerTimeoutWrite = new Handler(Looper.getMainLooper());
        timeoutWriteRunnable= ()->
        {
            // Clearing both references first lets the triggered write start its own timer.
            // Clearing the flag lets triggerNextCommand dispatch even while the previous command
            // is still marked in progress.
            timeoutWriteRunnable=null;
            mHandlerTimeoutWrite = null;
            setCommandInProgress(false);
            BLEService.gLogger.putt("BLEQueueHandler[TimeoutWrite]:timeoutWriteRunnable.run() (Queue size: %d)\n", mQueue.size());
            triggerNextCommand();
        };
        // lDelay is in milliseconds; the runnable runs on the main looper, whatever thread called
        // this.
        mHandlerTimeoutWrite.postDelayed(timeoutWriteRunnable, lDelay);
    }

    /**
     * Entry point for dispatch. It returns the command that was processed or held back, or null
     * when the queue was empty or a command is in progress. The flag is set only for status 0, so
     * failures, held writes and retries leave the next call free to dispatch.
     */
    public BLECommand triggerNextCommand() {
        BLECommand bleCmd = null;
        synchronized (mCommandLock) {
            if (!isCommandInProgress()) {
                bleCmd = processNextCommand();
                //Команду только что успешно отправили. Если все прошло плохо, то через
                //processNextCommand bool сразу станет false.
                if (bleCmd!=null && bleCmd.getStatus()==0) setCommandInProgress(true);
            }
            else BLEService.gLogger.putt("BLEQueueHandler:Command in progress, not triggering\n");
        }
        // Logged outside the lock, and only when iLogMode is 2.
        if (BLEService.iLogMode == 2) if (bleCmd != null) BLEService.gLogger.putt("BLEQueueHandler:triggerNextCommand. Type:%s\n", bleCmd.getType()); else BLEService.gLogger.putt("BLEQueueHandler:triggerNextCommand. NULL\n");
        return bleCmd;
    }
}
