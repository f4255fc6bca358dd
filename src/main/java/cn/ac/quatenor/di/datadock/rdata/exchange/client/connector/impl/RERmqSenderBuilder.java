/*
 * Adds a default topic and tag, both null unless set, to the shared settings; build creates a new,
 * unstarted RERmqSender that copies them at construction.
 */
package cn.ac.quatenor.di.datadock.rdata.exchange.client.connector.impl;

import cn.ac.quatenor.di.datadock.rdata.exchange.client.connector.REBuilder;

/**
 * 发送者的构造器
 */
public class RERmqSenderBuilder extends RERmqClientConfigBuilder<RERmqSenderBuilder> implements REBuilder<RERmqSender> {

    String defaultTopic;
    String defaultTag;
 
    public RERmqSenderBuilder() {
        super();
        
        this.defaultTopic = null;
        this.defaultTag = null;
    }

    public RERmqSenderBuilder setDefaultTopic(String defaultTopic) {
        this.defaultTopic = defaultTopic;
        return this;
    }

    public RERmqSenderBuilder setDefaultTag(final String defaultTag) {
        this.defaultTag = defaultTag;
        return this;
    }

    public String getDefaultTopic() {
        return defaultTopic;
    }

    public String getDefaultTag() {
        return defaultTag;
    }

    /**
     * Every call yields a separate sender with its own producer, so each one needs its own start
     * and stop.
     */
    @Override
    public RERmqSender build() {
        return new RERmqSender(this);
    }

}
