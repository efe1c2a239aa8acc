/*
 * Texts of the error codes that the reader puts in an error reply (code FF, the error code in
 * the third payload byte), one per error code of AsDeviceConst, and one for any other code.
 */
package jp.co.brinelin.asreader.a3xd.sdk;

import jp.co.brinelin.asreader.a3xd.sdk.common.AsDeviceConst;

/**
 * Error texts of the reader's error codes.
 */
public class ErrorMessage {
    private ErrorMessage() {
    }

    /**
     * @param code error code, 0 to 255
     * @return its text; "Unknown error code 0xNN." for a code with no name
     */
    public static String errorMsgType(int code) {
        // The AsDeviceConst codes are bytes, and those from 0x80 up are negative: compare them as
        // 0 to 255.
        switch ((byte) code) {
            case AsDeviceConst.NO_ERROR:
                return "No error.";
            case AsDeviceConst.READER_NOT_READY:
                return "Reader not ready.";
            case AsDeviceConst.INVALID_ARGUMENT:
                return "Invalid argument.";
            case AsDeviceConst.INVALID_PACKET:
                return "Invalid packet.";
            case AsDeviceConst.INVALID_PACKET_CRC:
                return "Invalid packet CRC.";
            case AsDeviceConst.NOT_RESPONSE:
                return "Not a response.";
            case AsDeviceConst.NOT_NOTIFICATION:
                return "Not a notification.";
            case AsDeviceConst.UNEXPECTED_RESPONSE:
                return "Unexpected response.";
            case AsDeviceConst.INVALID_RESPONSE_ARGUMENT:
                return "Invalid response argument.";
            case AsDeviceConst.READ_MEM_FAILURE:
                return "Failed to read tag memory.";
            case AsDeviceConst.BUSY_READ_MULTIPLE:
                return "Busy reading multiple tags.";
            case AsDeviceConst.NOT_IN_READ_MULTIPLE:
                return "Not reading multiple tags.";
            case AsDeviceConst.INVALID_COMMAND_PARAM:
                return "Invalid command parameter.";
            case AsDeviceConst.WRITE_DATA_FAILURE:
                return "Failed to write tag memory.";
            case AsDeviceConst.KILL_TAG_FAILURE:
                return "Failed to kill the tag.";
            case AsDeviceConst.LOCK_TAG_FAILURE:
                return "Failed to lock the tag.";
            case AsDeviceConst.READ_TAG_FAILURE:
                return "Failed to read the tag.";
            case AsDeviceConst.NOT_SUPPORTED_COMMAND:
                return "Command not supported.";
            case AsDeviceConst.GYRO_SENSOR:
                return "Gyro sensor error.";
            case AsDeviceConst.AUTOREAD_COMPLETE:
                return "Auto read complete.";
            case AsDeviceConst.UNEXPECTED_NOTIFICATION:
                return "Unexpected notification.";
            case AsDeviceConst.NATIVE_NOT_SUPPORT:
                return "Not supported.";
            case AsDeviceConst.UNKNOWN_FAILURE:
                return "Unknown failure.";
            case AsDeviceConst.CRC_ERROR:
                return "CRC error or command failure.";
            default:
                return String.format("Unknown error code 0x%02X.", code & 0xFF);
        }
    }
}
