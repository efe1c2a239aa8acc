/*
 * One symbology with its enable state: set in a request, filled from the engine's reply to a
 * query.
 */
package jp.co.brinelin.asreader.barcodemanager;

import jp.co.brinelin.asreader.barcodemanager.define.Symbology;

public class SymbologyInfoModel {
    public Symbology symbology;
    public boolean isEnableStatus;

    public SymbologyInfoModel(Symbology symbology, boolean isEnableStatus) {
        this.symbology = symbology;
        this.isEnableStatus = isEnableStatus;
    }
}
