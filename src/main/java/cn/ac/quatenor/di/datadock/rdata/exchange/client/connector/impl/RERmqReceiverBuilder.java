/*
 * Collects consumer settings plus, per topic, a subscription expression, a message handler and a
 * failure handler, kept in three maps keyed by topic. build passes the builder itself to the
 * receiver constructor, which reads everything through the getters; the maps are handed over by
 * reference, not copied.
 */
package cn.ac.quatenor.di.datadock.rdata.exchange.client.connector.impl;

import cn.ac.quatenor.di.datadock.rdata.exchange.client.connector.REBuilder;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.data.REPac;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.exception.REConnectionException;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import org.apache.rocketmq.common.UtilAll;
import org.apache.rocketmq.common.consumer.ConsumeFromWhere;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.common.protocol.heartbeat.MessageModel;

/**
 * 接收器的构造器
 * 按topic登记订阅表达式及对应的处理/失败处理handler
 */
public class RERmqReceiverBuilder extends RERmqClientConfigBuilder<RERmqReceiverBuilder> implements REBuilder<RERmqReceiver>{
    
    private MessageModel messageModel;
    private ConsumeFromWhere consumeFromWhere;
    private String consumeTimestamp;
    //  topic -> tag 订阅表达式
    private Map<String,String> tags;
    private Map<String, BiConsumer<MessageExt, REPac>> handlers;
    private Map<String, BiConsumer<MessageExt, Exception>> failureHandlers;
    private int consumeThreadNum;
    public int maxCachePacNum;
    public int maxCacheSizeMB;
    
    /**
     * Defaults are clustering mode, start from the last offset, four consume threads and caps of
     * 512 messages and 512 MB per topic. The timestamp is 30 * 60 * 1000 = 1,800,000 ms before the
     * builder is created, not before build or start, and only matters if consumeFromWhere is
     * switched to CONSUME_FROM_TIMESTAMP.
     */
    public RERmqReceiverBuilder() {
        this.messageModel = MessageModel.CLUSTERING;
        this.consumeFromWhere = ConsumeFromWhere.CONSUME_FROM_LAST_OFFSET;
        this.consumeTimestamp = UtilAll.timeMillisToHumanString3(System.currentTimeMillis() - 30 * 60 * 1000);    // 回溯半小时
        this.tags = new HashMap<>();
        this.handlers = new HashMap<>();
        this.failureHandlers = new HashMap<>();
        this.consumeThreadNum = 4;
        this.maxCachePacNum = 512;
        this.maxCacheSizeMB = 512;
    }
    
    /**
     * Registering a topic again replaces its expression and both handlers, so the last
     * registration for a topic wins.
     */
    public RERmqReceiverBuilder registerMessageListener(String topic, String subExpression, BiConsumer<MessageExt, REPac> handler, 
            BiConsumer<MessageExt, Exception> failureHandler) {
        this.tags.put(topic, subExpression);
        this.handlers.put(topic, handler);
        this.failureHandlers.put(topic, failureHandler);
        return this;
    }

    /**
     * Same as the four-argument form with the expression "*", which subscribes every tag of the
     * topic.
     */
    public RERmqReceiverBuilder registerMessageListener(String topic, 
            BiConsumer<MessageExt, REPac> handler, BiConsumer<MessageExt, Exception> failureHandler) {
        this.tags.put(topic, "*");
        this.handlers.put(topic, handler);
        this.failureHandlers.put(topic, failureHandler);
        return this;
    }

    public RERmqReceiverBuilder setMessageModel(MessageModel messageModel) {
        this.messageModel = messageModel;
        return this;
    }

    public RERmqReceiverBuilder setConsumeFromWhere(ConsumeFromWhere consumeFromWhere) {
        this.consumeFromWhere = consumeFromWhere;
        return this;
    }
    
    public RERmqReceiverBuilder setConsumeTimestamp(String consumeTimestamp) {
        this.consumeTimestamp = consumeTimestamp;
        return this;
    }
    
    /**
     * Converts epoch milliseconds into the fourteen-digit yyyyMMddHHmmss string the consumer
     * expects.
     */
    public RERmqReceiverBuilder setConsumeTimestamp(long consumeTimestamp) {
        this.consumeTimestamp = UtilAll.timeMillisToHumanString3(consumeTimestamp);
        return this;
    }
    
    /**
     * The same count becomes both the minimum and the maximum consume thread count.
     */
    public RERmqReceiverBuilder setConsumeThreadNum(int consumeThreadNum) {
        this.consumeThreadNum = consumeThreadNum;
        return this;
    }
    
    public RERmqReceiverBuilder setMaxCachePacNum(int maxCachePacNum) {
        this.maxCachePacNum = maxCachePacNum;
        return this;
    }
    
    public RERmqReceiverBuilder setMaxCacheSizeMB(int maxCacheSizeMB) {
        this.maxCacheSizeMB = maxCacheSizeMB;
        return this;
    }
    
    public ConsumeFromWhere getConsumeFromWhere() {
        return consumeFromWhere;
    }

    public int getConsumeThreadNum() {
        return consumeThreadNum;
    }

    public String getConsumeTimestamp() {
        return consumeTimestamp;
    }
    
    /**
     * Returns the live map, not a copy; the receiver keeps this same object.
     */
    public Map<String, BiConsumer<MessageExt, REPac>> getHandlers() {
        return handlers;
    }

    public Map<String, BiConsumer<MessageExt, Exception>> getFailureHandlers() {
        return failureHandlers;
    }

    public int getMaxCachePacNum() {
        return maxCachePacNum;
    }

    public int getMaxCacheSizeMB() {
        return maxCacheSizeMB;
    }

    public MessageModel getMessageModel() {
        return messageModel;
    }

    public Map<String, String> getTags() {
        return tags;
    }

    /**
     * Each call creates a new receiver with its own push consumer; subscription errors surface
     * here as REConnectionException.
     */
    @Override
    public RERmqReceiver build() throws REConnectionException {
        return new RERmqReceiver(this);
    }

}
