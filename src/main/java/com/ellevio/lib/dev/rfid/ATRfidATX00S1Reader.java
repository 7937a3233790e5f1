/*
 * Adapts a serial-port RFID module to the ATRfidReader base class by receiving connection and
 * module events and forwarding each to the matching b(...) method. Each event is logged only when
 * GlobalData.a(1) holds. A connection is reported as Connected only after module.h() has completed
 * on a separate thread, so the listener never sees a connected reader whose module call failed.
 */
package com.ellevio.lib.dev.rfid;

import com.ellevio.lib.dev.ATRfidReader;
import com.ellevio.lib.dev.rfid.device.DevSerialPort;
import com.ellevio.lib.dev.rfid.device.event.IConnectionStateListener;
import com.ellevio.lib.dev.rfid.exception.ATRfidReaderException;
import com.ellevio.lib.dev.rfid.module.ModuleATX00S1;
import com.ellevio.lib.dev.rfid.module.event.IModuleEventListener;
import com.ellevio.lib.dev.rfid.type.ActionState;
import com.ellevio.lib.dev.rfid.type.ConnectionState;
import com.ellevio.lib.dev.rfid.type.ResultCode;
import com.ellevio.lib.diagnostics.ATLog;

public class ATRfidATX00S1Reader extends ATRfidReader implements IConnectionStateListener, IModuleEventListener {
	
	//////////////////////////////////////////////////////////////////////
	// Private Constant
	//////////////////////////////////////////////////////////////////////
	
	private static final String TAG = ATRfidATX00S1Reader.class.getSimpleName();
	
	
	//////////////////////////////////////////////////////////////////////
	// Private Member Variable
	//////////////////////////////////////////////////////////////////////
	
	private DevSerialPort serialPort;
    private ModuleATX00S1 module;
	
	
    //////////////////////////////////////////////////////////////////////
    // Constructor /  Destructor
    //////////////////////////////////////////////////////////////////////
    
    public ATRfidATX00S1Reader() {
    	// Creates the port from b() and 115200, then passes this reader to serialPort.a before
    	// building the module on that port.
    	serialPort = new DevSerialPort( b(), 115200 );
    	serialPort.a( this );
    	
    	module = new ModuleATX00S1( serialPort );
    }
	
        
    @Override
    public void onStateChanged2( ConnectionState state ) {
        if ( state == ConnectionState.Connected ) {
            new Thread( new Runnable() {
                @Override
                public void run() {
                    try {
                        // On exception the thread reports Disconnected and returns, so Connected
                        // is never sent for that attempt.
                        module.h();
                    } catch ( ATRfidReaderException e ) {
                        ATLog.c( TAG, e, "ERROR. onStateChanged(%s) - Failed to initialize module", ConnectionState.Connected );
                        b( ConnectionState.Disconnected );
                        return;
                    }
                    b( ConnectionState.Connected );
                }
            }).start();
        } else {
            // Every other state is forwarded unchanged on the calling thread.
            b( state );
        }    
        // This log runs at once, so it can appear before the worker thread reports the outcome of
        // a connection.
        if ( GlobalData.a( 1 ) ) {
            ATLog.e( TAG, "EVENT. onStateChanged(%s)", state );
        }
    }

    /**
     * Action, tag and access events get no extra checks; each is forwarded as received.
     */
    @Override
    public void onActionChanged2( ActionState state ) {
        b( state );
        if ( GlobalData.a( 1 ) ) {
            ATLog.e( TAG, "EVENT. onActionChanged(%s)", state );
        }        
    }

    @Override
    public void onReadTag2( String epcBuffer, int rssi, int antenna ) {
    	b( epcBuffer, rssi, antenna );
        if ( GlobalData.a( 1 ) ) {
            ATLog.e( TAG, "EVENT. onReadTag([%s], %d, %d)", epcBuffer, rssi, antenna );
        }        
    }

    @Override
    public void onAccessResult2( ResultCode resultCode, ActionState action, String epcBuffer, String accessBuffer, int bank, int index ) {
    	// Null buffers are forwarded as they are; only the log shows them as "NULL".
    	b( resultCode, action, epcBuffer, accessBuffer, bank, index );
        if ( GlobalData.a( 1 ) ) {
            ATLog.e( 
                    TAG, 
                    "EVENT. onAccessResult(%s, %s, [%s], [%s], %d, %d)",                     
                    resultCode,
                    action,
                    epcBuffer == null ? "NULL" : epcBuffer, 
                    accessBuffer == null ? "NULL" : accessBuffer, 
                    bank, 
                    index );            
        }    	
    }    
}
