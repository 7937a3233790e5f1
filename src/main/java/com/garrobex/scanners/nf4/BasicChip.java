package com.garrobex.scanners.nf4;

import com.garrobex.sionfclib.Job;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static com.garrobex.scanners.ScannerHandler.gLogger;

/**
 * Base of a reader-chip driver. A job (search tag, read or write user data, setup...) is a list of
 * tasks, and a task is a queue of commands. The driver sends one command at a time; on each good
 * reply isStartNewCommandOrTask() sends the task's next command or starts the job's next task, and
 * when nothing is left the driver ends the job, whose result goes to the owner (jobFinished).
 */
public abstract class BasicChip {
    protected BasicChipInterface parent;
    protected Job job;
    protected BasicTask m_Task;
    protected BasicTag m_Tag;

    /** Mifare keys: the index in BasicTag.DEFAULT_KEYS_ARRAY, per block or sector when known */
    protected int m_KeyNum = 0;
    protected int m_defaultKeyNum = 0;
    protected Map<Integer, Integer> m_BlockMap = new HashMap<>();
    protected Map<Integer, Integer> m_SectorMap = new HashMap<>();
    protected Map<Integer, Boolean> mapIsSectorAuthenticated = new HashMap<>();
    private int m_iNextDefaultKey = 0;

    /** the data being written and how much of it has gone out */
    protected byte[] m_WriteUserData;
    protected int m_iWriteBufferOffset = 0;

    public BasicChip(BasicChipInterface bci) {
        parent = bci;
    }

    public abstract int getKeyForBlock(int block);

    /** a reply of the reader */
    public abstract byte[] newData(byte[] data);

    public abstract void noResponse(int cmd);

    protected abstract void sendCommand(int cmd);

    public abstract boolean startJob(int command);

    public abstract void startTask(int task);

    public BasicTag getTag() {
        return m_Tag;
    }

    /** Sends the task's next command or starts the job's next task; false when neither is left. */
    protected boolean isStartNewCommandOrTask() {
        int next;
        // The task's queue is drained first, so a task sends all its commands before the job moves
        // on.
        if (m_Task != null && (next = m_Task.getNextCommand()) >= 0) {
            sendCommand(next);
            return true;
        }
        if (job != null && job.isActive() && (next = job.getNextTask()) >= 0) {
            // The current task is ended before startTask begins the next one.
            if (m_Task != null) {
                m_Task.endTask();
            }
            startTask(next);
            return true;
        }
        // false: the caller ends the job (endJob).
        return false;
    }

    /** Ends the current task and job; an active job reports its result to the owner. */
    protected void endJob(int result) {
        // The task is ended even when the job is null or no longer active; only an active job is
        // reported.
        if (m_Task != null) {
            m_Task.endTask();
        }
        if (job != null && job.isActive()) {
            gLogger.putt("BasicChip.endJob %d result %d\n", job.getJobId(), result);
            job.end();
            parent.jobFinished(job.getJobId(), result);
        }
    }

    /** a new read or write: no sector is authenticated yet and the default keys start over */
    protected void loadDefaultKeys() {
        mapIsSectorAuthenticated.clear();
        resetDefaultKeysStack();
    }

    protected void resetDefaultKeysStack() {
        m_iNextDefaultKey = 0;
    }

    /** the next default key to try, or null when all were tried */
    protected byte[] getNextDefaultKey() {
        // Keys come in DEFAULT_KEYS_ARRAY order; after the last one this gives null until
        // resetDefaultKeysStack.
        if (m_iNextDefaultKey < BasicTag.DEFAULT_KEYS_ARRAY.length) {
            return BasicTag.DEFAULT_KEYS_ARRAY[m_iNextDefaultKey++];
        }
        return null;
    }

    protected byte[] getKey(int keyNum) {
        // An index out of range falls back to m_defaultKeyNum, which is not checked and must
        // itself be 0 to 3.
        if (keyNum < 0 || keyNum >= BasicTag.DEFAULT_KEYS_ARRAY.length) {
            keyNum = m_defaultKeyNum;
        }
        return BasicTag.DEFAULT_KEYS_ARRAY[keyNum];
    }

    protected boolean isAuthenticationRequired(int block) {
        // The sector is block / sector size, so Mifare Classic block 9 is sector 2; a sector with
        // no entry counts as not authenticated.
        return m_Tag.isAuthenticationRequired()
                && !Boolean.TRUE.equals(mapIsSectorAuthenticated.get(block / m_Tag.getSectorSize()));
    }

    protected boolean isWriteUserDataPresent() {
        return m_WriteUserData != null && m_iWriteBufferOffset < m_WriteUserData.length;
    }

    /** the next block's worth of the data being written, or null when all of it went out */
    protected byte[] getWriteUserDataPortion() {
        if (!isWriteUserDataPresent()) {
            return null;
        }
        // Example: 20 bytes with 16-byte blocks go out as 16 bytes, then 4; the short last part is
        // not padded here.
        int end = Math.min(m_iWriteBufferOffset + m_Tag.getBlockLength(), m_WriteUserData.length);
        byte[] portion = Arrays.copyOfRange(m_WriteUserData, m_iWriteBufferOffset, end);
        m_iWriteBufferOffset = end;
        return portion;
    }
}
