/*
 * Runs a RocketMQ concurrent consumer for one topic and tag, decoding each received message body
 * with an Avro formatter and passing it to a user handler. The constructor sets up the whole
 * pipeline: it gets a receiver from the connector for the name server and registers the listener.
 * After that, start, closeGracefully and shutdown only drive that receiver. Decoding or handling
 * errors go to the failure handler, and a false result from either handler asks RocketMQ to
 * deliver the messages again later.
 */
package cn.ac.quatenor.di.datadock.rdata.exchange.client.v1.session;

import cn.ac.quatenor.di.datadock.rdata.exchange.client.connector.REAbstractReceiver;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.core.session.receive.REAbstractReceiveMessageHandler;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.core.session.receive.REAbstractReceiveSession;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.exception.REConnectionException;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.v1.ConsumePosition;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.v1.FailureMessage;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.v1.REMessage;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.v1.connecotor.REClientInfo;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.v1.connecotor.RERocketmqConnector;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.v1.formatter.REAvroFormatter;

import com.alibaba.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import com.alibaba.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import com.alibaba.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import com.alibaba.rocketmq.common.message.MessageExt;

import java.util.List;

/**
 * 接收会话实现
 *
 */
public class REReceiveSession extends REAbstractReceiveSession {

    String namesrv;
    String topic;
    String tag;
    REAbstractReceiveMessageHandler<REMessage> handler;
    REAbstractReceiveMessageHandler<FailureMessage> failureHandler;
    REAbstractReceiver receiver;
    REAvroFormatter formatter;

    public REReceiveSession(String namesrv, String topic, String tag, REAbstractReceiveMessageHandler<REMessage> handler, REAbstractReceiveMessageHandler<FailureMessage> failureHandler, String groupName,
            ConsumePosition position,
            Long consumeTimestamp, Integer consumeThreadNum) throws REConnectionException {

        this.namesrv = namesrv;
        this.topic = topic;
        this.tag = tag;
        this.handler = handler;
        this.failureHandler = failureHandler;
        // One formatter serves every listener call, and RocketMQ may make those calls from several
        // consume threads.
        formatter = new REAvroFormatter();

        RERocketmqConnector connector = RERocketmqConnector.getConnector(namesrv);
        // With no group name and a topic such as "orders", the group becomes
        // "receive_group_orders"; the instance name adds System.nanoTime() so that two sessions on
        // the same topic get different instance names.
        receiver = connector.getReceiver(new REClientInfo(topic, groupName == null || groupName.isEmpty() ? "receive_group_" + topic : groupName, "receive_instance_" + topic + "_" + System.nanoTime(), new MessageListenerConcurrently() {
            @Override
            public ConsumeConcurrentlyStatus consumeMessage(List<MessageExt> msgs, ConsumeConcurrentlyContext context) {
                // Messages are handled in order and the first false result ends the loop; because
                // the returned status covers the whole list, earlier messages in it may be handled
                // again when the list is redelivered.
                for (MessageExt msg : msgs) {
                    try {
                        REMessage message = formatter.decode(msg.getBody());
                        if (!handler.handle(message)) {
                            return ConsumeConcurrentlyStatus.RECONSUME_LATER;
                        }
                    } catch (Exception ex) {
                        // Any exception from decoding or from the handler ends up here with the
                        // raw body; if the failure handler returns true, the message counts as
                        // consumed and the loop moves on to the next one.
                        if (!failureHandler.handle(new FailureMessage(msg.getBody(), ex))) {
                            return ConsumeConcurrentlyStatus.RECONSUME_LATER;
                        }
                    }
                }
                return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
            }
        }, position, consumeTimestamp, consumeThreadNum).setTag(tag));
    }

    @Override
    public void start() throws REConnectionException {
        try {
            receiver.start();
        } catch (REConnectionException ex) {
            throw new REConnectionException("cannot start receiver ", ex);
        }
    }

    @Override
    public void closeGracefully() throws REConnectionException {
        receiver.stopGracefully();
    }

    @Override
    public void shutdown() throws REConnectionException {
        receiver.interrupt();
    }
}
