/*
 * What BarcodePacketParser hands to BarcodeManager.
 */
package jp.co.brinelin.asreader.barcodemanager.parse;

import jp.co.brinelin.asreader.barcodemanager.define.BarcodeConst;
import jp.co.brinelin.asreader.barcodemanager.define.BarcodeManagerError;
import jp.co.brinelin.asreader.barcodemanager.define.BarcodeResult;

public interface BarcodePacketParserCallback {
    void onParsedBarcodeDecodeData(byte[] decodeData);

    void onParsedBarcodeError(BarcodeManagerError error);

    void onParsedBarcodeResponse(BarcodeConst.BarcodeCommandAction action, BarcodeResult result);

    /**
     * The data of an engine management (RSM) reply, read against the pending action.
     */
    void onBypass(BarcodeConst.BarcodeCommandAction action, byte[] data);
}
