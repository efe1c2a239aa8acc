/*
 * Listener interface for RFID-level events. It reports tag reads (EPC alone, or with TID, RSSI,
 * memory or sensor data), values read back from the reader's radio and inventory settings, and the
 * outcome of set, write, lock and kill commands. Only onRFIDManagerError is abstract, and every
 * other method has an empty default body, so implementers override just the events they use. By
 * naming pattern, on...Received and onReceive... methods carry a value read from the reader, while
 * did... and ...Success methods report the outcome of a command. The meaning of a did... result
 * code is documented per method and is not uniform. didUpdateRegistry treats 0 as failure, whereas
 * the set-result methods above it document 0x00 as success.
 */
package jp.co.brinelin.asreader.a3xd.sdk.manager;

/**
 * Handles asynchronous operations, such as device operation notifications, and occurred errors.
 */
public interface RFIDManagerCallback {
    //M30S Callback

    /**
     * Notify the completion of the Register write.
     * @param result If it is 0, it is a failure.
     */
    default void didUpdateRegistry(int result) {}

    /**
     * Reports the Modulation settings received from the reader.
     * @param hexString response 1 Byte. 0x01: FM0, 0x02:Miller 2, 0x03:Miller4, 0x04:Miller 8
     */
    default void onModulationReceived(String hexString) {}

    /**
     * Notify the status when the Modulation parameter is set.
     * @param status 0x00: Success, 0x01: Failure
     */
    default void didSetModulation(int status) {}

    /**
     * Notify Tx output power level and min / max level received from reader ((value to be sent to the device are magnified 10 times.( 0 to 40.0dBm)))
     * @param level Tx output power level (12.5dBm:125)
     * @param min Minimum output limit level(This value is the setting value for software control and may be the value unique to the device.)
     * @param max Maximum output limit level(This value is the setting value for software control and may be the value unique to the device.)
     */
    default void onTxPowerLevelReceived(int level, int min, int max) {}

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
     */
    default void onFhLbtReceived(int freqOnTime, int freqOffTime, int freqSenseTime, int freqLbtLevel,
                                 int freqLevelFH, int freqLevelLBT, int freqLevelCW)  {}

    /**
     * Notify the EPC anti-collision parameters received from the reader.
     * @param amMode 0: Fixed mode, 1: Dynamic mode
     * @param qStart Q initial treated as pre slot. A value from 0 to 15 can be set.
     * @param qMax Q-Value Maximum .it makes setting value from 0 to 15.
     * @param qMin Q-Value Minimum .it makes setting value from 0 to 15.
     * @param nAdjustmentLevel Number of times the Q-Value is adjusted
     */
    default void onReceiveAntimode(int amMode, int qStart, int qMax
            , int qMin, int nAdjustmentLevel){}

    /**
     * Notify the Session selection parameter received from the reader.
     * @param nSessionNo Session number. SESSION0 to 3
     */
    default void onSessionReceived(int nSessionNo) {}

    /**
     * Notify the channel settings received from the reader.
     */
    default void onChannelReceived(int channel,int freqOffset) {}
    /**
     * Notify the region setting received from the reader.
     * @param region region number
     */
    default void onRegionReceived(int region){}

    /**
     * Notifies the result of the country change setting command.
     * @param nGetResult 0x00: Success, 0x01: Failure
     */
    default void didReceiveRegion(int nGetResult){}

    /**
     * Notify the Smart Inventory setting received from the reader.
     * @param nModeNo status OFF:0 ON:1 with Channel Map:2 with Channel Map detail view :3
     */
    default void onReceiveSmartMode(int nModeNo) {}

    /**
     * Notifies the result of the Smart Inventory setting command.
     * @param nSetResult 0x00: Success, 0x01: Failure
     */
    default void didSetSmartMode(int nSetResult){}

    /**
     * Notifies the result of the frequency table setting command.
     * @param nSetResult 0x00: Success, 0x01: Failure
     */
    default void didSetOptiFreqHPTable(int nSetResult){}

    /**
     * Data received from the reader.
     * @param dest Reaction data
     */
    default void onTagReceived(int[] dest) {}

    /**
     * Data received from the reader.
     * @param dest Reaction data of EPC
     * @param tid Reaction data of TID
     */
    default void onTagWithTidReceived(int[] dest,int[] tid) {}

    /**
     * Data received from the reader.
     * @param dest Reaction data of EPC
     * @param rssi Value of Rssi of TAG
     */
    default void onTagWithRssiReceived(int[] dest,int rssi) {}

    /**
     * Notify the data of the memory data
     * @param data Memory data
     */
    default void onTagMemoryReceived(int[] data) { }

    /**
     * Notify the data of the memory data
     * @param dest Memory data
     */
    default void onTagMemoryLongReceived(int[] dest) {}

    /**
     * Notify the TAG data of EPC Sensor(H)
     * @param epcData EPCData
     * @param sensorData SensorData
     */
    default void onPcEpcSensorDataReceived(int[] epcData,int[] sensorData) {}


    //Command delegate
    /**
     * Notify the when the channel settings command is executed.
     */
    default void onSetChannelSuccess(){ }

    /**
     * Notify the when the Fhlbt settings command is executed.
     */
    default void onSetFhLbtParamSuccess(){ }

    /**
     * Used to notify success of the tag memory lock processing.
     */
    default void onLockTagMemorySuccess() { }
    /**
     * Used to notify success in tag memory writing processing.
     */
    default void onWriteToTagMemorySuccess() { }

    /**
     * Used to notify the success of tag kill processing.
     */
    default void onKillTagMemorySuccess() { }

    /**
     * Notify the when the session settings command is executed.
     */
    default void onSetSessionSuccess() { }

    /**
     * Used to notify success of acquisition processing of the frequency hopping table.
     */
    default void onGetFrequencyHoppingTableSuccess(int[] data) {}

    /**
     * Notify the when the change output level commands is executed.
     */
    default void onSetOutputPowerLevelSuccess() { }

    /**
     * Notifies the execution of the Anti-collision mode change command.
     */
    default void onSetAntiCollisionModeSuccess() {}
    /**
     * Notifies the execution of the Inventory condition setting command.
     */
    default void onSetTriggerStopConditionSuccess() { }
    /**
     * Notifies the automatic inventory stop.
     */
    default void onAutoInventoryFinished() {}

    /**
     * Used to notify an error.
     * @param message error message
     */
    void onRFIDManagerError(String message);
    /**
     * Notify the Select parameter settings of the reader.
     *@param selparam parameter
     */
    default void onSelectParamReceived(int[] selparam){}
    /**
     * Notify the Query parameter of the reader.
     *@param param parameter
     */
    default void onQueryParamReceived(int[] param){}

    /**
     * Pair for the continuous mode setting. didSetContinuousMode passes an int result and
     * onReceiveContinuousMode passes an on/off boolean. Neither pair in this block documents its
     * result code, so check the sender before interpreting it.
     */
    default void didSetContinuousMode(int result){}
    default void onReceiveContinuousMode(boolean isEnable){}

    /**
     * Q value pair: the value read back as an int, and the int result of setting it. This is
     * separate from onReceiveAntimode, which reports qStart, qMax and qMin together.
     */
    default void onReceiveQValue(int qValue){}
    default void didSetQValue(int result){}

    /**
     * Session flag pair. It is distinct from onSessionReceived and onSetSessionSuccess above, so
     * overriding those does not receive these notifications.
     */
    default void onReceiveSessionFlag(int flag){}
    default void didSetSessionFlag(int result){}

    /**
     * HID mode pair: a boolean state read back, and an int result for the set command.
     */
    default void onReceiveHidMode(boolean isEnable){}
    default void didSetHidMode(int result){}

    /**
     * Duty ratio pair: the ratio read back as a plain int, and the int result of setting it. No
     * unit or range is defined here.
     */
    default void onReceiveDutyRatio(int dutyRatio){}
    default void didSetDutyRatio(int result){}

    /**
     * Base-time pair that accompanies the duty ratio, with the same int value and int result shape
     * as the pair above.
     */
    default void onReceiveDutyRatioBaseTime(int baseTime){}
    default void didSetDutyRatioBaseTime(int result){}

    /**
     * Auto-off time pair. The read value arrives as an int named minutes, and the set result as an
     * int.
     */
    default void onReceiveAutoOffTime(int minutes){}
    default void didSetAutoOffTime(int result){}

    /**
     * Module timeout pair, declared in the reverse order of the others. The read side is a boolean
     * state, not a duration.
     */
    default void didSetModuleTimeout(int result){}
    default void onReceiveModuleTimeout(boolean isEnable){}

    /**
     * Delivers a tag's EPC words as int[] together with a single float temperature.
     * onSleepTimeReceived passes a time in seconds, and didSetSleepTimeout passes the int result
     * of changing it.
     */
    default void onTemperatureHumidityDataReceived(int[] tagEpc, float temperature){}
    default void onSleepTimeReceived(int timeSecond){}
    default void didSetSleepTimeout(int result){}




}
