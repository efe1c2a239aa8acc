/*
 * One OCR font with its enable state: set in a request, filled from the engine's reply to a query.
 */
package jp.co.brinelin.asreader.barcodemanager.model;

import jp.co.brinelin.asreader.barcodemanager.define.OCR;

public class OCRInfoModel {
    public OCR ocr;
    public boolean isEnableStatus;

    public OCRInfoModel(OCR ocr, boolean isEnableStatus) {
        this.ocr = ocr;
        this.isEnableStatus = isEnableStatus;
    }
}
