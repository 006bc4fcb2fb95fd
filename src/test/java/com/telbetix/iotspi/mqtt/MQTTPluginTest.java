/*
 * Starts a mosquitto broker on a free port once for the class. Each test builds a PluginHost with
 * two subs: IN on topic sensors/in in SUB mode, and OUT on actuators/out. A Paho client publishes
 * and subscribes on the test's side. A message on sensors/in must become an event for IN, invoke
 * on OUT must publish the MESSAGE value, and invoke on IN must fail. MQTTManager.main must print
 * the messages it publishes and receives back.
 */
package com.telbetix.iotspi.mqtt;

import static host.HostTestSupport.freePort;
import static host.HostTestSupport.props;
import static host.HostTestSupport.stdout;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Telbetix.smeui.iotspi.interaction.interfaces.SPIIoTEventInterface;
import com.telbetix.iotspi.mqttmanager.MQTTManager;
import host.PluginHost;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MQTTPluginTest {

    static Process broker;
    static int port;

    @BeforeAll
    static void startBroker() throws Exception {
        port = freePort();
        // The fixed path is used when it exists; otherwise mosquitto is looked up on the PATH.
        String vMosquitto = new File("/usr/sbin/mosquitto").exists() ? "/usr/sbin/mosquitto" : "mosquitto";
        // The broker's output is discarded, so its pipe cannot fill up and block it.
        broker = new ProcessBuilder(vMosquitto, "-p", Integer.toString(port)).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Returns as soon as the port accepts a connection, trying 50 times 100 ms apart (about 5
        // s). If it never does, setup simply goes on.
        for (int i = 0; i < 50; i++) {
            try (Socket vSocket = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
    }

    @AfterAll
    static void stopBroker() {
        broker.destroy();
    }

    /**
     * Only IN has MODE SUB, so only sensors/in is subscribed, and the tests treat OUT's topic as
     * the one invoke writes to.
     */
    static PluginHost host() throws Exception {
        PluginHost vHost = new PluginHost(props("plugin", MQTTPlugin.class.getName(), "sez.id", "MQ",
                "sez.BrokerIP", "127.0.0.1", "sez.BrokerPort", Integer.toString(port),
                "sub.IN.0.Name", "TOPIC", "sub.IN.0.Value", "sensors/in", "sub.IN.1.Name", "MODE", "sub.IN.1.Value", "SUB",
                "sub.OUT.0.Name", "TOPIC", "sub.OUT.0.Value", "actuators/out"));
        assertTrue(vHost.initResult);
        return vHost;
    }

    static MqttClient client() throws Exception {
        // A generated client id keeps clients from clashing, since an MQTT broker drops an
        // existing connection when a new one uses the same id; MemoryPersistence keeps in-flight
        // state off the disk.
        MqttClient vClient = new MqttClient("tcp://127.0.0.1:" + port, MqttClient.generateClientId(), new MemoryPersistence());
        vClient.connect();
        return vClient;
    }

    @Test
    void messageOnSubscribedTopicBecomesAnEvent() throws Exception {
        PluginHost vHost = host();
        MqttClient vClient = client();
        SPIIoTEventInterface vEvent = null;
        // Publishes again every second, up to 10 times, because a non-retained message published
        // before the plugin's subscription is active is lost.
        for (int i = 0; i < 10 && vEvent == null; i++) {
            vClient.publish("sensors/in", "21.5".getBytes(StandardCharsets.UTF_8), 1, false);
            vEvent = vHost.events.poll(1, TimeUnit.SECONDS);
        }
        assertEquals("IN", vEvent.getSubId());
        assertEquals("21.5", vEvent.getData("MESSAGE"));
        vClient.disconnect();
        assertTrue(vHost.plugin.unplug());
    }

    @Test
    void invokePublishesOnTheWritableTopic() throws Exception {
        PluginHost vHost = host();
        MqttClient vClient = client();
        BlockingQueue<String> vReceived = new LinkedBlockingQueue<>();
        vClient.subscribe("actuators/out", (topic, message) -> vReceived.add(new String(message.getPayload(), StandardCharsets.UTF_8)));
        assertEquals("MQTT message succesfully wrote on topic actuators/out", vHost.invoke("OUT MESSAGE=on").getData("MESSAGE"));
        assertEquals("on", vReceived.poll(5, TimeUnit.SECONDS));
        // invoke with no MESSAGE still publishes, with an empty payload.
        assertEquals("MQTT message succesfully wrote on topic actuators/out", vHost.invoke("OUT").getData("MESSAGE"));
        assertEquals("", vReceived.poll(5, TimeUnit.SECONDS));
        // IN is a subscribe sub, so writing through it must fail with an error naming the sub.
        assertTrue(vHost.invoke("IN MESSAGE=on").getData("MESSAGE").startsWith("Error writing MQTT message: sub IN"));
        vClient.disconnect();
        vHost.plugin.unplug();
    }

    @Test
    void managerMainReceivesTheMessagesItPublishes() throws Exception {
        // The main uses two topics, SU1 and SU2, and both messages must be printed as received on
        // their topic.
        String vOut = stdout(() -> MQTTManager.main(new String[] { "127.0.0.1", Integer.toString(port) }),
                "Ricevuto:Messaggio ad SU2");
        assertTrue(vOut.contains("Ricevuto:Messaggio ad SU1 su topic SU1"), vOut);
        assertTrue(vOut.contains("Ricevuto:Messaggio ad SU2 su topic SU2"), vOut);
    }
}
