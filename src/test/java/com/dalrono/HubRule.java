package com.dalrono;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.dalrono.interfaces.IotSDKCallback;
import com.dalrono.stubs.HubStandIn;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

/**
 * Starts mosquitto and the hub stand-in for one test, serving a copy of example/hub.json that
 * names this broker, and stops them after.
 */
public class HubRule extends ExternalResource {

    // IotSDKUrls reads the discovery setting once, so every test's stand-in takes this port.
    private static final int STAND_IN_PORT = freePort();

    static {
        // Set in the static initializer, so it is in place once HubRule is loaded and before any
        // test builds a DalroNo through this rule.
        System.setProperty("dalrono.discovery.host", "http://127.0.0.1:" + STAND_IN_PORT);
    }

    public JsonObject data;
    public HubStandIn standIn;
    private File dataFile;
    private File brokerLog;
    private Process broker;
    private MqttClient client;

    @Override
    protected void before() throws Exception {
        int port = freePort();
        brokerLog = File.createTempFile("mosquitto", ".log");
        broker = startMosquitto(port, brokerLog);
        data = JsonParser.parseString(Files.readString(Paths.get("example/hub.json"))).getAsJsonObject();
        protocol().addProperty("port", port);
        dataFile = File.createTempFile("hub", ".json");
        write();
        standIn = new HubStandIn(dataFile, STAND_IN_PORT);
        // The client id "test" stays distinct from the SDK's "demo-dev1", so log waits on the
        // SDK's id are not matched by this client.
        client = new MqttClient("tcp://127.0.0.1:" + port, "test", new MemoryPersistence());
        client.connect();
    }

    @Override
    protected void after() {
        standIn.stop();
        broker.destroy();
        brokerLog.delete();
        dataFile.delete();
    }

    public JsonObject protocol() {
        return data.getAsJsonObject("data").getAsJsonObject("protocol");
    }

    public void write() throws IOException {
        Files.writeString(dataFile.toPath(), data.toString());
    }

    /**
     * A DalroNo, once it has subscribed to the device's topic.
     */
    public DalroNo connect(IotSDKCallback callback) {
        DalroNo sdk = new DalroNo(activity(), "demo", "dev1", callback);
        // Mosquitto's -v log names the client id, here "demo-dev1" from the company id and device
        // id. A count of 1 waits for the first subscribe.
        awaitBroker("Received SUBSCRIBE from demo-dev1", 1);
        return sdk;
    }

    public static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    public void publish(String topic, String message) throws Exception {
        // QoS 1 and not retained, so only subscribers that are already listening get the message.
        client.publish(topic, message.getBytes(), 1, false);
    }

    public BlockingQueue<String> subscribe(String topic) throws Exception {
        BlockingQueue<String> messages = new LinkedBlockingQueue<>();
        // Payloads are queued in arrival order and decoded with the platform default charset.
        client.subscribe(topic, 1, (t, message) -> messages.add(new String(message.getPayload())));
        return messages;
    }

    public void awaitBroker(String text, int times) {
        await(() -> logged(brokerLog, text, times));
    }

    /**
     * Runs the main looper until the condition holds, for ten seconds at most.
     */
    public static void await(BooleanSupplier condition) {
        // The deadline is checked only after a failed check, so a condition that already holds
        // returns at once.
        long end = System.currentTimeMillis() + 10000;
        // The looper is idled before each check, so callbacks the SDK posted to the main thread
        // run before the condition is read.
        for (shadowOf(Looper.getMainLooper()).idle(); !condition.getAsBoolean(); shadowOf(Looper.getMainLooper()).idle()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static Process startMosquitto(int port, File log) throws IOException {
        // The -v flag makes the broker log connects and subscribes, and stderr is merged so that
        // everything lands in the one file that logged() reads.
        Process process = new ProcessBuilder("/usr/sbin/mosquitto", "-v", "-p", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(log).start();
        // Waits for the start-up line, so clients do not connect before the broker listens.
        await(() -> logged(log, " running", 1));
        return process;
    }

    private static boolean logged(File log, String text, int times) {
        try {
            // With limit -1, trailing empty pieces are kept, so the piece count is occurrences
            // plus one. For example, text seen twice gives 3 pieces, and times of 2 passes.
            return Files.readString(log.toPath()).split(Pattern.quote(text), -1).length > times;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static int freePort() {
        // Port 0 lets the OS pick a free port. The socket is closed on return, so the port is free
        // for the caller to bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
