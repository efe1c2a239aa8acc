/*
 * Stand-in for a handheld reader reached over Bluetooth LE (test sources only). It is a
 * BluetoothDevice with the name and address its caller chooses. advertise() puts a scan result for
 * it in Robolectric's BluetoothLeScanner; the GATT link the SDK opens to it offers one service with
 * a TX characteristic (write) and an RX characteristic (notify, with its CCCD) under the UUIDs the
 * caller gives. connect() answers the SDK's connection attempt, nextWrite() hands over each value
 * the SDK writes to TX, and notify() delivers the caller's bytes as one RX notification. It knows
 * no protocol and answers nothing by itself.
 *
 * A test that uses it runs with @Config(shadows = BleReaderStub.Gatt.class), which keeps each TX
 * write, and drives the main looper (the BLE library runs there) while it waits.
 */
package jp.co.brinelin.asreader.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class BleReaderStub {
    /** Client Characteristic Configuration descriptor. */
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final BlockingQueue<byte[]> written = new LinkedBlockingQueue<>();

    private final BluetoothDevice device;
    private final BluetoothGattCharacteristic rx;
    private final BluetoothGattService service;

    public BleReaderStub(String name, String address, UUID serviceUuid, UUID txUuid, UUID rxUuid) {
        written.clear();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(txUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        rx = new BluetoothGattCharacteristic(rxUuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        rx.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(tx);
        service.addCharacteristic(rx);
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).allowCharacteristicNotification(rx);
        });
    }

    public BluetoothDevice device() {
        return device;
    }

    /** Makes the reader seen by the next scan, with its name in the advertising data. */
    public void advertise(int rssi) {
        byte[] name = device.getName().getBytes(StandardCharsets.US_ASCII);
        byte[] record = new byte[name.length + 5];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = (byte) (name.length + 1);
        record[4] = 0x09;
        System.arraycopy(name, 0, record, 5, name.length);
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, 0));
    }

    /** The last GATT client the SDK opened to the reader, waiting up to 5 s for one. */
    public BluetoothGatt gatt() {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
            if (!gatts.isEmpty()) {
                return gatts.get(gatts.size() - 1);
            }
            pump(10);
        }
        throw new IllegalStateException("the SDK opened no GATT link");
    }

    /** Accepts the SDK's connection: the link reports connected, then the SDK discovers the service. */
    public void connect() {
        BluetoothGatt gatt = gatt();
        shadowOf(gatt).notifyConnection(device.getAddress());
        pump(2000);
    }

    /** The next value the SDK wrote to TX, or null when none comes within the time. */
    public byte[] nextWrite(long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            byte[] value = written.poll();
            if (value != null) {
                return value;
            }
            pump(10);
        } while (System.currentTimeMillis() < end);
        return written.poll();
    }

    /** Delivers the bytes to the SDK as one RX notification. */
    @SuppressWarnings("deprecation")
    public void notify(byte... bytes) {
        BluetoothGatt gatt = gatt();
        rx.setValue(bytes);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, rx);
        pump(10);
    }

    /**
     * Runs the main looper's due tasks, moving its clock on by the given time; on another thread
     * it only sleeps.
     */
    public static void pump(long ms) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            long end = System.currentTimeMillis() + ms;
            do {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                sleep(5);
            } while (System.currentTimeMillis() < end);
        } else {
            sleep(ms);
        }
    }

    private static void sleep(long ms) {
        try {
            TimeUnit.MILLISECONDS.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Robolectric shadow of the SDK's BluetoothGatt: keeps each value written to a characteristic. */
    @Implements(BluetoothGatt.class)
    public static class Gatt extends ShadowBluetoothGatt {
        @Implementation
        @Override
        @SuppressWarnings("deprecation")
        protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
            written.add(characteristic.getValue().clone());
            return super.writeCharacteristic(characteristic);
        }

        @Implementation
        @Override
        protected int writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value, int writeType) {
            written.add(value.clone());
            return super.writeCharacteristic(characteristic, value, writeType);
        }
    }
}
