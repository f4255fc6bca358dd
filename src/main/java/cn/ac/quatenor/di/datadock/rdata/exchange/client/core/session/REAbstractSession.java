package cn.ac.quatenor.di.datadock.rdata.exchange.client.core.session;

import cn.ac.quatenor.di.datadock.rdata.exchange.client.exception.REConnectionException;

public abstract class REAbstractSession {

  /**
   * Starts the session. closeGracefully stops new messages and waits for data in memory to be
   * processed. shutdown ends it without that wait.
   */
  public abstract void start() throws REConnectionException;

  /**
   * this method is used to shutdown the session gracefully. That is, first, stop to receive new
   * message, second, waiting for finishing processing data in memory
   *
   * @throws cn.ac.quatenor.di.datadock.rdata.exchange.client.exception.REConnectionException
   */
  public abstract void closeGracefully() throws REConnectionException;

  /**
   * this method is used to shutdown the session compulsively.
   *
   * @throws cn.ac.quatenor.di.datadock.rdata.exchange.client.exception.REConnectionException
   */
  public abstract void shutdown() throws REConnectionException;
}
