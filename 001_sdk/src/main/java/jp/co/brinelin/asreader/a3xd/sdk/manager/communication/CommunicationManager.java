/*
 * The link between the managers and USBManager. It sends request frames (PacketModel, see its
 * header for the layout) and raw bytes, and, as USBManager's callback, cuts the received bytes
 * into frames. USB chunks need not be frame-aligned and may carry padding, so the bytes are kept
 * until a frame is whole:
 *
 * - CP210x readers: bytes before a BB preamble are skipped; a frame is cut by its length field;
 *   a frame whose end mark or CRC is wrong is dropped, and the search goes on from the byte after
 *   its BB. Device frames (codes 01, 03, AB, DD, E2 and the error code FF) go to
 *   CommunicationManagerDeviceCallback (DeviceManager), every other code to
 *   CommunicationManagerRFIDCallback (RFIDManager).
 * - M30S reader: bytes before a 7E prefix are skipped; a frame runs up to and including the next
 *   0D 0A, an action reply ('a') by its length byte (see PacketParser), and goes to PacketParser.
 *
 * The callbacks run on USBManager's reading thread.
 */
package jp.co.brinelin.asreader.a3xd.sdk.manager.communication;

import android.content.Context;

import java.util.Arrays;

import jp.co.brinelin.asreader.a3xd.sdk.PacketParser;
import jp.co.brinelin.asreader.a3xd.sdk.common.AsDeviceConst;
import jp.co.brinelin.asreader.a3xd.sdk.manager.USBManager;
import jp.co.brinelin.asreader.a3xd.sdk.manager.USBManagerCallback;
import jp.co.brinelin.asreader.a3xd.sdk.utility.PacketModel;
import jp.co.brinelin.asreader.a60d.sdk.util.SDKLog;
import jp.co.brinelin.asreader.a60d.sdk.util.SDKLog.LogLevel;

/**
 * Sends frames to the reader and hands received frames to the managers.
 */
public class CommunicationManager implements USBManagerCallback {
    private final String TAG = CommunicationManager.class.getSimpleName();

    private static CommunicationManager instance;

    private CommunicationManagerDeviceCallback deviceCallBack;
    private CommunicationManagerRFIDCallback rfidCallBack;

    /**
     * Received bytes not yet cut into frames.
     */
    private byte[] buffer = new byte[0];

    private CommunicationManager() {
    }

    public static CommunicationManager getInstance() {
        if (instance == null) {
            instance = new CommunicationManager();
        }
        return instance;
    }

    /**
     * Prepares USBManager and becomes the receiver of its data.
     * @param context the application context
     */
    public void initialize(Context context) {
        USBManager.getInstance().initialize(context);
        USBManager.getInstance().setCallback(this);
    }

    public void setDeviceCallBack(CommunicationManagerDeviceCallback callBack) {
        this.deviceCallBack = callBack;
    }

    public void setRFIDCallBack(CommunicationManagerRFIDCallback callBack) {
        this.rfidCallBack = callBack;
    }

    /**
     * @return true if the USB device is open
     */
    public boolean isOpen() {
        return USBManager.getInstance().isOpen();
    }

    /**
     * Opens the USB device; isOpen tells whether it opened.
     */
    public void open() {
        USBManager.getInstance().open();
    }

    /**
     * Closes the USB device and drops the bytes of any partial frame.
     */
    public synchronized void close() {
        USBManager.getInstance().close();
        buffer = new byte[0];
    }

    /**
     * Sends a request frame.
     * @param packetModel the request
     * @return false if the device is not open
     */
    public boolean sendPacket(PacketModel packetModel) {
        return USBManager.getInstance().sendData(packetModel.toFrame());
    }

    /**
     * Sends bytes as they are.
     * @param data bytes to send
     * @return false if the device is not open
     */
    public boolean sendData(byte[] data) {
        return USBManager.getInstance().sendData(data);
    }

    @Override
    public void onReceivedData(byte[] data) {
        synchronized (this) {
            byte[] joined = Arrays.copyOf(buffer, buffer.length + data.length);
            System.arraycopy(data, 0, joined, buffer.length, data.length);
            buffer = joined;
        }
        if (USBManager.getInstance().isM30SDevice()) {
            byte[] frame;
            while ((frame = nextM30SFrame()) != null) {
                PacketParser.getInstance().parse(frame);
            }
        } else {
            PacketModel packetModel;
            while ((packetModel = nextPacket()) != null) {
                dispatch(packetModel);
            }
        }
    }

    /**
     * Cuts the next whole frame of a CP210x reader from the buffer.
     * @return the frame, or null until one is whole
     */
    private synchronized PacketModel nextPacket() {
        int start = 0;
        PacketModel packetModel = null;
        while (packetModel == null) {
            while (start < buffer.length && buffer[start] != AsDeviceConst.PREAMBLE) {
                start++;
            }
            if (buffer.length - start < 5) {
                break;
            }
            int length = ((buffer[start + 3] & 0xFF) << 8) | (buffer[start + 4] & 0xFF);
            int frameLength = length + PacketModel.FRAME_OVERHEAD;
            if (buffer.length - start < frameLength) {
                break;
            }
            packetModel = PacketModel.fromFrame(buffer, start);
            if (packetModel == null) {
                SDKLog.getInstance().Log(TAG, LogLevel.Error, "Invalid frame dropped.");
                start++;
            } else {
                start += frameLength;
            }
        }
        buffer = Arrays.copyOfRange(buffer, start, buffer.length);
        return packetModel;
    }

    /**
     * Cuts the next whole frame of the M30S reader from the buffer.
     * @return the frame, or null until one is whole
     */
    private synchronized byte[] nextM30SFrame() {
        int start = 0;
        while (start < buffer.length && buffer[start] != AsDeviceConst.PACKET_PREFIX) {
            start++;
        }
        if (buffer.length - start > 1 && buffer[start + 1] == AsDeviceConst.CMD_COMMAND) {
            // An action reply is cut by its length byte (PacketParser): its body may hold 0D 0A.
            int end = buffer.length - start < 4 ? Integer.MAX_VALUE : start + (buffer[start + 3] & 0xFF) + 7;
            if (end > buffer.length) {
                buffer = Arrays.copyOfRange(buffer, start, buffer.length);
                return null;
            }
            boolean whole = buffer[end - 2] == AsDeviceConst.PACKET_SUFFIX[0] && buffer[end - 1] == AsDeviceConst.PACKET_SUFFIX[1];
            byte[] frame = Arrays.copyOfRange(buffer, start, end);
            buffer = Arrays.copyOfRange(buffer, whole ? end : start + 1, buffer.length);
            return whole ? frame : nextM30SFrame();
        }
        for (int i = start + 1; i + 1 < buffer.length; i++) {
            if (buffer[i] == AsDeviceConst.PACKET_SUFFIX[0] && buffer[i + 1] == AsDeviceConst.PACKET_SUFFIX[1]) {
                byte[] frame = Arrays.copyOfRange(buffer, start, i + 2);
                buffer = Arrays.copyOfRange(buffer, i + 2, buffer.length);
                return frame;
            }
        }
        buffer = Arrays.copyOfRange(buffer, start, buffer.length);
        return null;
    }

    /**
     * Hands a frame to DeviceManager or RFIDManager by its code.
     */
    private void dispatch(PacketModel packetModel) {
        SDKLog.getInstance().Log(TAG, LogLevel.Debug, String.format("Received frame %02X", packetModel.getCommand()));
        switch (packetModel.getCommand()) {
            case AsDeviceConst.CMD_CONTROL_MODULE_POWER:
            case AsDeviceConst.CMD_GET_READER_INFO:
            case AsDeviceConst.RCP_CMD_SET_BEEPVIBILLUM:
            case AsDeviceConst.RCP_BATTERY_RES:
            case AsDeviceConst.CMD_GET_TRIGGER_EVENT:
            case AsDeviceConst.COMMAND_FAIL:
                if (deviceCallBack != null) {
                    deviceCallBack.onReceivedData(packetModel);
                }
                break;
            default:
                if (rfidCallBack != null) {
                    rfidCallBack.onReceivedData(packetModel);
                }
                break;
        }
    }
}
