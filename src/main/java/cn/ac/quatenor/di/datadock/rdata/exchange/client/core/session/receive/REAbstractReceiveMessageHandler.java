/*
 * Callback that takes one received message and returns a boolean result.
 */
package cn.ac.quatenor.di.datadock.rdata.exchange.client.core.session.receive;

public abstract class REAbstractReceiveMessageHandler<Message>{

  public abstract boolean handle(Message message);

}
