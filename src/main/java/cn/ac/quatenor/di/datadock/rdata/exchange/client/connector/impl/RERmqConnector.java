/*
 * Hands out a new, independent builder on every call, with only the name-server address set and
 * every other setting at its default.
 */
package cn.ac.quatenor.di.datadock.rdata.exchange.client.connector.impl;

import cn.ac.quatenor.di.datadock.rdata.exchange.client.connector.REConnector;

/**
 * 创建 mq 发送者和监听者的构造器
 */
public class RERmqConnector implements REConnector {

    @Override
    public RERmqSenderBuilder senderBuilder(String namesrv) {
        return new RERmqSenderBuilder().setNamesrvAddr(namesrv);
    }

    @Override
    public RERmqReceiverBuilder receiverBuilder(String namesrv) {
        return new RERmqReceiverBuilder().setNamesrvAddr(namesrv);
    }
    
}
