/*
 * Singleton that turns RFID reader operations (inventory, region and hopping settings, power,
 * modulation, and tag read, write, erase, kill and lock) into command bytes and turns replies back
 * into listener calls. Every command first checks USBManager.isM30SDevice(). When it is true, a
 * raw byte array is built and passed through DeviceCommandFactory.sendPacket to
 * USBManager.sendData. Otherwise a PacketModel from RFIDCommandFactory gets big-endian payload
 * bytes and goes through CommunicationManager. Sends return nothing: validation and send failures
 * go to RFIDManagerCallback.onRFIDManagerError, and replies come back in onReceivedData, which
 * dispatches on the command code. initialize() and setCallback() must run before any command is
 * issued.
 */
package jp.co.brinelin.asreader.a3xd.sdk.manager;

import androidx.annotation.IntRange;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.function.Function;

import jp.co.brinelin.asreader.a3xd.sdk.PacketParser;
import jp.co.brinelin.asreader.a3xd.sdk.SharedPreferencesHelper;
import jp.co.brinelin.asreader.a3xd.sdk.common.AsDeviceConst;
import jp.co.brinelin.asreader.a3xd.sdk.common.Convert;
import jp.co.brinelin.asreader.a3xd.sdk.common.RFIDConst;
import jp.co.brinelin.asreader.a3xd.sdk.manager.communication.CommunicationManager;
import jp.co.brinelin.asreader.a3xd.sdk.manager.communication.CommunicationManagerRFIDCallback;
import jp.co.brinelin.asreader.a60d.sdk.util.SDKLog.LogLevel;
import jp.co.brinelin.asreader.a3xd.sdk.utility.ModulationMode;
import jp.co.brinelin.asreader.a3xd.sdk.utility.PacketModel;
import jp.co.brinelin.asreader.a60d.sdk.util.SDKLog;

public class RFIDManager implements CommunicationManagerRFIDCallback {
    private final String TAG = RFIDManager.class.getSimpleName();

    /**
     * The same text goes to onRFIDManagerError on every transport failure, on both send paths, so
     * a listener can recognise send failures by comparing against it.
     */
    private final String ERROR_MSG_FAILED_TO_SEND_PACKET = "Failed to send packet.";

    /**
     * Created lazily by getInstance and then reused; the private constructor below keeps every
     * caller on this one object, so the callback and registrations are shared process-wide.
     */
    private static RFIDManager instance;
    /**
     * The one listener for errors and replies. It is dereferenced without a null check in the
     * range checks, the send-failure branches and onReceivedData, so setCallback must run before
     * any of those can fire.
     */
    private RFIDManagerCallback callback;
    private RFIDManager(){}

    /**
     * Builds the instance on the first call and returns that same object on every later call.
     */
    public static RFIDManager getInstance() {
        if(instance == null){
            instance = new RFIDManager();
        }

        return instance;
    }

    public void initialize() {
        // Registers this object with CommunicationManager as its RFID receiver, which is how
        // replies reach onReceivedData. Without it, commands can still be sent but their answers
        // are not dispatched here.
        CommunicationManager.getInstance().setRFIDCallBack(this);
    }

    public void setCallback(RFIDManagerCallback callback) {
        // Stores the listener here and also hands it to PacketParser, so events raised there and
        // events raised in onReceivedData reach the same object. Calling it again replaces the
        // listener in both places.
        this.callback = callback;
        PacketParser.getInstance().setRFIDManagerCallback(callback);
    }

    /**
     * Send path for the non-M30S branch of every command. It returns nothing; a false result from
     * CommunicationManager becomes an error callback, and success produces no callback here
     * because the device's answer arrives later through onReceivedData.
     */
    private void sendPacket(PacketModel packetModel){
        SDKLog.getInstance().Log(TAG, LogLevel.Debug, "RFIDManager sendPacket");
        boolean result = CommunicationManager.getInstance().sendPacket(packetModel);

        if(!result){
            SDKLog.getInstance().Log(TAG, LogLevel.Error, "RFIDManager Failed to send packet.");
            // Requires a registered callback; with none set, a failed send ends in a
            // NullPointerException instead of an error report.
            callback.onRFIDManagerError(ERROR_MSG_FAILED_TO_SEND_PACKET);
        }
    }

    // ************************************************
    //  UTILITY
    // ************************************************

    private boolean checkIfValueIsWithinRange(long val, long range, String valName ) {
        // Both bounds are inclusive and zero is always the floor. A value outside them is reported
        // to the listener and the caller aborts. Example: password 0x100000000 against 0xffffffffL
        // produces "password is wrong. (0 to 4294967295)", because the range is printed in
        // decimal.
        if (val >= 0 && val <= range) {
            return true;
        } else {
            callback.onRFIDManagerError(valName + " is wrong. (0 to " + range + ")");
            return false;
        }
    }

    private boolean checkIfValueIsWithinRange(int val, int range, String valName ) {
        // int variant of the same inclusive 0..range check, used for every one-byte and two-byte
        // field; e.g. maxTags 256 against 0xff fails with "maxTags is wrong. (0 to 255)".
        if (val >= 0 && val <= range) {
            return true;
        } else {
            callback.onRFIDManagerError(valName + " is wrong. (0 to " + range + ")");
            return false;
        }
    }

    private boolean checkIfValueIsWithinRange(int val, int min, int max, String valName) {
        // Variant with a non-zero lower bound, used by setSleepTime; 29 against 30..1800 fails
        // with "Sleep time is wrong. (30 to 1800)".
        if (val >= min && val <= max) {
            return true;
        } else {
            callback.onRFIDManagerError(valName + " is wrong. (" + min + " to " + max + ")");
            return false;
        }
    }

    /**
     * Shared gate for the PacketModel paths of read, write and block-erase. The checks run in
     * order (password, EPC, startAddress, dataLength) and stop at the first failure. Both address
     * and length are accepted up to 0xFFFF, which still fits the two bytes each one is later
     * packed into.
     */
    private boolean checkMemoryParam(long password, String epc, int startAddress, int dataLength) {
        if (!checkIfValueIsWithinRange(password, 0xffffffffL, "password")) {
            return false;
        }
        // A null or empty EPC string is rejected silently: the call ends with no packet and no
        // error callback, unlike the numeric checks around it.
        if (epc == null || epc.length() <= 0) {
            return false;
        }
        if (!checkIfValueIsWithinRange(startAddress,0xffff,"startAddress")) {
            return false;
        }
        if (!checkIfValueIsWithinRange(dataLength, 0xffff,"dataLength")) {
            return false;
        }
        return true;
    }

    /**
     * Big-endian packing that fills from the last index backwards and keeps only the low size
     * bytes. Example: toBytes(300, 2) gives 01 2C. toBytes(-1, 2) gives FF FF because the shift is
     * arithmetic and each step keeps only the low eight bits.
     */
    private byte[] toBytes(int val, int size) {
        byte[] bytes = new byte[size];
        for(int i = size - 1; i >= 0; i--) {
            bytes[i] = (byte)(val & 0xff);
            val >>= 8;
        }
        return bytes;
    }

    /**
     * long version of the same packing, used for the 32-bit password; toBytes(0x12345678L, 4)
     * gives 12 34 56 78, and any bits above the fourth byte are dropped.
     */
    private byte[] toBytes(long val, int size) {
        byte[] bytes = new byte[size];
        for(int i = size - 1; i >= 0; i--) {
            bytes[i] = (byte)(val & 0xff);
            val >>= 8;
        }
        return bytes;
    }

    /**
     * Wire code for the memory bank in the PacketModel path. The M30S path sends
     * memoryBank.ordinal() instead, so those two encodings agree only while the enum keeps this
     * declaration order.
     */
    private byte getMemoryBankByte(RFIDConst.MemoryBank memoryBank) {
        switch (memoryBank) {
            case RESERVED:
                return AsDeviceConst.MB_RESERVED;
            case EPC:
                return AsDeviceConst.MB_EPC;
            case TID:
                return AsDeviceConst.MB_TID;
            case USER:
                return AsDeviceConst.MB_USER;
            default:
                // NONE and any other constant land here as 0xFF. setPayloadHeaderParam never asks
                // for NONE, because it skips the bank byte for that value.
                return -1;
        }
    }

    /**
     * Writes the common payload prefix in this order: 4 password bytes, a 2-byte EPC length
     * counted in bytes, the EPC bytes, then an optional bank byte. Example: password 0x12345678, a
     * 12-byte EPC and bank TID give 12 34 56 78 00 0C, twelve EPC bytes, 02. Each caller appends
     * its own fields after this prefix, so the order of these appends must not change.
     */
    private PacketModel setPayloadHeaderParam(PacketModel packetModel, long password, byte[] targetEPC, RFIDConst.MemoryBank memoryBank) {
        byte[] passwordBytes = toBytes(password, 4);
        packetModel.addPayloadData(passwordBytes[0]);
        packetModel.addPayloadData(passwordBytes[1]);
        packetModel.addPayloadData(passwordBytes[2]);
        packetModel.addPayloadData(passwordBytes[3]);

        // With a null EPC the length field is left out too, not written as zero.
        if (targetEPC != null) {
            byte[] epcLengthBytes = toBytes(targetEPC.length, 2);
            packetModel.addPayloadData(epcLengthBytes[0]);
            packetModel.addPayloadData(epcLengthBytes[1]);

            for (int i = 0; i < targetEPC.length; i++) {
                packetModel.addPayloadData(targetEPC[i]);
            }
        }

        // kill and lock pass NONE so that their payload carries no bank byte.
        if (memoryBank != RFIDConst.MemoryBank.NONE) {
            packetModel.addPayloadData(getMemoryBankByte(memoryBank));
        }

        return packetModel;
    }

    /**
     * Always two big-endian bytes. The annotation says 0..255, but checkMemoryParam admits up to
     * 0xFFFF, and the packing holds that full range; e.g. 0x0102 becomes 01 02.
     */
    private PacketModel setPayloadStartAddress(PacketModel packetModel, @IntRange(from = 0, to = 255) int startAddress) {
        byte[] startAddressBytes = toBytes(startAddress, 2);
        packetModel.addPayloadData(startAddressBytes[0]);
        packetModel.addPayloadData(startAddressBytes[1]);
        return packetModel;
    }

    /**
     * Two big-endian bytes; read and block-erase pass a word count from the caller, and write
     * passes writeData.length / 2.
     */
    private PacketModel setPayloadDataLength(PacketModel packetModel, @IntRange(from = 0, to = 32767) int dataLength) {
        byte[] dataLengthBytes = toBytes(dataLength, 2);
        packetModel.addPayloadData(dataLengthBytes[0]);
        packetModel.addPayloadData(dataLengthBytes[1]);
        return packetModel;
    }

    /**
     * Two big-endian bytes; the default lock timeout of -1 is packed as FF FF by toBytes.
     */
    private PacketModel setPayloadTimeout(PacketModel packetModel, @IntRange(from = -1, to = 255) int timeout) {
        byte[] timeoutBytes = toBytes(timeout, 2);
        packetModel.addPayloadData(timeoutBytes[0]);
        packetModel.addPayloadData(timeoutBytes[1]);

        return packetModel;
    }


    public void setMaxTagValue(@IntRange(from = 0, to = 255) int value) {
        // Only persists the value. The annotation is not enforced here, unlike
        // setTriggerStopCondition, which range-checks the same preference before writing it.
        SharedPreferencesHelper.getInstance().setMaxTag(value);
    }
    public int getMaxTagValue(){
        return SharedPreferencesHelper.getInstance().getMaxTag();
    }

    public void setMaxTimeValue(@IntRange(from = 0, to = 255) int value) {
        // Persists maxTime under the same key that setTriggerStopCondition overwrites, so the two
        // setters share one stored value.
        SharedPreferencesHelper.getInstance().setMaxTime(value);
    }
    public int getMaxTimeValue(){
        return SharedPreferencesHelper.getInstance().getMaxTime();
    }

    public void setRepeatCycleValue(@IntRange(from = 0, to = 65535) int value){
        // Persists the repeat cycle; nothing in this class sends it to the device from here.
        SharedPreferencesHelper.getInstance().setRepeatCycle(value);
    }
    public int getRepeatCycleValue() {
        return SharedPreferencesHelper.getInstance().getRepeatCycle();
    }

    public void setRSSIEnable(boolean enable) {
        // Stored locally only. Whether an inventory reports RSSI is decided by which
        // startInventory variant the caller invokes, not by this flag.
        SharedPreferencesHelper.getInstance().setRssi(enable);
    }
    public boolean getRSSIEnable() {
        return SharedPreferencesHelper.getInstance().getRssi();
    }

    public void setContinueMode(boolean value){
        // Local preference only; setContinuousMode is the method that sends a setting to the
        // device.
        SharedPreferencesHelper.getInstance().setContinueMode(value);
    }
    public boolean getContinueMode(){
        return SharedPreferencesHelper.getInstance().getContinueMode();
    }

    // ************************************************
    //  STATUS COMMANDS
    // ************************************************

    // Status command - Start Inventory
    public void startInventory(@IntRange(from = 0, to = 255) int maxTags,
                               @IntRange(from = 0, to = 255) int maxTime,
                               @IntRange(from = 0, to = 65535) int repeatCycle) {
        // Entry point for a plain inventory; it delegates to the private overload with NORMAL,
        // which logs again and does the validation.
        SDKLog.getInstance().Log(TAG, LogLevel.Information, "RFIDManager startInventory");
        startInventory(maxTags, maxTime, repeatCycle, InventoryType.NORMAL);
    }

    /**
     * Chooses both the RFIDCommandType and the extra payload and flag bytes used by the private
     * startInventory.
     */
    enum InventoryType {
        NORMAL,
        RSSI,
        TAG_ID,
    }

    public void startInventoryRSSI(@IntRange(from = 0, to = 255) int maxTags,
                                   @IntRange(from = 0, to = 255) int maxTime,
                                   @IntRange(from = 0, to = 65535) int repeatCycle) {
        // Same as startInventory, but the device is asked to attach RSSI data, which arrives in
        // onReceivedData under command 0x23.
        SDKLog.getInstance().Log(TAG, LogLevel.Information, "RFIDManager startInventoryRSSI");
        startInventory(maxTags, maxTime, repeatCycle, InventoryType.RSSI);
    }

    public void startInventoryTagID(@IntRange(from = 0, to = 255) int maxTags,
                                    @IntRange(from = 0, to = 255) int maxTime,
                                    @IntRange(from = 0, to = 65535) int repeatCycle) {
        // Same as startInventory, but it asks for EPC plus TID replies, which onReceivedData
        // splits under command 0x25.
        SDKLog.getInstance().Log(TAG, LogLevel.Information, "RFIDManager startInventoryTagID");
        startInventory(maxTags, maxTime, repeatCycle, InventoryType.TAG_ID);
    }

    private void startInventory(@IntRange(from = 0, to = 255) int maxTags,
                               @IntRange(from = 0, to = 255) int maxTime,
                               @IntRange(from = 0, to = 65535) int repeatCycle,
                               InventoryType inventoryType) {
        // Shared implementation for the three public inventory starters. It validates the limits
        // first, then builds a command for whichever transport is active.
        SDKLog.getInstance().Log(TAG, LogLevel.Information, "RFIDManager startInventory");

        // All three limits are checked before any branch, so an out-of-range value is reported on
        // both device kinds and nothing is sent.
        if (!checkIfValueIsWithinRange(maxTags, 0xff, "maxTags")) {
            return;
        }
        if (!checkIfValueIsWithinRange(maxTime, 0xff, "maxTime")) {
            return;
        }
        if (!checkIfValueIsWithinRange(repeatCycle, 0xffff, "repeatCycle")) {
            return;
        }

        // M30S path: the parameters are assembled in a scratch buffer and sent straight to
        // USBManager, bypassing sendPacket.
        if(USBManager.getInstance().isM30SDevice()){
            int len = 0;
            byte[] param = new byte[1024];
            // Placeholder only; index 0 is overwritten with the computed length once every byte
            // has been appended.
            param[len++] = (byte) 0x99;
            param[len++] = (byte) 0x00;
            // maxTime is masked to eight bits before the shift, so this high byte is always 0;
            // e.g. maxTime 10 is sent as 00 0A. The same holds for maxTags two lines below.
            param[len++] = (byte) ((((maxTime & 0xff) >> 8) & 0xff) & 0xff);
            param[len++] = (byte)(maxTime & 0xff);
            param[len++] = (byte) ((((maxTags & 0xff) >> 8) & 0xff) & 0xff);
            param[len++] = (byte) (maxTags & 0xff);

            // The mode byte is 0x03 for a TAG_ID inventory and 0x00 for NORMAL and RSSI.
            if (inventoryType == InventoryType.TAG_ID) {
                param[len++] = (byte) 0x03;
            }else{
                param[len++] = (byte) 0x00;
            }
            param[len++] = (byte)0x00;

            // RSSI selects 0x31 here; the other two types send 0x30.
            if (inventoryType == InventoryType.RSSI) {
                param[len++] = (byte)0x31;
            }else{
                param[len++] = (byte)0x30;
            }

            param[len++] = (byte)0x30;
            param[len++] = (byte)0x30;

            // The length byte counts everything after the first two bytes. This block appends 11
            // bytes, so index 0 becomes 9.
            param[0] = (byte) (len - 2);

            byte[] data = new byte[len];

            // Copies just the len bytes that were used, so the 1024-byte scratch buffer is never
            // sent.
            System.arraycopy(param, 0, data, 0, len);

            byte[] sendData = DeviceCommandFactory.getInstance().sendPacket(AsDeviceConst.CMD_COMMAND, AsDeviceConst.PARAM_INVENTORY, data);

            boolean result = USBManager.getInstance().sendData(sendData);

            // A failed USB write is reported with the shared message; success gives no callback.
            if(!result){
                SDKLog.getInstance().Log(TAG, LogLevel.Error, "RFIDManager " + ERROR_MSG_FAILED_TO_SEND_PACKET);
                callback.onRFIDManagerError(ERROR_MSG_FAILED_TO_SEND_PACKET);
            }
            return;
        }

        // Big-endian repeat cycle; e.g. 300 becomes 01 2C.
        byte[] repeatCycleBytes = toBytes(repeatCycle, 2);

        PacketModel packetModel = null;
        // Picks the command type from the inventory kind; the rest of the payload is built the
        // same way for all three.
        switch (inventoryType) {
            case NORMAL:
                packetModel = RFIDCommandFactory.getInstance().create(RFIDCommandType.START_DECODE);
                break;
            case RSSI:
                packetModel = RFIDCommandFactory.getInstance().create(RFIDCommandType.START_DECODE_WITH_RSSI);
                break;
            case TAG_ID:
                packetModel = RFIDCommandFactory.getInstance().create(RFIDCommandType.START_DECODE_WITH_TAG_ID);
                break;
            default:
        }

        // TAG_ID payloads start with three bytes (A0 00 00); NORMAL and RSSI start with a single
        // 02. The limits follow in both cases.
        if (inventoryType == InventoryType.TAG_ID) {
            packetModel.addPayloadData((byte) 0xa0);
            packetModel.addPayloadData((byte) 0x00);
            packetModel.addPayloadData((byte) 0x00);
        } else {
            packetModel.addPayloadData((byte) 0x02);
        }
        // The casts keep the low byte, which is exact because both values were checked to lie in
        // 0..255.
        packetModel.addPayloadData((byte) maxTags);
        packetModel.addPayloadData((byte) maxTime);
        packetModel.addPayloadData(repeatCycleBytes[0]);
        packetModel.addPayloadData(repeatCycleBytes[1]);
        sendPacket(packetModel);
    }

    public void startRFMDecode(@IntRange(from = 0, to = 255)  int codeType,
                               @IntRange(from = 0, to = 255)  int maxTags,
                               @IntRange(from = 0, to = 255)  int maxTime,
                               @IntRange(from = 0, to = 65535)  int repeatCycle){
        SDKLog.getInstance().Log(TAG, LogLevel.Information, "RFIDManager startRFMDecode");
        // On M30S this command is dropped before validation: no packet, no error callback.
        if(USBManager.getInstance().isM30SDevice()){
            return;
        }
        if (!checkIfValueIsWithinRange(codeType, 0xff, "codeType")) {
            return;
        }
        if (!checkIfValueIsWithinRange(maxTags, 0xff, "maxTags")) {
            return;
        }
        if (!checkIfValueIsWithinRange(maxTime, 0xff, "maxTime")) {
            return;
        }
        if (!checkIfValueIsWithinRange(repeatCycle, 0xffff, "repeatCycle")) {
            return;
        }

        // Final payload: codeType, maxTags, maxTime, repeatCycle high byte, repeatCycle low byte;
        // e.g. 1, 5, 10, 300 gives 01 05 0A 01 2C.
        byte[] repeatCycleBytes = toBytes(repeatCycle, 2);

        PacketModel packetModel = RFIDCommandFactory.getInstance().create(RFIDCommandType.START_RFM_DECODE);
        packetModel.addPayloadData((byte) codeType);
        packetModel.addPayloadData((byte) maxTags);
        packetModel.addPayloadData((byte) maxTime);
        packetModel.addPayloadData(repeatCycleBytes[0]);
        packetModel.addPayloadData(repeatCycleBytes[1]);
        sendPacket(packetModel);
    }

    public void readTemperatureHumidity(@IntRange(from = 1, to = 2) int codeType) {
        // Acts only on M30S; on other devices the call just logs and returns.
        SDKLog.getInstance().Log(TAG, LogLevel.Information, "readTemperatureHumidity : " + codeType);

        if (USBManager.getInstance().isM30SDevice()) {
            // Checked by hand rather than with checkIfValueIsWithinRange, so the message starts
            // with the bad value itself; codeType 3 reports "3 is wrong. (0x01 to 0x02)".
            if (codeType < 1 || codeType > 2) {
                callback.onRFIDManagerError(codeType  + " is wrong. (0x01 to 0x02)");
                return;
            }

            int len = 0;
            byte[] param = new byte[1024];
            param[len++] = (byte) 0x99;
            param[len++] = (byte) 0x40;
            param[len++] = (byte) codeType;
            // Three bytes are appended, so the length byte becomes 1.
            param[0] = (byte) (len - 2);

            byte[] data = new byte[len];

            System.arraycopy(param, 0, data, 0, len);

            byte[] sendData = DeviceCommandFactory.getInstance().sendPacket(AsDeviceConst.CMD_COMMAND, AsDeviceConst.SUBCMD_TEMOERATURE_HUMIDITY, data);

            boolean result = USBManager.getInstance().sendData(sendData);

            if(!result){
                SDKLog.getInstance().Log(TAG, LogLevel.Error, "RFIDManager " + ERROR_MSG_FAILED_TO_SEND_PACKET);
                callback.onRFIDManagerError(ERROR_MSG_FAILED_TO_SEND_PACKET);
            }
        }
        return;
    }

    // Stop Inventory
    public void stopDecode() {

        // M30S sends a stop command with no payload; the log line below is written only on the
        // other path.
        if (USBManager.getInstance().isM30SDevice()) {
            byte[] sendData = DeviceCommandFactory.getInstance().sendPacket(AsDeviceConst.CMD_COMMAND, AsDeviceConst.PARAM_INVENTORY_STOP, null);

            boolean result = USBManager.getInstance().sendData(sendData);

            if(!result){
                SDKLog.getInstance().Log(TAG, LogLevel.Error, "RFIDManager " + ERROR_MSG_FAILED_TO_SEND_PACKET);
                callback.onRFIDManagerError(ERROR_MSG_FAILED_TO_SEND_PACKET);
            }
            return;
        }

        SDKLog.getInstance().Log(TAG, LogLevel.Information, "RFIDManager stopDecode");
        PacketModel packetModel = RFIDCommandFactory.getInstance().create(RFIDCommandType.STOP_DECODE);
        sendPacket(packetModel);
    }

    // Status command - Get Region
    public void getRegion(){

        // M30S requests the region with a bare command; other devices use GET_REGION, whose reply
        // returns under command 0x06.
        if (USBManager.getInstance().isM30SDevice()) {
            byte[] sendData = DeviceCommandFactory.getInstance().sendPacket(AsDeviceConst.CMD_GET_PARAMETER, AsDeviceConst.PARAM_REGION, null);

            boolean result = USBManager.getInstance().sendData(sendData);

            if(!result){
                SDKLog.getInstance().Log(TAG, LogLevel.Error, "RFIDManager " + ERROR_MSG_FAILED_TO_SEND_PACKET);
                callback.onRFIDManagerError(ERROR_MSG_FAILED_TO_SEND_PACKET);
            }
            return;
        }
        SDKLog.getInstance().Log(TAG, LogLevel.Information, "RFIDManager getRegion");
        PacketModel packetModel = RFIDCommandFactory.getInstance().create(RFIDCommandType.GET_REGION);
        sendPacket(packetModel);
    }

    // Status command - Set Region
    public void setRegion(@IntRange(from = 0, to = 255) int region) {
        SDKLog.getInstance().Log(TAG, LogLevel.Information, "RFIDManager setRegion");
        // Unsupported on M30S: returns before validation, with no packet and no callback.
        if(USBManager.getInstance().isM30SDevice()){
            return;
        }

        if (!checkIfValueIsWithinRange(region, 0xff, "region")) {
            return;
        }

        PacketModel packetModel = RFIDCommandFactory.getInstance().create(RFIDCommandType.SET_REGION);
        // A single raw byte; the range check guarantees the cast is exact.
        packetModel.addPayloadData((byte) region);
        sendPacket(packetModel);
    }

    // Status command - Get Frequency Hopping Mode
    public void getFrequencyHoppingMode() {
        SDKLog.getInstance().Log(TAG, LogLevel.Information, "RFIDManager getFrequencyHoppingMode");
        // Like the other PacketModel-only getters here, this is a silent no-op on M30S.
        if(USBManager.getInstance().isM30SDevice()){
            return;
        }

        PacketModel packetModel = RFIDCommandFactory.getInstance().create(RFIDCommandType.GET_FREQUENCY_HOPPING_MODE);
        sendPacket(packetModel);
    }

    // Status command - Set Smart Hopping
    public void setSmartHopping(boolean isOn) {
        SDKLog.getInstance().Log(TAG, LogLevel.Information, "RFIDManager setSmartHopping: isOn=" + isOn);
        if(USBManager.getInstance().isM30SDevice()){
            return;
        }

        PacketModel packetModel = RFIDCommandFactory.getInstance().create(RFIDCommandType.SET_SMART_HOPPING);
        // true is sent as 01 and false as 00; the reply is handled under command 0xE6.
        packetModel.addPayloadData((byte) (isOn ? 1 : 0));
        sendPacket(packetModel);
    }

    // Status command - Get Frequency Hopping Table
    public void getFrequencyHoppingTable() {
        SDKLog.getInstance().Log(TAG, LogLevel.Information, "RFIDManager getFrequencyHoppingTable");
        if(USBManager.getInstance().isM30SDevice()){
            return;
        }

        PacketModel packetModel = RFIDCommandFactory.getInstance().create(RFIDCommandType.GET_FREQUENCY_HOPPING_TABLE);
        sendPacket(packetModel);
    }

    // Status command - Set Optimum Frequency Hopping Table
    public void setOptimumFrequencyHoppingTable() {
        SDKLog.getInstance().Log(TAG, LogLevel.Information, "RFIDManager setOptimumFrequencyHoppingTable");
        if(USBManager.getInstance().isM30SDevice()){
            return;
        }

        // No payload; the reply arrives under command 0xE4 and its first byte is passed to
        // didSetOptiFreqHPTable.
        PacketModel packetModel = RFIDCommandFactory.getInstance().create(RFIDCommandType.SET_OPTINUM_FREQUENCY_HOPPING_TABLE);
        sendPacket(packetModel);
    }

    // Status command - Get Channel
    public void getChannel() {
        SDKLog.getInstance().Log(TAG, LogLevel.Information, "RFIDManager getChannel");
        if(USBManager.getInstance().isM30SDevice()){
            return;
        }

        PacketModel packetModel = RFIDCommandFactory.getInstance().create(RFIDCommandType.GET_CHANNEL);
        sendPacket(packetModel);
    }

    // Status command - Set Channel
    public void setChannel(
            @IntRange(from = 0, to = 255) int num,
            @IntRange(from = 0, to = 255) int offset) {
        SDKLog.getInstance().Log(TAG, LogLevel.Information, "RFIDManager setCurrChannel: num=" + num + " offset=" + offset);
        // M30S is skipped before validation, so bad values raise no error there.
        if(USBManager.getInstance().isM30SDevice()){
            return;
        }

        if (!checkIfValueIsWithinRange(num, 0xff, "num")) {
            return;
        }
        if (!checkIfValueIsWithinRange(offset, 0xff, "offset")) {
            return;
        }

        PacketModel packetModel = RFIDCommandFactory.getInstance().create(RFIDCommandType.SET_CHANNEL);
        // Two raw bytes, channel number then offset; the reply comes under command 0x12.
        packetModel.addPayloadData((byte)num);
        packetModel.addPayloadData((byte)offset);
        sendPacket(packetModel);
    }

    // Status command - Get Session
    public void getSession(){
        SDKLog.getInstance().Log(TAG, LogLevel.Information, "RFIDManager getSession");

        // M30S sends a bare session query; the other path's reply is dispatched under command
        // 0x2E.
        if (USBManager.getInstance().isM30SDevice()) {

            byte[] sendData = DeviceCommandFactory.getInstance().sendPacket(AsDeviceConst.CMD_GET_PARAMETER, AsDeviceConst.PARAM_INVENTORY_SESSION, null);

            boolean result = USBManager.getInstance().sendData(sendData);

            if(!result){
                SDKLog.getInstance().Log(TAG, LogLevel.Error, "RFIDManager " + ERROR_MSG_FAILED_TO_SEND_PACKET);
                callback.onRFIDManagerError(ERROR_MSG_FAILED_TO_SEND_PACKET);
            }
            return;
        }

        PacketModel packetModel = RFIDCommandFactory.getInstance().create(RFIDCommandType.GET_SESSION);
        sendPacket(packetModel);
    }

    // Status command - Set Session
    public void setSession(@IntRange(from = 0, to = 4) int session) {
        SDKLog.getInstance().Log(TAG, LogLevel.Information, "RFIDManager setSession");

        // Validated before the device branch, so 0..4 is enforced on both transports.
        if (!checkIfValueIsWithinRange(session, 4, "session")) {
            return;
        }

        if (USBManager.getInstance().isM30SDevice()) {

            // M30S takes the session as a decimal ASCII string, e.g. 2 becomes the single byte of
            // "2", while the other path sends the raw number.
            byte[] data = toAsciiBytes(session+"");

            byte[] sendData = DeviceCommandFactory.getInstance().sendPacket(AsDeviceConst.CMD_SET_PARAMETER, AsDeviceConst.PARAM_INVENTORY_SESSION, data);

            boolean result = USBManager.getInstance().sendData(sendData);

            if(!result){
                SDKLog.getInstance().Log(TAG, LogLevel.Error, "RFIDManager " + ERROR_MSG_FAILED_TO_SEND_PACKET);
                callback.onRFIDManagerError(ERROR_MSG_FAILED_TO_SEND_PACKET);
            }
            return;
        }

        PacketModel packetModel = RFIDCommandFactory.getInstance().create(RFIDCommandType.SET_SESSION);
        packetModel.addPayloadData((byte) session);
        sendPacket(packetModel);
    }

    // Status command - Get Anti-Collision Mode
    public void getAntiCollisionMode() {
        SDKLog.getInstance().Log(TAG, LogLevel.Information, "RFIDManager getAntiCollisionMode");
        if(USBManager.getInstance().isM30SDevice()){
            return;
        }

        // No payload; the reply under 0x34 carries four or five bytes.
        PacketModel packetModel = RFIDCommandFactory.getInstance().create(RFIDCommandType.GET_ANTI_COLLISION_MODE);
        sendPacket(packetModel);
    }

    // Status command - Set Anti-Collision Mode
    public void setAntiCollisionMode(
            @IntRange(from = 0, to = 255) int mode,
            @IntRange(from = 0, to = 255) int start,
            @IntRange(from = 0, to = 255) int max,
            @IntRange(from = 0, to = 255) int min,
            @IntRange(from = 0, to = 255) int counter) {
        SDKLog.getInstance().Log(TAG, LogLevel.Information, "RFIDManager setAntiCollisionMode");
        if(USBManager.getInstance().isM30SDevice()){
            return;
        }

        // The five one-byte fields are checked in signature order and stop at the first failure.
        if (!checkIfValueIsWithinRange(mode, 0xff, "mode")) {
            return;
        }
        if (!checkIfValueIsWithinRange(start, 0xff, "start")) {
            return;
        }
        if (!checkIfValueIsWithinRange(max, 0xff, "max")) {
            return;
        }
        if (!checkIfValueIsWithinRange(min, 0xff, "min")) {
            return;
        }
        if (!checkIfValueIsWithinRange(counter, 0xff, "counter")) {
            return;
        }

        PacketModel packetModel = RFIDCommandFactory.getInstance().create(RFIDCommandType.SET_ANTI_COLLISION_MODE);
        // Payload order must match the signature: mode, start, max, min, counter.
        packetModel.addPayloadData((byte)mode);
        packetModel.addPayloadData((byte)start);
        packetModel.addPayloadData((byte)max);
        packetModel.addPayloadData((byte)min);
        packetModel.addPayloadData((byte)counter);
        sendPacket(packetModel);
    }

    // Status command - Get FH/LBT Parameters
    public void getFhLbtParam() {
        SDKLog.getInstance().Log(TAG, LogLevel.Information, "RFIDManager getFhLbtParam");
        if(USBManager.getInstance().isM30SDevice()){
            return;
        }

        PacketModel packetModel = RFIDCommandFactory.getInstance().create(RFIDCommandType.GET_FH_LBT_PARAM);
        sendPacket(packetModel);
    }

    // Status command - Set FH/LBT Parameters
    public void setFhLbtParam(
            @IntRange(from = 0, to = 65535) int readTime,
            @IntRange(from = 0, to = 65535) int idleTime,
            @IntRange(from = 0, to = 65535) int senseTime,
            @IntRange(from = 0, to = 65535) int rfLevel,
            @IntRange(from = 0, to = 255) int fhMode,
            @IntRange(from = 0, to = 255) int lbtMode,
            @IntRange(from = 0, to = 255) int cwMode) {
        SDKLog.getInstance().Log(TAG, LogLevel.Information, "RFIDManager setFhLbtParam: readTime=" + readTime  + " idleTime=" + idleTime + " senseTime=" + senseTime + " rfLevel=" + rfLevel + " fhMode=" + fhMode + " lbtMode=" + lbtMode + " cwMode=" + cwMode);
        if(USBManager.getInstance().isM30SDevice()){
            return;
        }

        // The four time/level fields may use two bytes each, the three mode fields one byte each.
        if (!checkIfValueIsWithinRange(readTime, 0xffff, "readTime")) {
            return;
        }
        if (!checkIfValueIsWithinRange(idleTime, 0xffff, "idleTime")) {
            return;
        }
        if (!checkIfValueIsWithinRange(senseTime, 0xffff, "senseTime")) {
            return;
        }
        if (!checkIfValueIsWithinRange(rfLevel, 0xffff, "rfLevel")) {
            return;
        }
        if (!checkIfValueIsWithinRange(fhMode, 0xff, "fhMode")) {
            return;
        }
        if (!checkIfValueIsWithinRange(lbtMode, 0xff, "lbtMode")) {
            return;
        }
        if (!checkIfValueIsWithinRange(cwMode, 0xff, "cwMode")) {
            return;
        }

        // Each two-byte field is big-endian; e.g. readTime 400 becomes 01 90.
        byte[] readTimeBytes = toBytes(readTime, 2);
        byte[] idleTimeBytes = toBytes(idleTime, 2);
        byte[] senseTimeBytes = toBytes(senseTime, 2);
        byte[] rfLevelBytes = toBytes(rfLevel, 2);

        PacketModel packetModel = RFIDCommandFactory.getInstance().create(RFIDCommandType.SET_FH_LBT_PARAM);
        // Final layout: readTime, idleTime, senseTime, rfLevel (two bytes each), then fhMode,
        // lbtMode and cwMode as single bytes, 11 bytes in all.
        packetModel.addPayloadData(readTimeBytes[0]);
        packetModel.addPayloadData(readTimeBytes[1]);
        packetModel.addPayloadData(idleTimeBytes[0]);
        packetModel.addPayloadData(idleTimeBytes[1]);
        packetModel.addPayloadData(senseTimeBytes[0]);
        packetModel.addPayloadData(senseTimeBytes[1]);
        packetModel.addPayloadData(rfLevelBytes[0]);
        packetModel.addPayloadData(rfLevelBytes[1]);
        packetModel.addPayloadData((byte) fhMode);
        packetModel.addPayloadData((byte) lbtMode);
        packetModel.addPayloadData((byte) cwMode);
        sendPacket(packetModel);
    }

    // Status command - Get Output Power Level
    public void getOutputPowerLevel() {
        SDKLog.getInstance().Log(TAG, LogLevel.Information, "RFIDManager getOutputPowerLevel");

        // On M30S two separate queries are sent one after the other.
        if(USBManager.getInstance().isM30SDevice()){

            byte[] sendData = DeviceCommandFactory.getInstance().sendPacket(AsDeviceConst.CMD_GET_PARAMETER, AsDeviceConst.PARAM_POWER_GAIN_RANGE, null);

            boolean result = USBManager.getInstance().sendData(sendData);

            if(!result){
                SDKLog.getInstance().Log(TAG, LogLevel.Error, "RFIDManager " + ERROR_MSG_FAILED_TO_SEND_PACKET);
                callback.onRFIDManagerError(ERROR_MSG_FAILED_TO_SEND_PACKET);
            }

            // The second query is sent even when the first failed, so two failures produce two
            // error callbacks.
            sendData = DeviceCommandFactory.getInstance().sendPacket(AsDeviceConst.CMD_GET_PARAMETER, AsDeviceConst.PARAM_POWER_GAIN, null);

            result = USBManager.getInstance().sendData(sendData);

            if(!result){
                SDKLog.getInstance().Log(TAG, LogLevel.Error, "RFIDManager " + ERROR_MSG_FAILED_TO_SEND_PACKET);
                callback.onRFIDManagerError(ERROR_MSG_FAILED_TO_SEND_PACKET);
            }
            return;
        }

        PacketModel packetModel = RFIDCommandFactory.getInstance().create(RFIDCommandType.GET_OUTPUT_POWER_LEVEL);
        sendPacket(packetModel);
    }

    // Status command - Set Output Power Level
    public void setOutputPowerLevel(@IntRange(from = 0, to = 250) int level) {
        SDKLog.getInstance().Log(TAG, LogLevel.Information, "RFIDManager setOutputPowerLevel");

        // The M30S path has no range check and sends the decimal text of level, e.g. 200 becomes
        // the three bytes of "200".
        if(USBManager.getInstance().isM30SDevice()){

            byte[] data = toAsciiBytes(level+"");

            byte[] sendData = DeviceCommandFactory.getInstance().sendPacket(AsDeviceConst.CMD_SET_PARAMETER, AsDeviceConst.PARAM_POWER_GAIN, data);

            boolean result = USBManager.getInstance().sendData(sendData);

            if(!result){
                SDKLog.getInstance().Log(TAG, LogLevel.Error, "RFIDManager " + ERROR_MSG_FAILED_TO_SEND_PACKET);
                callback.onRFIDManagerError(ERROR_MSG_FAILED_TO_SEND_PACKET);
            }
            return;
        }

        // The 0..250 limit applies only to the PacketModel path.
        if (!checkIfValueIsWithinRange(level, 250, "level")) {
            return;
        }

        PacketModel packetModel = RFIDCommandFactory.getInstance().create(RFIDCommandType.SET_OUTPUT_POWER_LEVEL);
        // Split into high and low bytes; 250 becomes 00 FA.
        packetModel.addPayloadData((byte)(level / 256));
        packetModel.addPayloadData((byte)(level % 256));
        sendPacket(packetModel);
    }

    // Status command - Get Modulation
    public void getModulation() {
        SDKLog.getInstance().Log(TAG, LogLevel.Information, "RFIDManager getModulation");

        if (USBManager.getInstance().isM30SDevice()){
            byte[] sendData = DeviceCommandFactory.getInstance().sendPacket(AsDeviceConst.CMD_GET_PARAMETER, AsDeviceConst.PARAM_LINK_PROFILE, null);

            boolean result = USBManager.getInstance().sendData(sendData);

            if(!result){
                SDKLog.getInstance().Log(TAG, LogLevel.Error, "RFIDManager " + ERROR_MSG_FAILED_TO_SEND_PACKET);
                callback.onRFIDManagerError(ERROR_MSG_FAILED_TO_SEND_PACKET);
            }
            return;
        }

        PacketModel packetModel = RFIDCommandFactory.getInstance().create(RFIDCommandType.GET_MODULATION);
        sendPacket(packetModel);
    }

    // Status command - Set Modulation
    public void setModulation(String mode) {
        SDKLog.getInstance().Log(TAG, LogLevel.Information, "RFIDManager setModulation");

        // On M30S only the five exact labels below are recognised; matching is case-sensitive and
        // includes spaces.
        if (USBManager.getInstance().isM30SDevice()) {
            // Any label not listed, for example a DR-style string, falls back to "1".
            String value = "1";

            // mode is dereferenced without a null check, so a null mode throws on both paths.
            if (mode.equals("160KHz, M8, Tari=20us")) {
                value = "0";
            } else if (mode.equals("250KHz, M4, Tari=20us")) {
                value = "1";
            } else if (mode.equals("320KHz, M4, Tari=20us")) {
                value = "2";
            } else if (mode.equals("320KHz, M2, Tari=20us")) {
                value = "3";
            } else if (mode.equals("320KHz, M2, Tari=15us")) {
                value = "4";
            }

            byte[] data = toAsciiBytes(value+"");

            byte[] sendData = DeviceCommandFactory.getInstance().sendPacket(AsDeviceConst.CMD_SET_PARAMETER, AsDeviceConst.PARAM_LINK_PROFILE, data);

            boolean result = USBManager.getInstance().sendData(sendData);

            if(!result){
                SDKLog.getInstance().Log(TAG, LogLevel.Error, "RFIDManager " + ERROR_MSG_FAILED_TO_SEND_PACKET);
                callback.onRFIDManagerError(ERROR_MSG_FAILED_TO_SEND_PACKET);
            }
            return;
        }

        // Expects at least three comma-separated parts, like "250KHz, M4, DR=64/3", the same
        // format onReceivedData builds for command 0x32. Fewer parts throw
        // ArrayIndexOutOfBoundsException.
        String[] splitStr = mode.trim().split(",");

        // "250KHz" becomes 250; a first part that is not a plain number plus "KHz" throws
        // NumberFormatException.
        int blf = Integer.parseInt(splitStr[0].replaceAll("KHz", ""));
        // The second and third parts keep the space that follows each comma, because only the
        // whole string was trimmed.
        byte rxMod = ModulationMode.getRxMod(splitStr[1]);
        byte dr = ModulationMode.getDR(splitStr[2]);
        byte[] blfBytes = toBytes(blf, 2);

        PacketModel packetModel = RFIDCommandFactory.getInstance().create(RFIDCommandType.SET_MODULATION);
        // The payload starts with FF, then the two-byte BLF, rxMod and dr; 250 with M4 produces FF
        // 00 FA and then the two bytes from ModulationMode.
        packetModel.addPayloadData((byte) 0xFF);
        packetModel.addPayloadData(blfBytes[0]);
        packetModel.addPayloadData(blfBytes[1]);
        packetModel.addPayloadData(rxMod);
        packetModel.addPayloadData(dr);
        sendPacket(packetModel);
    }

    // Status command - Set Trigger Stop Condition
    public void setTriggerStopCondition(
            @IntRange(from = 0, to = 255) int maxTags,
            @IntRange(from = 0, to = 255) int maxTime,
            @IntRange(from = 0, to = 65535) int repeatCycle) {
        SDKLog.getInstance().Log(TAG, LogLevel.Information, "RFIDManager setTriggerStopCondition");

        // The same limits as startInventory, checked before anything is stored.
        if (!checkIfValueIsWithinRange(maxTags, 0xff, "maxTags")) {
            return;
        }
        if (!checkIfValueIsWithinRange(maxTime, 0xff, "maxTime")) {
            return;
        }
        if (!checkIfValueIsWithinRange(repeatCycle, 0xffff, "repeatCycle")) {
            return;
        }

        // The values are persisted before any send, so they stay stored even if the transmission
        // below fails.
        SharedPreferencesHelper.getInstance().setMaxTag(maxTags);
        SharedPreferencesHelper.getInstance().setMaxTime(maxTime);
        SharedPreferencesHelper.getInstance().setRepeatCycle(repeatCycle);

        // M30S gets no device command; success is reported at once from the stored values.
        if (USBManager.getInstance().isM30SDevice()) {
            callback.onSetTriggerStopConditionSuccess();
            return;
        }

        // Payload: maxTags, maxTime, repeatCycle high byte, low byte. The confirmation arrives
        // under command 0x10.
        byte[] repeatCycleBytes = toBytes(repeatCycle, 2);

        PacketModel packetModel = RFIDCommandFactory.getInstance().create(RFIDCommandType.SET_TRIGGER_STOP_CONDITION);
        packetModel.addPayloadData((byte) maxTags);
        packetModel.addPayloadData((byte) maxTime);
        packetModel.addPayloadData(repeatCycleBytes[0]);
        packetModel.addPayloadData(repeatCycleBytes[1]);
        sendPacket(packetModel);
    }

    // ************************************************
    //  EPCGen2 COMMANDS
    // ************************************************

    // EPCGen2 command - Read data from Tag memory
    /**
     * \brief  Issues EPC class1 gen2 Read Command
     *
     * \param password
     * \param targetEPC
     * \param memoryBank
     * \param readType
     */
    public void readTagMemory(long password, String targetEPC, RFIDConst.MemoryBank memoryBank, RFIDConst.ReadMemoryType readType) {
        // Reads with startAddress 0, dataLength 0 and no timeout.
        readTagMemory(password, targetEPC, memoryBank, readType, 0, 0, 0);
    }

    /**
     * \brief  Issues EPC class1 gen2 Read Command
     *
     * \param password
     * \param targetEPC
     * \param memoryBank
     * \param readType
     * \param timeout
     */
    public void readTagMemory(long password, String targetEPC, RFIDConst.MemoryBank memoryBank, RFIDConst.ReadMemoryType readType, int timeout) {
        // The same defaults, but a non-zero timeout switches the PacketModel path to
        // READ_TAG_MEMORY_TIMEOUT.
        readTagMemory(password, targetEPC, memoryBank, readType, 0, 0, timeout);
    }
    /**
     * \brief  Issues EPC class1 gen2 Read Command
     *
     * \param password
     * \param targetEPC
     * \param memoryBank
     * \param readType
     * \param startAddress
     * \param dataLength
     * \param timeout
     */
    public void readTagMemory(long password, String targetEPC, RFIDConst.MemoryBank memoryBank, RFIDConst.ReadMemoryType readType, @IntRange(from = 0, to = 255) int startAddress, @IntRange(from = 0, to = 32767) int dataLength, int timeout) {
        SDKLog.getInstance().Log(TAG, LogLevel.Information, "RFIDManager readTagMemory");
        // The M30S path does not run checkMemoryParam, so a null or empty EPC or an out-of-range
        // address is not reported here.
        if (USBManager.getInstance().isM30SDevice()) {

            // targetEPC is converted by Convert.toBytes; everything below works on the resulting
            // byte count.
            byte[] newEPC = Convert.toBytes(targetEPC);
            int epcLength = newEPC.length;
            int len = 0;
            byte[] param = new byte[1024];
            param[len++] = (byte) 0x99;
            param[len++] = (byte) 0x00;
            // The EPC length is sent in bits over two bytes; a 12-byte EPC gives 96, sent as 00
            // 60.
            param[len++] = (byte) (epcLength * 8 >> 8 & 0xff);
            param[len++] = (byte) (epcLength * 8 & 0xff);
            param[len++] = (byte) 0x00;
            param[len++] = (byte) 0x20;
            param[len++] = (byte) 0x01;

            for (int i = 0; i < epcLength; i++) {
                param[len++] = newEPC[i];
            }

            // Data length comes before start address here, each as two big-endian bytes.
            param[len++] = (byte) (dataLength >> 8 & 0xff);
            param[len++] = (byte) (dataLength & 0xff);

            param[len++] = (byte) (startAddress >> 8 & 0xff);
            param[len++] = (byte) (startAddress & 0xff);

            // Uses the enum's ordinal, not getMemoryBankByte, followed by the password in four
            // big-endian bytes.
            param[len++] = (byte) memoryBank.ordinal();
            param[len++] = (byte) (password >> 24 & 0xff);
            param[len++] = (byte) (password >> 16 & 0xff);
            param[len++] = (byte) (password >> 8 & 0xff);
            param[len++] = (byte) (password & 0xff);


            param[len++] = (byte) 0x30;
            param[len++] = (byte) 0x30;
            param[len++] = (byte) 0x30;

            // For a 12-byte EPC this block holds 7 + 12 + 2 + 2 + 1 + 4 + 3 = 31 bytes, so the
            // length byte becomes 29.
            param[0] = (byte) (len - 2);

            byte[] data = new byte[len];

            System.arraycopy(param, 0, data, 0, len);

            byte[] sendData = DeviceCommandFactory.getInstance().sendPacket(AsDeviceConst.CMD_COMMAND, AsDeviceConst.SUBCMD_READ_MEMORY, data);

            boolean result = USBManager.getInstance().sendData(sendData);

            if(!result){
                SDKLog.getInstance().Log(TAG, LogLevel.Error, "RFIDManager " + ERROR_MSG_FAILED_TO_SEND_PACKET);
                callback.onRFIDManagerError(ERROR_MSG_FAILED_TO_SEND_PACKET);
            }
            return;
        }

        // The PacketModel path rejects bad parameters before any packet is created.
        if (!checkMemoryParam(password, targetEPC, startAddress, dataLength)) {
            return;
        }


        PacketModel packetModel = null;
        // Any non-zero timeout chooses the timeout command whatever readType is; readType matters
        // only when timeout is 0.
        if(timeout != 0) {
            packetModel = RFIDCommandFactory.getInstance().create(RFIDCommandType.READ_TAG_MEMORY_TIMEOUT);
        } else {
            switch (readType) {
                case NORMAL:
                    packetModel = RFIDCommandFactory.getInstance().create(RFIDCommandType.READ_TAG_MEMORY);
                    break;
                case LONG_DATA:
                    packetModel = RFIDCommandFactory.getInstance().create(RFIDCommandType.READ_TAG_MEMORY_BLOCK);
                    break;
                default:
            }
        }

        byte[] epcDataArray = Convert.toBytes(targetEPC);
        setPayloadHeaderParam(packetModel, password, epcDataArray, memoryBank);

        // Always true after checkMemoryParam, so the start address is always written.
        if (startAddress >= 0) {
            setPayloadStartAddress(packetModel, startAddress);
        }

        // Final payload: header prefix, start address (two bytes), data length (two bytes), and
        // the timeout (two bytes) only when it is non-zero.
        setPayloadDataLength(packetModel, dataLength);

        if(timeout != 0) {
            setPayloadTimeout(packetModel, timeout);
        }

        sendPacket(packetModel);
    }


    // EPCGen2 command - Write data to Tag memory


    /**
     * \brief  Issues EPC class1 gen2 write Command
     *
     * \param password
     * \param targetEPC
     * \param memoryBank
     * \param writeType
     * \param writeData
     */
    public void writeTagMemory(long password, String targetEPC, RFIDConst.MemoryBank memoryBank, RFIDConst.WriteMemoryType writeType, byte[] writeData) {
        // Writes at startAddress 0 with no timeout.
        writeTagMemory(password, targetEPC, memoryBank, writeType, 0, writeData, 0);
    }

    /**
     * \brief  Issues EPC class1 gen2 write Command
     *
     * \param password
     * \param targetEPC
     * \param memoryBank
     * \param writeType
     * \param writeData
     * \param timeout
     */
    public void writeTagMemory(long password, String targetEPC, RFIDConst.MemoryBank memoryBank, RFIDConst.WriteMemoryType writeType, byte[] writeData, @IntRange(from = 0, to = 65535) int timeout) {
        // The same as above, plus a timeout that selects WRITE_TAG_MEMORY_TIMEOUT.
        writeTagMemory(password, targetEPC, memoryBank, writeType, 0, writeData, timeout);
    }
    /**
     * \brief  Issues EPC class1 gen2 write Command
     *
     * \param password
     * \param targetEPC
     * \param memoryBank
     * \param writeType
     * \param startAddress
     * \param writeData
     * \param timeout
     */
    public void writeTagMemory(long password, String targetEPC, RFIDConst.MemoryBank memoryBank, RFIDConst.WriteMemoryType writeType, @IntRange(from = 0, to = 255) int startAddress, byte[] writeData, int timeout) {
        SDKLog.getInstance().Log(TAG, LogLevel.Information, "RFIDManager writeToTagMemory");

        // The M30S path skips checkMemoryParam and reads writeData.length directly, so writeData
        // must be non-null.
        if (USBManager.getInstance().isM30SDevice()) {

            byte[] newEPC = Convert.toBytes(targetEPC);
            int epcLength = newEPC.length;
            int writeDataLength = writeData.length;
            // The count is sent in 16-bit words: 8 data bytes give 4. With an odd length the last
            // byte is still sent but not counted.
            int dataLength = writeDataLength / 2;
            int len = 0;
            byte[] param = new byte[1024];
            param[len++] = (byte) 0x99;
            param[len++] = (byte) 0x00;
            param[len++] = (byte) (epcLength * 8 >> 8 & 0xff);
            param[len++] = (byte) (epcLength * 8 & 0xff);
            param[len++] = (byte) 0x00;
            param[len++] = (byte) 0x20;
            param[len++] = (byte) 0x01;

            for (int i = 0; i < epcLength; i++) {
                param[len++] = newEPC[i];
            }

            // Word count, then start address, bank ordinal and password, the same order the M30S
            // read uses.
            param[len++] = (byte) (dataLength >> 8 & 0xff);
            param[len++] = (byte) (dataLength & 0xff);

            param[len++] = (byte) (startAddress >> 8 & 0xff);
            param[len++] = (byte) (startAddress & 0xff);

            param[len++] = (byte) memoryBank.ordinal();
            param[len++] = (byte) (password >> 24 & 0xff);
            param[len++] = (byte) (password >> 16 & 0xff);
            param[len++] = (byte) (password >> 8 & 0xff);
            param[len++] = (byte) (password & 0xff);

            // Raw data bytes follow the password, then a single 00 closes the block before the
            // length byte is fixed.
            for (int i = 0; i < writeDataLength; i++) {
                param[len++] = writeData[i];
            }

            param[len++] = (byte) 0x00;
            param[0] = (byte) (len - 2);

            byte[] data = new byte[len];

            System.arraycopy(param, 0, data, 0, len);

            byte[] sendData = DeviceCommandFactory.getInstance().sendPacket(AsDeviceConst.CMD_COMMAND, AsDeviceConst.SUBCMD_WRITE_MEMORY, data);

            boolean result = USBManager.getInstance().sendData(sendData);

            if(!result){
                SDKLog.getInstance().Log(TAG, LogLevel.Error, "RFIDManager " + ERROR_MSG_FAILED_TO_SEND_PACKET);
                callback.onRFIDManagerError(ERROR_MSG_FAILED_TO_SEND_PACKET);
            }
            return;
        }

        // The check runs on the byte length, while the payload below carries the word count.
        if (!checkMemoryParam(password, targetEPC, startAddress, writeData.length)) {
            return;
        }

        PacketModel packetModel = null;
        // As in readTagMemory, a non-zero timeout overrides writeType.
        if(timeout != 0) {
            packetModel = RFIDCommandFactory.getInstance().create(RFIDCommandType.WRITE_TAG_MEMORY_TIMEOUT);
        } else {
            switch (writeType) {
                case NORMAL:
                    packetModel = RFIDCommandFactory.getInstance().create(RFIDCommandType.WRITE_TAG_MEMORY);
                    break;
                case BLOCK:
                    packetModel = RFIDCommandFactory.getInstance().create(RFIDCommandType.WRITE_TAG_MEMORY_BLOCK);
                    break;
                default:
            }
        }

        byte[] epcDataArray = Convert.toBytes(targetEPC);
        setPayloadHeaderParam(packetModel, password, epcDataArray, memoryBank);

        if (startAddress >= 0) {
            setPayloadStartAddress(packetModel, startAddress);
        }

        // Example: 6 bytes of data give a word count of 3, sent as 00 03, followed by all 6 bytes.
        int dataLength = writeData.length / 2;
        setPayloadDataLength(packetModel, dataLength);

        for (int i = 0; i < writeData.length; i++) {
            packetModel.addPayloadData(writeData[i]);
        }

        // The timeout comes after the data bytes, so the data length must stay consistent with
        // that order.
        if(timeout != 0) {
            setPayloadTimeout(packetModel, timeout);
        }

        sendPacket(packetModel);
    }

    // EPCGen2 command- Issues EPC class1 gen2 BlockErase Command
    /**
     * \brief  Issues EPC class1 gen2 BlockErase Command
     *
     * \param password
     * \param targetEPC
     * \param memoryBank
     * \param startAddress
     * \param dataLength
     */
    public void blockEraseToTagMemory(long password, String targetEPC, RFIDConst.MemoryBank memoryBank, @IntRange(from = 0, to = 255) int startAddress, @IntRange(from = 0, to = 32767) int dataLength) {
        SDKLog.getInstance().Log(TAG, LogLevel.Information, "RFIDManager blockEraseToTagMemory");

        // There is no M30S branch; this always builds a PacketModel and goes through sendPacket.
        if (!checkMemoryParam(password, targetEPC, startAddress, dataLength)) {
            return;
        }

        PacketModel packetModel = RFIDCommandFactory.getInstance().create(RFIDCommandType.BLOCK_ERASE_TO_TAG_MEMORY_PARAM);

        byte[] epcDataArray = Convert.toBytes(targetEPC);
        setPayloadHeaderParam(packetModel, password, epcDataArray, memoryBank);

        if (startAddress >= 0) {
            setPayloadStartAddress(packetModel, startAddress);
        }

        // Payload: header prefix, start address, then the length, each two big-endian bytes.
        setPayloadDataLength(packetModel, dataLength);

        sendPacket(packetModel);
    }

    // EPCGen2 command- Issues EPC class1 gen2 Kill Command
    /**
     * \brief  Issues EPC class1 gen2 Kill Command
     *
     * \param password
     * \param targetEPC
     */
    public void killTag(long password, String targetEPC) {
        SDKLog.getInstance().Log(TAG, LogLevel.Information, "RFIDManager killTag");
        // M30S kill sends only the EPC block and the password: no bank, address or length.
        if ( USBManager.getInstance().isM30SDevice()) {

            byte[] newEPC = Convert.toBytes(targetEPC);
            int epcLength = newEPC.length;
            int len = 0;
            byte[] param = new byte[1024];
            param[len++] = (byte) 0x99;
            param[len++] = (byte) 0x00;
            param[len++] = (byte) (epcLength * 8 >> 8 & 0xff);
            param[len++] = (byte) (epcLength * 8 & 0xff);
            param[len++] = (byte) 0x00;
            param[len++] = (byte) 0x20;
            param[len++] = (byte) 0x01;
            for (int i = 0; i < epcLength; i++) {
                param[len++] = newEPC[i];
            }
            // The password is sent big-endian; 0x12345678 becomes 12 34 56 78.
            param[len++] = (byte) (password >> 24 & 0xff);
            param[len++] = (byte) (password >> 16 & 0xff);
            param[len++] = (byte) (password >> 8 & 0xff);
            param[len++] = (byte) (password & 0xff);

            param[0] = (byte) (len - 2);

            byte[] data = new byte[len];

            System.arraycopy(param, 0, data, 0, len);

            byte[] sendData = DeviceCommandFactory.getInstance().sendPacket(AsDeviceConst.CMD_COMMAND, AsDeviceConst.SUBCMD_KILL, data);

            boolean result = USBManager.getInstance().sendData(sendData);

            if(!result){
                SDKLog.getInstance().Log(TAG, LogLevel.Error, "RFIDManager " + ERROR_MSG_FAILED_TO_SEND_PACKET);
                callback.onRFIDManagerError(ERROR_MSG_FAILED_TO_SEND_PACKET);
            }
            return;
        }

        // The PacketModel path checks the password and EPC inline; an empty EPC again returns
        // without a callback.
        if (!checkIfValueIsWithinRange(password, 0xffffffffL, "password")) {
            return;
        }
        if (targetEPC == null || targetEPC.length() <= 0) {
            return;
        }

        PacketModel packetModel = RFIDCommandFactory.getInstance().create(RFIDCommandType.KILL_TAG_MEMORY);

        byte[] epcDataArray = Convert.toBytes(targetEPC);
        // NONE leaves out the bank byte, so the payload is just password, EPC length and EPC.
        setPayloadHeaderParam(packetModel, password, epcDataArray, RFIDConst.MemoryBank.NONE);

        sendPacket(packetModel);
    }


    // EPCGen2 command- Issues EPC class1 gen2 Lock Command
    /**
     * \brief  Issues EPC class1 gen2 Lock Command
     *
     * \param password
     * \param targetEPC
     * \param lockData
     */
    public void lockTagMemory(long password, String targetEPC, @IntRange(from = 0, to = 1048575) int lockData) {
        // -1 means no timeout: it selects LOCK_TAG_MEMORY, but it is still packed into the
        // payload.
        lockTagMemory(password, targetEPC, lockData, -1);
    }

    /**
     * \brief  Issues EPC class1 gen2 Lock Command
     *
     * \param password
     * \param targetEPC
     * \param lockData
     * \param timeout
     */
    public void lockTagMemory(long password, String targetEPC, @IntRange(from = 0, to = 1048575) int lockData, @IntRange(from = -1, to = 255) int timeout) {
        SDKLog.getInstance().Log(TAG, LogLevel.Information, "RFIDManager lockTagMemory");
        if ( USBManager.getInstance().isM30SDevice()) {

            byte[] newEPC = Convert.toBytes(targetEPC);
            int epcLength = newEPC.length;

            // The 20-bit lockData is reduced to one target area and a two-bit code; M30S gets
            // those two bytes, not the raw bits.
            int[] resolved = resolve(lockData);
            int targetMemory = 0;
            int seed = 0;
            // When resolve finds no fully set mask pair it returns null, and both values stay 0.
            if (resolved != null && resolved.length == 2) {
                targetMemory = resolved[0];
                seed = resolved[1];
            }

            // Codes 1 and 2 are swapped; 0 and 3 pass through unchanged.
            if (seed == 1) {
                seed = 2;
            } else if (seed == 2) {
                seed = 1;
            }

            // The area index is reversed, 0..4 becoming 5..1. The null fallback of 0 therefore
            // becomes 5.
            if (targetMemory == 0) {
                targetMemory = 5;
            } else if (targetMemory == 1) {
                targetMemory = 4;
            } else if (targetMemory == 2) {
                targetMemory = 3;
            } else if (targetMemory == 3) {
                targetMemory = 2;
            } else if (targetMemory == 4) {
                targetMemory = 1;
            }

            int len = 0;
            byte[] param = new byte[1024];
            param[len++] = (byte) 0x99;
            param[len++] = (byte) 0x00;
            param[len++] = (byte) (epcLength * 8 >> 8 & 0xff);
            param[len++] = (byte) (epcLength * 8 & 0xff);
            param[len++] = (byte) 0x00;
            param[len++] = (byte) 0x20;
            param[len++] = (byte) 0x01;
            for (int i = 0; i < epcLength; i++) {
                param[len++] = newEPC[i];
            }
            param[len++] = (byte) (password >> 24 & 0xff);
            param[len++] = (byte) (password >> 16 & 0xff);
            param[len++] = (byte) (password >> 8 & 0xff);
            param[len++] = (byte) (password & 0xff);

            // The code byte goes before the area byte. Example: lockData 0xC0200 resolves to area
            // 0 with code 2, which are sent as 01 and 05.
            param[len++] = (byte) seed;
            param[len++] = (byte) targetMemory;

            param[0] = (byte) (len - 2);

            byte[] data = new byte[len];

            System.arraycopy(param, 0, data, 0, len);

            byte[] sendData = DeviceCommandFactory.getInstance().sendPacket(AsDeviceConst.CMD_COMMAND, AsDeviceConst.SUBCMD_LOCK, data);

            boolean result = USBManager.getInstance().sendData(sendData);

            if(!result){
                SDKLog.getInstance().Log(TAG, LogLevel.Error, "RFIDManager " + ERROR_MSG_FAILED_TO_SEND_PACKET);
                callback.onRFIDManagerError(ERROR_MSG_FAILED_TO_SEND_PACKET);
            }
            return;
        }

        if (!checkIfValueIsWithinRange(password, 0xffffffffL, "password")) {
            return;
        }
        if (targetEPC == null || targetEPC.length() <= 0) {
            return;
        }

        // lockData must fit in 20 bits (0..0xFFFFF) because it is packed into three bytes.
        if (!checkIfValueIsWithinRange(lockData, 0xfffff, "lockData")) {
            return;
        }

        PacketModel packetModel = null;
        // Only exactly -1 selects the plain command; any other value, including 0, selects the
        // timeout variant.
        if(timeout == -1) {
            packetModel = RFIDCommandFactory.getInstance().create(RFIDCommandType.LOCK_TAG_MEMORY);
        } else {
            packetModel = RFIDCommandFactory.getInstance().create(RFIDCommandType.LOCK_TAG_MEMORY_TIMEOUT);
        }

        byte[] epcDataArray = Convert.toBytes(targetEPC);
        setPayloadHeaderParam(packetModel, password, epcDataArray, RFIDConst.MemoryBank.NONE);
        // Three big-endian bytes; 0xC0100 becomes 0C 01 00.
        byte[] lockDataBytes = toBytes(lockData, 3);
        packetModel.addPayloadData(lockDataBytes[0]);
        packetModel.addPayloadData(lockDataBytes[1]);
        packetModel.addPayloadData(lockDataBytes[2]);
        // The timeout is appended for both command types, so the default -1 arrives as FF FF.
        setPayloadTimeout(packetModel, timeout);

        sendPacket(packetModel);

    }

    // EPCGen2 command- Issues EPC class1 gen2 Update Registry Command
    public void updateRegistry() {

        SDKLog.getInstance().Log(TAG, LogLevel.Information, "RFIDManager updateRegistry");

        // Not supported on M30S and silently skipped.
        if (USBManager.getInstance().isM30SDevice()) {
            return;
        }

        PacketModel packetModel = RFIDCommandFactory.getInstance().create(RFIDCommandType.UPDATE_REGISTRY);
        // A fixed payload of one byte, 01; the reply under 0xD2 passes its first byte to
        // didUpdateRegistry.
        packetModel.addPayloadData((byte) 1);
        sendPacket(packetModel);
    }

    // ************************************************
    //  M30S DEVICE SETTINGS
    // ************************************************

    public void getContinuousMode() {
        // This and the get/set pairs that follow act only on M30S and do nothing, with no error,
        // on other devices.
        if (USBManager.getInstance().isM30SDevice()) {
            byte[] sendData = DeviceCommandFactory.getInstance().sendPacket(AsDeviceConst.CMD_GET_PARAMETER, AsDeviceConst.PARAM_CONTINUOUS_MODE, null);

            boolean result = USBManager.getInstance().sendData(sendData);

            if(!result){
                SDKLog.getInstance().Log(TAG, LogLevel.Error, "RFIDManager " + ERROR_MSG_FAILED_TO_SEND_PACKET);
                callback.onRFIDManagerError(ERROR_MSG_FAILED_TO_SEND_PACKET);
            }
        }
    }

    public void setContinuousMode(boolean isOn) {
        if (USBManager.getInstance().isM30SDevice()) {
            // ASCII '0' / '1'
            byte[] data = {(byte) 0x30};
            if (isOn) {
                data[0] = (byte) 0x31;
            }

            // The chosen byte is the whole payload.
            byte[] sendData = DeviceCommandFactory.getInstance().sendPacket(AsDeviceConst.CMD_SET_PARAMETER, AsDeviceConst.PARAM_CONTINUOUS_MODE, data);

            boolean result = USBManager.getInstance().sendData(sendData);

            if(!result){
                SDKLog.getInstance().Log(TAG, LogLevel.Error, "RFIDManager " + ERROR_MSG_FAILED_TO_SEND_PACKET);
                callback.onRFIDManagerError(ERROR_MSG_FAILED_TO_SEND_PACKET);
            }
        }
    }

    public void getAutoOffTime() {
        if (USBManager.getInstance().isM30SDevice()) {
            byte[] sendData = DeviceCommandFactory.getInstance().sendPacket(AsDeviceConst.CMD_GET_PARAMETER, AsDeviceConst.PARAM_AUTO_OFF_TIME, null);

            boolean result = USBManager.getInstance().sendData(sendData);

            if(!result){
                SDKLog.getInstance().Log(TAG, LogLevel.Error, "RFIDManager " + ERROR_MSG_FAILED_TO_SEND_PACKET);
                callback.onRFIDManagerError(ERROR_MSG_FAILED_TO_SEND_PACKET);
            }
        }
    }

    /**
     * Validated only on M30S; the value goes out as decimal text, e.g. 900 becomes the three bytes
     * of "900".
     */
    public void setAutoOffTime(@IntRange(from = 0, to = 1800) int time) {
        if (USBManager.getInstance().isM30SDevice()) {
            if (!checkIfValueIsWithinRange(time, 1800, "Set auto off time")) {
                return;
            }

            byte[] data = toAsciiBytes(time+"");

            byte[] sendData = DeviceCommandFactory.getInstance().sendPacket(AsDeviceConst.CMD_SET_PARAMETER, AsDeviceConst.PARAM_AUTO_OFF_TIME, data);

            boolean result = USBManager.getInstance().sendData(sendData);

            if(!result){
                SDKLog.getInstance().Log(TAG, LogLevel.Error, "RFIDManager " + ERROR_MSG_FAILED_TO_SEND_PACKET);
                callback.onRFIDManagerError(ERROR_MSG_FAILED_TO_SEND_PACKET);
            }
        }
    }

    public void getSessionFlag() {
        if (USBManager.getInstance().isM30SDevice()) {
            byte[] sendData = DeviceCommandFactory.getInstance().sendPacket(AsDeviceConst.CMD_GET_PARAMETER, AsDeviceConst.PARAM_SESSION_FLAG, null);

            boolean result = USBManager.getInstance().sendData(sendData);

            if(!result){
                SDKLog.getInstance().Log(TAG, LogLevel.Error, "RFIDManager " + ERROR_MSG_FAILED_TO_SEND_PACKET);
                callback.onRFIDManagerError(ERROR_MSG_FAILED_TO_SEND_PACKET);
            }
        }
    }

    public void setSessionFlag(@IntRange(from = 0, to = 2) int sessionFlag) {
        if (USBManager.getInstance().isM30SDevice()) {
            // 0..2 is enforced, then the flag is sent as a single ASCII digit.
            if (!checkIfValueIsWithinRange(sessionFlag, 2, "Set session flag")) {
                return;
            }

            byte[] data = toAsciiBytes(sessionFlag+"");

            byte[] sendData = DeviceCommandFactory.getInstance().sendPacket(AsDeviceConst.CMD_SET_PARAMETER, AsDeviceConst.PARAM_SESSION_FLAG, data);

            boolean result = USBManager.getInstance().sendData(sendData);

            if(!result){
                SDKLog.getInstance().Log(TAG, LogLevel.Error, "RFIDManager " + ERROR_MSG_FAILED_TO_SEND_PACKET);
                callback.onRFIDManagerError(ERROR_MSG_FAILED_TO_SEND_PACKET);
            }
        }
    }

    public void getQValue() {
        if (USBManager.getInstance().isM30SDevice()) {
            byte[] sendData = DeviceCommandFactory.getInstance().sendPacket(AsDeviceConst.CMD_GET_PARAMETER, AsDeviceConst.PARAM_Q_VALUE, null);

            boolean result = USBManager.getInstance().sendData(sendData);

            if(!result){
                SDKLog.getInstance().Log(TAG, LogLevel.Error, "RFIDManager " + ERROR_MSG_FAILED_TO_SEND_PACKET);
                callback.onRFIDManagerError(ERROR_MSG_FAILED_TO_SEND_PACKET);
            }
        }
    }

    public void setQValue(@IntRange(from = 0, to = 15) int value) {
        if (USBManager.getInstance().isM30SDevice()) {
            // 0..15; values of 10 and above become two ASCII bytes, e.g. 12 becomes "12".
            if (!checkIfValueIsWithinRange(value, 15, "Set Q value")) {
                return;
            }

            byte[] data = toAsciiBytes(value+"");

            byte[] sendData = DeviceCommandFactory.getInstance().sendPacket(AsDeviceConst.CMD_SET_PARAMETER, AsDeviceConst.PARAM_Q_VALUE, data);

            boolean result = USBManager.getInstance().sendData(sendData);

            if(!result){
                SDKLog.getInstance().Log(TAG, LogLevel.Error, "RFIDManager " + ERROR_MSG_FAILED_TO_SEND_PACKET);
                callback.onRFIDManagerError(ERROR_MSG_FAILED_TO_SEND_PACKET);
            }
        }
    }

    public void getHidMode() {
        if (USBManager.getInstance().isM30SDevice()) {
            byte[] sendData = DeviceCommandFactory.getInstance().sendPacket(AsDeviceConst.CMD_GET_PARAMETER, AsDeviceConst.PARAM_HID_MODE, null);

            boolean result = USBManager.getInstance().sendData(sendData);

            if(!result){
                SDKLog.getInstance().Log(TAG, LogLevel.Error, "RFIDManager " + ERROR_MSG_FAILED_TO_SEND_PACKET);
                callback.onRFIDManagerError(ERROR_MSG_FAILED_TO_SEND_PACKET);
            }
        }
    }

    public void setHidMode(boolean hidMode) {
        if (USBManager.getInstance().isM30SDevice()) {
            // The boolean goes out as the text "1" or "0".
            byte[] data = toAsciiBytes((hidMode ? 1 : 0)+"");

            byte[] sendData = DeviceCommandFactory.getInstance().sendPacket(AsDeviceConst.CMD_SET_PARAMETER, AsDeviceConst.PARAM_HID_MODE, data);

            boolean result = USBManager.getInstance().sendData(sendData);

            if(!result){
                SDKLog.getInstance().Log(TAG, LogLevel.Error, "RFIDManager " + ERROR_MSG_FAILED_TO_SEND_PACKET);
                callback.onRFIDManagerError(ERROR_MSG_FAILED_TO_SEND_PACKET);
            }
        }
    }

    public void getDutyRatio() {
        if (USBManager.getInstance().isM30SDevice()) {
            byte[] sendData = DeviceCommandFactory.getInstance().sendPacket(AsDeviceConst.CMD_GET_PARAMETER, AsDeviceConst.PARAM_DUTY_RATIO, null);

            boolean result = USBManager.getInstance().sendData(sendData);

            if(!result){
                SDKLog.getInstance().Log(TAG, LogLevel.Error, "RFIDManager " + ERROR_MSG_FAILED_TO_SEND_PACKET);
                callback.onRFIDManagerError(ERROR_MSG_FAILED_TO_SEND_PACKET);
            }
        }
    }

    public void setDutyRatio(@IntRange(from = 0, to = 150) int dutyRatio) {
        if (USBManager.getInstance().isM30SDevice()) {
            // 0..150, sent as one to three decimal characters.
            if (!checkIfValueIsWithinRange(dutyRatio, 150, "Set duty ratio")) {
                return;
            }

            byte[] data = toAsciiBytes(dutyRatio+"");

            byte[] sendData = DeviceCommandFactory.getInstance().sendPacket(AsDeviceConst.CMD_SET_PARAMETER, AsDeviceConst.PARAM_DUTY_RATIO, data);

            boolean result = USBManager.getInstance().sendData(sendData);

            if(!result){
                SDKLog.getInstance().Log(TAG, LogLevel.Error, "RFIDManager " + ERROR_MSG_FAILED_TO_SEND_PACKET);
                callback.onRFIDManagerError(ERROR_MSG_FAILED_TO_SEND_PACKET);
            }
        }
    }

    public void getDutyRatioBaseTime() {
        if (USBManager.getInstance().isM30SDevice()) {
            byte[] sendData = DeviceCommandFactory.getInstance().sendPacket(AsDeviceConst.CMD_GET_PARAMETER, AsDeviceConst.PARAM_DUTY_RATIO_BASE_TIME, null);

            boolean result = USBManager.getInstance().sendData(sendData);

            if(!result){
                SDKLog.getInstance().Log(TAG, LogLevel.Error, "RFIDManager " + ERROR_MSG_FAILED_TO_SEND_PACKET);
                callback.onRFIDManagerError(ERROR_MSG_FAILED_TO_SEND_PACKET);
            }
        }
    }

    public void setDutyRatioBaseTime(@IntRange(from = 0, to = 65000) int dutyRatioBaseTime) {
        if (USBManager.getInstance().isM30SDevice()) {
            // The upper bound 65000 produces five ASCII bytes.
            if (!checkIfValueIsWithinRange(dutyRatioBaseTime, 65000, "Set duty ratio base time")) {
                return;
            }

            byte[] data = toAsciiBytes(dutyRatioBaseTime+"");

            byte[] sendData = DeviceCommandFactory.getInstance().sendPacket(AsDeviceConst.CMD_SET_PARAMETER, AsDeviceConst.PARAM_DUTY_RATIO_BASE_TIME, data);

            boolean result = USBManager.getInstance().sendData(sendData);

            if(!result){
                SDKLog.getInstance().Log(TAG, LogLevel.Error, "RFIDManager " + ERROR_MSG_FAILED_TO_SEND_PACKET);
                callback.onRFIDManagerError(ERROR_MSG_FAILED_TO_SEND_PACKET);
            }
        }
    }

    public void getModuleTimeout() {
        if (USBManager.getInstance().isM30SDevice()) {
            byte[] sendData = DeviceCommandFactory.getInstance().sendPacket(AsDeviceConst.CMD_GET_PARAMETER, AsDeviceConst.PARAM_MODULE_TIMEOUT, null);

            boolean result = USBManager.getInstance().sendData(sendData);

            if(!result){
                SDKLog.getInstance().Log(TAG, LogLevel.Error, "RFIDManager " + ERROR_MSG_FAILED_TO_SEND_PACKET);
                callback.onRFIDManagerError(ERROR_MSG_FAILED_TO_SEND_PACKET);
            }
        }
    }

    public void setModuleTimeout(boolean isOn) {
        SDKLog.getInstance().Log(TAG, LogLevel.Information, "setModuleTimeout : " + isOn);

        if (USBManager.getInstance().isM30SDevice()) {
            // On and off go out as "1" and "0"; other devices only get the log line.
            byte[] data = toAsciiBytes((isOn ? 1 : 0)+"");

            byte[] sendData = DeviceCommandFactory.getInstance().sendPacket(AsDeviceConst.CMD_SET_PARAMETER, AsDeviceConst.PARAM_MODULE_TIMEOUT, data);

            boolean result = USBManager.getInstance().sendData(sendData);

            if(!result){
                SDKLog.getInstance().Log(TAG, LogLevel.Error, "RFIDManager " + ERROR_MSG_FAILED_TO_SEND_PACKET);
                callback.onRFIDManagerError(ERROR_MSG_FAILED_TO_SEND_PACKET);
            }
        }
    }

    public void getSleepTime() {
        SDKLog.getInstance().Log(TAG, LogLevel.Information, "RFIDManager getSleepTime");

        if (USBManager.getInstance().isM30SDevice()) {
            byte[] sendData = DeviceCommandFactory.getInstance().sendPacket(AsDeviceConst.CMD_GET_PARAMETER, AsDeviceConst.PARAM_SLEEP_TIME, null);

            boolean result = USBManager.getInstance().sendData(sendData);

            if(!result){
                SDKLog.getInstance().Log(TAG, LogLevel.Error, "RFIDManager " + ERROR_MSG_FAILED_TO_SEND_PACKET);
                callback.onRFIDManagerError(ERROR_MSG_FAILED_TO_SEND_PACKET);
            }
        }
    }

    public void setSleepTime(@IntRange(from = 30, to = 1800) int sleepTime) {
        SDKLog.getInstance().Log(TAG, LogLevel.Information, "RFIDManager setSleepTime");

        // Checked before the device test, so an out-of-range value is reported even on devices
        // that would ignore a valid one.
        if (!checkIfValueIsWithinRange(sleepTime, 30, 1800, "Sleep time")) {
            return;
        }

        if (USBManager.getInstance().isM30SDevice()) {
            // A valid time such as 30 is sent as the two bytes of "30".
            byte[] data = toAsciiBytes(sleepTime+"");

            byte[] sendData = DeviceCommandFactory.getInstance().sendPacket(AsDeviceConst.CMD_SET_PARAMETER, AsDeviceConst.PARAM_SLEEP_TIME, data);

            boolean result = USBManager.getInstance().sendData(sendData);

            if(!result){
                SDKLog.getInstance().Log(TAG, LogLevel.Error, "RFIDManager " + ERROR_MSG_FAILED_TO_SEND_PACKET);
                callback.onRFIDManagerError(ERROR_MSG_FAILED_TO_SEND_PACKET);
            }
        }
    }



    /* --------------- Data Receive Handler --------------- */
    @Override
    public void onReceivedData(PacketModel packetModel) {
        // Reply dispatcher called by CommunicationManager after initialize(). Each case picks
        // fields out of the payload by fixed position and calls one listener method. Codes not
        // listed are ignored.
        SDKLog.getInstance().Log(TAG, LogLevel.Information, "RFIDManager onReceivedData");
        ArrayList<Byte> payload = packetModel.getPayload();
        // Widens every payload byte to 0..255, so the arithmetic below never sees negative values
        // from sign extension.
        int[] data = new int[payload.size()];

        for (int i = 0; i < payload.size(); i++) {
            data[i] = payload.get(i) & 0xFF;
        }

        SDKLog.getInstance().Log(TAG, LogLevel.Information, "Command : " + String.format("%02X", packetModel.getCommand()));

        // The cases are the reply codes of the PacketModel commands above; several of them read
        // data[0] and so assume a non-empty payload.
        switch (packetModel.getCommand()) {
            case AsDeviceConst.CMD_GET_REGION: // region
                callback.onRegionReceived(data[0]);
                break;
            case AsDeviceConst.CMD_INVENTORY_EPC_TYPE_C: // single tag
                SDKLog.getInstance().Log(TAG, LogLevel.Debug, "RCP_CMD_READ_C_UII");
                callback.onTagReceived(data);
                break;
            case AsDeviceConst.CMD_INVENTORY_EPC_RSSI_TYPE_C: { // single tag with RSSI
                int dataLen = payload.size();
                // RSSI replies need four trailing measurement bytes; a shorter payload is dropped
                // without a callback.
                if (dataLen < 4) {
                    break;
                }
                int rssi_i = data[dataLen - 4] & 0xFF;
                int rssi_q = data[dataLen - 3] & 0xFF;
                int gain_i = data[dataLen - 2] & 0xFF;
                int gain_q = data[dataLen - 1] & 0xFF;
                double rfin_i = (20 * Math.log10(rssi_i) - gain_i - 33) - 30;
                double rfin_q = (20 * Math.log10(rssi_q) - gain_q - 33) - 30;
                rfin_i = Math.pow(10, rfin_i / 20);
                rfin_q = Math.pow(10, rfin_q / 20);
                // Example: rssi_i = rssi_q = 100 and gain 10 give -33 dB per channel; combined,
                // about -29.99, truncated toward zero to -29. A zero raw reading contributes
                // amplitude 0, and two zeros drive the log to negative infinity.
                int rssi = (int) (20 * Math.log10(Math.sqrt(Math.pow(rfin_i, 2) + Math.pow(rfin_q, 2))));

                // The tag bytes handed on exclude the four measurement bytes.
                int tagData[] = new int[dataLen - 4];
                System.arraycopy(data, 0, tagData, 0, dataLen - 4);

                callback.onTagWithRssiReceived(tagData, rssi);
                break;
            }
            case AsDeviceConst.CMD_INVENTORY_EPC_TID_TYPE_C: // single tag with TID
                // One byte is not enough to split, so no callback is made.
                if (data.length == 1) // error data
                    break;
                /* decode the PC Value to get the length of EPC. The format of the PC has been
                 * described in UII memory format section of EPC global Class1 Gen2 Spec.
                 */
                int pcEpcLength = ((data[0] >> 2) & 0xFE) + 2;
                // Example: a PC first byte of 0x30 gives ((0x30 >> 2) & 0xFE) + 2 = 14, that is 2
                // PC bytes plus 12 EPC bytes. A length longer than the payload drops the reply.
                if (pcEpcLength > data.length) {
                    break;
                }
                // Everything after the PC+EPC part is passed on as the TID, which may be empty.
                int[] epc = new int[pcEpcLength];
                int[] tid = new int[data.length - pcEpcLength];
                System.arraycopy(data, 0, epc, 0, epc.length);
                System.arraycopy(data, epc.length, tid, 0, tid.length);

                callback.onTagWithTidReceived(epc, tid);
                break;
            case AsDeviceConst.CMD_START_INVENTORY_AUTO_EX: // auto inventory finished
                // Only a first byte of 0x1F signals that the inventory has ended; other values of
                // this code are ignored.
                if (data[0] == 0x1F) {
                    callback.onAutoInventoryFinished();
                }
                break;
            case AsDeviceConst.CMD_INVENTORY_EPC_RFM: { // PC/EPC with sensor data
                // A first byte of 0x00 or 0x1F ends processing here with no callback.
                if ((data[0] == 0x00) || (data[0] == 0x1F))
                    return;
                // The top five bits of the first PC byte give the EPC length in words; 0x30 gives
                // 6 words, so 12 EPC bytes and a 14-byte PC+EPC array.
                int pcLen = data[0] >> 3;
                int epcLen = pcLen * 2;

                int[] pcEpc = new int[2 + epcLen];
                int sensorSize = data.length - (2 + epcLen);
                // A payload shorter than PC+EPC gives an empty sensor array instead of a negative
                // size.
                if (sensorSize < 0) {
                    sensorSize = 0;
                }
                int[] sensor = new int[sensorSize];
                // When the payload is too short nothing is copied, and the listener gets a
                // zero-filled PC+EPC array.
                if (2 + epcLen <= data.length) {
                    System.arraycopy(data, 0, pcEpc, 0, 2 + epcLen);
                    System.arraycopy(data, 2 + epcLen, sensor, 0, data.length - (2 + epcLen));
                }
                callback.onPcEpcSensorDataReceived(pcEpc, sensor);
                break;
            }
            case AsDeviceConst.CMD_GET_CHANNEL: // get channel
                // Two bytes: channel number then offset, matching the setChannel payload.
                callback.onChannelReceived(data[0], data[1]);
                break;
            case AsDeviceConst.CMD_SET_CHANNEL: // set channel
                callback.onSetChannelSuccess();
                break;
            case AsDeviceConst.CMD_SET_REGION: // set region
                // The set-region reply is passed to didReceiveRegion.
                callback.didReceiveRegion(data[0]);
                break;
            case AsDeviceConst.RCP_CMD_SET_FREQ_SMARTHOPPING: // set smart hopping
                callback.didSetSmartMode(data[0]);
                break;
            case AsDeviceConst.RCP_CMD_GET_FREQ_SMARTHOPPING: // get smart hopping
                callback.onReceiveSmartMode(data[0]);
                break;
            case AsDeviceConst.CMD_GET_HOPPING_TABLE: // frequency hopping table
                callback.onGetFrequencyHoppingTableSuccess(data);
                break;
            case AsDeviceConst.RCP_CMD_SET_OPTI_FREQ_HPTABLE: // set optimum frequency hopping table
                callback.didSetOptiFreqHPTable(data[0]);
                break;
            case AsDeviceConst.RCP_CMD_GET_FH_LBT: { // get FH/LBT parameters
                // Each time is a big-endian pair; 01 90 gives 400.
                int readTime = data[0] * 256 + data[1];
                int idleTime = data[2] * 256 + data[3];
                int senseTime = data[4] * 256 + data[5];
                int lbtLevel = data[6] * 256 + data[7];
                int fhMode = data[8];
                int lbtMode = data[9];
                int cwMode = data[10];
                callback.onFhLbtReceived(readTime, idleTime, senseTime, lbtLevel, fhMode, lbtMode, cwMode);
                break;
            }
            case AsDeviceConst.RCP_CMD_SET_FH_LBT: // set FH/LBT parameters
                callback.onSetFhLbtParamSuccess();
                break;
            case AsDeviceConst.RCP_CMD_GET_TX_PWR: { // get output power level
                // Three big-endian pairs: current level, minimum, maximum. 00 C8 00 00 00 FA gives
                // 200, 0, 250.
                int powerLevel = data[0] * 256 + data[1];
                int tx_minpower = data[2] * 256 + data[3];
                int tx_maxpower = data[4] * 256 + data[5];
                callback.onTxPowerLevelReceived(powerLevel, tx_minpower, tx_maxpower);
                break;
            }
            case AsDeviceConst.RCP_CMD_SET_TX_PWR: // set output power level
                callback.onSetOutputPowerLevelSuccess();
                break;
            case AsDeviceConst.CMD_GET_MODULATION: { // get modulation
                // The BLF is rebuilt from two bytes; 00 FA gives 250.
                short blf = (short) ((data[0] << 8) | data[1]);
                byte rxmod = (byte) data[2];
                byte dr = (byte) data[3];

                // Inline functions (Java 8以上の場合)
                Function<Short, String> getBlfStr = (val) -> {
                    // Only these six rates have labels; any other BLF becomes an empty string,
                    // which setModulation could not parse back.
                    switch (val) {
                        case 40: return "40KHz";
                        case 80: return "80KHz";
                        case 160: return "160KHz";
                        case 250: return "250KHz";
                        case 320: return "320KHz";
                        case 640: return "640KHz";
                        default: return "";
                    }
                };

                String sBlf = getBlfStr.apply(blf);

                Function<Byte, String> getRxModStr = (val) -> {
                    if (val == 0) {
                        return "FM0";
                    } else if (val == 1) {
                        return "M2";
                    } else if (val == 2) {
                        return "M4";
                    } else if (val == 3) {
                        return "M8";
                    }
                    return "";
                };

                String sRxMod = getRxModStr.apply(rxmod);
                // Any non-zero DR byte is labelled "DR=64/3".
                String sDr = (dr == 0) ? "DR=8" : "DR=64/3";
                // Example: bytes 00 FA 02 01 produce "250KHz, M4, DR=64/3", the three-part format
                // that setModulation splits on commas.
                String sModulationMode = sBlf + ", " + sRxMod + ", " + sDr;

                callback.onModulationReceived(sModulationMode);
                break;
            }
            case AsDeviceConst.CMD_SET_MODULATION: // set modulation
                callback.didSetModulation( data[0]);
                break;
            case AsDeviceConst.RCP_CMD_GET_ANTICOL_MODE: { // get anti-collision mode
                int counter = 0;
                // The counter is present only in five-byte replies; four-byte replies report 0.
                if(payload.size() == 5) {
                    counter = data[4];
                }
                callback.onReceiveAntimode(data[0], data[1], data[2], data[3], counter);
                break;
            }
            case AsDeviceConst.RCP_CMD_SET_ANTICOL_MODE: // set anti-collision mode
                callback.onSetAntiCollisionModeSuccess();
                break;
            case AsDeviceConst.CMD_READ_MEMORY_BANK_TYPE_C: // read tag memory
            case AsDeviceConst.CMD_READ_MEMORY_BANK_OPTION_TYPE_C: // read tag memory with timeout
                // The read payload is passed on whole, without splitting it into fields.
                callback.onTagMemoryReceived(data);
                break;
            case AsDeviceConst.CMD_READ_MEMORY_BANK_BLOCK_TYPE_C: // read tag memory block
                callback.onTagMemoryLongReceived(data);
                break;
            case AsDeviceConst.RCP_CMD_WRITE_C_DT: // write tag memory
            case AsDeviceConst.RCP_CMD_BLOCKWRITE_C_DT: // write tag memory block
            case AsDeviceConst.RCP_CMD_WRITE_C_DT_PARM: // write tag memory with timeout
                callback.onWriteToTagMemorySuccess();
                break;
            case AsDeviceConst.RCP_CMD_KILL_RECOM_C: // kill tag
                callback.onKillTagMemorySuccess();
                break;
            case AsDeviceConst.RCP_UPDATE_REGISTRY: // update registry
                callback.didUpdateRegistry(data[0]);
                break;
            case AsDeviceConst.RCP_CMD_SET_TRIGGER_STOPCONDITION: // set trigger stop condition
                // Same listener call that setTriggerStopCondition makes directly on M30S, so both
                // transports end in this one notification.
                callback.onSetTriggerStopConditionSuccess();
                break;
            case AsDeviceConst.CMD_LOCK_TAG_TYPE_C: // lock tag memory
            case AsDeviceConst.RCP_CMD_LOCK_C_PARM: // lock tag memory with timeout
                callback.onLockTagMemorySuccess();
                break;
            case AsDeviceConst.CMD_GET_SESSION: // get session
                callback.onSessionReceived(data[0]);
                break;
            case AsDeviceConst.CMD_SET_SESSION: // set session
                callback.onSetSessionSuccess();
                break;
            // Unknown codes are dropped without logging beyond the command line above.
            default:
                break;
        }
    }

    /**
     * Encodes the decimal strings used by the M30S setters. A null string gives an empty array,
     * and any character above 0x7F throws IllegalArgumentException instead of being replaced. The
     * digits and '-' of an int always pass.
     */
    private byte[] toAsciiBytes(String str) {
        if (str == null) {
            return new byte[0];
        }

        // 验证每个字符是否为ASCII（0-127）
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c > 0x7F) {
                throw new IllegalArgumentException("字符串包含非ASCII字符: " + c);
            }
        }

        return str.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Tries target areas 0 to 4 in order and returns the first whose two mask bits are both set,
     * along with two bits read at that area's seed shift. It returns null when no pair is fully
     * set.
     */
    private int[] resolve(int lock) {
        for (int targetMemory = 0; targetMemory <= 4; targetMemory++) {
            int mask, seedShift;

            switch (targetMemory) {
                case 0: mask = 786432; seedShift = 8; break; // 0xC0000, bits 19-18
                case 1: mask = 196608; seedShift = 6; break; // 0x30000, bits 17-16
                case 2: mask = 49152;  seedShift = 4; break; // 0xC000, bits 15-14
                case 3: mask = 12288; seedShift = 2; break; // 0x3000, bits 13-12
                case 4: mask = 3072;  seedShift = 0; break; // 0xC00, bits 11-10
                default: continue;
            }

            // Both bits of the pair must be set; a single set bit does not select the area.
            if ((lock & mask) == mask) {
                // Example: lock 0xC0200 matches area 0; (0xC0200 >> 8) & 3 = 2, so the result is
                // {0, 2}. Masking to two bits keeps seed within 0..3.
                int seed = (lock >> seedShift) & 0x3;
                if (seed >= 0 && seed <= 3) {
                    return new int[]{targetMemory, seed};
                }
            }
        }
        // Callers must handle null; lockTagMemory then falls back to area 0 and code 0.
        return null;
    }

}
