package cn.ac.quatenor.di.datadock.rdata.exchange.client.connector;

import cn.ac.quatenor.di.datadock.rdata.exchange.client.exception.REConnectionException;

/**
 * 客户端
 */

public interface REClient {

    /**
     * 和MQ连接并发送/接收数据
     * @throws REConnectionException 连接错误
     */
    public void start() throws REConnectionException;
    
    /**
     * 优雅地退出
     */
    public void stopGracefully()throws REConnectionException;
    
    /**
     * 直接退出
     */
    public void interrupt()throws REConnectionException;
    
}
