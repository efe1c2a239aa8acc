/*
 * Builds the device requests. create gives an empty request frame (PacketModel) of the CP210x
 * readers for one DeviceCommandType. sendPacket gives the raw frame of the M30S reader:
 *
 *   7E (PACKET_PREFIX) | cmd | param | data | 0D 0A (PACKET_SUFFIX)
 *
 * where cmd is 'r' 0x72 (get), 'w' 0x77 (set) or 'a' 0x61 (action), param is one of the
 * PARAM_ or SUBCMD_ bytes of AsDeviceConst, and data, which may be absent, is the value as the
 * caller built it. For example setting the output power to 200 gives 7E 77 70 32 30 30 0D 0A.
 */
package jp.co.brinelin.asreader.a3xd.sdk.manager;

import jp.co.brinelin.asreader.a3xd.sdk.common.AsDeviceConst;
import jp.co.brinelin.asreader.a3xd.sdk.utility.PacketModel;

/**
 * Factory of the device requests.
 */
public class DeviceCommandFactory {
    private static DeviceCommandFactory instance;

    private DeviceCommandFactory() {
    }

    public static DeviceCommandFactory getInstance() {
        if (instance == null) {
            instance = new DeviceCommandFactory();
        }
        return instance;
    }

    /**
     * Creates a request with an empty payload.
     * @param type command kind
     * @return the request
     */
    public PacketModel create(DeviceCommandType type) {
        return new PacketModel(AsDeviceConst.MSG_COMMAND, type.getCode());
    }

    /**
     * Builds an M30S frame.
     * @param cmd 'r' get, 'w' set or 'a' action
     * @param param parameter or sub-command byte
     * @param data value bytes, or null for none
     * @return the frame to send with USBManager.sendData
     */
    public byte[] sendPacket(byte cmd, byte param, byte[] data) {
        int dataLength = data == null ? 0 : data.length;
        byte[] packet = new byte[dataLength + 5];
        packet[0] = AsDeviceConst.PACKET_PREFIX;
        packet[1] = cmd;
        packet[2] = param;
        if (data != null) {
            System.arraycopy(data, 0, packet, 3, dataLength);
        }
        packet[3 + dataLength] = AsDeviceConst.PACKET_SUFFIX[0];
        packet[4 + dataLength] = AsDeviceConst.PACKET_SUFFIX[1];
        return packet;
    }
}
