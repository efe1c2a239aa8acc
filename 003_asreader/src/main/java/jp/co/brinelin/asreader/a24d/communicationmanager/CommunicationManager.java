/*
 * Carries reader packets between the a24d managers and the a60d transport that initialize picks:
 * USBManager for USB, BLEManager for BLE. Packets go out framed by PacketModel, written on the
 * caller's thread. Received bytes come in chunks that need not match frame borders; they are kept
 * under a lock, cut into frames by their length field (PacketModel.checkFrame) and handed, as
 * PacketModels, to the main looper, where they are routed: device commands to the device callback,
 * SSI carrier packets to the barcode callback as SSI, other barcode packets to it as plain packets,
 * and a failure packet by the command it names. A BLE link that becomes ready or drops is reported
 * to the device callback and, through connectedStatus, to the barcode callback, which starts or
 * resets the barcode setup.
 */
package jp.co.brinelin.asreader.a24d.communicationmanager;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import jp.co.brinelin.asreader.a24d.communicationmanager.packet.AsReaderPacketConst;
import jp.co.brinelin.asreader.a24d.communicationmanager.packet.AsReaderPacketConst.AsReaderPacket;
import jp.co.brinelin.asreader.a24d.communicationmanager.packet.PacketModel;
import jp.co.brinelin.asreader.a60d.sdk.device.connection.ConnectionManager;
import jp.co.brinelin.asreader.a60d.sdk.device.connection.ConnectionType;
import jp.co.brinelin.asreader.a60d.sdk.device.connection.PermissionState;
import jp.co.brinelin.asreader.a60d.sdk.device.connection.ble.BLEManager;
import jp.co.brinelin.asreader.a60d.sdk.device.connection.usb.USBManager;
import jp.co.brinelin.asreader.a60d.sdk.device.event.ConnectionManagerCallBack;
import jp.co.brinelin.asreader.a60d.sdk.event.BLEScanCallback;
import jp.co.brinelin.asreader.a60d.sdk.util.SDKLog;
import jp.co.brinelin.asreader.a60d.sdk.util.SDKLog.LogLevel;

public class CommunicationManager implements ConnectionManagerCallBack {
    private static final String TAG = "[AsReaderSDK] " + CommunicationManager.class.getSimpleName();
    /**
     * A partial frame older than this, when the next chunk arrives, is dropped.
     */
    private static final long PACKET_TIMEOUT_MS = 500;
    /**
     * A length field above this starts no frame.
     */
    private static final int MAX_PAYLOAD_LENGTH = 0x2000;

    private static CommunicationManager instance = null;

    /**
     * Null until initialize runs; until then nothing is open and nothing is sent.
     */
    private ConnectionManager connectionManager;
    /**
     * Kept when set before initialize, and handed to the transport by initialize.
     */
    private BLEScanCallback bleScanCallback;
    private CommunicationDeviceCallback deviceCallback;
    private CommunicationBarcodeCallback barcodeCallback;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Received bytes not yet cut into frames, and the time the last chunk came; guarded by lock.
     */
    private final Object lock = new Object();
    private byte[] buffer = new byte[1024];
    private int bufferCount = 0;
    private long lastDataTime = 0;

    private CommunicationManager() {
    }

    public static CommunicationManager getInstance() {
        if (instance == null) {
            instance = new CommunicationManager();
        }
        return instance;
    }

    /**
     * Picks the transport (USBManager for USB, BLEManager for BLE), initializes it and registers
     * this object for its received bytes and BLE link changes.
     */
    public void initialize(Context context, ConnectionType connectionType) {
        SDKLog.getInstance().Log(TAG, LogLevel.Information, "initialize " + connectionType);
        if (connectionType == ConnectionType.USB) {
            connectionManager = USBManager.getInstance();
        } else {
            connectionManager = BLEManager.getInstance();
        }
        connectionManager.initialize(context);
        connectionManager.setConnectionManagerCallBack(this);
        if (bleScanCallback != null) {
            connectionManager.setBLEScanCallback(bleScanCallback);
        }
    }

    public void setCommunicationDeviceCallback(CommunicationDeviceCallback callback) {
        deviceCallback = callback;
    }

    public void setCommunicationBarcodeCallback(CommunicationBarcodeCallback callback) {
        barcodeCallback = callback;
    }

    public void setBLEScanCallback(BLEScanCallback callback) {
        bleScanCallback = callback;
        if (connectionManager != null) {
            connectionManager.setBLEScanCallback(callback);
        }
    }

    public void startScanBLEDevices() {
        if (connectionManager != null) {
            connectionManager.startBLEScanDevice();
        }
    }

    public void stopScanBLEDevices() {
        if (connectionManager != null) {
            connectionManager.stopBLEScanDevice();
        }
    }

    /**
     * True only while packets can flow: USB endpoints claimed and receiving, or the BLE device
     * ready.
     */
    public boolean isOpen() {
        return connectionManager != null && connectionManager.isConnected();
    }

    /**
     * USB: finds the reader and, when the permission is held, connects, so isOpen() is true on
     * return. Without the permission it asks for it and returns false; the grant's broadcast then
     * leads to another open.
     */
    public boolean open() {
        SDKLog.getInstance().Log(TAG, LogLevel.Information, "open");
        if (connectionManager == null) {
            return false;
        }
        if (!isOpen() && connectionManager.open()
                && connectionManager.requestPermission() == PermissionState.ALL_PERMISSION_CLEAR) {
            connectionManager.connection();
        }
        return isOpen();
    }

    /**
     * BLE: queues the connection; the link's readiness comes later through onReceivedBleConnection.
     */
    public boolean open(BluetoothDevice bluetoothDevice) {
        SDKLog.getInstance().Log(TAG, LogLevel.Information, "open BLE");
        if (connectionManager == null) {
            return false;
        }
        connectionManager.open(bluetoothDevice);
        return isOpen();
    }

    public void close() {
        SDKLog.getInstance().Log(TAG, LogLevel.Information, "close");
        if (connectionManager != null) {
            connectionManager.close();
        }
        clearBuffer();
    }

    /**
     * Sends the frame with CRC; false when the link is not open or the write fails.
     */
    public boolean sendPacket(PacketModel packet) {
        return send(packet.toByteArray());
    }

    /**
     * Sends the frame without CRC (it ends at the end mark); false when the link is not open or
     * the write fails.
     */
    public boolean sendPacketNotCRC(PacketModel packet) {
        return send(packet.toByteArrayNotCRC());
    }

    private boolean send(byte[] frame) {
        if (!isOpen()) {
            SDKLog.getInstance().Log(TAG, LogLevel.Error, "send: not open");
            return false;
        }
        try {
            connectionManager.sendData(frame);
            SDKLog.getInstance().Log(TAG, LogLevel.Debug, "TX: " + SDKLog.toStringFromByte(frame));
            return true;
        } catch (RuntimeException e) {
            SDKLog.getInstance().Log(TAG, LogLevel.Error, "send failed: " + e);
            return false;
        }
    }

    /**
     * The link state after an open or close, for the barcode side; down also drops any partial
     * frame.
     */
    public void connectedStatus(boolean status) {
        if (!status) {
            clearBuffer();
        }
        if (barcodeCallback != null) {
            barcodeCallback.onConnectedStatus(status);
        }
    }

    /**
     * The barcode setup's result, for the device side.
     */
    public void initializationFinished(boolean isFinished) {
        if (deviceCallback != null) {
            deviceCallback.onInitializationFinished(isFinished);
        }
    }

    /**
     * A trigger press (true) or release (false) in AUTO mode, for the barcode side.
     */
    public void executeTriggerAutoMode(boolean execute) {
        if (barcodeCallback != null) {
            barcodeCallback.onExecuteTriggerAutoMode(execute);
        }
    }

    @Override
    public void onReceivedBleConnection(boolean result) {
        handler.post(() -> {
            if (deviceCallback != null) {
                deviceCallback.onReceivedBLEConnection(result);
            }
            connectedStatus(result);
        });
    }

    @Override
    public void onReceivedData(byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        List<PacketModel> packets = new ArrayList<>();
        synchronized (lock) {
            long now = System.currentTimeMillis();
            if (bufferCount > 0 && now - lastDataTime > PACKET_TIMEOUT_MS) {
                bufferCount = 0;
            }
            lastDataTime = now;
            if (bufferCount + data.length > buffer.length) {
                byte[] larger = new byte[Math.max(buffer.length * 2, bufferCount + data.length)];
                System.arraycopy(buffer, 0, larger, 0, bufferCount);
                buffer = larger;
            }
            System.arraycopy(data, 0, buffer, bufferCount, data.length);
            bufferCount += data.length;

            // A byte that begins no frame is skipped, and the search goes on from the next one. An
            // incomplete frame is waited for, unless a complete frame follows it: then it was noise.
            int start = 0;
            while (start < bufferCount) {
                int size = PacketModel.checkFrame(buffer, start, bufferCount - start, MAX_PAYLOAD_LENGTH);
                if (size == 0) {
                    int next = start + 1;
                    while (next < bufferCount
                            && PacketModel.checkFrame(buffer, next, bufferCount - next, MAX_PAYLOAD_LENGTH) <= 0) {
                        next++;
                    }
                    if (next == bufferCount) {
                        break;
                    }
                    start = next;
                    continue;
                }
                if (size < 0) {
                    start++;
                } else {
                    packets.add(PacketModel.fromFrame(buffer, start));
                    start += size;
                }
            }
            System.arraycopy(buffer, start, buffer, 0, bufferCount - start);
            bufferCount -= start;
        }
        for (PacketModel packet : packets) {
            handler.post(() -> route(packet));
        }
    }

    private void clearBuffer() {
        synchronized (lock) {
            bufferCount = 0;
        }
    }

    /**
     * Hands a packet to the side its command belongs to: an SSI carrier packet to the barcode side
     * as SSI, another barcode command to it as a plain packet, a device command to the device side;
     * a failure packet goes by the command it names (payload byte 1), to the device side when that
     * is no barcode command. A packet of an unknown code is dropped.
     */
    private void route(PacketModel packet) {
        AsReaderPacket command = AsReaderPacketConst.getAsReaderPacket(packet.getCommand());
        SDKLog.getInstance().Log(TAG, LogLevel.Debug, "RX: " + command);
        AsReaderPacket named = command;
        if (command == AsReaderPacket.CMD_FAILED) {
            byte[] payload = packet.getPayload();
            named = (payload.length > 1) ? AsReaderPacketConst.getAsReaderPacket(payload[1]) : AsReaderPacket.UNKNOWN;
        }
        if (isBarcodeCommand(named)) {
            if (barcodeCallback != null) {
                barcodeCallback.onReceivedData(packet, command == AsReaderPacket.CMD_SSI);
            }
        } else if (command != AsReaderPacket.UNKNOWN) {
            if (deviceCallback != null) {
                deviceCallback.onReceivedData(packet);
            }
        }
    }

    private static boolean isBarcodeCommand(AsReaderPacket command) {
        switch (command) {
            case CMD_SSI:
            case CMD_START_DECODE:
            case CMD_STOP_DECODE:
            case CMD_FACTORY_DEFAULT:
            case CMD_GET_STOP_CONDITION:
            case CMD_BARCODE_DATA:
            case CMD_ENGINE_UPDATE:
                return true;
            default:
                return false;
        }
    }
}
