/*
 * Errors DeviceManager reports through onDeviceManagerError: the error codes the reader returns
 * in a failure packet (payload [x, failed command, error code]), and the SDK's own errors, which
 * have no reader code.
 */
package jp.co.brinelin.asreader.a24d.utility;

public class AsReaderError {

    /**
     * Returns the error for a reader error code, read as unsigned (0x00 to 0xFF), so a payload byte
     * can be passed as it is. Codes the reader does not list give NON_SPECIFIC_ERROR.
     */
    public static ErrorCode getError(byte code) {
        int value = code & 0xFF;
        for (ErrorCode errorCode : ErrorCode.values()) {
            if (errorCode.code == value) {
                return errorCode;
            }
        }
        return ErrorCode.NON_SPECIFIC_ERROR;
    }

    public enum ErrorCode {
        // The reader's error codes.
        NO_ERROR(0x00),
        READER_NOT_READY(0x01),
        INVALID_ARGUMENT(0x02),
        INVALID_PACKET(0x03),
        INVALID_PACKET_CRC(0x04),
        NOT_RESPONSE(0x05),
        NOT_NOTIFICATION(0x06),
        UNEXPECTED_RESPONSE(0x07),
        INVALID_RESPONSE_ARGUMENT(0x08),
        READ_MEM_FAILURE(0x09),
        BUSY_READ_MULTIPLE(0x0B),
        NOT_IN_READ_MULTIPLE(0x0D),
        INVALID_COMMAND_PARAM(0x0E),
        WRITE_DATA_FAILURE(0x10),
        KILL_TAG_FAILURE(0x12),
        LOCK_TAG_FAILURE(0x13),
        READ_TAG_FAILURE(0x15),
        NOT_SUPPORTED_COMMAND(0x18),
        GYRO_SENSOR(0xED),
        AUTOREAD_COMPLETE(0xF0),
        UNEXPECTED_NOTIFICATION(0xF1),
        NATIVE_NOT_SUPPORT(0xF5),
        UNKNOWN_FAILURE(0xFE),
        CRC_ERROR(0xFF),
        // The SDK's own errors (no reader code).
        FAILED_TO_SEND_PACKET(-1),
        ALREADY_POWER_ON(-1),
        NON_SPECIFIC_ERROR(-1);

        private final int code;

        ErrorCode(int code) {
            this.code = code;
        }
    }
}
