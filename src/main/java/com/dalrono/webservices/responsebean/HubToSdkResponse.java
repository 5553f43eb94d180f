/*
 * Holds one hub-to-SDK message as a command type string plus its data bean, with plain getters and
 * setters and no validation; both fields stay null until set.
 */
package com.dalrono.webservices.responsebean;

/**
 * getter setter method for webservice response handling
 */

public class HubToSdkResponse {

    private  String cmdType;
    private HubToSdkDataBean data;

    public String getCmdType() {
        return cmdType;
    }

    public void setCmdType(String cmdType) {
        this.cmdType = cmdType;
    }

    public HubToSdkDataBean getData()
    {
        return data;
    }

    public void setData(HubToSdkDataBean data) {
        this.data = data;
    }
}
