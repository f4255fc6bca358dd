/*
 * A per-caller handle on a connector's shared sender that fixes the topic and tracks whether this
 * caller has started. start registers with the connector once, which counts the agent and starts
 * the shared sender. stopGracefully and interrupt deregister once, and send throws while the agent
 * is not active. An agent stopped this way can be started again, and then counts again.
 */
package cn.ac.quatenor.di.datadock.rdata.exchange.client.v1.connecotor;

import cn.ac.quatenor.di.datadock.rdata.exchange.client.connector.REAbstractSender;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.exception.REConnectionException;

public class RERocketmqSenderAgent extends REAbstractSender<byte[]>{
    private final RERocketmqSender sender;
    private final RERocketmqConnector connector;
    private final String topic;
    /**
     * Volatile so the unlocked checks in send, start and interrupt see changes made under the
     * monitor.
     */
    private volatile boolean activated;
    
    public RERocketmqSenderAgent(RERocketmqConnector connector, RERocketmqSender sender, String topic){
        this.connector = connector;
        this.sender = sender;
        this.topic = topic;
        activated = false;
    }
    
    @Override
    public boolean send(byte[] msg) throws REConnectionException {
        if(!activated)
            throw new REConnectionException("sender is closed");
        // Uses this agent's topic with the shared sender's tag.
        return sender.send(topic, msg);
    }

    @Override
    public void start() throws REConnectionException {
        if(activated)
            return;
        synchronized(this){
            if(activated)
                return;
            connector.startSender();
            activated= true;
        }
    }

    @Override
    public void stopGracefully() throws REConnectionException {
        interrupt();
    }

    @Override
    public void interrupt() throws REConnectionException {
        if(activated)
            synchronized(this){
                if(activated){
                    // Cleared before closeSender so that repeated stops do not lower the
                    // connector's count more than once.
                    activated = false;
                    connector.closeSender();
                }
            }
    }
}
