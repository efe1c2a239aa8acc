/*
 * Holds the app's DeviceManagerCallback and RFIDManagerCallback for the replies of the M30S
 * reader. DeviceManager.setCallback and RFIDManager.setCallback hand their listeners here, and
 * CommunicationManager hands each reply frame of the M30S reader to parse.
 *
 * Reply format of the M30S reader. A reply has the shape of the request it answers
 * (DeviceCommandFactory.sendPacket) and repeats its cmd and param:
 *
 *   7E | cmd | param | value | 0D 0A
 *
 * - 'r' 0x72 (get): value is ASCII text. Numbers are decimal (region code, power level, times,
 *   Q value, ...), on/off settings are "1" or "0", the link profile (PARAM_LINK_PROFILE) is the
 *   digit "0" to "4" of the labels RFIDManager.setModulation sends, the power range
 *   (PARAM_POWER_GAIN_RANGE) is "min,max", and the firmware, hardware and RFID versions and the
 *   serial number are free text.
 * - 'w' 0x77 (set): value is one status byte: 00 success, any other value an error code of
 *   AsDeviceConst. The did... listener calls get the status as it is.
 * - 'a' 0x61 (action): value is a binary body that starts with its length as the requests do:
 *   len | kind | data, where len counts the data bytes after kind. kind:
 *     00  the result. Inventory (PARAM_INVENTORY): one reply per tag, data = PC+EPC. Read
 *         (SUBCMD_READ_MEMORY): data = the words read, 2 bytes each. Temperature/humidity
 *         (SUBCMD_TEMOERATURE_HUMIDITY): data = the tag's PC+EPC, then the value in hundredths,
 *         signed 16 bits, high byte first. Write, kill and lock: no data (done).
 *     01  an inventory tag with RSSI: data = PC+EPC, then the RSSI in dBm, one signed byte.
 *     03  an inventory tag with TID: data = PC+EPC, then the TID.
 *     1F  the end of an inventory, no data: under PARAM_INVENTORY when it ran out of tags or
 *         time, under PARAM_INVENTORY_STOP when it was stopped.
 *     FF  the reader's error answer: data = one error code of AsDeviceConst.
 *   The PC+EPC of a tag is 2 + 2 * (PC[0] >> 3) bytes long.
 *
 * Frames are cut at 0D 0A, and an 'a' frame by its length byte (7 + len bytes), since its data may
 * hold 0D 0A. Examples: the region (0x21) "7E 72 67 33 33 0D 0A"; a set done "7E 77 70 00 0D 0A";
 * a tag "7E 61 66 0E 00 30 00 E2 00 00 17 22 10 01 23 45 67 89 AB 0D 0A"; the end of an inventory
 * "7E 61 66 00 1F 0D 0A"; a failed read "7E 61 72 01 FF 09 0D 0A".
 */
package jp.co.brinelin.asreader.a3xd.sdk;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import jp.co.brinelin.asreader.a3xd.sdk.common.AsDeviceConst;
import jp.co.brinelin.asreader.a3xd.sdk.manager.DeviceManagerCallback;
import jp.co.brinelin.asreader.a3xd.sdk.manager.RFIDManagerCallback;
import jp.co.brinelin.asreader.a60d.sdk.util.SDKLog;
import jp.co.brinelin.asreader.a60d.sdk.util.SDKLog.LogLevel;

/**
 * Turns the M30S reader's reply frames into listener calls.
 */
public class PacketParser {
    private final String TAG = PacketParser.class.getSimpleName();

    /**
     * Kinds of an action reply other than the result, 00 (see the format above).
     */
    private static final int KIND_RSSI = 0x01, KIND_TID = 0x03, KIND_END = 0x1F, KIND_ERROR = 0xFF;

    /**
     * Link profile labels by their digit, as RFIDManager.setModulation sends them.
     */
    private static final String[] LINK_PROFILES = {"160KHz, M8, Tari=20us", "250KHz, M4, Tari=20us",
            "320KHz, M4, Tari=20us", "320KHz, M2, Tari=20us", "320KHz, M2, Tari=15us"};

    private static PacketParser instance;

    private DeviceManagerCallback deviceManagerCallback;
    private RFIDManagerCallback rfidManagerCallback;

    /**
     * DeviceManager.getReaderInfo(0xB1) asks for the firmware, the hardware and the region in that
     * order: the first two wait here for the region.
     */
    private String firmwareVersion, hardwareVersion;

    /**
     * The last power range; a level reply is reported with it (the range is asked first).
     */
    private int powerMin, powerMax;

    private PacketParser() {
    }

    public static PacketParser getInstance() {
        if (instance == null) {
            instance = new PacketParser();
        }
        return instance;
    }

    /**
     * @param callback the app's device listener
     */
    public void setDeviceManagerCallback(DeviceManagerCallback callback) {
        this.deviceManagerCallback = callback;
    }

    /**
     * @param callback the app's RFID listener
     */
    public void setRFIDManagerCallback(RFIDManagerCallback callback) {
        this.rfidManagerCallback = callback;
    }

    /**
     * Called on the USB reading thread with one reply frame of the M30S reader.
     * @param frame the frame, from 7E to 0D 0A
     */
    public synchronized void parse(byte[] frame) {
        SDKLog.getInstance().Log(TAG, LogLevel.Information, "parse: " + SDKLog.toStringFromByte(frame));
        if (frame.length < 5) {
            SDKLog.getInstance().Log(TAG, LogLevel.Error, "parse: frame too short.");
            return;
        }
        byte param = frame[2];
        try {
            switch (frame[1]) {
                case AsDeviceConst.CMD_GET_PARAMETER:
                    parseGet(param, new String(frame, 3, frame.length - 5, StandardCharsets.US_ASCII).trim());
                    break;
                case AsDeviceConst.CMD_SET_PARAMETER:
                    parseSet(param, frame.length > 5 ? frame[3] & 0xFF : 0);
                    break;
                case AsDeviceConst.CMD_COMMAND:
                    int[] body = new int[frame.length - 5];
                    for (int i = 0; i < body.length; i++) {
                        body[i] = frame[3 + i] & 0xFF;
                    }
                    parseAction(param, body[1], Arrays.copyOfRange(body, 2, 2 + body[0]));
                    break;
                default:
                    unknown(frame);
                    break;
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException | NegativeArraySizeException e) {
            SDKLog.getInstance().Log(TAG, LogLevel.Error, "parse: malformed reply " + e);
        }
    }

    /**
     * A get reply: its value is text.
     */
    private void parseGet(byte param, String text) {
        switch (param) {
            case AsDeviceConst.PARAM_FIRMWARE_VERSION:
                firmwareVersion = text;
                break;
            case AsDeviceConst.PARAM_HARDWARE_VERSION:
                hardwareVersion = text;
                break;
            case AsDeviceConst.PARAM_REGION:
                // The last of the three replies of getReaderInfo(0xB1/0xB2); alone, the answer of getRegion.
                if (firmwareVersion != null && hardwareVersion != null) {
                    deviceManagerCallback.onReaderAboutInfo("", hardwareVersion, firmwareVersion, (byte) Integer.parseInt(text));
                    firmwareVersion = null;
                    hardwareVersion = null;
                } else {
                    rfidManagerCallback.onRegionReceived(Integer.parseInt(text));
                }
                break;
            case AsDeviceConst.PARAM_RFID_VERSION:
                deviceManagerCallback.onReceivedRFIDModuleVersion(text);
                break;
            case AsDeviceConst.PARAM_SERIAL_NUMBER:
                deviceManagerCallback.onReceivedSerialNumber(text);
                break;
            case AsDeviceConst.PARAM_POWER_GAIN_RANGE:
                String[] range = text.split(",");
                powerMin = Integer.parseInt(range[0].trim());
                powerMax = Integer.parseInt(range[1].trim());
                break;
            case AsDeviceConst.PARAM_POWER_GAIN:
                // RFIDManager.getOutputPowerLevel and DeviceManager.getReaderInfo(0xB0) send the same
                // two requests, so the level goes to both listeners.
                int level = Integer.parseInt(text);
                rfidManagerCallback.onTxPowerLevelReceived(level, powerMin, powerMax);
                deviceManagerCallback.onReaderInfoReceived(0, 0, 0, 0, 0, 0, 0, level, powerMin, powerMax);
                break;
            case AsDeviceConst.PARAM_INVENTORY_SESSION:
                rfidManagerCallback.onSessionReceived(Integer.parseInt(text));
                break;
            case AsDeviceConst.PARAM_LINK_PROFILE:
                int profile = Integer.parseInt(text);
                rfidManagerCallback.onModulationReceived(profile >= 0 && profile < LINK_PROFILES.length ? LINK_PROFILES[profile] : text);
                break;
            case AsDeviceConst.PARAM_CONTINUOUS_MODE:
                rfidManagerCallback.onReceiveContinuousMode(Integer.parseInt(text) != 0);
                break;
            case AsDeviceConst.PARAM_AUTO_OFF_TIME:
                rfidManagerCallback.onReceiveAutoOffTime(Integer.parseInt(text));
                break;
            case AsDeviceConst.PARAM_SESSION_FLAG:
                rfidManagerCallback.onReceiveSessionFlag(Integer.parseInt(text));
                break;
            case AsDeviceConst.PARAM_Q_VALUE:
                rfidManagerCallback.onReceiveQValue(Integer.parseInt(text));
                break;
            case AsDeviceConst.PARAM_HID_MODE:
                rfidManagerCallback.onReceiveHidMode(Integer.parseInt(text) != 0);
                break;
            case AsDeviceConst.PARAM_DUTY_RATIO:
                rfidManagerCallback.onReceiveDutyRatio(Integer.parseInt(text));
                break;
            case AsDeviceConst.PARAM_DUTY_RATIO_BASE_TIME:
                rfidManagerCallback.onReceiveDutyRatioBaseTime(Integer.parseInt(text));
                break;
            case AsDeviceConst.PARAM_MODULE_TIMEOUT:
                rfidManagerCallback.onReceiveModuleTimeout(Integer.parseInt(text) != 0);
                break;
            case AsDeviceConst.PARAM_SLEEP_TIME:
                rfidManagerCallback.onSleepTimeReceived(Integer.parseInt(text));
                break;
            default:
                unknown(new byte[]{AsDeviceConst.CMD_GET_PARAMETER, param});
                break;
        }
    }

    /**
     * A set reply: its value is a status byte, 0 for success.
     */
    private void parseSet(byte param, int status) {
        switch (param) {
            case AsDeviceConst.PARAM_BUZZER:
                if (status == 0) {
                    deviceManagerCallback.onSetReaderSettingSuccess();
                } else {
                    deviceManagerCallback.onDeviceManagerError(ErrorMessage.errorMsgType(status));
                }
                break;
            case AsDeviceConst.PARAM_POWER_GAIN:
                if (status == 0) {
                    rfidManagerCallback.onSetOutputPowerLevelSuccess();
                } else {
                    rfidManagerCallback.onRFIDManagerError(ErrorMessage.errorMsgType(status));
                }
                break;
            case AsDeviceConst.PARAM_INVENTORY_SESSION:
                if (status == 0) {
                    rfidManagerCallback.onSetSessionSuccess();
                } else {
                    rfidManagerCallback.onRFIDManagerError(ErrorMessage.errorMsgType(status));
                }
                break;
            case AsDeviceConst.PARAM_LINK_PROFILE:
                rfidManagerCallback.didSetModulation(status);
                break;
            case AsDeviceConst.PARAM_CONTINUOUS_MODE:
                rfidManagerCallback.didSetContinuousMode(status);
                break;
            case AsDeviceConst.PARAM_AUTO_OFF_TIME:
                rfidManagerCallback.didSetAutoOffTime(status);
                break;
            case AsDeviceConst.PARAM_SESSION_FLAG:
                rfidManagerCallback.didSetSessionFlag(status);
                break;
            case AsDeviceConst.PARAM_Q_VALUE:
                rfidManagerCallback.didSetQValue(status);
                break;
            case AsDeviceConst.PARAM_HID_MODE:
                rfidManagerCallback.didSetHidMode(status);
                break;
            case AsDeviceConst.PARAM_DUTY_RATIO:
                rfidManagerCallback.didSetDutyRatio(status);
                break;
            case AsDeviceConst.PARAM_DUTY_RATIO_BASE_TIME:
                rfidManagerCallback.didSetDutyRatioBaseTime(status);
                break;
            case AsDeviceConst.PARAM_MODULE_TIMEOUT:
                rfidManagerCallback.didSetModuleTimeout(status);
                break;
            case AsDeviceConst.PARAM_SLEEP_TIME:
                rfidManagerCallback.didSetSleepTimeout(status);
                break;
            case (byte) 0xA3:
                // The answer to DeviceManager's keep-alive: nothing to report.
                break;
            default:
                unknown(new byte[]{AsDeviceConst.CMD_SET_PARAMETER, param});
                break;
        }
    }

    /**
     * An action reply: its kind and data, without the length byte.
     */
    private void parseAction(byte param, int kind, int[] data) {
        if (kind == KIND_ERROR) {
            rfidManagerCallback.onRFIDManagerError(ErrorMessage.errorMsgType(data[0]));
            return;
        }
        if (kind == KIND_END) {
            rfidManagerCallback.onAutoInventoryFinished();
            return;
        }
        switch (param) {
            case AsDeviceConst.PARAM_INVENTORY:
                if (kind == KIND_RSSI) {
                    rfidManagerCallback.onTagWithRssiReceived(Arrays.copyOf(data, data.length - 1), (byte) data[data.length - 1]);
                } else if (kind == KIND_TID) {
                    int pcEpcLength = pcEpcLength(data);
                    rfidManagerCallback.onTagWithTidReceived(Arrays.copyOf(data, pcEpcLength),
                            Arrays.copyOfRange(data, pcEpcLength, data.length));
                } else {
                    rfidManagerCallback.onTagReceived(data);
                }
                break;
            case AsDeviceConst.SUBCMD_READ_MEMORY:
                rfidManagerCallback.onTagMemoryReceived(data);
                break;
            case AsDeviceConst.SUBCMD_WRITE_MEMORY:
                rfidManagerCallback.onWriteToTagMemorySuccess();
                break;
            case AsDeviceConst.SUBCMD_KILL:
                rfidManagerCallback.onKillTagMemorySuccess();
                break;
            case AsDeviceConst.SUBCMD_LOCK:
                rfidManagerCallback.onLockTagMemorySuccess();
                break;
            case AsDeviceConst.SUBCMD_TEMOERATURE_HUMIDITY:
                int pcEpcLength = pcEpcLength(data);
                short value = (short) ((data[pcEpcLength] << 8) | data[pcEpcLength + 1]);
                rfidManagerCallback.onTemperatureHumidityDataReceived(Arrays.copyOf(data, pcEpcLength), value / 100f);
                break;
            default:
                unknown(new byte[]{AsDeviceConst.CMD_COMMAND, param});
                break;
        }
    }

    /**
     * @return the length of the PC+EPC at the start of the data, from the EPC length in its PC
     */
    private static int pcEpcLength(int[] data) {
        return 2 + 2 * (data[0] >> 3);
    }

    private void unknown(byte[] reply) {
        SDKLog.getInstance().Log(TAG, LogLevel.Warning, "parse: unknown reply " + SDKLog.toStringFromByte(reply));
    }
}
