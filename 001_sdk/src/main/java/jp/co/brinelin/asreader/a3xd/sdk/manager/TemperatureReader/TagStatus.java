/*
 * Immutable snapshot of a tag's reported condition: a logger state and two power flags. All three
 * are fixed at construction and are readable only through the getters.
 */
package jp.co.brinelin.asreader.a3xd.sdk.manager.TemperatureReader;

/**
 * Tag status information
 */
public class TagStatus {
    /**
     * Current logger state
     */
    private final LoggerState currentTagLoggerState;

    /**
     * Battery installation status
     * false: No battery installed or faulty battery
     * true: Battery installed
     */
    private final boolean isBatteryInstalled;

    /**
     * RTC power status
     * false: RTC power not supplied
     * true: RTC power supplied
     */
    private final boolean isRTCPowered;

    /**
     * Constructor
     *
     * @param state            Current logger state
     * @param batteryInstalled Battery installed
     * @param rtcPowered       RTC powered
     */
    public TagStatus(LoggerState state, boolean batteryInstalled, boolean rtcPowered) {
        // The state is stored without a null check. A state obtained from LoggerState.fromValue is
        // never null, because unknown numbers become NONE.
        this.currentTagLoggerState = state;
        this.isBatteryInstalled = batteryInstalled;
        this.isRTCPowered = rtcPowered;
    }

    /**
     * Get current logger state
     *
     * @return Logger state
     */
    public LoggerState getCurrentTagLoggerState() {
        return currentTagLoggerState;
    }

    /**
     * Check if battery is installed
     *
     * @return true if installed, false otherwise
     */
    public boolean isBatteryInstalled() {
        return isBatteryInstalled;
    }

    /**
     * Check if RTC is powered
     *
     * @return true if powered, false otherwise
     */
    public boolean isRTCPowered() {
        return isRTCPowered;
    }
}
