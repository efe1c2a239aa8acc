/*
 * Symbologies the engine can enable or disable, each with the parameter number of its enable
 * switch from the engine's table.
 */
package jp.co.brinelin.asreader.barcodemanager.define;

public enum Symbology {
    CODE39(0x00),
    UPC_A(0x01),
    UPC_E(0x02),
    EAN13(0x03),
    EAN8(0x04),
    DISCRETE_2OF5(0x05),
    INTERLEAVED_2OF5(0x06),
    CODABAR(0x07),
    CODE128(0x08),
    CODE93(0x09),
    CODE11(0x0A),
    MSI(0x0B),
    UPC_E1(0x0C),
    TRIOPTIC_CODE39(0x0D),
    GS1_128(0x0E),
    PDF417(0x0F),
    BOOKLAND_EAN(0x53),
    ISBT128(0x54),
    MICRO_PDF417(0xE3),
    DATA_MATRIX(292),
    QR_CODE(293),
    MAXICODE(294),
    GS1_DATABAR_14(338),
    GS1_DATABAR_LIMITED(339),
    GS1_DATABAR_EXPANDED(340),
    MICRO_QR(573),
    AZTEC(574);

    private final int parameter;

    Symbology(int parameter) {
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
