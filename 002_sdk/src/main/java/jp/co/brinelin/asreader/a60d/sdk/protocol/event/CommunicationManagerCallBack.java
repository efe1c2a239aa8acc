package jp.co.brinelin.asreader.a60d.sdk.protocol.event;

import jp.co.brinelin.asreader.a60d.sdk.device.PacketData;

public interface CommunicationManagerCallBack {

    /**
     * BLE接続、切断時点、イベント発生時に、呼ばれる関数
     *
     * @param isConnect
     */
    default void onReceivedBleConnection(boolean isConnect) {
    }

    /**
     * ASK，JVMAの受信結果コールバック
     * また、JVMADataのチャンクデータの場合、一度だけデータが渡される。
     *
     * @param data 受信したデータ
     */
    void onReceivedJVMAPacket(PacketData data);

    /**
     * ASK、JVMA以外、受信結果コールバック。
     * コンソールなどのレスポンスが返ってくるデータ。
     *
     * @param data 受信したデータ
     */
    void onReceivedDevicePacket(PacketData data);
}
