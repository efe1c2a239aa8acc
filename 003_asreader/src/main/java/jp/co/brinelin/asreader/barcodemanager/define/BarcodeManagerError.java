/*
 * Errors BarcodeManager reports through onBarcodeManagerError.
 */
package jp.co.brinelin.asreader.barcodemanager.define;

public enum BarcodeManagerError {
    /** A packet could not be sent. */
    COMMAND_ERROR_COMMAND_SEND_FAILED,
    /** The setup after connecting could not be sent after three retries. */
    COMMAND_ERROR_INITIALIZE_FAILED,
    /** The reader refused to start decoding. */
    COMMAND_ERROR_START_DECODE_FAILED,
    /** The reader refused another barcode command. */
    COMMAND_ERROR_COMMAND_FAILED
}
