/*
 * Groups the app's static helpers: Wi-Fi scanning and device identifiers, AES string encryption,
 * form-encoded HTTP POST calls to the app's API, JSON-to-map conversion, value conversion, URL
 * encoding, screen and click helpers, and locale lookup. The two request methods read an argument
 * map, flatten nested parameters into form fields, and post them on an AsyncTask. They time each
 * stage into analytics events and hand a response map to the caller's callback on the main thread.
 * Static fields hold state shared across calls: the application context, the last user agent, the
 * last accepted click time, a connectivity service and the last decor view.
 */
package jp.dc7.dokodemocatcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.util.ArrayMap;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    public static final String PLAT_FORM = "android";
    private static final String TAG = "Utils";
    public static String token;
    /**
     * Resolved once when the class is loaded, from the application singleton, so it outlives any
     * activity; DPtoPX and both request methods use it instead of a caller's context.
     */
    private static Context context = ApplicationController.getInstance().getApplicationContext();
    /**
     * Refreshed from a new WebView on each request before the task starts, then read on the
     * background thread as the User-Agent header.
     */
    private static String userAgent = "";
    /**
     * Private, and set to true by apiRequest whenever the caller supplies its own base URL;
     * nothing in the class sets it back to false.
     */
    private static boolean mnt_api_flg = false;


    /**
     * WIFIスキャン結果取得
     * @param context
     * @return List
     */
    public static List<ScanResult> scanWifi(Context context) {
        // Returns null, not an empty list, when Wi-Fi is not enabled, so callers must check.
        // startScan only requests a scan; getScanResults returns whatever the system holds from
        // its latest completed scan, which may predate this call.
        List<ScanResult> scanResults = null;
        final WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if(wm.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
            wm.startScan();
            scanResults = wm.getScanResults();
        }
        return scanResults;
    }

    /**
     * Object型をArrayMapにキャスト
     * @param obj
     * @return ArrayMap
     */
    public static ArrayMap<String, Object> obj2ArrayMap(Object obj) {
        // Any value that is not an ArrayMap, null included, yields a fresh empty map; the cast is
        // unchecked, so an ArrayMap with non-String keys passes through untouched.
        ArrayMap<String, Object> castedObj = new ArrayMap<>();
        if(obj instanceof ArrayMap) {
            castedObj = (ArrayMap<String, Object>) obj;
        }
        return castedObj;
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getMacAddress(Context context) {
        // The address is cached in default shared preferences under "wifiMacAddress"; once stored,
        // later calls return it without touching Wi-Fi, and an empty result is never stored, so a
        // failed lookup is retried on the next call.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String ret = sp.getString("wifiMacAddress", "");
        String bit = "";

        if(ret.equals("")) {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            boolean isEnabled = wm.isWifiEnabled();

            if (isEnabled) {
                try {
                    // 先頭のネットワークインターフェースのみ参照する
                    Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                    if (interfaces.hasMoreElements()) {
                        NetworkInterface nif = interfaces.nextElement();
                        byte[] macArray = nif.getHardwareAddress();
                        if (macArray != null) {
                            for (byte macA : macArray) {
                                // Each byte becomes two uppercase hex digits joined by colons;
                                // formatting a Byte keeps negative values in range, so bytes 0x0A,
                                // 0x1B, 0xFF give "0A:1B:FF".
                                ret += (ret.equals("")) ? "" : ":";
                                ret += String.format("%02X", macA);
                                bit += Integer.toBinaryString(macA);
                            }
                            nif.getDisplayName();
                        }
                    }
                    if (!ret.equals("")) {
                        // Reached only when Wi-Fi was enabled; a SocketException skips this write
                        // and the method returns the empty string.
                        sp.edit().putString("wifiMacAddress", ret).commit();
                    }
                } catch (SocketException e) {
                }
            }
        }
        return ret;
    }

    /**
     * AES128暗号
     * @param string 暗号化対象文字列
     * @param key キー
     * @return 暗号化後文字列
     */
    public static String encryptString(String string, String key) {
        // Encrypts with AES in ECB mode with PKCS5 padding and returns the ciphertext as Base64,
        // or "" when a caught crypto or encoding exception occurs. Padding always adds 1 to 16
        // bytes, so a 5-byte text gives one 16-byte block (24 Base64 chars) and a 16-byte text
        // gives 32 bytes (44 chars); Base64.DEFAULT also appends line breaks.
        String base64EncodeEncryptedData = "";
        int AES128 = 16;

        try {
            // The key's UTF-8 bytes fill the start of a 16-byte array and any remainder stays
            // zero; a key longer than 16 bytes makes arraycopy throw an
            // ArrayIndexOutOfBoundsException, which is not caught.
            byte[] aesKey = new byte[AES128];
            Arrays.fill(aesKey, (byte) 0x00);
            byte[] textBytes = key.getBytes("UTF-8");

            int length = textBytes.length;
            System.arraycopy(textBytes, 0, aesKey, 0, length);
            SecretKeySpec secretKey = new SecretKeySpec(aesKey, "AES");

            byte[] textBytesEnc = string.getBytes("UTF-8");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");

            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            byte[] textBytesEncypt = cipher.doFinal(textBytesEnc);
            base64EncodeEncryptedData = Base64.encodeToString(textBytesEncypt, Base64.DEFAULT);


        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }
        return base64EncodeEncryptedData;
    }

    /**
     * AES128複合
     * @param string 暗号化された文字列
     * @param key キー
     * @return 複合した文字列
     */
    public static String decryptString(String string, String key) {
        // Reverses encryptString: the key must be the same text so the same 16-byte array is
        // built, and the input must be Base64 of whole AES blocks. A wrong key or truncated input
        // typically ends in BadPaddingException or IllegalBlockSizeException, which are caught and
        // yield ""; malformed Base64 makes Base64.decode throw IllegalArgumentException, which is
        // not caught.
        String decryptedData = "";

        int AES128 = 16;

        try {
            byte[] aesKey = new byte[AES128];
            Arrays.fill(aesKey, (byte) 0x00);
            byte[] textBytes = key.getBytes("UTF-8");

            int length = textBytes.length;
            System.arraycopy(textBytes, 0, aesKey, 0, length);
            SecretKeySpec secretKey = new SecretKeySpec(aesKey, "AES");
            byte[] textBytesRready = Base64.decode(string.getBytes("UTF-8"), Base64.DEFAULT);

            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            byte[] textBytesDecrypt = cipher.doFinal(textBytesRready);
            decryptedData = new String(textBytesDecrypt, "UTF-8");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }
        return decryptedData;
    }

    /**
     * Epoch milliseconds of the last click isClickEvent accepted; it starts at 0, so the first
     * call passes.
     */
    private static long mOldClickTime;
    /**
     * Minimum gap, in milliseconds, between two accepted clicks.
     */
    private final static long CLICK_DELAY = 10000;

    /**
     * 運用 Api リクエスト処理
     * @param args
     */
    public static void apiRequest(Object args) {
        // Expects args to be an ArrayMap with "url", "endpoint", "params" and "callback" entries;
        // a missing "url" entry throws NullPointerException at the equals check, and args of
        // another type throws ClassCastException.
        ArrayMap<String, Object> argsArrayMap = (ArrayMap<String, Object>) args;
        String url;
        // An empty "url" picks one of two built-in base URLs by Const.d_r_change, with 1 selecting
        // the HTTPS one; any other String is used as the base, and a non-String value leaves the
        // base empty. The endpoint is appended with no separator added.
        if (argsArrayMap.get("url").equals("")) {
            url = (Const.d_r_change == 1) ? "https://service.example/api/" : "http://testing.example/api/";
        } else {
            url = (argsArrayMap.get("url") instanceof String) ? (String) argsArrayMap.get("url") : "";
            mnt_api_flg = true;
        }
        String endPoint = (argsArrayMap.get("endpoint") instanceof String) ? (String) argsArrayMap.get("endpoint") : "";
        ArrayMap<String, Object> params = (argsArrayMap.get("params") instanceof ArrayMap) ?
                (ArrayMap<String, Object>) argsArrayMap.get("params") : new ArrayMap<String, Object>();

        final String targetUrl = url + endPoint;
        // A missing or null callback is allowed and the result is then dropped in onPostExecute; a
        // value of another type throws ClassCastException here.
        final TransactionAction tcallback = (TransactionAction) argsArrayMap.get("callback");

        // Creating a WebView ties this call to the main thread, which is also where the AsyncTask
        // is meant to be started.
        userAgent = new WebView(context).getSettings().getUserAgentString();
        AsyncTask<Object, Integer, ArrayMap<String, Object>> task = new AsyncTask<Object, Integer, ArrayMap<String, Object>>() {
            @Override
            protected ArrayMap<String, Object> doInBackground(Object... params) {
                // Arguments arrive positionally from task.execute: the full URL, the endpoint for
                // logging and analytics, and the parameter map.
                String url = params[0].toString();
                String endPoint = params[1].toString();
                ArrayMap<String, Object> realParams = Utils.obj2ArrayMap(params[2]);

                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(url);
                HttpParams httpParams = httpClient.getParams();

                httpParams.setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
                // Both the connect and the read timeout are 10 seconds; a timeout surfaces as an
                // IOException in the catches below.
                HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
                HttpConnectionParams.setSoTimeout(httpParams, 10000);
                ArrayList<NameValuePair> requestParams = new ArrayList<>();

                //GAイベントsend リクエスト情報セット
                long reqTime = System.currentTimeMillis();
                long resTime = 0;
                // A "Request" event with value 0 marks the start; each later event carries the
                // milliseconds elapsed since reqTime.
                ApplicationController.sendGAEvent(context, "User API", "Request", endPoint, 0L);
                // Flattens nested maps into form fields; entries whose value is null are left out
                // of the body.
                paramToRequestParams(realParams, requestParams);
                HttpResponse response;
                try {
                    httpPost.setEntity(new UrlEncodedFormEntity(requestParams, "utf-8"));
                    response  = httpClient.execute(httpPost);
                } catch (IOException e) {
                    e.printStackTrace();
                    // Shut down here because this catch returns before the next try, whose finally
                    // would otherwise release the connection.
                    httpClient.getConnectionManager().shutdown();
                    ArrayMap<String, Object> responseParams = new ArrayMap<>();
                    responseParams.put("result", 0);
                    responseParams.put("error", e.getMessage());
                    resTime = System.currentTimeMillis() - reqTime;
                    Log.d("エラー:API" + endPoint, "リクエスト開始からエラーまでのミリ秒" + resTime);
                    ApplicationController.sendGAEvent(context, "User API", "Error", endPoint, resTime);
                    // Failure shape: the response holds result 0 and the exception message under
                    // "error", with no "json" or "parseJson" entries.
                    return returnApiResponseParams(endPoint, responseParams);
                }
                String json = "";
                try {
                    //GAイベントsend レスポンス情報セット
                    resTime = System.currentTimeMillis() - reqTime;
                    Log.d("応答:API" + endPoint, "リクエスト開始から応答までのミリ秒" + resTime);
                    ApplicationController.sendGAEvent(context, "User API", "Response", endPoint, resTime);
                    json = EntityUtils.toString(response.getEntity());
                } catch (IOException e) {
                    e.printStackTrace();
                    ArrayMap<String, Object> responseParams = new ArrayMap<>();
                    responseParams.put("result", 0);
                    responseParams.put("error", e.getMessage());
                    //GAイベントsend エラー情報セット
                    resTime = System.currentTimeMillis() - reqTime;
                    Log.d("エラー:API" + endPoint, "リクエスト開始からエラーまでのミリ秒" + resTime);
                    ApplicationController.sendGAEvent(context, "User API", "Error", endPoint, resTime);
                    return returnApiResponseParams(endPoint, responseParams);
                } finally {
                    // Runs on both the success and the read-failure path, so the body must already
                    // be read into json by this point.
                    httpClient.getConnectionManager().shutdown();
                }

                Object mmap = new ArrayMap<String, Object>();

                try {
                    JSONObject jsonObject = null;
                    // A body that is not a JSON object, such as an array or plain text, throws
                    // here and falls to the outer catch.
                    jsonObject = new JSONObject(json);
                    if(jsonObject instanceof JSONObject) {
                        mmap = new ArrayMap<String, Object>();
                        try {
                            // Nested objects become maps and arrays become Object arrays, with
                            // JSON nulls turned into Java null.
                            mmap = jsonToMap(jsonObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ArrayMap<String, Object> responseParams = new ArrayMap<>();
                            responseParams.put("result", 0);
                            responseParams.put("error", e.getMessage());
                            //GAイベントsend エラー情報セット
                            resTime = System.currentTimeMillis() - reqTime;
                            Log.d("エラー:API" + endPoint, "リクエスト開始からエラーまでのミリ秒" + resTime);
                            ApplicationController.sendGAEvent(context, "User API", "Error", endPoint, resTime);
                            return returnApiResponseParams(endPoint, responseParams);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    //GAイベントsend バリデーションNG情報セット
                    resTime = System.currentTimeMillis() - reqTime;
                    Log.d("エラー:API" + endPoint, "リクエスト開始からエラーまでのミリ秒" + resTime);
                    ApplicationController.sendGAEvent(context, "User API", "Error", endPoint, resTime);
                    // An unparseable body still counts as success: an "Error" event is sent, then
                    // "Completed " as well, and parseJson holds the raw body string instead of a
                    // map, so callers must check its type.
                    mmap = json;
                }
                // Success shape: result 1, the raw body under "json", and the parsed map or raw
                // string under "parseJson"; the HTTP status code is not read, so a non-200 reply
                // with a body also lands here.
                ArrayMap<String, Object> responseParams = new ArrayMap<>();
                responseParams.put("result", 1);
                responseParams.put("json", json);
                responseParams.put("parseJson", mmap);

                //GAイベントsend リクエスト開始から完了までのミリ秒
                resTime = System.currentTimeMillis() - reqTime;
                Log.d("正常完了:API" + endPoint, "リクエスト開始から完了までのミリ秒" + resTime);
                ApplicationController.sendGAEvent(context, "User API", "Completed ", endPoint, resTime);
                return returnApiResponseParams(endPoint, responseParams);
            }

            @Override
            protected void onPostExecute(ArrayMap<String, Object> params) {
                // Runs on the main thread; only the inner response map is passed on, not the
                // endpoint wrapper, and a null callback fails the instanceof test and is skipped.
                if (tcallback instanceof TransactionAction) {
                    Object response = params.get("response");
                    tcallback.perform(response);
                }
            }
        };
        // The order here must match the indexes read in doInBackground.
        task.execute(targetUrl, endPoint, params);
    }

    private static void paramToRequestParams(ArrayMap<String, Object> params, ArrayList requestParams) {
        paramToRequestParams(params, requestParams, "");
    }

    /**
     * Keys under a nested ArrayMap get bracket notation, one level per nesting: {"user": {"id": 5,
     * "tags": {"a": "x"}}} yields user[id]=5 and user[tags][a]=x. Other values, including other
     * Map types and arrays, are sent through toString, and null values are dropped.
     */
    private static void paramToRequestParams(ArrayMap<String, Object> params, ArrayList requestParams, String root) {
        if(requestParams instanceof ArrayList) {
            for(Map.Entry<String, Object> it : params.entrySet()){
                String realKey = it.getKey();
                if(!root.isEmpty()) {
                    realKey = root + "[" + realKey + "]";
                }
                Object obj = it.getValue();
                if(obj instanceof ArrayMap) {
                    paramToRequestParams((ArrayMap<String, Object>) obj, requestParams, realKey);
                } else {
                    if (obj != null) {
                        requestParams.add(new BasicNameValuePair(realKey, obj.toString()));
                    }
                }
            }
        }
    }

    /**
     * Wraps a response under "response" beside its endpoint; onPostExecute unwraps only the
     * "response" entry.
     */
    private static ArrayMap<String, Object> returnApiResponseParams(String endPoint, ArrayMap<String, Object> responseParams) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("endpoint", endPoint);
        params.put("response", responseParams);
        return params;
    }

    /**
     * Returns an empty ArrayMap for the JSONObject.NULL sentinel and otherwise delegates to toMap;
     * a Java null argument passes the check and makes toMap throw NullPointerException.
     */
    public static Map jsonToMap(JSONObject json) throws JSONException{
        Map<String, Object> retMap = new ArrayMap<>();
        if (json != JSONObject.NULL){
            retMap = toMap(json);
        }
        return retMap;
    }

    /**
     * Copies each key recursively into an ArrayMap, so {"a":[1,{"b":null}]} becomes a map whose
     * "a" is an Object array holding 1 and a map with "b" mapped to null. Scalars keep the types
     * org.json parsed them as.
     */
    public static Map toMap(JSONObject object) throws JSONException{
        Map<String, Object> map = new ArrayMap<>();
        Iterator<String> keysItr = object.keys();

        while(keysItr.hasNext()){
            String key = keysItr.next();
            Object value = object.get(key);

            if (value == JSONObject.NULL){
                value = null;
            }
            if (value instanceof JSONArray){
                value = toList((JSONArray)value);
            } else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }

    /**
     * Builds an Object array of the same length, converting nested arrays and objects the same way
     * toMap does; JSON null elements become null slots.
     */
    public static Object[] toList(JSONArray array) throws JSONException{
        Object[] list = new Object[array.length()];

        for(int i = 0; i < array.length(); i++){
            Object value = array.get(i);
            if (value == JSONObject.NULL) {
                value = null;
            }
            if(value instanceof JSONArray) {
                value = toList((JSONArray)value);
            }
            else if(value instanceof JSONObject) {
                value = toMap((JSONObject)value);
            }
            list[i] = value;
        }
        return list;
    }

    /**
     * メンテナンス用 Api リクエスト処理
     * @param args
     */
    public static void apiRequest_Mnt(Object args) {
        // Same argument contract, request flow, analytics events and response shape as apiRequest;
        // it differs only in expecting a TransactionAction_Mnt callback and in leaving mnt_api_flg
        // untouched when a custom URL is given.
        ArrayMap<String, Object> argsArrayMap = (ArrayMap<String, Object>) args;
        // Same base-URL choice as apiRequest: empty selects a built-in base by Const.d_r_change, a
        // String is used as given, anything else leaves the base empty.
        String url = (argsArrayMap.get("url").equals("")) ?
                ((Const.d_r_change == 1) ? "https://service.example/api/" : "http://testing.example/api/") :
                ((argsArrayMap.get("url") instanceof String) ? (String) argsArrayMap.get("url") : "");
        String endPoint = (argsArrayMap.get("endpoint") instanceof String) ? (String) argsArrayMap.get("endpoint") : "";
        ArrayMap<String, Object> params = (argsArrayMap.get("params") instanceof ArrayMap) ?
                (ArrayMap<String, Object>) argsArrayMap.get("params") : new ArrayMap<String, Object>();

        final String targetUrl = url + endPoint;

        userAgent = new WebView(context).getSettings().getUserAgentString();

        // A non-null callback that is not a TransactionAction_Mnt throws ClassCastException here;
        // null is allowed and skipped in onPostExecute.
        final TransactionAction_Mnt tcallback = (TransactionAction_Mnt) argsArrayMap.get("callback");

        AsyncTask<Object, Integer, ArrayMap<String, Object>> task = new AsyncTask<Object, Integer, ArrayMap<String, Object>>() {
            @Override
            protected ArrayMap<String, Object> doInBackground(Object... params) {
                String url = params[0].toString();
                String endPoint = params[1].toString();
                ArrayMap<String, Object> realParams = Utils.obj2ArrayMap(params[2]);

                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(url);
                HttpParams httpParams = httpClient.getParams();

                httpParams.setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
                HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
                HttpConnectionParams.setSoTimeout(httpParams, 10000);
                ArrayList<NameValuePair> requestParams = new ArrayList<>();

                //GAイベントsend リクエスト情報セット
                long reqTime = System.currentTimeMillis();
                long resTime = 0;
                ApplicationController.sendGAEvent(context, "User API", "Request", endPoint, 0L);

                // Same flattening as apiRequest, so null-valued entries are omitted from the form
                // body.
                paramToRequestParams(realParams, requestParams);
                HttpResponse response;
                try {
                    httpPost.setEntity(new UrlEncodedFormEntity(requestParams, "utf-8"));
                    response  = httpClient.execute(httpPost);
                } catch (IOException e) {
                    e.printStackTrace();
                    // Released here since this path returns before the try whose finally does the
                    // shutdown.
                    httpClient.getConnectionManager().shutdown();
                    ArrayMap<String, Object> responseParams = new ArrayMap<>();
                    responseParams.put("result", 0);
                    responseParams.put("error", e.getMessage());
                    //GAイベントsend エラー情報セット
                    resTime = System.currentTimeMillis() - reqTime;
                    Log.d("エラー:API" + endPoint, "リクエスト開始からエラーまでのミリ秒" + resTime);
                    ApplicationController.sendGAEvent(context, "User API", "Error", endPoint, resTime);
                    return returnApiResponseParams(endPoint, responseParams);
                }
                String json = "";
                try {
                    //GAイベントsend レスポンス情報セット
                    resTime = System.currentTimeMillis() - reqTime;
                    Log.d("応答:API" + endPoint, "リクエスト開始から応答までのミリ秒" + resTime);
                    ApplicationController.sendGAEvent(context, "User API", "Response", endPoint, resTime);
                    json = EntityUtils.toString(response.getEntity());
                } catch (IOException e) {
                    e.printStackTrace();
                    ArrayMap<String, Object> responseParams = new ArrayMap<>();
                    responseParams.put("result", 0);
                    responseParams.put("error", e.getMessage());
                    //GAイベントsend エラー情報セット
                    resTime = System.currentTimeMillis() - reqTime;
                    Log.d("エラー:API" + endPoint, "リクエスト開始からエラーまでのミリ秒" + resTime);
                    ApplicationController.sendGAEvent(context, "User API", "Error", endPoint, resTime);
                    return returnApiResponseParams(endPoint, responseParams);
                } finally {
                    httpClient.getConnectionManager().shutdown();
                }

                Object mmap = new ArrayMap<String, Object>();

                try {
                    JSONObject jsonObject = null;
                    jsonObject = new JSONObject(json);
                    if(jsonObject instanceof JSONObject) {
                        mmap = new ArrayMap<String, Object>();
                        try {
                            mmap = jsonToMap(jsonObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ArrayMap<String, Object> responseParams = new ArrayMap<>();
                            responseParams.put("result", 0);
                            responseParams.put("error", e.getMessage());
                            //GAイベントsend エラー情報セット
                            resTime = System.currentTimeMillis() - reqTime;
                            Log.d("エラー:API" + endPoint, "リクエスト開始からエラーまでのミリ秒" + resTime);
                            ApplicationController.sendGAEvent(context, "User API", "Error", endPoint, resTime);
                            return returnApiResponseParams(endPoint, responseParams);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    //GAイベントsend バリデーションNG情報セット
                    resTime = System.currentTimeMillis() - reqTime;
                    Log.d("エラー:API" + endPoint, "リクエスト開始からエラーまでのミリ秒" + resTime);
                    ApplicationController.sendGAEvent(context, "User API", "Error", endPoint, resTime);
                    // As in apiRequest, a non-object body still reports result 1 with the raw text
                    // in parseJson.
                    mmap = json;
                }
                ArrayMap<String, Object> responseParams = new ArrayMap<>();
                responseParams.put("result", 1);
                responseParams.put("json", json);
                responseParams.put("parseJson", mmap);
                //GAイベントsend リクエスト開始から完了までのミリ秒
                resTime = System.currentTimeMillis() - reqTime;
                Log.d("正常完了:API" + endPoint, "リクエスト開始から完了までのミリ秒" + resTime);
                ApplicationController.sendGAEvent(context, "User API", "Completed ", endPoint, resTime);

                return returnApiResponseParams(endPoint, responseParams);
            }

            @Override
            protected void onPostExecute(ArrayMap<String, Object> params) {
                // Delivers only the inner response map, on the main thread.
                if (tcallback instanceof TransactionAction_Mnt) {
                    Object response = params.get("response");
                    tcallback.perform(response);
                }
            }
        };
        task.execute(targetUrl, endPoint, params);
    }

    /**
     * Parses the value's string form, so Integer 7 or "7" give 7, while a Double 7.0 prints "7.0"
     * and throws NumberFormatException; null throws NullPointerException.
     */
    public static int ObjectToCastInt(Object obj){
        return Integer.parseInt(obj.toString());
    }

    /**
     * A null argument throws NullPointerException; any other value goes through its own toString.
     */
    public static String ObjectToCastString(Object obj){
        return obj.toString();
    }

    /**
     * True only when the string form equals "true" ignoring case; "1", Integer 1 or "yes" all give
     * false.
     */
    public static boolean ObjectToCastBool(Object obj){
        return Boolean.valueOf(obj.toString()).booleanValue();
    }

    
    /**
     * URLEncoder turns spaces into "+" and leaves "*" and "-" literal; those two are then
     * percent-encoded in lowercase hex, so "a-b*c d" becomes "a%2db%2ac+d". An unknown encoding
     * name is rethrown as an unchecked RuntimeException.
     */
    public static String urlEncode(String str, String enc) {
        try {
            return URLEncoder.encode(str, enc)
                    .replace("*", "%2a")
                    .replace("-", "%2d");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Turns "+" into a space and percent escapes into bytes decoded with enc; an unknown encoding
     * name is rethrown unchecked.
     */
    public static String urlDecode(String str, String enc) {
        try {
            return URLDecoder.decode(str, enc);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.toString());
        }
    }

    public static String getVersionName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String versionName = "";

        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Stays "" when the app's own package lookup fails.
        return versionName;
    }

    /*
 * 通信状態をチェックしスキャン開始するWifiが切断されている状態かを判断する。
 *
 */
    private static ConnectivityManager cm;
    /**
     * Must be called on a thread with a Looper, since new Handler binds to it and the checks run
     * there. Each run toasts the scan message when no network is active, and the loop continues
     * until Const.runnable is removed from Const.handler_wifi. Calling again replaces both Const
     * fields, so only the newest runnable can then be removed by reference.
     */
    public static void getWifiStatus(final Context context) {
        Const.handler_wifi = new Handler();
        Const.handler_wifi.postDelayed( Const.runnable = new Runnable() {
            @Override
            public void run() {
                Log.d("通信状態チェック処理実行","通信状態チェック処理実行");
                // Rescheduled at the start of each run, so checks are five seconds apart from run
                // start to run start.
                Const.handler_wifi.postDelayed(this, 5000);
                cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo netInfo = cm.getActiveNetworkInfo();
                // getActiveNetworkInfo is null only when no network of any kind is active, so
                // mobile data alone also suppresses the toast.
                if(netInfo == null){
                    Toast.makeText(context, ApplicationController.getInstance().getResources().getString(R.string.scan_msg), Toast.LENGTH_LONG).show();
                }
            }
            //2秒後にhandlerを実行する
        },2000);

    }


    /**
     * ログインボーナスボタンの現定時のアクション
     */
    private static View decor ;
    public static void doRoginBonusClick() {
    }

    /**
     * Shows an alert whose message is Const.api_login_point followed by the login bonus text, read
     * when the dialog is created, with one OK button that calls doRoginBonusClick.
     */
    public static class MyDialogFragmentGetRogin extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.login_bonus_title_msg);
            StringBuffer buf = new StringBuffer();
            buf.append(Const.api_login_point);

            buf.append(getResources().getString(R.string.login_bonus_msg));
            String msg = buf.toString();
            builder.setMessage(msg);
            builder.setPositiveButton(R.string.ok_msg , new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {

                    Utils.doRoginBonusClick();

                }
            });
            return builder.create();
        }
    }

    /**
     * Multiplies by display density and truncates toward zero, so 10 dp at density 2.0 gives 20 px
     * while 3 dp at 1.5 gives 4 px (4.5 truncated).
     */
    public static int DPtoPX(float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale);
    }

    /**
     * From KitKat on, hides the status and navigation bars in sticky immersive mode, where a swipe
     * shows them briefly; earlier versions only hide the status bar through the window flag. The
     * decor view is kept in a static field.
     */
    public static void setFullScrean(Activity activity) {

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            decor = activity.getWindow().getDecorView();
            decor.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                            | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
            );
        } else if( Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /* クリックの頻度の情報 */
    public static boolean isClickEvent() {
        // Returns true at most once per 10-second window, and only an accepted call moves the
        // window: calls at 1000, 5000 and 11000 ms return true, false, true, since 11000 - 1000 is
        // not below 10000.
        boolean ret = true;
        long currentTime = System.currentTimeMillis();
        if (currentTime - mOldClickTime < CLICK_DELAY) {
            ret = false;
        } else {
            mOldClickTime = currentTime;
        }
        return ret;
    }

    /* 言語、国の取得 */
    public static  String getCountry(){
        // Returns the configuration locale's country code, which is empty when the locale has
        // none.
        return  ApplicationController.getInstance().getResources().getConfiguration().locale.getCountry();
    }
    public static  String getLanguage(){
        // The language code is tested with find against the Const.DEFAULT_COUNTRY_LANGUAGE
        // pattern, so a match anywhere in the code is enough unless the pattern is anchored;
        // without a match Const.DEFAULT_COUNTRY_LANGUAGE_US is returned instead.
        String language = ApplicationController.getInstance().getResources().getConfiguration().locale.getLanguage();
        //正規表現パターンを生成
        Pattern p = Pattern.compile(Const.DEFAULT_COUNTRY_LANGUAGE);
        //Matcherのfindメソッドで文字列をチェック
        Matcher m = p.matcher(language);
        if(!m.find()){
            language = Const.DEFAULT_COUNTRY_LANGUAGE_US;
        }
        return  language;
    }
}
