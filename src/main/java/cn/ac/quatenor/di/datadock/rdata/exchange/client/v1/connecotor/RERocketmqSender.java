/*
 * Wraps a RocketMQ producer that starts closed and sends byte arrays to a topic with a fixed tag.
 * Sends share a read lock, while start, stop and producer rebuilds take the write lock, so the
 * producer is never swapped or shut down under a send in progress. A send tries three times. If
 * all three fail it rebuilds the producer under a new group name, then makes one more attempt. The
 * broker's send status is then mapped to true, false or an exception.
 */
package cn.ac.quatenor.di.datadock.rdata.exchange.client.v1.connecotor;

import cn.ac.quatenor.di.datadock.rdata.exchange.client.connector.REAbstractSender;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.exception.REConnectionException;

import com.alibaba.rocketmq.client.exception.MQClientException;
import com.alibaba.rocketmq.client.producer.DefaultMQProducer;
import com.alibaba.rocketmq.client.producer.SendResult;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class RERocketmqSender extends REAbstractSender<byte[]> {

    DefaultMQProducer producer;
    String topic;
    /**
     * Starts true; only a successful start clears it, and only stopGracefully sets it again.
     */
    volatile boolean isClosed;
    /**
     * Read lock for each send; write lock for start, stop and producer replacement.
     */
    ReentrantReadWriteLock availableLock;
    ReentrantReadWriteLock.ReadLock readLock;
    ReentrantReadWriteLock.WriteLock writeLock;
    private String namesrv;
    REClientInfo info;
    private String tag;
    /**
     * Per-instance counter that gives each new producer a distinct group: for group "g" the first
     * producer is g_0 and rebuilds use g_1, g_2 and so on.
     */
    private AtomicInteger suffix;

    public RERocketmqSender(String namesrv, REClientInfo info) {
        this.namesrv = namesrv;
        this.info = info;
        availableLock = new ReentrantReadWriteLock();
        readLock = availableLock.readLock();
        writeLock = availableLock.writeLock();
        isClosed = true;
        suffix = new AtomicInteger();

        producer = new DefaultMQProducer(info.groupname + "_" + suffix.getAndIncrement());
        producer.setNamesrvAddr(namesrv);
        producer.setInstanceName(info.instanceName);
        // Allows messages up to 8 MiB.
        producer.setMaxMessageSize(8 * 1024 * 1024);
        producer.setClientCallbackExecutorThreads(16);
        producer.setSendMsgTimeout(info.timeoutMillisec);

        topic = info.topic;
        // The tag is copied once, so a later setTag on the info does not reach this sender.
        tag = info.tag;
    }

    /**
     * Applies only to the current producer. Producers built in send get info.timeoutMillisec
     * instead.
     */
    public void setSentTimeoutMillisec(int milliSecTimeout) {
        producer.setSendMsgTimeout(milliSecTimeout);
    }

    @Override
    public boolean send(byte[] msg) throws REConnectionException {
        return send(topic, msg);
    }

    /**
     * Overrides only the topic; the tag is always the one copied at construction, which is the
     * path agents use.
     */
    public boolean send(String topic, byte[] msg) throws REConnectionException {
        return send(topic, tag, msg);
    }

    public boolean send(String topic, String tag, byte[] msg) throws REConnectionException {
        // Fast failure before touching the lock; the loop below rechecks while waiting.
        if (this.isClosed) {
            throw new REConnectionException("sender is closed");
        }
        // Polls for the read lock every 50 ms instead of blocking, so a sender closed during a
        // rebuild fails with "sender is closed". An interrupt during the sleep ends the send.
        while (!readLock.tryLock()) {
            if (this.isClosed) {
                throw new REConnectionException("sender is closed");
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new REConnectionException("interrupted while waiting to send", e);
            }
        }
        try {
            // One message object is reused for every attempt, including the attempt after a
            // rebuild.
            com.alibaba.rocketmq.common.message.Message message = new com.alibaba.rocketmq.common.message.Message(topic, tag, msg);
            SendResult rslt = null;
            boolean sendSuccessful = false;
            // Up to three attempts with exceptions ignored; any returned result counts as sent,
            // and its status is judged below.
            for (int i = 0; i < 3; i++) {
                try {
                    rslt = producer.send(message);
                    sendSuccessful = true;
                    break;
                } catch (Exception e) {

                }
            }
            if (!sendSuccessful) {
                // The read lock is released first because a ReentrantReadWriteLock cannot upgrade
                // a read lock to a write lock, and trying would block forever.
                readLock.unlock();
                writeLock.lock();
                try {
                    // A sender stopped meanwhile is not rebuilt, since nothing would stop the
                    // new producer.
                    if (this.isClosed) {
                        throw new REConnectionException("sender is closed");
                    }
                    //try to repair sender
                    try {
                        // Failures shutting down the old producer are ignored so the rebuild can
                        // go ahead.
                        producer.shutdown();
                    } catch (Exception e) {

                    }
                    boolean producerRebuildSuccess = false;
                    // Three quiet rebuild attempts, each with a new suffix: after g_0 fails, g_1,
                    // g_2 and g_3 are tried.
                    for (int i = 0; i < 3; i++) {
                        try {
                            producer = new DefaultMQProducer(info.groupname + "_" + suffix.getAndIncrement());
                            producer.setNamesrvAddr(namesrv);
                            producer.setInstanceName(info.instanceName);
                            producer.setMaxMessageSize(8 * 1024 * 1024);
                            producer.setClientCallbackExecutorThreads(16);
                            producer.setSendMsgTimeout(info.timeoutMillisec);
                            producer.start();
                            producerRebuildSuccess = true;
                            break;
                        } catch (Exception e) {
                        }
                    }
                    if (!producerRebuildSuccess) {
                        // A fourth producer, such as g_4, whose start failure is thrown to the
                        // caller instead of ignored.
                        producer = new DefaultMQProducer(info.groupname + "_" + suffix.getAndIncrement());
                        producer.setNamesrvAddr(namesrv);
                        producer.setInstanceName(info.instanceName);
                        producer.setMaxMessageSize(8 * 1024 * 1024);
                        producer.setClientCallbackExecutorThreads(16);
                        producer.setSendMsgTimeout(info.timeoutMillisec);
                        try {
                            producer.start();
                        } catch (Exception ex) {
                            throw new REConnectionException("send failed and cannot rebuild sender", ex);
                        }
                    }
                } finally {
                    // The read lock is taken again even after an exception, so the outer finally's
                    // unlock stays balanced.
                    writeLock.unlock();
                    readLock.lock();
                }
                // The loop ends on its first pass by either break or throw, so the rebuilt
                // producer gets exactly one attempt.
                for (int i = 0; i < 3; i++) {
                    try {
                        rslt = producer.send(message);
                        sendSuccessful = true;
                        break;
                    } catch (Exception ex) {
                        throw new REConnectionException("cannot send message", ex);
                    }
                }
            }
            if (rslt == null) {
                return false;
            }
            // SEND_OK and SLAVE_NOT_AVAILABLE report success, flush timeouts throw, and any other
            // status returns false.
            switch (rslt.getSendStatus()) {
                case SEND_OK:
                    return true;
                case FLUSH_DISK_TIMEOUT:
                    throw new REConnectionException("rmq disk timeout");
                case FLUSH_SLAVE_TIMEOUT:
                    throw new REConnectionException("rmq slave timeout");
                case SLAVE_NOT_AVAILABLE:
                    return true;
                default:
                    return false;
            }
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public void start() throws REConnectionException {
        try {
            // Unlocked check first, then a recheck under the write lock, which also waits for
            // sends in progress to finish.
            if (!this.isClosed) {
                return;
            }
            writeLock.lock();
            try {
                if (!this.isClosed) {
                    return;
                }
                // If this throws, isClosed stays true and start can be retried.
                producer.start();
                this.isClosed = false;
            } finally {
                writeLock.unlock();
            }
        } catch (MQClientException ex) {
            throw new REConnectionException("cannot start sender ", ex);
        }
    }

    @Override
    public void stopGracefully() throws REConnectionException {
        // The write lock waits for any sends holding the read lock, so shutdown never runs under
        // one; a second call returns early.
        if (this.isClosed) {
            return;
        }
        writeLock.lock();
        try {
            if (this.isClosed) {
                return;
            }
            producer.shutdown();
            this.isClosed = true;
        } finally {
            writeLock.unlock();
        }
    }

    @Override
    public void interrupt() throws REConnectionException {
        stopGracefully();
    }

}
