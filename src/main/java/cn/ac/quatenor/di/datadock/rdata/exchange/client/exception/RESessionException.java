/*
 * Signals a failure in a session operation. Its constructors mirror the standard exception forms
 * and forward message and cause to REException.
 */
package cn.ac.quatenor.di.datadock.rdata.exchange.client.exception;

public class RESessionException extends REException{

  public RESessionException() {
  }

  public RESessionException(String message) {
    super(message);
  }

  public RESessionException(String message, Throwable cause) {
    super(message, cause);
  }

  public RESessionException(Throwable cause) {
    super(cause);
  }


}
