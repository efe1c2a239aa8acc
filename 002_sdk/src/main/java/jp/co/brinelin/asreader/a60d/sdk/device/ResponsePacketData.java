/*
 * Response packet type whose byte form is simply the inherited packet array, returned as it is.
 */
package jp.co.brinelin.asreader.a60d.sdk.device;

/**
 * ResponsePacketData クラス。
 *
 */

public class ResponsePacketData extends PacketData {
    public ResponsePacketData() {
        super();
    }

    /**
     * パケットをバイト配列に変換する。
     *
     * @return パケット
     */
    @Override
    public byte[] convertByteFromPacket() {
        return packet;
    }
}
