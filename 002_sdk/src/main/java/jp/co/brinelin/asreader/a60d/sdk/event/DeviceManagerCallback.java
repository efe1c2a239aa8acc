package jp.co.brinelin.asreader.a60d.sdk.event;

import java.util.Map;

import jp.co.brinelin.asreader.a60d.sdk.type.ask.TriggerStatus;

/**
 * BLEデバイスへのコールバックインターフェースです。
 *
 * @see DeviceManagerCallback
 */
public interface DeviceManagerCallback {
    /**
     * BLE接続時の接続結果の通知です。
     * @param result 接続結果
     */
    void onConnect(boolean result);
    /**
     * A60Dコントローラのバージョンコードを通知します。
     */
    void onReceiveModuleVersion(String version);
    /**
     * 電池電圧値の通知です。
     * @param value 電池電圧値
     */
    void onReceivedBattery(int value);
    /**
     * A60Dセンサ部の状態の通知です。
     * ユーザーボタンの操作、センサ検知(Trigger)状態を通知します。
     * @param status センサ部の状態
     */
    void onReceivedTriggerState(TriggerStatus status);
    /**
     * A60D 初期設定完了時の通知です。
     * センサー閾値(デフォルトの閾値)の設定とBluetoothペアリングコードの設定後、呼び出されます。
     * 初期設定終了後、即時にセンサ検知が有効となります。
     * @param result 設定状態
     */
    void onCompletedPreparation(boolean result);
    /**
     * A60D 設定情報の通知です。
     * @param value 設定情報
     */
    void onReceivedSettingParameter(Map<String, String> value);
    /**
     * A60Dからのエラー通知です。
     * @param msg エラーメッセージ
     */
    void onDeviceManagerError(String msg);
}
