/*
 * Defines a connection for a topic type. connect and close manage its life. For each topic it
 * hands out a builder for a send or a receive session, and that builder's build gives the session.
 */
package cn.ac.quatenor.di.datadock.rdata.exchange.client.core.connection;

import cn.ac.quatenor.di.datadock.rdata.exchange.client.core.session.REAbstractSessionBuilder;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.exception.REConnectionException;

public abstract class REAbstractConnection<Topic> {

  public abstract REAbstractSessionBuilder getSendSessionBuilder(Topic topic) throws REConnectionException;

  public abstract REAbstractSessionBuilder getReceiveSessionBuilder(Topic topic) throws REConnectionException;

  public abstract void connect() throws REConnectionException;

  public abstract void close() throws REConnectionException;
}
