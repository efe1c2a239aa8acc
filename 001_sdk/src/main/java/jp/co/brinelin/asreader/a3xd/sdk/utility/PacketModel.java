/*
 * One frame of the reader's command protocol (the CP210x readers): a message type, a command
 * code and a payload. Requests are built by DeviceCommandFactory and RFIDCommandFactory and filled
 * with addPayloadData; replies are built by CommunicationManager from the received bytes and read
 * by DeviceManager and RFIDManager through getCommand and getPayload.
 *
 * Frame layout (every two-byte field high byte first):
 *
 *   BB | type | code | length (2) | payload (length bytes) | 7E | CRC (2)
 *
 *   BB      PREAMBLE
 *   type    MSG_COMMAND 00 (request), MSG_RESPONSE 01 (reply), MSG_NOTIFICATION 02 (unsolicited)
 *   code    command code; a reply carries the code of its request, an error reply carries FF
 *   7E      ENDMARK
 *   CRC     CRC-16/CCITT (polynomial 0x1021, initial value 0xFFFF, no final XOR) over the bytes
 *           from type up to and including 7E
 *
 * A frame is therefore payload length + 8 bytes long. For example a stop request is
 * BB 00 37 00 00 7E F3 91.
 */
package jp.co.brinelin.asreader.a3xd.sdk.utility;

import java.util.ArrayList;

import jp.co.brinelin.asreader.a3xd.sdk.common.AsDeviceConst;

/**
 * A command or reply frame of the reader.
 */
public class PacketModel {
    /**
     * Bytes of a frame besides its payload: preamble, type, code, two length bytes, end mark and
     * two CRC bytes.
     */
    public static final int FRAME_OVERHEAD = 8;

    private final byte messageType;
    private final byte command;
    private final ArrayList<Byte> payload = new ArrayList<>();

    /**
     * @param messageType MSG_COMMAND, MSG_RESPONSE or MSG_NOTIFICATION
     * @param command command code
     */
    public PacketModel(byte messageType, byte command) {
        this.messageType = messageType;
        this.command = command;
    }

    /**
     * Appends one byte to the payload.
     * @param data payload byte
     */
    public void addPayloadData(byte data) {
        payload.add(data);
    }

    /**
     * @return the payload, in the order it was added or received
     */
    public ArrayList<Byte> getPayload() {
        return payload;
    }

    /**
     * @return the command code as a signed byte, so that 0xDD compares equal to (byte)0xDD
     */
    public byte getCommand() {
        return command;
    }

    /**
     * Builds the frame to send.
     * @return the whole frame, CRC included
     */
    public byte[] toFrame() {
        int length = payload.size();
        byte[] frame = new byte[length + FRAME_OVERHEAD];
        frame[0] = AsDeviceConst.PREAMBLE;
        frame[1] = messageType;
        frame[2] = command;
        frame[3] = (byte) (length >> 8);
        frame[4] = (byte) length;
        for (int i = 0; i < length; i++) {
            frame[5 + i] = payload.get(i);
        }
        frame[5 + length] = AsDeviceConst.ENDMARK;
        int crc = crc16(frame, 1, length + 5);
        frame[6 + length] = (byte) (crc >> 8);
        frame[7 + length] = (byte) crc;
        return frame;
    }

    /**
     * Reads one whole frame whose preamble is at data[offset]; the caller has checked that the
     * frame's bytes are all there.
     * @return the frame's model, or null when its end mark or CRC is wrong
     */
    public static PacketModel fromFrame(byte[] data, int offset) {
        int length = ((data[offset + 3] & 0xFF) << 8) | (data[offset + 4] & 0xFF);
        int end = offset + 5 + length;
        if (data[end] != AsDeviceConst.ENDMARK) {
            return null;
        }
        int crc = ((data[end + 1] & 0xFF) << 8) | (data[end + 2] & 0xFF);
        if (crc != crc16(data, offset + 1, length + 5)) {
            return null;
        }
        PacketModel packetModel = new PacketModel(data[offset + 1], data[offset + 2]);
        for (int i = offset + 5; i < end; i++) {
            packetModel.addPayloadData(data[i]);
        }
        return packetModel;
    }

    /**
     * CRC-16/CCITT: polynomial 0x1021, initial value 0xFFFF, no final XOR.
     * @return the CRC of data[offset] .. data[offset + length - 1], 0 to 0xFFFF
     */
    public static int crc16(byte[] data, int offset, int length) {
        int crc = 0xFFFF;
        for (int i = offset; i < offset + length; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }
}
