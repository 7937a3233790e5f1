/*
 * Builds and parses byte-stuffed serial frames laid out as 0x7E, address, command bytes, a
 * two-byte CRC, then 0x7E. To send, a frame is built through the field constructor or buildFrame,
 * and encode checksums the address and command bytes with crc16 before escape stuffs the body. To
 * receive, getUartFrame calls extractPacket, which cuts one flag-delimited packet out of a shared
 * input buffer and leaves the leftover bytes there. parse then unescapes the packet, checks the
 * CRC and hands it to processStandardResponse to fill the command fields. Both directions share
 * the address field and the command object.
 */
package com.garrobex.sionfclib;

import org.apache.http.util.ByteArrayBuffer;

public class UARTFrame {

    public PCSCCommand command;
    byte address;

    public UARTFrame()
    {
        command = new PCSCCommand();
    }

    public byte[] encode()
    {
        if (command == null)
        {
            return null;
        }
        byte[] responseCommand = command.toBytes();
        // Five extra bytes hold the two flags, the address and the two CRC bytes; a 3-byte command
        // gives an 8-byte frame, with the CRC at indexes 5 and 6 and the closing flag at 7.
        byte frame[] = new byte[responseCommand.length + 5];
        frame[0] = 0x7E;
        frame[1] = address;
        System.arraycopy(responseCommand, 0, frame, 2, responseCommand.length);
        // The CRC covers the address and the command bytes but not the flags, and it is stored
        // high byte first.
        short crc = crc16(frame, 1, responseCommand.length + 1);
        frame[responseCommand.length + 2] = (byte)((crc >> 8) & 0xFF);
        frame[responseCommand.length + 3] = (byte)(crc & 0xFF);
        frame[responseCommand.length + 4] = 0x7E;
        // Stuffing comes after the CRC, so the checksum is over unstuffed bytes; parse relies on
        // this by unescaping before it checks.
        return escape(frame);
    }
    
    /**
     * The first and last bytes are treated as flags and copied unchanged. Any 0x7D or 0x7E between
     * them becomes 0x7D followed by that byte XOR 0x20, so no flag value can appear inside the
     * body.
     */
    protected byte[] escape(byte[] frame)
    {
    	ByteArrayBuffer escapedBuffer = new ByteArrayBuffer(0);
    	escapedBuffer.append(frame[0]);
    	int i = 1;
    	while (i < frame.length-1) {
    		byte b = frame[i];
    		if (b == (byte)0x7D) {
    			escapedBuffer.append((byte)0x7D);
    			escapedBuffer.append((byte)0x5D);
    			BasicChip.logger.putt("updated 0x7D\n");
    		} else if (b == (byte)0x7E) {
    			escapedBuffer.append((byte)0x7D);
    			escapedBuffer.append((byte)0x5E);
    			BasicChip.logger.putt("updated 0x7E\n");
    		} else {
    			escapedBuffer.append(b);
    		}
    		i++;
    	}
    	escapedBuffer.append(frame[frame.length-1]);
    	return escapedBuffer.toByteArray();
    }
    
    public boolean parse(byte[] frameEscaped) {
    		byte[] frame = unescape(frameEscaped);

            // After unescaping, the received CRC sits just before the closing flag, high byte
            // first. The computed CRC runs from the address through the last data byte, which is
            // length minus four bytes starting at index 1.
            int fcs = ((frame[frame.length - 3] & 0xFF) << 8) | (frame[frame.length - 2] & 0xFF);
            int calcFCS = crc16(frame,  1, frame.length-4) & 0XFFFF;
            BasicChip.logger.putt("parseUartPacket\n");
            BasicChip.logger.putt("calcFCS: %04X\n", calcFCS);
            BasicChip.logger.putt("FCS: %04X\n", fcs);
            if (calcFCS != fcs) {
            	BasicChip.logger.putt("FCS is wrong, stop processing packet\n");
                return false;
            	}
            // If good FCS, then process packet
            this.address = (byte)(frame[1] & 0xFF);
            // Fields are read only after the CRC matches, so a corrupted packet leaves address and
            // command untouched.
            processStandardResponse(frame);
            
            return true;
    }
    
    /**
     * Reverses escape: 7D 5E becomes 7E and 7D 5D becomes 7D, and the extra i++ consumes the
     * second byte of the pair. A 0x7D followed by any other byte is copied as it is. The
     * frame[i+1] lookahead stays in range because the loop stops before the last byte.
     */
    protected byte[] unescape(byte[] frame) {
    	ByteArrayBuffer unescapedBuffer = new ByteArrayBuffer(0);
    	unescapedBuffer.append(frame[0]);
    	int i = 1;
    	while (i < frame.length-1) {
    		byte b = frame[i];
    		if ((b == (byte)0x7D) && (frame[i+1] == (byte)0x5E)) {
    			BasicChip.logger.putt("updated 7D 5E\n");
    			unescapedBuffer.append((byte)0x7E);
    			i++;
    		}
    		else if ((b == (byte)0x7D) && (frame[i+1] == (byte)0x5D)) {
    			BasicChip.logger.putt("updated 7D 5D\n");
    			unescapedBuffer.append((byte)0x7D);
    			i++;
    		} else {
    			unescapedBuffer.append(b);
    		}
    		i++;
    	}
    	unescapedBuffer.append(frame[frame.length-1]);
    	return unescapedBuffer.toByteArray();
    }

    public UARTFrame(int address, int messageType, int slot, int sequence, int status, byte[] data)
    {
        command = new PCSCCommand();
        this.address = (byte)address;
        command.messageType = (byte)messageType;
        command.slot = (byte)slot;
        command.sequence = (byte)sequence;
        command.status = (byte)status;
        command.setData(data);
    }

    /**
     * Bitwise CRC-16 using the reflected CCITT polynomial 0x8408, a start value of 0xFFFF and a
     * final complement. Each byte is taken least significant bit first; when the input bit differs
     * from the low CRC bit, the shifted CRC is XORed with the polynomial.
     */
    public static short crc16(byte[] bytes, int from, int len) {
        int crc = 0xFFFF;
        for (int j = from; j < len+from; j++) {
            int b = bytes[j] & 0xFF;
            for (int i = 0; i < 8; i++) {
                int bit = ((b   ) % 2);
                int c0 = ((crc   ) % 2);
                crc >>= 1;
                if (bit != c0) crc ^= 0x8408;
                b  >>= 1;
            }
        }
        return (short) (crc ^ 0xFFFF);
    }


    /**
     * Returns null when the buffer holds no complete packet or when the CRC fails. In the failing
     * case, extractPacket has already removed the packet from the buffer.
     */
    static public UARTFrame getUartFrame(ByteArrayBuffer buffer)
    {
        BasicChip.logger.putt("UARTFrame.getUartFrame\n");
        UARTFrame uartFrame = null;

        byte[] uartData = extractPacket(buffer);
        if (uartData != null)
        {
            BasicChip.logger.putt("UART packet detected!\n");
            UARTFrame uf = new UARTFrame();
            if (uf.parse(uartData))
            {
                uartFrame = uf;
                BasicChip.logger.putt("UART packet OK!\n");
            }
        }
        return uartFrame;
    }

    void processStandardResponse(byte[] frame)
    {
        BasicChip.logger.putt("processStandardUARTResponse\n");
        // Unescaped layout: 0 flag, 1 address, 2 type, 3-6 length (little-endian), 7 slot, 8
        // sequence, 9 status, 10-11 parameter, then data, then CRC and flag.
        int index = 2;
        command.messageType = (byte)(frame[index++] & 0xFF);

        // Short frames keep only the message type plus a copy of the whole frame.
        if (frame.length < 11) {
            command.rawFrame = frame.clone();
            return;
        }
        // 4-byte little-endian length
        int length = ((frame[index + 3] & 0xFF) << 24) | ((frame[index + 2] & 0xFF) << 16) |
                ((frame[index + 1] & 0xFF) << 8) | (frame[index] & 0xFF);
        index += 4;
        // slot, sequence, status and 2-byte parameter precede the data; CRC and flag follow it
        int available = frame.length - 3 - (index + 5);
        if (length < 0 || length > available) {
            BasicChip.logger.putt("length %d exceeds frame data (%d)\n", length, available);
            command.rawFrame = frame.clone();
            return;
        }
        command.setLength(length);

        command.slot = frame[index++];
        command.sequence = frame[index++];
        command.status = frame[index++];

        // The parameter is little-endian, like the length.
        short parameter = (short) ((frame[index + 1] & 0xFF) << 8 | (frame[index] & 0xFF));
        index += 2;
        command.parameter = parameter;

        if (command.getLength() > 0) {
            // there are some instructions
            BasicChip.logger.putt("instructions detected, length = %d\n", command.getLength());
            byte[] c = new byte[command.getLength()];
            System.arraycopy(frame, index, c, 0, command.getLength());
            command.setData(c);
            BasicChip.logger.putHex(c);
        }
        BasicChip.logger.putt("processStandardUARTResponse - OK\n");
    }

    final static public byte[] buildFrame(int address, int messageType, int slot, int sequence, int status, byte[] data) {
    	UARTFrame frame = new UARTFrame(address, messageType, slot, sequence, status, data);
    	return frame.encode();
    }

    private static int indexOf(byte b, byte[] byteArray, int start)
    {
        for (int i = start; i < byteArray.length; i++)
        {
            if (byteArray[i] == b)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Example: a buffer of AA 7E 01 02 7E 7E 05 yields 7E 01 02 7E and is left holding 7E 05. The
     * next call finds no second flag, returns null and leaves those bytes for more input.
     */
    private static byte[] extractPacket(ByteArrayBuffer buffer) {
        BasicChip.logger.putt("createUARTPacket: %d\n", buffer.length());
        byte[] dataPart = null;

        int startFlagByteIndex = indexOf((byte)0x7E, buffer.toByteArray(), 0);
        if (startFlagByteIndex != -1) {
            BasicChip.logger.putt("start UART packet received at %d\n", startFlagByteIndex);
            int stopFlagByteIndex = indexOf((byte)0x7E, buffer.toByteArray(), startFlagByteIndex + 1);
            if (stopFlagByteIndex != -1) {
                BasicChip.logger.putt("end UART packet received at %d\n", stopFlagByteIndex);
                byte[] remaining = null;
                if (stopFlagByteIndex < buffer.length() - 1) {
                    remaining = new byte[buffer.length() - stopFlagByteIndex - 1];
                    System.arraycopy(buffer.toByteArray(), stopFlagByteIndex + 1, remaining, 0, buffer.length() - stopFlagByteIndex - 1);
                    BasicChip.logger.putt("rest of UART packet for next iteration (%d)\n", remaining.length);
                }
                int receivedUartPacketLength = stopFlagByteIndex - startFlagByteIndex;
                // Two adjacent flags (7E 7E) are treated as the tail of an earlier packet and
                // dropped without returning data.
                if (receivedUartPacketLength > 1) {
                    // It seems that everything is correct
                    BasicChip.logger.putt("seems correct UART packet received: %d\n", receivedUartPacketLength + 1);
                	dataPart = new byte[receivedUartPacketLength + 1];
                    for (int i = startFlagByteIndex; i < stopFlagByteIndex + 1; i++) {
                        dataPart[i - startFlagByteIndex] = (byte) buffer.byteAt(i);
                    }

                } else {
                    BasicChip.logger.putt("rest of previous UART packet found. skip it\n");
                }
                // Clearing the buffer also discards any bytes before the opening flag; only the
                // bytes after the closing flag are put back.
                buffer.clear();
                if (remaining != null) {
                    buffer.append(remaining, 0, remaining.length);
                }
            }
        }
        return dataPart;
    }


}
