/*
 * Represents one logged temperature sample: its Celsius value, the raw values, a sequence number
 * and its time. The constructor takes the time as epoch seconds and derives both a Date and a
 * formatted local-time string from it. The getters hand out copies of the mutable parts, and all
 * fields are final.
 */
package jp.co.brinelin.asreader.a3xd.sdk.manager.TemperatureReader;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;

/**
 * Temperature log record
 * Contains information about temperature, time, sequence number
 */
public class LogRecord {
    /**
     * Temperature value (Celsius)
     */
    private final double temperature;

    /**
     * Raw temperature data (raw1, raw2)
     */
    private final int[] rawTemperatureData;

    /**
     * Record time (UTC timestamp)
     */
    private final Date recordTime;

    /**
     * Record time (local time string)
     */
    private final String recordLocalTime;

    /**
     * Sequence number
     */
    private final int sequenceNumber;

    /**
     * Constructor
     *
     * @param temperature        Temperature value (Celsius)
     * @param rawTemperatureData Raw temperature data [raw1, raw2]
     * @param timestamp          Record time (UTC timestamp, seconds)
     * @param sequenceNumber     Sequence number
     */
    public LogRecord(double temperature, int[] rawTemperatureData, long timestamp, int sequenceNumber) {
        this.temperature = temperature;
        this.rawTemperatureData = rawTemperatureData;
        // The timestamp arrives in seconds, and multiplying by 1000 gives epoch milliseconds, so
        // 90 becomes 90000.
        this.recordTime = new Date(timestamp * 1000);
        this.sequenceNumber = sequenceNumber;

        // Format time
        Instant instant = Instant.ofEpochMilli(timestamp * 1000);
        // The string is built once, here, from the JVM default zone. A later change to the default
        // zone or locale does not alter records that already exist.
        ZonedDateTime zonedDateTime = instant.atZone(ZoneId.systemDefault());
        // In this pattern, zzz prints a short zone name such as UTC, and the format locale affects
        // the month and zone text.
        DateTimeFormatter formatter = DateTimeFormatter
                .ofPattern("yyyy-MM-dd HH:mm:ss zzz", Locale.getDefault(Locale.Category.FORMAT));
        this.recordLocalTime = zonedDateTime.format(formatter);
    }

    /**
     * Get temperature value
     *
     * @return Temperature value (Celsius)
     */
    public double getTemperature() {
        return temperature;
    }

    /**
     * Get raw temperature data
     *
     * @return Raw data array [raw1, raw2]
     */
    public int[] getRawTemperatureData() {
        // The getter returns a copy, so changes a caller makes to the result do not reach the
        // stored array.
        return rawTemperatureData.clone();
    }

    /**
     * Get record time
     *
     * @return UTC timestamp
     */
    public Date getRecordTime() {
        // Date is mutable, so the getter builds a new one from the stored milliseconds rather than
        // exposing the field.
        return new Date(recordTime.getTime());
    }

    /**
     * Get record time (local time string)
     *
     * @return Date string yyyy-MM-dd HH:mm:ss zzz
     */
    public String getRecordLocalTime() {
        return this.recordLocalTime;
    }

    /**
     * Get sequence number
     *
     * @return Sequence number
     */
    public int getSequenceNumber() {
        return sequenceNumber;
    }
}
