package cn.ac.quatenor.di.datadock.rdata.exchange.client.exception;

/**
 * Subclass of REException, so a handler for REException also catches this one. It holds no state
 * of its own, and every constructor only forwards its arguments to the parent.
 */
public class REConnectionException extends REException {

    /**
     * Creates a new REConnectionException with no detail mesage.
     */
    public REConnectionException() {
    }

    /**
     * Creates a new REConnectionException with the specified detailed message.
     *
     * @param message the message.
     */
    public REConnectionException(String message) {
        super(message);
    }

    /**
     * Creates a new REConnectionException with the specified detailed message and cause.
     *
     * @param message the detailed message.
     * @param cause   the cause.
     */
    public REConnectionException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Creates a new REConnectionException with the specified cause.
     *
     * @param cause the cause.
     */
    public REConnectionException(Throwable cause) {
        super(cause);
    }
}
