package jp.co.brinelin.asreader.a60d.sdk.device.event;

/**
 * BLE 接続処理の通知インターフェースです。
 */
public interface ConnectionManagerCallBack {

    /**
     * Android端末とA60D間のBLE接続結果です。
     * BLE接続／切断に伴い呼び出されます。
     *
     * @param result 接続結果 true:接続 false:切断
     */
    void onReceivedBleConnection(boolean result);

    /**
     * A60Dから受信したコマンドデータです。
     *
     * @param data A60Dから受信したコマンドデータ
     */
    void onReceivedData(byte[] data);
}
