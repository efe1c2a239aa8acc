/*
 * Hex text conversions: an EPC given as hex text becomes the bytes sent to the reader, and reply
 * bytes become hex text that DeviceManager cuts by character offset (two characters a byte).
 */
package jp.co.brinelin.asreader.a3xd.sdk.common;

/**
 * Hex text to bytes and back.
 */
public class Convert {
    private Convert() {
    }

    /**
     * Converts hex text to bytes, two digits a byte: "E2001A" gives E2 00 1A.
     * @param hex hex digits, upper or lower case, no separators
     * @return the bytes; an empty array for null
     * @throws IllegalArgumentException if the text has an odd length or a non-hex character
     */
    public static byte[] toBytes(String hex) {
        if (hex == null) {
            return new byte[0];
        }
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("Hex text of odd length: " + hex);
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(i * 2), 16);
            int low = Character.digit(hex.charAt(i * 2 + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Not hex text: " + hex);
            }
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }

    /**
     * Converts values 0 to 255 to hex text, two upper-case digits each, no separators:
     * {0xB0, 0x01} gives "B001".
     * @param data byte values
     * @return the hex text
     */
    public static String toStringHEX(int[] data) {
        StringBuilder sb = new StringBuilder();
        for (int value : data) {
            sb.append(String.format("%02X", value & 0xFF));
        }
        return sb.toString();
    }
}
