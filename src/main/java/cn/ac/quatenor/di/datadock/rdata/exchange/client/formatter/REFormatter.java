/*
 * Converts a message type to and from byte arrays, reporting failure in either direction as
 * REFormatterException.
 */
package cn.ac.quatenor.di.datadock.rdata.exchange.client.formatter;

import cn.ac.quatenor.di.datadock.rdata.exchange.client.exception.REFormatterException;

public interface REFormatter<Message> {

    byte[] encode(Message message) throws REFormatterException;

    Message decode(byte[] bytes) throws REFormatterException;

}
