/*
 * Starts a single-node KRaft Kafka broker in a temporary directory, creates topics t1 and t2 with
 * one record each, and sets group g1's offsets to 0 before any plugin starts. It then points
 * user.home at a temporary directory and seeds a file in P1's working directory. Only after that
 * are three plugin hosts started: C1 consumes with g1, P1 is expected to send the seeded file, and
 * F1 gets an unknown security protocol. The tests check events for each record, the deletion of
 * per-record files under etc/gtw-workingdir/kafka/<sub>, and a notice code 90 from F1. stopAll
 * unplugs, restores user.home and shuts the broker down.
 */
package com.telbetix.iotspi.kafkaplugin;

import static host.HostTestSupport.freePort;
import static host.HostTestSupport.props;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Telbetix.smeui.iotspi.interaction.interfaces.SPIIoTEventInterface;
import host.PluginHost;
import kafka.server.KafkaConfig;
import kafka.server.KafkaRaftServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.metadata.storage.Formatter;
import org.apache.kafka.server.common.MetadataVersion;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The consumers start 30 s after postInit: the three plugins are started together, the waits overlap. */
class KafkaPluginTest {

    static KafkaRaftServer broker;
    static String servers;
    static String userHome;
    static Path home;
    /**
     * All three hosts are started together in startBrokerAndPlugins and shared by the tests, so no
     * test has to wait out a consumer's start delay on its own.
     */
    static PluginHost consuming, pending, failing;

    @BeforeAll
    static void startBrokerAndPlugins() throws Exception {
        Path vLogDir = Files.createTempDirectory("kraft");
        // One free port serves the PLAINTEXT client listener and the other serves the controller
        // quorum; a single node plays both roles.
        int vPort = freePort();
        int vControllerPort = freePort();
        servers = "127.0.0.1:" + vPort;
        // With only one broker, every replication factor and min.isr must be 1.
        // group.initial.rebalance.delay.ms 0 lets the consumer group get its partitions without
        // the default rebalance delay.
        Properties vConfig = props("process.roles", "broker,controller", "node.id", "1",
                "controller.quorum.voters", "1@127.0.0.1:" + vControllerPort,
                "listeners", "PLAINTEXT://" + servers + ",CONTROLLER://127.0.0.1:" + vControllerPort,
                "controller.listener.names", "CONTROLLER", "inter.broker.listener.name", "PLAINTEXT",
                "listener.security.protocol.map", "PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT",
                "log.dirs", vLogDir.toString(), "offsets.topic.replication.factor", "1",
                "offsets.topic.num.partitions", "1", "transaction.state.log.replication.factor", "1",
                "transaction.state.log.min.isr", "1", "group.initial.rebalance.delay.ms", "0");
        // A KRaft log directory has to be formatted with a cluster id and metadata version before
        // KafkaRaftServer can start on it.
        new Formatter().setPrintStream(System.out).setNodeId(1).setClusterId(Uuid.randomUuid().toString())
                .setDirectories(List.of(vLogDir.toString())).setMetadataLogDirectory(vLogDir.toString())
                .setControllerListenerName("CONTROLLER").setReleaseVersion(MetadataVersion.LATEST_PRODUCTION).run();
        broker = new KafkaRaftServer(new KafkaConfig(vConfig), Time.SYSTEM);
        broker.startup();

        try (Admin vAdmin = Admin.create(Map.of("bootstrap.servers", servers))) {
            // One partition each, matching the partition 0 used in the offsets below.
            vAdmin.createTopics(List.of(new NewTopic("t1", 1, (short) 1), new NewTopic("t2", 1, (short) 1))).all().get();
            // the consumer sets no auto.offset.reset: the group starts from the first record
            vAdmin.alterConsumerGroupOffsets("g1", Map.of(new TopicPartition("t1", 0), new OffsetAndMetadata(0),
                    new TopicPartition("t2", 0), new OffsetAndMetadata(0))).all().get();
        }
        try (KafkaProducer<String, String> vProducer = new KafkaProducer<>(
                Map.of("bootstrap.servers", servers), new StringSerializer(), new StringSerializer())) {
            // get() waits for each send to be acknowledged, so both records are on the topics
            // before any consumer starts.
            vProducer.send(new ProducerRecord<>("t1", "uno")).get();
            vProducer.send(new ProducerRecord<>("t2", "due")).get();
        }

        // The plugin's working directories resolve under user.home, so it is saved here, pointed
        // at a temporary directory for the plugins, and restored in stopAll.
        userHome = System.getProperty("user.home");
        home = Files.createTempDirectory("home");
        System.setProperty("user.home", home.toString());
        // The file is placed in P1's directory before P1 starts, so the plugin finds it as a
        // record that has not yet been sent.
        Path vPendingDir = home.resolve("etc/gtw-workingdir/kafka/P1");
        Files.createDirectories(vPendingDir);
        Files.writeString(vPendingDir.resolve("left-over"), "not sent before");

        consuming = host("C1", servers, "PLAINTEXT");
        pending = host("P1", servers, "PLAINTEXT");
        // An unknown PROTOCOL value makes F1's consumer fail, which failingConsumerSendsANotice
        // expects to surface as a notice.
        failing = host("F1", servers, "NO_SUCH_PROTOCOL");
    }

    /**
     * Only C1 uses group g1, whose offsets were set to 0; the others get their own group, g-<sub>,
     * so they do not share partitions with C1. Every sub reads both topics via a comma-separated
     * Ind.
     */
    static PluginHost host(String aSubId, String aServers, String aProtocol) throws Exception {
        PluginHost vHost = new PluginHost(props("plugin", KafkaPlugin.class.getName(), "conf.SERVERS", aServers,
                "conf.GROUP_ID", aSubId.equals("C1") ? "g1" : "g-" + aSubId, "conf.PROTOCOL", aProtocol,
                "sub." + aSubId + ".0.Name", "Topics", "sub." + aSubId + ".0.Ind", "t1,t2"));
        assertTrue(vHost.initResult);
        return vHost;
    }

    @AfterAll
    static void stopAll() {
        consuming.plugin.unplug();
        pending.plugin.unplug();
        // user.home is restored only after the plugins are unplugged, and the broker is stopped
        // last.
        System.setProperty("user.home", userHome);
        broker.shutdown();
    }

    @Test
    void recordsOnTheTopicsBecomeEvents() throws Exception {
        Set<String> vMessages = new HashSet<>();
        for (int i = 0; i < 2; i++) {
            // Each poll may wait up to 60 s to cover the consumers' delayed start. The messages go
            // into a set because the order across the two topics is not fixed.
            SPIIoTEventInterface vEvent = consuming.events.poll(60, TimeUnit.SECONDS);
            assertEquals("C1", vEvent.getSubId());
            vMessages.add(vEvent.getData("Message"));
        }
        assertEquals(Set.of("uno", "due"), vMessages);
        // each record's file is deleted once its event was fired
        File vDir = home.resolve("etc/gtw-workingdir/kafka/C1").toFile();
        // Waits up to 20 × 100 ms = 2 s for the directory to empty. A null list means the
        // directory does not exist, which also counts as zero files.
        for (int i = 0; i < 20 && vDir.list() != null && vDir.list().length > 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, vDir.list() == null ? 0 : vDir.list().length);
    }

    @Test
    void pendingFilesAreSentAtStartAndDeleted() throws Exception {
        // A 1 s wait is enough because this file is sent at start, ahead of the delayed consumers,
        // so its event is expected to be queued already.
        SPIIoTEventInterface vEvent = pending.events.poll(1, TimeUnit.SECONDS);
        assertEquals("P1", vEvent.getSubId());
        assertEquals("not sent before", vEvent.getData("Message"));
        assertFalse(Files.exists(home.resolve("etc/gtw-workingdir/kafka/P1/left-over")));
    }

    @Test
    void failingConsumerSendsANotice() throws Exception {
        // The 60 s wait covers the consumer's delayed start, after which the bad protocol makes it
        // fail.
        assertEquals("90", failing.notices.poll(60, TimeUnit.SECONDS).getCode());
    }
}
