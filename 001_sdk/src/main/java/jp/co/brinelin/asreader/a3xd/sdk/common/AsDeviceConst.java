/*
 * Holds the fixed codes the SDK uses to talk to the reader: frame markers, command and
 * notification IDs, option values for region, inventory, query, hopping, LBT, CW and session
 * settings, result codes, and the parameter and sub-command bytes of a second packet format that
 * starts with PACKET_PREFIX and ends with PACKET_SUFFIX. Every member is a compile-time constant,
 * and the class has no state or methods, so other code reads the values directly. A value above
 * 0x7F typed byte holds a negative number, while the same value typed int stays positive, so
 * comparisons must respect which type a constant uses.
 */
package jp.co.brinelin.asreader.a3xd.sdk.common;

public class AsDeviceConst {

    /**
     * As a compile-time String constant, its text is copied into each class that uses it, so those
     * classes report the value they were compiled with.
     */
    public final static String strLibVersion = "1.5.0";         // Current library version

    // Command basic value
    public final static byte PREAMBLE				= (byte)0xBB;   // Preamble of send command
    /**
     * 0x7E is 126 and fits in a byte without a cast; PREAMBLE's 0xBB is 187 and needs one, so it
     * holds -69, and a received value read as an int from 0 to 255 must be masked with 0xFF before
     * it equals PREAMBLE.
     */
    public final static byte ENDMARK				= (byte)0x7E;   // End mark of send command
    /**
     * HEADER_CMD and MSG_COMMAND are both 0x00, so a zero byte matches either name.
     */
    public final static byte HEADER_CMD				= (byte)0x00;   // Command header
    /**
     * A frame's message type is one of the three values 0, 1 and 2 declared here; any other value
     * matches none of these names.
     */
    public final static byte MSG_COMMAND			= (byte)0x00;   // Command message
    public final static byte MSG_RESPONSE			= (byte)0x01;   // Response message
    public final static byte MSG_NOTIFICATION		= (byte)0x02;   // Notification message

    /**
     * IDs are declared in no strict numeric order, and those from 0x80 up are negative as bytes,
     * for example CMD_LOCK_TAG_TYPE_C 0x82 holds -126.
     */
    public final static byte CMD_CONTROL_MODULE_POWER	= (byte)0x01;   // Command ID
    public final static byte RCP_CMD_CTL_RD_CON			= (byte)0x02;   // Command ID
    public final static byte CMD_GET_READER_INFO		= (byte)0x03;   // Command ID
    public final static byte CMD_GET_REGION				= (byte)0x06;   // Command ID
    public final static byte CMD_SET_REGION				= (byte)0x07;   // Command ID
    public final static byte RCP_CMD_CTL_RESET			= (byte)0x08;   // Command ID
    public final static byte RCP_CMD_GET_C_SEL_PARAM	= (byte)0x0B;   // Command ID
    public final static byte RCP_CMD_SET_C_SEL_PARAM	= (byte)0x0C;   // Command ID
    public final static byte RCP_CMD_GET_C_QRY_PARAM	= (byte)0x0D;   // Command ID
    public final static byte RCP_CMD_SET_C_QRY_PARAM	= (byte)0x0E;   // Command ID
    public final static byte RCP_CMD_SET_TRIGGER_STOPCONDITION	= (byte)0x10;  // Command ID
    public final static byte CMD_GET_CHANNEL            = (byte)0x11;   // Command ID
    public final static byte CMD_SET_CHANNEL            = (byte)0x12;   // Command ID
    /**
     * 0xAB is also RCP_CMD_SET_BEEP further down, so a switch over these bytes can use only one of
     * the two names as a case label, because Java rejects duplicate case constants.
     */
    public final static byte RCP_CMD_SET_BEEPVIBILLUM   = (byte)0xAB;   // Command ID
    public final static byte RCP_CMD_GET_FH_LBT         = (byte)0x13;   // Command ID
    public final static byte RCP_CMD_SET_FH_LBT         = (byte)0x14;   // Command ID
    public final static byte RCP_CMD_GET_TX_PWR         = (byte)0x15;   // Command ID
    public final static byte RCP_CMD_SET_TX_PWR         = (byte)0x16;   // Command ID
    public final static byte RCP_CMD_CTL_CW             = (byte)0x17;   // Command ID
    /**
     * The inventory and read-memory IDs from here through 0x2B carry no trailing comment but
     * belong to the same command ID set.
     */
    public final static byte CMD_INVENTORY_EPC_TYPE_C   = (byte)0x22;   // Command ID
    public final static byte CMD_INVENTORY_EPC_RSSI_TYPE_C = (byte)0x23;
    public final static byte CMD_INVENTORY_EPC_TID_TYPE_C = (byte)0x25;
    public final static byte CMD_READ_MEMORY_BANK_TYPE_C     =(byte)0x29;
    public final static byte CMD_READ_MEMORY_BANK_BLOCK_TYPE_C =(byte)0x2A;
    public final static byte CMD_READ_MEMORY_BANK_OPTION_TYPE_C =(byte)0x2B;
    public final static byte CMD_GET_SESSION             = (byte)0x2E;  // Command ID
    public final static byte CMD_SET_SESSION             = (byte)0x2F;  // Command ID
    public final static byte CMD_GET_HOPPING_TABLE       = (byte)0x30;  // Command ID
    public final static byte CMD_SET_HOPPING_TABLE       = (byte)0x31;  // Command ID
    public final static byte CMD_GET_MODULATION          = (byte)0x32;  // Command ID
    public final static byte CMD_SET_MODULATION          = (byte)0x33;  // Command ID
    public final static byte RCP_CMD_GET_ANTICOL_MODE	= (byte)0x34;   // Command ID
    public final static byte RCP_CMD_SET_ANTICOL_MODE	= (byte)0x35;   // Command ID
    public final static byte CMD_START_INVENTORY_AUTO_EX = (byte)0x36; // Command ID
    public final static byte RCP_CMD_STOP_AUTO_READ_EX   = (byte)0x37; // Command ID
    public final static byte CMD_INVENTORY_EPC_RFM       = (byte)0x3B; // Command ID
    /**
     * 0x38 and 0x39 are declared after 0x3B; declaration order has no effect on the values.
     */
    public final static byte CMD_START_INVENTORY_RSSI_AUTO   = (byte)0x38; // Command ID
    public final static byte CMD_STOP_INVENTORY_RSSI_AUTO    = (byte)0x39; // Command ID
    public final static byte CMD_INVENTORY_EPC_AUTO_EX2   = (byte)0x3A; // Command ID
    public final static byte RCP_CMD_RESPONSE_IMPINJ     = (byte)0x3D; // Command ID
    public final static byte RCP_CMD_WRITE_C_DT			= (byte)0x46;   // Command ID
    public final static byte RCP_CMD_BLOCKWRITE_C_DT	= (byte)0x47;   // Command ID
    public final static byte RCP_CMD_BLOCKERASE_C_DT	= (byte)0x48;   // Command ID
    public final static byte RCP_CMD_WRITE_C_DT_PARM	= (byte)0x49;   // Command ID
    public final static byte RCP_CMD_TRANSPORT			= (byte)0x4D;   // Command ID
    public final static byte RCP_CMD_READSIGNATURE		= (byte)0x58;   // Command ID
    public final static byte RCP_CMD_KILL_RECOM_C		= (byte)0x65;   // Command ID
    public final static byte RCP_CMD_READER_PRG_MODE	= (byte)0x6C;   // Command ID
    public final static byte CMD_LOCK_TAG_TYPE_C         = (byte)0x82;  // Command ID
    public final static byte RCP_CMD_AUTHENTICATE       = (byte)0x84;	// Command ID
    public final static byte RCP_CMD_UNTRACEABLE        = (byte)0x85;	// Command ID
    public final static byte RCP_CMD_AUTHENTICATE_EX   = (byte)0x86;	// Command ID
    public final static byte RCP_CMD_UNTRACEABLE_EX     = (byte)0x87;	// Command ID
    public final static byte RCP_CMD_LOCK_C_PARM		= (byte)0x88;   // Command ID
    public final static byte RCP_CMD_GET_BEEP			= (byte)0xAA;   // Command ID
    public final static byte RCP_CMD_SET_BEEP			= (byte)0xAB;   // Command ID
    public final static byte RCP_CMD_PACKET_TEST        = (byte)0xAC;    // Command ID
    public final static byte RCP_CMD_FER_TEST           = (byte)0xAD;    // Command ID
    public final static byte RCP_CMD_CAL_GPADC          = (byte)0xAF;    // Command ID
    public final static byte RCP_CMD_GET_LEAKAGE_CAL    = (byte)0xB5;    // Command ID
    public final static byte RCP_CMD_GET_TEMPERATURE	= (byte)0xB7;   // Command ID
    public final static byte CMD_LEAK_CAL_DATA          = (byte)0xCA;    // Command ID
    public final static byte CMD_GET_RSSI               = (byte)0xC5;    // Command ID
    public final static byte CMD_SCAN_RSSI              = (byte)0xC6;    // Command ID
    public final static byte CMD_GET_LEAKAGE_RSSI       = (byte)0xCE;   // Command ID
    public final static byte RCP_UPDATE_REGISTRY    	= (byte)0xD2;   // Command ID
    public final static byte RCP_ERASE_REGISTRY         = (byte)0xD3;   // Command ID
    public final static byte RCP_GET_REGISTRY_ITEM      = (byte)0xD4;   // Command ID
    public final static byte GET_GPIO					= (byte)0xD6;   // Command ID
    public final static byte SET_GPIO					= (byte)0xD7;   // Command ID
    public final static byte GET_POWER_TABLE			= (byte)0xD8;   // Command ID
    public final static byte SET_POWER_TABLE			= (byte)0xD9;   // Command ID
    public final static byte RCP_CMD_SET_OPTI_FREQ_HPTABLE = (byte)0xE4; // Command ID
    public final static byte RCP_CMD_GET_FREQ_SMARTHOPPING = (byte)0xE5; // Command ID
    public final static byte RCP_CMD_SET_FREQ_SMARTHOPPING = (byte)0xE6; // Command ID
    /**
     * Declared after 0xE6 though its value is lower, and without a trailing comment.
     */
    public final static byte CMD_GET_TRIGGER_EVENT      = (byte)0xE2;

    /**
     * (byte)0xFF holds -1, the same byte as CRC_ERROR, so a -1 status alone does not tell which of
     * the two names was meant.
     */
    public final static byte  COMMAND_FAIL              = (byte)0xFF;
    /**
     * As bytes, 0xB0 and 0xB1 hold -80 and -79, while INFO_TYPE_READER and INFO_TYPE_READER_ABOUT
     * hold the same hex values as ints 176 and 177, so PDR_STATUS == INFO_TYPE_READER is false
     * unless the byte is first masked with 0xFF.
     */
    public final static byte PDR_STATUS					= (byte)0xB0;   // Notification ID
    public final static byte PDR_INFO_SET				= (byte)0xB1;   // Notification ID
    public final static byte RCP_BATTERY_RES			= (byte)0xDD;   // Notification ID

    // Sleep mode
    public final static int SLEEP				= 0x00;         // Sleep mode
    /**
     * SLEEP and DEEPSLEEP are the only two sleep mode values declared.
     */
    public final static int DEEPSLEEP			= 0x01;         // Deep sleep mode

    // Reader Information Command
    public final static int MODEL				= 0x00;         // Module model information
    /**
     * Reader information selectors run 0 to 4 without gaps, from MODEL to TAG_TYPE.
     */
    public final static int SERIAL_NUM			= 0x01;		    // Module serial number
    public final static int MANUFACTURER		= 0x02;         // Module manufacturer
    public final static int FREQUENCY			= 0x03;         // Frequency information
    public final static int TAG_TYPE			= 0x04;         // TAG type

    // Module area code class
    public final static int REGION_KOREA        = 0x11;         // Korea
    /**
     * China has two codes, 0x51 and 0x52; every other region declared here has one.
     */
    public final static int REGION_US		    = 0x21;    	    // US
    public final static int REGION_EU	        = 0x31;         // EU
    public final static int REGION_JAPAN	    = 0x41;         // Japan
    public final static int REGION_CHINA1	    = 0x51;         // China 1
    public final static int REGION_CHINA2		= 0x52;         // China 2

    // Inventory command and management
    public final static int INVENTORY_S0	    = 0x00;     	// S0 Inventory Flag
    /**
     * S0 to S3 use 0 to 3, matching SESSION_S0 to SESSION_S3 below, and SL follows as 4.
     */
    public final static int INVENTORY_S1		= 0x01;         // S1 Inventory Flag
    public final static int INVENTORY_S2		= 0x02;         // S2 Inventory Flag
    public final static int INVENTORY_S3		= 0x03;         // S3 Inventory Flag
    public final static int INVENTORY_SL		= 0x04;         // SL Inventory Flag


    // Memory Section
    public final static int MB_RESERVED			= 0x00;		    // RESERVED
    /**
     * Memory bank numbers run 0 to 3, from MB_RESERVED to MB_USER.
     */
    public final static int MB_EPC				= 0x01;		    // EPC
    public final static int MB_TID				= 0x02;		    // TID
    public final static int MB_USER				= 0x03;		    // USER

    // Query parameters
    public final static int TRUC_DISABLE        = 0x00;         // Truncation disabled
    /**
     * Each query option below is a small code, mostly a 0 and 1 pair, so the same number has a
     * different meaning in each option group.
     */
    public final static int TRUC_ENABLE         = 0x01;         // Truncation enabled
    public final static int DR81                = 0x00;         // Divide ratio 8
    public final static int DR643               = 0x01;         // Divide ratio 64/3
    public final static int NO_PILOT            = 0x00;         // No pilot tone
    public final static int PILOT               = 0x01;         // Pilot tone
    public final static int SEL_ALL1            = 0x00;         // Select all
    /**
     * SEL_ALL1 and SEL_ALL2 are both described as select all, so 0 and 1 both give that choice,
     * and only 2 and 3 depend on SL.
     */
    public final static int SEL_ALL2            = 0x01;         // Select all
    public final static int SEL_NOT_SL          = 0x02;         // Select tags with SL not asserted
    public final static int SEL_SL              = 0x03;         // Select tags with SL asserted
    public final static int SESSION_S0          = 0x00;         // Session S0
    public final static int SESSION_S1          = 0x01;         // Session S1
    public final static int SESSION_S2          = 0x02;         // Session S2
    public final static int SESSION_S3          = 0x03;         // Session S3
    public final static int TARGET_A            = 0x00;         // Target A
    public final static int TARGET_B            = 0x01;         // Target B
    /**
     * MIN_SLOT and MAX_SLOT bound Q at 0 to 15 inclusive; a value of 16 lies outside the range
     * declared here.
     */
    public final static int MIN_SLOT            = 0x00;         // Minimum Q slot
    public final static int MAX_SLOT            = 0x0F;         // Maximum Q slot

    // FH performance
    public final static int FH_DISABLE          = 0x00;         // Frequency hopping disabled
    /**
     * FH, LBT and CW enable flags all use 0 for disabled and 1 for enabled.
     */
    public final static int FH_ENABLE           = 0x01;         // Frequency hopping enabled

    // LBT performance
    public final static int LBT_DISABLE			= 0x00;         // LBT disabled
    public final static int LBT_ENABLE			= 0x01;         // LBT enabled

    // CW performance
    public final static int CW_DISABLE				= 0x00; // CW disabled
    public final static int CW_ENABLE				= 0x01; // CW enabled

    public final static int CW_SIG_OFF				= 0x00; // CW SIGENAL off
    /**
     * Typed int, so 0xff is 255 here, not -1; placing it in a byte field needs an explicit cast.
     */
    public final static int CW_SIG_ON				= 0xff; // CW SIGENAL on

    // Anti-collision mode
    public final static int HIGH_SENSITIVE	    = 0x00;         // Anti-collision high sensitivity mode
    /**
     * HIGH_SENSITIVE and HIGH_SPEED are 0 and 1; MANUAL is 0xFF, which as an int is 255.
     */
    public final static int HIGH_SPEED			= 0x01;         // Anti-collision high-speed mode

    public final static int MANUAL				= 0xFF;         // Manual mode

    // Remote control parameters
    public final static int RESERVE_B			= 0x01;
    /**
     * RESERVE_B and RESERVE_C are 1 and 2 and carry no description.
     */
    public final static int RESERVE_C			= 0x02;

    // STORE or ERASE
    public final static int STORE				= 0x01;		    // Store
    /**
     * ERASE is an int, so it equals 255, while a byte read from a packet holding 0xFF is -1 until
     * masked.
     */
    public final static int ERASE				= 0xFF;		    // Erase

    //Registry Version
    public final static int REGISTRY_VERSION  = 0x00;
    /**
     * Listed under the registry heading together with REGISTRY_VERSION.
     */
    public final static int TX_POWER_TABLE    = 0x09;

    // Session settings
    public final static int NO_RN16_HANDLE      = 0x00;         //No Handle
    /**
     * The handle and CRC options are each a 0 and 1 pair: 0 leaves the item out and 1 appends it.
     */
    public final static int APPEND_RN16_HANDLE  = 0x01;         //handle
    public final static int NO_CRC              = 0x00;         //No CRC
    public final static int APPEND_CRC          = 0x01;         //CRC
    /**
     * State codes run 0 to 6 in order, from NO_ACTION_STATE to SECURED_STATE.
     */
    public final static int NO_ACTION_STATE         = 0x00;
    public final static int SELECT_STATE            = 0x01;
    public final static int QUERY_STATE             = 0x02;
    public final static int REPLY_STATE             = 0x03;
    public final static int ACKNOWLEDGED_STATE      = 0x04;
    public final static int OPEN_STATE              = 0x05;
    public final static int SECURED_STATE           = 0x06;

    // Error codes
    public final static byte NO_ERROR							= 0x00;         // Error code for success
    /**
     * Codes 0x01 to 0x08 run in order; the codes further down skip values and are not sorted by
     * value.
     */
    public final static byte READER_NOT_READY					= 0x01;	   		// Error code for reader not ready
    public final static byte INVALID_ARGUMENT					= 0x02;         // Error code for invalid argument
    public final static byte INVALID_PACKET						= 0x03;         // Error code for invalid packet
    public final static byte INVALID_PACKET_CRC					= 0x04;         // Error code for invalid packet CRC
    public final static byte NOT_RESPONSE						= 0x05;         // Error code for not response
    public final static byte NOT_NOTIFICATION					= 0x06;         // Error code for not notification
    public final static byte UNEXPECTED_RESPONSE				= 0x07;         // Error code for unexpected response
    public final static byte INVALID_RESPONSE_ARGUMENT			= 0x08;         // Error code for invalid response
    /**
     * (byte)0xf0 holds -16 and NATIVE_NOT_SUPPORT holds -11, so an int status from 0 to 255 must
     * be masked before it is compared with them.
     */
    public final static byte AUTOREAD_COMPLETE					= (byte)0xf0;   // Error code for auto read complete
    public final static byte UNEXPECTED_NOTIFICATION			= (byte)0xf1;   // Error code for unexpected notification
    public final static byte NATIVE_NOT_SUPPORT					= (byte)0xF5;   // Error code for not supported
    /**
     * The codes from here on carry no trailing comment.
     */
    public final static byte READ_MEM_FAILURE                   = 0x09;
    public final static byte WRITE_DATA_FAILURE                 = 0x10;
    public final static byte BUSY_READ_MULTIPLE                 = 0x0B;
    public final static byte NOT_IN_READ_MULTIPLE               = 0x0D;
    public final static byte INVALID_COMMAND_PARAM              = 0x0E;
    public final static byte KILL_TAG_FAILURE                   = 0x12;
    public final static byte LOCK_TAG_FAILURE                   = 0x13;
    public final static byte READ_TAG_FAILURE                   = 0x15;
    public final static byte NOT_SUPPORTED_COMMAND              = 0x18;
    /**
     * 0xED needs the cast because 237 exceeds the byte range, so GYRO_SENSOR holds -19.
     */
    public final static byte GYRO_SENSOR                        = (byte)0xED;
    /**
     * CRC_ERROR is -1 and UNKNOWN_FAILURE is -2 as bytes.
     */
    public final static byte CRC_ERROR                          = (byte)0xFF;
    public final static byte UNKNOWN_FAILURE                    = (byte)0xFE;

    // Asterisk Reader barcode
    public final static byte BARCODE_MODE_CHANGE		        = 0x77;
    /**
     * These info types are ints, so 0xB0, 0xB1 and 0xC0 stay 176, 177 and 192 rather than the
     * negative values of same-valued bytes.
     */
    public final static int INFO_TYPE_READER					= 0xB0;
    public final static int INFO_TYPE_READER_ABOUT				= 0xB1;
    public final static int INFO_TYPE_RFID						= 0x01;
    public final static int INFO_TYPE_SERIAL_NUMBER				= 0xC0;

    /**
     * Same value as ENDMARK, so a 0x7E byte matches both frame-marker names.
     */
    public final static byte PACKET_PREFIX = 0x7E;		// Packet prefix
    /**
     * final fixes only the array reference, so any write into this shared two-byte array would be
     * seen by every class that uses it.
     */
    public final static byte[] PACKET_SUFFIX = {0x0D,0x0A};	// Packet suffix

    // Sub Commands
    public final static byte CMD_SET_PARAMETER                      = 0x77;
    /**
     * Parameter and sub-command bytes repeat across names: 0x72 is also SUBCMD_READ_MEMORY, 0x77
     * is CMD_SET_PARAMETER, BARCODE_MODE_CHANGE and SUBCMD_WRITE_MEMORY, and 0x61 is also
     * PARAM_POWER_GAIN_RANGE, so a received byte maps to a name only with its surrounding command
     * known.
     */
    public final static byte CMD_GET_PARAMETER                      = 0x72;
    public final static byte CMD_COMMAND                            = 0x61;
    public final static byte PARAM_SERIAL_NUMBER                    = 0x53;
    public final static byte PARAM_BUZZER                           = 0x62;
    public final static byte PARAM_CONTINUOUS_MODE                  = 0x63;
    public final static byte PARAM_FIRMWARE_VERSION                 = 0x76;
    public final static byte PARAM_HARDWARE_VERSION                 = 0x48;
    public final static byte PARAM_POWER_GAIN                       = 0x70;
    public final static byte PARAM_POWER_GAIN_RANGE                 = 0x61;
    public final static byte PARAM_REGION                           = 0x67;
    /**
     * 0x73 is also PARAM_INVENTORY_SESSION, and PARAM_INVENTORY's 0x66 is also PARAM_SESSION_FLAG.
     */
    public final static byte PARAM_INVENTORY_STOP                   = 0x73;
    public final static byte PARAM_INVENTORY                        = 0x66;
    public final static byte PARAM_INVENTORY_SESSION                = 0x73;
    public final static byte PARAM_RFID_VERSION                     = 0x56;
    public final static byte PARAM_LINK_PROFILE                     = 0x34;
    public final static byte PARAM_AUTO_OFF_TIME                    = 0x74;
    public final static byte PARAM_SESSION_FLAG                     = 0x66;
    public final static byte PARAM_Q_VALUE                          = 0x51;
    /**
     * PARAM_HID_MODE, PARAM_DUTY_RATIO and PARAM_DUTY_RATIO_BASE_TIME are small values from 4 to
     * 6, unlike the letter-range bytes above.
     */
    public final static byte PARAM_HID_MODE                         = 0x6;
    public final static byte PARAM_DUTY_RATIO                       = 0x4;
    public final static byte PARAM_DUTY_RATIO_BASE_TIME             = 0x5;
    /**
     * 0xA0 and 0xA4 need the cast and hold -96 and -92 as bytes.
     */
    public final static byte PARAM_MODULE_TIMEOUT                   = (byte)0xA0;
    public final static byte PARAM_SLEEP_TIME                       = (byte)0xA4;

    /* Tag access sub commands */
    public final static byte SUBCMD_READ_MEMORY			= (byte)0x72;
    /**
     * 0x77 matches CMD_SET_PARAMETER, just as SUBCMD_READ_MEMORY's 0x72 matches CMD_GET_PARAMETER;
     * the cast on 0x72 changes nothing, since 114 already fits a byte.
     */
    public final static byte SUBCMD_WRITE_MEMORY		= 0x77;
    /**
     * This sub-command and the two after it use 0x6D, 0x6C and 0x6B, consecutive values counting
     * down.
     */
    public final static byte SUBCMD_TEMOERATURE_HUMIDITY= 0x6D;
    public final static byte SUBCMD_LOCK				= 0x6C;
    public final static byte SUBCMD_KILL				= 0x6B;
}
