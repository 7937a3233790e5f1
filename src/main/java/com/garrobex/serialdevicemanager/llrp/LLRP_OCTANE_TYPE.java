package com.garrobex.serialdevicemanager.llrp;

/**
 * Report modes of an Octane gateway (xArray, xSpan): Direction feeds its tag reads to the
 * direction engine. Passed to the settings screens by ordinal.
 */
public enum LLRP_OCTANE_TYPE {
    /**
     * Keep this first, because the screens receive it by ordinal and reordering changes its
     * meaning.
     */
    Direction
}
