package com.dalrono.webservices.interfaces;

/**
 * Interface for the web service results, delivered on the main thread.
 */

public interface WsResponseInterface {

    void onSuccessResponse(String methodName, Object response);

    void onFailedResponse(String methodName, int errorCode, String message);

    void onFailedResponse(String message);
}
