/*
 * Turns the packet's settings into transmittable frames for the AsReader and parses frames
 * received from it back into fields and records. Outgoing single frames come from
 * convertByteFromPacket, which chooses a builder by the text type. Those builders combine
 * createItem, createRecord and createText, or write the settings data directly. The DATA text type
 * goes through convertTextByteFromPacket instead, which can split the records over several chained
 * frames. Incoming bytes go through createPacketFromByte, which sets the packet type and text type
 * and, for DATA texts, decodes the records with analysisTextData. That decoding also updates the
 * clear status and the flag for more blocks.
 */
package jp.co.brinelin.asreader.a60d.sdk.device;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jp.co.brinelin.asreader.a60d.sdk.protocol.JVMARecord;
import jp.co.brinelin.asreader.a60d.sdk.type.PacketValue;
import jp.co.brinelin.asreader.a60d.sdk.type.jvma.JVMACommand;
import jp.co.brinelin.asreader.a60d.sdk.type.jvma.JVMADataId;
import jp.co.brinelin.asreader.a60d.sdk.util.DataScrambler;
import jp.co.brinelin.asreader.a60d.sdk.util.SDKLog;

/**
 *  The class that generates the device reception packet that sends requests and responses to AsReader when communicating with AsReader.
 *
 */
public class PacketData {
    /*Class name*/
    private static final String TAG = PacketData.class.getSimpleName();
    /**
     * Setting code maximum length
     */
    public static final int SETTING_CODE_LENGTH = 10;
    /**
     * Password maximum length (setting password)
     */
    public static final int PASSWORD_LENGTH = 10;
    /**
     * Payload top index
     */
    public static final int PAYLOAD_INDEX = 4;
    /**
     * Packet trailer
     */
    public static final int PACKET_TRAILER = 2;
    /*Class for data scrambling*/
    private DataScrambler scrambler = null;
    /**
     * Unknown packet
     */
    public static final int PACKET_TYPE_DEVICE = 0;
    /**
     * Response packet from AsReader
     */
    public static final int PACKET_TYPE_ASK = 1;

    /*Packet type*/
    private int type = PACKET_TYPE_DEVICE;
    /*Records analysed from a received DATA text*/
    private List<JVMARecord> jvmaRecords;
    /*Set command code*/
    private JVMACommand commandCode;
    /*Settings data*/
    private byte[] deviceSettingData;
    /*Settings data list*/
    private Map<JVMADataId, List<String>> settingDataList;
    /*Names of the data IDs to request in a command text*/
    private List<String> dataRecords;
    /*Text type*/
    private byte textType;
    /*Whether to add a date and time record*/
    private boolean isTimeRecord;
    /*Setting specified date and time*/
    private Date specifiedDate;
    /*Whether further blocks follow*/
    private boolean nextFlg = false;
    /*Remote Command Clear Status*/
    private byte clearState = PacketValue.VmDataUnClear;
    /*Setting value of setting code*/
    private String settingCode;
    /*Setting value of password*/
    private String settingPassword;
    /**
     * Module reception packet
     */
    protected byte[] packet;

    /**
     * Gets the clear status of remote commands
     *
     * @return Clear status
     */
    public byte getClearState() {
        // Holds 3 until analysisTextData decodes a record whose identification code matches
        // JVMADataId.ClearStutas; after that it holds the last item value of that record, parsed
        // as a decimal number and cast to a byte.
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "getClearState");

        return clearState;
    }

    /**
     * Get a list of settings data
     *
     * @return List of settings data
     */
    public Map<JVMADataId, List<String>> getSettingDataList() {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "getSettingDataList");

        return this.settingDataList;
    }

    /**
     * Set a list of settings data
     *
     * @param settingDataList List of settings data
     */
    public void setSettingDataList(Map<JVMADataId, List<String>> settingDataList) {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "setSettingDataList");

        // buildTextData reads this map and builds one record per entry, in the order of its
        // entrySet. Entries with a null list are skipped. Every string in a list must have an even
        // length, or createItem throws.
        this.settingDataList = settingDataList;
    }

    /**
     * Get jvma record list
     *
     * @return Record list
     */
    public List<JVMARecord> getJvmaRecords() {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "getJvmaRecords");

        // This is the same list object on every call. createPacketFromByte clears it before each
        // parse, so a kept reference only ever shows the records of the last received packet.
        return this.jvmaRecords;
    }

    /**
     * Returns the AsReader text type
     *
     * @return Text type
     */
    public byte getTextType() {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "getTextType");

        return this.textType;
    }

    /**
     * Set text type
     *
     * @param textType Text type
     */
    public void setTextType(byte textType) {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "setTextType:" + textType);

        // The value chosen here selects the builder in convertByteFromPacket, or the DATA path in
        // convertTextByteFromPacket. Any value those methods do not handle makes them return null.
        this.textType = textType;
    }

    /**
     * Set the names of the data IDs to request in a command text
     *
     * @param records List of data ID names
     */
    public void setDataRecords(List<String> records) {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "setDataRecords");

        // Each name is passed to JVMADataId.valueOf in buildCommandText, so it must match a
        // constant name exactly; names that do not match are skipped silently. Leaving this null
        // makes the command send a single 0x0000 item instead.
        this.dataRecords = records;
    }

    /**
     * Specify whether to set the date and time
     *
     * @param isTimeRecord Specify whether to add the date and time to the packet
     */
    public void setTimeRecord(boolean isTimeRecord) {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "setTimeRecord" + isTimeRecord);

        // When true, buildCommandText puts the time record before the command record.
        this.isTimeRecord = isTimeRecord;
    }

    /**
     * Specify the date and time
     *
     * @param specifiedDate Date and time specified by the user
     */
    public void setSpecifiedDate(Date specifiedDate) {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "setSpecifiedDate");

        // A null date makes createTimeRecord use the current time from Calendar.getInstance.
        this.specifiedDate = specifiedDate;
    }

    /**
     * Set the setting code to be output to the offline password
     *
     * @param settingCode Setting code
     */
    public void setSettingCode(String settingCode) {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "setSettingCode:" + settingCode);

        // The code must be a non-null string of even length, because createItem packs it two
        // characters per byte; the result then goes through DataScrambler.makeOfflinePassword.
        this.settingCode = settingCode;
    }

    /**
     * Set the password to send
     *
     * @param password Password
     */
    public void setSettingPassword(String password) {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "setSettingPassword");

        // The password is packed two characters per byte by createItem, so it must be non-null and
        // of even length.
        this.settingPassword = password;
    }

    /**
     * Returns the preamble of the packet
     *
     * @return Preamble
     */
    public byte getPktPreamble() {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "getPktPreamble");

        // The packet must already be set by setPacket or createPacketFromByte; otherwise this
        // throws NullPointerException.
        return this.packet[0];
    }

    /**
     * Returns the packet type
     *
     * @return Packet type
     */
    public int getType() {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "getType");

        return this.type;
    }

    /**
     * Sets the packet type
     *
     * @param type Packet type
     */
    public void setType(int type) {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "setType:"+type);

        this.type = type;
    }

    /**
     * Get module status
     *
     * @return Module status
     */
    public byte getStatus() {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "getStatus");

        // This is the same byte that createPacketFromByte also stores as the text type.
        return this.packet[1];
    }

    /**
     * Returns whether the last block reception is complete
     *
     * @return Last block receipt complete flag
     */
    public boolean isETX() {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "isETX");

        // nextFlg is set in analysisTextData when a received block ends with the ETB value 23,
        // and cleared by createPacketFromByte for each new packet.
        return !nextFlg;
    }

    /**
     * Set a command to send to AsReader
     *
     * @param code Command code
     */
    public void setCommandCode(JVMACommand code) {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "commandName:" + code.getName() + " commandCode:" + String.format("%02X", code.getCode()));

        // buildCommandText reads this code, so it must be set before convertByteFromPacket is
        // called with the command text type.
        this.commandCode = code;
    }

    /**
     * Returns the settings data
     *
     * @return Settings data
     */
    public byte[] getDeviceSettingData() {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "getDeviceSettingData");

        return this.deviceSettingData;
    }

    /**
     * Set the settings data
     *
     * @param data Settings data
     */
    public void setDeviceSettingData(byte[] data) {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "setDeviceSettingData");

        // buildDeviceData copies these bytes unscrambled between the sequence byte and the
        // trailer, so they must be non-null for every text type that it builds.
        this.deviceSettingData = data;
    }

    /**
     * To get AsReader text packet
     *
     * @return Packet
     */
    public byte[] getPacket() {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "getPacket");

        return this.packet;
    }

    /**
     * Set the reception packet of the AsReader module
     *
     * @param packet Reception packet from the AsReader module
     */
    public void setPacket(byte[] packet) {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "setPacket" + packet.toString());

        this.packet = packet;
    }

    /**
     * Constructor
     */
    public PacketData() {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "PacketData");

        // The scrambler is the shared instance; buildPasswordText builds its scramble pattern from
        // the terminal password.
        this.scrambler = DataScrambler.getInstance();
        this.jvmaRecords = new ArrayList<>();
    }

    /**
     * Generates a byte sequence that can be sent to the AsReader for the set text type
     *
     * @return Byte sequence
     */
    public byte[] convertByteFromPacket() {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "convertByteFromPacket");

        byte[] result = null;

        // The power, setting, test mode and version types all go to buildDeviceData and need
        // deviceSettingData to be set. The password type needs settingCode and settingPassword,
        // and the command type needs commandCode. Any other type leaves result null.
        switch(this.getTextType()) {
            case PacketValue.TextTypePower:
                SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "TextTypePower");
                result = this.buildDeviceData(PacketValue.TextTypePower);
                break;
            case PacketValue.TextTypeSetting:
                /*Settings data for the AsReader module*/
                SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "TextTypeSetting");
                result = buildDeviceData(this.getTextType());
                break;
            case PacketValue.TextTypePassword:
                /*Set the password*/
                SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "TextTypePassword");
                result = buildPasswordText(PacketValue.TextTypePassword);
                break;
            case PacketValue.TextTypeCommand:
                /*Pass commands and settings data parameters*/
                SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "TextTypeCommand");
                result = buildCommandText(PacketValue.TextTypeCommand);
                break;
            case PacketValue.TextTypeTestMode:
                SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "TextTypeTestMode");
                result = buildDeviceData(this.getTextType());
                break;
            case PacketValue.TextTypeVersion:
                SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "TextTypeVersion");
                result = buildDeviceData(this.getTextType());
                break;
        }
        return result;
    }

    /**
     * Generates a divided byte sequence from that can be sent to the AsReader module for the set text type
     *
     * @return List of byte sequences
     */
    public List<byte[]> convertTextByteFromPacket() {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "convertTextByteFromPacket");

        List<byte[]> result = null;

        // Only the DATA type is handled here, because it may need several chained frames; any
        // other type returns null.
        if(this.getTextType() == PacketValue.TextTypeData) {
            /*Create Header + Data + Trailer*/
            SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "TextTypeData");
            result = buildTextData(PacketValue.TextTypeData);
        }
        return result;
    }

    /**
     * Based on the reception packet from module, a packet for object storage is generated
     *
     * @param data Module reception packet
     */
    public void createPacketFromByte(byte[] data) {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "createPacketFromByte " + " datalength : " + data.length);

        // Records and the more-blocks flag are cleared first, so a packet that is not a DATA text
        // leaves the list empty, and only the packet at hand can end in ETB.
        this.jvmaRecords.clear();
        this.nextFlg = false;

        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "  data[0] :" + data[0]);

        /*ACK or NAK*/
        if(data[0] == PacketValue.RESPONSE_ACK || data[0] == PacketValue.RESPONSE_NAK) {
            this.type = PACKET_TYPE_ASK;
        } else if(data[1] == PacketValue.TextTypeData || data[1] == PacketValue.TextTypeCommand || data[1] == PacketValue.TextTypePassword) {
            // Only DATA texts carry records to decode. Command and password texts are marked as a
            // response without any parsing.
            if(data[1] == PacketValue.TextTypeData) {
                this.jvmaRecords.addAll(analysisTextData(data));
            }
            this.type = PACKET_TYPE_ASK;
        } else {
            this.type = PACKET_TYPE_DEVICE;
        }
        // Index 1 is read unconditionally, so data must hold at least two bytes.
        this.textType = data[1];

        this.packet = data;
    }


    /**
     * Set the data length to the byte array
     *
     * @param target   The array to be changed
     * @param len      Data length
     * @param index    Index to write data to
     * @param byteSize Number of bytes to write
     */
    public void setDataLength(byte[] target, int len, int index, int byteSize) {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "setDataLength" + " length : " + len);

        // Writes len as two-digit BCD, dropping the hundreds: len 47 gives (4 << 4) + 7 = 0x47,
        // and len 147 also gives 0x47.
        if(byteSize == 1) {
            target[index] = (byte) (((len % 100) / 10 << 4) + (len % 10));
            SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "   data[ " + index + " ]" + target[index]);
        } else if(byteSize == 2) {

            // Four-digit BCD over two bytes, thousands and hundreds first: len 1234 gives 0x12 at
            // index and 0x34 at index + 1. Any byteSize other than 1 or 2 writes nothing.
            target[index] = (byte) (((len / 100) / 10 << 4) + ((len / 100) % 10));
            target[index + 1] = (byte) (((len % 100) / 10 << 4) + (len % 10));

            SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "data[ " + index + " ]" + target[index]);
            SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "data[ " + (index + 1) + " ]" + target[index + 1]);
        }
    }

    /**
     * Set the data by converting the data into a byte array
     *
     * @param target   Byte array
     * @param storeData Data to be set
     * @param index    Index of the array to write data to
     * @param byteSize Amount to write data to Byte array
     */
    public void setPacketData(byte[] target, int storeData, int index, int byteSize) {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "setPacketData ");

        // Writes the low byteSize bytes of storeData big-endian, starting at the last slot and
        // shifting 8 bits each time. For example, 0x1234 with byteSize 2 gives target[index] =
        // 0x12 and target[index + 1] = 0x34. Higher bytes that do not fit are dropped.
        for(int counter = byteSize - 1; counter >= 0; counter--, storeData >>= 8) {
            target[index + counter] = (byte) (storeData & 0x0000ff);
        }
    }

    /**
     * Set the BCC in the signature of the communication text
     *
     * @param target packet data
     */
    public void setBccData(byte[] target) {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "setBccData ");

        byte bcc = 0;

        // XORs from index 2 through length - 2. This skips the two header bytes and the BCC slot
        // itself but includes the end-block byte. The result goes into the last byte, so the end
        // flag must be written before this is called.
        for(int index = 2; index <= target.length - 2; index++) {
            bcc ^= target[index];
        }
        target[target.length - 1] = bcc;
    }

    /**
     * Dump settings data
     *
     * @return  Converted String data
     */
    public String packetDump() {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "packetDump");

        /*Linear array*/
        byte[] data = this.convertByteFromPacket();

        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "PacketDump : " + SDKLog.toStringFromByte(data));

        StringBuilder sb = new StringBuilder();
        // Each byte becomes two uppercase hex digits and a space, so {0x02, 0x01} gives "02 01 ".
        // A text type that convertByteFromPacket does not handle leaves data null, and this loop
        // throws.
        for(byte bits : data) {
            sb.append(String.format("%02X ", bits));
        }
        return sb.toString();
    }

    /**
     * Generate a record for the AsReader text
     * A record is a set of one or more items. Here we consolidate as many items as possible into the record length range
     *
     * @param dataId Data item
     * @param itemLength  Item length(bytes)
     * @param items  List of item arrays
     * @return Byte array of item integration
     */
    private byte[] createRecord(JVMADataId dataId, int itemLength, List<byte[]> items) {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "createRecord");

        // Builds a record laid out as: 2-byte identification code (binary), 2-byte record length
        // in BCD, 1-byte digits-per-item in BCD, then the items joined together. The record length
        // is the item bytes plus one, so it also counts the digits byte; analysisTextData
        // subtracts that byte again when decoding. A null list gives a record with no items and a
        // length of 1.
        int unifiedItems = 0;
        int currentLen = 0;
        int copyStartIndex = 0;

        /*Buffer for the consolidated items*/
        byte[] unifiedItemsBuffer = new byte[1050];

        /*Consolidate all items so that they are no longer than 1017 bytes*/
        if(items != null) {
            for(byte[] bytes : items) {
                SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "list dump : " + SDKLog.toStringFromByte(bytes));
                /*Items longer than 1017 bytes in total are rejected*/
                currentLen += bytes.length;
                // The running total is checked before copying, so the 1050-byte buffer is never
                // overrun. Items that together exceed 1017 bytes throw RuntimeException.
                if(currentLen > 1017) {
                    SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "Item data length greater than 1017. Current item length:" + currentLen);
                    throw new RuntimeException("Item data length greater than 1017. Current item length:" + currentLen);
                }
                /*Combine arrays*/
                System.arraycopy(bytes, 0, unifiedItemsBuffer, unifiedItems, bytes.length);
                unifiedItems += bytes.length;
            }
        }
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "  item length: " + unifiedItems);

        /*Consolidated receipt forms: Identification codes + Record length + Number of digits per item + Item array*/
        byte[] record = new byte[2 + 2 + 1 + unifiedItems];

        /*Identification code 2byte*/
        this.setPacketData(record, dataId.getCode(), copyStartIndex, 2);
        copyStartIndex += 2;
        /*Record Length 2byte*/
        this.setDataLength(record, unifiedItems + 1, copyStartIndex, 2);
        copyStartIndex += 2;
        /*Number of digits per item 1byte*/
        this.setDataLength(record, itemLength, copyStartIndex, 1);
        copyStartIndex += 1;
        /*Item array*/
        System.arraycopy(unifiedItemsBuffer, 0, record, copyStartIndex, unifiedItems);

        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "unified packet length : " + unifiedItems + " Record : " + SDKLog.toStringFromByte(record));

        if(record.length > 1022) {
            SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "Record data length greater than 1022. Current record length:" + currentLen);
            throw new RuntimeException("Record data length greater than 1022. Current record length:" + currentLen);
        }
        // Example: items {0x25, 0x16, 0x10} with itemLength 6 give 3 item bytes. The record length
        // is 4, written as 0x00 0x04, followed by the digits byte 0x06. That makes an 8-byte
        // record: the 2 code bytes, 00 04 06, and 25 16 10.
        return record;
    }

    /**
     * Generate text type and DATA text with data record list
     *
     * @param records  List of records created with createRecord()
     * @param textType Text type
     * @return Text packet
     */
    private byte[] createTextRecord(List<byte[]> records, byte textType) {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "createTextRecord");

        // Joins every record into a single text with sequence number 0 and the ETX flag, with no
        // splitting. The records together must fit the 1100-byte buffer, or System.arraycopy
        // throws.
        int index = 0;
        byte[] writeBuf = new byte[1100];

        for(byte[] data : records) {
            System.arraycopy(data, 0, writeBuf, index, data.length);
            index += data.length;

            SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "record : " + SDKLog.toStringFromByte(data));
        }
        return createText(writeBuf, index, textType, 0, false);
    }

    /**
     * Create DATA text
     *
     * @param records  List of records created with createRecord()
     * @param textType Text type
     * @return Text packet
     */
    private List<byte[]> createDataText(List<byte[]> records, byte textType) {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "createDataText");

        // Groups records into texts whose record bytes total at most 1022, without ever splitting
        // a record. Example: records of 600 and 500 bytes add up to 1100. The first text carries
        // the 600-byte record with serial 0 and ETB; the second carries the 500-byte record with
        // serial 1 and ETX. Any single record over 1022 bytes throws. An empty list still yields
        // one text, with no records.
        int index = 0;
        int currentRecordLen = 0;
        int textSerialNumber = 0;

        /*Text + Scrambled size should be as large as possible to fit within the maximum length, so use a size larger than 1022*/
        byte[] writeBuf = new byte[1100];
        List<byte[]> output = new ArrayList<>();

        for(byte[] data : records) {
            currentRecordLen += data.length;
            if(currentRecordLen > 1022) {
                if(index <= 0) {
                    SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "Record data length greater than 1022. Current record length:" + currentRecordLen);
                    throw new RuntimeException("Record data length greater than 1022. Current record length:" + currentRecordLen);
                }
                /*Split into 1022-byte text blocks*/
                byte[] text = createText(writeBuf, index, textType, textSerialNumber, true);
                output.add(text);

                /*Wrap the block number after 100*/
                if(textSerialNumber++ == 100) {
                    // The post-increment means serial 100 is still used; the text after it starts
                    // again at 0, so serials run from 0 to 100.
                    textSerialNumber = 0;
                }
                /*Process the remaining records*/
                index = 0;
                // The record that overflowed starts the next text, which is why the running length
                // restarts at its size rather than at zero.
                currentRecordLen = data.length;
                if(currentRecordLen > 1022) {
                    SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "Record data length greater than 1022. Current record length:" + currentRecordLen);
                    throw new RuntimeException("Record data length greater than 1022. Current record length:" + currentRecordLen);
                }
            }
            /*Add records to the text*/
            System.arraycopy(data, 0, writeBuf, index, data.length);
            index += data.length;

            SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "record : " + SDKLog.toStringFromByte(data));
        }

        /*The last text*/
        byte[] text = createText(writeBuf, index, textType, textSerialNumber, false);
        // The final text, even a lone one, is always flagged ETX; every earlier text was flagged
        // ETB.
        output.add(text);
        return output;
    }

    /**
     * Generate text data for AsReader
     * Add text header, sequence number, end block (ETB or ETX), scramble text and add BCC at the end
     *
     * @param data     Manipulated array data
     * @param index    Length of the data in the array
     * @param textType Text type
     * @param serial   Serial number
     * @param nextText Whether subsequent text follows
     * @return Scrambled text
     */
    private byte[] createText(byte[] data, int index, byte textType, int serial, boolean nextText) {
        // Frame layout: [0] STX 2, [1] text type, [2..3] BCD length, [4] sequence number (binary),
        // then the scrambled records, then the end flag, then the BCC. For 10 bytes of records the
        // frame is 17 bytes: the length field reads 0x00 0x12, ETX is at index 15 and the BCC is
        // at 16. The scrambled copy is placed at index 5, so it must be no longer than len.
        int len = index;

        /*Clear trailing empty space*/
        byte[] recordBuf = new byte[len];

        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "  record length : " + len);

        System.arraycopy(data, 0, recordBuf, 0, recordBuf.length);

        /*Scramble Text Settings data except headers and trailers*/
        byte[] scrambleData = DataScrambler.scramble(recordBuf);

        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "Before scramble dump : " + SDKLog.toStringFromByte(recordBuf));
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "After scramble dump : " + SDKLog.toStringFromByte(scrambleData));

        byte[] buffer = new byte[4 + len + 2 + 1 /*BCC*/];
        // The length starts at index 2, right after the STX and text type that setHeader writes.
        int copyStartIndex = 2;

        /*Create Header*/
        this.setHeader(buffer, textType);

        /*Add data length*/
        this.setDataLength(buffer, len + 2, copyStartIndex, 2);
        // The length field holds len + 2, which analysisTextData reverses by subtracting 2 to find
        // how many record bytes follow the sequence number.
        copyStartIndex += 2;
        /*Sequence No.*/
        this.setPacketData(buffer, serial, copyStartIndex, 1);
        copyStartIndex += 1;

        /*Since the text is scrambled, Text must be scrambled before passing to the packet*/
        /*End block flag: ETB or ETX*/
        if(nextText) {
            // The end flag sits just before the BCC, and it is set before setBccData so that it is
            // included in the checksum.
            buffer[buffer.length - PACKET_TRAILER] = PacketValue.PKT_ETB;
        } else {
            buffer[buffer.length - PACKET_TRAILER] = PacketValue.PKT_ETX;
        }

        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "Source dump : " + SDKLog.toStringFromByte(data));
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "Destination dump : " + SDKLog.toStringFromByte(buffer));
        /*Add record*/
        System.arraycopy(scrambleData, 0, buffer, copyStartIndex, scrambleData.length);

        /*Create BCC*/
        this.setBccData(buffer);

        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "Complete unified packet dump : " + SDKLog.toStringFromByte(buffer));

        return buffer;
    }

    /**
     * Build the password for AsReader
     *
     * @param textType Text type
     * @return Send text
     */
    private byte[] buildPasswordText(byte textType) {
        // Builds two records. The first is the offline password derived from settingCode, and the
        // second is the packed terminal password; both declare 10 digits per item. Only
        // createItem's even-length rule is enforced on the strings.
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "buildPasswordText");

        /*Document password input*/
        List<byte[]> records = new ArrayList<>();
        /*Item array for input*/
        List<byte[]> items = new ArrayList<>();

        /*Offline password*/
        byte[] offlinePassword = DataScrambler.makeOfflinePassword(this.createItem(this.settingCode));

        items.add(offlinePassword);

        records.add(this.createRecord(JVMADataId.OfflinePassword, SETTING_CODE_LENGTH, items));

        items.clear();
        /*AsReader terminal password*/
        items.add(this.createItem(this.settingPassword));

        // The scramble pattern is built from items.get(0), the packed terminal password. This has
        // to run before items.clear() and before createTextRecord scrambles the records.
        records.add(this.createRecord(JVMADataId.TerminalPassword, PASSWORD_LENGTH, items));

        /*Create scramble pattern*/
        this.scrambler.makeScramblePattern(items.get(0));


        /*Clear items*/
        items.clear();

        /*Text record*/
        byte[] textRecord = createTextRecord(records, textType);

        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "Text record dump : " + SDKLog.toStringFromByte(textRecord));

        return textRecord;
    }

    /**
     * Create a packet for sending commands
     *
     * @param textType Text type
     * @return Packet to send
     */
    private byte[] buildCommandText(byte textType) {
        // Record order: an optional time record, then the command record with 2 digits and a
        // one-byte code, then the VmIdentifyCode record listing the requested data IDs as 2-byte
        // codes with 4 digits each.
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "buildCommandText");

        byte[] data;

        /*Input records*/
        List<byte[]> records = new ArrayList<>();
        List<byte[]> items = new ArrayList<>();

        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "  isTimeRecord :" + this.isTimeRecord);

        /*If the timestamp is set, create the date*/
        if(this.isTimeRecord) {
            records.add(this.createTimeRecord(JVMADataId.VmTime));
        }
        byte[] command = new byte[1];

        // Only the low 8 bits of the command code fit into the single item byte.
        command[0] = (byte) this.commandCode.getCode();

        items.add(command);

        records.add(this.createRecord(JVMADataId.CommunicationCommand, 2, items));

        items.clear();
        /*Add processing*/
        if(this.dataRecords != null) {
            for(String dataIdName : this.dataRecords) {

                try {
                    // valueOf throws for an unknown name; the exception is caught, so that name is
                    // logged and left out. A list whose names all fail gives a VmIdentifyCode
                    // record with no items.
                    items.add(this.createItem(JVMADataId.valueOf(dataIdName)));

                    SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "JVMADataId item : " + dataIdName);
                    SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "JVMADataId item　valueOf : " + JVMADataId.valueOf(dataIdName));
                } catch(Exception e) {
                    SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "JVMADataId no process : " + dataIdName);
                }
            }
        } else {
            items.add(new byte[]{0x00, 0x00});
        }
        // The same items list is reused for every record, so it must be emptied between records,
        // as the clear after the command record does.
        records.add(this.createRecord(JVMADataId.VmIdentifyCode, 4, items));

        /*Generate text data*/
        data = this.createTextRecord(records, textType);

        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "Text record dump : " + SDKLog.toStringFromByte(data));
        /*Returns the transmission packet*/
        return data;
    }

    /**
     * Set the Header of the text according to AsReader specification
     * 1) STX 2) Text type
     * @param target  Transmission packet
     * @param textType Text type
     */
    private void setHeader(byte[] target, byte textType) {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "Create header");

        // Index 0 always receives 2, the STX that starts every frame this class builds.
        target[0] = PacketValue.PKT_PREAMBLE;
        target[1] = textType;
    }

    /**
     * Generate data
     * Upload data to AsReader
     *
     * @param textType Text type
     * @return Transmission packet data
     */
    private byte[] buildDeviceData(byte textType) {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "Build device data");

        // Same frame shape as createText, but the settings bytes are copied unscrambled. The
        // length at index 2 is written in binary by setPacketData, not in BCD. For 3 settings
        // bytes the frame is 10 bytes and the length field holds 10 - 4 - 1 = 5, written as 0x00
        // 0x05. The sequence number is always 0.
        byte[] data = new byte[4 + this.getDeviceSettingData().length + 1 + 2];

        this.setHeader(data, textType);

        /*Add settings data length*/
        this.setPacketData(data, data.length - 4 - 1, 2, 2);

        /*Create sequence number*/
        this.setPacketData(data, 0, 4, 1);

        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "AsReader setting data source : " + SDKLog.toStringFromByte(this.getDeviceSettingData()));
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "AsReader setting data destination : " + SDKLog.toStringFromByte(data));

        /*Add settings data result to data*/
        System.arraycopy(this.getDeviceSettingData(), 0, data, 5, this.getDeviceSettingData().length);

        /*End flag (ETX)*/
        data[data.length - PACKET_TRAILER] = PacketValue.PKT_ETX;

        /*Create BCC*/
        this.setBccData(data);

        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "AsReader setting dump : " + SDKLog.toStringFromByte(data));

        return data;
    }

    /**
     * Create DATA text to send to AsReader
     *
     * @param textType Text type
     * @return Data text
     */
    private List<byte[]> buildTextData(byte textType) {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "buildTextData");

        // Records are built in map iteration order and then handed to createDataText, which may
        // split them over several frames.
        List<byte[]> records = new ArrayList<>();
        List<byte[]> items = new ArrayList<>();

        /*Create records for each JVMADataId entry*/
        if(this.getSettingDataList() != null) {
            for(Map.Entry<JVMADataId, List<String>> setData : this.getSettingDataList().entrySet()) {
                JVMADataId dataId = setData.getKey();
                SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "JVMADataId : " + dataId.getName());

                int dataDigits = 0;

                // A null list produces no record. An empty list still produces a record, with no
                // items and a digit count of 0.
                if(setData.getValue() == null) {
                    continue;
                }

                for(String strData : setData.getValue()) {
                    SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "SettingData item : " + strData);

                    if(dataDigits == 0) {
                        // The digit count comes from the first string only; later strings are
                        // packed at their own length without any check against it.
                        dataDigits = strData.length();
                    }
                    items.add(this.createItem(strData));
                }
                byte[] record = this.createRecord(dataId, dataDigits, items);
                records.add(record);

                items.clear();
            }
        }
        return this.createDataText(records, textType);
    }

    /**
     * Generate an array of byte items
     *
     * @param id Data ID
     * @return Item
     */
    private byte[] createItem(JVMADataId id) {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "createItem from JVMADataId");

        // The data ID's code becomes a 2-byte big-endian item, so a code of 0x0102 gives {0x01,
        // 0x02}.
        byte[] item = new byte[2];
        this.setPacketData(item, id.getCode(), 0, 2);

        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "createItem from JVMADataId" + SDKLog.toStringFromByte(item));

        return item;
    }

    /**
     * Create the item contents that are compressed to half size from the string
     * <p>
     * For example, the string "251610" becomes {0x25, 0x16, 0x10}.
     *
     * @param data Data in string form
     * @return Items in the byte array
     */
    private byte[] createItem(String data) {
        // An odd length cannot be packed two characters per byte, so it throws RuntimeException.
        // An empty string gives an empty array.
        if(data.length() % 2 != 0) {
            SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "Item Length Error" + data.length());

            throw new RuntimeException("Item Length Error" + data.length());
        }
        int counter = 0;
        int recordLen = data.length() / 2;

        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "CreateItem from data RecodeLength = " + recordLen);

        byte[] item = new byte[recordLen];

        for(int index = 0; index < item.length; index++, counter++) {
            // The high nibble comes from the first character minus '0'; the low nibble is masked
            // to 4 bits and added, which acts as an OR because the high part's low bits are zero.
            // "12" gives 0x10 + 0x02 = 0x12. A character outside 0-9 is masked, not rejected.
            item[index] = (byte) (((data.charAt(counter * 2) - '0') << 4) & 0xf0);
            item[index] += (byte) ((data.charAt((counter * 2) + 1) - '0') & 0x0f);
        }
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "Create RecordItem : " + SDKLog.toStringFromByte(item));

        return item;
    }

    /**
     * Generates a record holding the current or specified date and time as BCD items
     *
     * @param id Data ID
     * @return Time record
     */
    private byte[] createTimeRecord(JVMADataId id) {
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "createTimeRecord");

        // The string is 16 digits: four-digit year, month (Calendar months start at 0, hence + 1),
        // day, hour, minute, and the day of the week padded to four digits. Calendar numbers the
        // days 1 for Sunday through 7 for Saturday.
        Calendar calendar = Calendar.getInstance();

        if(this.specifiedDate != null) {
            calendar.setTime(this.specifiedDate);
        }
        String datetimeString = String.format("%04d%02d%02d%02d%02d%04d",
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.DAY_OF_WEEK));

        List<byte[]> items = new ArrayList<>();

        // Four items of four digits each become four 2-byte BCD items, so the record carries 8
        // item bytes, a record length of 9 and a digits byte of 4. A Sunday gives a last item of
        // "0001", packed as 0x00 0x01.
        items.add(this.createItem(datetimeString.substring(0, 4)));
        items.add(this.createItem(datetimeString.substring(4, 8)));
        items.add(this.createItem(datetimeString.substring(8, 12)));
        items.add(this.createItem(datetimeString.substring(12, 16)));

        byte[] timeRecord = this.createRecord(id, 4, items);

        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Information, "Calendar : " + datetimeString);
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "Create TimeRecord : " + SDKLog.toStringFromByte(timeRecord));

        return timeRecord;
    }

    /**
     * Convert the Text of the module notification to a record list
     *
     * @param packet Text data of the module notification
     * @return List of records
     */
    private List<JVMARecord> analysisTextData(byte[] packet) {
        // Anything shorter than 7 bytes cannot hold a header, a sequence number and a trailer, so
        // the result is an empty list, and nextFlg is left unchanged.
        if(packet.length < PAYLOAD_INDEX + 1 + PACKET_TRAILER) {
            SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "analysisTextData : packet too short. Packet length = " + packet.length);
            return new ArrayList<>();
        }
        /*Read data length*/
        int dataLength = Integer.parseInt(String.format("%02X%02X", packet[2], packet[3]));
        // The two length bytes are read as BCD by printing them in hex and parsing the result as
        // decimal: 0x00 0x12 gives "0012" and then 12. A nibble above 9 makes Integer.parseInt
        // throw NumberFormatException.
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "analysisTextData : " + "data Length = " + dataLength);

        // Record bytes start at index 5, so they need 5 + (dataLength - 2) bytes in all. A length
        // below 2 or past the end of the packet gives an empty list.
        if(dataLength < 2 || PAYLOAD_INDEX + 1 + (dataLength - 2) > packet.length) {
            SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "analysisTextData : data length out of range. Packet length = " + packet.length);
            return new ArrayList<>();
        }

        /*Record data is the data length minus 2 and starts after the sequence number*/
        byte[] scrambled = new byte[dataLength - 2];
        // Index 4 holds the sequence number, so the copy starts one byte past PAYLOAD_INDEX.
        System.arraycopy(packet, 5, scrambled, 0, scrambled.length);

        /*Descramble the received record data*/
        byte[] recordData = DataScrambler.scramble(scrambled);

        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "Scramble before : " + SDKLog.toStringFromByte(scrambled));
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "Scramble after : " + SDKLog.toStringFromByte(recordData));

        StringBuilder packetStr = new StringBuilder();

        /*Read record type*/
        for(byte b : recordData) {
            packetStr.append(String.format("%02X", b));
        }
        SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "  transtate string: " + packetStr);

        // idx counts hex characters rather than bytes: every byte in packetStr is two characters,
        // so header fields that take 2 bytes take 4 characters here.
        int idx = 0;

        List<JVMARecord> detailRecords = new ArrayList<>();

        /*Repeat loop until the end*/
        while(idx < packetStr.toString().length()) {
            // A record header takes 10 characters: 4 for the code, 4 for the length and 2 for the
            // digits. Any shorter remainder ends the decoding.
            if(idx + 10 > packetStr.length()) {
                SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "  record header exceeds data length");
                break;
            }
            /*Identification code 4byte*/
            String identifyingCode = packetStr.substring(idx, idx += 4);
            /*Record length 4byte*/
            String recordLength = packetStr.substring(idx, idx += 4);
            /*Number of digits per item*/
            String itemDigits = packetStr.substring(idx, idx += 2);
            SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "  identifyingCode : " + identifyingCode);
            SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "  recordLength : " + recordLength);
            SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "  itemDigitNumber : " + itemDigits);


            /*Store the rest as item*/
            int digits = Integer.parseInt(itemDigits);
            /*One byte subtracted*/
            int itemLen = Integer.parseInt(recordLength) * 2 - 2;

            // itemLen is the record length in characters, minus the 2 characters of the digits
            // byte that the length also counts. Example: "0012 0004 06 251610" gives recordLength
            // 4, so itemLen is 4 * 2 - 2 = 6, and with 6 digits this yields one item, "251610". A
            // zero or negative digit count, or items that run past the end, stop the decoding;
            // records already decoded are kept.
            if(digits <= 0 || itemLen < 0 || idx + itemLen > packetStr.length()) {
                SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "  invalid record. digits : " + digits + " item length : " + itemLen);
                break;
            }

            List<String> items = new ArrayList<>();

            // Items are fixed-width slices of digits characters. Leftover characters shorter than
            // one item are not stored, but idx still moves past them.
            for(int counter = 0; counter + digits <= itemLen; counter += digits) {
                String item = packetStr.substring(idx + counter, idx + counter + digits);
                items.add(item);
                SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "   item : " + item);

                /*If identification code is the clear status*/
                if(identifyingCode.equals(String.format("%04X", JVMADataId.ClearStutas.getCode()))) {
                    // The item is parsed as decimal, so a hex letter makes parseInt throw. When a
                    // clear-status record holds several items, the last one wins.
                    clearState = (byte) Integer.parseInt(item);
                    SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "   clear status: " + String.format("%02X", clearState));

                }
            }
            // Skips the whole item area, so the next record header starts right after it.
            idx += itemLen;
            SDKLog.getInstance().Log(TAG, SDKLog.LogLevel.Debug, "  data record length:  " + (itemLen + 10));

            /*Create record*/
            JVMARecord record = new JVMARecord(identifyingCode, recordLength, itemDigits, items);
            /*Add to record list*/
            detailRecords.add(record);
        }
        /*ETB means further blocks follow*/
        if(packet[packet.length - PACKET_TRAILER] == PacketValue.PKT_ETB) {
            // The trailer is checked only when the early length checks pass; an ETB there tells
            // the caller, through isETX, that more blocks follow.
            this.nextFlg = true;
        }
        return detailRecords;
    }

    @NonNull
    @Override
    public String toString() {
        // The packet must be set before this is called, because its length is read without a null
        // check. The command name and code stay empty unless setCommandCode was called.
        String command = "";
        String commandHex = "";
        /*If a command was set*/
        if(this.commandCode != null) {
            command = this.commandCode.getName();
            commandHex = String.format("%02X", this.commandCode.getCode());
        }
        return "CommandName : " + command +
                " CommandCode : " + commandHex + " Length : " + this.packet.length + " type : " + this.type;
    }
}
