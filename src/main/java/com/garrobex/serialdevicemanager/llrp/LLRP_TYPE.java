package com.garrobex.serialdevicemanager.llrp;

/**
 * Families of LLRP readers: a plain LLRP reader, or an Octane gateway (xArray, xSpan). Passed to
 * the settings screens by ordinal.
 */
public enum LLRP_TYPE {
    /**
     * The settings screens get these by ordinal, so add new values only at the end.
     */
    LLRP,
    XARRAY,
    XSPAN
}
