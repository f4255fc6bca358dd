/*
 * Checks RERmqSender and RERmqReceiver against an in-JVM broker with ACL off: the send forms,
 * routing by topic and tag, the failure handler, suspend and resume, and fetching a message again
 * by its id. Each test uses its own topics and groups on the one broker the class shares. Handlers
 * push a Delivery into a BlockingQueue, and next takes from it with a 60-second limit, so the
 * tests wait on asynchronous delivery without sleeping.
 */
package cn.ac.quatenor.di.datadock.rdata.exchange.client.connector.impl;

import cn.ac.quatenor.di.datadock.rdata.exchange.client.LocalBroker;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.data.REPac;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.exception.REConnectionException;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.formatter.impl.REAvroFormatter;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.formatter.impl.REAvroFormatterTest;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.rocketmq.common.consumer.ConsumeFromWhere;
import org.apache.rocketmq.common.message.MessageExt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class RERmqConnectorTest {

    private static LocalBroker broker;
    /**
     * JUnit makes a new instance for each test method, so each test gets its own connector.
     */
    private final RERmqConnector connector = new RERmqConnector();

    @BeforeClass
    public static void startBroker() throws Exception {
        broker = new LocalBroker(19876, 19911, false);
    }

    @AfterClass
    public static void stopBroker() throws Exception {
        broker.shutdown();
    }

    /**
     * pac(2), for example, is a strict pac named "schema2" holding record(2); the auth test uses
     * this as well.
     */
    public static REPac pac(int n) {
        REPac pac = new REPac(true);
        pac.setDocSchemaName("schema" + n);
        pac.addRecord(REAvroFormatterTest.record(n));
        return pac;
    }

    /**
     * What a handler was given: the topic's name, or "failure" for a failure handler, the message,
     * and the pac or the exception.
     */
    private static class Delivery {

        final String to;
        final MessageExt msg;
        final Object what;

        Delivery(String to, MessageExt msg, Object what) {
            this.to = to;
            this.msg = msg;
            this.what = what;
        }
    }

    /**
     * Fails the test with "nothing delivered" if the queue is still empty after 60 seconds.
     */
    private static Delivery next(BlockingQueue<Delivery> got) throws InterruptedException {
        Delivery delivery = got.poll(60, TimeUnit.SECONDS);
        assertNotNull("nothing delivered", delivery);
        return delivery;
    }

    private RERmqSender startedSender(String group) throws REConnectionException {
        RERmqSender sender = connector.senderBuilder(broker.namesrvAddr).setGroup(group).build();
        sender.start();
        return sender;
    }

    /**
     * Both handlers feed the same queue, with "failure" marking failures; callers can register
     * more listeners before build.
     */
    private RERmqReceiverBuilder receiverBuilder(String group, String topic, BlockingQueue<Delivery> got) {
        return connector.receiverBuilder(broker.namesrvAddr).setGroup(group)
                .setConsumeFromWhere(ConsumeFromWhere.CONSUME_FROM_FIRST_OFFSET)
                .registerMessageListener(topic, (m, p) -> got.add(new Delivery(topic, m, p)),
                        (m, e) -> got.add(new Delivery("failure", m, e)));
    }

    @Test
    public void senderSendsEveryFormUntilStopped() throws Exception {
        // Sets a default topic and tag, so send(pac) goes to SendTopic with tag tagA.
        RERmqSender sender = connector.senderBuilder(broker.namesrvAddr).setGroup("send_group")
                .setDefaultTopic("SendTopic").setDefaultTag("tagA").build();
        sender.start();
        // The four calls cover default topic and tag, an explicit topic, topic and tag, and raw
        // bytes already encoded by REAvroFormatter.
        assertTrue(sender.send(pac(1)));
        assertTrue(sender.send("SendTopic", pac(2)));
        assertTrue(sender.send("SendTopic", "tagB", pac(3)));
        assertTrue(sender.send("SendTopic", new REAvroFormatter().encode(pac(4))));
        sender.stopGracefully();
        assertThrows(REConnectionException.class, () -> sender.send(pac(5)));

        // This sender has no default topic and was never started, and send(pac) throws
        // REConnectionException.
        RERmqSender noDefaultTopic = connector.senderBuilder(broker.namesrvAddr).build();
        assertThrows(REConnectionException.class, () -> noDefaultTopic.send(pac(1)));
    }

    @Test
    public void receiverHandsEachTopicsPacsAndFailuresToItsHandlers() throws Exception {
        RERmqSender sender = startedSender("route_sender");
        // RouteA gets pac1 and a body that is no pac; RouteB gets pac2 tagged keep and pac3 tagged
        // skip.
        sender.send("RouteA", pac(1));
        sender.send("RouteB", "keep", pac(2));
        sender.send("RouteB", "skip", pac(3));
        sender.send("RouteA", "no pac".getBytes());
        sender.stopGracefully();

        BlockingQueue<Delivery> got = new LinkedBlockingQueue<>();
        // The RouteB listener only takes tag keep, so three deliveries are expected: pac1, pac2,
        // and a failure for the raw bytes.
        RERmqReceiver receiver = receiverBuilder("route_group", "RouteA", got)
                .registerMessageListener("RouteB", "keep", (m, p) -> got.add(new Delivery("RouteB", m, p)),
                        (m, e) -> got.add(new Delivery("failure", m, e)))
                .build();
        receiver.start();
        Delivery[] deliveries = {next(got), next(got), next(got)};
        // Two quiet seconds show that nothing else arrives, the skip message included.
        assertNull(got.poll(2, TimeUnit.SECONDS));
        receiver.stopGracefully();

        // Deliveries from different topics come in no fixed order, so they are sorted by "to":
        // "RouteA" < "RouteB" < "failure", because 'R' (82) sorts before 'f' (102).
        Arrays.sort(deliveries, (x, y) -> x.to.compareTo(y.to));
        assertEquals("RouteA", deliveries[0].to);
        assertEquals(REAvroFormatterTest.plain(pac(1)), REAvroFormatterTest.plain((REPac) deliveries[0].what));
        assertEquals("schema1", ((REPac) deliveries[0].what).getDocSchemaName());
        assertEquals("RouteB", deliveries[1].to);
        assertEquals(REAvroFormatterTest.plain(pac(2)), REAvroFormatterTest.plain((REPac) deliveries[1].what));
        assertEquals("failure", deliveries[2].to);
        // The failure handler receives the original message, whose body is the bytes that failed
        // to decode.
        assertArrayEquals("no pac".getBytes(), deliveries[2].msg.getBody());
    }

    @Test
    public void suspendHoldsDeliveryUntilResume() throws Exception {
        RERmqSender sender = startedSender("suspend_sender");
        sender.send("SuspendTopic", pac(1));
        sender.stopGracefully();

        BlockingQueue<Delivery> got = new LinkedBlockingQueue<>();
        RERmqReceiver receiver = receiverBuilder("suspend_group", "SuspendTopic", got).build();
        // suspend is called before start, so the pac already waiting on the topic is held for the
        // whole 5-second poll and only arrives after resume.
        receiver.suspend();
        receiver.start();
        assertNull(got.poll(5, TimeUnit.SECONDS));
        receiver.resume();
        assertEquals("SuspendTopic", next(got).to);
        receiver.stopGracefully();
    }

    @Test
    public void messageIsHandledAgainByItsId() throws Exception {
        RERmqSender sender = startedSender("by_id_sender");
        sender.send("ByIdTopic", pac(7));
        sender.stopGracefully();

        BlockingQueue<Delivery> got = new LinkedBlockingQueue<>();
        RERmqReceiver receiver = receiverBuilder("by_id_group", "ByIdTopic", got).build();
        receiver.start();
        MessageExt received = next(got).msg;

        BlockingQueue<Delivery> again = new LinkedBlockingQueue<>();
        // handleMessage fetches the message by topic and id and passes it, decoded, to the handler
        // given here, not to the registered one.
        receiver.handleMessage("ByIdTopic", received.getMsgId(), (m, p) -> again.add(new Delivery("again", m, p)));
        assertEquals(REAvroFormatterTest.plain(pac(7)), REAvroFormatterTest.plain((REPac) next(again).what));
        // viewMessage returns the stored message, and its body matches what was delivered.
        assertArrayEquals(received.getBody(), receiver.viewMessage("ByIdTopic", received.getMsgId()).getBody());
        receiver.stopGracefully();
    }
}
