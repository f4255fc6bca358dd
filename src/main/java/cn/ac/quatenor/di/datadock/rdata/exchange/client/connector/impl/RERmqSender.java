/*
 * Encodes REPac objects with an Avro formatter and publishes them through a RocketMQ producer,
 * with overloads that fill in the default topic and tag before reaching the byte-array send. The
 * sender starts closed, so start must be called before any send. A read-write lock coordinates the
 * two sides: each send holds the read lock while it talks to the producer, and start and
 * stopGracefully take the write lock, so they wait for in-flight sends to finish and sends wait
 * while the state changes.
 */
package cn.ac.quatenor.di.datadock.rdata.exchange.client.connector.impl;

import cn.ac.quatenor.di.datadock.rdata.exchange.client.connector.RESender;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.data.REPac;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.exception.REConnectionException;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.exception.REFormatterException;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.formatter.impl.REAvroFormatter;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.rocketmq.client.exception.MQBrokerException;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.remoting.exception.RemotingException;

/**
 * 基于rmq的发送器
 * 将PAC数据编码后写入rmq
 */
public class RERmqSender implements RESender<REPac> {

    DefaultMQProducer producer;
    private String namesrv;
    String topic;
    private String tag;
    private String group;
    private AtomicInteger suffix;
    /**
     * Volatile so the unlocked checks in send, start and stopGracefully see the latest state set
     * under the write lock.
     */
    volatile boolean isClosed;
    ReentrantReadWriteLock availableLock;
    ReentrantReadWriteLock.ReadLock readLock;
    ReentrantReadWriteLock.WriteLock writeLock;

    REAvroFormatter formatter = new REAvroFormatter();

    public RERmqSender(RERmqSenderBuilder builder) {
        this.namesrv = builder.getNamesrvAddr();
        availableLock = new ReentrantReadWriteLock();
        readLock = availableLock.readLock();
        writeLock = availableLock.writeLock();
        isClosed = true;
        suffix = new AtomicInteger();

        this.group = builder.getGroup();
        
        if (builder.needAuth()) {
            producer = new DefaultMQProducer(builder.getGroup(), builder.getAclRPCHook());
        } else {
            producer = new DefaultMQProducer(builder.getGroup());
        }
        
        producer.setNamesrvAddr(namesrv);
        producer.setInstanceName(builder.getInstanceName());
        // 1024 * 1024 * 8 = 8,388,608 bytes, the largest message body the producer accepts.
        producer.setMaxMessageSize(1024 * 1024 * 8);
        producer.setVipChannelEnabled(RERmqClientConfigBuilder.RmqVersion.V4_X_X == builder.getVersion());
        
        // Default topic and tag are copied now, so changing the builder later does not affect this
        // sender; a null default topic only disables send(REPac).
        topic = builder.getDefaultTopic();
        tag = builder.getDefaultTag();
    }

    public void setSentTimeoutMillisec(int milliSecTimeout) {
        this.producer.setSendMsgTimeout(milliSecTimeout);
    }

    /**
     * 发送到默认topic
     */
    @Override
    public boolean send(REPac pac) throws REConnectionException, REFormatterException {
        if (topic == null) {
            throw new REConnectionException("default topic not set.");
        }
        return send(topic, formatter.encode(pac));
    }

    /**
     * Uses the default tag, which is null if the builder never set one.
     */
    public boolean send(String topic, REPac pac) throws REConnectionException, REFormatterException {
        return send(topic, tag, formatter.encode(pac));
    }

    /**
     * 以默认tag发送byte序列
     * @param topic 目标topic
     * @param msg byte序列
     */
    public boolean send(String topic, byte[] msg) throws REConnectionException {
        return send(topic, tag, msg);
    }

    /**
     * 先格式化再发送
     */
    public boolean send(String topic, String tag, REPac pac) throws REFormatterException, REConnectionException {
        return send(topic, tag, formatter.encode(pac));
    }

    /**
     * 实际发送方法
     */
    public boolean send(String topic, String tag, byte[] msg) throws REConnectionException {
        // A null topic fails fast with NullPointerException before any closed-state or lock check.
        Objects.requireNonNull(topic);
        if (isClosed) {
            throw new REConnectionException("sender is closed");
        }

        // While start or stop holds the write lock, this polls every 50 ms and gives up once the
        // sender is closed or the thread is interrupted.
        while (!readLock.tryLock()) {
            if (isClosed) {
                throw new REConnectionException("sender is closed");
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                throw new REConnectionException(ex);
            }
        }

        try {
            org.apache.rocketmq.common.message.Message message
                    = new org.apache.rocketmq.common.message.Message(topic, tag, msg);
            SendResult rslt = null;

            boolean sendSuccessful = false;
            for (int i = 0; i < 3; i++) {
                try {
                    rslt = producer.send(message);
                    sendSuccessful = true;
                    break;
                } catch (MQClientException ex) {
                    throw new REConnectionException("sender status or pac error.", ex);
                } catch (RemotingException ex) {
                    throw new REConnectionException("connection error.", ex);
                } catch (MQBrokerException ex) {
                    throw new REConnectionException("unknown broker error.", ex);
                } catch (InterruptedException ex) {
                    throw new REConnectionException(ex);
                }
            }

            if (rslt == null) {
                return false;
            }

            // SEND_OK returns true, while disk and slave flush timeouts raise
            // REConnectionException instead of returning false.
            switch (rslt.getSendStatus()) {
                case SEND_OK:
                    return true;
                case FLUSH_DISK_TIMEOUT:
                    throw new REConnectionException("rmq disk timeout");
                case FLUSH_SLAVE_TIMEOUT:
                    throw new REConnectionException("rmq slave timeout");
                case SLAVE_NOT_AVAILABLE:
                    // 消息已写入master, 视为成功
                    return true;
                default:
                    return false;
            }
        } finally {
            // Released on every path, including the exceptions above, so a failed send never
            // blocks a later start or stop.
            readLock.unlock();
        }
    }

    @Override
    public void start() throws REConnectionException {
        try {
            // Double-checked: the unlocked test skips locking when already running, and the second
            // test under the write lock ensures concurrent starts call producer.start only once.
            if (isClosed) {
                writeLock.lock();
                try {
                    if (isClosed) {
                        producer.start();
                        // Set only after producer.start succeeds; if it throws, the sender stays
                        // closed.
                        isClosed = false;
                    }
                } finally {
                    writeLock.unlock();
                }
            }
        } catch (MQClientException ex) {
            throw new REConnectionException("cannot start sender ", ex);
        }
    }

    @Override
    public void stopGracefully() throws REConnectionException {
        if (isClosed) {
            return;
        }
        // Taking the write lock waits for every send currently holding the read lock, so shutdown
        // never runs under an in-flight send.
        writeLock.lock();
        try {
            if (isClosed) {
                return;
            }

            producer.shutdown();
            // Marked closed after shutdown; sends still polling for the lock see the flag and give
            // up.
            isClosed = true;
        } finally {
            writeLock.unlock();
        }

    }

    @Override
    public void interrupt() throws REConnectionException {
        // Same as stopGracefully, so in-flight sends are still allowed to finish.
        this.stopGracefully();
    }

}
