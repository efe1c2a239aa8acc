/*
 * Lists the permitted sample counts, which are the multiples of 512 from 512 to 4096, and converts
 * a raw count back to a constant.
 */
package jp.co.brinelin.asreader.a3xd.sdk.manager.TemperatureReader;

/**
 * Log sample count enumeration
 * Defines all available number of samples
 */
public enum LogSampleCount {
    COUNT_512(512),
    COUNT_1024(1024),
    COUNT_1536(1536),
    COUNT_2048(2048),
    COUNT_2560(2560),
    COUNT_3072(3072),
    COUNT_3584(3584),
    COUNT_4096(4096);

    private final int value;

    LogSampleCount(int value) {
        this.value = value;
    }

    /**
     * Get numeric value of sample count
     *
     * @return Number of samples
     */
    public int getValue() {
        return value;
    }

    /**
     * Get LogSampleCount from value
     *
     * @param value Number of samples
     * @return LogSampleCount enum, default is COUNT_4096
     */
    public static LogSampleCount fromValue(int value) {
        // The loop is a linear scan in declaration order, and each value is unique, so at most one
        // constant matches.
        for (LogSampleCount count : values()) {
            if (count.value == value) {
                return count;
            }
        }
        // Unlisted values such as 1000 or 0 map to 4096, the largest count and the same default
        // that LogConfig uses.
        return COUNT_4096; // Default
    }
}
