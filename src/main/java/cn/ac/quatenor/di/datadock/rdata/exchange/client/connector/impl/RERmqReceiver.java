/*
 * Wraps a RocketMQ push consumer: the constructor copies every setting from a receiver builder,
 * subscribes each registered topic and installs a router, and start then begins delivery.
 * Delivered messages flow through MessageRouter, which decodes each body with an Avro formatter
 * and hands it to the handler registered for its topic, sending failures to that topic's failure
 * handler. handleMessage and viewMessage fetch a single message by id outside that flow. The
 * handler maps are the builder's own map objects, so builder and receiver share them.
 */
package cn.ac.quatenor.di.datadock.rdata.exchange.client.connector.impl;

import cn.ac.quatenor.di.datadock.rdata.exchange.client.connector.REReceiver;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.data.REPac;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.exception.REConnectionException;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.exception.REFormatterException;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.formatter.impl.REAvroFormatter;

import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.consumer.rebalance.AllocateMessageQueueAveragely;
import org.apache.rocketmq.client.exception.MQBrokerException;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.remoting.exception.RemotingException;

/**
 * 推模式下的接收器
 * 按注册的topic订阅数据, 并把每条消息解码后交给对应的handler处理
 */
public class RERmqReceiver implements REReceiver {
    
    
    DefaultMQPushConsumer consumer;

    public RERmqReceiver(RERmqReceiverBuilder builder) throws REConnectionException {
        if(builder.getUser() == null)
            consumer = new DefaultMQPushConsumer(builder.getGroup());
        else 
            consumer = new DefaultMQPushConsumer(builder.getGroup(), builder.getAclRPCHook(), 
                    new AllocateMessageQueueAveragely());
        
        consumer.setInstanceName(builder.getInstanceName());
        consumer.setNamesrvAddr(builder.getNamesrvAddr());
        
        // Min and max threads get the same value, giving a fixed-size consume pool; the two pull
        // thresholds cap cached messages per topic by count and by size in MB.
        consumer.setConsumeThreadMin(builder.getConsumeThreadNum());
        consumer.setConsumeThreadMax(builder.getConsumeThreadNum());
        consumer.setPullThresholdForTopic(builder.getMaxCachePacNum());
        consumer.setPullThresholdSizeForTopic(builder.getMaxCacheSizeMB());

        consumer.setConsumeFromWhere(builder.getConsumeFromWhere());
        consumer.setConsumeTimestamp(builder.getConsumeTimestamp());
        consumer.setMessageModel(builder.getMessageModel());
        consumer.setConsumeTimeout(Long.MAX_VALUE);
        
        // The VIP channel is enabled only when the builder's version is V4_X_X.
        consumer.setVipChannelEnabled(RERmqClientConfigBuilder.RmqVersion.V4_X_X == builder.getVersion());
        
        // A subscription failure aborts construction with REConnectionException, leaving the
        // consumer unstarted; topics subscribed earlier in the loop are not undone.
        for(Map.Entry<String, String> entry: builder.getTags().entrySet()) {
            String topic = entry.getKey();
            String tag = entry.getValue();
            try {
                consumer.subscribe(topic,tag);
            } catch (MQClientException ex) {
                throw new REConnectionException("cannot subscribe topic[" + topic + "],and tags[" +tag+"]", ex);
            }
        }
        // The router reads the builder's handler maps at message time, so handlers added to the
        // builder afterwards reach it, but their topics are never subscribed.
        consumer.registerMessageListener(new MessageRouter(builder.getHandlers(), builder.getFailureHandlers()));
    }
    
    /**
     * 按msgId查询一条消息, 解码后交给handler处理
     * @param handler 注意这是个consumer, 本身不带返回值
     * @throws REConnectionException 
     */
    public void handleMessage(String topic, String msgId, 
            BiConsumer<MessageExt, REPac> handler) throws REConnectionException {
        // Fetches the message by id, decodes it with this receiver's own formatter and calls the
        // handler on the caller's thread; checked failures are wrapped, while unchecked exceptions
        // from the handler propagate as they are.
        try {
            MessageExt msg = consumer.viewMessage(topic, msgId);
            REPac pac = formatter.decode(msg.getBody());
            handler.accept(msg, pac);
        } catch (REFormatterException | InterruptedException | MQBrokerException | MQClientException | RemotingException ex) {
            throw new REConnectionException("cannot consume msg", ex);
        }
    }
    
    public MessageExt viewMessage(String topic, String msgId) throws REConnectionException {
        try {
            return consumer.viewMessage(topic, msgId);
        } catch ( InterruptedException | MQBrokerException | MQClientException | RemotingException ex) {
            throw new REConnectionException("cannot view msg", ex);
        }
    }

    private final REAvroFormatter formatter = new REAvroFormatter();

    public void suspend() {
        consumer.suspend();
    }
    
    public void resume() {
        consumer.resume();
    }
    
    private static class MessageRouter implements MessageListenerConcurrently {

        private Map<String, BiConsumer<MessageExt, REPac>> handlers;
        private Map<String, BiConsumer<MessageExt, Exception>> failureHandlers;
        private final REAvroFormatter formatter = new REAvroFormatter();

        public MessageRouter(Map<String, BiConsumer<MessageExt, REPac>> handlers, 
                Map<String, BiConsumer<MessageExt, Exception>> failureHandlers) {
            this.handlers = handlers;
            this.failureHandlers = failureHandlers;
        }

        @Override
        public ConsumeConcurrentlyStatus consumeMessage(List<MessageExt> msgs, ConsumeConcurrentlyContext context) {
            // Each message is routed by its topic; a decode failure or any exception from the
            // handler is passed to that topic's failure handler, and the loop moves on to the next
            // message.
            for (MessageExt msg: msgs) {
                BiConsumer<MessageExt, REPac> handler = handlers.get(msg.getTopic());
                BiConsumer<MessageExt, Exception> failureHandler= failureHandlers.get(msg.getTopic());
                
                try {
                    REPac pac = formatter.decode(msg.getBody());
                    handler.accept(msg, pac);
                } catch (Exception ex) {
                    
                    try {
                        failureHandler.accept(msg, ex);
                    } catch(Exception e) {
                        // If the failure handler itself throws, the whole batch is reported as
                        // RECONSUME_LATER, so messages earlier in the list that were already
                        // handled are delivered again as well.
                        return ConsumeConcurrentlyStatus.RECONSUME_LATER;
                    }
                }
            }

            // Reached when every message was either handled or passed to a failure handler that
            // returned normally.
            return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
        }
    }
    
    @Override
    public void start() throws REConnectionException  {
        try {
            consumer.start();
        } catch (MQClientException ex) {
            throw new REConnectionException("cannot start receive client", ex);
        }
    }
    
    @Override
    public void stopGracefully() throws REConnectionException  {
        // Both stop methods call the same shutdown, so there is no difference between a graceful
        // and an immediate stop here.
        consumer.shutdown();
    }
    
    @Override
    public void interrupt() throws REConnectionException {
        consumer.shutdown();
    }
    
    /**
     * Formats milliseconds in the JVM default time zone as fourteen digits: year, month, day,
     * hour, minute, second; Calendar months start at zero, hence the plus one.
     */
    public static String timeMillisToHumanString3(long t) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(t);
        return String.format("%04d%02d%02d%02d%02d%02d", cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
            cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE),
            cal.get(Calendar.SECOND));
    }
    
}
