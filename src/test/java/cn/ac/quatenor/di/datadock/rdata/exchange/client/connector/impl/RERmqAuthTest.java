/*
 * Checks a broker with ACL on: a sender and a receiver given LocalBroker's user and password can
 * send and receive a pac, and a sender with a wrong password has its send refused. It builds its
 * pac with RERmqConnectorTest.pac and compares pacs through REAvroFormatterTest.plain.
 */
package cn.ac.quatenor.di.datadock.rdata.exchange.client.connector.impl;

import cn.ac.quatenor.di.datadock.rdata.exchange.client.LocalBroker;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.data.REPac;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.exception.REConnectionException;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.formatter.impl.REAvroFormatterTest;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.rocketmq.common.consumer.ConsumeFromWhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class RERmqAuthTest {

    private static LocalBroker broker;

    @BeforeClass
    public static void startBroker() throws Exception {
        // These ports differ from the 19876/19911 pair that RERmqConnectorTest uses, and acl is
        // switched on.
        broker = new LocalBroker(29876, 29911, true);
    }

    @AfterClass
    public static void stopBroker() throws Exception {
        broker.shutdown();
    }

    @Test
    public void usersWithTheirPasswordSendAndReceiveAndOthersAreRefused() throws Exception {
        RERmqConnector connector = new RERmqConnector();
        RERmqSender sender = connector.senderBuilder(broker.namesrvAddr).setUser(LocalBroker.USER, LocalBroker.PASSWORD)
                .setGroup("acl_sender").setDefaultTopic("AclTopic").build();
        sender.start();
        // send returns true once the broker accepts the message.
        assertTrue(sender.send(RERmqConnectorTest.pac(1)));
        sender.stopGracefully();

        BlockingQueue<REPac> got = new LinkedBlockingQueue<>();
        // The receiver needs the credentials as well, and it reads from the first offset because
        // the pac was sent before this group existed.
        RERmqReceiver receiver = connector.receiverBuilder(broker.namesrvAddr).setUser(LocalBroker.USER, LocalBroker.PASSWORD)
                .setGroup("acl_group").setConsumeFromWhere(ConsumeFromWhere.CONSUME_FROM_FIRST_OFFSET)
                .registerMessageListener("AclTopic", (m, p) -> got.add(p), (m, e) -> e.printStackTrace())
                .build();
        receiver.start();
        // poll returns null if nothing arrives within 60 seconds, and that fails the comparison;
        // pacs are compared as lists of plain field maps, since the decoded pac is a new object.
        assertEquals(REAvroFormatterTest.plain(RERmqConnectorTest.pac(1)), REAvroFormatterTest.plain(got.poll(60, TimeUnit.SECONDS)));
        receiver.stopGracefully();

        // Building and starting the sender with the wrong password both succeed; the refusal only
        // shows up at send, as REConnectionException.
        RERmqSender intruder = connector.senderBuilder(broker.namesrvAddr).setUser(LocalBroker.USER, "wrongPassword")
                .setGroup("acl_intruder").setDefaultTopic("AclTopic").build();
        intruder.start();
        assertThrows(REConnectionException.class, () -> intruder.send(RERmqConnectorTest.pac(2)));
        intruder.stopGracefully();
    }
}
