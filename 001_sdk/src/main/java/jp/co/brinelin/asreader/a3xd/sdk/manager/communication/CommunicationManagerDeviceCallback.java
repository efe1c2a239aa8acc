/*
 * Receiver of the reader's device frames (power, reader info, settings, battery, trigger and
 * error replies), implemented by DeviceManager.
 */
package jp.co.brinelin.asreader.a3xd.sdk.manager.communication;

import jp.co.brinelin.asreader.a3xd.sdk.utility.PacketModel;

/**
 * Gets the device frames that CommunicationManager receives.
 */
public interface CommunicationManagerDeviceCallback {
    /**
     * Called on the USB reading thread with one received frame.
     * @param packetModel the frame
     */
    void onReceivedData(PacketModel packetModel);
}
