package cn.ac.quatenor.di.datadock.rdata.exchange.client.connector;

import cn.ac.quatenor.di.datadock.rdata.exchange.client.exception.REException;

/**
 * 发送器
 * 将数据写入Mq集群
 */
public interface RESender<Message> extends REClient {
    
    /**
     * 发送数据到rmq
     * @param pac 要发送的数据
     * @return 是否发送成功
     * @throws REException
     */
    public boolean send(Message pac) throws REException;
    
}
