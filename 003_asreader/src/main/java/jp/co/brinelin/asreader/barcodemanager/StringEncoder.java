/*
 * Turns decoded bytes into text in the charset the QR encode mode names, or, in AUTO mode, in the
 * charset the bytes themselves show: UTF-8 when they are well-formed UTF-8 (plain ASCII is), else
 * Shift_JIS, else EUC-JP, each decoded strictly; bytes none of them accepts are UNKNOWN.
 */
package jp.co.brinelin.asreader.barcodemanager;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;

import jp.co.brinelin.asreader.barcodemanager.define.BarcodeConst;

public class StringEncoder {
    private static StringEncoder instance;

    public enum StringEncodeType {
        AUTO(null),
        UTF_8("UTF-8"),
        SHIFT_JIS("Shift_JIS"),
        EUC_JP("EUC-JP"),
        ISO_8859_1("ISO-8859-1"),
        UNKNOWN(null);

        private final String charsetName;

        StringEncodeType(String charsetName) {
            this.charsetName = charsetName;
        }

        /**
         * The type of a QR encode mode (the same name).
         */
        public static StringEncodeType getEncodeMode(BarcodeConst.QREncodeMode mode) {
            return valueOf(mode.name());
        }
    }

    /**
     * The charsets AUTO tries, in order.
     */
    private static final StringEncodeType[] DETECTION_ORDER = {
            StringEncodeType.UTF_8, StringEncodeType.SHIFT_JIS, StringEncodeType.EUC_JP};

    private StringEncoder() {
    }

    public static StringEncoder getInstance() {
        if (instance == null) {
            instance = new StringEncoder();
        }
        return instance;
    }

    /**
     * The first charset of DETECTION_ORDER that decodes all the bytes, or UNKNOWN.
     */
    public StringEncodeType checkIncludeCharacter2(byte[] data) {
        for (StringEncodeType type : DETECTION_ORDER) {
            try {
                Charset.forName(type.charsetName).newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(data));
                return type;
            } catch (CharacterCodingException e) {
                // Not this charset: try the next.
            }
        }
        return StringEncodeType.UNKNOWN;
    }

    /**
     * The Java charset name of a type; null for AUTO and UNKNOWN.
     */
    public String getEncodeTypeString(StringEncodeType type) {
        return type.charsetName;
    }

    /**
     * The bytes as text in the named charset; null when there is no such charset.
     */
    public String encodeByteData(byte[] data, String charsetName) {
        try {
            return new String(data, Charset.forName(charsetName));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
