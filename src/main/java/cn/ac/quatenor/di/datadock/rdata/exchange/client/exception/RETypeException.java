package cn.ac.quatenor.di.datadock.rdata.exchange.client.exception;

/**
 * Unchecked, since it extends RERuntimeException. FormatRecCache throws it directly for an array
 * element type it has no schema for, and its subclasses narrow the cause.
 */
public class RETypeException extends RERuntimeException {

    /**
     * Creates a new RETypeException with no detail mesage.
     */
    public RETypeException() {
    }

    /**
     * Creates a new RETypeException with the specified detailed message.
     *
     * @param message the message.
     */
    public RETypeException(String message) {
        super(message);
    }

    /**
     * Creates a new RETypeException with the specified detailed message and cause.
     *
     * @param message the detailed message.
     * @param cause   the cause.
     */
    public RETypeException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Creates a new RETypeException with the specified cause.
     *
     * @param cause the cause.
     */
    public RETypeException(Throwable cause) {
        super(cause);
    }

}
