package com.garrobex.sionfclib;

import java.util.ArrayList;

/**
 * A chip job (search tag, read or write user data, setup...): its id and the tasks that do it, run
 * in the order they were added. getNextTask() only looks at the next task; the task is taken off
 * the job when it is created (BasicTask). The job is active from start() until end().
 */
public class Job {
    private final int m_iJobId;
    private final ArrayList<Integer> m_lstTasks = new ArrayList<>();
    private boolean m_bActive = false;

    public Job(int jobId) {
        m_iJobId = jobId;
    }

    public int getJobId() {
        return m_iJobId;
    }

    public boolean isActive() {
        return m_bActive;
    }

    public void start() {
        m_bActive = true;
    }

    public void end() {
        m_bActive = false;
    }

    public void addTask(int task) {
        m_lstTasks.add(task);
    }

    public void removeTask(int task) {
        // Integer.valueOf makes this remove by value, not by index; only the first equal task
        // goes.
        m_lstTasks.remove(Integer.valueOf(task));
    }

    /** The next task to run, or -1 when none is left. */
    public int getNextTask() {
        // Only looks, never removes; -1 is the sign of an empty list, so no task can be -1.
        return m_lstTasks.isEmpty() ? -1 : m_lstTasks.get(0);
    }
}
