package com.dalrono.utils;

public class IotSDKUrls {

    // Scheme and host of the discovery service.
    public static final String DISCOVERY_HOST = System.getProperty("dalrono.discovery.host", "https://discovery.sdk-host.example");

    // Method names handed to WsResponseInterface.
    public static final String DISCOVERY_SERVICE = "discovery";
    public static final String SYNC_SERVICE = "sync";
}
