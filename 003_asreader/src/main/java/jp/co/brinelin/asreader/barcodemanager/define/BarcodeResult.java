/*
 * A parsed reply: its result, the SSI opcode it came with (or the reader's command code for a
 * plain reply), its data bytes, and for a symbology, OCR or security query the requested entries
 * with the values the engine gave.
 */
package jp.co.brinelin.asreader.barcodemanager.define;

import java.util.ArrayList;

import jp.co.brinelin.asreader.barcodemanager.SymbologyInfoModel;
import jp.co.brinelin.asreader.barcodemanager.model.OCRInfoModel;
import jp.co.brinelin.asreader.barcodemanager.model.SecurityInfoModel;

public class BarcodeResult {

    /**
     * FORMAT_* are the values 0 to 7 of the scan data transmission format; CHARACTER_* those of
     * the Code ID transmission; TRIGGER_* those of the trigger mode; ENABLE/DISABLE a switch.
     */
    public enum Result {
        UNKNOWN,
        SUCCESS,
        FAILURE,
        CHARACTER_NONE,
        CHARACTER_AIM,
        CHARACTER_SYMBOL,
        FORMAT_DATA_AS_IS,
        FORMAT_DATA_SUFFIX_TYPE1,
        FORMAT_DATA_SUFFIX_TYPE2,
        FORMAT_DATA_SUFFIX_TYPE3,
        FORMAT_PREFIX_DATA,
        FORMAT_PREFIX_DATA_SUFFIX_TYPE1,
        FORMAT_PREFIX_DATA_SUFFIX_TYPE2,
        FORMAT_PREFIX_DATA_SUFFIX_TYPE3,
        TRIGGER_STANDARD,
        TRIGGER_PRESENTATION,
        ENABLE,
        DISABLE
    }

    private Result result;
    private final int status;
    private final byte[] data;
    private ArrayList<SymbologyInfoModel> symbologyInfoList = new ArrayList<>();
    private ArrayList<OCRInfoModel> ocrInfoList = new ArrayList<>();
    private ArrayList<SecurityInfoModel> securityInfoList = new ArrayList<>();

    public BarcodeResult(Result result, int status, byte[] data) {
        this.result = result;
        this.status = status;
        this.data = (data == null) ? new byte[0] : data;
    }

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    public int getStatus() {
        return status;
    }

    public byte[] getData() {
        return data;
    }

    public ArrayList<SymbologyInfoModel> getSymbologyInfoList() {
        return symbologyInfoList;
    }

    public void setSymbologyInfoList(ArrayList<SymbologyInfoModel> list) {
        symbologyInfoList = list;
    }

    public ArrayList<OCRInfoModel> getOCRInfoList() {
        return ocrInfoList;
    }

    public void setOCRInfoList(ArrayList<OCRInfoModel> list) {
        ocrInfoList = list;
    }

    public ArrayList<SecurityInfoModel> getSecurityInfoList() {
        return securityInfoList;
    }

    public void setSecurityInfoList(ArrayList<SecurityInfoModel> list) {
        securityInfoList = list;
    }
}
