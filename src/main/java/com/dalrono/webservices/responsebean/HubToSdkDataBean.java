/*
 * A device command as handed to the app: the target uniqueId, guid and command text, read from the
 * hub message's data object.
 */
package com.dalrono.webservices.responsebean;

public class HubToSdkDataBean {

    private String uniqueId;
    private String guid;
    private String command;

    public String getUniqueId() {
        return uniqueId;
    }

    public String getGuid() {
        return guid;
    }

    public String getCommand() {
        return command;
    }
}
