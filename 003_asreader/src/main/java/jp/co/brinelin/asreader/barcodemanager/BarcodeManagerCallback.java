/*
 * What BarcodeManager reports to the app.
 */
package jp.co.brinelin.asreader.barcodemanager;

import java.util.Map;

import jp.co.brinelin.asreader.barcodemanager.define.BarcodeConst;
import jp.co.brinelin.asreader.barcodemanager.define.BarcodeManagerError;
import jp.co.brinelin.asreader.barcodemanager.define.BarcodeResult;

public interface BarcodeManagerCallback {
    /**
     * The setup after connecting has finished; decoding can start.
     */
    void onBarcodeManagerStandByReady();

    /**
     * Decoded data as the reader sent it.
     */
    void onReceivedBarcodeDecodeData(byte[] barcodeData);

    /**
     * Decoded data as text, without prefix, suffixes and Code ID, which go into parameters
     * (Key_ParameterPrefix, Key_ParameterSuffix1, Key_ParameterSuffix2, Key_ParameterSymbol,
     * Key_ParameterAIM).
     */
    void onReceivedBarcodeDecodeData(String barcode, Map<String, String> parameters);

    void onReceivedResponse(BarcodeConst.BarcodeCommandAction action, BarcodeResult result);

    void onBarcodeManagerError(BarcodeManagerError error);
}
