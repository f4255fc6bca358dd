package cn.ac.quatenor.di.datadock.rdata.exchange.client.formatter;

import cn.ac.quatenor.di.datadock.rdata.exchange.client.exception.REFormatterException;

import java.util.List;

/**
 * This class declare several methods that transform between raw message and formatted message. For
 * example, user implements kafka formatter based on this class, and invokes <code>encode</code>
 * method for KeyedMessage<String, byte[]> producer's message content, then invoke
 * <code>decode</code> method for byte[] consumer's message content.
 *
 *
 * @param <Message>
 */
public abstract class REAbstractFormatter<Message> {

    /**
     * Transform a message from raw REMessage to formatted byte[]
     *
     * @param message
     * @return
     * @throws cn.ac.quatenor.di.datadock.rdata.exchange.client.exception.REFormatterException
     */
    public abstract byte[] encode(Message message) throws REFormatterException;

    /**
     * Batch transform messages from raw REMessage to formatted byte[]
     *
     * @param messages
     * @return
     * @throws cn.ac.quatenor.di.datadock.rdata.exchange.client.exception.REFormatterException
     */
    public abstract byte[] encode(List<Message> messages) throws REFormatterException;

    /**
     * Transform a message from formatted byte[] to REMessage
     *
     * @param data
     * @return
     * @throws cn.ac.quatenor.di.datadock.rdata.exchange.client.exception.REFormatterException
     */
    public abstract Message decode(byte[] data) throws REFormatterException;

}
