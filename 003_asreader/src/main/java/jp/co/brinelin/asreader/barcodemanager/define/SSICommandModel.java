/*
 * Codes of the scan engine's SSI protocol (frame in BarcodeCommandFactory): opcodes, the beep code
 * a PARAM_SEND carries, switch values, the parameters the SDK itself uses, and the way a
 * parameter number is written: 0x00 to 0xEF as one byte; 0x100 to 0x3FF as a prefix F0, F1 or F2
 * (for 0x100, 0x200 or 0x300 and up) followed by the low byte (F0 to FF are no parameters).
 */
package jp.co.brinelin.asreader.barcodemanager.define;

public class SSICommandModel {
    /** Source byte of a frame from the host; the engine's frames carry 0x00. */
    public static final byte SOURCE_HOST = 0x04;
    public static final byte SSI_MGMT_COMMAND = (byte) 0x80;
    public static final byte PARAM_SEND = (byte) 0xC6;
    public static final byte PARAM_REQUEST = (byte) 0xC7;
    public static final byte CMD_ACK = (byte) 0xD0;
    public static final byte CMD_NAK = (byte) 0xD1;
    public static final byte DECODE_DATA = (byte) 0xF3;
    /** First byte of a two-byte parameter number (for numbers 0x100 to 0x1FF). */
    public static final int PARAMETER_PREFIX = 0xF0;
    /** Parameters the SDK itself sets and reads. */
    public static final int PARAM_CODE_ID = 0x2D;
    public static final int PARAM_TRIGGER_MODE = 0x8A;
    public static final int PARAM_SCAN_DATA_TRANSMISSION_FORMAT = 0xEB;
    public static final int PARAM_NOTIS_EDITING = 0x37;

    /**
     * The bytes that name a parameter in a PARAM_SEND or PARAM_REQUEST frame.
     */
    public static byte[] getParameterBytes(int number) {
        if (number < PARAMETER_PREFIX) {
            return new byte[]{(byte) number};
        }
        return new byte[]{(byte) (PARAMETER_PREFIX + (number >> 8) - 1), (byte) number};
    }

    /**
     * The beep a PARAM_SEND asks the engine for (its beep code); NONE (0xFF) asks for no beep. The
     * engine's table has no click sound: the two clicks use its single short high and low tones.
     */
    public enum SystemBeep {
        NONE(0xFF),
        SHORT_HIGH(0x00),
        SHORT_LOW(0x05),
        LONG_HIGH(0x0A),
        LONG_LOW(0x0F),
        FAST_WARBLE(0x14),
        SLOW_WARBLE(0x15),
        HIGH_CLICK(0x00),
        LOW_CLICK(0x05);

        private final int command;

        SystemBeep(int command) {
            this.command = command;
        }

        public byte getCommand() {
            return (byte) command;
        }

        /**
         * TYPE1 to TYPE8 give SHORT_HIGH to LOW_CLICK in declaration order; NONE gives NONE.
         */
        public static SystemBeep getSystemBeepValue(BarcodeConst.SystemBeepSoundType type) {
            return values()[type.ordinal()];
        }
    }

    /**
     * Values of a switch parameter.
     */
    public enum SSIParameter {
        RESPONSE_ENABLE(0x01),
        RESPONSE_DISABLE(0x00);

        private final int command;

        SSIParameter(int command) {
            this.command = command;
        }

        public byte getCommand() {
            return (byte) command;
        }
    }

    /**
     * Code ID transmission and Codabar NOTIS editing, as BarcodeManager names them.
     */
    public enum SSICommand {
        CHARACTER(PARAM_CODE_ID),
        NOTIS_EDITING(PARAM_NOTIS_EDITING);

        private final int command;

        SSICommand(int command) {
            this.command = command;
        }

        public byte getCommand() {
            return (byte) command;
        }
    }
}
