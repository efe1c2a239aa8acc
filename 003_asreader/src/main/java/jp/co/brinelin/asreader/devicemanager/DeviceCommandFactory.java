/*
 * Builds a new command packet for each DeviceCommandType: message type MESSAGE, the command code,
 * and the leading payload bytes that DeviceManager does not add itself. Reader info asks for the
 * information text (B2). The sleep commands begin with a selector, 00 time, 01 beep, 02 both; a
 * set then gives the count of values that DeviceManager appends, the same layout as the reader's
 * reply [selector, count, values].
 */
package jp.co.brinelin.asreader.devicemanager;

import jp.co.brinelin.asreader.a24d.communicationmanager.packet.AsReaderPacketConst.AsReaderPacket;
import jp.co.brinelin.asreader.a24d.communicationmanager.packet.PacketModel;
import jp.co.brinelin.asreader.devicemanager.DeviceConst.DeviceCommandType;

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

    public PacketModel create(DeviceCommandType type) {
        AsReaderPacket command;
        byte[] payload = null;
        switch (type) {
            case READER_INFO:
                command = AsReaderPacket.CMD_GET_READER_INFO;
                payload = new byte[]{(byte) 0xB2};
                break;
            case SET_READER_SETTING:
                command = AsReaderPacket.CMD_SET_DEVICE_SETTINGS;
                break;
            case GET_READER_SETTING:
                command = AsReaderPacket.CMD_GET_DEVICE_SETTINGS;
                break;
            case GET_SLEEP_TIME:
                command = AsReaderPacket.CMD_GET_MODULE_SLEEP_SETTING;
                payload = new byte[]{0x00};
                break;
            case GET_SLEEP_BEEP:
                command = AsReaderPacket.CMD_GET_MODULE_SLEEP_SETTING;
                payload = new byte[]{0x01};
                break;
            case GET_SLEEP_TIME_AND_BEEP:
                command = AsReaderPacket.CMD_GET_MODULE_SLEEP_SETTING;
                payload = new byte[]{0x02};
                break;
            case SET_SLEEP_TIME:
                command = AsReaderPacket.CMD_SET_MODULE_SLEEP_SETTING;
                payload = new byte[]{0x00, 0x01};
                break;
            case SET_SLEEP_BEEP:
                command = AsReaderPacket.CMD_SET_MODULE_SLEEP_SETTING;
                payload = new byte[]{0x01, 0x01};
                break;
            case SET_SLEEP_TIME_AND_BEEP:
                command = AsReaderPacket.CMD_SET_MODULE_SLEEP_SETTING;
                payload = new byte[]{0x02, 0x02};
                break;
            case SET_HID_MODE:
            case GET_HID_MODE:
            default:
                command = AsReaderPacket.CMD_HID_MODE;
                break;
        }
        PacketModel packet = new PacketModel();
        packet.setCommand(AsReaderPacket.MESSAGE.getByte(), command.getByte(), payload);
        return packet;
    }
}
