/*
 * Turns the parts of a modulation label, as RFIDManager builds it from a get-modulation reply
 * ("250KHz, M4, DR=64/3"), back into the bytes of the set-modulation request. RFIDManager passes
 * each part with the space that follows the comma, so the text is trimmed first.
 */
package jp.co.brinelin.asreader.a3xd.sdk.utility;

/**
 * Byte values of the receive modulation and divide ratio labels.
 */
public class ModulationMode {
    private ModulationMode() {
    }

    /**
     * @param rxMod "FM0", "M2", "M4" or "M8"
     * @return 0, 1, 2 or 3; (byte)0xFF for any other text, which names no modulation
     */
    public static byte getRxMod(String rxMod) {
        switch (rxMod.trim()) {
            case "FM0":
                return 0;
            case "M2":
                return 1;
            case "M4":
                return 2;
            case "M8":
                return 3;
            default:
                return (byte) 0xFF;
        }
    }

    /**
     * @param dr "DR=8" or "DR=64/3"
     * @return 0 for "DR=8" (DR81) and 1 (DR643) for anything else, as the reply side labels every
     * byte but 0 "DR=64/3"
     */
    public static byte getDR(String dr) {
        return dr.trim().equals("DR=8") ? (byte) 0 : (byte) 1;
    }
}
