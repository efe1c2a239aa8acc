/*
 * One reader packet: built by the managers and factories, and made by CommunicationManager from
 * received bytes. The frame is the a3xd reader's:
 *
 *   BB | type | code | length (2 bytes, high first) | payload | 7E | CRC (2 bytes, high first)
 *
 * type is 00 for a packet from the host, 01 for a reply and 02 for a notification; code is the
 * command (AsReaderPacketConst); length counts the payload bytes. The CRC is CRC-16 CCITT
 * (polynomial 0x1021, initial value 0xFFFF, not reflected) over type .. 7E. The form without CRC
 * ends at 7E. Because BB and 7E may occur in the payload, a frame is cut by its length field.
 */
package jp.co.brinelin.asreader.a24d.communicationmanager.packet;

import java.io.ByteArrayOutputStream;

import jp.co.brinelin.asreader.a24d.communicationmanager.packet.AsReaderPacketConst.AsReaderPacket;

public class PacketModel {
    private static final byte PREAMBLE = (byte) 0xBB;
    private static final byte END_MARK = 0x7E;
    /**
     * Bytes of a frame besides its payload: preamble, type, code, length (2), end mark, CRC (2).
     */
    private static final int FRAME_OVERHEAD = 8;

    private byte type = AsReaderPacket.MESSAGE.getByte();
    private byte code = 0x00;
    /**
     * The length field of the frame; set by updateLength, setPayload and setCommand.
     */
    private int length = 0;
    private final ByteArrayOutputStream payload = new ByteArrayOutputStream();

    public PacketModel() {
    }

    /**
     * Sets message type, command code and payload (null for none), with the length.
     */
    public void setCommand(byte type, byte code, byte[] payload) {
        this.type = type;
        this.code = code;
        setPayload(payload);
    }

    public byte getCommand() {
        return code;
    }

    /**
     * Appends one byte; updateLength must follow before the packet is sent.
     */
    public void addPayload(byte data) {
        payload.write(data);
    }

    public void updateLength() {
        length = payload.size();
    }

    /**
     * Replaces the payload (null for none) and updates the length.
     */
    public void setPayload(byte[] data) {
        payload.reset();
        if (data != null) {
            payload.write(data, 0, data.length);
        }
        updateLength();
    }

    /**
     * A copy of the payload; empty, never null, when there is none.
     */
    public byte[] getPayload() {
        return payload.toByteArray();
    }

    /**
     * The whole frame, with CRC.
     */
    public byte[] toByteArray() {
        return toFrame(true);
    }

    /**
     * The frame without CRC: it ends at the end mark.
     */
    public byte[] toByteArrayNotCRC() {
        return toFrame(false);
    }

    private byte[] toFrame(boolean withCRC) {
        byte[] data = payload.toByteArray();
        byte[] frame = new byte[data.length + (withCRC ? FRAME_OVERHEAD : FRAME_OVERHEAD - 2)];
        frame[0] = PREAMBLE;
        frame[1] = type;
        frame[2] = code;
        frame[3] = (byte) (length >> 8);
        frame[4] = (byte) length;
        System.arraycopy(data, 0, frame, 5, data.length);
        int end = 5 + data.length;
        frame[end] = END_MARK;
        if (withCRC) {
            int crc = crc16(frame, 1, end);
            frame[end + 1] = (byte) (crc >> 8);
            frame[end + 2] = (byte) crc;
        }
        return frame;
    }

    /**
     * CRC-16 CCITT of count bytes from offset: the a3xd part's routine, the frame being the same.
     */
    public static int crc16(byte[] data, int offset, int count) {
        return jp.co.brinelin.asreader.a3xd.sdk.utility.PacketModel.crc16(data, offset, count);
    }

    /**
     * Checks the frame that begins at offset (a preamble) among count bytes. Returns its size when
     * it is complete, with end mark and CRC right; 0 when more bytes are needed; -1 when these
     * bytes begin no frame (wrong preamble, end mark or CRC, or a length above maxPayload).
     */
    public static int checkFrame(byte[] buf, int offset, int count, int maxPayload) {
        if (count < 1) {
            return 0;
        }
        if (buf[offset] != PREAMBLE) {
            return -1;
        }
        if (count < 5) {
            return 0;
        }
        int size = ((buf[offset + 3] & 0xFF) << 8 | (buf[offset + 4] & 0xFF));
        if (size > maxPayload) {
            return -1;
        }
        if (count < size + FRAME_OVERHEAD) {
            return 0;
        }
        int end = offset + 5 + size;
        int crc = (buf[end + 1] & 0xFF) << 8 | (buf[end + 2] & 0xFF);
        if (buf[end] != END_MARK || crc16(buf, offset + 1, size + 5) != crc) {
            return -1;
        }
        return size + FRAME_OVERHEAD;
    }

    /**
     * The packet of a frame that checkFrame has accepted.
     */
    public static PacketModel fromFrame(byte[] buf, int offset) {
        int size = ((buf[offset + 3] & 0xFF) << 8 | (buf[offset + 4] & 0xFF));
        byte[] data = new byte[size];
        System.arraycopy(buf, offset + 5, data, 0, size);
        PacketModel packet = new PacketModel();
        packet.setCommand(buf[offset + 1], buf[offset + 2], data);
        return packet;
    }
}
