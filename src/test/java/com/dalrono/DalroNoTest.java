/*
 * Exercises DalroNo end to end under Robolectric with HubRule. HubRule provides a HubStandIn HTTP
 * server, whose requests list holds each request as its path, a space and any body, and a broker
 * that the tests publish on, subscribe to and read logs from. A typical test edits hub.data,
 * writes it out, connects, and then checks the requests the SDK made, the payloads it published
 * and the commands the app received. Published payloads are read either from the broker or from
 * the SDKToHub log tag.
 */
package com.dalrono;

import static com.dalrono.HubRule.activity;
import static com.dalrono.HubRule.await;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.dalrono.webservices.CallWebServices;
import com.dalrono.webservices.interfaces.WsResponseInterface;
import com.dalrono.webservices.requestbean.SyncServiceRequest;
import com.dalrono.webservices.responsebean.HubToSdkDataBean;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class DalroNoTest {

    /**
     * The topic the tests publish hub commands on; the broker logs the SDK's subscription to it
     * with QoS 1.
     */
    private static final String COMMANDS = "devices/dev1/commands";

    @Rule
    public HubRule hub = new HubRule();

    /**
     * The commands the app callback received, in the order they arrived.
     */
    private final List<HubToSdkDataBean> received = new ArrayList<>();

    @Test
    public void connectDiscoversSyncsEverySectionAndSubscribes() {
        // The first request is the discovery GET, whose path carries cpId, language, version and
        // env; with no env argument it is poc.
        hub.connect(received::add);
        assertTrue(hub.standIn.requests.get(0).startsWith("/api/sdk/cpid/demo/lang/android/ver/1.0/env/poc "));
        // Request 2 is the first sync and asks for all five sections, listed in OptionBean's field
        // order.
        assertEquals("attribute device protocol setting sdkConfig ", syncedSections(2));
        // A single SUBSCRIBE in the broker log shows that the MQTT connect followed the sync.
        hub.awaitBroker("\t" + COMMANDS + " (QoS 1)", 1);
    }

    @Test
    public void aFirstSyncWithoutProtocolIsLeftAside() throws Exception {
        // The sync answer now has no protocol section; after the sync request appears, the test
        // waits and expects handling that answer not to fail.
        hub.data.getAsJsonObject("data").remove("protocol");
        hub.write();
        new DalroNo(activity(), "demo", "dev1", received::add);
        syncedSections(2);
        Thread.sleep(300);
        await(() -> true);
    }

    @Test
    public void unknownCpIdGetsNoSyncSoCommandsStartNone() throws Exception {
        // The fifth argument sets env, which shows in the discovery path as env/dev.
        DalroNo sdk = new DalroNo(activity(), "other", "dev1", received::add, "dev");
        // Discovery for cpId other answers 404, as callWebServicesReportsAnErrorStatusAndNoAnswer
        // shows, so no sync request follows.
        await(() -> hub.standIn.requests.size() == 1);
        assertTrue(hub.standIn.requests.get(0).startsWith("/api/sdk/cpid/other/lang/android/ver/1.0/env/dev "));
        // A cmdType 2 command triggers an attribute sync after a successful connect; here there
        // was no sync, so the request count must stay 1.
        sdk.onReceiveMsg("{\"cmdType\":\"2\"}");
        Thread.sleep(300);
        await(() -> true);
        assertEquals(1, hub.standIn.requests.size());
    }

    @Test
    public void callWebServicesReportsAnErrorStatusAndNoAnswer() {
        List<String> results = new ArrayList<>();
        WsResponseInterface recorder = new WsResponseInterface() {
            public void onSuccessResponse(String methodName, Object response) {
                results.add(methodName);
            }

            public void onFailedResponse(String methodName, int errorCode, String message) {
                results.add(methodName + " " + errorCode);
            }

            public void onFailedResponse(String message) {
                results.add("no answer");
            }
        };
        CallWebServices.getDiscoveryApi(null, hub.standIn.getAddress() + "/api/sdk/cpid/other", recorder);
        await(() -> results.size() == 1);
        // With no listener on the port the connection throws, which reports through the
        // one-argument onFailedResponse and is recorded as "no answer".
        CallWebServices.sync("http://127.0.0.1:" + HubRule.freePort() + "/api/sync", new SyncServiceRequest(), null, recorder);
        await(() -> results.size() == 2);
        assertEquals("[discovery 404, no answer]", results.toString());
    }

    @Test
    public void sendDataPublishesEachReadingOnTheDeviceTopic() throws Exception {
        BlockingQueue<String> published = hub.subscribe("devices/dev1/telemetry");
        // The readings file holds at least two readings, each published as its own message.
        hub.connect(received::add).sendData(Files.readString(Paths.get("example/readings.json")));
        // sTime changes on every send, so it is masked to 'T' and the quotes are swapped before
        // comparing with one literal. The temperature sits in the group with an empty parent and
        // guid, and gyro's x sits in the gyro group.
        assertEquals("{'cpId':'demo','company':'c-guid-1','time':'2026-12-16T10:00:00.000Z','deviceTemplateGuid':'t-guid-1',"
                        + "'msgType':'RPT','sdk':{'env':'poc','lang':'android','ver':'1.0'},'data':[{'uniqueId':'dev1',"
                        + "'dTime':'2026-12-16T10:00:00.000Z','guid':'d-guid-1','data':[{'parent':'','guid':'','sTime':'T',"
                        + "'data':[{'guid':'a-guid-temp','localName':'temperature','value':'25'}]},{'parent':'gyro',"
                        + "'guid':'a-guid-gyro','sTime':'T','data':[{'guid':'a-guid-gyro-x','localName':'x','value':'7'}]}]}]}",
                published.poll(10, SECONDS).replaceAll("\"sTime\":\"[^\"]+\"", "'sTime':'T'").replace('"', '\''));
        // The second reading's time becomes the top-level time of the second message.
        assertTrue(published.poll(10, SECONDS).contains("\"time\":\"2026-12-16T10:00:01.000Z\""));
    }

    @Test
    public void msgTypeIsRptOnlyWhenAValueOfAKnownDeviceMeetsItsRule() throws Exception {
        JsonArray attributes = hub.data.getAsJsonObject("data").getAsJsonArray("attributes");
        // The gyro attribute of another tag comes before the device's own.
        attributes.add(attributes.get(1));
        // Index 1 now holds a copy with "sensor" replaced by "other", so the gyro values must come
        // from the matching entry at the end of the list.
        attributes.set(1, JsonParser.parseString(attributes.get(1).toString().replace("sensor", "other")));
        hub.write();
        DalroNo sdk = hub.connect(received::add);
        // Six readings give six messages: 10 RPT, 9 FLT, 51 FLT, 'on' RPT, 'ON' FLT, gyro x 100
        // RPT. DEV1 then gives RPT and nobody gives FLT, which is the expected eight types.
        sdk.sendData(readings("dev1", "'temperature':10", "'temperature':9", "'temperature':51", "'status':'on'", "'status':'ON'", "'gyro':{'x':100}"));
        sdk.sendData(readings("DEV1", "'temperature':50"));
        sdk.sendData(readings("nobody", "'temperature':30"));
        String types = "";
        // Each published payload is also logged under SDKToHub, so reading the log gives the
        // msgTypes in the order they were sent.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SDKToHub")) {
            types += JsonParser.parseString(item.msg).getAsJsonObject().get("msgType").getAsString() + " ";
        }
        assertEquals("RPT FLT FLT RPT FLT RPT RPT FLT ", types);
        // The last message, for the unknown uniqueId, has a device entry with no uniqueId or guid,
        // so it opens straight with its groups.
        assertTrue(lastPayload().contains("\"data\":[{\"data\":["));
    }

    @Test
    public void badInputNoMatchAndDataBeforeTheFirstSyncPublishNothing() throws Exception {
        DalroNo sdk = new DalroNo(activity(), "demo", "dev1", received::add);
        // Sent before the first sync has finished, so nothing is logged or published for it.
        sdk.sendData(readings("dev1", "'temperature':20"));
        hub.awaitBroker("Received SUBSCRIBE from demo-dev1", 1);
        // A reading with no time and no data publishes nothing either.
        sdk.sendData("{\"uniqueId\":\"dev1\"}");
        assertTrue(ShadowLog.getLogsForTag("SDKToHub").isEmpty());

        BlockingQueue<String> published = hub.subscribe("devices/dev1/telemetry");
        // humidity matches no attribute, so its reading logs "null" and is not published; the
        // temperature reading that follows is published.
        sdk.sendData(readings("dev1", "'humidity':20", "'temperature':20"));
        assertEquals("null", ShadowLog.getLogsForTag("SDKToHub").get(0).msg);
        assertTrue(published.poll(10, SECONDS).contains("\"value\":\"20\""));
    }

    @Test
    public void deviceCommandReachesTheAppOnTheMainThread() throws Exception {
        List<Boolean> onMainThread = new ArrayList<>();
        hub.connect(data -> {
            received.add(data);
            // Records whether the callback ran on the main looper.
            onMainThread.add(Looper.myLooper() == Looper.getMainLooper());
        });
        // cmdType 1 carries a device command, and its data object becomes the HubToSdkDataBean.
        hub.publish(COMMANDS, "{\"cmdType\":\"1\",\"data\":{\"uniqueId\":\"dev1\",\"guid\":\"d-guid-1\",\"command\":\"led on\"}}");
        await(() -> received.size() == 1);
        HubToSdkDataBean data = received.get(0);
        assertEquals("dev1 d-guid-1 led on", data.getUniqueId() + " " + data.getGuid() + " " + data.getCommand());
        assertEquals("[true]", onMainThread.toString());
    }

    @Test
    public void attributeChangeSyncsOnlyAttributesAndSendDataUsesThem() throws Exception {
        DalroNo sdk = hub.connect(received::add);
        // Renames the first attribute's first value to heat in the hub data, so only a new
        // attribute sync can give the SDK that name.
        section("attributes").getAsJsonArray("data").get(0).getAsJsonObject().addProperty("localName", "heat");
        hub.write();
        hub.publish(COMMANDS, "{\"cmdType\":\"2\"}");
        // Request 3 asks only for attributes.
        assertEquals("attribute ", syncedSections(3));
        awaitSent(sdk, "'heat':20", "\"localName\":\"heat\"");
    }

    @Test
    public void deviceSettingAndPasswordChangesSyncTheirSection() throws Exception {
        DalroNo sdk = hub.connect(received::add);
        // Changes the device guid, so the next message shows whether the device sync took effect.
        section("devices").addProperty("guid", "d-guid-2");
        hub.write();
        hub.publish(COMMANDS, "{\"cmdType\":\"3\"}");
        assertEquals("device ", syncedSections(3));
        awaitSent(sdk, "'temperature':20", "\"guid\":\"d-guid-2\"");

        // cmdType 5 syncs settings only.
        hub.publish(COMMANDS, "{\"cmdType\":\"5\"}");
        assertEquals("setting ", syncedSections(4));

        // Changes the user name and the publish topic; cmdType 4 must then resync protocol and
        // reconnect with them.
        hub.protocol().addProperty("userName", "demo/dev1-new");
        hub.protocol().addProperty("pubTopic", "devices/dev1/new");
        hub.write();
        BlockingQueue<String> published = hub.subscribe("devices/dev1/new");
        hub.publish(COMMANDS, "{\"cmdType\":\"4\"}");
        assertEquals("protocol ", syncedSections(5));
        // The new user name in the broker log and a second SUBSCRIBE show that the client
        // reconnected and subscribed again.
        hub.awaitBroker("u'demo/dev1-new'", 1);
        hub.awaitBroker("Received SUBSCRIBE from demo-dev1", 2);
        sdk.sendData(readings("dev1", "'temperature':20"));
        // The message arrives on the new topic and still carries the guid from the earlier device
        // sync, so the protocol sync did not undo the device section.
        assertTrue(published.poll(10, SECONDS).contains("\"guid\":\"d-guid-2\""));
    }

    @Test
    public void disconnectSDKDisconnectsTheClient() {
        // disconnectSDK must reach the broker as a DISCONNECT from client demo-dev1.
        hub.connect(received::add).disconnectSDK();
        hub.awaitBroker("Received DISCONNECT from demo-dev1", 1);
    }

    /**
     * Builds a JSON array with one reading per values string, all for uniqueId; e.g. ("dev1",
     * "'temperature':20") gives [{'uniqueId':'dev1','time':'t','data':{'temperature':20}}]. No
     * values strings makes substring(1) throw.
     */
    private static String readings(String uniqueId, String... data) {
        String items = "";
        for (String values : data) {
            items += ",{'uniqueId':'" + uniqueId + "','time':'t','data':{" + values + "}}";
        }
        return "[" + items.substring(1) + "]";
    }

    private static String lastPayload() {
        // The latest SDKToHub log message, which is the last payload sent; it throws if nothing
        // has been logged yet.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("SDKToHub");
        return logs.get(logs.size() - 1).msg;
    }

    private JsonObject section(String name) {
        return hub.data.getAsJsonObject("data").getAsJsonArray(name).get(0).getAsJsonObject();
    }

    /**
     * Sends the reading until its message holds the expected text, as once a sync's answer is stored.
     */
    private static void awaitSent(DalroNo sdk, String data, String expected) {
        await(() -> {
            sdk.sendData(readings("dev1", data));
            return lastPayload().contains(expected);
        });
    }

    /**
     * Waits for the stand-in's n-th request, a sync of this device, and gives the sections it asked for.
     */
    private String syncedSections(int n) {
        await(() -> hub.standIn.requests.size() >= n);
        String request = hub.standIn.requests.get(n - 1);
        assertTrue(request, request.startsWith("/api/sync {\"cpId\":\"demo\",\"uniqueId\":\"dev1\","));
        String sections = "";
        // substring(10) drops the ten-character "/api/sync " prefix to leave the JSON body; true
        // flags are joined in order, e.g. "attribute " when only attribute is set.
        for (Map.Entry<String, JsonElement> option : JsonParser.parseString(request.substring(10)).getAsJsonObject().getAsJsonObject("option").entrySet()) {
            sections += option.getValue().getAsBoolean() ? option.getKey() + " " : "";
        }
        return sections;
    }
}
