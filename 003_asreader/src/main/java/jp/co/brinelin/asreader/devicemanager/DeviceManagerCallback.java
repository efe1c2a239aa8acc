/*
 * What DeviceManager reports to the app.
 */
package jp.co.brinelin.asreader.devicemanager;

import java.util.Map;

import jp.co.brinelin.asreader.a24d.utility.AsReaderError;
import jp.co.brinelin.asreader.devicemanager.DeviceConst.DeviceTriggerEvent;
import jp.co.brinelin.asreader.devicemanager.DeviceConst.HIDType;

public interface DeviceManagerCallback {
    /**
     * True once the link is up and the barcode setup has finished; false when it is closed or
     * the setup failed.
     */
    void onConnect(boolean isConnected);

    void onDeviceManagerError(AsReaderError.ErrorCode error);

    /**
     * Battery level in percent, 0 to 100.
     */
    void onBatteryStateReceived(int battery);

    /**
     * A trigger event, in MANUAL trigger mode.
     */
    void onTriggerEventReceived(DeviceTriggerEvent event);

    /**
     * Keys KeyInfo_ModelName, KeyInfo_HardwareVersion, KeyInfo_FirmwareVersion.
     */
    void onReaderInfoReceived(Map<String, String> info);

    void onSetReaderSettingSuccess();

    /**
     * Keys KeyParameter_ScanBeep, KeyParameter_ScanVibration, KeyParameter_ScanAimer,
     * KeyParameter_LED and, when the reader gives it, KeyParameter_PowerBeep.
     */
    void onReaderSettingReceived(Map<String, Boolean> settings);

    void onHIDModeReceived(HIDType type);

    /**
     * Keys KeyParameter_SleepTime and KeyParameter_SleepBeep, as the reply holds them.
     */
    void onSleepSettingReceived(Map<String, String> settings);

    void onSetChargeControlSuccess();
}
