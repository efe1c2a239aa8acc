/*
 * Values of the device side: the commands DeviceCommandFactory builds, the trigger events and HID
 * modes DeviceManager reports, and the trigger modes it keeps (stored by constant name).
 */
package jp.co.brinelin.asreader.devicemanager;

public class DeviceConst {

    public enum DeviceCommandType {
        READER_INFO,
        SET_READER_SETTING,
        GET_READER_SETTING,
        GET_SLEEP_TIME,
        SET_SLEEP_TIME,
        GET_SLEEP_BEEP,
        SET_SLEEP_BEEP,
        GET_SLEEP_TIME_AND_BEEP,
        SET_SLEEP_TIME_AND_BEEP,
        SET_HID_MODE,
        GET_HID_MODE
    }

    public enum DeviceTriggerEvent {
        PUSH_NONE,
        PUSH_RIGHT,
        PUSH_LEFT
    }

    public enum HIDType {
        HID_OFF,
        ANDROID_HID,
        NOT_APPLICABLE
    }

    /**
     * AUTO lets a trigger press start decoding; MANUAL hands trigger events to the app.
     */
    public enum TriggerMode {
        AUTO,
        MANUAL
    }
}
