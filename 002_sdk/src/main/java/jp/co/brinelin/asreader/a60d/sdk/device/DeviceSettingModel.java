/*
 * Holds the beep, vibration and LED settings as string key/value pairs in a process-wide singleton
 * and turns them into a three-byte payload. Callers store values with settingParameter, using the
 * DEV_SETTING_* keys and ON/OFF values, and then call generateData. That method reads the three
 * keys and maps each one to -1 (0xFF) when it equals ON, ignoring case, or to 0 for anything else.
 * getDeviceParameter returns the live map, so changes made through it are seen by generateData.
 */
package jp.co.brinelin.asreader.a60d.sdk.device;

import java.util.HashMap;
import java.util.Map;

import jp.co.brinelin.asreader.a60d.sdk.util.SDKLog;

/**
 * DeviceSettingModel class。
 *
 */
public class DeviceSettingModel {
    private static final String TAG = DeviceSettingModel.class.getSimpleName();

    public static final String DEV_SETTING_BEEP = "beep";
    public static final String DEV_SETTING_VIB = "vib";
    public static final String DEV_SETTING_LED = "led";
    public static final String DEV_SETTING_ON = "ON";
    public static final String DEV_SETTING_OFF = "OFF";

    private static DeviceSettingModel instance;
    /**
     * Keyed by DEV_SETTING_BEEP, DEV_SETTING_VIB and DEV_SETTING_LED; a later put for the same key
     * replaces the earlier value.
     */
    private Map<String, String> mDeviceParameter = new HashMap<String, String>();
    /**
     * private constructor。
     */
    private DeviceSettingModel() {
    }

    /**
     * インスタンスの取得
     *
     * @return DeviceSettingModel
     */
    public static DeviceSettingModel getInstance() {
        if (instance == null) {
            instance = new DeviceSettingModel();
        }
        return instance;
    }

    /**
     * パラメータ設定。
     *
     * @param strKey String:Key
     * @param strValue String:Value
     */
    public void settingParameter(String strKey, String strValue) {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "settingParameter key: " + strKey + "value: " + strValue);
        mDeviceParameter.put(strKey, strValue);
    }

    /**
     * デバイスパラメータを取得する。
     *
     * @return DeviceParameter
     */
    public Map<String, String> getDeviceParameter() {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "getDeviceParameter");
        return mDeviceParameter;
    }

    /**
     * パラメータをデータに変換する。
     *
     * @return data
     */
    public byte[] generateData() {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "generateData");
        String strBeep = mDeviceParameter.get(DeviceSettingModel.DEV_SETTING_BEEP);
        String strVib = mDeviceParameter.get(DeviceSettingModel.DEV_SETTING_VIB);
        String strLed = mDeviceParameter.get(DeviceSettingModel.DEV_SETTING_LED);

        assert strBeep != null;

        byte bBeep;
        byte bVib;
        byte bLed;

        // Example: beep "on", vib "OFF" and led "x" give {-1, 0, 0}, that is, bytes FF 00 00. Any
        // value other than ON, in any case, counts as off.
        if (strBeep.equalsIgnoreCase(DeviceSettingModel.DEV_SETTING_ON)) {
            bBeep = -1;
        } else {
            bBeep = 0;
        }

        assert strVib != null;
        if (strVib.equalsIgnoreCase(DeviceSettingModel.DEV_SETTING_ON)) {
            bVib = -1;
        } else {
            bVib = 0;
        }

        assert strLed != null;
        if (strLed.equalsIgnoreCase(DeviceSettingModel.DEV_SETTING_ON)) {
            bLed = -1;
        } else {
            bLed = 0;
        }

        // The byte order is fixed: beep, then vibration, then LED.
        return new byte[] {
                bBeep,
                bVib,
                bLed
        };
    }
}
