package com.dalrono.interfaces;

import com.dalrono.webservices.responsebean.HubToSdkDataBean;

/**
 * Interface for getting HubToSdk Response message callback
 */

public interface IotSDKCallback {

    /**
     * Receives the data bean of each message sent from the hub to the SDK.
     */
    void onReceiveMsg(HubToSdkDataBean data);

}
