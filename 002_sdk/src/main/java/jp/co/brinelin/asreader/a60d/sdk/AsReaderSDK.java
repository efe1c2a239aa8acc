/*
 * Single public entry point of the SDK, kept as a lazily created singleton, whose methods each
 * write an Information-level "API: ..." log line through SDKLog and then forward to another
 * singleton. initialize must come first. It stores the application Context, initializes SDKLog
 * with it and logs the SDK version. It then initializes CommunicationManager with the chosen
 * ConnectionType, followed by DeviceManager and ASKManager. The logging methods wrap SDKLog, while
 * the BLE permission, open, close and scan methods wrap CommunicationManager, which was set up for
 * the connection type given to initialize.
 */
package jp.co.brinelin.asreader.a60d.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import androidx.annotation.NonNull;

import jp.co.brinelin.asreader.a60d.sdk.device.connection.ConnectionType;
import jp.co.brinelin.asreader.a60d.sdk.device.connection.PermissionState;
import jp.co.brinelin.asreader.a60d.sdk.event.BLEScanCallback;
import jp.co.brinelin.asreader.a60d.sdk.protocol.CommunicationManager;
import jp.co.brinelin.asreader.a60d.sdk.util.SDKLog;

/**
 * AsReaderSDK DLL。
 *
 */
public class AsReaderSDK {
    /**
     * Local Tag TAG = AsReaderSDK.class.getSimpleName。
     */
    private static final String TAG = AsReaderSDK.class.getSimpleName();
    /**
     * SDKのバージョン。
     */
    private static final String JVMA_SDK_VERSION = "2.3.2";
    /**
     * 自インスタンス。
     */
    @SuppressLint("StaticFieldLeak")
    private static AsReaderSDK instance;

    /**
     * Contextインターフェース。
     */
    private Context sdkContext;

    /**
     * private constructor。
     */
    private AsReaderSDK() {
    }

    /**
     * インスタンスの取得
     *
     * @return instance AsReaderSDK
     */
    public static AsReaderSDK getInstance() {
        // Created on the first call and returned unchanged on every later one, so all callers
        // share the same stored Context and setup.
        if (instance == null) {
            instance = new AsReaderSDK();
        }
        return instance;
    }

    /**
     * initialize。
     * <p>
     * USB接続
     * </p>
     *
     * @param sdkContext アプリケーションのContext
     */
    public void initialize(@NonNull Context sdkContext) {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: initialize");
        // The one-argument form always selects USB, so BLE needs the two-argument form. Because
        // that form logs its own API line, this path logs "API: initialize" twice.
        this.initialize(sdkContext, ConnectionType.USB);
    }


    /**
     * initialize。
     * <p>
     * 各Manager内のinitializeを呼び出し。
     * sdkContextを保持する。
     * </p>
     *
     * @param sdkContext アプリケーションのContext
     * @param type       ライブラリーの接続方式（USB or BLE）
     */
    public void initialize(@NonNull Context sdkContext, ConnectionType type) {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: initialize");
        // The Context is held by the static singleton for the life of the process, which is why
        // the StaticFieldLeak warning on instance is suppressed.
        this.sdkContext = sdkContext;
        // SDKLog receives the Context before the version line is written and before any manager is
        // initialized, so every later step logs through a logger that already has its Context.
        SDKLog.getInstance().initialize(this.sdkContext);
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "SDK Version:" + JVMA_SDK_VERSION);
        // The connection type reaches only CommunicationManager. The device and ASK managers get
        // just the Context, and they are initialized after the communication layer.
        CommunicationManager.getInstance().initialize(this.sdkContext, type);
        // Going through the getters means each of them also logs its own API line during
        // initialization.
        getDeviceManager().initialize(this.sdkContext);
        getASKManager().initialize(this.sdkContext);
    }

    /**
     * Change SDK Log Type.
     *
     * @param logType SDKログ種別
     */
    public void changeSDKLogType(SDKLog.LogType logType) {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: changeSDKLogType");
        SDKLog.getInstance().changeSDKLogType(logType);
    }

    /**
     * Get DeviceManager。
     *
     * @return DeviceManager インスタンス
     */
    public DeviceManager getDeviceManager() {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: getDeviceManager");
        return DeviceManager.getInstance();
    }

    /**
     * Get ASKManager。
     *
     * @return ASKManager インスタンス
     */
    public ASKManager getASKManager() {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: getASKManager");
        return ASKManager.getInstance();
    }

    /**
     * ライブラリー内部LOGカテゴリLevelを変更します。
     *
     * @param sdkLogLevel LOGカテゴリレベル
     */
    public void setLogLevel(SDKLog.LogLevel sdkLogLevel) {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: setLogLevel");
        // The API line is logged before the new level is applied.
        SDKLog.getInstance().setLogLevel(sdkLogLevel);
    }

    /**
     * ライブラリ内部LOGCatカテゴリを取得します。
     *
     * @return LOGカテゴリレベル
     */
    public SDKLog.LogLevel getLogLevel() {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: getLogLevel");
        return SDKLog.getInstance().getLogLevel();
    }

    /**
     * 外部からライブラリ内部LOGCatのON/OFFを切り替えます。
     *
     * @param enable true:ログ出力する false:ログ出力しない
     */
    public void setLog(boolean enable) {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: setLog");
        SDKLog.getInstance().setLogEnable(enable);
    }

    /**
     * 全ファイルログをDeleteします。
     */
    public void removeSDKLog() {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: removeSDKLog");
        SDKLog.getInstance().removeAllLog();
    }

    /**
     * ライブラリ内部LOGCatファイルのログが出力を開始にします。
     */
    public void openLog() {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: openLog");
        SDKLog.getInstance().open();
    }

    /**
     * ライブラリ内部LOGCatファイルのログが出力を停止します。
     */
    public void closeLog() {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: closeLog");
        SDKLog.getInstance().close();
    }


    /**
     * ライブラリのバージョンを取得します。
     *
     * @return ライブラリバージョン
     */
    public String getVersion() {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: getVersion:" +
                JVMA_SDK_VERSION);
        // Returns the same constant that initialize writes to the log after "SDK Version:".
        return JVMA_SDK_VERSION;
    }

    /**
     * 権限確認
     *
     * @param activity Activity
     * @return Bluetoothの通信権限
     */
    public PermissionState checkBlePermission(Activity activity) {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: checkBlePermission");
        // The state comes from CommunicationManager. PermissionState lists the possible results,
        // such as ALL_PERMISSION_CLEAR or BLUETOOTH_PERMISSION_REQUIRED.
        return CommunicationManager.getInstance().checkBlePermission(activity);
    }

    /**
     * open ble communication.
     *
     * @param bluetoothDevice ブルートゥースデバイス
     * @return 通信接続結果
     */
    public boolean open(BluetoothDevice bluetoothDevice) {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: open");
        // Returns CommunicationManager's result unchanged; true means the connection to the given
        // device was opened.
        return CommunicationManager.getInstance().open(bluetoothDevice);
    }

    /**
     * close ble communication。
     */
    public void closeBle() {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: closeBle");
        // Despite the BLE name, it calls the general CommunicationManager.close().
        CommunicationManager.getInstance().close();
    }

    /**
     * set Callback for scanning device。
     *
     * @param bleScanCallback コールバック
     */
    public void setBLEScanCallback(BLEScanCallback bleScanCallback) {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: setBLEScanCallback");
        // Hands the receiver to CommunicationManager; scanning itself is started separately with
        // startBLEScanDevice.
        CommunicationManager.getInstance().setBLEScanCallback(bleScanCallback);
    }

    /**
     * start BLE device scan.
     */
    public void startBLEScanDevice() {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: startBLEScanDevice");
        CommunicationManager.getInstance().startBLEScanDevice();
    }

    /**
     * stop BLE device scan.
     */
    public void stopBLEScanDevice() {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: stopBLEScanDevice");
        CommunicationManager.getInstance().stopBLEScanDevice();
    }
}
