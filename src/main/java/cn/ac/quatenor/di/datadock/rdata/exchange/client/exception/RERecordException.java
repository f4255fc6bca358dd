package cn.ac.quatenor.di.datadock.rdata.exchange.client.exception;

/**
 * Subclass of REException, so code catching REException also receives it. No extra state is kept,
 * and every constructor hands its arguments unchanged to the parent.
 */
public class RERecordException extends REException {

    /**
     * Creates a new RERecordException with no detail mesage.
     */
    public RERecordException() {
    }

    /**
     * Creates a new RERecordException with the specified detailed message.
     *
     * @param message the message.
     */
    public RERecordException(String message) {
        super(message);
    }

    /**
     * Creates a new RERecordException with the specified detailed message and cause.
     *
     * @param message the detailed message.
     * @param cause   the cause.
     */
    public RERecordException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Creates a new RERecordException with the specified cause.
     *
     * @param cause the cause.
     */
    public RERecordException(Throwable cause) {
        super(cause);
    }

}
