/*
 * Hands out session builders for one name-server address given at construction. Every call for a
 * send or receive builder creates a new builder bound to that address and the requested topic, so
 * one connection can serve many topics and each builder is independent of the others.
 */
package cn.ac.quatenor.di.datadock.rdata.exchange.client.v1.connection;

import cn.ac.quatenor.di.datadock.rdata.exchange.client.core.connection.REAbstractConnection;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.core.session.REAbstractSessionBuilder;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.exception.REConnectionException;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.v1.session.REReceiveSessionBuilder;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.v1.session.RESendSessionBuilder;

/**
 * 连接接口实现
 *
 */
public class REConnection extends REAbstractConnection<String> {

    String namesrv;
    String user;
    String pwd;

    public REConnection(String namesrv) {

        this.namesrv = namesrv;
    }

    @Override
    public void connect() throws REConnectionException {
    }

    @Override
    public void close() throws REConnectionException {
    }

    @Override
    public REAbstractSessionBuilder getSendSessionBuilder(String topic) throws REConnectionException {
        // A fresh builder is made on each call and nothing is cached, so repeated calls for the
        // same topic give separate builders.
        return new RESendSessionBuilder(namesrv, topic);
    }

    @Override
    public REAbstractSessionBuilder getReceiveSessionBuilder(String topic) throws REConnectionException {
        return new REReceiveSessionBuilder(namesrv, topic);
    }

}
