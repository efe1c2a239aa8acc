/*
 * Holds the outcome of one JVMA exchange: a packet type, a status byte, a text type, and records
 * grouped by JVMADataId, all read through getters.
 */
package jp.co.brinelin.asreader.a60d.sdk.protocol;

import java.util.List;
import java.util.Map;

import jp.co.brinelin.asreader.a60d.sdk.type.jvma.JVMADataId;

public class JVMAModel {
    private int packetType;
    private int ackStatus;
    private int textType;
    private Map<JVMADataId, List<String>> records;

	public int getPacketType() {
		return packetType;
	}
	public int getAckStatus() {
		return ackStatus;
	}
    public int getTextType() {
		return textType;
	}
	public Map<JVMADataId, List<String>> getRecords() {
		return records;		
	}
	
	public JVMAModel() {		
	}
	
	/**
	 * A packetType other than 0x06 or 0x15 is stored as 0. The status byte is read as unsigned, so
	 * (byte) 0x80 becomes 128 rather than -128.
	 */
	public JVMAModel(int packetType, byte ackStatus) {
		packetType = (packetType == 0x06 || packetType == 0x15) ? packetType : 0;
         this.packetType = packetType;
         this.ackStatus = ackStatus & 0xFF;
	}
}
