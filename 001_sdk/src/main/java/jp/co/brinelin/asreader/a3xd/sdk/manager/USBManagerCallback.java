/*
 * Receiver of the bytes that USBManager's reading thread takes from the reader. Each call carries
 * one USB transfer as it came, which need not start or end on a frame boundary.
 */
package jp.co.brinelin.asreader.a3xd.sdk.manager;

/**
 * Gets the data received from the USB device.
 */
public interface USBManagerCallback {
    /**
     * Called on USBManager's reading thread with one received chunk.
     * @param data received bytes
     */
    void onReceivedData(byte[] data);
}
