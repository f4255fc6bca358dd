package cn.ac.quatenor.di.datadock.rdata.exchange.client.connector;

/**
 * 接收器
 */
public interface REReceiver extends REClient {
    

}
