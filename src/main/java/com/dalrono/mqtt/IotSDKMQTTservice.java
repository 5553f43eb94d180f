/*
 * Holds one Paho MqttAsyncClient for the broker named by a sync's protocol section.
 * connectMQTTService connects and subscribes on a new thread, publishMessage sends on pubTopic,
 * and disconnectClient closes the current client. publishMessage uses the protocol and callback
 * stored at connect time, so connect must come first. While the background thread has not yet set
 * client, publishing does nothing. Incoming payloads are decoded as UTF-8 and handed to the
 * callback through a main-looper Handler, while onSendMsg runs on the publishing thread.
 */
package com.dalrono.mqtt;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dalrono.interfaces.HubToSdkCallback;
import com.dalrono.log.IotSDKLog;
import com.dalrono.webservices.responsebean.SyncServiceResponse;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;

/**
 * The device's MQTT connection to the hub's broker. Received messages come back on the main
 * looper.
 */
public class IotSDKMQTTservice {

    private static final String TAG = IotSDKMQTTservice.class.getSimpleName();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Marked volatile because it is written on the connect thread and read by publishMessage and
     * disconnectClient on other threads.
     */
    private volatile MqttAsyncClient client;
    private SyncServiceResponse.DataBeanX.ProtocolBean protocol;
    private HubToSdkCallback hubToSdkCallback;

    /**
     * Connects with the protocol's settings on another thread and subscribes to the device's
     * topic. A second call replaces the first connection.
     */
    public void connectMQTTService(Context context, SyncServiceResponse.DataBeanX.ProtocolBean protocol,
                                   HubToSdkCallback hubToSdkCallback) {
        // Closes any earlier client before the fields are overwritten, so a second call does not
        // leave the first client connected.
        disconnectClient();
        this.protocol = protocol;
        this.hubToSdkCallback = hubToSdkCallback;
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName(protocol.getUserName());
        // setPassword is skipped for a null password because toCharArray would throw; the
        // connection then carries only the user name.
        if (protocol.getPassword() != null) {
            options.setPassword(protocol.getPassword().toCharArray());
        }
        // The network work runs off the caller's thread, so this method returns before the
        // connection exists; connect and subscribe failures are only logged.
        new Thread(() -> {
            try {
                MqttAsyncClient mqttClient = new MqttAsyncClient("tcp://" + protocol.getHost() + ":" + protocol.getPort(),
                        protocol.getClientId(), new MemoryPersistence());
                client = mqttClient;
                mqttClient.connect(options).waitForCompletion();
                // QoS 1 subscription on subTopic. The listener runs on a Paho thread, so the
                // payload is decoded there and only the callback is moved to the main looper.
                mqttClient.subscribe(protocol.getSubTopic(), 1, (topic, message) -> {
                    String text = new String(message.getPayload(), StandardCharsets.UTF_8);
                    mainHandler.post(() -> hubToSdkCallback.onReceiveMsg(text));
                });
            } catch (MqttException e) {
                IotSDKLog.e(TAG, e.toString());
            }
        }).start();
    }

    /**
     * Publishes on the device's publish topic; a null message publishes nothing.
     */
    public void publishMessage(String message) {
        // A null client means the connect thread has not created one yet, so sends made that early
        // are dropped without a log.
        if (message == null || client == null) {
            return;
        }
        try {
            // QoS 1, not retained; onSendMsg runs as soon as the async publish is queued, not when
            // the broker acknowledges it.
            client.publish(protocol.getPubTopic(), message.getBytes(StandardCharsets.UTF_8), 1, false);
            hubToSdkCallback.onSendMsg(message);
        } catch (MqttException e) {
            IotSDKLog.e(TAG, e.toString());
        }
    }

    public void disconnectClient() {
        if (client != null) {
            try {
                // Failures, for example on a client that never connected, are logged and not
                // rethrown.
                client.disconnect();
            } catch (MqttException e) {
                IotSDKLog.e(TAG, e.toString());
            }
        }
    }
}
