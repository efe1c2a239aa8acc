/*
 * Turns an app's Android lifecycle and USB broadcasts into open and close calls on the shared
 * CommunicationManager, builds reader command packets and decodes the reader's replies into
 * DeviceManagerCallback events. initialize must run first: it stores the context and connection
 * type, registers the USB receiver and lifecycle callbacks, and installs this singleton as the
 * CommunicationManager's device callback. In SDK control mode, opening and closing follow
 * foreground and background changes and USB attach and detach; in USER mode the caller drives
 * them. Replies reach onReceivedData, which picks a decoder by the packet's command, while the
 * flags isActive, isConnected and isInitialized gate what is opened and reported.
 */
package jp.co.brinelin.asreader.devicemanager;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Bundle;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.brinelin.asreader.a24d.communicationmanager.CommunicationDeviceCallback;
import jp.co.brinelin.asreader.a24d.communicationmanager.CommunicationManager;
import jp.co.brinelin.asreader.a60d.sdk.device.connection.ConnectionType;
import jp.co.brinelin.asreader.a24d.communicationmanager.packet.AsReaderPacketConst;
import jp.co.brinelin.asreader.a24d.communicationmanager.packet.AsReaderPacketConst.AsReaderPacket;
import jp.co.brinelin.asreader.a24d.communicationmanager.packet.PacketModel;
import jp.co.brinelin.asreader.a24d.utility.AsReaderError;
import jp.co.brinelin.asreader.a24d.utility.AsReaderError.ErrorCode;
import jp.co.brinelin.asreader.a60d.sdk.util.SDKLog.LogLevel;
import jp.co.brinelin.asreader.a60d.sdk.util.SDKLog;
import jp.co.brinelin.asreader.a24d.utility.SDKSharedData;
import jp.co.brinelin.asreader.devicemanager.DeviceConst.DeviceCommandType;
import jp.co.brinelin.asreader.devicemanager.DeviceConst.DeviceTriggerEvent;
import jp.co.brinelin.asreader.devicemanager.DeviceConst.HIDType;
import jp.co.brinelin.asreader.devicemanager.DeviceConst.TriggerMode;

import static jp.co.brinelin.asreader.a24d.utility.AsReaderError.ErrorCode.ALREADY_POWER_ON;
import static jp.co.brinelin.asreader.a24d.utility.AsReaderError.ErrorCode.FAILED_TO_SEND_PACKET;
import static jp.co.brinelin.asreader.a60d.sdk.util.SDKLog.LogLevel.Debug;
import static jp.co.brinelin.asreader.a60d.sdk.util.SDKLog.LogLevel.Information;

/**
 * Lazily created singleton; the receiver, the lifecycle callbacks and the CommunicationManager
 * callback all refer back to this one instance.
 */
public class DeviceManager implements CommunicationDeviceCallback {
    private static DeviceManager mInstance = null;
    private static final String TAG = "[AsReaderSDK] " + DeviceManager.class.getSimpleName();
    private final String ACTION_USB_PERMISSION = "jp.co.brinelin.asreader.a60d.sdk.device.connection.usb.USBManager.USB_PERMISSION";
    private static final String KEY_TRIGGER_MODE = "Key_TriggerMode";
    private DeviceManagerCallback callback;
    /**
     * Mirrors CommunicationManager.isOpen() after each open or close; it is pushed back through
     * connectedStatus and compared in onReceivedBLEConnection.
     */
    private boolean isConnected;
    /**
     * Set only by onInitializationFinished and cleared by close; it gates trigger handling and is
     * what isConnected() returns.
     */
    private boolean isInitialized = false;
    /**
     * Cached LED state, updated both when settings are sent and when a settings reply is decoded.
     */
    private boolean isLedOn = true;
    /**
     * True while the app is judged to be in the foreground; USB open() and the attach and detach
     * handlers do nothing while it is false.
     */
    private boolean isActive = false;
    private enum ActivityStatus {
        FOREGROUND,
        BACKGROUND,
        GONE
    }
    /**
     * Stays null until initialize runs, so open(), isForeground and the lifecycle handlers depend
     * on initialize being called first.
     */
    private Context mContext = null;
    /**
     * Compared with the context's real package name in open(); it must be set through
     * setPackageName or USB open() never proceeds.
     */
    private String mPackageName = "";
    private MyActivityLifecycleCallbacks activityLifecycleCallback;
    public enum ConnectionControlMode {
        SDK,
        USER
    }
    /**
     * SDK lets the receiver and lifecycle callbacks open and close the link automatically; USER
     * leaves every open and close to the caller.
     */
    private ConnectionControlMode mConnectionControlMode = ConnectionControlMode.SDK;
    private ConnectionType connectionType;
    private DeviceManager() {
    }

    /**
     * Acts only in SDK mode. A granted permission opens at once, while attach and detach act only
     * when isActive is true, so a device plugged in while the app is in the background waits until
     * the next onActivityStarted.
     */
    BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (mConnectionControlMode == ConnectionControlMode.SDK) {
                if (ACTION_USB_PERMISSION.equals(action)) {
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        open();
                    }
                } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                    if (isActive) {
                        open();
                    }
                } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    if (isActive) {
                        close();
                    }
                }
            }
        }
    };

    private final String KEY_BACKGROUND_READ_ENABLED = "KEY_BACKGROUND_READ_ENABLED";
    /**
     * Read once from shared data when the singleton is built, with false as the default;
     * onActivityStopped consults it before closing.
     */
    private boolean isBackgroundReadEnabled = SDKSharedData.getInstance().getBoolean(KEY_BACKGROUND_READ_ENABLED,false);

    public static DeviceManager getInstance() {
        if (mInstance == null) {
            mInstance = new DeviceManager();
        }
        return mInstance;
    }

    public void setPackageName(String name) {
        mPackageName = name;
    }

    public void setCallback(DeviceManagerCallback callback) {
        this.callback = callback;
        SDKLog.getInstance().Log(TAG, Information, "Device manager callback set");
    }

    public void setConnectionControlMode(ConnectionControlMode mode) {
        mConnectionControlMode = mode;
    }

    public ConnectionControlMode getConnectionControlMode() {
        return mConnectionControlMode;
    }

    /**
     * Reports the initialization flag rather than the raw link state, so it stays false after the
     * link opens until onInitializationFinished(true) arrives.
     */
    public boolean isConnected() {
        return isInitialized;
    }

    /**
     * Persisted through SDKSharedData under the enum's name, so the mode survives restarts and is
     * read back on every trigger event.
     */
    public void setTriggerMode(TriggerMode mode) {
        SDKSharedData.getInstance().putString(KEY_TRIGGER_MODE, mode.toString());
    }

    public TriggerMode getTriggerMode() {
        // Falls back to AUTO when nothing is stored; a stored string that matches no TriggerMode
        // constant makes valueOf throw IllegalArgumentException.
        String mode = SDKSharedData.getInstance().getString(KEY_TRIGGER_MODE,TriggerMode.AUTO.toString());
        return TriggerMode.valueOf(mode);
    }

    public boolean getBackgroundRead() {
        return isBackgroundReadEnabled;
    }

    public void initialize(Context context, ConnectionType selectConnection) {
        connectionType = selectConnection;

        // One filter covers the permission action plus attach and detach, so all three reach
        // usbReceiver.
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

        // RECEIVER_NOT_EXPORTED keeps the receiver limited to broadcasts from inside the app,
        // which still includes the permission action.
        ContextCompat.registerReceiver(context, usbReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        mContext = context;
        if (context.getApplicationContext() instanceof Application) {
            // The null guard keeps lifecycle callbacks from being registered twice when initialize
            // is called more than once.
            if (activityLifecycleCallback == null) {
                activityLifecycleCallback = new MyActivityLifecycleCallbacks();
                ((Application) context.getApplicationContext())
                        .registerActivityLifecycleCallbacks(activityLifecycleCallback);
            }
            // An activity that had already started before registration produces no
            // onActivityStarted, so the current foreground state is sampled here to seed isActive.
            if (getAppProcessStatus(mContext) == ActivityStatus.FOREGROUND) {
                isActive = true;
            }
        }
        // From here on, packet replies, BLE status and initialization results arrive through this
        // instance's CommunicationDeviceCallback methods.
        CommunicationManager.getInstance().setCommunicationDeviceCallback(this);
    }

    private class MyActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle bundle) {

        }

        @Override
        public void onActivityStarted(@NonNull Activity activity) {
            // Any activity start marks the app active before open(), because open() refuses to act
            // while isActive is false.
            isActive = true;
            if (mConnectionControlMode == ConnectionControlMode.SDK) {
                open();
            }

            // Logging is reopened on each start, matching the close in onActivityStopped when the
            // app leaves the foreground.
            SDKLog.getInstance().open();
        }

        @Override
        public void onActivityResumed(@NonNull Activity activity) {

        }

        @Override
        public void onActivityPaused(@NonNull Activity activity) {

        }

        @Override
        public void onActivityStopped(@NonNull Activity activity) {
            SDKLog.getInstance().Log(TAG, Information, "ActivityStatus = " + getAppProcessStatus(mContext));

            // A single activity stopping does not mean the app left the foreground, so the whole
            // process state is checked again before anything is torn down.
            if (getAppProcessStatus(mContext) == ActivityStatus.BACKGROUND) {
                isActive = false;
                if (CommunicationManager.getInstance().isOpen() && mConnectionControlMode == ConnectionControlMode.SDK) {
                    // A BLE link is kept open in the background, and so is any link while
                    // background reading is enabled; only a USB link with background reading off
                    // is closed here.
                    if (connectionType != ConnectionType.BLE && !isBackgroundReadEnabled){
                        close();
                    }
                }

                SDKLog.getInstance().close();
            }
        }

        @Override
        public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {

        }

        @Override
        public void onActivityDestroyed(@NonNull Activity activity) {

        }
    }

    public boolean isOpen() {
        return CommunicationManager.getInstance().isOpen();
    }

    public void open() {
        // This overload serves USB only; a BLE session must be opened with open(BluetoothDevice).
        if (connectionType != ConnectionType.USB)
            return;

        String pkName = mContext.getPackageName();
        // Both the package match and the foreground flag are required; otherwise it returns before
        // touching the link or connectedStatus.
        if (!pkName.equals(mPackageName) || !isActive) {
            return;
        }
        if (!CommunicationManager.getInstance().isOpen()) {
            CommunicationManager.getInstance().open();
            setIsConnected(CommunicationManager.getInstance().isOpen());
            if (isConnected) {
                if(callback != null){
                }
            }
        }
        // Re-read after the conditional open so that a link that was already open still records
        // isConnected as true.
        setIsConnected(CommunicationManager.getInstance().isOpen());

        // Tells CommunicationManager the final state so both layers agree on whether a device is
        // attached.
        CommunicationManager.getInstance().connectedStatus(isConnected);
        SDKLog.getInstance().Log(TAG, Information, "Open connect = " + isConnected);

    }

    public void open(BluetoothDevice bluetoothDevice) {
        // Unlike the USB overload, there is no package or foreground check here, so a BLE open
        // works from the background too.
        if(connectionType != ConnectionType.BLE)
            return;

        if (!CommunicationManager.getInstance().isOpen()) {
            CommunicationManager.getInstance().open(bluetoothDevice);
            setIsConnected(CommunicationManager.getInstance().isOpen());

            if (isConnected) {
                if(callback != null){
                }
            }
        }else {
            // An already open link counts as connected without opening again.
            setIsConnected(true);
        }

        CommunicationManager.getInstance().connectedStatus(isConnected);
        SDKLog.getInstance().Log(TAG, Information, "Open connect = " + isConnected);
    }

    public void close() {

        // Closing an already closed link is skipped, but the rest of the method still runs.
        if (CommunicationManager.getInstance().isOpen()) {
            CommunicationManager.getInstance().close();
            setIsConnected(CommunicationManager.getInstance().isOpen());
            if (!isConnected) {
                if(callback != null){
                }
            }
        }
        // Always cleared, even when nothing was open, so trigger events are ignored until a fresh
        // onInitializationFinished.
        setIsInitialized(false);

        CommunicationManager.getInstance().connectedStatus(isConnected);
        SDKLog.getInstance().Log(TAG, Information, "Close connect = " + isConnected);
    }

    public void setReaderSettings(boolean isBeepOn, boolean isVibrationOn, boolean isAimerOn, boolean isLedOn, boolean isPowerOnBeepOn) {
        SDKLog.getInstance().Log(TAG, Information, "DeviceManager setReaderSettings: beep=" + isBeepOn + " vib=" + isVibrationOn + " aimer=" + isAimerOn + "led=" + isLedOn + " power on beep=" + isPowerOnBeepOn);
        // Cached before sending, so it changes even if the send later fails.
        this.isLedOn = isLedOn;
        PacketModel packetModel = DeviceCommandFactory.getInstance().create(DeviceCommandType.SET_READER_SETTING);
        // Each flag becomes one byte, 0xFF for on and 0x00 for off, in the fixed order beep,
        // vibration, aimer, LED, power-on beep; updateLength must follow the last addPayload so
        // the header matches the five bytes.
        packetModel.addPayload(isBeepOn ? (byte) 0xFF : (byte) 0x00);
        packetModel.addPayload(isVibrationOn ? (byte) 0xFF : (byte) 0x00);
        packetModel.addPayload(isAimerOn ? (byte) 0xFF : (byte) 0x00);
        packetModel.addPayload(isLedOn ? (byte) 0xFF : (byte) 0x00);
        packetModel.addPayload(isPowerOnBeepOn ? (byte) 0xFF : (byte) 0x00);
        packetModel.updateLength();
        sendPacket(packetModel);
    }

    public void getReaderSettings() {
        SDKLog.getInstance().Log(TAG, Information, "DeviceManager getReaderSettings");
        PacketModel packetModel = DeviceCommandFactory.getInstance().create(DeviceCommandType.GET_READER_SETTING);
        sendPacket(packetModel);
    }

    public void getReaderInfo() {
        SDKLog.getInstance().Log(TAG, Information, "DeviceManager getReaderInfo");
        PacketModel packetModel = DeviceCommandFactory.getInstance().create(DeviceCommandType.READER_INFO);
        sendPacket(packetModel);
    }

    public void getSleepTime() {
        SDKLog.getInstance().Log(TAG, Information, "DeviceManager getSleepTime");
        PacketModel packetModel = DeviceCommandFactory.getInstance().create(DeviceCommandType.GET_SLEEP_TIME);
        sendPacket(packetModel);
    }

    public void setSleepTime(@IntRange(from = 0, to = 255) int sleepTime) {
        // Values outside 0 to 255 are dropped silently, with no packet and no error callback; for
        // example 300 returns here. In range, 200 becomes byte 0xC8 and still reaches the reader
        // as 200.
        if (sleepTime < 0 || sleepTime > 255) {
            return;
        }
        SDKLog.getInstance().Log(TAG, Information, "DeviceManager setSleepTime");

        PacketModel packetModel = DeviceCommandFactory.getInstance().create(DeviceCommandType.SET_SLEEP_TIME);
        packetModel.addPayload((byte) sleepTime);
        packetModel.updateLength();
        sendPacket(packetModel);
    }

    public void getSleepBeep() {
        SDKLog.getInstance().Log(TAG, Information, "DeviceManager getSleepBeep");
        PacketModel packetModel = DeviceCommandFactory.getInstance().create(DeviceCommandType.GET_SLEEP_BEEP);
        sendPacket(packetModel);
    }

    public void setSleepBeep(boolean isSleepBeepOn) {
        SDKLog.getInstance().Log(TAG, Information, "DeviceManager setSleepBeep");
        PacketModel packetModel = DeviceCommandFactory.getInstance().create(DeviceCommandType.SET_SLEEP_BEEP);
        // This command encodes on as 0x01, not the 0xFF used by setReaderSettings.
        packetModel.addPayload(isSleepBeepOn ? (byte) 0x01 : (byte) 0x00);
        packetModel.updateLength();
        sendPacket(packetModel);
    }

    public void getSleepTimeAndBeep() {
        SDKLog.getInstance().Log(TAG, Information, "DeviceManager getSleepTimeAndBeep");
        PacketModel packetModel = DeviceCommandFactory.getInstance().create(DeviceCommandType.GET_SLEEP_TIME_AND_BEEP);
        sendPacket(packetModel);
    }

    public void setSleepTimeAndBeep(@IntRange(from = 0, to = 255) int sleepTime,boolean isSleepBeepOn) {
        // Same silent range check as setSleepTime; an invalid time also stops the beep flag from
        // being sent.
        if (sleepTime < 0 || sleepTime > 255) {
            return;
        }
        SDKLog.getInstance().Log(TAG, Information, "DeviceManager setSleepBeep");
        
        PacketModel packetModel = DeviceCommandFactory.getInstance().create(DeviceCommandType.SET_SLEEP_TIME_AND_BEEP);
        // Time goes first and the beep flag second, the same order createSleepParameterMap expects
        // when a reply carries two values.
        packetModel.addPayload((byte) sleepTime);
        packetModel.addPayload(isSleepBeepOn ? (byte) 0x01 : (byte) 0x00);
        packetModel.updateLength();
        sendPacket(packetModel);
    }

    public void setHIDMode(HIDType hid) {
        SDKLog.getInstance().Log(TAG, Information, "DeviceManager setHIDMode");
        PacketModel packetModel = DeviceCommandFactory.getInstance().create(DeviceCommandType.SET_HID_MODE);
        byte data = 0x00;
        // Only ANDROID_HID maps to 0xFF; every other HIDType, including HID_OFF and
        // NOT_APPLICABLE, sends 0x00.
        switch (hid) {
            case ANDROID_HID:
                data = (byte) 0xFF;
                break;
            default:
                break;
        }
        // setPayload replaces the whole payload with a leading 0x00 and the mode byte; no
        // updateLength call follows, unlike the addPayload paths.
        packetModel.setPayload(new byte[]{0x00, data});
        sendPacket(packetModel);
    }

    public void getHIDMode() {
        SDKLog.getInstance().Log(TAG, Information, "DeviceManager getHIDMode");
        PacketModel packetModel = DeviceCommandFactory.getInstance().create(DeviceCommandType.GET_HID_MODE);
        // The leading byte here is 0x01, against 0x00 in setHIDMode; the reply is decoded under
        // CMD_HID_MODE.
        packetModel.setPayload(new byte[]{0x01, 0x00});
        sendPacket(packetModel);
    }

    public void rebootTheDevice() {
        // Built directly instead of through DeviceCommandFactory, with a MESSAGE type byte and
        // a null third argument.
        PacketModel packetModel = new PacketModel();
        packetModel.setCommand(AsReaderPacket.MESSAGE.getByte(), AsReaderPacket.CMD_RESET.getByte(), null);
        sendPacket(packetModel);
    }

    /**
     * Returns only FOREGROUND or BACKGROUND; GONE is never produced here.
     */
    private  ActivityStatus getAppProcessStatus(Context context) {
        if (isForeground(context)) {
            return ActivityStatus.FOREGROUND;
        } else {
            return ActivityStatus.BACKGROUND;
        }
    }

    private boolean isForeground(Context context) {

        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        // A null process list counts as not foreground.
        List<ActivityManager.RunningAppProcessInfo> appList = am.getRunningAppProcesses();
        if (appList == null)
        {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo processInfo : appList)
        {
            // Any listed process at IMPORTANCE_FOREGROUND makes the result true; importance levels
            // lower than that all count as background.
            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    ) {
                return true;
            }
        }
        return false;
    }


    private void sendPacket(PacketModel packetModel) {
        SDKLog.getInstance().Log(TAG, Debug, "DeviceManager sendPacket");
        // A failed send is always logged but reaches the app only when a callback is set; success
        // produces nothing here, and replies come later through onReceivedData.
        if (!CommunicationManager.getInstance().sendPacket(packetModel)) {
            SDKLog.getInstance().Log(TAG, LogLevel.Error, "DeviceManager Failed to send packet.");
            if (callback != null) {
                callback.onDeviceManagerError(FAILED_TO_SEND_PACKET);
            }
        }

    }

    private void sendPacketNotCRC(PacketModel packetModel) {
        SDKLog.getInstance().Log(TAG, Debug, "DeviceManager sendPacket");
        if (!CommunicationManager.getInstance().sendPacketNotCRC(packetModel)) {
            SDKLog.getInstance().Log(TAG, LogLevel.Error, "DeviceManager Failed to send packet.");
            if (callback != null) {
                callback.onDeviceManagerError(FAILED_TO_SEND_PACKET);
            }
        }

    }


    private Map<String, String> createReaderInfoMap(int[] data) {
        Map<String, String> map = new HashMap<>();
        // Parsing needs more than 30 values and a first value of 0xb2; otherwise an empty map is
        // returned. The text is split on commas, and the first field loses its leading character,
        // which is the 0xb2 marker, so values 0xb2 then "M1,H2,F3,..." give model "M1", hardware
        // "H2" and firmware "F3".
        if (data.length > 30 && data[0] == 0xb2) {
            StringBuilder info = new StringBuilder();
            for (int dataValue : data) {
                info.append((char) dataValue);
            }
            String[] splitData = info.toString().split(",");
            map.put("KeyInfo_ModelName", splitData[0].substring(1));
            map.put("KeyInfo_HardwareVersion", splitData[1]);
            map.put("KeyInfo_FirmwareVersion", splitData[2]);
        }
        return map;
    }

    private Map<String,String> createSleepParameterMap(int[] data){
        Map<String, String> map = new HashMap<>();
        // data[1] holds how many values follow. With 2, data[2] is the time and data[3] the beep
        // flag; for example [x,2,30,1] gives time "30" and beep "true".
        if(data[1] == 2) {
            map.put("KeyParameter_SleepTime", String.valueOf(data[2]));
            map.put("KeyParameter_SleepBeep", (data[3]==1)? "true":"false");
        }
        // With 1, data[0] says which single value data[2] holds: 0 means sleep time, 1 means sleep
        // beep, and any other kind adds nothing.
        if (data[1] == 1) {
            if(data[0] == 0) {
                map.put("KeyParameter_SleepTime", String.valueOf(data[2]));
            }
            if(data[0] == 1) {
                map.put("KeyParameter_SleepBeep", (data[2]==1)? "true":"false");
            }
        }
        return map;
    }

    private Map<String,Boolean> createSettingParameterMap(int[] data){
        Map<String, Boolean> map = new HashMap<>();
        // Any non-zero byte reads as on, so both 0x01 and 0xFF map to true. The first four bytes
        // must be present, and the power-beep entry appears only when a fifth byte exists.
        map.put("KeyParameter_ScanBeep",data[0] != 0x00);
        map.put("KeyParameter_ScanVibration",data[1] != 0x00);
        map.put("KeyParameter_ScanAimer",data[2] != 0x00);
        map.put("KeyParameter_LED",data[3] != 0x00);
        if (data.length >= 5) {
            map.put("KeyParameter_PowerBeep", data[4] != 0x00);
        }
        // A settings reply also refreshes the cached LED flag, so it follows the reader's reported
        // state.
        this.isLedOn = (data[3] != 0x00);
        return map;
    }


    private void setIsConnected(boolean isConnected) {
        this.isConnected = isConnected;
    }


    private void setIsInitialized(boolean isInitialized) {
        this.isInitialized = isInitialized;
    }

    @Override
    public void onReceivedData(PacketModel packetModel) {
        SDKLog.getInstance().Log(TAG, Information, "onReceivedData");

        byte[] payload = packetModel.getPayload();
        // Bytes are widened to 0 to 255, for example (byte)0xB2, which is -78, becomes 178, so
        // later checks against 0xFF or 0xba compare as unsigned.
        int[] data = new int[payload.length];
        for (int i = 0; i < payload.length; i++) {
            data[i] = (payload[i] & 0xFF);
        }
        Map<String, String> map;
        Map<String, Boolean> settingsParamMap;

        AsReaderPacket asReaderPacket = AsReaderPacketConst.getAsReaderPacket(packetModel.getCommand());
        switch (asReaderPacket) {
            case CMD_BATTERY_STATUS:
                if (callback != null) {
                    int adc = data[0];
                    int adcMin = data[1];
                    int adcMax = data[2];
                    // Equal bounds would divide by zero, so the maximum is nudged up by one. With
                    // adc 150, min 100 and max 200 the result is 50; with both bounds at 100, max
                    // becomes 101 and adc 120 gives 2000, clamped to 100.
                    if (adcMin == adcMax) {
                        adcMax++;
                    }
                    int battery = (100 * (adc - adcMin)) / (adcMax - adcMin);
                    int upperLimit = 100;
                    int lowerLimit = 0;
                    // Integer division truncates, and readings outside the bounds are clamped, so
                    // a value below min reports 0 rather than a negative number.
                    if (battery > upperLimit) {
                        battery = upperLimit;
                    } else if (battery < lowerLimit) {
                        battery = lowerLimit;
                    }
                    callback.onBatteryStateReceived(battery);
                }
                break;
            case CMD_TRIGGER_EVENT:
                if (callback != null) {
                    // Trigger packets are dropped until initialization has finished.
                    if (isInitialized) {
                        DeviceTriggerEvent event = DeviceTriggerEvent.PUSH_NONE;
                        // Right is checked first, so when both buttons report 1 the event is
                        // PUSH_RIGHT.
                        if (data[0] == 1) {
                            event = DeviceTriggerEvent.PUSH_RIGHT;
                        } else if (data[1] == 1) {
                            event = DeviceTriggerEvent.PUSH_LEFT;
                        }
                        // MANUAL hands the event to the app. Any other mode lets
                        // CommunicationManager start reading on a press and stop it on PUSH_NONE,
                        // without notifying the app.
                        if (getTriggerMode() == TriggerMode.MANUAL) {
                            callback.onTriggerEventReceived(event);
                            break;
                        } else {
                            boolean execute = (event != DeviceTriggerEvent.PUSH_NONE);
                            CommunicationManager.getInstance().executeTriggerAutoMode(execute);
                        }
                    }
                }
                break;
            case CMD_GET_READER_INFO:
                if (callback != null) {
                    map = createReaderInfoMap(data);
                    callback.onReaderInfoReceived(map);
                }
                break;
            case CMD_SET_DEVICE_SETTINGS:
                if (callback != null) {
                    callback.onSetReaderSettingSuccess();
                }
                break;
            case CMD_GET_DEVICE_SETTINGS:
                settingsParamMap = createSettingParameterMap(data);
                if (callback != null) {
                    callback.onReaderSettingReceived(settingsParamMap);
                }
                break;
            case CMD_HID_MODE:
                // Only 0x00 and 0xFF in the second byte are mapped; any other value produces no
                // callback.
                if (callback == null) {
                    break;
                }
                if (data[1] == 0) {
                    callback.onHIDModeReceived(HIDType.HID_OFF);
                } else if (data[1] == 0xFF) {
                    callback.onHIDModeReceived(HIDType.ANDROID_HID);
                }
                break;
            case CMD_GET_MODULE_SLEEP_SETTING:
                if (callback != null) {
                    map = createSleepParameterMap(data);
                    callback.onSleepSettingReceived(map);
                }
                break;
            case CMD_SET_CHARGE_CONTROL:
                if (callback != null) {
                    callback.onSetChargeControlSuccess();
                }
                break;
            case CMD_FAILED:
                if (callback == null) {
                    break;
                }
                // Ensure data length is at least 3 to use data[1]
                if (payload.length < 3) {
                    callback.onDeviceManagerError(ErrorCode.NON_SPECIFIC_ERROR);
                    break;
                }
                // The second byte selects the case: 0x01 means the reader reports it is already
                // powered on, and 0xba, handled next, means HID mode is not applicable.
                if(data[1] == 0x01) {
                    callback.onDeviceManagerError(ALREADY_POWER_ON);
                    break;
                }

                if(data[1] == 0xba){
                    callback.onHIDModeReceived(HIDType.NOT_APPLICABLE);
                    break;
                }

                // Passes the raw signed byte, not the widened int, to AsReaderError.getError, so
                // it receives values above 0x7F as negative.
                ErrorCode errCode = AsReaderError.getError(payload[2]);
                callback.onDeviceManagerError(errCode);
                break;
            default:
                break;
        }
    }

    @Override
    public void onReceivedBLEConnection(boolean status) {
        // BLE status changes are reported only while the app is in the foreground, and only when
        // the reported status matches whether CommunicationManager actually has the link open.
        if(getAppProcessStatus(mContext) == ActivityStatus.FOREGROUND) {
            isConnected = CommunicationManager.getInstance().isOpen();
            if (callback != null) {
                if (status == isConnected) {
                    callback.onConnect(status);
                }
            }
        }
    }

    @Override
    public void onInitializationFinished(boolean isFinished) {
        // The flag is stored before notifying, so a callback that calls isConnected() or receives
        // a trigger event already sees the new value.
        setIsInitialized(isFinished);
        if (callback != null) {
            callback.onConnect(isFinished);
        }
    }
}
