/*
 * Builds the RFID requests of the CP210x readers: an empty request frame (PacketModel) for one
 * RFIDCommandType, which RFIDManager fills with the payload.
 */
package jp.co.brinelin.asreader.a3xd.sdk.manager;

import jp.co.brinelin.asreader.a3xd.sdk.common.AsDeviceConst;
import jp.co.brinelin.asreader.a3xd.sdk.utility.PacketModel;

/**
 * Factory of the RFID requests.
 */
public class RFIDCommandFactory {
    private static RFIDCommandFactory instance;

    private RFIDCommandFactory() {
    }

    public static RFIDCommandFactory getInstance() {
        if (instance == null) {
            instance = new RFIDCommandFactory();
        }
        return instance;
    }

    /**
     * Creates a request with an empty payload.
     * @param type command kind
     * @return the request
     */
    public PacketModel create(RFIDCommandType type) {
        return new PacketModel(AsDeviceConst.MSG_COMMAND, type.getCode());
    }
}
