package jp.co.brinelin.asreader.a60d.sdk.event;

import java.util.List;

import jp.co.brinelin.asreader.a60d.sdk.protocol.JVMAModel;
import jp.co.brinelin.asreader.a60d.sdk.protocol.JVMARecord;

/**
 * ASKManager へのコールバックインターフェースです。
 */
public interface ASKManagerCallBack {
    /**
     * ASKManagerの処理エラーの通知です。処理エラー発生時に呼び出されます。
     * @param message エラーメッセージ
     */
    void onReceiveASKCommandMessage(String message);
    /**
     * A60Dからのエラー通知です。エラー発生時に呼び出されます。
     * @param message エラーメッセージ
     */
    void onASKManagerError(String message);

    /**
     * 雌雄鑑別結果の通知です。
     * @param record 雌雄鑑別結果
     * @param sex 雌雄鑑別結果
     */
    void onReceivedJVMAResult(List<JVMARecord> record, JVMAModel sex);
}
