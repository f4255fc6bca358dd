package cn.ac.quatenor.di.datadock.rdata.exchange.client.v1;

/**
 * 消费端消费的起始位置
 */
public enum ConsumePosition {
    /**
     * 从最后的位置开始消费
     */
    CONSUME_FROM_LAST_OFFSET,
    /**
     * 从最开始的位置开始消费
     */
    CONSUME_FROM_FIRST_OFFSET,
    /**
     * 从某个指定的时间开始消费
     */
    CONSUME_FROM_TIMESTAMP
}
