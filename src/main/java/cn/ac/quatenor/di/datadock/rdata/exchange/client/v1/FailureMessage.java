package cn.ac.quatenor.di.datadock.rdata.exchange.client.v1;

/**
 * A message that could not be decoded or handled: its raw body and the exception it raised. The
 * receive session hands it to the failure handler.
 */
public class FailureMessage {

    private final byte[] body;
    private final Exception exception;

    public FailureMessage(byte[] body, Exception exception) {
        this.body = body;
        this.exception = exception;
    }

    public byte[] getBody() {
        return body;
    }

    public Exception getException() {
        return exception;
    }
}
