/*
 * Lists the logging intervals as constants, each carrying its length in seconds, and converts a
 * seconds value back to a constant.
 */
package jp.co.brinelin.asreader.a3xd.sdk.manager.TemperatureReader;

/**
 * Log logInterval enumeration
 * Defines all available logging logInterval options
 */
public enum LogInterval {
    INTERVAL_1S(1),
    INTERVAL_5S(5),
    INTERVAL_10S(10),
    INTERVAL_15S(15),
    INTERVAL_20S(20),
    INTERVAL_25S(25),
    INTERVAL_30S(30),
    INTERVAL_1MIN(60),
    INTERVAL_2MIN(120),
    INTERVAL_3MIN(180),
    INTERVAL_4MIN(240),
    INTERVAL_5MIN(300),
    INTERVAL_6MIN(360),
    INTERVAL_7MIN(420),
    INTERVAL_10MIN(600),
    INTERVAL_15MIN(900),
    INTERVAL_20MIN(1200),
    INTERVAL_25MIN(1500),
    INTERVAL_30MIN(1800),
    INTERVAL_35MIN(2100),
    INTERVAL_40MIN(2400),
    INTERVAL_1H(3600),
    INTERVAL_2H(7200),
    INTERVAL_3H(10800),
    INTERVAL_4H(14400),
    INTERVAL_5H(18000),
    INTERVAL_6H(21600),
    INTERVAL_7H(25200),
    INTERVAL_8H(28800);

    /**
     * This value is unique per constant, which is what lets fromSeconds map it back without
     * ambiguity.
     */
    private final int seconds;

    LogInterval(int seconds) {
        this.seconds = seconds;
    }

    /**
     * Get logInterval in seconds
     *
     * @return Interval in seconds
     */
    public int getSeconds() {
        return seconds;
    }

    /**
     * Get LogInterval from value (in seconds)
     *
     * @param seconds Interval in seconds
     * @return LogInterval enum, default is INTERVAL_30S
     */
    public static LogInterval fromSeconds(int seconds) {
        // The loop is a linear scan over all 29 constants in declaration order, and it returns on
        // the first equal value.
        for (LogInterval logInterval : values()) {
            if (logInterval.seconds == seconds) {
                return logInterval;
            }
        }
        // Any unlisted value, such as 45 or 0, falls back to 30 seconds instead of failing. A
        // caller therefore cannot tell an unknown input from a real 30.
        return INTERVAL_30S; // Default
    }
}
