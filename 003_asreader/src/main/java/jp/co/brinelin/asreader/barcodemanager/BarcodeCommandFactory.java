/*
 * Builds the barcode packets. Plain commands (start and stop decode, factory default, stop
 * condition query) and the engine update are reader commands of their own. Engine commands travel
 * as one SSI frame in the payload of a CMD_SSI packet; the engine answers the same way. The SSI
 * frame:
 *
 *   length | opcode | source | status | data | checksum (2 bytes, high first)
 *
 * length counts the bytes before the checksum; source is 04 from the host and 00 from the engine;
 * the checksum is the two's complement of the 16-bit sum of the bytes before it. PARAM_SEND (C6)
 * has data [beep code, {parameter, value}...] and status bit 3 set for a permanent change;
 * PARAM_REQUEST (C7) has data [parameter...]; parameters are written as SSICommandModel gives.
 */
package jp.co.brinelin.asreader.barcodemanager;

import jp.co.brinelin.asreader.a24d.communicationmanager.packet.AsReaderPacketConst.AsReaderPacket;
import jp.co.brinelin.asreader.a24d.communicationmanager.packet.PacketModel;
import jp.co.brinelin.asreader.barcodemanager.define.BarcodeConst;
import jp.co.brinelin.asreader.barcodemanager.define.SSICommandModel;

public class BarcodeCommandFactory {

    private static BarcodeCommandFactory instance;

    private BarcodeCommandFactory() {
    }

    public static BarcodeCommandFactory getInstance() {
        if (instance == null) {
            instance = new BarcodeCommandFactory();
        }
        return instance;
    }

    /**
     * A plain barcode command with no payload.
     */
    public PacketModel create(BarcodeCommandType type) {
        AsReaderPacket command;
        switch (type) {
            case START_DECODE:
                command = AsReaderPacket.CMD_START_DECODE;
                break;
            case STOP_DECODE:
                command = AsReaderPacket.CMD_STOP_DECODE;
                break;
            case FACTORY_DEFAULT:
                command = AsReaderPacket.CMD_FACTORY_DEFAULT;
                break;
            case GET_STOP_CONDITION:
            default:
                command = AsReaderPacket.CMD_GET_STOP_CONDITION;
                break;
        }
        return createPacket(command, null);
    }

    /**
     * The engine parameter of a setting, with its value for a set, alone for a query; empty for
     * the decode modes, which are the SDK's own.
     */
    public byte[] create(BarcodeConst.BarcodeSettings settings) {
        switch (settings) {
            case CHARACTER_NONE:
                return new byte[]{SSICommandModel.PARAM_CODE_ID, 0x00};
            case CHARACTER_CODE_ID_AIM:
                return new byte[]{SSICommandModel.PARAM_CODE_ID, 0x01};
            case CHARACTER_CODE_ID_SYMBOL:
                return new byte[]{SSICommandModel.PARAM_CODE_ID, 0x02};
            case CHARACTER_GET:
                return new byte[]{SSICommandModel.PARAM_CODE_ID};
            case TRIGGER_STANDARD:
                return new byte[]{(byte) SSICommandModel.PARAM_TRIGGER_MODE, 0x00};
            case TRIGGER_PRESENTATION:
                return new byte[]{(byte) SSICommandModel.PARAM_TRIGGER_MODE, 0x07};
            case PRESENTATION_GET:
                return new byte[]{(byte) SSICommandModel.PARAM_TRIGGER_MODE};
            case PREFIX_STATUS:
                return new byte[]{(byte) SSICommandModel.PARAM_SCAN_DATA_TRANSMISSION_FORMAT};
            case NOTIS_EDITING:
                return new byte[]{SSICommandModel.PARAM_NOTIS_EDITING};
            default:
                return new byte[0];
        }
    }

    /**
     * PARAM_SEND of the given parameters and values, kept in the memory given (its status byte)
     * with the given beep.
     */
    public PacketModel createSetSSIParam(byte memory, byte beep, byte[] paramData) {
        byte[] data = new byte[paramData.length + 1];
        data[0] = beep;
        System.arraycopy(paramData, 0, data, 1, paramData.length);
        return createBypassCmd(createSSIFrame(SSICommandModel.PARAM_SEND, memory, data));
    }

    /**
     * PARAM_REQUEST of the given parameters.
     */
    public PacketModel createGetSSIParam(byte[] paramNumbers) {
        return createBypassCmd(createSSIFrame(SSICommandModel.PARAM_REQUEST, (byte) 0x00, paramNumbers));
    }

    /**
     * Carries a complete SSI frame to the engine unchanged.
     */
    public PacketModel createBypassCmd(byte[] ssiFrame) {
        return createPacket(AsReaderPacket.CMD_SSI, ssiFrame);
    }

    /**
     * The engine update command with its data (null for none); the reader answers it with an
     * SSI ACK or NAK.
     */
    public PacketModel createUpdateCmd(byte[] data) {
        return createPacket(AsReaderPacket.CMD_ENGINE_UPDATE, data);
    }

    /**
     * An SSI frame from the host.
     */
    private static byte[] createSSIFrame(byte opcode, byte status, byte[] data) {
        byte[] frame = new byte[data.length + 6];
        frame[0] = (byte) (data.length + 4);
        frame[1] = opcode;
        frame[2] = SSICommandModel.SOURCE_HOST;
        frame[3] = status;
        System.arraycopy(data, 0, frame, 4, data.length);
        int checksum = ssiChecksum(frame, data.length + 4);
        frame[data.length + 4] = (byte) (checksum >> 8);
        frame[data.length + 5] = (byte) checksum;
        return frame;
    }

    /**
     * The checksum of the first count bytes: the two's complement of their 16-bit sum.
     */
    public static int ssiChecksum(byte[] frame, int count) {
        int sum = 0;
        for (int i = 0; i < count; i++) {
            sum += frame[i] & 0xFF;
        }
        return (-sum) & 0xFFFF;
    }

    private PacketModel createPacket(AsReaderPacket command, byte[] payload) {
        PacketModel packet = new PacketModel();
        packet.setCommand(AsReaderPacket.MESSAGE.getByte(), command.getByte(), payload);
        return packet;
    }
}
