/*
 * Stand-in for the AIBeacon SDK's server (https://api-dev.aibeacon.example:8765/v1/<endpoint>, the development host in
 * AIBeaconAPI). The real server can't be had. It speaks HTTPS only, with the certificate of the JVM's default key store
 * (javax.net.ssl.keyStore, made for the host by the build; the tests' trust store is the same file). It reads the SDK's form-encoded POST (appId, groupId, apiKey, deviceUUID
 * and the call's own parameters) and answers {"result":true,"message":"",...} or {"result":false,"message":"..."}:
 * a beacon UUID per group, a device UUID per registration, the notifications of a place, the ad HTML of a media id;
 * contact reports and active-user pings are recorded.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

public class AdServer {

    /* groupId -> beacon proximity UUID, given on the group's first request */
    public final Map<String, String> beaconUuids = new HashMap<>();
    /* deviceUUID -> GCM registration id */
    public final Map<String, String> devices = new HashMap<>();
    /* placeId -> its notifications ({title, message, type, url}), picked by num */
    public final Map<String, JSONArray> places = new HashMap<>();
    /* mediaId -> ad HTML */
    public final Map<String, String> ads = new HashMap<>();
    public final List<Map<String, String>> contacts = new ArrayList<>();
    public final List<String> activeUsers = new ArrayList<>();

    private HttpsServer server;

    public AdServer() throws JSONException {
        ads.put("1001", "<div style='text-align:center'>新しい景品が入荷しました！</div>");
        places.put("P001", new JSONArray().put(new JSONObject().put("title", "キャンペーンのお知らせ")
                .put("message", "本日限定でプレイポイントが2倍です。").put("type", 2)
                .put("url", "http://dev.catcher.example/campaign")));
    }

    public void start(int port) throws IOException, GeneralSecurityException {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/v1/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String endpoint = ex.getRequestURI().getPath().substring("/v1/".length());
        Map<String, String> params = ApiServer.parseForm(ApiServer.readAll(ex.getRequestBody()));
        byte[] body;
        synchronized (this) {
            try {
                body = answer(endpoint, params).toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException | RuntimeException e) {
                body = error("invalid parameters").toString().getBytes(StandardCharsets.UTF_8);
            }
        }
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    JSONObject answer(String endpoint, Map<String, String> p) throws JSONException {
        if (p.getOrDefault("appId", "").isEmpty() || p.getOrDefault("apiKey", "").isEmpty()) {
            return error("appId and apiKey are required");
        }
        JSONObject ok = new JSONObject().put("result", true).put("message", "");
        switch (endpoint) {
            case "uuid": {
                String group = p.getOrDefault("groupId", "");
                if (group.isEmpty()) {
                    return error("groupId is required");
                }
                return ok.put("uuid", beaconUuids.computeIfAbsent(group, g -> UUID.randomUUID().toString()));
            }
            case "device/register": {
                String registrationId = p.getOrDefault("registrationId", "");
                if (registrationId.isEmpty()) {
                    return error("registrationId is required");
                }
                String known = p.getOrDefault("deviceUUID", "");
                String device = devices.containsKey(known) ? known : UUID.randomUUID().toString();
                devices.put(device, registrationId);
                return ok.put("response", device).put("aiBeaconDeviceUUID", known);
            }
            case "notification/detail": {
                JSONArray notifications = places.get(p.get("placeId"));
                JSONObject notification = notifications == null ? null
                        : notifications.optJSONObject(Integer.parseInt(p.getOrDefault("num", "0")));
                if (notification == null) {
                    return error("notification not found");
                }
                return ok.put("response", notification);
            }
            case "ad": {
                String html = ads.get(p.get("mediaId"));
                if (html == null) {
                    return error("unknown mediaId");
                }
                return ok.put("html", html);
            }
            case "contact":
                contacts.add(p);
                return ok;
            case "active-user":
                activeUsers.add(p.getOrDefault("deviceUUID", ""));
                return ok;
            default:
                return error("unknown api: " + endpoint);
        }
    }

    static JSONObject error(String message) {
        try {
            return new JSONObject().put("result", false).put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
