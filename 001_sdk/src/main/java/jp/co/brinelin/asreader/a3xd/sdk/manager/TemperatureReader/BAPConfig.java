/*
 * Battery-assisted passive (BAP) settings of a logging tag: the BAP duration in seconds, 0 to 31,
 * which activateTagLogger writes into TID word 0x1F bits 0-4 and readBAPConfig reads back.
 */
package jp.co.brinelin.asreader.a3xd.sdk.manager.TemperatureReader;

/**
 * BAP configuration.
 */
public class BAPConfig {
    /**
     * Duration used when none is given, in seconds.
     */
    private static final int DEFAULT_DURATION = 10;

    private final int duration;

    /**
     * Constructor with the default duration of 10 seconds.
     */
    public BAPConfig() {
        this(DEFAULT_DURATION);
    }

    /**
     * @param duration BAP duration in seconds (0-31)
     */
    public BAPConfig(int duration) {
        this.duration = duration;
    }

    /**
     * @return BAP duration in seconds
     */
    public int getDuration() {
        return duration;
    }
}
