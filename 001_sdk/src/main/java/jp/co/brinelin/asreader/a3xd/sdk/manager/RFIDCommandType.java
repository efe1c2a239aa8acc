/*
 * The RFID commands that RFIDManager sends to the CP210x readers, each with its command code from
 * AsDeviceConst, taken by the constant's name and by the reply case that RFIDManager.onReceivedData
 * handles for it. Where two codes fit, the one used is named and the other given.
 */
package jp.co.brinelin.asreader.a3xd.sdk.manager;

import jp.co.brinelin.asreader.a3xd.sdk.common.AsDeviceConst;

/**
 * RFID command kinds.
 */
public enum RFIDCommandType {
    /** Auto inventory (CMD_START_INVENTORY_AUTO_EX 0x36); tags come as 0x22, the end as 0x36 1F. */
    START_DECODE(AsDeviceConst.CMD_START_INVENTORY_AUTO_EX),
    /**
     * Auto inventory with RSSI (CMD_START_INVENTORY_RSSI_AUTO 0x38); tags come as 0x23. 0x23
     * (CMD_INVENTORY_EPC_RSSI_TYPE_C) fits too, but its code is the one of the tag replies.
     */
    START_DECODE_WITH_RSSI(AsDeviceConst.CMD_START_INVENTORY_RSSI_AUTO),
    /**
     * Inventory with TID (CMD_INVENTORY_EPC_TID_TYPE_C 0x25); tags come as 0x25, and the one-byte
     * 0x25 acknowledgement is dropped. 0x3A (CMD_INVENTORY_EPC_AUTO_EX2) fits too.
     */
    START_DECODE_WITH_TAG_ID(AsDeviceConst.CMD_INVENTORY_EPC_TID_TYPE_C),
    /** Sensor-tag inventory (CMD_INVENTORY_EPC_RFM 0x3B). */
    START_RFM_DECODE(AsDeviceConst.CMD_INVENTORY_EPC_RFM),
    /**
     * Stop of the auto inventory (RCP_CMD_STOP_AUTO_READ_EX 0x37). 0x39
     * (CMD_STOP_INVENTORY_RSSI_AUTO) fits the RSSI inventory too; 0x37 stops every kind.
     */
    STOP_DECODE(AsDeviceConst.RCP_CMD_STOP_AUTO_READ_EX),
    GET_REGION(AsDeviceConst.CMD_GET_REGION),
    SET_REGION(AsDeviceConst.CMD_SET_REGION),
    GET_FREQUENCY_HOPPING_MODE(AsDeviceConst.RCP_CMD_GET_FREQ_SMARTHOPPING),
    SET_SMART_HOPPING(AsDeviceConst.RCP_CMD_SET_FREQ_SMARTHOPPING),
    GET_FREQUENCY_HOPPING_TABLE(AsDeviceConst.CMD_GET_HOPPING_TABLE),
    SET_OPTINUM_FREQUENCY_HOPPING_TABLE(AsDeviceConst.RCP_CMD_SET_OPTI_FREQ_HPTABLE),
    GET_CHANNEL(AsDeviceConst.CMD_GET_CHANNEL),
    SET_CHANNEL(AsDeviceConst.CMD_SET_CHANNEL),
    GET_SESSION(AsDeviceConst.CMD_GET_SESSION),
    SET_SESSION(AsDeviceConst.CMD_SET_SESSION),
    GET_ANTI_COLLISION_MODE(AsDeviceConst.RCP_CMD_GET_ANTICOL_MODE),
    SET_ANTI_COLLISION_MODE(AsDeviceConst.RCP_CMD_SET_ANTICOL_MODE),
    GET_FH_LBT_PARAM(AsDeviceConst.RCP_CMD_GET_FH_LBT),
    SET_FH_LBT_PARAM(AsDeviceConst.RCP_CMD_SET_FH_LBT),
    GET_OUTPUT_POWER_LEVEL(AsDeviceConst.RCP_CMD_GET_TX_PWR),
    SET_OUTPUT_POWER_LEVEL(AsDeviceConst.RCP_CMD_SET_TX_PWR),
    GET_MODULATION(AsDeviceConst.CMD_GET_MODULATION),
    SET_MODULATION(AsDeviceConst.CMD_SET_MODULATION),
    SET_TRIGGER_STOP_CONDITION(AsDeviceConst.RCP_CMD_SET_TRIGGER_STOPCONDITION),
    READ_TAG_MEMORY(AsDeviceConst.CMD_READ_MEMORY_BANK_TYPE_C),
    READ_TAG_MEMORY_BLOCK(AsDeviceConst.CMD_READ_MEMORY_BANK_BLOCK_TYPE_C),
    /** Read with a timeout (CMD_READ_MEMORY_BANK_OPTION_TYPE_C 0x2B). */
    READ_TAG_MEMORY_TIMEOUT(AsDeviceConst.CMD_READ_MEMORY_BANK_OPTION_TYPE_C),
    WRITE_TAG_MEMORY(AsDeviceConst.RCP_CMD_WRITE_C_DT),
    WRITE_TAG_MEMORY_BLOCK(AsDeviceConst.RCP_CMD_BLOCKWRITE_C_DT),
    /** Write with a timeout (RCP_CMD_WRITE_C_DT_PARM 0x49). */
    WRITE_TAG_MEMORY_TIMEOUT(AsDeviceConst.RCP_CMD_WRITE_C_DT_PARM),
    BLOCK_ERASE_TO_TAG_MEMORY_PARAM(AsDeviceConst.RCP_CMD_BLOCKERASE_C_DT),
    KILL_TAG_MEMORY(AsDeviceConst.RCP_CMD_KILL_RECOM_C),
    LOCK_TAG_MEMORY(AsDeviceConst.CMD_LOCK_TAG_TYPE_C),
    /** Lock with a timeout (RCP_CMD_LOCK_C_PARM 0x88). */
    LOCK_TAG_MEMORY_TIMEOUT(AsDeviceConst.RCP_CMD_LOCK_C_PARM),
    UPDATE_REGISTRY(AsDeviceConst.RCP_UPDATE_REGISTRY);

    private final byte code;

    RFIDCommandType(byte code) {
        this.code = code;
    }

    /**
     * @return the command code
     */
    public byte getCode() {
        return code;
    }
}
