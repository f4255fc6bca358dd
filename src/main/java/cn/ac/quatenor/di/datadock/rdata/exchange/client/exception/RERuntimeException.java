package cn.ac.quatenor.di.datadock.rdata.exchange.client.exception;

/**
 * Extends RuntimeException, so it and its subclasses are unchecked and need no throws clause. This
 * is the root of the RETypeException family, and each constructor only forwards.
 */
public class RERuntimeException extends RuntimeException {

    /**
     * Creates a new RERuntimeException with no detail mesage.
     */
    public RERuntimeException() {
    }

    /**
     * Creates a new RERuntimeException with the specified detailed message.
     *
     * @param message the message.
     */
    public RERuntimeException(String message) {
        super(message);
    }

    /**
     * Creates a new RERuntimeException with the specified detailed message and cause.
     *
     * @param message the detailed message.
     * @param cause   the cause.
     */
    public RERuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Creates a new RERuntimeException with the specified cause.
     *
     * @param cause the cause.
     */
    public RERuntimeException(Throwable cause) {
        super(cause);
    }

}
