/*
 * Stand-in for the device server, which can't be had here. It serves the devices' JSON at
 * https://<domain>/vystup-json-android.php?id=<id>&export_key=<key> on 127.0.0.1:443 from a data
 * file of devices per domain (stubs/devices.json, or the file that the system property
 * stub.devices names), read again for each request. The build's hosts file and trust store
 * (build/android.sh, surefire's argLine) point the app's four domains at it.
 */
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DeviceServer {

    /** Every key of a reading; an unknown id or a wrong key gets them all as null. */
    private static final String[] KEYS = {"teplota", "teplota_jednotka", "vlhkost", "vlhkost_jednotka",
            "tlak", "tlak_jednotka", "nadpis", "umisteni", "token", "domena", "cas"};
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final String DATA_PROPERTY = "stub.devices";

    private static HttpsServer server;

    /**
     * Starts the server with the key store that build/android.sh makes. Each Robolectric sandbox
     * loads its own copy of this class, so a copy that finds the port taken leaves it to the one
     * that serves.
     */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream("target/stub/server.jks")) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        try {
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        } catch (BindException e) {
            return;
        }
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/vystup-json-android.php", DeviceServer::answer);
        server.start();
    }

    private static void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] nameValue = pair.split("=", 2);
            query.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        String domain = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");

        JsonObject devices;
        try (FileReader reader = new FileReader(
                System.getProperty(DATA_PROPERTY, "stubs/devices.json"), StandardCharsets.UTF_8)) {
            devices = JsonParser.parseReader(reader).getAsJsonObject();
        }
        JsonObject device = null;
        JsonObject domainDevices = devices.getAsJsonObject(domain);
        if (domainDevices != null && query.get("id") != null) {
            device = domainDevices.getAsJsonObject(query.get("id"));
        }
        boolean known = device != null
                && device.get("export_key").getAsString().equals(query.get("export_key"));

        JsonObject reading = new JsonObject();
        for (String key : KEYS) {
            JsonElement value = known ? device.get(key) : null;
            reading.add(key, value == null ? JsonNull.INSTANCE : value);
        }
        if (known) {
            reading.addProperty("domena", domain);
        }

        byte[] body = reading.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
