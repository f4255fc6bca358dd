package cn.ac.quatenor.di.datadock.rdata.exchange.client.exception;

/**
 * REFormatter declares this on encode and decode. As a subclass of REException it is caught by any
 * REException handler, and each constructor only forwards to the parent.
 */
public class REFormatterException extends REException {

    /**
     * Creates a new REFormatterException with no detail mesage.
     */
    public REFormatterException() {
    }

    /**
     * Creates a new REFormatterException with the specified detailed message.
     *
     * @param message the message.
     */
    public REFormatterException(String message) {
        super(message);
    }

    /**
     * Creates a new REFormatterException with the specified detailed message and cause.
     *
     * @param message the detailed message.
     * @param cause   the cause.
     */
    public REFormatterException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Creates a new REFormatterException with the specified cause.
     *
     * @param cause the cause.
     */
    public REFormatterException(Throwable cause) {
        super(cause);
    }
}
