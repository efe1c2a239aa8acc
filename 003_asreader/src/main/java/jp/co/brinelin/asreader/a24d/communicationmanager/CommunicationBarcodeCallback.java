/*
 * What CommunicationManager hands to the barcode side (BarcodeManager).
 */
package jp.co.brinelin.asreader.a24d.communicationmanager;

import jp.co.brinelin.asreader.a24d.communicationmanager.packet.PacketModel;

public interface CommunicationBarcodeCallback {
    /**
     * A reader packet with a barcode command code, or a failure packet naming one; isSSI is true
     * for an SSI carrier packet, whose payload is one frame of the scan engine.
     */
    void onReceivedData(PacketModel packet, boolean isSSI);

    /**
     * In AUTO trigger mode: true when the trigger is pressed, false when released.
     */
    void onExecuteTriggerAutoMode(boolean executeMode);

    /**
     * The link is up (true, which starts or continues the setup) or down (false).
     */
    void onConnectedStatus(boolean status);
}
