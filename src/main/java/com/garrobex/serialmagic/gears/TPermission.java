/*
 * Holds a permission request: its request code, permission name, explanation message and a request
 * counter that starts at zero.
 */
package com.garrobex.serialmagic.gears;

public class TPermission {
    int iREQUEST_CODE;
    String mPermission;
    String sMessage;
    int iCntRequests =0;

    public TPermission(int REQUEST_CODE, String mPermiss, String sMess){
        sMessage = sMess;
        iREQUEST_CODE = REQUEST_CODE;
        mPermission = mPermiss;
    }
}
