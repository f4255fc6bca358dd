package cn.ac.quatenor.di.datadock.rdata.exchange.client.exception;

/**
 * Sibling of RETypeConflictException under RETypeException and equally unchecked. Catching
 * RETypeException covers both, and every constructor only passes its arguments to the parent.
 */
public class RETypeUnknownException extends RETypeException {

    /**
     * Creates a new RETypeUnknownException with no detail mesage.
     */
    public RETypeUnknownException() {
    }

    /**
     * Creates a new RETypeUnknownException with the specified detailed message.
     *
     * @param message the message.
     */
    public RETypeUnknownException(String message) {
        super(message);
    }

    /**
     * Creates a new RETypeUnknownException with the specified detailed message and cause.
     *
     * @param message the detailed message.
     * @param cause   the cause.
     */
    public RETypeUnknownException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Creates a new RETypeUnknownException with the specified cause.
     *
     * @param cause the cause.
     */
    public RETypeUnknownException(Throwable cause) {
        super(cause);
    }

}
