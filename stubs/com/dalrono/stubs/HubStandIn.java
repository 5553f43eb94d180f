/*
 * A stand-in for the IoT hub's HTTP services, discovery and sync, for the tests and the example
 * only: the hub is the maker's cloud and is not rebuilt. It serves on loopback and answers from a
 * JSON data file shaped as a full sync answer, {"data": {...}}, read at each request.
 */
package com.dalrono.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class HubStandIn {

    // Each sync option and the section of the data that it asks for.
    private static final String[][] SECTIONS = {{"attribute", "attributes"}, {"device", "devices"},
            {"protocol", "protocol"}, {"setting", "settings"}, {"sdkConfig", "sdkConfig"}};

    /**
     * The path and body of every request, in order.
     */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    // Discovery answers the sync service's base url; sync answers the data's ids and the sections
    // that the request's options ask for. A cpId other than the data's gets 404.
    public HubStandIn(File dataFile, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(path + " " + body);
            JsonObject data = JsonParser.parseString(Files.readString(dataFile.toPath())).getAsJsonObject().getAsJsonObject("data");
            JsonObject answer = new JsonObject();
            String cpId = null;
            if (path.startsWith("/api/sdk/cpid/")) {
                cpId = path.split("/")[4];
                answer.addProperty("baseUrl", getAddress() + "/api/");
            } else if (path.equals("/api/sync")) {
                JsonObject request = JsonParser.parseString(body).getAsJsonObject();
                cpId = request.get("cpId").getAsString();
                JsonObject sections = new JsonObject();
                for (String key : new String[]{"cpId", "company", "deviceTemplateGuid"}) {
                    sections.add(key, data.get(key));
                }
                for (String[] option : SECTIONS) {
                    if (request.getAsJsonObject("option").get(option[0]).getAsBoolean() && data.has(option[1])) {
                        sections.add(option[1], data.get(option[1]));
                    }
                }
                answer.add("data", sections);
            }
            byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
            boolean known = data.get("cpId").getAsString().equals(cpId);
            exchange.sendResponseHeaders(known ? 200 : 404, known ? bytes.length : -1);
            exchange.getResponseBody().write(known ? bytes : new byte[0]);
            exchange.close();
        });
        server.start();
    }

    public String getAddress() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
