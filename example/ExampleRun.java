/*
 * Drives ExampleActivity under Robolectric for a fixed span of wall-clock time, against a real
 * mosquitto broker and a HubStandIn HTTP server that are both fed from one hub JSON file. The
 * file's data.protocol section picks the broker port. The discovery host property is pointed at
 * the HubStandIn address before the activity is built. The loop takes turns advancing the main
 * looper and sleeping, so posted sends and command callbacks run while network threads do real
 * work. Teardown then destroys the activity, stops the server and kills the broker.
 */
package com.dalrono.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.dalrono.HubRule;
import com.dalrono.stubs.HubStandIn;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * Runs ExampleActivity against mosquitto, on the port that the hub data names, and the hub
 * stand-in serving that data, as the README says; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        // The hub file path comes from the "hub" system property and defaults to example/hub.json;
        // the same file gives the broker port here and what HubStandIn serves below.
        File hubFile = new File(System.getProperty("hub", "example/hub.json"));
        JsonObject data = JsonParser.parseString(Files.readString(hubFile.toPath())).getAsJsonObject().getAsJsonObject("data");
        JsonObject protocol = data.getAsJsonObject("protocol");
        File brokerLog = File.createTempFile("mosquitto", ".log");
        // Starts mosquitto on the protocol section's port, with its log in a temp file that is
        // deleted at the end.
        Process broker = HubRule.startMosquitto(protocol.get("port").getAsInt(), brokerLog);
        HubStandIn standIn = new HubStandIn(hubFile, 0);
        // This must be set before IotSDKUrls is first loaded, because DISCOVERY_HOST reads the
        // property once in a static initializer; a later call would leave the default host in
        // place.
        System.setProperty("dalrono.discovery.host", standIn.getAddress());
        System.out.println("Broker tcp://127.0.0.1:" + protocol.get("port") + "; the device publishes on "
                + protocol.get("pubTopic") + " and takes commands on " + protocol.get("subTopic"));
        // Sends android.util.Log output, including IotSDKLog errors, to stdout.
        ShadowLog.stream = System.out;
        // These are the three extras ExampleActivity reads: cpId, the first device's uniqueId, and
        // the readings file text, which is re-sent every five seconds.
        Intent intent = new Intent().putExtra("cpId", data.get("cpId").getAsString())
                .putExtra("uniqueId", data.getAsJsonArray("devices").get(0).getAsJsonObject().get("uniqueId").getAsString())
                .putExtra("readings", Files.readString(Paths.get(System.getProperty("readings", "example/readings.json"))));
        // setup() runs create, start and resume, so onCreate builds the SDK and posts the first
        // send.
        ActivityController<ExampleActivity> activity = Robolectric.buildActivity(ExampleActivity.class, intent).setup();
        // The run length in seconds comes from the "seconds" property; with the default of 20, end
        // is now plus 20000 ms.
        long end = System.currentTimeMillis() + 1000 * Long.parseLong(System.getProperty("seconds", "20"));
        while (System.currentTimeMillis() < end) {
            // Each turn advances the main looper's clock by 100 ms and runs what is due, so the
            // 5000 ms re-send fires about every 50 turns; the sleep gives the network threads real
            // time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        // Destroying first lets onDestroy cancel the repeating send and disconnect while the
        // broker is still up.
        activity.destroy();
        standIn.stop();
        broker.destroy();
        brokerLog.delete();
    }
}
