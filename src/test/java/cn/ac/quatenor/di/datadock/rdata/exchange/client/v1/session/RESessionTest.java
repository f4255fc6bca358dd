/*
 * Integration tests for v1 send and receive sessions, run against a LocalBroker that is started
 * once per class with one shared REConnection. Each test sends rows through a RESendSession built
 * with named, typed columns (add ends a row, flush sends, closeGracefully stops), then reads them
 * through a receive session. That session reads each topic from the first offset under its own
 * group and tag, and pushes messages and failures into blocking queues. The tests cover typed
 * read-back of every field type, the JSON form, builder and setter refusals, pack bookkeeping
 * after a failed flush, and delivery of a non-payload body to the failure handler. They also check
 * that closing sessions leaves no RocketMQ client thread behind.
 */
package cn.ac.quatenor.di.datadock.rdata.exchange.client.v1.session;

import cn.ac.quatenor.di.datadock.rdata.exchange.client.LocalBroker;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.connector.impl.RERmqConnector;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.connector.impl.RERmqSender;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.core.REFieldType;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.core.session.REAbstractSession;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.core.session.receive.REAbstractReceiveMessageHandler;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.exception.REConnectionException;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.exception.REFormatterException;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.exception.RESessionException;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.v1.ConsumePosition;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.v1.FailureMessage;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.v1.REMessageExt;
import cn.ac.quatenor.di.datadock.rdata.exchange.client.v1.connection.REConnection;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import static cn.ac.quatenor.di.datadock.rdata.exchange.client.v1.formatter.REAvroFormatterTest.doc;
import static cn.ac.quatenor.di.datadock.rdata.exchange.client.v1.formatter.REAvroFormatterTest.struct;

import org.apache.avro.generic.GenericRecord;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class RESessionTest {

    private static LocalBroker broker;
    private static REConnection connection;

    @BeforeClass
    public static void startBroker() throws Exception {
        broker = new LocalBroker(19876, 19911, false);
        connection = new REConnection(broker.namesrvAddr);
        // Struct detail lives on the shared REFieldType constants, so it is registered here as
        // well; this class may run without the formatter test's static block.
        HashMap<String, REFieldType> detail = new HashMap<>();
        detail.put("city", REFieldType.String);
        detail.put("zip", REFieldType.Int);
        REFieldType.Struct.setDetail("st", detail);
        REFieldType.Structs.setDetail("sts", detail);
    }

    @AfterClass
    public static void stopBroker() throws Exception {
        broker.shutdown();
    }

    private static <M> REAbstractReceiveMessageHandler<M> into(BlockingQueue<M> queue) {
        return new REAbstractReceiveMessageHandler<M>() {
            @Override
            public boolean handle(M message) {
                // The handler returns whatever add returns, which is always true on the unbounded
                // LinkedBlockingQueue used here.
                return queue.add(message);
            }
        };
    }

    private static <M> M next(BlockingQueue<M> queue) throws InterruptedException {
        // Waits up to 60 seconds; poll returns null on timeout, and the test then fails with
        // "nothing received".
        M message = queue.poll(60, TimeUnit.SECONDS);
        assertNotNull("nothing received", message);
        return message;
    }

    private static REAbstractSession receive(String topic, REAbstractReceiveMessageHandler handler,
            BlockingQueue<FailureMessage> failures) throws Exception {
        REReceiveSessionBuilder builder = (REReceiveSessionBuilder) connection.getReceiveSessionBuilder(topic);
        // A group named per topic, combined with the first-offset position, lets each test read
        // everything sent to its topic before the consumer started.
        builder.setGroupName(topic + "_group");
        builder.setConsumPosition(ConsumePosition.CONSUME_FROM_FIRST_OFFSET);
        // Must match the "v1" tag the senders use.
        builder.setTag("v1");
        builder.setHandler(handler);
        builder.setFailureHandler(into(failures));
        // The session is started here, so callers only close it.
        REAbstractSession session = builder.build();
        session.start();
        return session;
    }

    /**
     * Each running RocketMQ client instance has one such non-daemon thread; it keeps the JVM alive.
     */
    private static Set<Thread> clientThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.isAlive() && t.getName().equals("MQClientFactoryScheduledThread"))
                .collect(Collectors.toSet());
    }

    @Test
    public void sessionsSendRowsOfEveryTypeAndReadThemBackTyped() throws Exception {
        // A snapshot of client threads that already exist, so the end of the test counts only
        // threads this test created.
        Set<Thread> before = clientThreads();
        HashMap<String, REFieldType> columns = new HashMap<>();
        // One column per REFieldType, named by the lowercase constant name, such as "int" or
        // "docs".
        for (REFieldType type : REFieldType.values()) {
            columns.put(type.name().toLowerCase(), type);
        }
        // Struct columns must use the names their detail was registered under, so "struct" and
        // "structs" are renamed to "st" and "sts".
        columns.put("st", columns.remove("struct"));
        columns.put("sts", columns.remove("structs"));
        // HashMap key order, used for the index-based setters; addColumn on the next line iterates
        // the same unchanged map in the same order, so an index here matches the column index.
        List<String> order = new ArrayList<>(columns.keySet());
        RESendSessionBuilder builder = (RESendSessionBuilder) connection.getSendSessionBuilder("V1Typed");
        // The third argument is false only for "int"; the third row sets int alone, and its other
        // columns come back null.
        columns.forEach((name, type) -> builder.addColumn(name, type, !name.equals("int")));
        builder.setTag("v1");
        RESendSession send = (RESendSession) builder.build();
        send.start();
        send.setDocSchemaName("v1schema");
        HashMap<String, String> userDesc = new HashMap<>();
        userDesc.put("owner", "tests");
        send.setUserDesc(userDesc);
        for (int n = 0; n < 2; n++) {
            send.setBoolean("boolean", n == 0);
            // Index-based and name-based setters are mixed so that both ways of addressing a
            // column are exercised.
            send.setInt(order.indexOf("int"), n);
            // For n = 1 this is 5000000000, which does not fit in an int.
            send.setLong("long", n * 5_000_000_000L);
            send.setFloat(order.indexOf("float"), n + 0.5f);
            send.setDouble("double", n + 0.25);
            send.setString(order.indexOf("string"), "row&" + n);
            send.setBinary("binary", new byte[]{(byte) n, 9});
            send.setBooleans("booleans", new boolean[]{true, n == 1});
            send.setInts("ints", new int[]{n, 3});
            send.setLongs("longs", new long[]{n, 4L});
            send.setFloats("floats", new float[]{n, 1.5f});
            send.setDoubles("doubles", new double[]{n, 2.5});
            send.setStrings("strings", new String[]{"a" + n, "b"});
            send.setBinaries("binaries", new byte[][]{{(byte) n}, {}});
            send.setDoc("doc", doc(n));
            send.setDocs("docs", new GenericRecord[]{doc(n), doc(10)});
            send.setStruct("st", struct("c&eql" + n, n));
            send.setStructs("sts", new Map[]{struct("x", 1), struct("y", n)});
            send.add();
        }
        // The third row sets only int; row 2's values are not carried over, so its string reads
        // back null.
        send.setInt("int", 2);
        send.add();
        send.flush();
        send.closeGracefully();

        BlockingQueue<REMessageExt> got = new LinkedBlockingQueue<>();
        BlockingQueue<FailureMessage> failures = new LinkedBlockingQueue<>();
        REAbstractSession receive = receive("V1Typed", new FormattedHandler() {
            @Override
            public boolean handle(REMessageExt message) {
                return got.add(message);
            }
        }, failures);
        // All three rows arrive in the first message, as the size check below confirms.
        REMessageExt message = next(got);
        receive.closeGracefully();
        receive.shutdown();

        assertTrue(failures.isEmpty());
        assertEquals("v1schema", message.getDocSchemaName());
        assertEquals(userDesc, message.getUserDesc());
        // Two full rows plus the int-only row.
        assertEquals(3, message.recs.size());
        for (int n = 0; n < 2; n++) {
            REMessageExt.Record rec = message.recs.get(n);
            assertEquals(n == 0, rec.getBoolean("boolean"));
            assertEquals(n, (int) rec.getInt("int"));
            assertEquals(n * 5_000_000_000L, (long) rec.getLong("long"));
            assertEquals(n + 0.5f, rec.getFloat("float"), 0f);
            assertEquals(n + 0.25, rec.getDouble("double"), 0);
            assertEquals("row&" + n, rec.getString("string"));
            assertArrayEquals(new byte[]{(byte) n, 9}, rec.getBinary("binary"));
            assertEquals(Arrays.asList(true, n == 1), rec.getBooleans("booleans"));
            assertEquals(Arrays.asList(n, 3), rec.getInts("ints"));
            assertEquals(Arrays.asList((long) n, 4L), rec.getLongs("longs"));
            assertEquals(Arrays.asList((float) n, 1.5f), rec.getFloats("floats"));
            assertEquals(Arrays.asList((double) n, 2.5), rec.getDoubles("doubles"));
            assertEquals(Arrays.asList("a" + n, "b"), rec.getStrings("strings"));
            assertArrayEquals(new byte[]{(byte) n}, rec.getBinaries("binaries").get(0));
            assertEquals(doc(n).toString(), rec.getDoc("doc").toString());
            assertEquals(Arrays.asList(doc(n).toString(), doc(10).toString()),
                    rec.getDocs("docs").stream().map(Object::toString).collect(Collectors.toList()));
            assertEquals(struct("c&eql" + n, n), rec.getStruct("st"));
            assertEquals(Arrays.asList(struct("x", 1), struct("y", n)), rec.getStructs("sts"));
        }
        assertEquals(2, (int) message.recs.get(2).getInt("int"));
        assertEquals(null, message.recs.get(2).getString("string"));

        // closing the last sessions leaves no client thread that keeps the JVM alive
        for (int i = 0; i < 100 && !before.containsAll(clientThreads()); i++) {
            Thread.sleep(100);
        }
        Set<Thread> left = clientThreads();
        // Whatever remains was created by this test and outlived its closed sessions.
        left.removeAll(before);
        assertEquals(Collections.emptySet(), left);
    }

    @Test
    public void jsonHandlerGetsRowsAsJsonText() throws Exception {
        RESendSessionBuilder builder = (RESendSessionBuilder) connection.getSendSessionBuilder("V1Json");
        builder.addColumn("id", REFieldType.Int, false);
        builder.addColumn("names", REFieldType.Strings, true);
        builder.addColumn("st", REFieldType.Struct, true);
        builder.addColumn("note", REFieldType.Doc, true);
        builder.addColumn("notes", REFieldType.Docs, true);
        builder.setTag("v1");
        RESendSession send = (RESendSession) builder.build();
        send.start();
        send.setInt("id", 1);
        send.setStrings("names", new String[]{"a", "b"});
        send.setStruct("st", struct("here", 7));
        send.setDoc("note", doc(5));
        send.setDocs("notes", new GenericRecord[]{doc(6)});
        send.add();
        send.setInt("id", 2);
        send.add();
        send.flush();
        send.closeGracefully();

        BlockingQueue<String> got = new LinkedBlockingQueue<>();
        REAbstractSession receive = receive("V1Json", new JsonHandler() {
            @Override
            public boolean handle(String message) {
                return got.add(message);
            }
        }, new LinkedBlockingQueue<>());
        // The whole message, with userDesc and a data array of rows, arrives as one JSON text.
        JSONObject json = JSON.parseObject(next(got));
        receive.closeGracefully();

        // No user description was set on this sender, so it comes through as an empty object.
        assertEquals(new JSONObject(), json.getJSONObject("userDesc"));
        JSONObject row = json.getJSONArray("data").getJSONObject(0);
        assertEquals(1, row.getIntValue("id"));
        assertEquals(Arrays.asList("a", "b"), row.getJSONArray("names"));
        assertEquals("here", row.getJSONObject("st").getString("city"));
        // A doc is rendered as nested JSON, so its int_s map is read as an object.
        assertEquals(5, row.getJSONObject("note").getJSONObject("int_s").getIntValue("n"));
        assertEquals(6, row.getJSONArray("notes").getJSONObject(0).getJSONObject("int_s").getIntValue("n"));
        // The second row set only id.
        JSONObject unset = json.getJSONArray("data").getJSONObject(1);
        assertEquals(2, unset.getIntValue("id"));
        assertNull(unset.get("names"));
    }

    @Test
    public void sessionsRefuseWhatTheyCannotTake() throws Exception {
        REReceiveSessionBuilder receiveBuilder = (REReceiveSessionBuilder) connection.getReceiveSessionBuilder("V1Refuse");
        // The handler is checked before the failure handler, so each missing one is reported in
        // turn, by name.
        REConnectionException noHandler = assertThrows(REConnectionException.class, receiveBuilder::build);
        assertTrue(noHandler.getMessage().contains("handler"));
        receiveBuilder.setHandler(into(new LinkedBlockingQueue<>()));
        REConnectionException noFailureHandler = assertThrows(REConnectionException.class, receiveBuilder::build);
        assertTrue(noFailureHandler.getMessage().contains("failureHandler"));

        RESendSessionBuilder builder = (RESendSessionBuilder) connection.getSendSessionBuilder("V1Refuse");
        // A send builder with no columns is refused.
        assertThrows(RESessionException.class, builder::build);
        builder.addColumn("nodetail", REFieldType.Struct, true);
        // A Struct column named "nodetail" has no registered detail, so the build is refused.
        assertThrows(RESessionException.class, builder::build);
        builder.addColumn("nodetail", REFieldType.String, false);
        builder.addColumn("st", REFieldType.Struct, true);
        // The session is never started; these refusals come from the setters and add alone.
        RESendSession send = (RESendSession) builder.build();
        // The Int setter is refused on a String column.
        assertThrows(RESessionException.class, () -> send.setInt("nodetail", 1));
        assertThrows(RESessionException.class, () -> send.setString("unknown", "x"));
        // add is refused on this row, where no value has been set.
        assertThrows(RESessionException.class, send::add);
        Map<String, Object> badStruct = struct("here", 1);
        badStruct.put("street", "x");
        // The key "street" is not in the registered detail for "st".
        assertThrows(RESessionException.class, () -> send.setStruct("st", badStruct));
    }

    @Test
    public void flushThatFailsKeepsOnlyThePacksNotSent() throws Exception {
        RESendSessionBuilder builder = (RESendSessionBuilder) connection.getSendSessionBuilder("V1Flush");
        builder.addColumn("bin", REFieldType.Binary, false);
        builder.setTag("v1");
        RESendSession send = (RESendSession) builder.build();
        send.start();
        // Seed 1 gives the same bytes on every run.
        Random random = new Random(1);
        // a pack that goes out, one above the sender's 8 MiB limit, and a last one
        for (int size : new int[]{1100 * 1024, 9 * 1024 * 1024, 1}) {
            byte[] bytes = new byte[size];
            random.nextBytes(bytes);
            send.setBinary("bin", bytes);
            send.add();
        }
        // flush fails on the oversized pack.
        assertThrows(REConnectionException.class, send::flush);
        // the open pack counts as one
        assertEquals(2 + 1, send.getCurrentPacNum());
        send.closeGracefully();
    }

    @Test
    public void bodyThatIsNoPayloadReachesTheFailureHandler() throws Exception {
        // A raw RocketMQ sender puts bytes on the topic without any formatter, so the body is not
        // a payload.
        RERmqSender raw = new RERmqConnector().senderBuilder(broker.namesrvAddr).setGroup("v1_raw_sender").build();
        raw.start();
        raw.send("V1Failure", "v1", "no docs".getBytes());
        // Stopped before the receiver starts; the message is still read, because consumption
        // begins from the first offset.
        raw.stopGracefully();

        BlockingQueue<FailureMessage> failures = new LinkedBlockingQueue<>();
        // Normal messages go to a queue that is never read; the body can only reach the failure
        // queue.
        REAbstractSession receive = receive("V1Failure", into(new LinkedBlockingQueue<>()), failures);
        FailureMessage failure = next(failures);
        receive.closeGracefully();

        // The failure carries the original body unchanged, along with the decoding exception.
        assertArrayEquals("no docs".getBytes(), failure.getBody());
        assertTrue(failure.getException() instanceof REFormatterException);
    }
}
