package com.dalrono.interfaces;

/**
 * Interface for the MQTT service's messages: what it sent to the hub and what it received.
 */

public interface HubToSdkCallback {

    void onSendMsg(String message);

    void onReceiveMsg(String message);
}
