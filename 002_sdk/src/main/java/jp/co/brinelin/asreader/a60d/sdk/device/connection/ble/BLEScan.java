/*
 * Runs time-limited BLE scans through the compat scanner and passes matching readers to a
 * BLEScanCallback. startScan scans with no filters in low-latency mode and posts a stop that fires
 * after SCAN_PERIOD. Each result is checked on its own thread for the BLUETOOTH_CONNECT
 * permission (Android 12 on), a usable name and the reader name substring before it is
 * reported. Scan failures are mapped to readable messages for the same callback. The context,
 * adapter and callback are held in the single shared instance.
 */
package jp.co.brinelin.asreader.a60d.sdk.device.connection.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;

import jp.co.brinelin.asreader.a60d.sdk.device.connection.PermissionCheck;
import jp.co.brinelin.asreader.a60d.sdk.event.BLEScanCallback;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

/**
 * BLEスキャンクラス
 */
public class BLEScan {

    private static BLEScan instance;
    private Context context;
    private BLEScanCallback bleCallback;

    private BluetoothAdapter bluetoothAdapter;

    //デバイスを取得する時間
    private final long SCAN_PERIOD = 3000;
    /**
     * Created on the thread that first calls startScan, so that thread needs a Looper, and the
     * timed stop runs there.
     */
    private Handler scanHandler;

    //インスタンス作成
    public static BLEScan getInstance(Context context) {
        // The adapter and context are captured only on first creation, so later context arguments
        // are ignored.
        if(instance == null){
            instance = new BLEScan();

          //Bluetoothアダプタ
            BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            instance.bluetoothAdapter = bluetoothManager.getAdapter();
            instance.context = context;
        }
        return instance;
    }

    private BLEScan() {
    }

    //コールバックを設定
    public void setBLEScanCallback(BLEScanCallback bleManagerCallback) {
        // Results and errors go only to the most recently set callback.
        this.bleCallback = bleManagerCallback;
    }

    /**
     * デバイススキャン開始
     */
    public void startScan() {
        startScanDevice();
    }


    /**
     * デバイススキャン終了
     */
    public void stopScan() {
        stopScanDevice();
    }


    private void startScanDevice() {
        // Hardware batching is turned off so results arrive one by one instead of in delayed
        // batches.
        ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setUseHardwareBatchingIfSupported(false).build();

        //  スキャン開始
        BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();

        try {
            //  スキャンを開始
            scanner.startScan(null, scanSettings, scanCallback);
        } catch (Exception ex) {
            // A failure to start is only printed, and the timed stop is still scheduled.
            ex.printStackTrace();
        }

        //スキャンの時間制御
        if (scanHandler == null) {
            scanHandler = new Handler();
        }
        // Clearing pending stops before posting gives a restarted scan the full 3000 ms instead of
        // ending at the earlier deadline.
        scanHandler.removeCallbacksAndMessages(null);
        scanHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //  スキャン終了
                stopScanDevice();
            }
        }, SCAN_PERIOD);
    }

    /**
     * デバイススキャン終了
     */
    private void stopScanDevice() {
        // Nothing is stopped while the adapter is off or missing, and the pending timed stop is
        // then left in place.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            //  スキャン終了
            BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
            scanner.stopScan(scanCallback);

            //  スキャンの時間制御解除
            if (scanHandler != null) {
                scanHandler.removeCallbacksAndMessages(null);
            }
        }
    }

    /**
     * BLEスキャンのコールバック定義
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, @NonNull ScanResult result) {

            // Each result is handled on a new thread, so onBLEScanResult is called off the
            // scanner's callback thread and results may arrive out of order.
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    String deviceName = "";
                    //  接続権限がなければ何もしない
                    if (!PermissionCheck.isBluetoothConnectPermissionGranted(context)) {
                        return;
                    }
                    // The system device name is preferred, then the advertised name; a device with
                    // neither, or with no scan record, is ignored.
                    if(result.getDevice().getName() != null) {
                        deviceName = result.getDevice().getName();
                    } else if(result.getScanRecord() != null && result.getScanRecord().getDeviceName() != null) {
                        deviceName = result.getScanRecord().getDeviceName();
                    } else {
                        return;
                    }

                    //  コールバックが設定されている場合は送信
                    if (bleCallback != null &&
                              deviceName.contains("ASR-M60D")) {
                        // Only names containing the reader substring are reported, with the
                        // device's address.
                        bleCallback.onBLEScanResult(result.getDevice(), deviceName, result.getDevice().getAddress());
                    }
                }
            });
            thread.start();


        }

        @Override
        public void onScanFailed(int errorCode) {
            // Without a callback, failures go unreported.
            if (bleCallback != null) {
                //  スキャンエラー
                switch (errorCode) {
                    case ScanCallback.SCAN_FAILED_ALREADY_STARTED:
                        //  重複起動
                        bleCallback.onBLEScanError("Scan failed : device already started");
                        break;
                    case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                        //  アプリケーション登録に失敗
                        bleCallback.onBLEScanError("Scan failed : application registration failed");
                        break;
                    case ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED:
                        //  フィーチャーが未サポート
                        bleCallback.onBLEScanError("Scan failed : feature unsupported");
                        break;
                    case ScanCallback.SCAN_FAILED_INTERNAL_ERROR:
                        //  内部エラー
                        bleCallback.onBLEScanError("Scan failed : internal error");
                        break;
                    case ScanCallback.SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES:
                        //  ハードウェアのリソースが足りない
                        bleCallback.onBLEScanError("Scan failed : out of hardware resources");
                        break;
                    case ScanCallback.SCAN_FAILED_SCANNING_TOO_FREQUENTLY:
                        //  スキャン頻度過多
                        bleCallback.onBLEScanError("Scan failed : scanning too frequently");
                        break;
                    // Codes not listed above report a generic message.
                    default:
                        //  不明
                        bleCallback.onBLEScanError("scan failed : error undefined");
                        break;
                }
            }
        }
    };

}
