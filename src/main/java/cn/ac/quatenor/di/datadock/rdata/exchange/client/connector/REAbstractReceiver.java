package cn.ac.quatenor.di.datadock.rdata.exchange.client.connector;

/**
 * This class is abstract class of receiver.
 *
 *
 */
public abstract class REAbstractReceiver extends REAbstractClient {
}
