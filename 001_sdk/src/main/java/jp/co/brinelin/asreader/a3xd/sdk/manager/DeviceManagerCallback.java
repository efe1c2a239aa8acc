/*
 * Listener interface that the SDK calls to report device-level events: connection changes, battery
 * state, reader settings and identity, trigger-button presses and errors. Only onConnect and
 * onDeviceManagerError are abstract, so every implementer must handle connection changes and
 * errors. All other methods default to empty bodies, and an implementer overrides only the
 * notifications it cares about. Calls made on a method that was not overridden are silently
 * dropped.
 */
package jp.co.brinelin.asreader.a3xd.sdk.manager;

/**
 * Handles asynchronous operations, such as device operation notifications, and occurred errors.
 */
public interface DeviceManagerCallback {
    /**
     * Notify the device connection status.
     * @param bConnected false: not Connected true: Connected
     */
    void onConnect(boolean bConnected);

    /**
     * Notify battery information event.<br>Battery status is notified in responsed command of getBatteryState.
     * @param level battery level(0, 25, 50, 75, 100%)
     * @param state battery status(0: Battery, 1:Battery Charging, 2:Battery Full, not connect USB)
     */
    void onBatteryStateReceived(int level, int state);

    /**
     * Notify the parameters of Frequency Hopping, Listen Before talk etc.
     * <br>The parameters are notified in response to command of getFhLbtParam.
     * @param freqOnTime CW signal on time for Frequency Hopping(ms)
     * @param freqOffTime CW signal off time for Frequency Hopping(ms)
     * @param freqSenseTime LBT sense time for Listen Before talk(ms)
     * @param freqLbtLevel LBT level for Listen Before talk(various: -80dBm to -60dBm)
     * @param freqLevelFH Frequency Hopping:(use:1 un-use:0)
     * @param freqLevelLBT Listen Before talk(use:1 un-use:0)
     * @param freqLevelCW Continuous Waves(use:1 un-use:0)
     * @param txLevel Tx output level(400:40.0dBm)
     * @param txLevelMin Tx minimum output limit level
     * @param txLevelMax Tx maximum output limit level
     */
    default void onReaderInfoReceived(int freqOnTime, int freqOffTime, int freqSenseTime, int freqLbtLevel,
                                      int freqLevelFH, int freqLevelLBT, int freqLevelCW, int txLevel, int txLevelMin,
                                      int txLevelMax) {}

    /**
     * Notify the reader information.
     * @param device Model name
     * @param version_hw Reader Hardware version
     * @param version_fw Reader Firmware version
     * @param country_Code Country code
     */
    default void onReaderAboutInfo(String device, String version_hw, String version_fw, byte country_Code) {}


    //Peripheral notifications
    default void onReceivedRFIDModuleVersion(String version){}
    /**
     * Default does nothing. A separate onReceiveSerialNumber with a near-identical name is
     * declared further down, and overriding one does not cover calls made to the other. The
     * semicolons after these bodies are empty member declarations and change nothing.
     */
    default void onReceivedSerialNumber(String string) {};
    /**
     * Passes a single boolean named power. Like its neighbours, the default body ignores it.
     */
    default void onCompletedPreparation(boolean power){};
    /**
     * Carries no data and works purely as a completion signal. An implementer that does not
     * override it gets no indication that the setting was applied.
     */
    default void onSetReaderSettingSuccess(){};

    /**
     * Notify when any error is occurred.
     * @param errorMsg error message
     */
    void onDeviceManagerError(String errorMsg);

    /**
     * Notify the serial number of the reader.
     * @param serialnum Serial number
     */
    default void onReceiveSerialNumber(String serialnum) {}

    /**
     * Notifies that the trigger button of the reader has been released.
     * <br>Use as a trigger for executing an inventory command.
     */
    default void releasedTriggerButton(){};

    /**
     * Notifies that the trigger button of the reader has been pressed.
     * <br>Use as a trigger for executing an inventory command.
     */
    default void pushedTriggerButton(){};

    /**
     * Notifies the operation performed when the trigger key is pressed.
     * @param cmdType Type of command performed by trigger key event
     */
    default void onAsReaderTriggerKeyEventStatus(String cmdType){};

}
