/*
 * Maintains one Bluetooth Low Energy link to a reader through the BleManager base class. open
 * queues a connection, the inner GATT callback checks that the service has a writable TX and a
 * notifying RX characteristic and then enables RX notifications, and the connection observer
 * reports readiness or loss through ConnectionManagerCallBack. Outgoing bytes go out on TX in
 * chunks of at most 150 bytes. Incoming notifications are logged as hex and forwarded to the same
 * callback. The two characteristic fields are shared state, and sending works only while they are
 * set.
 */
package jp.co.brinelin.asreader.a60d.sdk.device.connection.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import androidx.annotation.NonNull;

import java.util.UUID;

import jp.co.brinelin.asreader.a60d.sdk.device.event.ConnectionManagerCallBack;
import jp.co.brinelin.asreader.a60d.sdk.util.SDKLog;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.callback.DataReceivedCallback;
import no.nordicsemi.android.ble.callback.DataSentCallback;
import no.nordicsemi.android.ble.data.Data;
import no.nordicsemi.android.ble.observer.ConnectionObserver;

public class BLEConnect extends BleManager {

    private final String TAG = BLEConnect.class.getSimpleName();

    private static BLEConnect instance;

    /**
     * Receives connection state changes and incoming data; while null, those events are only
     * logged.
     */
    private ConnectionManagerCallBack callback;

    //BLEデバイスのサービス、キャラクタリスティック情報
    private final UUID SERVICE_UUID = UUID.fromString("BA821000-3B5B-4654-85FE-E998B123ADEA");
    private final UUID TX_CHAR_UUID = UUID.fromString("BA821001-3B5B-4654-85FE-E998B123ADEA");
    private final UUID RX_CHAR_UUID = UUID.fromString("BA821002-3B5B-4654-85FE-E998B123ADEA");
    /**
     * Set in isRequiredServiceSupported and nulled in onDeviceDisconnected, so sendData only
     * writes between service discovery and the next disconnect.
     */
    private BluetoothGattCharacteristic tx_Characteristic;
    private BluetoothGattCharacteristic rx_Characteristic;

    /**
     * Creates the shared instance on the first call; later calls return it and ignore the context
     * argument.
     */
    public static BLEConnect getInstance(Context context) {

        if (instance == null) {
            instance = new BLEConnect(context);
        }

        return instance;
    }

    private BLEConnect(@NonNull Context context) {
        super(context);
        // Registering the observer here means state events from every later connect attempt reach
        // mConnectionObserver.
        this.setConnectionObserver(mConnectionObserver);
    }

    /*
       リーダクラスからのコールバックを設定
    */
    public void setCallback(ConnectionManagerCallBack callback) {
        this.callback = callback;
    }


    //接続
    public boolean isOpen() {
        return isConnected();
    }

    /**
     * Returns false for a null device. When not already connected, it first runs close and then
     * queues a connect with up to 3 retries 100 ms apart and autoConnect off.
     */
    public boolean open(BluetoothDevice bluetoothDevice) {
        //      デバイスがnullの場合
        if (bluetoothDevice == null) {
            return false;
        }
        //      未接続の場合
        if (!isConnected()) {
            //      BLE接続の開放
            close();
            //BLE接続
            connect(bluetoothDevice)
                    .retry(3, 100)
                    .useAutoConnect(false)
                    .enqueue();
        }

        // The connect request is only queued, so this reports the state at the moment of return; a
        // new link is announced later through onDeviceReady and the callback.
        return isConnected();
    }

    public void close() {
        //BLEの切断
        disableNotifications(this.rx_Characteristic).enqueue();
        // Both requests go into the BleManager queue, so notifications are turned off before the
        // disconnect runs.
        disconnect().enqueue();
    }


    /**
     * Returns false without writing when TX has not been discovered. Otherwise it hands the bytes
     * to sendDividedData and returns true once all chunks are queued, which is before onDataSent
     * confirms them.
     */
    public boolean sendData(byte[] data) {
        //  ログ出力
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            sb.append(String.format("%02X ", data[i]));
        }

        // The hex dump is logged before the checks below, so it appears even when nothing is sent;
        // for bytes 0x01 0xAB the log reads TX: 01 AB.
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "TX: " + sb.toString());

        //  送信
        if (tx_Characteristic == null) {
            return false;
        }
        if (dataSentCallback == null) {
            return false;
        }

        sendDividedData(data);
        return true;
    }

    /**
     * データ分割送信
     *
     * @param data 送信データ
     */
    private void sendDividedData(byte[] data) {
        //  分割送信
        int position = 0;
        // Example: 400 bytes go out as 150, 150 and 100, since at position 300 the test 300 + 150
        // >= 400 takes the last-chunk branch. Exactly 150 bytes go in one write, and an empty
        // array writes nothing.
        int packetSize = 150;
        byte[] sendData = new byte[packetSize];
        //  BLE書き込み
        while (position < data.length) {
            //  送信データ分割
            if ((position + packetSize) >= data.length) {
                //  最後のデータ
                sendData = new byte[data.length - position];
                System.arraycopy(data, position, sendData, 0, data.length - position);
                position = data.length;
            } else {
                //  最後ではない
                System.arraycopy(data, position, sendData, 0, packetSize);
                //  送信データ位置移動
                position += packetSize;
            }
            //  送信
            writeCharacteristic(tx_Characteristic, sendData).with(dataSentCallback).enqueue();

            //  パケット間の待機
            try {
                // The calling thread sleeps 50 ms after each chunk, so a 400-byte send blocks it
                // for about 150 ms; an interruption is swallowed and the loop continues.
                Thread.sleep(50);
            } catch (Exception e) {
            }
        }
    }


    @NonNull
    @Override
    protected BleManagerGattCallback getGattCallback() {
        return new NordicLibraryGattCallback();
    }


    private class NordicLibraryGattCallback extends BleManager.BleManagerGattCallback {

        /*接続できているサービスがが正しいかどうか判別*/
        @Override
        public boolean isRequiredServiceSupported(@NonNull BluetoothGatt gatt) {
            //      存在しているサービス一覧から目的のサービスを取得
            BluetoothGattService service = gatt.getService(SERVICE_UUID);

            // When the service is missing, the fields keep their current values and the checks
            // below decide the result.
            if (service != null) {
                //      サービスからキャラクタリスティックを取得
                tx_Characteristic = service.getCharacteristic(TX_CHAR_UUID);
                rx_Characteristic = service.getCharacteristic(RX_CHAR_UUID);
            }
            //      送信はWRITEのフラグがあるか確認する
            boolean txWriteProp = false;
            if (tx_Characteristic != null) {
                txWriteProp = (tx_Characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0;
            }
            //      受信はNOTIFYのフラグがあるか確認する
            boolean rxNotifyProp = false;
            if (rx_Characteristic != null) {
                rxNotifyProp = (rx_Characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
            }
            // The device is accepted only if TX can be written and RX can notify; returning false
            // rejects it, so initialize and onDeviceReady are not reached.
            return tx_Characteristic != null && rx_Characteristic != null && rxNotifyProp && txWriteProp;
        }

        /*サービスキャラクタリスティックを正しく取得できたら呼び出される*/
        @Override
        protected void initialize() {

            //Notificationを設定する
            setNotificationCallback(rx_Characteristic).with(dataReceivedCallback);
            //      現在の値も取得しておく
            readCharacteristic(rx_Characteristic).with(dataReceivedCallback);
            readCharacteristic(tx_Characteristic).with(dataReceivedCallback);
            //Notificationを有効化
            enableNotifications(rx_Characteristic).enqueue();
        }

        /*接続が切れたときとかに呼び出される*/
        @Override
        protected void onDeviceDisconnected() {
            // Clearing the characteristics makes sendData return false until a new connection
            // passes service discovery.
            tx_Characteristic = null;
            rx_Characteristic = null;
        }
    }

    /*接続状態のコールバック*/
    private final ConnectionObserver mConnectionObserver = new ConnectionObserver() {
        //接続中
        @Override
        public void onDeviceConnecting(@NonNull BluetoothDevice device) {
            SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "onDeviceConnecting");
        }

        //接続完了（サービスInitializeはまだ）
        @Override
        public void onDeviceConnected(@NonNull BluetoothDevice device) {
            SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "onDeviceConnected");
        }

        //接続失敗
        @Override
        public void onDeviceFailedToConnect(@NonNull BluetoothDevice device, int reason) {
            SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "onDeviceFailedToConnectreason : " + reason);
            // A failed attempt runs the same notification-off and disconnect sequence as close.
            BLEConnect.this.close();
        }

        //サービスとキャラクタリスティックOK
        @Override
        public void onDeviceReady(@NonNull BluetoothDevice device) {

            if (callback != null) {
                // Reached only after the service checks and initialize, so true tells the callback
                // that sending and receiving can start.
                callback.onReceivedBleConnection(true);
            }
            SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "onDeviceReady ");
        }

        //接続解除中
        @Override
        public void onDeviceDisconnecting(@NonNull BluetoothDevice device) {
            SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "onDeviceDisconnecting ");
        }

        //接続解除完了
        @Override
        public void onDeviceDisconnected(@NonNull BluetoothDevice device, int reason) {

            if (callback != null) {
                // Every completed disconnect, including one started by close, reports false to the
                // callback.
                callback.onReceivedBleConnection(false);
            }
            SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "onDeviceDisconnected reason : " + reason);
        }
    };

    private final DataReceivedCallback dataReceivedCallback = new DataReceivedCallback() {
        @Override
        public void onDataReceived(@NonNull BluetoothDevice device, @NonNull Data data) {
            byte[] value = data.getValue();
            SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, " onDataReceived : " + value.toString());
            // Empty payloads are dropped without reaching the callback.
            if (value.length > 0) {
                StringBuilder sb = new StringBuilder(value.length);
                for (byte byteChar : value) {
                    sb.append(String.format("%02X ", byteChar));
                }
                SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "RX: " + sb.toString());


                if (callback != null) {
                    callback.onReceivedData(value);
                }
            }

        }
    };

    private final DataSentCallback dataSentCallback = new DataSentCallback() {
        @Override
        public void onDataSent(@NonNull BluetoothDevice device, @NonNull Data data) {
            // Runs once for each completed chunk write from sendDividedData.
            SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, " onDataSent : " + data.toString());
        }
    };
}
