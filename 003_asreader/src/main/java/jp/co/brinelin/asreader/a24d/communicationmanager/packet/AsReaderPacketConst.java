/*
 * The message type and command codes of the reader's packets (frame in PacketModel). Where the
 * a3xd reader has the same command, its code is used (reader info 0x03, reset 0x08, settings
 * 0xAA/0xAB, battery 0xDD, trigger 0xE2, failure 0xFF); the other codes are fixed here, once.
 */
package jp.co.brinelin.asreader.a24d.communicationmanager.packet;

public class AsReaderPacketConst {

    public enum AsReaderPacket {
        /** Message type of a packet the host sends (a reply is 0x01, a notification 0x02). */
        MESSAGE(0x00),
        // Reader (device) commands.
        CMD_GET_READER_INFO(0x03),
        CMD_RESET(0x08),
        CMD_GET_DEVICE_SETTINGS(0xAA),
        CMD_SET_DEVICE_SETTINGS(0xAB),
        CMD_HID_MODE(0xBA),
        CMD_BATTERY_STATUS(0xDD),
        CMD_TRIGGER_EVENT(0xE2),
        CMD_GET_MODULE_SLEEP_SETTING(0xA0),
        CMD_SET_MODULE_SLEEP_SETTING(0xA1),
        CMD_SET_CHARGE_CONTROL(0xA2),
        // Barcode commands.
        CMD_START_DECODE(0x90),
        CMD_STOP_DECODE(0x91),
        CMD_FACTORY_DEFAULT(0x92),
        CMD_GET_STOP_CONDITION(0x93),
        /** Decoded barcode data pushed by the reader; the payload is the data. */
        CMD_BARCODE_DATA(0x94),
        /** Carries one SSI frame of the scan engine, both ways; the payload is the frame. */
        CMD_SSI(0x95),
        CMD_ENGINE_UPDATE(0x96),
        /** A failed command: payload [x, failed command code, error code]. */
        CMD_FAILED(0xFF),
        /** Any code not listed here. */
        UNKNOWN(-1);

        private final int code;

        AsReaderPacket(int code) {
            this.code = code;
        }

        public byte getByte() {
            return (byte) code;
        }
    }

    /**
     * Returns the command of a code, compared unsigned, or UNKNOWN; never null. MESSAGE is a message
     * type, not a command, and is never returned.
     */
    public static AsReaderPacket getAsReaderPacket(byte code) {
        int value = code & 0xFF;
        for (AsReaderPacket packet : AsReaderPacket.values()) {
            if (packet != AsReaderPacket.MESSAGE && packet.code == value) {
                return packet;
            }
        }
        return AsReaderPacket.UNKNOWN;
    }
}
