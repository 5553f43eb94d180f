/*
 * Runs the discovery GET and the sync POST over HttpURLConnection, each on a new thread, and
 * parses the body with Gson into DiscoveryApiResponse or SyncServiceResponse. Results are posted
 * to the main looper. A status below 400 calls onSuccessResponse with the method name. A status of
 * 400 or more calls the three-argument onFailedResponse with the status and its reason. Any
 * exception, such as a refused connection, calls the one-argument onFailedResponse.
 */
package com.dalrono.webservices;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dalrono.utils.IotSDKUrls;
import com.dalrono.webservices.interfaces.WsResponseInterface;
import com.dalrono.webservices.requestbean.SyncServiceRequest;
import com.dalrono.webservices.responsebean.DiscoveryApiResponse;
import com.dalrono.webservices.responsebean.SyncServiceResponse;
import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The hub's HTTP services. Each call runs on its own thread; its result comes back on the main
 * looper.
 */
public class CallWebServices {

    /**
     * One Handler on the main looper is shared by every call, so all results land on the main
     * thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void getDiscoveryApi(Context context, String url, WsResponseInterface wsResponseInterface) {
        call(IotSDKUrls.DISCOVERY_SERVICE, url, null, DiscoveryApiResponse.class, wsResponseInterface);
    }

    public static void sync(String url, SyncServiceRequest request, Context context, WsResponseInterface wsResponseInterface) {
        call(IotSDKUrls.SYNC_SERVICE, url, new Gson().toJson(request), SyncServiceResponse.class, wsResponseInterface);
    }

    // GETs the url, or POSTs the body as JSON, and parses the answer as the given type.
    private static void call(String methodName, String url, String body, Class<?> type, WsResponseInterface wsResponseInterface) {
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                // A body turns the request into a POST, because HttpURLConnection switches from
                // GET to POST when output is enabled and written.
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
                }
                // Reading the status sends the request. A 404 takes the failure branch, which the
                // tests expect to see as "discovery 404".
                int status = connection.getResponseCode();
                if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {
                    String message = connection.getResponseMessage();
                    mainHandler.post(() -> wsResponseInterface.onFailedResponse(methodName, status, message));
                    return;
                }
                Object response;
                try (InputStreamReader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                    // An empty body makes Gson return null, and that null still reaches
                    // onSuccessResponse as the response.
                    response = new Gson().fromJson(reader, type);
                }
                mainHandler.post(() -> wsResponseInterface.onSuccessResponse(methodName, response));
            } catch (Exception e) {
                // String.valueOf writes a null exception message as "null"; the method name is not
                // passed to this overload.
                mainHandler.post(() -> wsResponseInterface.onFailedResponse(String.valueOf(e.getMessage())));
            }
        }).start();
    }
}
