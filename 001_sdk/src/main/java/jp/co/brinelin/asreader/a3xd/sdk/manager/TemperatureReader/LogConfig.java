/*
 * Holds the logging settings for a tag: a sample count and an interval that stay changeable
 * through setters, plus two timestamps in whole UTC seconds that are fixed at construction. The
 * no-argument and two-argument constructors stamp the current time and leave the finger-touch time
 * at 0. The four-argument constructor takes both timestamps as given.
 */
package jp.co.brinelin.asreader.a3xd.sdk.manager.TemperatureReader;

/**
 * Log configuration information
 * Contains sampleCount (number of samples) and logInterval (logging interval)
 */
public class LogConfig {

    /**
     * Number of samples
     */
    private LogSampleCount sampleCount;

    /**
     * Logging interval
     */
    private LogInterval logInterval;

    // UTC timestamp (in seconds) of sending to tag
    private final long utcTimestamp;

    // UTC timestamp (in seconds) of finger touch from tag
    private final long fingerTouchTimestamp;

    /**
     * Constructor
     */
    public LogConfig() {
        // These defaults match the fallbacks of LogSampleCount.fromValue and
        // LogInterval.fromSeconds, which are 4096 samples at 30 seconds.
        this.sampleCount = LogSampleCount.COUNT_4096;
        this.logInterval = LogInterval.INTERVAL_30S;
        // Integer division drops the milliseconds, so 1234567 ms becomes 1234 s. The value is
        // fixed when the object is built and is never refreshed afterwards.
        this.utcTimestamp = System.currentTimeMillis() / 1000;
        // 0 is the value getFingerTouchTimestamp documents as not touched.
        this.fingerTouchTimestamp = 0L;
    }

    /**
     * Constructor with all parameters
     *
     * @param sampleCount          Number of samples
     * @param logInterval          Logging interval
     * @param utcTimestamp         Tag timestamp (UTC)
     * @param fingerTouchTimestamp Finger touch timestamp (UTC)
     */
    public LogConfig(LogSampleCount sampleCount, LogInterval logInterval, long utcTimestamp, long fingerTouchTimestamp) {
        this.sampleCount = sampleCount;
        this.logInterval = logInterval;
        // Both timestamps are stored exactly as passed, in seconds, with no range check.
        this.utcTimestamp = utcTimestamp;
        this.fingerTouchTimestamp = fingerTouchTimestamp;
    }

    /**
     * Constructor using the current time as UTC timestamp
     *
     * @param sampleCount Number of samples
     * @param logInterval Logging interval
     */
    public LogConfig(LogSampleCount sampleCount, LogInterval logInterval) {
        this.sampleCount = sampleCount;
        this.logInterval = logInterval;
        // The time is read once here, as in the no-argument constructor, and the final field never
        // changes later.
        this.utcTimestamp = System.currentTimeMillis() / 1000;
        this.fingerTouchTimestamp = 0L;
    }

    /**
     * Get number of samples
     *
     * @return Number of samples
     */
    public LogSampleCount getSampleCount() {
        return sampleCount;
    }

    /**
     * Set number of samples
     *
     * @param sampleCount Number of samples
     */
    public void setSampleCount(LogSampleCount sampleCount) {
        this.sampleCount = sampleCount;
    }

    /**
     * Get logging interval
     *
     * @return Logging interval
     */
    public LogInterval getLogInterval() {
        return logInterval;
    }

    /**
     * Set logging interval
     *
     * @param logInterval Logging interval
     */
    public void setLogInterval(LogInterval logInterval) {
        this.logInterval = logInterval;
    }

    /**
     * Get UTC timestamp when the configuration is sent to tag
     *
     * @return UTC timestamp in seconds
     */
    public long getUtcTimestamp() {
        return this.utcTimestamp;
    }

    /**
     * Get UTC timestamp when finger touched the tag
     *
     * @return UTC timestamp in seconds, 0 if not touched
     */
    public long getFingerTouchTimestamp() {
        return this.fingerTouchTimestamp;
    }
}
