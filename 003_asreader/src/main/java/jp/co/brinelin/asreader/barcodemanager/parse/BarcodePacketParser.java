/*
 * Reads the barcode packets the reader sends (the SSI frame is described in
 * BarcodeCommandFactory). An SSI carrier packet holds one frame of the engine, read against the
 * action of the last SSI request: CMD_ACK and CMD_NAK give SUCCESS or FAILURE, a PARAM_SEND gives
 * the value of the parameter that action asked for (or fills the held symbology, OCR or security
 * entries), a management (RSM) reply goes on as a bypass reply, and DECODE_DATA as decoded data.
 * A frame with a wrong length or checksum is dropped. Plain packets carry decoded data, the stop
 * condition, or a failure of a barcode command (only a refused start decode is reported).
 */
package jp.co.brinelin.asreader.barcodemanager.parse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.co.brinelin.asreader.a24d.communicationmanager.packet.AsReaderPacketConst;
import jp.co.brinelin.asreader.a24d.communicationmanager.packet.AsReaderPacketConst.AsReaderPacket;
import jp.co.brinelin.asreader.a24d.communicationmanager.packet.PacketModel;
import jp.co.brinelin.asreader.a60d.sdk.util.SDKLog;
import jp.co.brinelin.asreader.a60d.sdk.util.SDKLog.LogLevel;
import jp.co.brinelin.asreader.barcodemanager.BarcodeCommandFactory;
import jp.co.brinelin.asreader.barcodemanager.SymbologyInfoModel;
import jp.co.brinelin.asreader.barcodemanager.define.BarcodeConst.BarcodeCommandAction;
import jp.co.brinelin.asreader.barcodemanager.define.BarcodeManagerError;
import jp.co.brinelin.asreader.barcodemanager.define.BarcodeResult;
import jp.co.brinelin.asreader.barcodemanager.define.BarcodeResult.Result;
import jp.co.brinelin.asreader.barcodemanager.define.SSICommandModel;
import jp.co.brinelin.asreader.barcodemanager.define.SecurityLevels;
import jp.co.brinelin.asreader.barcodemanager.model.OCRInfoModel;
import jp.co.brinelin.asreader.barcodemanager.model.SecurityInfoModel;

public class BarcodePacketParser {
    private static final String TAG = "[AsReaderSDK] " + BarcodePacketParser.class.getSimpleName();
    /**
     * Results of the scan data transmission format values 0 to 7.
     */
    private static final Result[] FORMATS = {
            Result.FORMAT_DATA_AS_IS, Result.FORMAT_DATA_SUFFIX_TYPE1, Result.FORMAT_DATA_SUFFIX_TYPE2,
            Result.FORMAT_DATA_SUFFIX_TYPE3, Result.FORMAT_PREFIX_DATA, Result.FORMAT_PREFIX_DATA_SUFFIX_TYPE1,
            Result.FORMAT_PREFIX_DATA_SUFFIX_TYPE2, Result.FORMAT_PREFIX_DATA_SUFFIX_TYPE3};

    private static BarcodePacketParser instance;

    private BarcodePacketParserCallback callback;
    private ArrayList<SymbologyInfoModel> symbologyInfoArray = new ArrayList<>();
    private ArrayList<OCRInfoModel> ocrInfoArray = new ArrayList<>();
    private ArrayList<SecurityInfoModel> securityInfoArray = new ArrayList<>();

    private BarcodePacketParser() {
    }

    public static BarcodePacketParser getInstance() {
        if (instance == null) {
            instance = new BarcodePacketParser();
        }
        return instance;
    }

    public void setCallback(BarcodePacketParserCallback callback) {
        this.callback = callback;
    }

    /**
     * The symbologies of the pending request, filled from a query's reply.
     */
    public void setSymbologyInfoArray(ArrayList<SymbologyInfoModel> array) {
        symbologyInfoArray = array;
    }

    public void setOCRInfoArray(ArrayList<OCRInfoModel> array) {
        ocrInfoArray = array;
    }

    public void setSecurityInfoArray(ArrayList<SecurityInfoModel> array) {
        securityInfoArray = array;
    }

    /**
     * Reads the SSI frame in the payload of reply against the action of the last SSI request
     * (lastSent is that request).
     */
    public void parseSSIPacket(PacketModel reply, PacketModel lastSent, BarcodeCommandAction action) {
        byte[] frame = reply.getPayload();
        int length = (frame.length > 0) ? frame[0] & 0xFF : 0;
        if (frame.length < 6 || length != frame.length - 2
                || BarcodeCommandFactory.ssiChecksum(frame, length) != ((frame[length] & 0xFF) << 8 | (frame[length + 1] & 0xFF))) {
            SDKLog.getInstance().Log(TAG, LogLevel.Error, "SSI frame dropped: " + SDKLog.toStringFromByte(frame));
            return;
        }
        if (callback == null) {
            return;
        }
        byte opcode = frame[1];
        byte[] data = Arrays.copyOfRange(frame, 4, length);
        switch (opcode) {
            case SSICommandModel.CMD_ACK:
                callback.onParsedBarcodeResponse(action, new BarcodeResult(Result.SUCCESS, opcode & 0xFF, data));
                break;
            case SSICommandModel.CMD_NAK:
                callback.onParsedBarcodeResponse(action, new BarcodeResult(Result.FAILURE, opcode & 0xFF, data));
                break;
            case SSICommandModel.PARAM_SEND:
                callback.onParsedBarcodeResponse(action, parseParameters(action, data));
                break;
            case SSICommandModel.SSI_MGMT_COMMAND:
                callback.onBypass(action, data);
                break;
            case SSICommandModel.DECODE_DATA:
                // The first data byte is the barcode type.
                callback.onParsedBarcodeDecodeData(Arrays.copyOfRange(data, Math.min(1, data.length), data.length));
                break;
            default:
                SDKLog.getInstance().Log(TAG, LogLevel.Information, "SSI opcode ignored: " + String.format("%02X", opcode));
                break;
        }
    }

    /**
     * Reads a plain barcode packet.
     */
    public void parsePacket(PacketModel packet) {
        if (callback == null) {
            return;
        }
        byte[] payload = packet.getPayload();
        switch (AsReaderPacketConst.getAsReaderPacket(packet.getCommand())) {
            case CMD_BARCODE_DATA:
                callback.onParsedBarcodeDecodeData(payload);
                break;
            case CMD_GET_STOP_CONDITION:
                callback.onParsedBarcodeResponse(BarcodeCommandAction.GET_INFO_STOP_CONDITION,
                        new BarcodeResult(Result.SUCCESS, packet.getCommand() & 0xFF, payload));
                break;
            case CMD_FAILED:
                // Payload [x, failed command, error code]; only a refused start has an error of its own.
                if (payload.length > 1 && payload[1] == AsReaderPacket.CMD_START_DECODE.getByte()) {
                    callback.onParsedBarcodeError(BarcodeManagerError.COMMAND_ERROR_START_DECODE_FAILED);
                    break;
                }
                SDKLog.getInstance().Log(TAG, LogLevel.Information, "Failure ignored: " + SDKLog.toStringFromByte(payload));
                break;
            default:
                SDKLog.getInstance().Log(TAG, LogLevel.Information, "Packet ignored: " + String.format("%02X", packet.getCommand()));
                break;
        }
    }

    /**
     * The parameter numbers and values of PARAM_SEND data [beep code, {parameter, value}...], in
     * their order; a parameter above 0xEF takes a prefix byte F0, F1 or F2.
     */
    private static Map<Integer, Integer> decodeParameters(byte[] data) {
        Map<Integer, Integer> values = new LinkedHashMap<>();
        int i = 1;
        while (i < data.length) {
            int number = data[i++] & 0xFF;
            if (number >= SSICommandModel.PARAMETER_PREFIX && number <= SSICommandModel.PARAMETER_PREFIX + 2) {
                if (i >= data.length) {
                    break;
                }
                number = ((number - SSICommandModel.PARAMETER_PREFIX + 1) << 8) | (data[i++] & 0xFF);
            }
            if (i >= data.length) {
                break;
            }
            values.put(number, data[i++] & 0xFF);
        }
        return values;
    }

    private BarcodeResult parseParameters(BarcodeCommandAction action, byte[] data) {
        Map<Integer, Integer> values = decodeParameters(data);
        BarcodeResult result = new BarcodeResult(Result.SUCCESS, SSICommandModel.PARAM_SEND & 0xFF, data);
        Integer value;
        switch (action) {
            case GET_INFO_CODE_ID_ENABLE:
            case GET_INFO_CHARACTER_STATUS:
                value = values.get(SSICommandModel.PARAM_CODE_ID);
                result.setResult(value == null ? Result.UNKNOWN : value == 0 ? Result.CHARACTER_NONE
                        : value == 1 ? Result.CHARACTER_AIM : value == 2 ? Result.CHARACTER_SYMBOL : Result.UNKNOWN);
                break;
            case GET_INFO_SCAN_DATA_TRANSMISSION_FORMAT:
                value = values.get(SSICommandModel.PARAM_SCAN_DATA_TRANSMISSION_FORMAT);
                result.setResult(value != null && value < FORMATS.length ? FORMATS[value] : Result.UNKNOWN);
                break;
            case GET_INFO_PRESENTATION_MODE:
                value = values.get(SSICommandModel.PARAM_TRIGGER_MODE);
                result.setResult(value == null ? Result.UNKNOWN : value == 0 ? Result.TRIGGER_STANDARD
                        : value == 7 ? Result.TRIGGER_PRESENTATION : Result.UNKNOWN);
                break;
            case GET_INFO_NOTIS_EDITING:
                value = values.get(SSICommandModel.PARAM_NOTIS_EDITING);
                result.setResult(value == null ? Result.UNKNOWN : value != 0 ? Result.ENABLE : Result.DISABLE);
                break;
            case GET_INFO_SYMBOLOGIES_ENABLE_STATUS:
                for (SymbologyInfoModel model : symbologyInfoArray) {
                    value = values.get(model.symbology.getParameterNumber());
                    if (value != null) {
                        model.isEnableStatus = (value != 0);
                    }
                }
                result.setSymbologyInfoList(symbologyInfoArray);
                break;
            case GET_INFO_OCR_ENABLE_STATUS:
                for (OCRInfoModel model : ocrInfoArray) {
                    value = values.get(model.ocr.getParameterNumber());
                    if (value != null) {
                        model.isEnableStatus = (value != 0);
                    }
                }
                result.setOCRInfoList(ocrInfoArray);
                break;
            case GET_INFO_SECURITY_LEVEL_ENABLE_STATUS:
                for (SecurityInfoModel model : securityInfoArray) {
                    value = values.get(model.securityLevelType.getParameterNumber());
                    SecurityLevels.SecurityLevel level = (value == null) ? null : SecurityLevels.SecurityLevel.valueOfNum(value);
                    if (level != null) {
                        model.securityLevel = level;
                    }
                }
                result.setSecurityInfoList(securityInfoArray);
                break;
            default:
                break;
        }
        return result;
    }
}
