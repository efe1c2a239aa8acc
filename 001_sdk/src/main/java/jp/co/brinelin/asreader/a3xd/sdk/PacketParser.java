/*
 * Holds the app's DeviceManagerCallback and RFIDManagerCallback for the replies of the M30S
 * reader. DeviceManager.setCallback and RFIDManager.setCallback hand their listeners here, and
 * CommunicationManager hands each reply frame of the M30S reader (7E .. 0D 0A) to parse.
 */
package jp.co.brinelin.asreader.a3xd.sdk;

import jp.co.brinelin.asreader.a3xd.sdk.manager.DeviceManagerCallback;
import jp.co.brinelin.asreader.a3xd.sdk.manager.RFIDManagerCallback;
import jp.co.brinelin.asreader.a60d.sdk.util.SDKLog;
import jp.co.brinelin.asreader.a60d.sdk.util.SDKLog.LogLevel;

/**
 * Turns the M30S reader's reply frames into listener calls.
 */
public class PacketParser {
    private final String TAG = PacketParser.class.getSimpleName();

    private static PacketParser instance;

    private DeviceManagerCallback deviceManagerCallback;
    private RFIDManagerCallback rfidManagerCallback;

    private PacketParser() {
    }

    public static PacketParser getInstance() {
        if (instance == null) {
            instance = new PacketParser();
        }
        return instance;
    }

    /**
     * @param callback the app's device listener
     */
    public void setDeviceManagerCallback(DeviceManagerCallback callback) {
        this.deviceManagerCallback = callback;
    }

    /**
     * @param callback the app's RFID listener
     */
    public void setRFIDManagerCallback(RFIDManagerCallback callback) {
        this.rfidManagerCallback = callback;
    }

    /**
     * Called on the USB reading thread with one reply frame of the M30S reader.
     * @param frame the frame, from 7E to 0D 0A
     */
    public void parse(byte[] frame) {
        SDKLog.getInstance().Log(TAG, LogLevel.Information, "parse: " + SDKLog.toStringFromByte(frame));
    }
}
