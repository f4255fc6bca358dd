package cn.ac.quatenor.di.datadock.rdata.exchange.client.exception;

/**
 * Unchecked through RETypeException and RERuntimeException. A handler for RETypeException receives
 * this as well as RETypeUnknownException, so catch this one first when the two need different
 * handling.
 */
public class RETypeConflictException extends RETypeException {

    /**
     * Creates a new RETypeConflictException with no detail mesage.
     */
    public RETypeConflictException() {
    }

    /**
     * Creates a new RETypeConflictException with the specified detailed message.
     *
     * @param message the message.
     */
    public RETypeConflictException(String message) {
        super(message);
    }

    /**
     * Creates a new RETypeConflictException with the specified detailed message and cause.
     *
     * @param message the detailed message.
     * @param cause   the cause.
     */
    public RETypeConflictException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Creates a new RETypeConflictException with the specified cause.
     *
     * @param cause the cause.
     */
    public RETypeConflictException(Throwable cause) {
        super(cause);
    }

}
