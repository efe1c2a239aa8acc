/*
 * Bridges the reader's link and the SDK managers: initialize installs a USB or BLE connection
 * manager, and open, close, permission, scan and send calls are forwarded to it, while raw byte
 * chunks come back through ConnectionManagerCallBack. Incoming chunks are reassembled under a
 * lock. Whole chunks of length 2, 4, 11 or 13 are first split into ACK/NAK pairs and 9-byte
 * battery packets, and every byte left over goes through a small state machine held in buf and
 * bufHead. Each complete frame goes to CommandParser, which calls back onReceivedParseData, and
 * providePacket routes the result by packet type to the DeviceManager or ASKManager registered
 * earlier. Callers must run initialize before any link call and register both managers before data
 * arrives.
 */
package jp.co.brinelin.asreader.a60d.sdk.protocol;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import jp.co.brinelin.asreader.a60d.sdk.ASKManager;
import jp.co.brinelin.asreader.a60d.sdk.DeviceManager;
import jp.co.brinelin.asreader.a60d.sdk.device.PacketData;
import jp.co.brinelin.asreader.a60d.sdk.device.connection.ConnectionManager;
import jp.co.brinelin.asreader.a60d.sdk.device.connection.ConnectionType;
import jp.co.brinelin.asreader.a60d.sdk.device.connection.PermissionState;
import jp.co.brinelin.asreader.a60d.sdk.device.connection.ble.BLEManager;
import jp.co.brinelin.asreader.a60d.sdk.device.connection.usb.USBManager;
import jp.co.brinelin.asreader.a60d.sdk.device.event.ConnectionManagerCallBack;
import jp.co.brinelin.asreader.a60d.sdk.event.BLEScanCallback;
import jp.co.brinelin.asreader.a60d.sdk.protocol.event.CommandParserCallBack;
import jp.co.brinelin.asreader.a60d.sdk.protocol.event.CommunicationManagerCallBack;
import jp.co.brinelin.asreader.a60d.sdk.util.SDKLog;

public class CommunicationManager implements ConnectionManagerCallBack, CommandParserCallBack {
    private static final String TAG = CommunicationManager.class.getSimpleName();
    /**
     * Map keys for the two consumers; setCommunicationManagerCallBacks picks the key from the
     * callback's class, so at most one ASKManager and one DeviceManager are held.
     */
    private static final String CALLBACK_KEY_ASK = "AskManager";
    private static final String CALLBACK_KEY_DEVICE = "DeviceManager";

    private static final int RCP_HEADEND_CRC_LEN = 5;

    /**
     * Filled only by setCommunicationManagerCallBacks and read by providePacket; a later
     * registration of the same kind replaces the earlier one.
     */
    private HashMap<String, CommunicationManagerCallBack> communicationManagerCallBacks;
    private CommandParser comParser;
    /**
     * Null until initialize runs, and every delegating method below dereferences it, so none of
     * them may be called before initialize.
     */
    private ConnectionManager connectionManager;

    private static CommunicationManager instance = null;
    /**
     * Only decides which manager initialize installs; initialize overwrites this USB default.
     */
    private ConnectionType connectionType = ConnectionType.USB;

    public boolean isOpen() {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "isOpen :" + this.connectionManager.isOpen());
        return this.connectionManager.isOpen();
    }

    public boolean isConnect() {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "isConnect ");
        return this.connectionManager.isConnected();
    }

    /**
     * Private so that instances come only from getInstance; the parser is wired back to this
     * object so that decoded frames reach onReceivedParseData.
     */
    private CommunicationManager() {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "CommunicationManager ");
        communicationManagerCallBacks = new HashMap<>();
        comParser = new CommandParser();
        comParser.setCommandParserCallBack(this);
    }

    /**
     * Chooses the transport: USB gives the USBManager singleton, and any other ConnectionType
     * gives the BLEManager singleton.
     */
    public void initialize(Context context, ConnectionType connectionType) {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: CommunicationManager initialize");
        this.connectionType = connectionType;
        if (this.connectionType == ConnectionType.USB) {
            connectionManager = USBManager.getInstance();
        } else {
            connectionManager = BLEManager.getInstance();
        }
        // Registers this object as the manager's callback, so received bytes and BLE connection
        // changes come back to onReceivedData and onReceivedBleConnection.
        this.connectionManager.initialize(context);
        this.connectionManager.setConnectionManagerCallBack(this);
    }

    public void setCommunicationManagerCallBacks(CommunicationManagerCallBack event) {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: setCommunicationManagerCallBacks");
        // Classifies by runtime type: an ASKManager goes under CALLBACK_KEY_ASK, a DeviceManager
        // under CALLBACK_KEY_DEVICE, and any other implementation is ignored without a log of its
        // own.
        if (event instanceof ASKManager) {
            communicationManagerCallBacks.put(CALLBACK_KEY_ASK, event);
        } else if (event instanceof DeviceManager) {
            communicationManagerCallBacks.put(CALLBACK_KEY_DEVICE, event);
        }
    }

    /**
     * Creates the shared instance on first use; after destroy clears it, the next call builds a
     * fresh one with a new CommandParser, which again needs initialize and callback registration.
     */
    public static CommunicationManager getInstance() {
        if (instance == null) {
            instance = new CommunicationManager();
        }
        return instance;
    }

    /**
     * Detaches and drops the parser, tears down the installed connection manager and clears the
     * singleton, so this object must not be used afterwards; initialize must have set
     * connectionManager first.
     */
    public void destroy() {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: destroy");
        if (this.comParser != null) {
            this.comParser.setCommandParserCallBack(null);
            this.comParser = null;
        }
        this.connectionManager.destroy();
        instance = null;
    }

    public boolean open() {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: Open");
        return this.connectionManager.open();
    }

    public void close() {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: Close");
        this.connectionManager.close();
    }

    /**
     * Reads the USBManager singleton directly, whatever transport initialize chose.
     */
    public UsbDevice getCurrentUsbDevice() {
        return USBManager.getInstance().usbDevice;
    }

    /**
     * Returns the manager's result unchanged; for USB_MANAGER_NULL and USB_DEVICE_NULL it also
     * calls open() first, and the result of that open is discarded.
     */
    public PermissionState requestPermission() {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: requestPermission");
        PermissionState ret = this.connectionManager.requestPermission();
        switch (ret) {
            case USB_MANAGER_NULL:
            case USB_DEVICE_NULL:
                open();
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     * Delegates to connection() on whichever manager is installed, so with BLE it acts on the BLE
     * manager.
     */
    public boolean connectionUSB() {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: connectionUSB");
        return this.connectionManager.connection();
    }

    /**
     * Returns at once: conversion and transmission run on a new thread for each call, so two
     * consecutive calls may reach the link in either order. A packet whose conversion yields null
     * is dropped without notice.
     */
    public void sendData(final PacketData packet) {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: sendData");
        Thread sendThread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] data = packet.convertByteFromPacket();
                if (data != null) {
                    connectionManager.sendData(data);
                }
            }
        });
        sendThread.start();
    }

    /**
     * Sends the bytes exactly as given, with no packet framing, on a new thread of their own; null
     * data is skipped.
     */
    public void sendDataText(final byte[] data) {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "API: sendDataText");
        Thread sendThread = new Thread(() -> {
            if (data != null) {
                connectionManager.sendData(data);
            }
        });
        sendThread.start();
    }

    /**
     * Reassembly buffer for the byte-by-byte path; bufHead is both the count of held bytes and the
     * next write index. processSingleByte resets before bufHead reaches MAX_PACKET_LENGTH, so no
     * index above 1029 is ever written.
     */
    private final byte[] buf = new byte[2000];
    private int bufHead = 0;

    /**
     * MAX_PACKET_LENGTH caps one buffered frame; PACKET_TIMEOUT_MS is the gap between chunks after
     * which a partial frame is dropped.
     */
    private static final int MAX_PACKET_LENGTH = 1030;
    private static final long PACKET_TIMEOUT_MS = 500;

    /**
     * Called back by CommandParser with each decoded packet and handed straight to providePacket.
     */
    @Override
    public void onReceivedParseData(PacketData packet) {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "API: onReceivedParseData packet:" + packet.toString());
        providePacket(packet);
    }

    /**
     * Dispatches by packet type: 0 goes to the registered DeviceManager, 1 to the registered
     * ASKManager, and anything else is only logged. The matching manager must already be
     * registered through setCommunicationManagerCallBacks. This method is synchronized on this
     * object, which is a different monitor from the receive lock, so no two dispatches overlap.
     */
    public synchronized void providePacket(PacketData packet) {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "API: providePacket packet:" + packet.toString());
        CommunicationManagerCallBack event = null;

        if (packet.getType() == PacketData.PACKET_TYPE_DEVICE) {
            event = communicationManagerCallBacks.get(CALLBACK_KEY_DEVICE);
            event.onReceivedDevicePacket(packet);
        } else if (packet.getType() == PacketData.PACKET_TYPE_ASK) {
            // JVMA結果
            event = communicationManagerCallBacks.get(CALLBACK_KEY_ASK);
            event.onReceivedJVMAPacket(packet);
        } else {
            SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Error, "  callback from invalid node. " + packet.getType());
        }
    }

    /**
     * Asks the installed manager for permission in the context of the given Activity, whichever
     * transport initialize chose.
     */
    public PermissionState checkBlePermission(Activity activity) {
        return this.connectionManager.requestPermission(activity);
    }

    public boolean open(BluetoothDevice dev) {
        return this.connectionManager.open(dev);
    }

    /**
     * The BLE scan methods below pass straight through to the installed manager.
     */
    public void setBLEScanCallback(BLEScanCallback bleScanCallback) {
        this.connectionManager.setBLEScanCallback(bleScanCallback);
    }

    public void startBLEScanDevice() {
        this.connectionManager.startBLEScanDevice();
    }

    public void stopBLEScanDevice() {
        this.connectionManager.stopBLEScanDevice();
    }

    /**
     * Forwards the BLE link state straight to the DeviceManager singleton, not through the
     * registered callback map.
     */
    @Override
    public void onReceivedBleConnection(boolean status) {
        DeviceManager.getInstance().onReceivedBleConnection(status);
    }

    /**
     * Time of the last received chunk in milliseconds; the starting value of 0 never triggers a
     * reset because the timeout check also needs buffered bytes.
     */
    private long lastDataTime = 0;
    /**
     * Guards buf, bufHead and lastDataTime for onReceivedData; it is a different monitor from the
     * one providePacket holds.
     */
    private final Object lock = new Object();

    /**
     * Entry point for every raw chunk from the link; a null or empty chunk returns before any
     * state changes.
     */
    @Override
    public void onReceivedData(byte[] arr) {
        if (arr == null || arr.length == 0) {
            return;
        }
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug,
                "Received data: length=" + arr.length + ", content=" + SDKLog.toStringFromByte(arr));

        synchronized (lock) {
            long currentTime = System.currentTimeMillis();
            // A partial frame cannot be joined with bytes that arrive after a long gap. For
            // example, 3 bytes held from a chunk at t=1000 followed by a new chunk at t=1600 give
            // a gap of 600, which is over 500, so the 3 bytes are dropped before the new chunk is
            // read.
            if (currentTime - lastDataTime > PACKET_TIMEOUT_MS && bufHead > 0) {
                SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug,
                        "Packet timeout, resetting buffer (current buffer length=" + bufHead + ")");
                resetBuffer();
            }
            // Updated on every chunk, so a stream whose gaps all stay under 500 ms never triggers
            // the reset.
            lastDataTime = currentTime;

            // 処理固定長合包数据
            // Only a chunk that starts a frame is matched by its length; while a partial frame is
            // held, the chunk is the rest of it and goes byte by byte.
            byte[] remainingArr = bufHead == 0 ? processFixedLengthMixedCases(arr) : arr;

            // Process variable-length data
            for (byte newByte : remainingArr) {
                // Leftover bytes enter the state machine one at a time and in arrival order, still
                // under the same lock.
                processSingleByte(newByte);
            }
        }
    }

    /**
     * Handle all fixed-length mixed cases - returns remaining unprocessed data
     */
    private byte[] processFixedLengthMixedCases(byte[] arr) {
        // The clone stays the result only for a 1-byte chunk; every other branch replaces it.
        byte[] remainingArr = arr.clone();

        // Matches the chunk as a whole by its length: 2 is one ACK/NAK pair, 4 is two pairs, 11 is
        // one pair plus a 9-byte battery packet, and 13 is two pairs plus one battery packet in
        // any of the layouts tried. It runs only while buf holds no partial frame.
        switch (arr.length) {
            case 1:
                // Single byte - cannot determine, return as is
                break;

            case 2:
                remainingArr = process2ByteAckNak(arr);
                break;

            case 4:
                remainingArr = process4ByteDoubleAckNak(arr);
                break;

            case 11:
                remainingArr = process11ByteMixed(arr);
                break;

            case 13:
                remainingArr = process13ByteMixed(arr);
                break;

            default:
                // Other lengths are passed on byte by byte
                remainingArr = processNonFixedLengthMixedCases(arr);
                break;
        }

        return remainingArr;
    }

    /**
     * Walks the chunk and copies every byte, the last one included, into the result in order, so
     * the whole chunk goes on to the byte-by-byte path.
     */
    private byte[] processNonFixedLengthMixedCases(byte[] arr) {
        List<Byte> remainingBytes = new ArrayList<>();
        int index = 0;

        while (index < arr.length) {
            // Last byte is kept as is
            if (arr.length - index == 1) {
                remainingBytes.add(arr[index]);
                index = index + 1;
                continue;
            }

            boolean processed = false;

            if (!processed) {
                remainingBytes.add(arr[index]);
                index = index + 1;
            }
        }

        byte[] result = new byte[remainingBytes.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = remainingBytes.get(i);
        }
        return result;
    }

    /**
     * Frame markers: a normal frame starts with STX and its last payload byte is ETB or ETX, while
     * ACK and NAK start two-byte replies.
     */
    private static final byte PKT_PREAMBLE = 0x02;  // STX
    private static final byte PKT_ETB = 0x17;       // 正常包结束字节
    private static final byte PKT_ETX = 0x03;       // 异常包结束字节
    private static final byte ACK = 0x06;
    private static final byte NAK = 0x15;
    /**
     * A battery report has a fixed 4-byte header: STX, the 0xDD type, then length bytes 00 04,
     * which decodePayloadLength reads as 4. That gives 4 + 4 + 1 = 9 bytes in all, matching
     * BATTERY_PACKET_LENGTH.
     */
    private static final byte BATTERY_TEXT_TYPE = (byte) 0xDD;
    private static final int BATTERY_PACKET_LENGTH = 9;
    private static final byte[] BATTERY_HEADER = {PKT_PREAMBLE, BATTERY_TEXT_TYPE, 0x00, 0x04};

    /**
     * Second bytes accepted after ACK: 0x00 to 0x03.
     */
    private static final byte ACK_VM_SUCCEED = 0x00;
    private static final byte ACK_VM_STARTED = 0x01;
    private static final byte ACK_VM_CONFIRM_CONNECT = 0x02;
    private static final byte ACK_VM_COMMAND_CONFIRM = 0x03;

    /**
     * Second bytes accepted after NAK: 0x01 to 0x09, so 0x00 is rejected after NAK.
     */
    private static final byte NAK_VM_BUSY = 0x01;
    private static final byte NAK_VM_STOP = 0x02;
    private static final byte NAK_VM_TIME_OUT = 0x03;
    private static final byte NAK_VM_ERROR = 0x04;
    private static final byte NAK_JVMA_TIME_OUT = 0x05;
    private static final byte NAK_VM_BEFORE_BUILD_SESSION = 0x06;
    private static final byte NAK_JVMA_DATA_SEND = 0x07;
    private static final byte NAK_JVMA_OTHER_DATA_SEND = 0x08;
    private static final byte NAK_VM_OUT_RESPONSE = 0x09;



    // Handle single byte processing
    private void processSingleByte(byte newByte) {
        // Check buffer overflow
        if (bufHead >= MAX_PACKET_LENGTH) {
            SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "Buffer is full, resetting buffer");
            // The incoming byte is dropped together with the buffer rather than starting a new
            // frame.
            resetBuffer();
            return;
        }

        // Handle buffer based on current position
        if (bufHead == 0) {
            handleFirstByte(newByte);
        } else if (bufHead == 1 && (buf[0] == ACK || buf[0] == NAK)) {
            // If one byte is held and it is ACK or NAK, the next byte completes a two-byte reply;
            // any other held state, a lone STX included, goes to the normal frame path.
            handleAckNakSecondByte(newByte);
        } else {
            handleNormalPacketByte(newByte);
        }
    }

    // Handle first byte of packet
    private void handleFirstByte(byte newByte) {
        // While the buffer is empty, only STX, ACK or NAK can start a frame; any other byte is
        // discarded, which lets the stream line up again after stray data.
        if (newByte == PKT_PREAMBLE) {
            // Buffer normal packet start marker STX
            buf[bufHead++] = newByte;
            SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug,
                    "Buffered normal packet start marker STX");
        } else if (newByte == ACK || newByte == NAK) {
            // Buffer ACK/NAK first byte
            buf[bufHead++] = newByte;
            SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug,
                    "Buffered ACK/NAK first byte, waiting for second byte");
        } else {
            // Discard invalid first byte
            SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug,
                    "Discarded invalid first byte: 0x" + String.format("%02X", newByte));
        }
    }

    // Handle second byte of ACK/NAK
    private void handleAckNakSecondByte(byte newByte) {
        // The pair is parsed only if the second byte is in the accepted list for its first byte.
        boolean isValidPair = false;

        if (buf[0] == ACK && isValidAckSecondByte(newByte)) {
            isValidPair = true;
        } else if (buf[0] == NAK && isValidNakSecondByte(newByte)) {
            isValidPair = true;
        }

        if (isValidPair) {
            byte[] ackNakPacket = new byte[2];
            ackNakPacket[0] = buf[0];
            ackNakPacket[1] = newByte;
            comParser.parse(ackNakPacket);
            SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug,
                    "Parsed ACK/NAK: " + SDKLog.toStringFromByte(ackNakPacket));
        } else {
            String type = (buf[0] == ACK ? "ACK" : "NAK");
            logInvalidAckNak(type, newByte);
        }

        // The buffer is reset either way, so the second byte is consumed and never examined as the
        // start of a new frame.
        resetBuffer();
    }

    // Handle normal packet data bytes
    private void handleNormalPacketByte(byte newByte) {
        // Buffer normal packet data
        buf[bufHead++] = newByte;
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug,
                "Buffered normal packet byte, current length=" + bufHead);

        // Check if we have enough data to parse header
        if (bufHead < 4) {
            // The length is in bytes 2 and 3, so nothing is decided before four bytes are held.
            return;
        }

        // Check for battery packet
        if (bufHead >= BATTERY_PACKET_LENGTH && checkBatteryHeader(buf, 0)) {
            // A battery frame is recognised by its fixed header once 9 bytes are held and is taken
            // as exactly 9 bytes. Below 9 bytes, the general path sees the same length of 4 and
            // keeps waiting.
            byte[] batteryPacket = Arrays.copyOfRange(buf, 0, BATTERY_PACKET_LENGTH);
            comParser.parse(batteryPacket);
            SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug,
                    "Parsed battery packet from buffer");

            // Handle remaining data for next processing
            handleRemainingData(BATTERY_PACKET_LENGTH);
            return;
        }

        // Calculate payload length
        int payloadLength = decodePayloadLength(buf[2], buf[3]);

        // Validate payload length
        if (payloadLength <= 0 || payloadLength > (MAX_PACKET_LENGTH - 6)) {
            // A zero length, or one above 1024 (MAX_PACKET_LENGTH - 6), cannot be a frame, so
            // everything held is dropped. For example, length bytes 0xFF 0xFF decode to 16665 and
            // are rejected here.
            SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug,
                    "Invalid payload length: " + payloadLength + ", resetting buffer");
            resetBuffer();
            return;
        }

        // Calculate total packet length
        int totalPacketLength = 4 + payloadLength + 1; // header(4) + payload + 1 trailing byte

        // 检查合包长度
        if (totalPacketLength > MAX_PACKET_LENGTH) {
            SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Error,
                    "Packet too long (" + totalPacketLength + "), exceeding maximum limit (" + MAX_PACKET_LENGTH + ")");
            resetBuffer();
            return;
        }

        // Check if packet is complete
        if (bufHead >= totalPacketLength) {
            // Check packet end marker (last byte of the payload)
            int endMarkIndex = 4 + payloadLength - 1;
            // With payload n, the frame is 4 + n + 1 bytes and the end marker sits at index 4 + n
            // - 1, the last payload byte; the trailing byte after it is kept in the frame but not
            // inspected. For example, length bytes 01 23 give n = 123, so the frame is 128 bytes
            // and index 126 must hold ETB or ETX.
            if (buf[endMarkIndex] == PKT_ETB || buf[endMarkIndex] == PKT_ETX) {
                // Extract complete packet
                byte[] completePacket = Arrays.copyOfRange(buf, 0, totalPacketLength);
                // The parser gets the whole frame, header and trailing byte included.
                comParser.parse(completePacket);
                SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug,
                        "Parsed normal packet, length=" + completePacket.length);

                // Handle remaining data
                handleRemainingData(totalPacketLength);
            } else {
                SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug,
                        "Invalid end marker, resetting buffer");
                // A wrong end marker drops all held bytes, and reassembly starts again from the
                // next byte that can begin a frame.
                resetBuffer();
            }
        } else if (bufHead > 4 && bufHead > totalPacketLength * 1.5) {
            SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Warning,
                    "Abnormal packet length growth, resetting buffer");
            // Buffer is growing too much without completing, reset to prevent overflow
            resetBuffer();
        }
    }

    // Common method for handling remaining data after parsing
    private void handleRemainingData(int parsedLength) {
        // Bytes past the parsed frame are shifted to the front and kept as the start of the next
        // frame, and validateRemainingHeader drops them if their first byte cannot start one. With
        // nothing left over, the buffer is simply emptied.
        int remainingLength = bufHead - parsedLength;
        if (remainingLength > 0) {
            System.arraycopy(buf, parsedLength, buf, 0, remainingLength);
            bufHead = remainingLength;
            validateRemainingHeader();
        } else {
            resetBuffer();
        }
    }

    // Enhanced battery packet header check
    private boolean checkBatteryHeader(byte[] data, int startIndex) {
        // Fails instead of reading past the array end, so callers need not check the length first.
        if (startIndex + BATTERY_HEADER.length > data.length) {
            return false;
        }
        for (int i = 0; i < BATTERY_HEADER.length; i++) {
            if (data[startIndex + i] != BATTERY_HEADER[i]) {
                return false;
            }
        }
        return true;
    }

    // Validate ACK second byte
    private boolean isValidAckSecondByte(byte value) {
        // Masks to an unsigned value from 0 to 255 before comparing against the accepted codes.
        int val = value & 0xFF;
        return val == ACK_VM_SUCCEED ||
                val == ACK_VM_STARTED ||
                val == ACK_VM_CONFIRM_CONNECT ||
                val == ACK_VM_COMMAND_CONFIRM;
    }

    // Validate NAK second byte
    private boolean isValidNakSecondByte(byte value) {
        int val = value & 0xFF;
        return val == NAK_VM_BUSY ||
                val == NAK_VM_STOP ||
                val == NAK_VM_TIME_OUT ||
                val == NAK_VM_ERROR ||
                val == NAK_JVMA_TIME_OUT ||
                val == NAK_VM_BEFORE_BUILD_SESSION ||
                val == NAK_JVMA_DATA_SEND ||
                val == NAK_JVMA_OTHER_DATA_SEND ||
                val == NAK_VM_OUT_RESPONSE;
    }

    // Check if a position contains a valid ACK or NAK pair
    private boolean isValidAckNakPair(byte[] arr, int pos) {
        // Both bytes must exist before the pair is read, so a pair that would start on the last
        // index is rejected.
        if (pos + 1 >= arr.length) return false;

        byte first = arr[pos];
        byte second = arr[pos + 1];

        return (first == ACK && isValidAckSecondByte(second)) ||
                (first == NAK && isValidNakSecondByte(second));
    }

    // Validate the remaining header after a packet is removed
    private void validateRemainingHeader() {
        // Drops the leftover bytes when their first byte cannot start a frame, because the state
        // machine would otherwise treat them as the middle of one.
        if (bufHead > 0 && buf[0] != PKT_PREAMBLE && buf[0] != ACK && buf[0] != NAK) {
            SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug,
                    "Invalid first byte of remaining data, resetting buffer");
            resetBuffer();
        }
    }

    // Helper method to log invalid ACK/NAK
    private void logInvalidAckNak(String type, byte value) {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Error,
                type + " second byte is invalid: 0x" + String.format("%02X", value));
    }

    /**
     * Only rewinds the index; old bytes stay in buf until the next frame overwrites them.
     */
    private void resetBuffer() {
        bufHead = 0;
    }

    // Decodes the two BCD length bytes into a decimal payload length
    private int decodePayloadLength(byte hb, byte lb) {
        // Reads each byte as two decimal digits and joins them into a four-digit number: hb 0x10
        // and lb 0x24 give 10 * 100 + 24 = 1024. Nibbles above 9 are not rejected and simply count
        // as 10 to 15.
        int high = (hb & 0xF0) >> 4;   // High nibble
        int low = hb & 0x0F;           // Low nibble
        high = high * 10 + low;

        int subHigh = (lb & 0xF0) >> 4;   // High nibble
        int subLow = lb & 0x0F;           // Low nibble
        int result = subHigh * 10 + subLow;

        result += (high * 100);
        return result;
    }

    // Check for battery packet pattern
    private boolean isBatteryPacket(byte[] arr, int pos) {
        return checkBatteryHeader(arr, pos) && pos + BATTERY_PACKET_LENGTH <= arr.length;
    }

    // 2-byte ACK/NAK processing - 严格验证第二个字节
    private byte[] process2ByteAckNak(byte[] arr) {
        // A valid pair is parsed here and nothing is left over; otherwise both bytes are returned
        // to the byte-by-byte path, which applies its own first-byte and pair rules.
        byte[] remainingArr = new byte[0];

        if (arr[0] == ACK && isValidAckSecondByte(arr[1])) {
            // Valid ACK
            comParser.parse(arr);
            remainingArr = new byte[0];
        } else if (arr[0] == NAK && isValidNakSecondByte(arr[1])) {
            // Valid NAK
            comParser.parse(arr);
            remainingArr = new byte[0];
        } else {
            // Invalid combination
            String type = (arr[0] == ACK ? "ACK" : "NAK");
            logInvalidAckNak(type, arr[1]);
            remainingArr = arr;
        }

        return remainingArr;
    }

    // 4-byte double ACK/NAK processing - 验证所有字节
    private byte[] process4ByteDoubleAckNak(byte[] arr) {
        byte[] remainingArr = new byte[0];

        // The split needs both halves to be valid; if either fails, all four bytes go to the
        // byte-by-byte path, which can still accept a valid pair among them.
        if ((arr[0] == ACK || arr[0] == NAK) && (arr[2] == ACK || arr[2] == NAK)) {
            boolean firstValid = false;
            boolean secondValid = false;

            // First ACK/NAK pair
            if (arr[0] == ACK && isValidAckSecondByte(arr[1])) {
                firstValid = true;
            } else if (arr[0] == NAK && isValidNakSecondByte(arr[1])) {
                firstValid = true;
            }

            // Second ACK/NAK pair
            if (arr[2] == ACK && isValidAckSecondByte(arr[3])) {
                secondValid = true;
            } else if (arr[2] == NAK && isValidNakSecondByte(arr[3])) {
                secondValid = true;
            }

            if (firstValid && secondValid) {
                // Both pairs are valid
                comParser.parse(Arrays.copyOfRange(arr, 0, 2));
                comParser.parse(Arrays.copyOfRange(arr, 2, 4));
                remainingArr = new byte[0];
            } else {
                // Invalid combination
                SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Error,
                        "4-byte packet contains invalid ACK/NAK");
                remainingArr = arr;
            }
        } else {
            SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Error,
                    "4-byte packet contains invalid ACK/NAK");
            remainingArr = arr;
        }

        return remainingArr;
    }

    // 11-byte mixed case - ACK/NAK + 9-length battary
    private byte[] process11ByteMixed(byte[] arr) {
        // Two layouts are tried: a reply then a battery packet, or a battery packet then a reply.
        // In both, the reply is parsed at once and the 9 battery bytes are returned for the byte
        // path, so the reply reaches the parser first even when it arrived second. For example,
        // with battery bytes at 0..8 and ACK 0x00 at 9 and 10, the ACK is parsed and then bytes
        // 0..8 are reassembled and parsed.
        byte[] remainingArr = new byte[0];

        // 模式1: ACK/NAK + 9-length battary
        if ((arr[0] == ACK || arr[0] == NAK) && checkBatteryHeader(arr, 2)) {

            // Verify the ACK/NAK is valid
            boolean ackNakValid = false;
            if (arr[0] == ACK && isValidAckSecondByte(arr[1])) {
                ackNakValid = true;
            } else if (arr[0] == NAK && isValidNakSecondByte(arr[1])) {
                ackNakValid = true;
            }

            if (ackNakValid) {
                comParser.parse(Arrays.copyOfRange(arr, 0, 2));
                remainingArr = Arrays.copyOfRange(arr, 2, 11);
            } else {
                SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Error,
                        "11-byte packet contains invalid data");
                remainingArr = arr;
            }
        }
        // 模式2: 9-length battary + ACK/NAK
        else if (checkBatteryHeader(arr, 0) && (arr[9] == ACK || arr[9] == NAK)) {

            boolean ackNakValid = false;
            if (arr[9] == ACK && isValidAckSecondByte(arr[10])) {
                ackNakValid = true;
            } else if (arr[9] == NAK && isValidNakSecondByte(arr[10])) {
                ackNakValid = true;
            }

            if (ackNakValid) {
                byte[] batteryData = Arrays.copyOfRange(arr, 0, 9);
                comParser.parse(Arrays.copyOfRange(arr, 9, 11));
                remainingArr = batteryData;
            } else {
                SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Error,
                        "11-byte packet contains invalid data");
                remainingArr = arr;
            }
        } else {
            SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Error,
                    "11-byte packet contains invalid data");
            remainingArr = arr;
        }

        return remainingArr;
    }

    // 13-byte mixed case - ACK/NAK + ACK/NAK + 9-length battary
    private byte[] process13ByteMixed(byte[] arr) {
        // Three layouts are tried in turn: two replies then the battery packet, the battery packet
        // then two replies, and a reply, the battery packet, then a reply. The replies are parsed
        // in arrival order and the battery bytes always come back last through the byte path; any
        // failed check returns all 13 bytes unchanged.
        byte[] remainingArr = new byte[0];

        // 模式: ACK/NAK + ACK/NAK + battary
        if (((arr[0] == ACK || arr[0] == NAK) && (arr[2] == ACK || arr[2] == NAK) &&
                checkBatteryHeader(arr, 4))) {

            // Verify both ACK/NAK pairs are valid
            boolean firstPairValid = isValidAckNakPair(arr, 0);
            boolean secondPairValid = isValidAckNakPair(arr, 2);

            if (firstPairValid && secondPairValid) {
                comParser.parse(Arrays.copyOfRange(arr, 0, 2));
                comParser.parse(Arrays.copyOfRange(arr, 2, 4));
                remainingArr = Arrays.copyOfRange(arr, 4, 13);
            } else {
                SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Error,
                        "13-byte packet contains invalid data");
                remainingArr = arr;
            }
        }
        // 模式2: 9-length battary + ACK/NAK + ACK/NAK
        else if (checkBatteryHeader(arr, 0) && (arr[9] == ACK || arr[9] == NAK) && (arr[11] == ACK || arr[11] == NAK)) {

            boolean firstPairValid = isValidAckNakPair(arr, 9);
            boolean secondPairValid = isValidAckNakPair(arr, 11);

            if (firstPairValid && secondPairValid) {
                byte[] batteryPacket = Arrays.copyOfRange(arr, 0, 9);
                comParser.parse(Arrays.copyOfRange(arr, 9, 11));
                comParser.parse(Arrays.copyOfRange(arr, 11, 13));
                remainingArr = batteryPacket;
            } else {
                SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Error,
                        "13-byte packet contains invalid data");
                remainingArr = arr;
            }
        }
        // 模式3: ACK/NAK + battary + ACK/NAK
        else if ((arr[0] == ACK || arr[0] == NAK) && checkBatteryHeader(arr, 2) &&
                (arr[11] == ACK || arr[11] == NAK)) {

            boolean firstPairValid = isValidAckNakPair(arr, 0);
            boolean secondPairValid = isValidAckNakPair(arr, 11);

            if (firstPairValid && secondPairValid) {
                comParser.parse(Arrays.copyOfRange(arr, 0, 2));
                byte[] batteryPacket = Arrays.copyOfRange(arr, 2, 11);
                comParser.parse(Arrays.copyOfRange(arr, 11, 13));
                remainingArr = batteryPacket;
            } else {
                SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Error,
                        "13-byte packet contains invalid data");
                remainingArr = arr;
            }
        } else {
            SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Error,
                    "13-byte packet contains invalid data");
            remainingArr = arr;
        }

        return remainingArr;
    }

}
