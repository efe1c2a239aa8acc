/*
 * The device commands that DeviceManager sends to the CP210x readers, each with its command code
 * from AsDeviceConst. The reader answers each with a reply of the same code, which
 * DeviceManager.onReceivedData handles.
 */
package jp.co.brinelin.asreader.a3xd.sdk.manager;

import jp.co.brinelin.asreader.a3xd.sdk.common.AsDeviceConst;

/**
 * Device command kinds.
 */
public enum DeviceCommandType {
    /** Module power on/off (CMD_CONTROL_MODULE_POWER 0x01). */
    POWER(AsDeviceConst.CMD_CONTROL_MODULE_POWER),
    /** Beep, vibration, LED and aimer settings (RCP_CMD_SET_BEEPVIBILLUM 0xAB). */
    READER_SETTING(AsDeviceConst.RCP_CMD_SET_BEEPVIBILLUM),
    /**
     * Battery level (RCP_BATTERY_RES 0xDD). Two codes fit: 0xDD, the code of the battery reply,
     * and CMD_GET_READER_INFO 0x03 with the payload DD as its info type. 0xDD is used, so that
     * like every other command this one has the code of the reply that answers it.
     */
    BATTERY(AsDeviceConst.RCP_BATTERY_RES),
    /** Reader information of the type in the payload (CMD_GET_READER_INFO 0x03). */
    READER_INFO(AsDeviceConst.CMD_GET_READER_INFO);

    private final byte code;

    DeviceCommandType(byte code) {
        this.code = code;
    }

    /**
     * @return the command code
     */
    public byte getCode() {
        return code;
    }
}
