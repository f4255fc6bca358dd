/*
 * Holds the settings used to build a RocketMQ consumer or producer: topic, tag, group, instance
 * name, listener, start position, start timestamp, consumer thread count and send timeout. The
 * shorter constructors all delegate to the full one. They fill in consuming from the first offset,
 * no timestamp or thread count, and a 5000 ms timeout. The tag is always null after construction
 * and can only be set through the chainable setTag, before the object is handed to a sender or
 * receiver.
 */
package cn.ac.quatenor.di.datadock.rdata.exchange.client.v1.connecotor;

import cn.ac.quatenor.di.datadock.rdata.exchange.client.v1.ConsumePosition;

import com.alibaba.rocketmq.client.consumer.listener.MessageListenerConcurrently;

public class REClientInfo {

    String topic;
    String tag;
    String groupname;
    String instanceName;
    MessageListenerConcurrently listener;
    /**
     * Read by the receiver's switch; with CONSUME_FROM_TIMESTAMP, consumerTimestamp is taken as
     * epoch milliseconds and used only when positive.
     */
    ConsumePosition consumerFromWhere;
    Long consumerTimestamp;
    Integer consumeThreadNum;
    
    /**
     * Send timeout handed to every producer the sender builds, including producers rebuilt after
     * failures.
     */
    Integer timeoutMillisec;

    public static final Integer DEFAULE_TIMEOUT_MILLISEC = 5000;
    
    public REClientInfo(String topic, String groupname, String instanceName, MessageListenerConcurrently listener) {
        this(topic, groupname, instanceName, listener, ConsumePosition.CONSUME_FROM_FIRST_OFFSET, null, null, DEFAULE_TIMEOUT_MILLISEC);
    }

    public REClientInfo(String topic, String groupname, String instanceName, MessageListenerConcurrently listener, int timeoutMillisec) {
        this(topic, groupname, instanceName, listener, ConsumePosition.CONSUME_FROM_FIRST_OFFSET, null, null, timeoutMillisec);
    }

    public REClientInfo(String topic, String groupname, String instanceName, MessageListenerConcurrently listener, ConsumePosition consumeFromWhere, Long consumerTimestamp, Integer consumerThreadNum) {
        this(topic, groupname, instanceName, listener, consumeFromWhere, consumerTimestamp, consumerThreadNum, DEFAULE_TIMEOUT_MILLISEC);
    }

    public REClientInfo(String topic, String groupname, String instanceName, MessageListenerConcurrently listener, ConsumePosition consumeFromWhere, Long consumerTimestamp, Integer consumerThreadNum, Integer timeoutMillisec) {
        this.topic = topic;
        // A null or empty group becomes "DefaultGroup", so two clients that both omit it share one
        // group.
        this.groupname = groupname != null && !groupname.isEmpty() ? groupname : "DefaultGroup";
        this.instanceName = instanceName;
        this.listener = listener;
        consumerFromWhere = consumeFromWhere;
        this.consumerTimestamp = consumerTimestamp;
        consumeThreadNum = consumerThreadNum;
        // Only a positive timeout replaces the default: 0 or -1 leaves 5000, while 3000 gives
        // 3000.
        this.timeoutMillisec = DEFAULE_TIMEOUT_MILLISEC;
        if (timeoutMillisec > 0) {
            this.timeoutMillisec = timeoutMillisec;
        }
        this.tag = null;
    }

    /**
     * Returns this for chaining; the sender copies the tag when it is constructed, so it must be
     * set before the info is used.
     */
    public REClientInfo setTag(String tag) {
        this.tag = tag;
        return this;
    }
    
}
