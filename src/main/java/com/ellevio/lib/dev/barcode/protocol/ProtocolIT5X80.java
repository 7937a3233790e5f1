/*
 * Reads a scanner's byte stream on a background thread, decodes it with a configurable charset and
 * splits it into either barcode results or command replies. DataRecvThread accumulates text and
 * hands it to parseBuffer, whose return value tells the loop how many characters were consumed. In
 * multi-packet mode it cuts at the end marker and passes the barcode to the listener. While a
 * command reply is awaited, it cuts at the start or stop marker and wakes the waiter through
 * CommandResponse. Watcher checks twice a second and signals a timeout when a watched command runs
 * longer than timeoutMs; streams, flags and timing fields on the outer object are shared by both
 * threads.
 */
package com.ellevio.lib.dev.barcode.protocol;

import android.os.SystemClock;

import com.ellevio.lib.dev.barcode.honeywell.type.Barcode2dType;
import com.ellevio.lib.dev.event.Scan2dEventListener;
import com.ellevio.lib.diagnostics.ATLog;
import com.ellevio.lib.util.HexDump;
import com.ellevio.lib.util.StringUtil;
import com.ellevio.lib.util.SysUtil;

import java.io.InputStream;
import java.io.OutputStream;

public class ProtocolIT5X80 {

	//////////////////////////////////////////////////////////////////////
	// Private Constant
	//////////////////////////////////////////////////////////////////////
	
	private static final String TAG = ProtocolIT5X80.class.getSimpleName(); 
	
	
	

	
	//////////////////////////////////////////////////////////////////////
	// Private Class
	//////////////////////////////////////////////////////////////////////
	
	private class CommandResponse {

		/**
		 * True while a caller awaits a reply; a response or a timeout clears it, so only the first
		 * of the two wakes the waiters and the other just logs.
		 */
		private boolean waiting;
		private String command;
		
		public boolean isWaiting() {
			synchronized( this ) {
				return waiting;
			}
		}		

		/**
		 * Clears waiting before notifying so a woken waiter sees the reply as delivered; if
		 * waiting was already false, nothing is notified.
		 */
		public void setResponse2( String data ) {
			ATLog.e( TAG, "INFO. setResponse()" );
			if (waiting) {
				waiting = false;
				synchronized( this ) {
					 notifyAll();
				}					
			} else {
				ATLog.d( TAG, "ERROR. Failed to setResponse(" + command + ")" );
			}			
		}

		public void setTimeout2() {
			if (waiting) {	
				waiting = false;
				synchronized( this ) {
					notifyAll();
				}					
			} else {
				ATLog.d( TAG, "ERROR. Failed to setTimeout(" + command + ")" );
			}
		}
	}
	
	private class Watcher extends Thread {
		
		ProtocolIT5X80 owner;
		
		@Override
		public void run() {
			
            ATLog.c( TAG, "DEBUG. Start Watching Thread" );
            
			// Runs for the life of the thread; each pass sleeps about 500 ms, so a timeout is
			// noticed up to half a second late, and an interrupt only cuts one sleep short.
			for ( ; ; ) {
                
                try {
                    Thread.sleep( 500 );
                } catch (InterruptedException e) {      
                }

                if ( !owner.isWatching() ) {
                    continue;
                }
				
				long elapsed = owner.elapsedSinceReset();
				
                ATLog.c( TAG, "DEBUG. Watching [%d, %d]", elapsed, owner.timeoutMs );
                
				// With timeoutMs of 3000, a watch reset 3400 ms ago fires here; a timeoutMs of
				// zero or less never signals a timeout but still ends the watch.
				if ( elapsed > owner.timeoutMs ) {
					
                    if ( owner.timeoutMs > 0 ) {
                        owner.response.setTimeout2();
                    }						
					
                    owner.resetWatch();
				}
			}
		}
	}

	

	/**
	 * Data Receive
	 */	
	private class DataRecvThread extends Thread {

        ProtocolIT5X80 outer;
        
		private String startMarker;
		private String stopMarker;
		private String endMarker;
		
		private boolean running;
			
		@Override
		public void run() {
			
			ATLog.e( TAG, "INFO. Start data receive thread" );

			// Fixed 8192-byte buffers: buffer holds one read, array collects the reads of a
			// multi-packet message.
			byte[] buffer = new byte[ 8192 ];
			byte[] array = new byte[ 8192 ];

			// temp carries unconsumed text between reads; length counts the bytes stored in array.
			String temp = "";
			int length = 0;

			running = true;
			
			while ( running ) {

				try {
                    // Polls instead of blocking in read, calling SysUtil.a(10) when nothing is
                    // available, so running is rechecked between polls.
                    if ( outer.inputStream.available() == 0 ) {
                        SysUtil.a( 10 );
					    continue;
                    }                    
                    

                    int readSize = outer.inputStream.read( buffer, 0, buffer.length );      
                    ATLog.c( TAG, "RECV. [%s]", HexDump.a( buffer, 0, readSize ) );
                    
					// Multi-packet mode re-decodes the whole accumulated byte array each time, so
					// a multi-byte character split across reads decodes once both halves are
					// present; otherwise each read is decoded alone and appended.
					if ( outer.multiPacket ) {
                        System.arraycopy( buffer, 0, array, length, readSize );
                        length += readSize;
						temp = new String( array, 0, length, outer.charsetName );         
					} else {
						String data = new String( buffer, 0, readSize, outer.charsetName );
						temp += data;
					}					

					if ( readSize > 0 ) {                              
						
						// The unconsumed tail is kept for the next read; only a fully consumed
						// buffer resets the byte count.
						int offset = parseBuffer( temp );
						if ( offset > 0) {
							if ( offset < temp.length() ) {
								temp = temp.substring( offset );
							} else {
								temp = "";
								length = 0;
							}
						}
					}
					
				} catch ( Exception e ) {
					// Any read or decode error closes both streams and stops this loop.
					ATLog.d( TAG, "ERROR. Failed to receive data...", e );
					closeStreams();
				}
			}
			
			ATLog.e( TAG, "INFO. Stop data receive thread" );
		}
		
		/**
		 * Returns how many leading characters of buffer were consumed, 0 when no complete message
		 * was found; which parse runs depends on the current mode.
		 */
		private int parseBuffer( String buffer ) {
			
			String temp = buffer;
			
            ATLog.c( TAG, "DEBUG. Analyze [" + StringUtil.a( buffer ) + "]" );
            
			int startIndex = 0; 

			if ( outer.multiPacket ) {

				while ( true ) {

					// Uses the last end marker, so everything before it, including earlier
					// markers, becomes one barcode message.
					int index = temp.lastIndexOf( endMarker );
					if ( index < 0 ) {
						break;
					}

					// Analyze Buffer
					String data;
                    String remains;
					if ( temp.length() > ( index + endMarker.length() ) ) {
						// Data stops just before the end marker; with
						// "Xabc" followed by the marker at index 4, data is "Xabc".
						data = temp.substring( 0, index );
						remains = temp.substring( index + endMarker.length() );
					} else {
						data = temp.substring( 0, index );
						remains = "";
					}
										
					// Leaves multi-packet mode after one complete message; the remains after the
					// last marker hold no marker, so the loop then exits.
					synchronized( this ) {
						outer.multiPacket = false;
					}

					// Consumed count: a 10-character buffer with 3 characters after the marker
					// gives 7.
					startIndex = buffer.length() - remains.length();
					  
					if ( data.length() > 0 ) {
						// Get Data (first character is the barcode type)
						Barcode2dType barcodeType = Barcode2dType.a( data.charAt( 0 ) );
						String barcodeData = data.substring( 1 );
						
						// Notify Event
						outer.listener.a( barcodeType, barcodeData );
					}
					
					temp = remains;
				}				
				
			} else if ( outer.response.isWaiting() ) {

				// indexOf treats -1 as 0, so the first search covers the whole text.
				int searchIndex = -1;

				while ( true ) {

					int index = temp.indexOf( startMarker, searchIndex );
					String data;
					String remains;
					// A start marker takes precedence; the stop marker is looked for only when
					// none is found, and either way data runs through the end of the marker found.
					if ( index >= 0 ) {

						// Analyze Buffer
						if ( temp.length() >= ( index + startMarker.length() ) ) {
							data = temp.substring( 0, index + startMarker.length() );
							remains = temp.substring( index + startMarker.length() );
						} else {
							data = temp;
							remains = "";
						}
						
					} else {
						
						// Search Stop Marker
						index = temp.indexOf( stopMarker, index );
						if ( index < 0 ) {
							break;
						}

						// Analyze Buffer
						if ( temp.length() >= ( index + stopMarker.length() ) ) {
							data = temp.substring( 0, index + stopMarker.length() );
							remains = temp.substring( index + stopMarker.length() );
						} else {
							data = temp;
							remains = "";
						}
					}

					startIndex = buffer.length() - remains.length();
												
                    // Calls SysUtil.a(50), then clears the watch so Watcher does not report a
                    // timeout for a command already answered.
                    SysUtil.a( 50 );
            
                    // Reset Watch
                    outer.resetWatch();
                        
                    // Drops everything from the last dot on, so "AB.C" plus a marker is delivered
                    // as "AB"; the dot's position also becomes the next search start.
                    searchIndex = data.lastIndexOf( "." );
                    if ( searchIndex >= 0 ) {
                        data = data.substring( 0, searchIndex );
                    }
                        
                    // Execute Notification
                    outer.response.setResponse2( data );                        
						
					temp = remains;
				}					
			} else {
				ATLog.d( TAG, "++++++++++++++++++++++++++++" );
				// With no mode active, all text is reported consumed and so discarded.
				startIndex = temp.length();
			}	
			
			return startIndex;
		}

        /**
         * Clearing running first ends the receive loop after this pass; each stream is closed in
         * its own try so a failure on one still lets the other close.
         */
        private void closeStreams() {			
			running = false;
            try {
                if ( outer.inputStream != null ) {
                    outer.inputStream.close();
                }
            } catch ( Exception e ) {   
                ATLog.d( TAG, "ERROR. Failed to close input stream.", e );
            }
            
            try {
                if ( outer.outputStream != null ) {
                    outer.outputStream.close();
                }
            } catch ( Exception e ) {
                ATLog.d( TAG, "ERROR. Failed to close output stream.", e );
            }
		}			
	}

	
	
	
	//////////////////////////////////////////////////////////////////////
	// Private Member Variable
	//////////////////////////////////////////////////////////////////////
	
    private Scan2dEventListener listener;    

    // Response
    private CommandResponse response;

    private InputStream inputStream;
    private OutputStream outputStream;

    private String charsetName;


	/**
	 * Selects how received text is parsed; parseBuffer clears it after one complete barcode
	 * message.
	 */
	private boolean multiPacket;
	
    private boolean watching;
    /**
     * Measured with elapsedRealtime, so wall-clock changes do not affect the timeout.
     */
    private long resetTime;
    private int timeoutMs;	

    private boolean isWatching() {
        return watching;
    }

    private long elapsedSinceReset() {
        return SystemClock.elapsedRealtime() - resetTime;
    }

    private void resetWatch() {
        ATLog.c( TAG, "DEBUG. Watching Reset!!!" );
        this.resetTime = SystemClock.elapsedRealtime();
        this.watching = false;
    }		
}
