package com.garrobex.scanners.nf4;

import java.util.ArrayList;

/**
 * One task of a chip job: the chip commands it sends, one reply after another. Creating the task
 * takes it off the chip's job.
 */
public class BasicTask {
    final int m_iTaskId;
    private final ArrayList<Integer> m_lstCommands = new ArrayList<>();
    private boolean m_bActive = false;

    public BasicTask(BasicChip chip, int taskId) {
        m_iTaskId = taskId;
        // With no job, nothing is removed.
        if (chip.job != null) {
            chip.job.removeTask(taskId);
        }
    }

    public int getTaskId() {
        return m_iTaskId;
    }

    public boolean isTaskActive() {
        return m_bActive;
    }

    public void startTask() {
        m_bActive = true;
    }

    public void endTask() {
        m_bActive = false;
    }

    public void putCommand(int cmd) {
        m_lstCommands.add(cmd);
    }

    /** queues the command before all others */
    public void putCommandNext(int cmd) {
        // Queue [A, B] becomes [L, A, B].
        m_lstCommands.add(0, cmd);
    }

    /** takes the next command off the queue; -1 when it is empty */
    public int getNextCommand() {
        // Commands must be 0 or more, because BasicChip takes any negative value as an empty
        // queue.
        return m_lstCommands.isEmpty() ? -1 : m_lstCommands.remove(0);
    }
}
