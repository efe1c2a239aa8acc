/*
 * What CommunicationManager hands to the device side (DeviceManager).
 */
package jp.co.brinelin.asreader.a24d.communicationmanager;

import jp.co.brinelin.asreader.a24d.communicationmanager.packet.PacketModel;

public interface CommunicationDeviceCallback {
    /**
     * A reader packet with a device command code, or a failure packet naming one.
     */
    void onReceivedData(PacketModel packet);

    /**
     * The BLE link became ready (true) or dropped (false).
     */
    void onReceivedBLEConnection(boolean status);

    /**
     * The barcode setup after connecting finished (true), or failed or was reset (false).
     */
    void onInitializationFinished(boolean isFinished);
}
