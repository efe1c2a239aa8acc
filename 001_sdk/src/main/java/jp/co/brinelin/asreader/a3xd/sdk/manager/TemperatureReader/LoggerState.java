/*
 * Pairs the numeric logger states 0 to 7 with constants and display text, and uses NONE at -1 for
 * anything else. fromValue never returns null.
 */
package jp.co.brinelin.asreader.a3xd.sdk.manager.TemperatureReader;

/**
 * Logger state enumeration
 */
public enum LoggerState {
    /**
     * NONE uses -1, which lies outside 0 to 7, and it also serves as the fallback in fromValue.
     */
    NONE(-1, "Unknown State"),
    OFF_OR_DEEP_SLEEP(0, "Off/Deep Sleep (0)"),
    CONFIGURABLE(1, "Configurable (1)"),
    TRANSITION2(2, "Transition State 2 (2)"),
    WAIT_FINGER_TOUCH(3, "Wait for Finger Touch (3)"),
    TRANSITION4(4, "Transition State 4 (4)"),
    TRANSITION5(5, "Transition State 5 (5)"),
    TEMP_LOGGING(6, "Temperature Logging (6)"),
    LOGGING_ENDED(7, "Logging Ended (7)");

    private final int value;
    /**
     * The description already includes the numeric value in parentheses, so it can be shown
     * without getValue.
     */
    private final String desc;

    LoggerState(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    /**
     * Get state numeric value
     *
     * @return State value
     */
    public int getValue() {
        return value;
    }

    /**
     * Get state description
     *
     * @return Description text
     */
    public String getDesc() {
        return desc;
    }

    /**
     * Get LoggerState from value
     *
     * @param value State value
     * @return LoggerState enum, default is NONE
     */
    public static LoggerState fromValue(int value) {
        for (LoggerState state : values()) {
            if (state.value == value) {
                return state;
            }
        }
        // Any value outside -1 to 7, for example 8, yields NONE. An input of -1 also yields NONE,
        // so the two cases look the same to the caller.
        return NONE; // Default
    }
}
