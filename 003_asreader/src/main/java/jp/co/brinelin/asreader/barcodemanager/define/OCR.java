/*
 * OCR fonts the engine can enable, each with its parameter number from the engine's table.
 */
package jp.co.brinelin.asreader.barcodemanager.define;

public enum OCR {
    OCR_A(680),
    OCR_B(681),
    MICR_E13B(682),
    US_CURRENCY(683);

    private final int parameter;

    OCR(int parameter) {
        this.parameter = parameter;
    }

    public int getParameterNumber() {
        return parameter;
    }

    /**
     * The parameter number as the engine takes it (SSICommandModel.getParameterBytes).
     */
    public byte[] getHexCommand() {
        return SSICommandModel.getParameterBytes(parameter);
    }
}
