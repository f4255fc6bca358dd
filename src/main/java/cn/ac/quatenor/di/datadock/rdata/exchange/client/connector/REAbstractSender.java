package cn.ac.quatenor.di.datadock.rdata.exchange.client.connector;

import cn.ac.quatenor.di.datadock.rdata.exchange.client.exception.REConnectionException;

/**
 * This class is abstract class of sender, which is used for sending messages.
 *
 *
 * @param <Message>
 */
public abstract class REAbstractSender<Message> extends REAbstractClient {

    /**
     * The boolean reports success. Connection problems surface as REConnectionException instead.
     */
    public abstract boolean send(Message message) throws REConnectionException;

}
