/*
 * Holds one LLRP reader's address together with its LLRP and Octane types, as public fields set by
 * the constructor.
 */
package com.garrobex.serialdevicemanager.llrp;

/**
 * An LLRP reader's IPv4 address and types.
 */
public class LlrpParams {
    public String address;
    public LLRP_TYPE llrpType;
    public LLRP_OCTANE_TYPE octaneLlrpType;

    public LlrpParams(String address, LLRP_TYPE llrpType, LLRP_OCTANE_TYPE octaneLlrpType) {
        this.address = address;
        this.llrpType = llrpType;
        this.octaneLlrpType = octaneLlrpType;
    }
}
