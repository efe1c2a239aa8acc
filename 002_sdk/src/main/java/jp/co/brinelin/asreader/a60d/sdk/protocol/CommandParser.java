/*
 * Turns raw bytes received from the A60D into a PacketData and hands it to the registered
 * CommandParserCallBack. Callers set the callback once, then call parse for each received message;
 * every call logs the bytes, builds a new packet and delivers it on the caller's thread.
 */
package jp.co.brinelin.asreader.a60d.sdk.protocol;

import jp.co.brinelin.asreader.a60d.sdk.device.PacketData;
import jp.co.brinelin.asreader.a60d.sdk.protocol.event.CommandParserCallBack;
import jp.co.brinelin.asreader.a60d.sdk.util.SDKLog;

/**
 * 通信パケット処理用クラスです。
 *
 */
public class CommandParser {
    private static final String TAG = CommandParser.class.getSimpleName();

    /**
     * 電文のフォーマットをチェックします。
     *
     * @param receiveValue 電文のフォーマットをチェック するデータ
     * @return bool チェック結果
     */
    private boolean checkPacketFormat(byte[]  receiveValue) {
        SDKLog.getInstance().Log(TAG,SDKLog.LogLevel.Information,"API: checkPacketFormat ");

        // TODO: パケットフォーマットのチェックを実装すると良いです。

        return true;
    }

    /**
     * Receives every parsed packet; it starts null, so setCommandParserCallBack must run before
     * the first parse call, or parse ends in a NullPointerException.
     */
    private CommandParserCallBack commandParserCallBack = null;

    /**
     * 解析用のコールバックを設定します。
     *
     * @param callBack 解析用のコールバック
     */
    public void setCommandParserCallBack(CommandParserCallBack callBack) {
        SDKLog.getInstance().Log(TAG,SDKLog.LogLevel.Debug,"API: CommandParserCallBack");
        this.commandParserCallBack = callBack;
    }

    /**
     * 電文を解析します。
     * 解析が完了すると PacketData にデータを配置し、 onReceivedParseData でパケットデータを返却します。
     *
     * @param data 解析対象のデータ
     */
    public void parse(byte[] data){
        SDKLog.getInstance().Log(TAG,SDKLog.LogLevel.Information,"API: parse data:" + SDKLog.toStringFromByte(data));

        // NOTE: 解析して PacketData へ格納
        if (!checkPacketFormat(data)){

        }
        // A fresh PacketData on each call, so a packet already delivered is never overwritten by a
        // later parse.
        PacketData packetData = new PacketData();
        packetData.createPacketFromByte(data);

        this.commandParserCallBack.onReceivedParseData(packetData);
    }
}
