/*
 * Test support that starts a RocketMQ name server and broker inside the test JVM, and removes them
 * along with their files. The constructor starts the name server first, then the broker, which
 * registers with it, and then polls until a route shows up, so clients built right afterwards can
 * reach both. shutdown stops them in the opposite order and then deletes the temporary store. The
 * connector tests and the auth test each pick their own port pair, and the auth test reads USER
 * and PASSWORD from here.
 */
package cn.ac.quatenor.di.datadock.rdata.exchange.client;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.MQVersion;
import org.apache.rocketmq.common.MixAll;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.remoting.protocol.RemotingCommand;
import org.apache.rocketmq.store.config.MessageStoreConfig;

/**
 * RocketMQ's own name server and broker (4.9.7), run inside this JVM on 127.0.0.1 with their store
 * in a temporary folder. The tests start it on their own ports; main starts it on 127.0.0.1:9876
 * for the example.
 */
public class LocalBroker {

    /**
     * Written into the ACL file when acl is on; the auth test passes these same values to setUser.
     */
    public static final String USER = "exchangeUser";
    public static final String PASSWORD = "exchangePassword";

    /**
     * Public so that tests can build senders and receivers against this name server.
     */
    public final String namesrvAddr;
    private final Path dir;
    private final NamesrvController namesrv;
    private final BrokerController broker;

    /**
     * The broker also listens on brokerPort - 2 (fast channel) and brokerPort + 1 (HA). With acl,
     * only USER with PASSWORD may send and receive.
     */
    public LocalBroker(int namesrvPort, int brokerPort, boolean acl) throws Exception {
        // as RocketMQ's startup classes do; without it the name server keeps no topic routes
        System.setProperty(RemotingCommand.REMOTING_VERSION_KEY, Integer.toString(MQVersion.CURRENT_VERSION));
        // Each instance gets a fresh directory, so the store, the name server's config files and
        // the ACL file never carry over from an earlier run.
        dir = Files.createTempDirectory("rocketmq");
        namesrvAddr = "127.0.0.1:" + namesrvPort;
        if (acl) {
            Files.createDirectories(dir.resolve("conf"));
            // The ACL file is read from conf under the RocketMQ home directory, which is why the
            // home property is set to this directory next.
            Files.write(dir.resolve("conf/plain_acl.yml"), ("accounts:\n- accessKey: " + USER
                    + "\n  secretKey: " + PASSWORD + "\n  admin: true\n").getBytes(StandardCharsets.UTF_8));
            // This system property is JVM-wide and is not cleared by shutdown, so it stays set for
            // the rest of the JVM's life.
            System.setProperty(MixAll.ROCKETMQ_HOME_PROPERTY, dir.toString());
        }

        NamesrvConfig namesrvConfig = new NamesrvConfig();
        namesrvConfig.setKvConfigPath(dir + File.separator + "kvConfig.json");
        namesrvConfig.setConfigStorePath(dir + File.separator + "namesrv.properties");
        NettyServerConfig namesrvServer = new NettyServerConfig();
        namesrvServer.setListenPort(namesrvPort);
        namesrv = new NamesrvController(namesrvConfig, namesrvServer);
        // The name server is running before the broker is built, because the broker registers with
        // namesrvAddr when it starts.
        namesrv.initialize();
        namesrv.start();

        BrokerConfig brokerConfig = new BrokerConfig();
        brokerConfig.setBrokerName("local");
        // Both broker addresses are loopback, so the address the broker publishes in its routes is
        // one that clients on this host can reach.
        brokerConfig.setBrokerIP1("127.0.0.1");
        brokerConfig.setBrokerIP2("127.0.0.1");
        brokerConfig.setNamesrvAddr(namesrvAddr);
        // Topics are created on first send, which lets the tests send to new topic names such as
        // RouteA or AclTopic without setting them up first.
        brokerConfig.setAutoCreateTopicEnable(true);
        brokerConfig.setAclEnable(acl);
        NettyServerConfig brokerServer = new NettyServerConfig();
        brokerServer.setListenPort(brokerPort);
        MessageStoreConfig storeConfig = new MessageStoreConfig();
        storeConfig.setStorePathRootDir(dir.toString());
        storeConfig.setStorePathCommitLog(dir + File.separator + "commitlog");
        // Each commit log file is 64 * 1024 * 1024 = 67,108,864 bytes, which keeps the temporary
        // store small.
        storeConfig.setMappedFileSizeCommitLog(64 * 1024 * 1024);
        storeConfig.setHaListenPort(brokerPort + 1);
        broker = new BrokerController(brokerConfig, brokerServer, new NettyClientConfig(), storeConfig);
        if (!broker.initialize()) {
            throw new IllegalStateException("broker did not initialize");
        }
        broker.start();
        // The loop polls at most 100 times, 100 ms apart, which is about 10 seconds for the
        // broker's route to reach the name server; if it never appears, the constructor returns
        // anyway.
        for (int i = 0; i < 100 && namesrv.getRouteInfoManager().pickupTopicRouteData("TBW102") == null; i++) {
            Thread.sleep(100);
        }
    }

    public void shutdown() throws Exception {
        // The broker stops before the name server it is registered with.
        broker.shutdown();
        namesrv.shutdown();
        try (Stream<Path> files = Files.walk(dir)) {
            // Sorting the paths in reverse puts each file before its parent directory, so every
            // directory is already empty when it is deleted; the results of delete are ignored.
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    /**
     * Runs the name server on 127.0.0.1:9876 and the broker on 127.0.0.1:10911 until stopped.
     */
    public static void main(String[] args) throws Exception {
        LocalBroker local = new LocalBroker(9876, 10911, false);
        // The hook runs when the JVM exits, for example on Ctrl-C, so the store is removed even
        // though main never returns.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                local.shutdown();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }));
        System.out.println("name server " + local.namesrvAddr + " and broker running; stop with Ctrl-C");
        // A thread joining itself waits forever, so only the end of the JVM stops this process.
        Thread.currentThread().join();
    }
}
