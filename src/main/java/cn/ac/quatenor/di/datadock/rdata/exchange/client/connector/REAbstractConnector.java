package cn.ac.quatenor.di.datadock.rdata.exchange.client.connector;

import cn.ac.quatenor.di.datadock.rdata.exchange.client.exception.REConnectionException;

/**
 * This class is abstract of a connector, which builds a new connection and hands out receivers
 * and senders
 *
 *
 * @param <Info>
 */
public abstract class REAbstractConnector<Info> {

    /**
     * Protected, so only subclasses and this package can call the authentication step.
     */
    protected abstract boolean auth() throws REConnectionException;

    public abstract boolean connect() throws REConnectionException;

    /**
     * The same Info type selects both senders and receivers. Both are returned as raw types.
     */
    public abstract REAbstractSender getSender(Info info) throws REConnectionException;

    public abstract REAbstractReceiver getReceiver(Info info) throws REConnectionException;

}
