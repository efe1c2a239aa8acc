/*
 * Keeps a single controller for the USB-attached reader: it opens and closes the USB link through
 * CommunicationManager, sends device commands, and turns the reader's responses into
 * DeviceManagerCallback events. initialize must run first, because it registers the USB broadcast
 * receiver, stores the context that the lifecycle code reads, and makes this object the receiver
 * of incoming packets. After that, attach and detach broadcasts and activity start and stop events
 * drive openUSBDevice and closeUSBDevice. Outgoing commands follow one of two paths: M30S devices
 * get raw frames through USBManager, and all other devices get PacketModel commands from
 * DeviceCommandFactory. Every response then comes back through onReceivedData.
 */
package jp.co.brinelin.asreader.a3xd.sdk.manager;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import jp.co.brinelin.asreader.a3xd.sdk.AsReaderSDK;
import jp.co.brinelin.asreader.a3xd.sdk.ErrorMessage;
import jp.co.brinelin.asreader.a3xd.sdk.PacketParser;
import jp.co.brinelin.asreader.a3xd.sdk.SharedPreferencesHelper;
import jp.co.brinelin.asreader.a3xd.sdk.common.AsDeviceConst;
import jp.co.brinelin.asreader.a3xd.sdk.common.Convert;
import jp.co.brinelin.asreader.a3xd.sdk.manager.communication.CommunicationManager;
import jp.co.brinelin.asreader.a3xd.sdk.manager.communication.CommunicationManagerDeviceCallback;
import jp.co.brinelin.asreader.a60d.sdk.util.SDKLog.LogLevel;
import jp.co.brinelin.asreader.a3xd.sdk.utility.PacketModel;
import jp.co.brinelin.asreader.a60d.sdk.util.SDKLog;

/**
 * 読取機本体に関する制御を担当するManagerクラスです。
 */
public class DeviceManager implements CommunicationManagerDeviceCallback {
    private final String TAG = DeviceManager.class.getSimpleName();

    /**
     * フォアグランドアプリのステータスです。
     */
    private enum ActivityStatus {
        FOREGROUND,
        BACKGROUND,
        GONE
    }

    /**
     * シングルトンインスタンスです。
     */
    private static DeviceManager instance = null;

    /**
     * コンテキストです。
     */
    private Context mContext = null;

    /**
     * Receives every result and error. It is called without a null check in the send helpers and
     * in most response branches, so setCallback must run before any command is sent or any packet
     * arrives.
     */
    private DeviceManagerCallback callback;

    /**
     * インスタンスのgetterです。
     * @return インスタンス
     */
    public static DeviceManager getInstance() {
        // Creates the instance lazily on first call; every later call returns that same object, so
        // all managers share its connection and power flags.
        if (instance == null) {
            instance = new DeviceManager();
        }
        return instance;
    }

    /**
     * コンストラクタです。
     */
    private DeviceManager() {

    }

    /**
     * レスポンス取得コールバックを設定します。
     * @param callback コールバックのI/F
     */
    public void setCallback(DeviceManagerCallback callback) {
        // The same callback is handed to PacketParser so that events raised while packets are
        // parsed reach the listener that receives this class's own events.
        this.callback = callback;
        PacketParser.getInstance().setDeviceManagerCallback(callback);
    }

    /**
     * USB接続結果を保持しています。
     */
    private boolean isConnected;

    /**
     * 電源供給結果を保持しています。
     */
    private boolean isPowerOn;

    /**
     * USB接続結果を取得します。
     * @return USB接続結果
     */
    public boolean isConnected() {
        // Cached value written by openUSBDevice and closeUSBDevice; it can differ from isOpen,
        // which asks CommunicationManager directly each time.
        return this.isConnected;
    }

    /**
     * 電源供給結果を取得します。
     * @return 電源供給結果
     */
    public boolean isPowerOn() {
        // Changed only when a power response (command 0x01) arrives in onReceivedData, so it
        // reflects what the reader last reported, not what was last requested.
        return isPowerOn;
    }

    /**
     * USB接続結果を取得します。
     * @return USB接続結果
     */
    public boolean isOpen() {
        // Live query of the port state, unlike the cached isConnected.
        return CommunicationManager.getInstance().isOpen();
    }

    /**
     * BroadcastReceiverにアプリのステータスを取得する処理をかぶせて取得します。
     * @param context コンテキスト
     * @return フォアグランドアプリのステータス
     */
    private ActivityStatus getAppProcessStatus(Context context) {
        // Only FOREGROUND or BACKGROUND can come back from here, decided by isForeground.
        ActivityStatus stats;
        if (isForeground(context)) {
            stats = ActivityStatus.FOREGROUND;
        } else {
            stats = ActivityStatus.BACKGROUND;
        }

        return stats;
    }

    /**
     * BroadcastReceiverにアプリのステータスを取得する処理をかぶせて取得するための補助関数です。
     * @param context コンテキスト
     * @return フォアグランドアプリのステータス
     */
    private boolean isForeground(Context context) {
        // Scans the running processes reported by ActivityManager and returns true as soon as it
        // finds one whose importance is IMPORTANCE_FOREGROUND and whose package list has at least
        // one entry.
        ActivityManager manager = (ActivityManager) context
                .getSystemService(context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appList = manager.getRunningAppProcesses();

        // The importance test sits inside the package loop, so a process with an empty pkgList is
        // never counted.
        for (ActivityManager.RunningAppProcessInfo process : appList) {
            for (String activeProcess : process.pkgList) {
                if (process.importance
                        == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * USB接続を開始します。
     */
    private void openUSBDevice() {
        // When the port is already open, this method only marks the link as connected; it does not
        // start a heartbeat thread and does not call onConnect again.
        if (!CommunicationManager.getInstance().isOpen()) {
            CommunicationManager.getInstance().open();
            // Reads the state back from CommunicationManager instead of assuming open succeeded;
            // if the open failed, isConnected stays false and no callback fires.
            isConnected = CommunicationManager.getInstance().isOpen();

            if(isConnected) {
                // The heartbeat thread starts only for an M30S device while the app is in the
                // foreground, as decided by checkM30SCanUsed.
                if(checkM30SCanUsed()) {
                    // The loop runs until closeUSBDevice clears isConnected. An exception inside
                    // one pass is logged, and the loop then continues.
                    new Thread(() -> {
                        int timeout = 20;

                        while (isConnected) {
                            try {
                                // The counter starts at 20, so the first pass raises it to 21 and
                                // sends a heartbeat at once. It then resets to 0, counts 1 through
                                // 20 at one second per pass, and sends again on the pass that
                                // reaches 20, which is roughly every 20 seconds.
                                if (++timeout >= 20) {
                                    timeout = 0;
                                    sendHeartbeatPacket();
                                }

                                Thread.sleep(1000);
                            } catch (Exception e) {
                                SDKLog.getInstance().Log(TAG, LogLevel.Error, "sendHeartbeatPacket catch = " + e.toString());
                            }
                        }
                    }).start();
                }

                // onConnect(true) is reported only when this call actually opened the port.
                if (callback != null)
                    callback.onConnect(true);
            }
        }
        else {
            isConnected = true;
        }

        SDKLog.getInstance().Log(TAG, LogLevel.Information, "DeviceManager openUsbDevice connect = " + isConnected);
    }

    /**
     * USB接続を終了します。
     */
    private void closeUSBDevice() {
        // Closing mirrors opening: the state is read back after close, and onConnect(false) fires
        // only when this call actually closed the port.
        if (CommunicationManager.getInstance().isOpen()) {
            CommunicationManager.getInstance().close();
            isConnected = CommunicationManager.getInstance().isOpen();

            if (!isConnected) {
                // An M30S device gets one heartbeat frame here, and it is sent through USBManager
                // rather than CommunicationManager.
                if (isM30SDevice()) {
                    sendHeartbeatPacket();
                }
                if (callback != null)
                    callback.onConnect(false);
            }
        }
        else {
            // The port was already closed, so only the cached flag is cleared, and no callback
            // fires.
            isConnected = false;
        }

        SDKLog.getInstance().Log(TAG, LogLevel.Information, "DeviceManager closeUsbDevice connect = " + isConnected);
    }

    /**
     * 指定のパケットをコントローラに送ります。
     * @param packetModel 送信したいパケット
     */
    private void sendPacket(PacketModel packetModel) {
        SDKLog.getInstance().Log(TAG, LogLevel.Debug, "DeviceManager sendPacket");
        // A false result from CommunicationManager is reported as the fixed error string rather
        // than thrown, so a caller learns of failure only through onDeviceManagerError.
        boolean result = CommunicationManager.getInstance().sendPacket(packetModel);
        if (!result) {
            SDKLog.getInstance().Log(TAG, LogLevel.Error, "DeviceManager " + ERROR_MSG_FAILED_TO_SEND_PACKET);
            callback.onDeviceManagerError(ERROR_MSG_FAILED_TO_SEND_PACKET);
        }
    }

    private void sendData(byte[] data) {
        SDKLog.getInstance().Log(TAG, LogLevel.Debug, "DeviceManager sendData");
        // Same failure handling as sendPacket, but the bytes go out unchanged, with no PacketModel
        // framing.
        boolean result = CommunicationManager.getInstance().sendData(data);
        if (!result) {
            SDKLog.getInstance().Log(TAG, LogLevel.Error, "DeviceManager " + ERROR_MSG_FAILED_TO_SEND_PACKET);
            callback.onDeviceManagerError(ERROR_MSG_FAILED_TO_SEND_PACKET);
        }
    }

    /**
     * 初期化を実行します。
     * @param context
     */
    public void initialize(Context context) {
        // One receiver handles three actions: the custom permission result, device attach and
        // device detach.
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // データレシーバーを登録する
        if (android.os.Build.VERSION.SDK_INT >= 34) {
            // From API 34 on, a context-registered receiver must declare whether it is exported;
            // this one is registered as not exported.
            context.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(usbReceiver, filter);
        }

        if (context != null) {
            // mContext must be set before the next step, because usedActivityLifecycleCallbacks
            // reads mContext.getApplicationContext().
            mContext = context;
        }

        // システム制御の ActivityLifecycleCallbacks を登録する
        usedActivityLifecycleCallbacks(true);
        // Registers this object so that onReceivedData gets the packets CommunicationManager
        // receives.
        CommunicationManager.getInstance().setDeviceCallBack(this);
    }

    /**
     * Activityのライフサイクルを利用してActivityのステータス変化を検知し、
     * USBコントローラとの接続のON/OFFを制御する。
     */
    private boolean isUsedActivityLifecycleCallbacks = true;
    /**
     * Kept so that the same instance can be unregistered later; without it, each register call
     * would add another listener.
     */
    private MyActivityLifecycleCallbacks activityLifecycleCallback;

    public void usedActivityLifecycleCallbacks(boolean status) {
        // Besides registering or unregistering the listener, this flag changes how usbReceiver
        // handles attach and detach: when it is false, those broadcasts open or close the link
        // regardless of foreground state.
        this.isUsedActivityLifecycleCallbacks = status;

        if(this.isUsedActivityLifecycleCallbacks) {
            if (mContext.getApplicationContext() instanceof Application) {
                // Any previous listener is removed before a new one is added, so calling this with
                // true several times leaves exactly one registered.
                if (activityLifecycleCallback != null) {
                    ((Application) mContext.getApplicationContext()).unregisterActivityLifecycleCallbacks(activityLifecycleCallback);
                    activityLifecycleCallback = null;
                }

                activityLifecycleCallback = new MyActivityLifecycleCallbacks();
                ((Application) mContext.getApplicationContext()).registerActivityLifecycleCallbacks(activityLifecycleCallback);
            }
        } else {
            // Turning the feature off only unregisters the listener; an open link stays open.
            if (mContext.getApplicationContext() instanceof Application) {
                if (activityLifecycleCallback != null) {
                    ((Application) mContext.getApplicationContext()).unregisterActivityLifecycleCallbacks(activityLifecycleCallback);
                    activityLifecycleCallback = null;
                }
            }
        }
    }

    private class MyActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(@NonNull Activity activity) {
            // The open is posted 300 ms later on the looper of the thread that delivers the
            // lifecycle event, so the start callback returns without waiting for USB.
            Handler handler = new Handler(Looper.myLooper());
            handler.postDelayed(() -> {
                openUSBDevice();
            }, 300);

            // Logging is reopened on every activity start and closed in onActivityStopped once the
            // app is in the background.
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
            SDKLog.getInstance().Log(TAG, LogLevel.Information, "ActivityStatus = " + getAppProcessStatus(mContext));

            // Stopping one activity while another of the app's activities is still visible leaves
            // the link alone; the link is torn down only when no process reports foreground
            // importance.
            if(getAppProcessStatus(mContext) == ActivityStatus.BACKGROUND) {
                if (CommunicationManager.getInstance().isOpen()) {
                    // The power-off command with all options false is sent while the port is still
                    // open, and only then is the port closed; reversing the two would leave no
                    // channel for the command.
                    setPowerWithOption(false, false, false, false, false, false);
                    closeUSBDevice();
                }
                SDKLog.getInstance().close();
            }
        }

        @Override
        public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(@NonNull Activity activity) {

        }
    }

    /**
     * USBコントローラとの接続を管理するImplementです。
     */
    BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // インテントから情報を取得
            UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            // Vendor and product identifiers are parsed from hex strings inside this method on
            // each broadcast; the string fields at the end of the class are not read here.
            int VID = Integer.parseInt("10c4", 16);

            int VIDM30S = Integer.parseInt("339c", 16);
            int PRODUCTIDM30S = Integer.parseInt("2722", 16);

            // A device passes if it matches the first vendor ID, or if it matches both the M30S
            // vendor ID and product ID; any other device is ignored for all three actions. A
            // device without EXTRA_DEVICE makes getVendorId throw.
            if (usbDevice.getVendorId() != VID) {
                if (usbDevice.getVendorId() != VIDM30S || usbDevice.getProductId() != PRODUCTIDM30S)
                    return;
            }

            // インテントからアクションを取得
            String action = intent.getAction();
            // The permission result is reported to USBManager whether it was granted or denied,
            // but only a granted result opens the link.
            if (ACTION_USB_PERMISSION.equals(action)) {
                // 接続に関する許可が「許可」だったら（ダイアログで許可を行ったときに呼ばれるイベント）
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    USBManager.getInstance().isPermissionRequested(true);
                    openUSBDevice();
                }
                else {
                    USBManager.getInstance().isPermissionRequested(false);
                }
            }
            else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                // USB機器を接続するとこのイベントが呼ばれるので
                // 接続を開始する。
                if(!isUsedActivityLifecycleCallbacks)
                    openUSBDevice();
                else {
                    // In lifecycle mode, a device plugged in while the app is in the background is
                    // not opened here; onActivityStarted opens it when the app returns.
                    if(getAppProcessStatus(mContext) == ActivityStatus.FOREGROUND)
                        openUSBDevice();
                }
            }
            else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                // USB機器を引き抜くとこのイベントが呼ばれるので
                // 接続を終了する。
                if(!isUsedActivityLifecycleCallbacks)
                    closeUSBDevice();
                else {
                    // In lifecycle mode, a detach that happens in the background does not call
                    // closeUSBDevice; by then onActivityStopped has usually closed the port
                    // already.
                    if(getAppProcessStatus(mContext) == ActivityStatus.FOREGROUND)
                        closeUSBDevice();
                }
            }
        }
    };

    /**
     * 読取機本体の電源のON/OFFを設定します。
     * @param power 読取機本体の電源のON/OFF
     */
    public void setPower(boolean power) {
        SDKLog.getInstance().Log(TAG, LogLevel.Information, "DeviceManager setPower: power=" + power);
        // For an M30S device no power command is sent. Turning power off stops RFID decoding, and
        // after 300 ms on a new thread the requested state is reported as complete. isPowerOn is
        // not changed on this path.
        if (USBManager.getInstance().isM30SDevice()) {
            if (!power)
                RFIDManager.getInstance().stopDecode();

            new Thread(() -> {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {}

                callback.onCompletedPreparation(power);
            }).start();

            return;
        }

        // Other devices get a POWER command with one payload byte, 0xFF for on and 0x00 for off;
        // the reader's 0x01 response then updates isPowerOn and fires onCompletedPreparation.
        PacketModel packetModel = DeviceCommandFactory.getInstance().create(DeviceCommandType.POWER);

        packetModel.addPayloadData(power ? (byte)0xFF : (byte) 0x00);
        sendPacket(packetModel);
    }

    public void setPowerWithOption(boolean power, boolean beep, boolean vib, boolean led, boolean aimer, boolean PowerOnBeep) {
        SDKLog.getInstance().Log(TAG, LogLevel.Information, "DeviceManager setPowerWithOption: power=" + power + " beep=" + beep + " vib=" + vib + "led=" + led + " aimer=" + aimer + " PowerOnBeep=" + PowerOnBeep);
        // The M30S path is the same as in setPower, and all option flags are ignored on it.
        if (USBManager.getInstance().isM30SDevice()) {
            if (!power)
                RFIDManager.getInstance().stopDecode();

            new Thread(() -> {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {}

                callback.onCompletedPreparation(power);
            }).start();

            return;
        }

        // The payload is seven bytes: power, beep, vibration, LED, aimer and power-on beep, each
        // as 0xFF or 0x00, followed by a fixed 0x00. For example, power on with beep only gives FF
        // FF 00 00 00 00 00.
        PacketModel packetModel = DeviceCommandFactory.getInstance().create(DeviceCommandType.POWER);

        packetModel.addPayloadData(power ? (byte)0xFF : (byte) 0x00);
        packetModel.addPayloadData(beep ? (byte)0xFF : (byte) 0x00);
        packetModel.addPayloadData(vib ? (byte)0xFF : (byte) 0x00);
        packetModel.addPayloadData(led ? (byte)0xFF : (byte) 0x00);
        packetModel.addPayloadData(aimer ? (byte)0xFF : (byte) 0x00);
        packetModel.addPayloadData(PowerOnBeep ? (byte)0xFF : (byte) 0x00);
        packetModel.addPayloadData((byte) 0x00);
        sendPacket(packetModel);
    }

    public void setReaderSettings(boolean beep, boolean vib, boolean led, boolean aimer) {
        SDKLog.getInstance().Log(TAG, LogLevel.Information, "DeviceManager setReaderSettings: beep=" + beep + " vib=" + vib + "led=" + led + " aimer=" + aimer);
        // For an M30S device only the beep flag has any effect: the frame payload is 0x32 when
        // beep is true and 0x30 when it is false, and vib, led and aimer are ignored.
        if (USBManager.getInstance().isM30SDevice()) {
            byte[] packet = DeviceCommandFactory.getInstance().sendPacket(AsDeviceConst.CMD_SET_PARAMETER, AsDeviceConst.PARAM_BUZZER, (beep ? new byte[]{0x32} : new byte[]{0x30}));
            boolean result = USBManager.getInstance().sendData(packet);
            if (!result) {
                SDKLog.getInstance().Log(TAG, LogLevel.Error, "RFIDManager " + ERROR_MSG_FAILED_TO_SEND_PACKET);
                callback.onDeviceManagerError(ERROR_MSG_FAILED_TO_SEND_PACKET);
            }

            return;
        }

        // Other devices get four flag bytes in the order beep, vibration, LED, aimer; the reader
        // acknowledges with command 0xAB, which becomes onSetReaderSettingSuccess.
        PacketModel packetModel = DeviceCommandFactory.getInstance().create(DeviceCommandType.READER_SETTING);

        packetModel.addPayloadData(beep ? (byte)0xFF : (byte) 0x00);
        packetModel.addPayloadData(vib ? (byte)0xFF : (byte) 0x00);
        packetModel.addPayloadData(led ? (byte)0xFF : (byte) 0x00);
        packetModel.addPayloadData(aimer ? (byte)0xFF : (byte) 0x00);
        sendPacket(packetModel);
    }

    /**
     * 読取機本体の電池残量を取得します。
     */
    public void getBattery() {
        SDKLog.getInstance().Log(TAG, LogLevel.Information, "DeviceManager getBattery");
        if (USBManager.getInstance().isM30SDevice()) {
            // For an M30S device the reader is not queried; the fixed values 200 and 1 are
            // reported at once, on the caller's thread.
            callback.onBatteryStateReceived(200, 1);
            return;
        }

        PacketModel packetModel = DeviceCommandFactory.getInstance().create(DeviceCommandType.BATTERY);

        // The 0xDD payload byte matches the command that the battery response carries, which
        // onReceivedData turns into a percentage.
        packetModel.addPayloadData((byte)0xDD);
        sendPacket(packetModel);
    }

    public void getReaderInfo(@IntRange(from = 0, to = 255) int type) {
        SDKLog.getInstance().Log(TAG, LogLevel.Information, "DeviceManager getReaderInfo");
        // Values outside one byte are dropped silently, with no callback, because the type is sent
        // as a single payload byte.
        if (type < 0 || type > 255)
            return;

        if (USBManager.getInstance().isM30SDevice()) {
            // For an M30S device the type chooses a set of query frames: 0xB1 and 0xB2 send three,
            // 0x01 sends one, 0xB0 sends two, and any other type sends nothing. A failed frame is
            // reported, and the remaining frames are still sent.
            if (type == AsDeviceConst.INFO_TYPE_READER_ABOUT || type == 0xB2) {
                byte[] packet = DeviceCommandFactory.getInstance().sendPacket(AsDeviceConst.CMD_GET_PARAMETER, AsDeviceConst.PARAM_FIRMWARE_VERSION, null);
                boolean result = USBManager.getInstance().sendData(packet);
                if (!result) {
                    SDKLog.getInstance().Log(TAG, LogLevel.Error, "RFIDManager " + ERROR_MSG_FAILED_TO_SEND_PACKET);
                    callback.onDeviceManagerError(ERROR_MSG_FAILED_TO_SEND_PACKET);
                }

                packet = DeviceCommandFactory.getInstance().sendPacket(AsDeviceConst.CMD_GET_PARAMETER, AsDeviceConst.PARAM_HARDWARE_VERSION, null);
                result = USBManager.getInstance().sendData(packet);
                if (!result) {
                    SDKLog.getInstance().Log(TAG, LogLevel.Error, "RFIDManager " + ERROR_MSG_FAILED_TO_SEND_PACKET);
                    callback.onDeviceManagerError(ERROR_MSG_FAILED_TO_SEND_PACKET);
                }

                packet = DeviceCommandFactory.getInstance().sendPacket(AsDeviceConst.CMD_GET_PARAMETER, AsDeviceConst.PARAM_REGION, null);
                result = USBManager.getInstance().sendData(packet);
                if (!result) {
                    SDKLog.getInstance().Log(TAG, LogLevel.Error, "RFIDManager " + ERROR_MSG_FAILED_TO_SEND_PACKET);
                    callback.onDeviceManagerError(ERROR_MSG_FAILED_TO_SEND_PACKET);
                }
            } else if (type == AsDeviceConst.INFO_TYPE_RFID) {
                // Single query frame for type 0x01.
                byte[] packet = DeviceCommandFactory.getInstance().sendPacket(AsDeviceConst.CMD_GET_PARAMETER, AsDeviceConst.PARAM_RFID_VERSION, null);
                boolean result = USBManager.getInstance().sendData(packet);
                if (!result) {
                    SDKLog.getInstance().Log(TAG, LogLevel.Error, "RFIDManager " + ERROR_MSG_FAILED_TO_SEND_PACKET);
                    callback.onDeviceManagerError(ERROR_MSG_FAILED_TO_SEND_PACKET);
                }
            } else if (type == AsDeviceConst.INFO_TYPE_READER) {
                // Type 0xB0 sends two query frames in this order.
                byte[] packet = DeviceCommandFactory.getInstance().sendPacket(AsDeviceConst.CMD_GET_PARAMETER, AsDeviceConst.PARAM_POWER_GAIN_RANGE, null);
                boolean result = USBManager.getInstance().sendData(packet);
                if (!result) {
                    SDKLog.getInstance().Log(TAG, LogLevel.Error, "RFIDManager " + ERROR_MSG_FAILED_TO_SEND_PACKET);
                    callback.onDeviceManagerError(ERROR_MSG_FAILED_TO_SEND_PACKET);
                }

                packet = DeviceCommandFactory.getInstance().sendPacket(AsDeviceConst.CMD_GET_PARAMETER, AsDeviceConst.PARAM_POWER_GAIN, null);
                result = USBManager.getInstance().sendData(packet);
                if (!result) {
                    SDKLog.getInstance().Log(TAG, LogLevel.Error, "RFIDManager " + ERROR_MSG_FAILED_TO_SEND_PACKET);
                    callback.onDeviceManagerError(ERROR_MSG_FAILED_TO_SEND_PACKET);
                }
            }

            return;
        }

        PacketModel packetModel = DeviceCommandFactory.getInstance().create(DeviceCommandType.READER_INFO);

        // The type byte is passed through unchanged; the response returns as command 0x03, and
        // onReceivedData branches on its first payload byte (0xB0, 0xB1, 0xB2 or 0xC0).
        packetModel.addPayloadData((byte)type);
        sendPacket(packetModel);
    }

    public void getSerialNumber() {
        SDKLog.getInstance().Log(TAG, LogLevel.Information, "DeviceManager getSerialNumber");
        // Only M30S devices are queried; for any other device this method sends nothing and no
        // callback fires.
        if (USBManager.getInstance().isM30SDevice()) {
            byte[] packet = DeviceCommandFactory.getInstance().sendPacket(AsDeviceConst.CMD_GET_PARAMETER, AsDeviceConst.PARAM_SERIAL_NUMBER, null);
            boolean result = USBManager.getInstance().sendData(packet);
            if (!result) {
                SDKLog.getInstance().Log(TAG, LogLevel.Error, "RFIDManager " + ERROR_MSG_FAILED_TO_SEND_PACKET);
                callback.onDeviceManagerError(ERROR_MSG_FAILED_TO_SEND_PACKET);
            }

            return;
        }
    }

    private void sendHeartbeatPacket() {
        SDKLog.getInstance().Log(TAG, LogLevel.Information, "sendHeartbeatPacket");
        byte[] data = new byte[1];
        data[0] = 0x00;

        // The frame carries a one-byte zero payload, and the send result is ignored, so a failed
        // heartbeat is neither logged nor reported.
        byte[] sendPacketData = DeviceCommandFactory.getInstance().sendPacket(AsDeviceConst.CMD_SET_PARAMETER, (byte)0xA3, data);
        USBManager.getInstance().sendData(sendPacketData);
    }

    public void setTriggerDefaultMode(boolean isDefaultTrigger) {
        SDKLog.getInstance().Log(TAG, LogLevel.Information, "RFIDManager setTriggerDefaultMode");

        // The stored flag is read each time a trigger event arrives, so a change takes effect on
        // the next trigger press without reconnecting.
        SharedPreferencesHelper.getInstance().setDefaultTrigger(isDefaultTrigger);
    }

    public boolean getTriggerDefaultMode() {
        SDKLog.getInstance().Log(TAG, LogLevel.Information, "RFIDManager getTriggerDefaultMode");

        return SharedPreferencesHelper.getInstance().getDefaultTrigger();
    }

    /**
     * 読取機本体からのレスポンスを解析し各Serviceに転送します。
     * @param packetModel 受信したパケットのModel
     */
    @Override
    public void onReceivedData(PacketModel packetModel) {
        SDKLog.getInstance().Log(TAG, LogLevel.Information, "onReceivedData");

        // The payload is copied to unsigned ints so that comparisons such as arr[0] == 0xFF work;
        // a stored byte of -1 becomes 255.
        ArrayList<Byte> payload = packetModel.getPayload();

        int arr[] = new int[payload.size()];
        for (int i = 0; i < payload.size(); i++) {
            arr[i] = payload.get(i) & 0xFF;
        }

                // Commands with no matching case are dropped without a callback.
                switch (packetModel.getCommand()) {
                    // error response.
                    case AsDeviceConst.COMMAND_FAIL: {
                        // For an error response the error code is the third payload byte, and a
                        // payload shorter than three bytes throws here.
                        String errMsg = ErrorMessage.errorMsgType(arr[2]);
                        callback.onDeviceManagerError(errMsg);
                        break;
                    }
                    case AsDeviceConst.RCP_BATTERY_RES:
                        if (callback != null) {
                            // The battery payload gives a raw level followed by its lower and
                            // upper bounds, and an optional fourth byte gives the charging state.
                            int soc = arr[0];
                            int adcMin = arr[1];
                            int adcMax = arr[2];

                            // When the fourth byte is absent, 0x10 is reported as the charging
                            // state.
                            int isCharging = 0x10;
                            if (arr.length > 3) {
                                isCharging = arr[3] & 0xFF;
                            }

                            // Equal bounds are widened by one to avoid division by zero: with min
                            // = max = 100 and a level of 101, the result is (1*100)/1 = 100.
                            if (adcMin == adcMax)
                                adcMax = adcMax + 1;

                            // Integer scaling into 0..100: a level of 150 with bounds 100 and 200
                            // gives (50*100)/100 = 50, and a level below the lower bound is
                            // clamped to 0.
                            int remainingPercent = ((soc - adcMin) * (100)) / (adcMax - adcMin);
                            if (remainingPercent > 100) {
                                remainingPercent = 100;
                            } else if (remainingPercent < 0) {
                                remainingPercent = 0;
                            }

                            callback.onBatteryStateReceived(remainingPercent, isCharging);
                        }
                        break;
                    case AsDeviceConst.CMD_GET_TRIGGER_EVENT:
                        // Trigger events are ignored until a power-on response has set isPowerOn.
                        if (isPowerOn) {
                            // In default-trigger mode the SDK itself starts and stops inventory
                            // using the stored tag count, time limit, cycle and RSSI choice, and
                            // the app receives only a status string.
                            if (SharedPreferencesHelper.getInstance().getDefaultTrigger()) {
                                // デフォルト設定
                                int maxTags = SharedPreferencesHelper.getInstance().getMaxTag();
                                int maxTime = SharedPreferencesHelper.getInstance().getMaxTime();
                                int repeatCycle = SharedPreferencesHelper.getInstance().getRepeatCycle();

                                boolean withRssi = SharedPreferencesHelper.getInstance().getRssi();

                                String rfidStatus = "";
                                // 0xFF means the trigger was pressed and 0x00 means it was
                                // released; any other value sends an empty status string and
                                // starts or stops nothing.
                                if (arr[0] == 0xFF) {
                                    rfidStatus = "RFID startScan";

                                    if (withRssi) {
                                        AsReaderSDK.getInstance().getRFIDManager().startInventoryRSSI(maxTags, maxTime, repeatCycle);
                                    } else {
                                        AsReaderSDK.getInstance().getRFIDManager().startInventory(maxTags, maxTime, repeatCycle);
                                    }
                                } else if (arr[0] == 0) {
                                    rfidStatus = "RFID stopScan";
                                    AsReaderSDK.getInstance().getRFIDManager().stopDecode();
                                }

                                callback.onAsReaderTriggerKeyEventStatus(rfidStatus);

                                // This break leaves the switch, so in default mode the
                                // pushedTriggerButton and releasedTriggerButton callbacks never
                                // fire.
                                break;
                            }

                            // Outside default mode the app receives the raw press and release
                            // events and decides what to do.
                            if (arr[0] == 0xFF) {
                                callback.pushedTriggerButton();
                            } else if (arr[0] == 0) {
                                callback.releasedTriggerButton();
                            }
                        } else {
                            Log.i("Power On/OFF", "Power OFF Trigger event RETURN, isPowerOn:" + isPowerOn);
                        }
                        break;
                    case AsDeviceConst.CMD_CONTROL_MODULE_POWER:
                        // Only 0xFF and 0x00 change the flag; any other value keeps the previous
                        // state but is still reported below.
                        if (arr[0] == 0xFF) {
                            isPowerOn = true;
                            Log.i("Power On/OFF", "Power on");
                        }
                        else if (arr[0] == 0x00) {
                            isPowerOn = false;
                            Log.i("Power On/OFF", "Power off");
                        }

                        callback.onCompletedPreparation(isPowerOn);
                        break;
                    case AsDeviceConst.CMD_GET_READER_INFO:
                        // Each payload byte is mapped to one char, so the fallback version string
                        // holds the raw bytes, including the leading type byte.
                        char[] versionChars = new char[arr.length];
                        for (int i = 0; i < arr.length; i++)
                        {
                            versionChars[i] = (char)(arr[i]);
                        }
                        String version = new String(versionChars, 0, versionChars.length);

                        // The first payload byte echoes the requested info type and selects how
                        // the rest is decoded.
                        if (arr.length > 19 && (arr[0] & 0xFF) == AsDeviceConst.INFO_TYPE_READER) {
                            String str = Convert.toStringHEX(arr);
                            // Two-byte values are big-endian: bytes 0x01 and 0xF4 give 1*256 + 244
                            // = 500.
                            int on_time = arr[3] * 256 + arr[4];
                            int off_time = arr[5] * 256 + arr[6];
                            // These fields are read from four-character and two-character slices
                            // of the hex text that Convert.toStringHEX builds from the payload.
                            int sense_time = Integer.parseInt(str.substring(14, 18), 16);
                            int lbt_level = Integer.parseInt(str.substring(18, 22), 16);
                            int fh_enable = Integer.parseInt(str.substring(22, 24), 16);
                            int lbt_enable = Integer.parseInt(str.substring(24, 26), 16);
                            int cw_enable = Integer.parseInt(str.substring(26, 28), 16);
                            // The power values are again big-endian byte pairs, read from bytes 14
                            // through 19.
                            int tx_power = arr[14] * 256 + arr[15];
                            int tx_minpower = arr[16] * 256 + arr[17];
                            int tx_maxpower = arr[18] * 256 + arr[19];

                            callback.onReaderInfoReceived(
                                    on_time,
                                    off_time,
                                    sense_time,
                                    lbt_level,
                                    fh_enable,
                                    lbt_enable,
                                    cw_enable,
                                    tx_power,
                                    tx_minpower,
                                    tx_maxpower
                            );
                        }
                        else if (arr.length > 32 && (arr[0] & 0xFF) == AsDeviceConst.INFO_TYPE_READER_ABOUT) {
                            // Model, hardware and firmware are fixed ten-byte ASCII fields at
                            // offsets 3, 13 and 23, copied as they are, including any padding.
                            StringBuilder sbModel = new StringBuilder();
                            for (int i = 3; i < 13; i++) {
                                sbModel.append((char) arr[i]);
                            }

                            StringBuilder sbHW = new StringBuilder();
                            for (int i = 13; i < 23; i++) {
                                sbHW.append((char) arr[i]);
                            }

                            StringBuilder sbFW = new StringBuilder();
                            for (int i = 23; i < 33; i++) {
                                sbFW.append((char) arr[i]);
                            }

                            callback.onReaderAboutInfo(sbModel.toString(), sbHW.toString(), sbFW.toString(), (byte)arr[1]);
                        }
                        else if (arr.length > 30 && (arr[0] & 0xFF) == 0xB2) {
                            // This format carries comma-separated text; the whole payload is
                            // turned into chars and split on commas.
                            StringBuilder sb = new StringBuilder();
                            for (int i = 0; i < arr.length; i++) {
                                sb.append((char) (arr[i]));
                            }

                            String[] splitData = sb.toString().split(",");
                            // substring(1) removes only the leading type character from the first
                            // field, and the second and third fields are passed as they are.
                            callback.onReaderAboutInfo(splitData[0].substring(1), splitData[1], splitData[2], (byte)arr[1]);
                        }
                        else if ((arr[0] & 0xFF) == AsDeviceConst.INFO_TYPE_SERIAL_NUMBER) {
                            // The type character is removed and every non-alphanumeric char is
                            // stripped: a payload reading C0, 'A', 'B', '-', '1', '2', 0x00 gives
                            // "AB12".
                            callback.onReceivedSerialNumber(version.substring(1).replaceAll( "[^A-Za-z0-9]", "" ));
                        }
                        else {
                            // A 0x03 response whose first byte matches none of the types above is
                            // passed on whole as the module version string.
                            callback.onReceivedRFIDModuleVersion(version);
                        }

                        break;
                    case AsDeviceConst.RCP_CMD_SET_BEEPVIBILLUM:
                        // Acknowledgement for setReaderSettings on non-M30S devices.
                        callback.onSetReaderSettingSuccess();
                        break;
                    default:
                        break;
                }
    }

    public boolean isM30SDevice() {
        // Delegates to USBManager, which decides which command path every method here uses.
        return USBManager.getInstance().isM30SDevice();
    }

    private boolean isAppInBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();

        // When the process list is unavailable the app is treated as being in the background,
        // which keeps the heartbeat thread from starting.
        if (runningProcesses == null) {
            return true;
        }

        String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
            // Unlike isForeground, this method matches on the app's own package name, so another
            // app in the foreground does not count.
            if (packageName.equals(processInfo.processName) && processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return false; // アプリがバックグラウンドにない
            }
        }

        return true; // アプリがバックグラウンドにある
    }

    private boolean checkM30SCanUsed() {
        // Both conditions must hold: an M30S device and this app in the foreground.
        if (isM30SDevice()) {
            if (!isAppInBackground(mContext)) {
                return true;
            }
        }

        return false;
    }

    /**
     * 送信失敗時のエラーメッセージです。
     */
    private final String ERROR_MSG_FAILED_TO_SEND_PACKET = "Failed to send packet.";
    /**
     * Vendor IDです。
     */
    private final String VID = "10c4";
    /**
     * These public strings hold the same values that usbReceiver parses into its own local ints;
     * editing them does not change which devices the receiver accepts.
     */
    public final String VIDM30S = "339c";
    public final String PRODUCTIDM30S = "2722";
    /**
     * Intent へ割り当てる任意のアクション文字列です。
     */
    private static final String ACTION_USB_PERMISSION = "com.asreader.sdevice.action.USB_PERMISSION";
}
