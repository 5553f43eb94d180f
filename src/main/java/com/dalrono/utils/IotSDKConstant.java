/*
 * String codes: the cmdType values read from hub commands and the msgType values set on sent data.
 */
package com.dalrono.utils;

public class IotSDKConstant {

    /**
     * The hub message's cmdType codes.
     */
    public static final String CMD_TYPE_DEVICEDATA = "1";
    /**
     * In the tests, codes 2 to 5 each trigger a sync of one section: attribute, device, protocol
     * and setting, in that order.
     */
    public static final String CMD_TYPE_ATTRIBUTE_CHANGED = "2";
    public static final String CMD_TYPE_DEVICE_CHANGED = "3";
    public static final String CMD_TYPE_PASSWORD_CHANGED = "4";
    public static final String CMD_TYPE_SETTING_CHANGED = "5";

    /**
     * The only two msgType values a published message carries.
     */
    public static final String MSGTYPE_RPT = "RPT";
    public static final String MSGTYPE_FLT = "FLT";
}
