/*
 * The discovery answer; baseUrl is its only field.
 */
package com.dalrono.webservices.responsebean;

public class DiscoveryApiResponse {

    private String baseUrl;

    public String getBaseUrl() {
        return baseUrl;
    }
}
