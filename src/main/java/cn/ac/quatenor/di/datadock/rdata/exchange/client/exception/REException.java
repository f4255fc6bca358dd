package cn.ac.quatenor.di.datadock.rdata.exchange.client.exception;

/**
 * Extends Exception, so it and its subclasses are checked. This is the root of the connection,
 * formatter, record and session exceptions, and each constructor only forwards.
 */
public class REException extends Exception {

    /**
     * Creates a new REException with no detail mesage.
     */
    public REException() {
    }

    /**
     * Creates a new REException with the specified detailed message.
     *
     * @param message the message.
     */
    public REException(String message) {
        super(message);
    }

    /**
     * Creates a new REException with the specified detailed message and cause.
     *
     * @param message the detailed message.
     * @param cause   the cause.
     */
    public REException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Creates a new REException with the specified cause.
     *
     * @param cause the cause.
     */
    public REException(Throwable cause) {
        super(cause);
    }

}
