/*
 * Decode security settings of the engine: the parameters (numbers from the engine's table) and
 * the levels they take.
 */
package jp.co.brinelin.asreader.barcodemanager.define;

public class SecurityLevels {

    public enum SecurityLevelType {
        UPC_EAN_SECURITY_LEVEL(0x4D),
        LINEAR_SECURITY_LEVEL(0x4E),
        CODE128_SECURITY_LEVEL(751);

        private final int parameter;

        SecurityLevelType(int parameter) {
            this.parameter = parameter;
        }

        public int getParameterNumber() {
            return parameter;
        }

        /**
         * The parameter number as the engine takes it (SSICommandModel.getParameterBytes).
         */
        public byte[] getHexCommand() {
            return SSICommandModel.getParameterBytes(parameter);
        }
    }

    public enum SecurityLevel {
        LEVEL_0(0),
        LEVEL_1(1),
        LEVEL_2(2),
        LEVEL_3(3);

        private final int num;

        SecurityLevel(int num) {
            this.num = num;
        }

        public int getNum() {
            return num;
        }

        /**
         * The level of a value, or null when no level has it.
         */
        public static SecurityLevel valueOfNum(int num) {
            for (SecurityLevel level : values()) {
                if (level.num == num) {
                    return level;
                }
            }
            return null;
        }
    }
}
