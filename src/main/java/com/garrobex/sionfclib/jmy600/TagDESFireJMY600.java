/*
 * Reads stored data from the tag's memory: appendReadData accumulates the chunks read into the
 * inherited buffer. Once the task is active, read setup is done and the length in the first two
 * bytes has been reached, removeTrailingNulls trims the zero padding. appendTlvStructure then
 * wraps the result between 0x03 and 0xFE and the block number is reset. Writing user data only
 * logs, and canReadNdef reports false.
 */
package com.garrobex.sionfclib.jmy600;

import com.garrobex.sionfclib.BasicChip;
import com.garrobex.sionfclib.BasicTag;
import com.garrobex.sionfclib.BasicTagInterface;

import java.util.Arrays;

import org.apache.http.util.ByteArrayBuffer;

public class TagDESFireJMY600 extends BasicTag {


    /**
     * Appended after the 3-byte value by wrapValue.
     */
    public static final byte[] trailerBytes = new byte[]{0x08, 0x00, 0x00};
    public static final byte[] headerBytes = new byte[]{0x01, 0x00, 0x00};

    TagDESFireJMY600(BasicTagInterface tagInterface)
    {
        super(tagInterface);
        this.startBlock = 7;
        this.blockSize = 8;
        this.fromBlock = 1;
        this.maxWriteSize = 1;
    }

    @Override
    public int getMinBlockCount()
    {
        return 4;
    }

    @Override
    public int getNextUserMemoryBlock(int block)
    {
        // A negative blockNumber is passed back unchanged; otherwise the next block is 8 further
        // on, so block 7 is followed by block 15.
        if (blockNumber < 0)
        {
            return blockNumber;
        }
        else
        {
            return block + blockSize;
        }
    }

    @Override
    public void writeUserData(int block, String data)
    {
        BasicChip.logger.putt("TagDesfire.writeUserData\n");
    }

    /**
     * Lower 24 bits, little-endian: 0x012345 becomes 45 23 01, and anything above bit 23 is
     * dropped.
     */
    public static byte[] intToBytes3(int value)
    {
        byte[] bytes = new byte[3];

        bytes[0] = (byte) (value);
        bytes[1] = (byte) (value >>> 8);
        bytes[2] = (byte) (value >>> 16);

        return bytes;
    }

    /**
     * Produces 7 bytes: 0x02, the three value bytes, then 08 00 00.
     */
    static public byte[] wrapValue(int value)
    {
        byte [] val = intToBytes3(value);
        ByteArrayBuffer tmpBuffer = new ByteArrayBuffer(0);
        tmpBuffer.append(0x02);
        tmpBuffer.append(val, 0, val.length);
        tmpBuffer.append(TagDESFireJMY600.trailerBytes, 0, TagDESFireJMY600.trailerBytes.length );
        return tmpBuffer.toByteArray();
    }

    private void appendTlvStructure()
    {
        BasicChip.logger.putt("TagDESFireJMY600.appendTVLStrucure\n");
        byte[] userData = buffer.toByteArray();
        // For 255 bytes or more, an extra 0xFF marker follows the 0x03 byte; both branches end
        // with the 0xFE terminator.
        if (userData.length >= 255)
        {
            BasicChip.logger.putt("TagDESFireJMY600.appendTVLStrucure length >= 255\n");
            ByteArrayBuffer tmpBuffer = new ByteArrayBuffer(0);
            tmpBuffer.append(0x03);
            tmpBuffer.append((byte) 0xFF);
            tmpBuffer.append(userData, 0, userData.length);
            tmpBuffer.append(0xFE);
            buffer = tmpBuffer;
        }
        else
        {
            BasicChip.logger.putt("TagDESFireJMY600.appendTVLStrucure < 255\n");
            ByteArrayBuffer tmpBuffer = new ByteArrayBuffer(0);
            tmpBuffer.append(0x03);
            tmpBuffer.append(userData, 0, userData.length);
            tmpBuffer.append(0xFE);
            buffer = tmpBuffer;
        }
        BasicChip.logger.putHex(buffer.toByteArray());
    }

    private void removeTrailingNulls()
    {
        //  Remove trailing 00
        BasicChip.logger.putt("TagDESFireJMY600.removeNullFromEnd\n");
        byte[] userData = buffer.toByteArray();
        int index = -1;
        // Trimming happens only when the last byte is zero.
        if (userData[userData.length - 1] == 0)
        {
            for (int i = userData.length - 1; i >= 0; i--)
            {
                // The scan stops at the first zero, seen from the end, whose predecessor is
                // non-zero, and the copy stops just before it. For example, 03 41 00 00 becomes 03
                // 41. A buffer made only of zeros leaves index at -1 and stays unchanged.
                if (userData[i] == 0
                        && (i - 1 >= 0 && userData[i - 1] != 0))
                {
                    BasicChip.logger.putt("TagDESFireJMY600.removeNullFromEnd not null value from the end\n");
                    index = i;
                    break;
                }
            }
            if (index != -1)
            {
                byte[] trimArray = Arrays.copyOfRange(userData, 0, index);
                buffer = new ByteArrayBuffer(0);
                buffer.append(trimArray, 0, trimArray.length);
                BasicChip.logger.putHex(buffer.toByteArray());
            }
        }
    }

    @Override
    public boolean isNdefDataFull(byte[] ndefMsg)
    {
        // The first two bytes are a big-endian length compared against the whole array, length
        // bytes included; 00 10 needs at least 16 bytes.
        if (ndefMsg.length >= (((ndefMsg[0] & 0xFF) << 8) | (ndefMsg[1] & 0xFF)))
        {
            BasicChip.logger.putt("TagDESFireJMY600 isNDEFDataFull NDEF msg size OK %d\n",
                    (((ndefMsg[0] & 0xFF) << 8) | (ndefMsg[1] & 0xFF)));
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public void appendReadData(int block, byte[] data)
    {
        BasicChip.logger.putt("TagDESFireJMY600.appendUserData\n");
        byte[] dataClone = data.clone();
        buffer.append(dataClone, 0, dataClone.length);

        // Finishing steps run once per completed message, and resetBlockNumber comes last, after
        // the buffer has been rebuilt.
        if (tagInterface.getCurrentTask() != 0 &&
                readSetupDone &&
                isNdefDataFull(buffer.toByteArray()))
        {
            removeTrailingNulls();
            appendTlvStructure();
            resetBlockNumber();
        }
    }

    @Override
    public boolean canReadNdef()
    {
        return false;
    }
}
