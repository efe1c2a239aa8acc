package jp.co.brinelin.asreader.a60d.sdk.protocol.event;

import jp.co.brinelin.asreader.a60d.sdk.device.PacketData;

/**
 * 通信マネージャーからのレスポンスを取得するCallBack。 通信マネージャー ->
 * コマンドハンドラー間CallBack。 主に通信確認に使用。
 *
 */
public interface CommandParserCallBack {
    /**
     * レシーブしたデータをパケットで返す。
     *
     * @param data パケットデータ
     */
    void onReceivedParseData(PacketData data);
}
