/*
 * Factory contract for RocketMQ client builders: each method takes a name-server address and
 * returns a sender or receiver builder preconfigured with it.
 */
package cn.ac.quatenor.di.datadock.rdata.exchange.client.connector;

import cn.ac.quatenor.di.datadock.rdata.exchange.client.connector.impl.RERmqReceiverBuilder;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.connector.impl.RERmqSenderBuilder;

public interface REConnector {

    public RERmqSenderBuilder senderBuilder(String namesrv);    
    public RERmqReceiverBuilder receiverBuilder(String namesrv);
    
}
