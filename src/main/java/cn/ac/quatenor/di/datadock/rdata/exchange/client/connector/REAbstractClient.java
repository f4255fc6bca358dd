package cn.ac.quatenor.di.datadock.rdata.exchange.client.connector;

import cn.ac.quatenor.di.datadock.rdata.exchange.client.exception.REConnectionException;

/**
 * This class is abstract class of receivers and senders.
 *
 *
 */
public abstract class REAbstractClient {

    /**
     * Starts the client. End it with stopGracefully, which finishes data already in memory, or
     * with interrupt, which does not wait for it.
     */
    public abstract void start() throws REConnectionException;

    /**
     * this method is used to shutdown the client gracefully. That is, first, stop to receive new
     * message, second, waiting for finishing processing data in memory
     *
     * @throws REConnectionException
     */
    public abstract void stopGracefully() throws REConnectionException;

    /**
     * this method is used to shutdown the client compulsively.
     *
     * @throws REConnectionException
     */
    public abstract void interrupt() throws REConnectionException;

}
