/*
 * Connects an Android app to a hub through a chain of asynchronous calls: the constructor calls a
 * discovery endpoint, the discovery response supplies the sync URL, and the first full sync result
 * is stored and used to open an MQTT connection. After that, sendData turns app JSON into
 * SendDataBean messages using the stored attribute and device definitions and publishes them over
 * MQTT. Incoming hub messages either pass device data to the app callback, or set cmdType and
 * start a partial sync whose result replaces one section of the stored response. The shared
 * cmdType field decides whether a sync is full (null) or partial, and sendData publishes nothing
 * until the first sync has been stored.
 */
package com.dalrono;

import android.app.Activity;
import android.os.Handler;

import com.google.gson.Gson;
import com.dalrono.interfaces.HubToSdkCallback;
import com.dalrono.interfaces.IotSDKCallback;
import com.dalrono.log.IotSDKLog;
import com.dalrono.mqtt.IotSDKMQTTservice;
import com.dalrono.utils.IotSDKConstant;
import com.dalrono.utils.IotSDKPreferences;
import com.dalrono.utils.IotSDKUrls;
import com.dalrono.utils.IotSDKUtils;
import com.dalrono.webservices.CallWebServices;
import com.dalrono.webservices.interfaces.WsResponseInterface;
import com.dalrono.webservices.requestbean.SendDataBean;
import com.dalrono.webservices.requestbean.SyncServiceRequest;
import com.dalrono.webservices.responsebean.DiscoveryApiResponse;
import com.dalrono.webservices.responsebean.HubToSdkResponse;
import com.dalrono.webservices.responsebean.SyncServiceResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the callback for both web-service results and MQTT hub messages, so HTTP responses and
 * MQTT traffic both arrive on this one object and share its fields.
 */
public class DalroNo implements WsResponseInterface, HubToSdkCallback {
    private Activity context;
    /**
     * This instance's sync data.
     */
    private SyncServiceResponse syncServiceResponse;
    /**
     * Goes into the discovery URL and into the sdk env field of every outgoing message.
     */
    private String environment = "poc";
    private IotSDKCallback iotSDKCallback;
    private String cpId;
    private String uniqueId;
    /**
     * Keeps the sync URL, so partial syncs started from onReceiveMsg can reuse it without
     * repeating discovery.
     */
    IotSDKPreferences preferences;
    /**
     * Null means the next sync is a full sync. After a change command it holds that command's
     * type, which selects both the requested option flags and the section that onSuccessResponse
     * replaces.
     */
    private String cmdType = null;

    /**
     * Uses the "poc" environment.
     */
    public DalroNo(Activity context, String cpId, String uniqueId, IotSDKCallback iotSDKCallback) {
        this.context = context;
        this.cpId = cpId;
        this.uniqueId = uniqueId;
        this.iotSDKCallback = iotSDKCallback;

        preferences = new IotSDKPreferences(context);
        this.environment = "poc";
        // Only starts the asynchronous discovery call, so the constructor returns before the MQTT
        // connection exists.
        init(this.environment);

    }

    public DalroNo(Activity context, String cpId, String uniqueId, IotSDKCallback iotSDKCallback, String environment) {
        this.context = context;
        this.cpId = cpId;
        this.uniqueId = uniqueId;
        this.iotSDKCallback = iotSDKCallback;

        preferences = new IotSDKPreferences(context);
        this.environment = environment;
        init(environment);

    }

    private void init(String environment) {

        // If the app version cannot be read, no discovery request is made, so neither sync nor
        // MQTT connection follows.
        String version = IotSDKUtils.getAppVersion(context);
        cmdType = null;

        if (version != null) {
            // For cpId "abc", version "1.0" and environment "poc", this yields DISCOVERY_HOST +
            // "/api/sdk/cpid/abc/lang/android/ver/1.0/env/poc".
            String discoveryApi = IotSDKUrls.DISCOVERY_HOST + "/api/sdk/cpid/" + cpId + "/lang/android/ver/" + version + "/env/" + environment;
            CallWebServices.getDiscoveryApi(context, discoveryApi, DalroNo.this);
        }
    }


    /**
     * Expects a JSON array of objects, each read by fillSendData for uniqueId, time and data. Each
     * element is converted and published as its own message. A JSONException stops the loop, but
     * messages for earlier elements have already been published.
     */
    public void sendData(String jsonData) {
        JSONArray jData;
        try {
            jData = new JSONArray(jsonData);
            List<JSONObject> jsonObjects = new ArrayList<>();
            for (int i = 0; i < jData.length(); i++) {
                jsonObjects.add(jData.getJSONObject(i));

                // Until the first sync result is stored, elements are parsed but nothing is
                // published.
                if (syncServiceResponse != null && syncServiceResponse.getData() != null) {
                    // fillSendData runs once for the log and again for the publish, so each
                    // element is converted twice.
                    IotSDKLog.e("SDKToHub", "" + fillSendData(jData.getJSONObject(i)));
                    mqttService.publishMessage(fillSendData(jData.getJSONObject(i)));
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccessResponse(String methodName, Object response) {
        // The method name tells which request completed: discovery leads to sync, and sync stores
        // or patches the device configuration.
        if (methodName.equalsIgnoreCase(IotSDKUrls.DISCOVERY_SERVICE)) {
            if (response != null) {
                DiscoveryApiResponse discoveryApiResponse = (DiscoveryApiResponse) response;

                if (discoveryApiResponse != null && discoveryApiResponse.getBaseUrl() != null) {
                    // The base URL is joined directly with "sync", so it must end with its own
                    // separator; "base/" becomes "base/sync".
                    preferences.setSyncApi(discoveryApiResponse.getBaseUrl() + "sync");
                    CallWebServices.sync(preferences.getSyncApi(), getSyncServiceRequest(), context, DalroNo.this);
                }
            }
        } else if (methodName.equalsIgnoreCase(IotSDKUrls.SYNC_SERVICE)) {

            if (response != null) {
                SyncServiceResponse syncServiceResponseData = (SyncServiceResponse) response;

                if (syncServiceResponseData != null && syncServiceResponseData.getData() != null) {
                    // Only a full sync (cmdType null) that carries a protocol replaces the stored
                    // response and connects MQTT. A full sync without a protocol stores nothing.
                    if(cmdType == null && syncServiceResponseData.getData().getProtocol() != null){
                        syncServiceResponse = syncServiceResponseData;
                        mqttService.connectMQTTService(context, syncServiceResponse.getData().getProtocol(), this);
                    }else
                    if (IotSDKConstant.CMD_TYPE_ATTRIBUTE_CHANGED.equalsIgnoreCase(cmdType)) {
                        syncServiceResponse.getData().setAttributes(syncServiceResponseData.getData().getAttributes());
                    } else if (IotSDKConstant.CMD_TYPE_DEVICE_CHANGED.equalsIgnoreCase(cmdType)) {
                        syncServiceResponse.getData().setDevices(syncServiceResponseData.getData().getDevices());
                    } else if (IotSDKConstant.CMD_TYPE_PASSWORD_CHANGED.equalsIgnoreCase(cmdType)) {
                        // A password change stores the new protocol and connects MQTT again with
                        // it.
                        syncServiceResponse.getData().setProtocol(syncServiceResponseData.getData().getProtocol());
                        mqttService.connectMQTTService(context, syncServiceResponse.getData().getProtocol(), this);
                    } else if (IotSDKConstant.CMD_TYPE_SETTING_CHANGED.equalsIgnoreCase(cmdType)) {
                        syncServiceResponse.getData().setSettings(syncServiceResponseData.getData().getSettings());
                    }

                }
            }

        }


    }

    /**
     * Failures are not handled, so a failed discovery or sync ends the chain and no MQTT
     * connection is made.
     */
    @Override
    public void onFailedResponse(String methodName, int errorCode, String message) {

    }

    @Override
    public void onFailedResponse(String message) {

    }

    /**
     * Builds the outgoing JSON for one input element. It finds the device by uniqueId, maps each
     * key under "data" to attribute definitions from the stored sync, and picks the message type.
     * It returns the Gson JSON, or null when no value matched any attribute or "data" is not an
     * object.
     */
    private String fillSendData(JSONObject jsonObject) {
        // optString gives an empty string when uniqueId is absent, and that empty string is what
        // the device lookup below compares against.
        String uniqueId = jsonObject.optString("uniqueId");
        SyncServiceResponse.DataBeanX.DevicesBean deviceBean = null;
        SendDataBean sendDataBean = new SendDataBean();

        sendDataBean.setCpId(syncServiceResponse.getData().getCpId());
        sendDataBean.setCompany(syncServiceResponse.getData().getCompany());
        sendDataBean.setTime(jsonObject.optString("time"));
        sendDataBean.setDeviceTemplateGuid(syncServiceResponse.getData().getDeviceTemplateGuid());
        // Starts as MSGTYPE_FLT and can only switch to MSGTYPE_RPT. One matching value is enough
        // to mark the whole message as a report.
        String msgtype = IotSDKConstant.MSGTYPE_FLT;

        SendDataBean.SdkBean sdkBean = new SendDataBean.SdkBean();
        sdkBean.setEnv(environment);
        sdkBean.setLang("android");

        String version = IotSDKUtils.getAppVersion(context);
        if (version != null) {
            sdkBean.setVer(version);
        }

        sendDataBean.setSdk(sdkBean);

        // The message holds one device entry. Its uniqueId, time and guid come from the first
        // device whose uniqueId matches ignoring case. If none matches, those stay unset, but the
        // entry is still sent when values matched.
        List<SendDataBean.DataBeanXX> dataBeanXXList = new ArrayList<>();
        SendDataBean.DataBeanXX dataBeanXX = new SendDataBean.DataBeanXX();
        for (SyncServiceResponse.DataBeanX.DevicesBean d : syncServiceResponse.getData().getDevices()) {
            if (!uniqueId.equalsIgnoreCase(d.getUniqueId())) {
                continue;
            } else {
                deviceBean = d;
                dataBeanXX.setUniqueId(deviceBean.getUniqueId());
                dataBeanXX.setdTime(jsonObject.optString("time"));
                dataBeanXX.setGuid(deviceBean.getGuid());
                break;
            }
        }

        try {
            // getJSONObject throws when "data" is missing or not an object, and the outer catch
            // then returns null.
            JSONObject dataObject = jsonObject.getJSONObject("data");

            Iterator<String> dataJsonKey = dataObject.keys();
            // These hold the parent and guid of the last attribute processed and are written into
            // each entry built below.
            String parent = "";
            String guid = "";
            List<SendDataBean.DataBeanXX.DataBeanX> dataBeanXList = new ArrayList<>();
            while (dataJsonKey.hasNext()) {
                String key = dataJsonKey.next();
                try {
                    // There are three cases: a nested object is grouped under attributes whose
                    // parent matches its key, an array is skipped, and a scalar is matched against
                    // attributes without a parent.
                    if (dataObject.get(key) instanceof JSONObject) {
                        JSONObject subObject = (JSONObject) dataObject.get(key);

                        // The parent name is matched to the nested object's key, ignoring case.
                        // Each attribute with that parent reads all the object's values.
                        for (SyncServiceResponse.DataBeanX.AttributesBean attributesBean : syncServiceResponse.getData().getAttributes()) {
                            if (!attributesBean.getParent().equalsIgnoreCase(key)) {
                                continue;
                            }
                            // A fresh iterator is made for each matching attribute, so when
                            // several attributes share a parent, each one reads every sub-value
                            // and builds its own entry.
                            Iterator<String> subKeyIt = subObject.keys();

                            parent = attributesBean.getParent();
                            guid = attributesBean.getGuid();
                            String localNameValue;
                            List<SendDataBean.DataBeanXX.DataBeanX.DataBean> data = new ArrayList<>();
                            SendDataBean.DataBeanXX.DataBeanX dataBeanX = new SendDataBean.DataBeanXX.DataBeanX();

                            while (subKeyIt.hasNext()) {
                                String subKey = subKeyIt.next();
                                IotSDKLog.e("SDKinput", subKey + ":" + subObject.optString(subKey));
                                // optString turns numbers and booleans into their string form,
                                // which is stored as the value and used in validation.
                                localNameValue = subObject.optString(subKey);

                                // A sub-key whose name matches no local name, ignoring case, adds
                                // nothing.
                                for (SyncServiceResponse.DataBeanX.AttributesBean.DataBean attributesDataBean : attributesBean.getData()) {
                                    if (!attributesDataBean.getLocalName().equalsIgnoreCase(subKey)) {

                                        continue;
                                    } else {
                                        SendDataBean.DataBeanXX.DataBeanX.DataBean dataBean = new SendDataBean.DataBeanXX.DataBeanX.DataBean();

                                        dataBean.setGuid(attributesDataBean.getGuid());
                                        dataBean.setLocalName(attributesDataBean.getLocalName());
                                        dataBean.setValue(localNameValue);

                                        data.add(dataBean);

                                        // a value matching the attribute's validation rule marks the message as a report
                                        if (deviceBean == null) {
                                            continue;
                                        } else if (attributesBean.getTag().equalsIgnoreCase(deviceBean.getTag())) {

                                            if (attributesDataBean.getDataType().equalsIgnoreCase("INTEGER")) {
                                                // For example, "10 to 50" splits into "10" and "50",
                                                // so a value of "25" gives between(25, 10, 50) =
                                                // true and the message becomes a report. A value
                                                // that is not an integer throws, and the catch below
                                                // drops this key's whole entry.
                                                String[] datavalidations = attributesDataBean.getDataValidation().split(" to ");
                                                if (datavalidations.length > 1 && between(Integer.parseInt(localNameValue),
                                                        Integer.parseInt(datavalidations[0]),
                                                        Integer.parseInt(datavalidations[1]))) {
                                                    msgtype = IotSDKConstant.MSGTYPE_RPT;
                                                }
                                            } else {
                                                // For example, "ON,OFF" splits into "ON" and "OFF".
                                                // The comparison is exact and case-sensitive, and
                                                // spaces are not trimmed, so "ON, OFF" gives " OFF".
                                                String[] datavalidations = attributesDataBean.getDataValidation().split(",");
                                                if (Arrays.asList(datavalidations).contains(localNameValue)) {
                                                    msgtype = IotSDKConstant.MSGTYPE_RPT;
                                                }
                                            }
                                        }
                                    }

                                }

                            }
                            // The entry is stamped with the current date and added only if at
                            // least one sub-value matched.
                            dataBeanX.setParent(parent);
                            dataBeanX.setGuid(guid);
                            dataBeanX.setsTime(IotSDKUtils.getCurrentDate());
                            if (data.size() > 0) {
                                dataBeanX.setData(data);
                                dataBeanXList.add(dataBeanX);
                            }
                        }

                    } else if (dataObject.get(key) instanceof JSONArray) {
                        // array values are skipped
                    } else {
                        // The scalar is read as a string so it can be stored and validated the
                        // same way as nested values.
                        String localNameValue = dataObject.optString(key);
                        SendDataBean.DataBeanXX.DataBeanX dataBeanX = new SendDataBean.DataBeanXX.DataBeanX();
                        List<SendDataBean.DataBeanXX.DataBeanX.DataBean> data = new ArrayList<>();

                        for (SyncServiceResponse.DataBeanX.AttributesBean attributesBean : syncServiceResponse.getData().getAttributes()) {
                            // Only attributes with an empty parent can hold top-level scalar keys.
                            if (!attributesBean.getParent().isEmpty()) {
                                continue;
                            }

                            // Top-level entries carry an empty parent and guid.
                            parent = "";
                            guid = "";

                            for (SyncServiceResponse.DataBeanX.AttributesBean.DataBean attributesDataBean : attributesBean.getData()) {
                                if (!attributesDataBean.getLocalName().equalsIgnoreCase(key)) {
                                    continue;
                                } else {
                                    SendDataBean.DataBeanXX.DataBeanX.DataBean dataBean = new SendDataBean.DataBeanXX.DataBeanX.DataBean();

                                    dataBean.setGuid(attributesDataBean.getGuid());
                                    dataBean.setLocalName(attributesDataBean.getLocalName());
                                    dataBean.setValue(localNameValue);

                                    data.add(dataBean);

                                    if (deviceBean == null) {
                                        continue;
                                    } else if (attributesBean.getTag().equalsIgnoreCase(deviceBean.getTag())) {
                                        if (attributesDataBean.getDataType().equalsIgnoreCase("INTEGER")) {
                                            String[] datavalidations = attributesDataBean.getDataValidation().split(" to ");
                                            if (datavalidations.length > 1 && between(Integer.parseInt(localNameValue),
                                                    Integer.parseInt(datavalidations[0]),
                                                    Integer.parseInt(datavalidations[1]))) {
                                                msgtype = IotSDKConstant.MSGTYPE_RPT;
                                            }
                                        } else {
                                            String[] datavalidations = attributesDataBean.getDataValidation().split(",");
                                            if (Arrays.asList(datavalidations).contains(localNameValue)) {
                                                msgtype = IotSDKConstant.MSGTYPE_RPT;
                                            }
                                        }
                                    }
                                }
                            }
                            // only the first attribute without a parent is used
                            break;
                        }
                        // As with nested objects, an entry is added only when some local name
                        // matched the key.
                        dataBeanX.setParent(parent);
                        dataBeanX.setGuid(guid);
                        dataBeanX.setsTime(IotSDKUtils.getCurrentDate());
                        if (data.size() > 0) {
                            dataBeanX.setData(data);
                            dataBeanXList.add(dataBeanX);
                        }

                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            // An empty result list means nothing matched, and null is returned instead of a
            // message.
            if (dataBeanXList.size() > 0) {
                dataBeanXX.setData(dataBeanXList);
                dataBeanXXList.add(dataBeanXX);
                sendDataBean.setData(dataBeanXXList);
                sendDataBean.setMsgType(msgtype);

                Gson gson = new Gson();
                return gson.toJson(sendDataBean);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return null;
    }

    /**
     * Both ends are inclusive: between(10, 10, 50) and between(50, 10, 50) are true. When min is
     * greater than max, the result is false for every i.
     */
    private static boolean between(int i, int minValueInclusive, int maxValueInclusive) {
        if (i >= minValueInclusive && i <= maxValueInclusive)
            return true;
        else
            return false;
    }

    private Timer mTimer;
    private TimerTask mTimerTask;
    /**
     * Handler() binds to the Looper of the thread that constructs this object, so timer ticks from
     * the Timer thread are posted there before publishing.
     */
    private Handler mTimerHandler = new Handler();



    /**
     * A cancelled Timer cannot schedule again, which is why startTimer creates a new one each
     * time.
     */
    private void stopTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
        }
    }

    /**
     * Publishes a fixed payload repeatedly: the first run is after 1 second, then every duration
     * seconds. For example, 5 gives a 5000 ms period.
     */
    private void startTimer(int duration) {
        mTimer = new Timer();
        mTimerTask = new TimerTask() {
            public void run() {
                mTimerHandler.post(new Runnable() {
                    public void run() {

                        mqttService.publishMessage("{\"temperature\": \"1\",\"humidity\": \"1\"}");

                    }
                });
            }
        };

        // Timer.schedule throws IllegalArgumentException for a period of zero or less, so duration
        // must be at least 1.
        mTimer.schedule(mTimerTask, 1000, duration * 1000);
    }
    //-------------------MQTT Implementation--------
    IotSDKMQTTservice mqttService = new IotSDKMQTTservice();
    /**
     * Outgoing-message notifications are ignored.
     */
    @Override
    public void onSendMsg(String message) {

    }

    @Override
    public void onReceiveMsg(String message) {
        // Gson maps the hub message onto HubToSdkResponse, and its cmdType decides the routing
        // below.
        if (message != null) {
            Gson gson = new Gson();
            HubToSdkResponse hubToSdkResponse = gson.fromJson(message, HubToSdkResponse.class);

            // Device data goes straight to the app. An attribute, device, password or setting
            // change instead triggers a partial sync, which then runs through onSuccessResponse.
            if (hubToSdkResponse.getCmdType().equalsIgnoreCase(IotSDKConstant.CMD_TYPE_DEVICEDATA)) {
                iotSDKCallback.onReceiveMsg(hubToSdkResponse.getData());
            } else if (Arrays.asList(IotSDKConstant.CMD_TYPE_ATTRIBUTE_CHANGED, IotSDKConstant.CMD_TYPE_DEVICE_CHANGED,
                    IotSDKConstant.CMD_TYPE_PASSWORD_CHANGED, IotSDKConstant.CMD_TYPE_SETTING_CHANGED).contains(hubToSdkResponse.getCmdType())) {
                // This is stored before the sync so that getSyncServiceRequest requests only the
                // changed section and onSuccessResponse patches only that section. The list check
                // above is case-sensitive, while the later comparisons ignore case.
                cmdType = hubToSdkResponse.getCmdType();
                String api = preferences.getSyncApi();
                // If discovery never stored a sync URL, the change command is ignored.
                if (api != null) {
                    CallWebServices.sync(api, getSyncServiceRequest(), context, DalroNo.this);
                }
            }
        }
    }



    /**
     * Builds the sync request for this cpId and uniqueId. For example, ATTRIBUTE_CHANGED sets only
     * the attribute flag, while a null cmdType sets all five flags.
     */
    private SyncServiceRequest getSyncServiceRequest() {
        SyncServiceRequest syncServiceRequest = new SyncServiceRequest();
        syncServiceRequest.setCpId(cpId);
        syncServiceRequest.setUniqueId(uniqueId);

        // Every flag starts false, so a partial sync asks only for the one section set below.
        SyncServiceRequest.OptionBean optionBean = new SyncServiceRequest.OptionBean();
        optionBean.setAttribute(false);
        optionBean.setDevice(false);
        optionBean.setProtocol(false);
        optionBean.setSetting(false);
        optionBean.setSdkConfig(false);

        // A null cmdType means the initial full sync, which also requests the protocol that the
        // MQTT connection needs.
        if (cmdType == null) {
            optionBean.setAttribute(true);
            optionBean.setDevice(true);
            optionBean.setProtocol(true);
            optionBean.setSetting(true);
            optionBean.setSdkConfig(true);
        } else if (cmdType.equalsIgnoreCase(IotSDKConstant.CMD_TYPE_ATTRIBUTE_CHANGED)) {
            optionBean.setAttribute(true);
        } else if (cmdType.equalsIgnoreCase(IotSDKConstant.CMD_TYPE_DEVICE_CHANGED)) {
            optionBean.setDevice(true);
        } else if (cmdType.equalsIgnoreCase(IotSDKConstant.CMD_TYPE_PASSWORD_CHANGED)) {
            optionBean.setProtocol(true);
        } else if (cmdType.equalsIgnoreCase(IotSDKConstant.CMD_TYPE_SETTING_CHANGED)) {
            optionBean.setSetting(true);
        }

        syncServiceRequest.setOption(optionBean);

        return syncServiceRequest;
    }

    /**
     * Only the MQTT client is disconnected here.
     */
    public void disconnectSDK() {
        mqttService.disconnectClient();
    }
}
