/*
 * Values of the barcode side: where the engine keeps a setting, the settings BarcodeCommandFactory
 * turns into engine parameters, the actions a reply is read against, the QR encode modes and the
 * system beep sounds.
 */
package jp.co.brinelin.asreader.barcodemanager.define;

public class BarcodeConst {

    /**
     * Where a set parameter is kept: the status byte of the SSI PARAM_SEND frame, whose bit 3
     * makes the change permanent (ROM); RAM keeps it until power off.
     */
    public enum MemoryType {
        RAM(0x00),
        ROM(0x08);

        private final int command;

        MemoryType(int command) {
            this.command = command;
        }

        public byte getCommand() {
            return (byte) command;
        }
    }

    /**
     * The decode modes are the SDK's own; the others map to engine parameters (Code ID
     * transmission 0x2D: none 0, AIM 1, symbol 2; trigger mode 0x8A: standard 0, presentation 7;
     * scan data transmission format 0xEB; Codabar NOTIS editing 0x37). The _GET, PREFIX_STATUS and
     * NOTIS_EDITING constants name the parameter alone, for a query.
     */
    public enum BarcodeSettings {
        DECODE_MODE_SINGLE,
        DECODE_MODE_CONTINUOUS,
        CHARACTER_NONE,
        CHARACTER_CODE_ID_AIM,
        CHARACTER_CODE_ID_SYMBOL,
        CHARACTER_GET,
        TRIGGER_STANDARD,
        TRIGGER_PRESENTATION,
        PRESENTATION_GET,
        PREFIX_STATUS,
        NOTIS_EDITING
    }

    public enum BarcodeCommandAction {
        UNSET,
        SETTINGS_CHARACTER_STATUS,
        SETTINGS_PRESENTATION_MODE,
        SETTINGS_SYMBOLOGIES,
        SETTING_OCR,
        SETTING_SECURITY_LEVEL,
        SETTINGS_SYSTEM_BEEP,
        SETTINGS_NOTIS_EDITING,
        GET_INFO_CHARACTER_STATUS,
        GET_INFO_PRESENTATION_MODE,
        GET_INFO_SYMBOLOGIES_ENABLE_STATUS,
        GET_INFO_OCR_ENABLE_STATUS,
        GET_INFO_SECURITY_LEVEL_ENABLE_STATUS,
        GET_INFO_SCAN_DATA_TRANSMISSION_FORMAT,
        GET_INFO_STOP_CONDITION,
        GET_INFO_CODE_ID_ENABLE,
        GET_INFO_NOTIS_EDITING,
        /** The reader's answer to a factory default command. */
        FACTORY_DEFAULT
    }

    /**
     * The charset for decoded data. The ordinal is stored, so the first constant is the default
     * and the order must stay.
     */
    public enum QREncodeMode {
        AUTO,
        UTF_8,
        SHIFT_JIS,
        EUC_JP,
        ISO_8859_1
    }

    public enum SystemBeepSoundType {
        NONE,
        TYPE1,
        TYPE2,
        TYPE3,
        TYPE4,
        TYPE5,
        TYPE6,
        TYPE7,
        TYPE8
    }
}
