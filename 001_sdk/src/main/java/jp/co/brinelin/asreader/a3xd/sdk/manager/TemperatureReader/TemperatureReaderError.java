/*
 * Bundles an error code with free-text detail and the name of the failed operation into an
 * immutable value. TemperatureReaderCallback.onResultError receives it.
 */
package jp.co.brinelin.asreader.a3xd.sdk.manager.TemperatureReader;

/**
 * Temperature Reader Error
 */
public class TemperatureReaderError {
    /**
     * Error code
     */
    private final TemperatureReaderErrorCode code;

    /**
     * Error description
     */
    private final String description;

    /**
     * Operation type performed
     */
    private final String operationType;

    /**
     * Constructor
     *
     * @param code          Error code
     * @param description   Error description
     * @param operationType Operation type performed
     */
    public TemperatureReaderError(TemperatureReaderErrorCode code, String description, String operationType) {
        // The values are stored without checks. TemperatureReaderErrorCode.fromCode returns null
        // for unknown numbers, and such a null would be kept and later returned by getCode.
        this.code = code;
        // The description is held apart from code.getMessage(), so it can carry call-specific
        // detail, and nothing here keeps the two consistent.
        this.description = description;
        this.operationType = operationType;
    }

    /**
     * Get error code
     *
     * @return Error code
     */
    public TemperatureReaderErrorCode getCode() {
        return code;
    }

    /**
     * Get error description
     *
     * @return Description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Get operation type performed
     *
     * @return Operation type
     */
    public String getOperationType() {
        return operationType;
    }
}
