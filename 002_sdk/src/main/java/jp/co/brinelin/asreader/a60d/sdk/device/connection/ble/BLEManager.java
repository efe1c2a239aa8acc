/*
 * Forwards the ConnectionManager operations to the shared BLEConnect and BLEScan singletons, which
 * initialize fetches with the given context. Until initialize runs, every method returns false or
 * does nothing. Callbacks passed to the two setters before then are dropped, so initialize must
 * come first.
 */
package jp.co.brinelin.asreader.a60d.sdk.device.connection.ble;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import jp.co.brinelin.asreader.a60d.sdk.device.connection.ConnectionManager;
import jp.co.brinelin.asreader.a60d.sdk.device.connection.PermissionCheck;
import jp.co.brinelin.asreader.a60d.sdk.device.connection.PermissionState;
import jp.co.brinelin.asreader.a60d.sdk.device.event.ConnectionManagerCallBack;
import jp.co.brinelin.asreader.a60d.sdk.event.BLEScanCallback;

public class BLEManager implements ConnectionManager {

    private static BLEManager instance;

    //Bluetoothリーダクラス
    private BLEConnect bleConnectManager;

    //リーダースキャンクラス
    private BLEScan bleScanManager;

    private BLEManager() {
    }

    public static BLEManager getInstance() {

        if (instance == null) {
            instance = new BLEManager();
        }

        return instance;
    }

    @Override
    public void destroy() {
        // Tearing down only closes the link; the held instances are not released.
        close();
    }

    @Override
    public void initialize(Context context) {
        bleConnectManager = BLEConnect.getInstance(context);
        bleScanManager = BLEScan.getInstance(context);
    }

    /*
    リーダクラスからのコールバックを設定
    */
    @Override
    public void setConnectionManagerCallBack(ConnectionManagerCallBack callback) {

        if (bleConnectManager == null) {
            return;
        }

        // The callback then receives connection state and incoming data from BLEConnect.
        bleConnectManager.setCallback(callback);
    }

    @Override
    public PermissionState requestPermission(Activity activity) {
        return PermissionCheck.requestPermission(activity);
    }


    /*
    接続確認
    */
    @Override
    public boolean isOpen() {

        if (bleConnectManager == null) {
            return false;
        }
        return bleConnectManager.isOpen();
    }

    /*
        接続処理
        */

    @Override
    public boolean isConnected() {
        if (bleConnectManager == null) {
            return false;
        }
        return bleConnectManager.isConnected();
    }

    @Override
    public boolean connection() {
        // Gives the same result as isConnected and isOpen, since all three rest on the BleManager
        // connection state.
        return isConnected();
    }

    @Override
    public boolean open(BluetoothDevice bluetoothDevice) {

        if (bleConnectManager == null) {
            return false;
        }
        // Returns false before initialize; otherwise the result is BLEConnect's state right after
        // queuing the connect.
        return bleConnectManager.open(bluetoothDevice);
    }

    /*
        接続破棄
    */
    @Override
    public void close() {
        if (bleConnectManager == null) {
            return;
        }
        bleConnectManager.close();
    }

    /*
        送信処理
    */
    @Override
    public void sendData(byte[] data) {

        if (bleConnectManager == null) {
            return;
        }
        // The success flag from BLEConnect is dropped, so a send refused because of missing
        // characteristics is silent to the caller.
        bleConnectManager.sendData(data);
    }

    /**
     * スキャンデバイス情報通知
     */
    @Override
    public void setBLEScanCallback(BLEScanCallback bleScanCallback) {
        if(bleScanManager != null) {
            //コールバックをセット
            bleScanManager.setBLEScanCallback(bleScanCallback);
        }
    }

    /**
     * デバイススキャン開始
     */
    @Override
    public void startBLEScanDevice(){
        // Scans stop by themselves after a fixed period; stopBLEScanDevice ends one early.
        if(bleScanManager != null) {
            //スキャンを開始
            bleScanManager.startScan();
        }
    }

    /**
     * デバイススキャン終了
     */
    @Override
    public void stopBLEScanDevice() {
        if(bleScanManager != null) {
            //スキャンを終了
            bleScanManager.stopScan();
        }
    }

}
