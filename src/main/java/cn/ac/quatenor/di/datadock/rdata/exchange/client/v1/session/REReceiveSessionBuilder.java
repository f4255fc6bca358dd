/*
 * Collects the settings for a receive session and turns them into an REReceiveSession when build()
 * is called. Every setter just overwrites its field and returns true, so setters can be called in
 * any order and repeated before build. build refuses to run unless both the message handler and
 * the failure handler have been set. An unset group name, timestamp, thread count or tag stays
 * null and is passed on as null.
 */
package cn.ac.quatenor.di.datadock.rdata.exchange.client.v1.session;

import cn.ac.quatenor.di.datadock.rdata.exchange.client.core.session.REAbstractSession;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.core.session.receive.REAbstractReceiveMessageHandler;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.core.session.receive.REAbstractReceiveSessionBuilder;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.exception.REConnectionException;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.v1.ConsumePosition;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.v1.FailureMessage;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.v1.REMessage;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.v1.connecotor.RERocketmqConnector;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.v1.connection.REConnection;

/**
 * 用来构造一个接收会话
 */
public class REReceiveSessionBuilder extends REAbstractReceiveSessionBuilder<REMessage> {

    String namesrv;
    String topic;
    REConnection conn;
    RERocketmqConnector connector;
    REAbstractReceiveMessageHandler<REMessage> handler;
    private REAbstractReceiveMessageHandler<FailureMessage> failureHandler;
    private String groupName = null;
    /**
     * Used as the consume position unless setConsumPosition is called.
     */
    private ConsumePosition position = ConsumePosition.CONSUME_FROM_LAST_OFFSET;
    private Long consumeTimestamp = null;
    /**
     * These are boxed so that null can mean never set; the setters take primitives, so once a
     * value is set it cannot go back to null.
     */
    private Integer consumeThreadNum = null;
    private String tag;

    public REReceiveSessionBuilder(String namesrv, String topic) {
        this.namesrv = namesrv;
        this.topic = topic;
        // A null tag is passed on unchanged to the session's client info.
        tag = null;
    }

    /**
     * 设置消息处理器，用于处理收到的REMessage
     *
     * @param handler 处理器
     * @return 是否设置成功
     */
    @Override
    public boolean setHandler(REAbstractReceiveMessageHandler<REMessage> handler) {
        this.handler = handler;
        return true;
    }

    /**
     * 设置处理异常处理器，用于处理异常情况
     *
     * @param failureHandler 异常处理器
     * @return 是否设置成功
     */
    public boolean setFailureHandler(REAbstractReceiveMessageHandler<FailureMessage> failureHandler) {
        this.failureHandler = failureHandler;
        return true;
    }

    /**
     * 范围消息组名称，相同组名的消费者共同完成同一topic下数据的处理
     *
     * @param groupName 消费者组名称
     */
    public boolean setGroupName(String groupName) {
        this.groupName = groupName;
        return true;
    }

    /**
     * 消息队列消费位置，默认是最新的
     *
     * @param position 消费位置
     */
    public boolean setConsumPosition(ConsumePosition position) {
        this.position = position;
        return true;
    }

    /**
     * 设置消费起始时间戳
     */
    public boolean setConsumeTimestamp(long consumeTimestamp) {
        this.consumeTimestamp = consumeTimestamp;
        return true;
    }

    /**
     * 设置消费线程数目
     */
    public boolean setConsumeThreadNum(int consumeThreadNum) {
        this.consumeThreadNum = consumeThreadNum;
        return true;
    }

    public boolean setTag(String tag) {
        this.tag = tag;
        return true;
    }

    @Override
    public REAbstractSession build() throws REConnectionException {
        if (handler != null && failureHandler != null) {
            // Each build constructs a new session, and that session asks the connector for its own
            // receiver.
            return new REReceiveSession(namesrv, topic, tag, handler, failureHandler, groupName, position, consumeTimestamp, consumeThreadNum);
        } else {
            // Names the first missing handler: with no handler the text ends in "handler", and
            // with only the failure handler missing it ends in " failureHandler".
            throw new REConnectionException("handler not all set :" + (handler == null ? "handler" : (" " + (failureHandler == null ? "failureHandler" : ""))));
        }
    }
}
