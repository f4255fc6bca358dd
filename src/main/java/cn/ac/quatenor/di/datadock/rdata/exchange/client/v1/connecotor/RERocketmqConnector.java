/*
 * Gives one connector per name-server address and builds RocketMQ senders and receivers from
 * REClientInfo. Each connector lazily builds a single RERocketmqSender that all its sender agents
 * share. getSender hands out a new, unstarted agent bound to the caller's topic. Agents call
 * startSender and closeSender to keep a count of started agents, and when it falls to zero the
 * shared sender is stopped and discarded. Receivers are not shared; each getReceiver builds a new
 * one.
 */
package cn.ac.quatenor.di.datadock.rdata.exchange.client.v1.connecotor;

import cn.ac.quatenor.di.datadock.rdata.exchange.client.connector.REAbstractConnector;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.connector.REAbstractReceiver;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.connector.REAbstractSender;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.exception.REConnectionException;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class RERocketmqConnector extends REAbstractConnector<REClientInfo> {


    String namesrv;
    /**
     * Static and keyed by name-server address; entries are never removed, so one connector lives
     * for each address ever requested.
     */
    private static HashMap<String, RERocketmqConnector> connectors = new HashMap<>();

    /**
     * Synchronized so that concurrent callers with the same address get the same instance.
     */
    public static synchronized RERocketmqConnector getConnector(String namesrv) {
        if (connectors.containsKey(namesrv)) {
            return connectors.get(namesrv);
        } else {
            RERocketmqConnector connector = new RERocketmqConnector(namesrv);
            connectors.put(namesrv, connector);
            return connector;
        }
    }

    private RERocketmqConnector(String namesrv) {
        this.namesrv = namesrv;
        sender = null;
        count = new AtomicInteger(0);
    }

    @Override
    protected boolean auth() throws REConnectionException {
        return true;
    }

    @Override
    public boolean connect() throws REConnectionException {
        return true;
    }

    /**
     * Volatile so the unlocked null check in getSender sees a sender published by another thread.
     */
    private volatile RERocketmqSender sender;
    /**
     * Counts started agents and also serves as the monitor for building and discarding the shared
     * sender.
     */
    private final AtomicInteger count;

    @Override
    public REAbstractSender getSender(REClientInfo info) throws REConnectionException {
        // Double-checked creation: only the first info builds the sender, so its group, instance
        // name, tag and timeout apply to all later agents, which contribute only their topic.
        if (sender == null) {
            synchronized (count) {
                if (sender == null) {
                    sender = new RERocketmqSender(namesrv, info);
                }
            }
        }
        // Each call returns a fresh agent that refuses to send until its start is called.
        return new RERocketmqSenderAgent(this, sender, info.topic);
    }

    @Override
    public REAbstractReceiver getReceiver(REClientInfo info) throws REConnectionException {
        return new RERocketmqReceiver(namesrv, info);
    }

    /**
     * Paired with startSender. The shared sender is stopped and dropped when the last started agent
     * closes, so a later getSender builds a new one.
     */
    public void closeSender() throws REConnectionException {
        if (count.decrementAndGet() <= 0) {
            synchronized (count) {
                // Rechecked under the monitor. The old sender is taken into tmp before the field
                // is cleared, so the stop acts on that instance while the next getSender builds a
                // new one.
                if (count.get() <= 0) {
                    RERocketmqSender tmp = sender;
                    sender = null;
                    tmp.stopGracefully();
                }
            }
        }
    }

    public void startSender() throws REConnectionException {
        count.incrementAndGet();
        // Expects getSender to have created the sender already. The sender's start returns at once
        // when it is already running, so only the first agent actually starts the producer.
        sender.start();
    }

}
