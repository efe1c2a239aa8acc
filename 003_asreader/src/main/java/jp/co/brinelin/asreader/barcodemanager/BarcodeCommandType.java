/*
 * Plain (non-SSI) barcode commands that BarcodeCommandFactory builds.
 */
package jp.co.brinelin.asreader.barcodemanager;

public enum BarcodeCommandType {
    START_DECODE,
    STOP_DECODE,
    FACTORY_DEFAULT,
    GET_STOP_CONDITION
}
