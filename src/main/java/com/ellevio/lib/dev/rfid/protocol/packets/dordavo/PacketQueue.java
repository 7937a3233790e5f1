/*
 * Holds host packets in a first-in, first-out queue. Callers enqueue a type code, a flag byte and
 * a payload, which are wrapped in PacketData with the type resolved through HostPacketType. A
 * consumer later polls them in arrival order, with offer and poll locking on the shared list.
 */
package com.ellevio.lib.dev.rfid.protocol.packets.dordavo;

import com.ellevio.lib.dev.rfid.protocol.type.HostPacketType;
import com.ellevio.lib.diagnostics.ATLog;
import com.ellevio.lib.util.BitConvert;
import com.ellevio.lib.util.HexUtil;

import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;

public class PacketQueue {

    private final static String logTag = PacketQueue.class.getSimpleName();

    public class PacketData {

        private HostPacketType type;

        private byte flags;

        private byte[] data;

        public PacketData(int type, byte flags, byte [] data) {

            // The raw int is resolved once here, so getType returns the resolved value rather than
            // the int.
            this.type = HostPacketType.fromValue(type);
            this.flags = flags;
            this.data = data;
        }

        public byte [] getData() {
            return data;
        }

        public byte getFlags() {
            return flags;
        }

        public HostPacketType getType() {
            return type;
        }

        @Override
        public String toString() {
            return String.format(
                    Locale.US,
                    "%s, [%s]",
                    type,
                    HexUtil.toHexString(data));
        }
    }

    private Queue<PacketData> packets = new LinkedList<PacketData>();

    public void pushPacket(int packetType) {

        // 8-byte payload with the packet type written at offset 4
        byte [] data = new byte[8];

        try {

            // If this write throws, the error is logged and the buffer is still enqueued below.
            BitConvert.writeInt(packetType, data, 4);

        } catch (Exception ex) {
            ATLog.error(logTag, ex, "ERROR. pushPacket(%d) - Failed to push packet", packetType);
        }

        // Always queued as type code 1 with no flags, so the caller's packetType travels only
        // inside the payload.
        enqueue(1, (byte)0, data);
    }


    public int size() {
        return packets.size();
    }

    public void enqueue(int type, byte flags, byte [] data) {

        PacketData p = new PacketData(type, flags, data);

        synchronized (packets) {
            packets.offer(p);
        }
    }

    public PacketData poll() {

        synchronized (packets) {
           // Returns null when the queue is empty, as Queue.poll does.
           return packets.poll();
        }
    }
}
