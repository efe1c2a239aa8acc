/*
 * Contract that each connection backend implements: initialize, open and connect, send data, then
 * close and destroy, with events reported through ConnectionManagerCallBack. The default methods
 * let a backend implement only the overloads it needs. Any it leaves out return false or
 * CONTEXT_NULL, or do nothing.
 */
package jp.co.brinelin.asreader.a60d.sdk.device.connection;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import jp.co.brinelin.asreader.a60d.sdk.device.event.ConnectionManagerCallBack;
import jp.co.brinelin.asreader.a60d.sdk.event.BLEScanCallback;

public interface ConnectionManager {
    void initialize(Context sdkContext);

    void destroy();

    boolean isOpen();

    boolean isConnected();

    default PermissionState requestPermission() {
        return PermissionState.CONTEXT_NULL;
    }

    default boolean open() {
        return false;
    }

    default PermissionState requestPermission(Activity activity) {
        return PermissionState.CONTEXT_NULL;
    }

    /**
     * Default reports failure, so a backend without a device-based open never opens this way.
     */
    default boolean open(BluetoothDevice bluetoothDevice) {
        return false;
    }

    boolean connection();

    void close();

    void setConnectionManagerCallBack(ConnectionManagerCallBack connectionManagerCallBack);

    void sendData(byte[] packet);

    default void setBLEScanCallback(BLEScanCallback bleScanCallback) {
    }

    default void startBLEScanDevice() {
    }

    default void stopBLEScanDevice() {
    }
}
