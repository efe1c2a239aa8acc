/*
 * Receiver of the reader's RFID frames (tags, tag memory and radio settings), implemented by
 * RFIDManager.
 */
package jp.co.brinelin.asreader.a3xd.sdk.manager.communication;

import jp.co.brinelin.asreader.a3xd.sdk.utility.PacketModel;

/**
 * Gets the RFID frames that CommunicationManager receives.
 */
public interface CommunicationManagerRFIDCallback {
    /**
     * Called on the USB reading thread with one received frame.
     * @param packetModel the frame
     */
    void onReceivedData(PacketModel packetModel);
}
