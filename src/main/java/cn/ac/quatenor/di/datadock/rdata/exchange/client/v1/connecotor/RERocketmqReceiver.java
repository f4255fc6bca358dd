/*
 * Builds a RocketMQ push consumer from REClientInfo and a name-server address. It configures
 * threads, pull and batch sizes, start position, subscription and message listener, and leaves the
 * consumer unstarted until start. start wraps the consumer's start failure in
 * REConnectionException, and both stopGracefully and interrupt shut the consumer down. The static
 * tunables are shared by every receiver built afterwards in the JVM.
 */
package cn.ac.quatenor.di.datadock.rdata.exchange.client.v1.connecotor;

import cn.ac.quatenor.di.datadock.rdata.exchange.client.connector.REAbstractReceiver;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.exception.REConnectionException;

import com.alibaba.rocketmq.client.consumer.DefaultMQPushConsumer;
import com.alibaba.rocketmq.client.exception.MQClientException;
import com.alibaba.rocketmq.common.consumer.ConsumeFromWhere;

import java.util.Calendar;

public class RERocketmqReceiver extends REAbstractReceiver {

    /**
     * Static, so a change here affects every receiver constructed after it.
     */
    public static int consumeThreadNum = 4;
    public static int pullBatchSize = 32;
    public static int consumeBatchSize = 8;
    public static int pullInterval = 50;

    public static int callBackThreadNum = 4;

    DefaultMQPushConsumer consumer;

    public RERocketmqReceiver(String namesrv, REClientInfo info) throws REConnectionException {
        consumer = new DefaultMQPushConsumer(info.groupname);
        consumer.setInstanceName(info.instanceName);
        consumer.setNamesrvAddr(namesrv);

        if (info.consumeThreadNum != null && info.consumeThreadNum > 0) {
            // This writes the static default, so a positive count from one info becomes the count
            // for later receivers whose info leaves it null or non-positive.
            consumeThreadNum = info.consumeThreadNum;
        }
        // Equal minimum and maximum fix the consume pool at exactly this many threads.
        consumer.setConsumeThreadMin(consumeThreadNum);
        consumer.setConsumeThreadMax(consumeThreadNum);
        // In RocketMQ these cap the offset span being consumed concurrently per queue and the
        // messages cached per queue before pulling pauses.
        consumer.setConsumeConcurrentlyMaxSpan(65535);
        consumer.setPullThresholdForQueue(64);
        consumer.setPullBatchSize(pullBatchSize);
        // The listener receives up to this many messages per call.
        consumer.setConsumeMessageBatchMaxSize(consumeBatchSize);
        consumer.setClientCallbackExecutorThreads(callBackThreadNum);

        switch (info.consumerFromWhere) {
            case CONSUME_FROM_FIRST_OFFSET:
                consumer.setConsumeFromWhere(ConsumeFromWhere.CONSUME_FROM_FIRST_OFFSET);
                break;
            case CONSUME_FROM_LAST_OFFSET:
                consumer.setConsumeFromWhere(ConsumeFromWhere.CONSUME_FROM_LAST_OFFSET);
                break;
            case CONSUME_FROM_TIMESTAMP:
                // A missing or non-positive timestamp falls back to consuming from the last offset
                // instead of failing.
                if (info.consumerTimestamp != null && info.consumerTimestamp > 0) {
                    consumer.setConsumeFromWhere(ConsumeFromWhere.CONSUME_FROM_TIMESTAMP);
                    // RocketMQ takes the start time as a 14-digit local-time string, built by
                    // timeMillisToHumanString3.
                    consumer.setConsumeTimestamp(timeMillisToHumanString3(info.consumerTimestamp));
                } else {
                    consumer.setConsumeFromWhere(ConsumeFromWhere.CONSUME_FROM_LAST_OFFSET);
                }
                break;
            // Any other position leaves the consumer's own default in place.
            default:
                break;
        }
        try {
            // A null or empty tag subscribes to every tag on the topic through "*".
            if ((info.tag == null) || info.tag.isEmpty()) {
                consumer.subscribe(info.topic, "*");
            } else {
                consumer.subscribe(info.topic, info.tag);
            }
        } catch (MQClientException ex) {
            throw new REConnectionException("cannot build receive client", ex);
        }

        // Registered after subscribing; no messages arrive until start is called.
        consumer.registerMessageListener(info.listener);
    }

    @Override
    public void start() throws REConnectionException {
        try {
            consumer.start();
        } catch (MQClientException ex) {
            throw new REConnectionException("cannot start receive client", ex);
        }
    }

    @Override
    public void stopGracefully() throws REConnectionException {
        consumer.shutdown();
    }

    @Override
    public void interrupt() throws REConnectionException {
        consumer.shutdown();
    }

    /**
     * Formats epoch milliseconds in the JVM default time zone as yyyyMMddHHmmss. Calendar months
     * are 0-based, hence the +1, and the hour is on the 24-hour clock.
     */
    public static String timeMillisToHumanString3(long t) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(t);
        return String.format("%04d%02d%02d%02d%02d%02d", cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH) + 1,
                cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE),
                cal.get(Calendar.SECOND)
        );
    }

}
