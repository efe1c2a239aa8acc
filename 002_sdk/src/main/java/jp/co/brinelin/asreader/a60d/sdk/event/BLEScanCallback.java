/*
 * Receives the results of a BLE scan: one call per detected device, with its advertised name and
 * MAC address, and one call with a message when the scan fails.
 */
package jp.co.brinelin.asreader.a60d.sdk.event;

import android.bluetooth.BluetoothDevice;

public interface BLEScanCallback {
    /**
     * BLEScan実行時にBLEデバイスを検出すると呼び出されます。
     * @param device ble device
     * @param name ble device name (broadcast)
     * @param address ble device mac address
     */
    void onBLEScanResult(BluetoothDevice device, String name, String address);
    /**
     * BLEScan実行時にエラーが発生すると呼び出されます。
     * @param message エラーメッセージ
     */
    void onBLEScanError(String message);
}
