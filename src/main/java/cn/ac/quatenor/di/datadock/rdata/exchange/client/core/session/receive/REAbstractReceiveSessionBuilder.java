/*
 * Receive-side session builder that also takes a handler for messages of its type. setHandler
 * returns a boolean and may throw REException.
 */
package cn.ac.quatenor.di.datadock.rdata.exchange.client.core.session.receive;

import cn.ac.quatenor.di.datadock.rdata.exchange.client.core.session.REAbstractSessionBuilder;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.exception.REException;

public abstract class REAbstractReceiveSessionBuilder<Message> extends REAbstractSessionBuilder {

  public abstract boolean setHandler(REAbstractReceiveMessageHandler<Message> handler) throws REException;
}
