/*
 * Sends requests to the AIBeacon server on a background thread and delivers the parsed reply on
 * the main thread. Each package-level method picks an endpoint path and hands its parameters to
 * post. post copies them and adds the app, group, key and stored device UUID taken from
 * AIBeaconManager. send then form-encodes that map, POSTs it and returns the body text, and
 * toObject turns the JSON into nested HashMaps. An IOException or JSONException is only logged,
 * and the callback receives null, so callers must handle a null result.
 */
package jp.co.bradavio.AIBeaconSDK;

import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * AIBeaconサーバーのAPI
 * <p>appId・groupId・apiKey・デバイスUUIDを付けてフォーム形式でPOSTし、応答のJSONをHashMapにして
 * UIスレッドでコールバックします（通信・解析に失敗した時は null）。</p>
 */
class AIBeaconAPI {

    private static final String TAG = AIBeaconAPI.class.getSimpleName();

    // 開発サーバー（APIキー・デバイスUUIDを送るのでHTTPS）
    private static final String API_URL = "https://api-dev.aibeacon.example:8765/v1/";

    static void activeUserMonitoringApi(final AICallbackReturnBoolean callback) {
        post("active-user", null, new AICallbackReturnObject() {
            @Override
            public void callback(Object object) {
                // A null reply from a failed request becomes an empty map here, so a failure
                // reaches the callback as false.
                HashMap data = AIUtils.objectToHashMap(object, new HashMap());
                callback.callback(AIUtils.objectToBoolean(data.get("result"), false));
            }
        });
    }

    static void sendContactInfoApi(HashMap<String, Object> params, AICallbackReturnObject callback) {
        post("contact", params, callback);
    }

    static void getUuidApi(HashMap<String, Object> params, AICallbackReturnObject callback) {
        post("uuid", params, callback);
    }

    static void getNotificationDetailApi(HashMap<String, Object> params, AICallbackReturnObject callback) {
        post("notification/detail", params, callback);
    }

    static void registerDeviceApi(HashMap<String, Object> params, AICallbackReturnObject callback) {
        post("device/register", params, callback);
    }

    static void requestApiGetAd(HashMap<String, Object> params, AICallbackReturnObject callback) {
        // When params is non-null, mediaId is put into the caller's own map before post copies it;
        // with null, a fresh map is used.
        HashMap<String, Object> request = (params != null) ? params : new HashMap<String, Object>();
        request.put("mediaId", AIBeaconManager.sharedInstance().getAdMediaId());
        post("ad", request, callback);
    }

    private static void post(final String endpoint, HashMap<String, Object> params, final AICallbackReturnObject callback) {
        AIBeaconManager manager = AIBeaconManager.sharedInstance();
        // Works on a copy so the fixed keys below can be added. They are put after params, so they
        // replace any keys of the same name that the caller passed.
        final HashMap<String, Object> request = new HashMap<>();
        if (params != null) {
            request.putAll(params);
        }
        request.put("appId", manager.getAppId());
        request.put("groupId", manager.getGroupId());
        request.put("apiKey", manager.getApiKey());
        // If no device UUID has been stored in default shared preferences, the default empty
        // string is sent.
        request.put("deviceUUID", PreferenceManager.getDefaultSharedPreferences(manager.getContext())
                .getString("AIBeaconDeviceUUID", ""));

        new Thread(new Runnable() {
            @Override
            public void run() {
                Object result = null;
                try {
                    // A reply that is not a JSON object makes the JSONObject constructor throw,
                    // which also ends as a null result.
                    result = toObject(new JSONObject(send(endpoint, request)));
                } catch (IOException | JSONException e) {
                    AIDefines.logW(TAG + "#" + endpoint + ": " + e);
                }
                final Object answer = result;
                // Posting to the main looper lets callbacks touch views; with a null callback the
                // reply is simply dropped.
                if (callback != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callback.callback(answer);
                        }
                    });
                }
            }
        }, TAG).start();
    }

    private static String send(String endpoint, Map<String, Object> params) throws IOException {
        StringBuilder body = new StringBuilder();
        // Joins pairs as key=value separated by '&'. Values go through String.valueOf, so a null
        // value is sent as the text "null", and the pair order follows HashMap iteration.
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
        }
        AIDefines.logD(TAG + "#send: " + endpoint);

        HttpURLConnection connection = (HttpURLConnection) new URL(API_URL + endpoint).openConnection();
        try {
            // Connect and read each give up after 10 seconds, surfacing as an IOException that
            // post turns into a null result.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            out.close();
            // Any status other than 200 counts as failure, so the body of an error reply is never
            // parsed.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * JSONをHashMap・値に変換します（JSONのnullはnull）。
     */
    private static Object toObject(Object json) throws JSONException {
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            HashMap<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Recurses only into JSONObject values; JSONArray values are stored unchanged.
                map.put(key, toObject(object.get(key)));
            }
            return map;
        }
        // JSONObject.NULL becomes Java null so callers can test values with == null.
        return (json == JSONObject.NULL) ? null : json;
    }

}
