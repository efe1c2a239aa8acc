/*
 * Lists every failure that the temperature-reader operations report, each constant pairing a
 * five-digit number with a fixed message. The leading digits group the codes by operation: 1 BAP
 * mode activation, 2 tag status, 3 BAP status, 4 log config, 5 BAP config, 6 tag activation, 7 tag
 * reset, 8 realtime temperature, 90 log reading and total count, 98 log stopping, and 99 generic
 * read and write failures. Unlike the lookups in the other enums here, fromCode returns null when
 * nothing matches.
 */
package jp.co.brinelin.asreader.a3xd.sdk.manager.TemperatureReader;

/**
 * Temperature Reader Error Code
 */
public enum TemperatureReaderErrorCode {
    // BAP mode activation
    TemperatureReaderErrorBAPEmptyEPC(10001, "BAP Mode - EPC is empty"),
    /**
     * In most groups the xx001 code is the empty-EPC case. Numbers are not contiguous: 10002 and
     * 10005 are unassigned, so fromCode returns null for them.
     */
    TemperatureReaderErrorBAPInvalidEPCDataLength(10003, "BAP Mode - Invalid EPC data length (must be 2 bytes)"),
    TemperatureReaderErrorBAPBatteryNotInstalled(10004, "BAP Mode - Battery not installed or faulty"),
    TemperatureReaderErrorBAPInvalidXPCDataLength(10006, "BAP Mode - Invalid EPC XPC data length (must be 2 bytes)"),
    // Tag status reading

    TemperatureReaderErrorTagStatusEmptyEPC(20001, "Tag Status Reading - EPC is empty"),
    TemperatureReaderErrorTagStatusInvalidEPCData(20002,
            "Tag Status Reading - Invalid EPC data length (must be 2 bytes)"),
    // BAP status reading

    TemperatureReaderErrorBAPStatusEmptyEPC(30001, "BAP Status Reading - EPC is empty"),
    TemperatureReaderErrorBAPStatusInvalidXPCData(30002,
            "BAP Status Reading - Invalid EPC XPC data length (must be 2 bytes)"),
    // Log config reading

    TemperatureReaderErrorLogConfigEmptyEPC(40001, "Log Config Reading - EPC is empty"),
    TemperatureReaderErrorLogConfigInvalidTIDData(40002, "Log Config Reading - Invalid TID config data length"),
    // BAP config reading

    TemperatureReaderErrorBAPConfigEmptyEPC(50001, "BAP Config Reading - EPC is empty"),
    TemperatureReaderErrorBAPConfigInvalidTIDData(50002,
            "BAP Config Reading - Invalid TID1F data length (must be 2 bytes)"),
    // Tag activation

    TemperatureReaderErrorActivateEmptyEPC(60001, "Tag Activation - EPC is empty"),
    TemperatureReaderErrorActivateInvalidEPCData(60003, "Tag Activation - Invalid EPC data length (must be 2 bytes)"),
    /**
     * Activation leaves 60002, 60005, 60006 and 60009 to 60013 unassigned.
     */
    TemperatureReaderErrorActivateInvalidState(60004, "Tag Activation - Not in State0/State1"),
    TemperatureReaderErrorActivateConfirmInvalidEPC(60007,
            "Tag Activation - Invalid final confirmation EPC data length"),
    TemperatureReaderErrorActivateBAPDurationInvalid(60008, "Tag Activation - BAP duration out of range (1-31 sec)"),
    /**
     * These activation codes are declared out of numeric order, with 60016, 60015 and 60014 placed
     * after 60008. fromCode matches by value, so lookup is unaffected, but values() and ordinal()
     * follow declaration order, not code order.
     */
    TemperatureReaderErrorActivateHWSLInvalidTIDData(60016, "Tag Activation - Invalid HWSL status data length"),
    TemperatureReaderErrorActivateTIDIntegrateInvalid(60015, "Tag Activation - Invalid TID integrated data length"),
    TemperatureReaderErrorActivateNotConfigurable(60014, "Tag Activation - Not in Configurable state after BAP wakeup"),
    // Tag reset

    TemperatureReaderErrorResetEmptyEPC(70001, "Tag Reset - EPC is empty"),
    TemperatureReaderErrorResetInvalidEPCData(70002, "Tag Reset - Invalid EPC data length (must be 2 bytes)"),
    TemperatureReaderErrorResetInvalidState(70003, "Tag Reset - Not in Logging Ended state"),
    TemperatureReaderErrorResetInvalidTIDData(70004, "Tag Reset - Invalid TID 09-1B data length"),
    TemperatureReaderErrorResetEPC01InvalidData(70005, "Tag Reset - Invalid EPC 01 data length"),
    TemperatureReaderErrorResetEPC21InvalidData(70006, "Tag Reset - Invalid EPC 21 data length"),
    TemperatureReaderErrorResetConfirmInvalidEPC(70007, "Tag Reset - Invalid final confirmation EPC data length"),
    // Realtime temperature reading

    TemperatureReaderErrorRealtimeTempEmptyEPC(80001, "Realtime Temperature Reading - EPC is empty"),
    TemperatureReaderErrorRealtimeTempInvalidUserData(80002,
            "Realtime Temperature Reading - Invalid User02 data length (must be 2 bytes)"),
    TemperatureReaderErrorRealtimeTempInvalidEPCData(80003,
            "Realtime Temperature Reading - Invalid EPC data length (must be 2 bytes)"),
    // Log reading

    TemperatureReaderErrorLogReadEmptyEPC(90001, "Log Reading - EPC is empty"),
    /**
     * Log-reading codes are declared in the order 90004, 90003, 90006, 90002, 90005. Log reading
     * and total-count reading share the 90 prefix and split into 90001 to 90006 versus 90007 to
     * 90009.
     */
    TemperatureReaderErrorLogReadInvalidTIDData(90004, "Log Reading - Invalid TID config data length"),
    TemperatureReaderErrorLogReadNoData(90003, "Log Reading - No historical log data"),
    TemperatureReaderErrorLogReadInvalidEPCData(90006, "Log Reading - Invalid EPC data length on status confirmation"),
    TemperatureReaderErrorLogReadInvalidRange(90002, "Log Reading - Invalid range (rangeStart/rangeEnd error)"),
    /**
     * Device error has a generic message, but its code 90005 falls in the log-reading range. A
     * test on the numeric prefix alone would therefore class it as a log-reading error.
     */
    TemperatureReaderErrorDeviceError(90005, "Device error"),
    // Total log count reading

    TemperatureReaderErrorLogReadTotalCountEmptyEPC(90007, "Log Total Count Reading - EPC is empty"),
    /**
     * The total-count codes continue the numbering right after log reading's 90006 instead of
     * starting their own group.
     */
    TemperatureReaderErrorLogReadTotalCountInvalidTIDData(90008, "Log Total Count Reading - Invalid TID data length"),
    TemperatureReaderErrorLogReadTotalConfirmInvalidEPC(90009,
            "Log Total Count Reading - Invalid EPC data length on confirmation"),
    // Log stopping

    TemperatureReaderErrorLogStopEmptyEPC(98001, "Log Stop - EPC is empty"),
    TemperatureReaderErrorLogStopInvalidEPCData(98002, "Log Stop - Invalid EPC data length (must be 2 bytes)"),
    TemperatureReaderErrorLogStopInvalidState(98003, "Log Stop - Not in Logging state"),
    TemperatureReaderErrorLogStopConfirmInvalidEPC(98004, "Log Stop - Invalid EPC data length on confirmation"),
    /**
     * 98014 stands apart from the run 98001 to 98004, which leaves 98005 to 98013 unassigned.
     */
    TemperatureReaderErrorLogStopNoData(98014, "Log Stop - No logged data on tag"),
    // Generic errors
    TemperatureReaderErrorReadFailed(99001, "Read operation failed"),
    /**
     * Generic codes use two sub-ranges, 99001 to 99003 and 99901 to 99904. 99003 and 99903 both
     * describe a write failure, and the latter is used when an error code comes with it.
     */
    TemperatureReaderErrorInvalidWriteData(99002, "Invalid write data (length not multiple of 2)"),
    TemperatureReaderErrorWriteFailed(99003, "Write operation failed"),
    TemperatureReaderErrorWriteFailedWithCode(99903, "Write operation failed (with error code)"),
    TemperatureReaderErrorUnknownWriteOp(99904, "Unknown write operation type"),
    /**
     * 99901 and 99902 are declared after 99904, again out of numeric order.
     */
    TemperatureReaderErrorEmptyReadData(99901, "Read data is empty"),
    TemperatureReaderErrorUnknownReadOp(99902, "Unknown read operation type");

    /**
     * This is the public number reported by getCode, and it does not depend on ordinal().
     */
    private final int code;
    private final String message;

    TemperatureReaderErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Get error code
     *
     * @return Error code
     */
    public int getCode() {
        return code;
    }

    /**
     * Get error description
     *
     * @return Error description
     */
    public String getMessage() {
        return message;
    }

    /**
     * Get TemperatureReaderErrorCode from code
     *
     * @param code Error code
     * @return TemperatureReaderErrorCode, or null if not found
     */
    public static TemperatureReaderErrorCode fromCode(int code) {
        // Every code is unique across the constants, so the first match in this scan is also the
        // only one.
        for (TemperatureReaderErrorCode error : values()) {
            if (error.getCode() == code) {
                return error;
            }
        }
        // A null result, for example from fromCode(0) or fromCode(10002), must be checked before
        // calling getCode or getMessage on it.
        return null;
    }
}
