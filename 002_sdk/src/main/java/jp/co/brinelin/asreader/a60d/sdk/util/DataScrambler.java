/*
 * XOR-scrambles byte arrays with a five-byte pattern derived from a terminal password, and derives
 * a five-byte offline password from a five-byte BCD code. The pattern is a static array that every
 * caller shares: makeScramblePattern fills it, scramble reads it and clearScramblePattern zeroes
 * it. scramble must therefore run after the matching makeScramblePattern.
 */
package jp.co.brinelin.asreader.a60d.sdk.util;

import java.util.Arrays;

public class DataScrambler {

    public static synchronized DataScrambler getInstance() {
        if (DataScrambler.instance == null) {
            DataScrambler.instance = new DataScrambler();
        }
        return DataScrambler.instance;
    }
    private static DataScrambler instance;

    private static byte[] scramblePattern = new byte[5];
    private static final String TAG = DataScrambler.class.getSimpleName();

    private DataScrambler() {

    }

    //データスクランブル
    public static byte[] scramble(byte[] data) {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "scramble ");
        byte[] result = new byte[data.length];

        // Byte i is XORed with pattern[i % 5], so byte 7 uses pattern[2]. XOR is its own inverse,
        // so scrambling the result again with the same pattern restores the input.
        for (int i = 0; i < data.length; i++) {
            result[i] = (byte) (data[i] ^ scramblePattern[i % 5]);
        }
        return result;
    }

    //パスワード作成
    public static byte[] makeOfflinePassword(byte[] handyterminalCode) {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "makeOfflinePassword " + handyterminalCode.toString());
        byte[] htCode = handyterminalCode;
        byte[] offpw = new byte[5];
        offpw[0] = (byte) ((((htCode[0] & 0xF0) >> 4) * 10 + (htCode[0] & 0x0F) + 0x3B) % 100);
        offpw[1] = (byte) ((((htCode[1] & 0xF0) >> 4) * 10 + (htCode[1] & 0x0F) + 0x0C) % 100);
        offpw[2] = (byte) ((((htCode[2] & 0xF0) >> 4) * 10 + (htCode[2] & 0x0F) + 0x03) % 100);
        offpw[3] = (byte) ((((htCode[3] & 0xF0) >> 4) * 10 + (htCode[3] & 0x0F) + 0x54) % 100);
        offpw[4] = (byte) ((((htCode[4] & 0xF0) >> 4) * 10 + (htCode[4] & 0x0F) + 0x4C) % 100);
        offpw[0] = (byte) ((offpw[0] / 10 << 4) + offpw[0] % 10);
        offpw[1] = (byte) ((offpw[1] / 10 << 4) + offpw[1] % 10);
        offpw[2] = (byte) ((offpw[2] / 10 << 4) + offpw[2] % 10);
        offpw[3] = (byte) ((offpw[3] / 10 << 4) + offpw[3] % 10);
        offpw[4] = (byte) ((offpw[4] / 10 << 4) + offpw[4] % 10);
        return offpw;
    }

    //ハンディーターミナルパスワードを設定
    public void makeScramblePattern(byte[] terminalPassword) {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "makeScramblePattern " + terminalPassword.toString());
        byte[] pswd = terminalPassword;
        // Each pattern byte is the complement of one password byte XORed with another. For pswd[0]
        // = 0x12 and pswd[4] = 0x34, ~0x12 is 0xED, and 0xED XOR 0x34 gives 0xD9.
        scramblePattern[0] = (byte) (~pswd[0] ^ pswd[4]);
        scramblePattern[1] = (byte) (~pswd[1] ^ pswd[0]);
        scramblePattern[2] = (byte) (~pswd[2] ^ pswd[3]);
        scramblePattern[3] = (byte) (~pswd[3] ^ pswd[1]);
        scramblePattern[4] = (byte) (~pswd[4] ^ pswd[2]);
    }

    //ハンディーターミナルパスワードをクリア
    public void clearScramblePattern() {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "clearScramblePattern ");
        Arrays.fill(scramblePattern, (byte) 0x00);
    }
}
