/*
 * Runs two separate send-then-receive rounds against one name server: the first publishes REPac
 * batches through RERmqConnector's sender and reads them back with its receiver, and the second
 * declares typed columns, sends rows through an REConnection send session and reads them with a
 * receive session. In each round the sending side is stopped or closed before the receiving side
 * starts, so the receiver only finds the data because it reads its topic from the first offset.
 * Each round waits on a CountDownLatch for at most 60 seconds and ignores whether the wait timed
 * out, so the example always runs to its end.
 */
package cn.ac.quatenor.di.datadock.rdata.exchange.client;

import cn.ac.quatenor.di.datadock.rdata.exchange.client.connector.impl.RERmqConnector;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.connector.impl.RERmqReceiver;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.connector.impl.RERmqSender;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.core.REFieldType;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.core.session.REAbstractSession;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.core.session.receive.REAbstractReceiveMessageHandler;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.data.REBasicValue.REInt;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.data.REBasicValue.REString;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.data.REPac;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.data.RERecord;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.v1.ConsumePosition;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.v1.FailureMessage;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.v1.connection.REConnection;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.v1.session.JsonHandler;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.v1.session.REReceiveSessionBuilder;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.v1.session.RESendSession;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.v1.session.RESendSessionBuilder;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.rocketmq.common.consumer.ConsumeFromWhere;

/**
 * Sends a few records with the newer sender and prints what the newer receiver gets, then sends a
 * few rows through a send session and prints the JSON a receive session hands its JsonHandler.
 * Argument: the name server, 127.0.0.1:9876 by default.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // This default matches the address LocalBroker.main starts its name server on, so both can
        // be run together without arguments.
        String namesrv = args.length > 0 ? args[0] : "127.0.0.1:9876";

        RERmqConnector connector = new RERmqConnector();
        // With a default topic set, send(pac) needs no topic argument; RERmqConnectorTest shows
        // that without one that call throws REConnectionException.
        RERmqSender sender = connector.senderBuilder(namesrv).setGroup("example_sender")
                .setDefaultTopic("ExamplePacs").build();
        sender.start();
        for (int n = 1; n <= 3; n++) {
            // A strict pac keeps one type per field name across its records, as REPacTest checks,
            // so every record here uses an int for "id" and a string for "name".
            REPac pac = new REPac(true);
            pac.setDocSchemaName("example");
            RERecord rec = new RERecord();
            rec.set("id", new REInt(n));
            rec.set("name", new REString("record " + n));
            pac.addRecord(rec);
            sender.send(pac);
        }
        // After stopGracefully the sender refuses further sends with REConnectionException, so all
        // sends come before this call.
        sender.stopGracefully();

        // Counts down once per decoded pac, so three deliveries, one for each send above, release
        // the wait.
        CountDownLatch pacs = new CountDownLatch(3);
        RERmqReceiver receiver = connector.receiverBuilder(namesrv).setGroup("example_receiver")
                .setConsumeFromWhere(ConsumeFromWhere.CONSUME_FROM_FIRST_OFFSET)
                .registerMessageListener("ExamplePacs", (msg, pac) -> {
                    // The first lambda gets the message and the decoded pac; the second is called
                    // instead when a message cannot be handled as a pac.
                    System.out.println("newer receiver got " + pac.getDocSchemaName() + ": " + pac);
                    pacs.countDown();
                }, (msg, ex) -> System.out.println("newer receiver failed: " + ex))
                .build();
        receiver.start();
        // await returns false on timeout, and that result is ignored, so the receiver is stopped
        // after 60 seconds even if fewer than three pacs arrived.
        pacs.await(60, TimeUnit.SECONDS);
        receiver.stopGracefully();

        REConnection connection = new REConnection(namesrv);
        RESendSessionBuilder sendBuilder = (RESendSessionBuilder) connection.getSendSessionBuilder("ExampleRows");
        // The columns are declared on the builder before build, and the session's setInt and
        // setString calls below use the same names.
        sendBuilder.addColumn("id", REFieldType.Int, false);
        sendBuilder.addColumn("name", REFieldType.String, true);
        RESendSession send = (RESendSession) sendBuilder.build();
        send.start();
        // Each pass sets both declared columns and then calls add, which happens once for each of
        // the three rows.
        for (int n = 1; n <= 3; n++) {
            send.setInt("id", n);
            send.setString("name", "row " + n);
            send.add();
        }
        // The send session is flushed and closed before the receive session is built, so the
        // receive session has to start from the first offset to see these rows.
        send.flush();
        send.closeGracefully();

        // One JSON delivery is enough to release the wait; the handler counts down on each call,
        // and how many rows one call carries is not fixed here.
        CountDownLatch rows = new CountDownLatch(1);
        REReceiveSessionBuilder receiveBuilder = (REReceiveSessionBuilder) connection.getReceiveSessionBuilder("ExampleRows");
        receiveBuilder.setGroupName("example_session");
        receiveBuilder.setConsumPosition(ConsumePosition.CONSUME_FROM_FIRST_OFFSET);
        receiveBuilder.setHandler(new JsonHandler() {
            @Override
            public boolean handle(String json) {
                System.out.println("receive session got " + json);
                rows.countDown();
                return true;
            }
        });
        // Failures go to their own handler as FailureMessage, which carries the raw body and the
        // exception it raised.
        receiveBuilder.setFailureHandler(new REAbstractReceiveMessageHandler<FailureMessage>() {
            @Override
            public boolean handle(FailureMessage failure) {
                System.out.println("receive session failed: " + failure.getException());
                return true;
            }
        });
        REAbstractSession receive = receiveBuilder.build();
        receive.start();
        rows.await(60, TimeUnit.SECONDS);
        receive.closeGracefully();
    }
}
