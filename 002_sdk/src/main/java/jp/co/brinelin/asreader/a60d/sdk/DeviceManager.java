/*
 * Keeps a single process-wide link to a handheld reader: it finds and opens the USB connection,
 * tracks whether it is connected, sends command packets and turns reply packets into callbacks.
 * Connection changes arrive from three places: initialize, a USB broadcast receiver (attach,
 * detach, permission result) and an Application lifecycle hook that reopens on activity start and
 * powers off and closes on activity stop. Outgoing commands go through sendDeviceData to
 * CommunicationManager, which calls onReceivedDevicePacket with the reply. That method dispatches
 * on the reply's status byte to a parser, which updates the shared DeviceSettingModel and notifies
 * the registered DeviceManagerCallback. initialize must run before any other call, because every
 * later step relies on mContext and on this object being registered with CommunicationManager.
 */
package jp.co.brinelin.asreader.a60d.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.brinelin.asreader.a60d.sdk.device.DeviceSettingModel;
import jp.co.brinelin.asreader.a60d.sdk.device.PacketData;
import jp.co.brinelin.asreader.a60d.sdk.event.DeviceManagerCallback;
import jp.co.brinelin.asreader.a60d.sdk.protocol.CommunicationManager;
import jp.co.brinelin.asreader.a60d.sdk.protocol.event.CommunicationManagerCallBack;
import jp.co.brinelin.asreader.a60d.sdk.type.PacketValue;
import jp.co.brinelin.asreader.a60d.sdk.type.ask.TriggerStatus;
import jp.co.brinelin.asreader.a60d.sdk.util.SDKLog;

/**
 * AsReader SDK device manager class.
 *
 * <p>Provides manipulation processing when establishing communication with the device.</p>
 */
public class DeviceManager implements CommunicationManagerCallBack {
    /**
     * Log tag; deviceName is put in front of it in every log call, so lines carry a device label
     * once one has been identified.
     */
    private static final String TAG = "【SDK】" + DeviceManager.class.getSimpleName();
    /**
     * Custom broadcast action added to the receiver's filter; when it arrives, the receiver reads
     * UsbManager.EXTRA_PERMISSION_GRANTED from it.
     */
    private static final String ACTION_USB_PERMISSION = "jp.co.brinelin.asreader.a60d.sdk.device.connection.usb.USBManager.USB_PERMISSION";
    /**
     * Lazily created singleton, set only by getInstance.
     */
    private static DeviceManager instance = null;
    /**
     * Context given to initialize; null until then, so the lifecycle switch and destroy need
     * initialize to have run first.
     */
    private Context mContext;
    /**
     * Cached connection flag, set by openUsbDevice, closeUsbDevice, the permission branch of the
     * receiver and onReceivedBleConnection, and read by isConnected.
     */
    private boolean isConnected = false;
    /**
     * Gates parseTriggerData: trigger packets are parsed either way, but the callback fires only
     * while this is true.
     */
    private boolean isTriggerMode = false;
    /**
     * Label put in front of log tags; set from the USB vendor ID or a BLE connection, and reset to
     * empty on disconnect.
     */
    private String deviceName = "";
    /**
     * Receiver of all connection, data and error events; may be null until
     * setDeviceManagerCallback is called.
     */
    private DeviceManagerCallback deviceManagerCallback;

    /**
     * Private so getInstance is the only way to obtain an instance.
     */
    private DeviceManager() {}

    /**
     * Get access to an instance.
     *
     * @return The AsReader SDK device manager class instance.
     */
    public synchronized static DeviceManager getInstance() {
        // The method is synchronized, so two threads racing on the first call still get the same
        // instance.
        if (instance == null) {
            instance = new DeviceManager();
        }
        return instance;
    }

    /**
     * Initialize the application level config.
     *
     * @param context The application context.
     */
    public void initialize(@NonNull Context context) {
        // Order matters here: mContext is stored before usedActivityLifecycleCallbacks reads it,
        // and the callback target is registered before openUsbDevice can produce replies.
        SDKLog.getInstance().Log(deviceName + TAG, SDKLog.LogLevel.Information, "DeviceManager initialize ");

        mContext = context;

        // Setup USB event broadcast receiver.
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        // One receiver handles the permission result and both USB attach and detach events; see
        // usbReceiver for how each is handled.
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // From API 34 a context-registered receiver must state whether it is exported;
        // RECEIVER_NOT_EXPORTED keeps other apps' broadcasts out, and older versions use the
        // two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            context.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(usbReceiver, filter);
        }

        // Enable usage of activity life cycle handler.
        usedActivityLifecycleCallbacks(true);

        // Prepare the device manager.
        CommunicationManager.getInstance().setCommunicationManagerCallBacks(this);
        // Resets beep, vibration and LED to OFF in the shared model, so a commit sent before any
        // device reply uses these values.
        DeviceSettingModel.getInstance().settingParameter(DeviceSettingModel.DEV_SETTING_BEEP, DeviceSettingModel.DEV_SETTING_OFF);
        DeviceSettingModel.getInstance().settingParameter(DeviceSettingModel.DEV_SETTING_VIB, DeviceSettingModel.DEV_SETTING_OFF);
        DeviceSettingModel.getInstance().settingParameter(DeviceSettingModel.DEV_SETTING_LED, DeviceSettingModel.DEV_SETTING_OFF);

        // Connect to device when context initialize.
        openUsbDevice();
    }

    /**
     * Tracks the last value passed to usedActivityLifecycleCallbacks.
     */
    private boolean isUsedActivityLifecycleCallbacks = true;
    /**
     * The currently registered lifecycle handler, or null; kept so it can be unregistered later.
     */
    private MyActivityLifecycleCallbacks activityLifecycleCallback;

    /**
     * Switch between with/without using activity life cycle handler.
     *
     * @param status Whether to use activity life cycle handler.
     */
    public void usedActivityLifecycleCallbacks(boolean status) {
        // Needs mContext, so it fails if called before initialize.
        isUsedActivityLifecycleCallbacks = status;
        if (isUsedActivityLifecycleCallbacks) {
            // Registration works only when the application context is an Application; otherwise
            // nothing is registered and the flag alone changes.
            if (mContext.getApplicationContext() instanceof Application) {
                // Any earlier handler is removed first, so calling this with true twice leaves
                // exactly one handler registered instead of two that would each open the device.
                if (activityLifecycleCallback != null) {
                    ((Application) mContext.getApplicationContext()).unregisterActivityLifecycleCallbacks(activityLifecycleCallback);
                    activityLifecycleCallback = null;
                }
                // A fresh handler object is created on every enable.
                activityLifecycleCallback = new MyActivityLifecycleCallbacks();
                ((Application) mContext.getApplicationContext()).registerActivityLifecycleCallbacks(activityLifecycleCallback);
            }
        } else {
            // Disabling only unregisters; it does not close an open device.
            if (mContext.getApplicationContext() instanceof Application) {
                if (activityLifecycleCallback != null) {
                    ((Application) mContext.getApplicationContext()).unregisterActivityLifecycleCallbacks(activityLifecycleCallback);
                    activityLifecycleCallback = null;
                }
            }
        }
    }

    /**
     * Set callback for device manager.
     *
     * @param deviceManagerCallback The callback implementation object.
     */
    public void setDeviceManagerCallback(DeviceManagerCallback deviceManagerCallback) {
        // Replaces any earlier callback; passing null silences the events that check for null.
        SDKLog.getInstance().Log(deviceName + TAG, SDKLog.LogLevel.Information, "setDeviceManagerCallback ");
        this.deviceManagerCallback = deviceManagerCallback;
    }

    /**
     * Complete the use of mediated device manager.
     */
    public void destroy() {
        // Undoes initialize: it unregisters the receiver and the lifecycle handler, then destroys
        // the communication layer.
        SDKLog.getInstance().Log(deviceName + TAG, SDKLog.LogLevel.Information, "destroy ");
        // Unregisters through the application context, while initialize registered on the context
        // it was given.
        mContext.getApplicationContext().unregisterReceiver(usbReceiver);

        // The handler may already be null if usedActivityLifecycleCallbacks(false) ran earlier.
        if (activityLifecycleCallback != null) {
            ((Application) mContext.getApplicationContext()).unregisterActivityLifecycleCallbacks(activityLifecycleCallback);
            activityLifecycleCallback = null;
        }

        // Called after the listeners are removed, so no receiver or lifecycle event reaches it
        // once it is destroyed.
        CommunicationManager.getInstance().destroy();
    }

    /**
     * Current device connection status.
     *
     * @return Whether the device is connected.
     */
    public boolean isConnected() {
        // Returns the cached flag rather than querying CommunicationManager, so it reflects the
        // last open, close, permission or BLE link event.
        SDKLog.getInstance().Log(deviceName + TAG, SDKLog.LogLevel.Information, "isConnected ");
        return isConnected;
    }

    /**
     * Send a get module version request.
     */
    public void getModuleVersion() {
        // Sends command 0x56; the reply is handled by the 0x56 case in onReceivedDevicePacket,
        // which calls parseVersionData.
        SDKLog.getInstance().Log(deviceName + TAG, SDKLog.LogLevel.Information, "API:getModuleVersion");

        // Two-byte payload, both 0xFF, used for this request.
        byte[] dData = new byte[2];
        dData[0] = (byte) 0xFF;
        dData[1] = (byte) 0xFF;

        sendDeviceData(PacketValue.TextTypeVersion, dData);
    }

    /**
     * The response packet from the device after the execution of startTestMode method.
     */
    private Map<String, Boolean> testModeRepounse = null;

    /**
     * Send a Test Mode request.
     *
     * @return Is the test mode function working normally as expected?
     * True: Working as expected.
     * False: Not working properly.
     */
    public boolean startTestMode() {
        // Blocking call: it sends command 0x54 and returns only after a reply or about three
        // seconds.
        SDKLog.getInstance().Log(deviceName + TAG, SDKLog.LogLevel.Information, "API:startTestMode");

        // Checked here as well as in sendDeviceData so the method can return false at once instead
        // of waiting for a reply that cannot come.
        if (!CommunicationManager.getInstance().isOpen()) {
            SDKLog.getInstance().Log(deviceName + TAG, SDKLog.LogLevel.Error, "AsReaderが接続されていません");
            if (deviceManagerCallback != null) {
                deviceManagerCallback.onDeviceManagerError("AsReaderが接続されていません");
            }
            return false;
        }

        // AtomicBoolean lets the anonymous Runnable set a result that the enclosing method reads
        // afterwards.
        AtomicBoolean success = new AtomicBoolean(false);

        // Clears any earlier result so the loop waits for the reply to this request, not a stale
        // one.
        testModeRepounse = null;
        Runnable runnable = new Runnable() {
            public void run() {
                byte[] dData = new byte[2];
                dData[0] = (byte) 0xFF;
                dData[1] = (byte) 0xFF;

                sendDeviceData(PacketValue.TextTypeTestMode, dData);

                // Timing trace: check, sleep 1 s, ctrl=1; check, sleep, ctrl=2; check, sleep,
                // ctrl=3 and exit. That is at most three sleeps, and a reply that arrives during
                // the last sleep is still seen by the check after the loop.
                int ctrl = 0;
                while (true) {
                    if (testModeRepounse != null) {
                        break;
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (Exception ex) {
                    }
                    // Counts completed one-second sleeps; the third one ends the wait.
                    if (++ctrl == 3) {
                        // Wait for response packet 3 seconds.
                        break;
                    }
                }

                // The map is filled by the 0x54 case of onReceivedDevicePacket; true means the
                // reply matched the expected bytes exactly.
                if (testModeRepounse != null) {
                    if (testModeRepounse.get("testModeRepounse")) {
                        success.set(true);
                    } else {
                        success.set(false);
                    }
                } else {
                    success.set(false);
                }
            }
        };
        // run() is called directly, not on a new Thread, so the whole wait happens on the caller's
        // thread.
        runnable.run();

        // False on timeout, on a mismatched reply, or when the device is not open.
        return success.get();
    }

    /**
     * Set module power will on or off.
     *
     * @param isPower The power state.
     * When true power is on.
     * When false power is off.
     */
    public void setPower(boolean isPower) {
        // Sends command 0x01 with a five-byte payload; setPower(false) yields {00, 00, FF, FF,
        // FF}.
        SDKLog.getInstance().Log(deviceName + TAG, SDKLog.LogLevel.Information, "API: setPower : " + isPower);
        // Only the power byte varies; beep, vibration and LED are always sent as on (0xFF) through
        // createDevicePower.
        byte[] bData = createDevicePower(isPower);
        sendDeviceData(PacketValue.TextTypePower, bData);
    }

    /**
     * Store the device settings on memory.
     *
     * @param type The parameter key to setting.
     * @param val The parameter value to setting.
     */
    public void setSettingParametar(String type, String val) {
        // Only updates the in-memory model; nothing reaches the device until commit.
        SDKLog.getInstance().Log(deviceName + TAG, SDKLog.LogLevel.Information, "API: setSettingParametar : " + val);
        DeviceSettingModel.getInstance().settingParameter(type, val);
    }

    /**
     * Send a commit request.
     */
    public void commit() {
        SDKLog.getInstance().Log(deviceName + TAG, SDKLog.LogLevel.Information, "API: commit");

        // Serializes the model's current values, including any set by setSettingParametar or by
        // parsed replies.
        byte[] bDevData = DeviceSettingModel.getInstance().generateData();

        // The payload is the model data with one 0x00 byte in front; for example, 3 model bytes
        // give a 4-byte payload {00, d0, d1, d2}.
        byte[] payload = new byte[1 + bDevData.length];
        payload[0] = 0x00;
        System.arraycopy(bDevData, 0, payload, 1, bDevData.length);

        // Sent as command 0xAB, the same code whose replies onReceivedDevicePacket sends to
        // parseSettingData.
        sendDeviceData(PacketValue.TextTypeSetting, payload);
    }

    /**
     * Get trigger mode state status.
     *
     * @return Trigger mode status.
     */
    public boolean isTriggerMode() {
        // Only logs and returns the local flag; it sends nothing to the device.
        SDKLog.getInstance().Log(deviceName + TAG, SDKLog.LogLevel.Information, "isTriggerMode ");
        return isTriggerMode;
    }

    /**
     * Set trigger mode state status.
     *
     * @param isTriggerMode Trigger mode status.
     */
    public void setTriggerMode(boolean isTriggerMode) {
        SDKLog.getInstance().Log(deviceName + TAG, SDKLog.LogLevel.Information, "setTriggerMode " + isTriggerMode);
        // Local flag only; it changes whether parseTriggerData forwards trigger states, and sends
        // nothing.
        this.isTriggerMode = isTriggerMode;
    }

    /**
     * create Power set ON/OFF.
     *
     * @param isPower Power state.
     * @return The power data set status.
     */
    private byte[] createDevicePower(boolean isPower) {
        // Used only by setPower.
        SDKLog.getInstance().Log(deviceName + TAG, SDKLog.LogLevel.Information, "createDevicePower: " + isPower);
        // Fixes beep, vibration and LED to true, so only the power byte depends on the argument.
        return createDeviceData(isPower, true, true, true);
    }

    /**
     * Create device level data.
     *
     * @param isPower The power status.
     * @param isBeep The beep status.
     * @param isVib The vibration status.
     * @param isLed The LED status.
     * @return The device level ID set data.
     */
    private byte[] createDeviceData(boolean isPower, boolean isBeep, boolean isVib, boolean isLed) {
        // Builds the layout that setPower sends: a leading 0x00, then one byte each for power,
        // beep, vibration and LED.
        SDKLog.getInstance().Log(deviceName + TAG, SDKLog.LogLevel.Information, "createDeviceData ");

        // Each flag becomes 0xFF when true and 0x00 when false; for example (true, false, true,
        // false) gives {00, FF, 00, FF, 00}.
        byte[] bDev = new byte[5];
        bDev[0] = (byte) 0x00;
        bDev[1] = isPower ? (byte) 0xFF : (byte) 0x00;
        bDev[2] = isBeep ? (byte) 0xFF : (byte) 0x00;
        bDev[3] = isVib ? (byte) 0xFF : (byte) 0x00;
        bDev[4] = isLed ? (byte) 0xFF : (byte) 0x00;

        return bDev;
    }

    /**
     * Send base device data.
     *
     * @param dataType The sending data type.
     * @param dData The sending data.
     */
    private void sendDeviceData(byte dataType, byte[] dData) {
        // Every outgoing command passes through here and is wrapped in a PacketData with its type
        // code and payload.
        SDKLog.getInstance().Log(deviceName + TAG, SDKLog.LogLevel.Information, "API: sendDeviceData");

        // When the link is not open, the command is dropped and reported through
        // onDeviceManagerError instead.
        if (!CommunicationManager.getInstance().isOpen()) {
            SDKLog.getInstance().Log(deviceName + TAG, SDKLog.LogLevel.Error, "AsReaderが接続されていません");
            if (deviceManagerCallback != null) {
                deviceManagerCallback.onDeviceManagerError("AsReaderが接続されていません");
            }
            return;
        }

        // The type code set here is the status byte that the reply handler later dispatches on.
        PacketData packet = new PacketData();
        packet.setTextType(dataType);
        packet.setDeviceSettingData(dData);

        // Only hands the packet over; any reply arrives later through onReceivedDevicePacket.
        CommunicationManager.getInstance().sendData(packet);
    }

    /**
     * Open a USB device.
     */
    private void openUsbDevice() {
        // Called from initialize, on USB attach, on activity start and in notifyApplicationActive,
        // so it must cope with being called while already connected.
        SDKLog.getInstance().Log(deviceName + TAG, SDKLog.LogLevel.Information, "API: openUsbDevice");

        // Opens the communication layer only if needed, so repeated calls do not reopen it.
        if (!CommunicationManager.getInstance().isOpen()) {
            CommunicationManager.getInstance().open();
        }

        // The result of the permission check decides whether to connect now, ask again or do
        // nothing.
        switch (CommunicationManager.getInstance().requestPermission()) {
            // Permission is already in place, so a connection can be made right away.
            case ALL_PERMISSION_CLEAR:
                // The isConnected guard keeps repeated calls from connecting again or firing
                // onConnect(true) twice.
                if (!isConnected) {
                    // Connects even when no callback is set; in that case the flag is updated but
                    // deviceName and onConnect are skipped.
                    isConnected = CommunicationManager.getInstance().connectionUSB();
                    // The device is identified and reported only on a successful new connection
                    // with a callback present.
                    if (isConnected && deviceManagerCallback != null) {
                        // USB recognition of the AsReader device was successful.
                        UsbDevice connectedDevice = CommunicationManager.getInstance().getCurrentUsbDevice();
                        // The vendor ID chooses the log label only; an unrecognized ID still
                        // connects, just with an empty label.
                        if (connectedDevice.getVendorId() == 8137) {
                            // AsReaderA60D device.
                            deviceName = "【ASR-A60D】";
                        } else if (connectedDevice.getVendorId() == 13212) {
                            // AsReaderM60D device.
                            deviceName = "【ASR-M60D】";
                        } else {
                            // Another device connected.
                            deviceName = "";
                        }
                        // Logged after deviceName is set, so this line already carries the new
                        // label.
                        SDKLog.getInstance().Log(deviceName + TAG, SDKLog.LogLevel.Information, "onConnect : true");
                        deviceManagerCallback.onConnect(true);
                    }
                }
                break;
            // Either null result leads to one more permission request, whose return value is not
            // used.
            case USB_MANAGER_NULL:
            case USB_DEVICE_NULL:
                // No connection is made here; it can come later through the permission branch of
                // usbReceiver.
                CommunicationManager.getInstance().requestPermission();
                break;
            // Other results leave the connection state as it is.
            default:
                break;
        }

        SDKLog.getInstance().Log(deviceName + TAG, SDKLog.LogLevel.Information, "openUsbDevice connect = " + isConnected);
    }

    /**
     * Close a USB device.
     */
    private void closeUsbDevice() {
        // Called on USB detach, on activity stop and in notifyApplicationActive.
        SDKLog.getInstance().Log(deviceName + TAG, SDKLog.LogLevel.Information, "API: closeUsbDevice");

        // Closing an already closed link is skipped, and only the cached flag is cleared.
        if (CommunicationManager.getInstance().isOpen()) {
            CommunicationManager.getInstance().close();
            // The flag is re-read from the communication layer instead of being set to false, so a
            // close that leaves it open keeps isConnected true and sends no callback.
            isConnected = CommunicationManager.getInstance().isOpen();
            // Clears the label before logging, so the disconnect log lines carry no device label.
            if (!isConnected) {
                // Disconnection of the AsReader device was successful.
                deviceName = "";
                // A null callback only skips the notification; the state is still reset.
                if (deviceManagerCallback != null) {
                    SDKLog.getInstance().Log(deviceName + TAG, SDKLog.LogLevel.Information, "onConnect : false");
                    deviceManagerCallback.onConnect(false);
                }
            }
        } else {
            // Brings the cached flag back in line when the link was already closed.
            isConnected = false;
        }

        SDKLog.getInstance().Log(deviceName + TAG, SDKLog.LogLevel.Information, "closeUsbDevice connect = " + isConnected);
    }

    /**
     * The USB event broadcast receiver.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        // Runs for the three actions registered in initialize and compares the action string to
        // pick a branch.
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            SDKLog.getInstance().Log(deviceName + TAG, SDKLog.LogLevel.Information, "UsbReceiver IntentAction : " + action);

            // Attach goes through the same path as initialize, including permission handling.
            if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                // Action when USB connection.
                openUsbDevice();
                SDKLog.getInstance().Log(deviceName + TAG, SDKLog.LogLevel.Information, "Attached : android.hardware.usb.action.USB_DEVICE_ATTACHED");
            } else if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                // Action when USB disconnection.
                closeUsbDevice();
                SDKLog.getInstance().Log(deviceName + TAG, SDKLog.LogLevel.Information, "Detached : android.hardware.usb.action.USB_DEVICE_DETACHED");
            } else if (action.equals(ACTION_USB_PERMISSION)) {
                // Action of permission confirmation acquired.
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    // When have permission.
                    isConnected = CommunicationManager.getInstance().isConnect();
                    // isConnected was just refreshed from isConnect(), so a link that is already
                    // up is not reconnected and onConnect is not fired twice.
                    if (!isConnected) {
                        // Only a granted permission reaches here; a denied one falls through to
                        // the log line and changes nothing.
                        isConnected = CommunicationManager.getInstance().connectionUSB();

                        // Same identification as in openUsbDevice: vendor ID to label, then
                        // onConnect(true).
                        if (isConnected && deviceManagerCallback != null) {
                            // Successful USB recognition of the AsReader device. (Connected from the background when requesting an authorization for use.)
                            UsbDevice connectedDevice = CommunicationManager.getInstance().getCurrentUsbDevice();
                            // The vendor ID only sets the log label; an unknown device still gets
                            // onConnect(true).
                            if (connectedDevice.getVendorId() == 8137) {
                                // AsReaderA60D device.
                                deviceName = "【ASR-A60D】";
                            } else if (connectedDevice.getVendorId() == 13212) {
                                // AsReaderM60D device.
                                deviceName = "【ASR-M60D】";
                            } else {
                                // Another device connected.
                                deviceName = "";
                            }
                            SDKLog.getInstance().Log(deviceName + TAG, SDKLog.LogLevel.Information, "onConnect : true");
                            deviceManagerCallback.onConnect(true);
                        }
                    }
                }
                SDKLog.getInstance().Log(deviceName + TAG, SDKLog.LogLevel.Information, "Permission : jp.co.brinelin.asreader.a60d.sdk.device.connection.usb.USBManager.USB_PERMISSION");
            }
        }
    };

    /**
     * Parse power on module packet.
     *
     * @param bData The sending packet data byte array.
     */
    private void parsePowerPacket(byte[] bData) {
        // Handles replies with status 0x01 and expects at least 10 bytes, with the power state at
        // index 6 and beep, vibration and LED at 7, 8 and 9.
        SDKLog.getInstance().Log(deviceName + TAG, SDKLog.LogLevel.Information, "API: parsePowerPacket data: ");

        // Each flag is true for any non-zero byte; for example bytes 6 to 9 = FF 00 00 FF read as
        // power on, beep OFF, vib OFF, led ON.
        if (bData.length >= 10) {
            // Communication is successful.
            boolean isPower = (bData[6] & 0xFF) != 0x00;

            // Beep, vibration and LED are copied into the shared model so a later commit sends
            // back what the device reported.
            boolean isBeep = (bData[7] & 0xFF) != 0x00;
            boolean isVib = (bData[8] & 0xFF) != 0x00;
            boolean isLed = (bData[9] & 0xFF) != 0x00;

            DeviceSettingModel.getInstance().settingParameter(DeviceSettingModel.DEV_SETTING_BEEP, isBeep ? DeviceSettingModel.DEV_SETTING_ON : DeviceSettingModel.DEV_SETTING_OFF);
            DeviceSettingModel.getInstance().settingParameter(DeviceSettingModel.DEV_SETTING_VIB, isVib ? DeviceSettingModel.DEV_SETTING_ON : DeviceSettingModel.DEV_SETTING_OFF);
            DeviceSettingModel.getInstance().settingParameter(DeviceSettingModel.DEV_SETTING_LED, isLed ? DeviceSettingModel.DEV_SETTING_ON : DeviceSettingModel.DEV_SETTING_OFF);

            SDKLog.getInstance().Log(deviceName + TAG, SDKLog.LogLevel.Information, "onCompletedPreparation isPower: " + isPower);
            // Only the power state goes to the callback; the other three flags reach the
            // application only through the model.
            deviceManagerCallback.onCompletedPreparation(isPower);

            // Reset the ASK manager state whenever a power packet is received.
            AsReaderSDK.getInstance().getASKManager();
            // Runs after every well-formed power reply, whatever the reported power state.
            ASKManager.getInstance().resetStat();
        } else {
            // Communication failure.
            String msg = "Received unexpected packet format (power).";
            // Packets shorter than 10 bytes are reported as errors and leave the model unchanged.
            SDKLog.getInstance().Log(deviceName + TAG, SDKLog.LogLevel.Error, msg);
            deviceManagerCallback.onDeviceManagerError(msg);
        }
    }

    /**
     * Parse battery data packet.
     *
     * @param bData The sending packet data byte array.
     */
    private void parseBatteryData(byte[] bData) {
        SDKLog.getInstance().Log(deviceName + TAG, SDKLog.LogLevel.Information, "API: parseBatteryData data: ");

        // Needs index 6; the byte is masked to 0 to 255, so 0xC8 is reported as 200 rather than
        // -56.
        if (bData.length >= 7) {
            // Communication is successful.
            int battery = bData[6] & 0xFF;
            SDKLog.getInstance().Log(deviceName + TAG, SDKLog.LogLevel.Information, "onReceivedBattery battery: " + battery);
            deviceManagerCallback.onReceivedBattery(battery);
        } else {
            // Communication failure.
            String msg = "Received unexpected packet format (battery).";
            SDKLog.getInstance().Log(deviceName + TAG, SDKLog.LogLevel.Error, msg);
            deviceManagerCallback.onDeviceManagerError(msg);
        }
    }

    /**
     * Parse trigger status data packet.
     *
     * @param bData The sending packet data byte array.
     */
    private void parseTriggerData(byte[] bData) {
        SDKLog.getInstance().Log(deviceName + TAG, SDKLog.LogLevel.Information, "API: parseTriggerData data: ");

        // Byte 6 equal to 0x00 means TriggerUp, and any other value means TriggerDown.
        if (bData.length >= 7) {
            // Communication is successful.
            TriggerStatus trigStatus = bData[6] == (byte) 0x00 ? TriggerStatus.TriggerUp : TriggerStatus.TriggerDown;
            // With trigger mode off, a valid trigger packet is dropped without notice; only short
            // packets raise an error.
            if (isTriggerMode) {
                SDKLog.getInstance().Log(deviceName + TAG, SDKLog.LogLevel.Information, "onReceivedTriggerState trigStatus: " + trigStatus);
                deviceManagerCallback.onReceivedTriggerState(trigStatus);
            }
        } else {
            // Communication failure.
            String msg = "Unexpected packet format (trigger).";
            SDKLog.getInstance().Log(deviceName + TAG, SDKLog.LogLevel.Error, msg);
            deviceManagerCallback.onDeviceManagerError(msg);
        }
    }

    /**
     * Parse ASR module version data packet.
     *
     * @param bData The sending packet data byte array.
     */
    private void parseVersionData(byte[] bData) {
        SDKLog.getInstance().Log(deviceName + TAG, SDKLog.LogLevel.Information, "API: parseVersionData data: ");

        // Hex-encodes the bytes from index 5 up to, but not including, the last two bytes, with no
        // length check.
        String verTxt = "";
        // Trace: a 10-byte packet covers indices 5 to 7, so bytes 01, 02, 0A give "01020A"; a
        // packet of 7 bytes or fewer gives an empty string.
        for (int idx = 5; idx < bData.length - 2; idx++) {
            verTxt += String.format("%02X", bData[idx]);
        }
        SDKLog.getInstance().Log(deviceName + TAG, SDKLog.LogLevel.Information, "onReceiveModuleVersion verTxt: " + verTxt);
        deviceManagerCallback.onReceiveModuleVersion(verTxt);
    }

    /**
     * Parse device parameter data packet.
     *
     * @param bData The sending packet data byte array.
     */
    private void parseSettingData(byte[] bData) {
        SDKLog.getInstance().Log(deviceName + TAG, SDKLog.LogLevel.Information, "API: parseSettingData data: ");

        // Handles status 0xAB replies and needs indices 6 to 8 for beep, vibration and LED, each
        // non-zero meaning ON.
        if (bData.length >= 9) {
            // Communication is successful.
            boolean isBeep = (bData[6] & 0xFF) != 0x00;
            boolean isVib = (bData[7] & 0xFF) != 0x00;
            boolean isLed = (bData[8] & 0xFF) != 0x00;

            DeviceSettingModel.getInstance().settingParameter(DeviceSettingModel.DEV_SETTING_BEEP, isBeep ? DeviceSettingModel.DEV_SETTING_ON : DeviceSettingModel.DEV_SETTING_OFF);
            DeviceSettingModel.getInstance().settingParameter(DeviceSettingModel.DEV_SETTING_VIB, isVib ? DeviceSettingModel.DEV_SETTING_ON : DeviceSettingModel.DEV_SETTING_OFF);
            DeviceSettingModel.getInstance().settingParameter(DeviceSettingModel.DEV_SETTING_LED, isLed ? DeviceSettingModel.DEV_SETTING_ON : DeviceSettingModel.DEV_SETTING_OFF);

            // The map comes from the model after the update, so it reflects the values just
            // received together with any other stored parameters.
            Map<String, String> returnPrams = DeviceSettingModel.getInstance().getDeviceParameter();
            SDKLog.getInstance().Log(deviceName + TAG, SDKLog.LogLevel.Information, "onReceivedSettingParameter: " + returnPrams.toString());
            deviceManagerCallback.onReceivedSettingParameter(returnPrams);
        } else {
            // Communication failure.
            String msg = "  receive unexpected packet format (devSetting).";
            SDKLog.getInstance().Log(deviceName + TAG, SDKLog.LogLevel.Error, msg);
            deviceManagerCallback.onDeviceManagerError(msg);
        }
    }

    /* CommunicationManager callback events */

    @Override
    public void onReceivedDevicePacket(PacketData data) {
        SDKLog.getInstance().Log(deviceName + TAG, SDKLog.LogLevel.Information, "API: onReceivedDevicePacket");

        // A null packet is logged and dropped without an error callback.
        if (data == null) {
            SDKLog.getInstance().Log(deviceName + TAG, SDKLog.LogLevel.Information, "Received null packet.");
            return;
        }

        // The status byte picks the parser; each parser receives the whole raw packet and reads
        // its own fixed offsets.
        byte[] pData = data.getPacket();
        // The status codes match the command codes this class sends, so each reply goes to the
        // parser for its request.
        switch (data.getStatus()) {
            // 0x01 is the reply to setPower.
            case PacketValue.TextTypePower:
                // Power and device settings.
                parsePowerPacket(pData);
                break;
            // 0xAB is the reply to commit.
            case PacketValue.TextTypeSetting:
                // Get device setting data.
                parseSettingData(pData);
                break;
            case PacketValue.TextTypeBattery:
                // Get battery level.
                parseBatteryData(pData);
                break;
            case PacketValue.TextTypeTrigger:
                // Trigger result.
                parseTriggerData(pData);
                break;
            case PacketValue.TextTypeVersion:
                // Get module version.
                parseVersionData(pData);
                break;
            // The test-mode reply passes only if the whole packet equals this exact byte sequence;
            // any difference in length or content counts as failure.
            case PacketValue.TextTypeTestMode:
                // Test mode state result.
                byte[] rightData = new byte[]{(byte) 0x02, (byte) 0x54, (byte) 0x00, (byte) 0x04, (byte) 0x00, (byte) 0xFF, (byte) 0xFF, (byte) 0x03, (byte) 0x07};
                // Either way a map is stored, which ends the polling loop in startTestMode on its
                // next check.
                if (Arrays.equals(pData, rightData)) {
                    testModeRepounse = new HashMap<>();
                    testModeRepounse.put("testModeRepounse", true);
                } else {
                    testModeRepounse = new HashMap<>();
                    testModeRepounse.put("testModeRepounse", false);
                }
                break;
            // 0xFF, the power-on status, is only logged.
            case (byte) 0xFF:
                SDKLog.getInstance().Log(deviceName + TAG, SDKLog.LogLevel.Information, "Power is On");
                break;
            default:
                // Any status not listed above is reported to the callback as an error.
                String msg = "  receive unexpected packet:" + data.getStatus();
                SDKLog.getInstance().Log(deviceName + TAG, SDKLog.LogLevel.Information, msg);
                deviceManagerCallback.onDeviceManagerError(msg);
                break;
        }
    }

    /**
     * Replies on this channel are accepted and ignored.
     */
    @Override
    public void onReceivedJVMAPacket(PacketData data) {
        // Not used.
    }

    /**
     * A BLE link reports connection here rather than through the USB paths; the label, the
     * connection flag and onConnect follow it.
     */
    @Override
    public void onReceivedBleConnection(boolean isConnect) {
        isConnected = isConnect;
        // A BLE connection always gets its own fixed label, whatever the device.
        if (isConnect) {
            deviceName = "【ASR-M60DB】";
        } else {
            deviceName = "";
        }
        SDKLog.getInstance().Log(deviceName + TAG, SDKLog.LogLevel.Information, "API: onReceivedBleConnection connected: " + isConnect);

        // The connection state is forwarded in both directions, unlike the USB paths, which call
        // onConnect(true) only on a new connection.
        if (deviceManagerCallback != null) {
            deviceManagerCallback.onConnect(isConnect);
        }
    }

    /**
     * Activity life cycle handler.
     */
    private class MyActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        /**
         * Started activities not yet stopped; compared with zero in onActivityStopped to decide
         * whether to close the SDK log.
         */
        protected int activeCount = 0;

        public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {}

        /**
         * Every activity start tries to open the device; the guards in openUsbDevice stop a second
         * connection.
         */
        public void onActivityStarted(@NonNull Activity activity) {
            activeCount++;
            openUsbDevice();
        }

        public void onActivityResumed(@NonNull Activity activity) {}

        public void onActivityPaused(@NonNull Activity activity) {}

        /**
         * Every activity stop, not only the last one, powers the module off and closes the link.
         */
        public void onActivityStopped(@NonNull Activity activity) {
            activeCount--;
            // Skips all device work when the link is already closed.
            if (CommunicationManager.getInstance().isOpen()) {
                // When the device is open, power the module off before closing it.
                setPower(false);
                // Short pause between sending the power-off packet and closing the link.
                try {
                    Thread.sleep(20);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }

                closeUsbDevice();
            }

            // Runs whether or not the device was open.
            if (activeCount == 0) {
                // Close the SDK log when no activity is counted as active.
                AsReaderSDK.getInstance().closeLog();
            }
        }

        public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {}

        public void onActivityDestroyed(@NonNull Activity activity) {}
    }

    /**
     * There is something that requires processing based on the active notification of the application.
     */
    public void notifyApplicationActive() {
        // Does nothing when the device is not open.
        SDKLog.getInstance().Log(deviceName + TAG, SDKLog.LogLevel.Debug, "API: notifyApplicationActive");

        // Powers off, waits 300 ms, then closes and reopens, so the callback may see
        // onConnect(false) followed by onConnect(true).
        if (CommunicationManager.getInstance().isOpen()) {
            // When the device is open, power the module off and reopen the connection.
            setPower(false);
            // A longer pause than the 20 ms one in onActivityStopped sits between the power-off
            // packet and the close.
            try {
                Thread.sleep(300);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }

            // openUsbDevice runs with isConnected already cleared by the close, so it connects
            // again instead of being skipped.
            closeUsbDevice();
            openUsbDevice();
        }
    }
}
