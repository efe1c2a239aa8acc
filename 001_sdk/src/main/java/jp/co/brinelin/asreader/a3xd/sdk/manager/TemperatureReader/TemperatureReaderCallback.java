package jp.co.brinelin.asreader.a3xd.sdk.manager.TemperatureReader;

import java.util.List;

/**
 * Temperature Reader Callback
 * <p>
 * Used to receive responses from tag operations
 * </p>
 */
public interface TemperatureReaderCallback {

    /**
     * Activate BAP mode callback
     *
     * @param success true if activation succeeded
     * @param epc     Tag EPC
     */
    default void onActivateBAPMode(boolean success, String epc) {
    }

    /**
     * Get tag status callback
     *
     * @param tagStatus Tag status
     * @param epc       Tag EPC
     */
    default void onReadTagStatus(TagStatus tagStatus, String epc) {
    }

    /**
     * Get BAP status callback
     *
     * @param isBAPMode true=BAP mode, false=Long-time logging mode
     * @param epc       Tag EPC
     */
    default void onReadBAPStatus(boolean isBAPMode, String epc) {
    }

    /**
     * Get BAP config callback
     *
     * @param bapConfig BAP config parameters
     * @param epc       Tag EPC
     */
    default void onReadBAPConfig(BAPConfig bapConfig, String epc) {
    }

    /**
     * Get sampling config callback
     *
     * @param logConfig Log config parameters
     * @param epc       Tag EPC
     */
    default void onReadLogConfig(LogConfig logConfig, String epc) {
    }

    /**
     * Reset tag logger callback
     *
     * @param currentState Current tag status
     * @param epc          Tag EPC
     */
    default void onResetTagLogger(LoggerState currentState, String epc) {
    }

    /**
     * Activate tag logger callback
     *
     * @param targetState Target tag status
     * @param epc         Tag EPC
     */
    default void onActivateTagLogger(LoggerState targetState, String epc) {
    }

    /**
     * Get recorded logs callback
     *
     * @param logRecords   Array of log records
     * @param currentState Current tag status
     * @param epc          Tag EPC
     */
    default void onReadLogs(List<LogRecord> logRecords, LoggerState currentState, String epc) {
    }

    /**
     * Callback for updating logs after reading
     *
     * @param logRecords         Array of log records
     * @param currentReadCount   Number of logs read
     * @param totalNeedReadCount Number of logs needed to read
     */
    default void onUpdateLogs(List<LogRecord> logRecords, int currentReadCount, int totalNeedReadCount) {
    }

    /**
     * Get log count callback
     * @param totalCount   Log count
     * @param currentState Current tag status
     * @param epc          Tag EPC
     */
    default void onReadLogTotalCount(int totalCount, LoggerState currentState, String epc) {
    }

    /**
     * Stop logging callback
     * @param currentState  Current tag status
     * @param epc           Tag EPC
     */
    default void onStopLogging(LoggerState currentState, String epc) {
    }

    /**
     * Result error callback
     * @param error Error info
     */
    default void onResultError(TemperatureReaderError error) {
    }
}
