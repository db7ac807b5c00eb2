/*
 * Stand-in for the game's API server (http://testing.example/api/<endpoint>, the development host in Utils).
 * The real server can't be had. It reads the app's form-encoded POST and answers
 * {"result":true,"data":{...}} or {"result":false,"error_code":N,"error_message":"..."}, computed from GameState.
 * On the same port it also stands for the prize photo host (http://prize-images-dev.example/assets/capture/<play_id/10000>/
 * <play_id>_2.jpg): the capture of each won prize, a JPEG drawn here.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import jp.dc7.dokodemocatcher.Const;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {

    private static final List<String> NO_TOKEN = Arrays.asList("user/login", "user/regist", "user/reissue-password");
    private static final Pattern CAPTURE = Pattern.compile("/assets/capture/(\\d+)/(\\d+)_2\\.jpg");
    private static final String[] ADDRESS_KEYS = {"family_name", "first_name", "zip_code", "pref_id", "county_id",
            "city", "town", "address", "tel1", "tel2", "tel3"};

    private final GameState state;
    private HttpServer server;
    /* the last request of each endpoint, for tests */
    public final Map<String, Map<String, String>> lastRequest = new HashMap<>();

    public ApiServer(GameState state) {
        this.state = state;
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.createContext("/assets/capture/", this::capture);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (!path.startsWith("/api/")) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        String endpoint = path.substring("/api/".length());
        Map<String, String> params = parseForm(readAll(ex.getRequestBody()));
        byte[] body;
        synchronized (state) {
            lastRequest.put(endpoint, params);
            try {
                body = answer(endpoint, params).toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException | RuntimeException e) {
                body = error(Const.error_code_param, "パラメータが不正です").toString().getBytes(StandardCharsets.UTF_8);
            }
        }
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private void capture(HttpExchange ex) throws IOException {
        Matcher m = CAPTURE.matcher(ex.getRequestURI().getPath());
        JSONObject prize = null;
        synchronized (state) {
            if (m.matches() && Integer.parseInt(m.group(1)) == Integer.parseInt(m.group(2)) / 10000) {
                prize = GameState.find(state.prizes, "play_id", m.group(2));
            }
        }
        if (prize == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        // The capture is a 320x240 image with the text "PLAY <play_id>" drawn on it, not a photo
        // of the won prize like the ones the real photo host serves.
        byte[] jpeg = CameraServer.draw("PLAY " + m.group(2));
        ex.getResponseHeaders().set("Content-Type", "image/jpeg");
        ex.sendResponseHeaders(200, jpeg.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(jpeg);
        }
    }

    JSONObject answer(String endpoint, Map<String, String> p) throws JSONException {
        if (state.maintenance) {
            return error(Const.error_code_mnt, "ただいまメンテナンス中です");
        }
        JSONObject user = null;
        if (endpoint.startsWith("user/") && !NO_TOKEN.contains(endpoint)) {
            Integer memberId = state.tokens.get(p.get("token"));
            if (memberId == null) {
                return error(Const.error_code_token, "ログインの有効期限が切れました");
            }
            user = state.user(memberId);
        }
        JSONObject data = new JSONObject();
        switch (endpoint) {
            case "system/mnt":
                break;
            case "user/login": {
                JSONObject u = state.userByMail(p.get("mail"));
                String pass = p.get("pass");
                if (u == null || pass == null || pass.isEmpty()
                        || !(pass.equals(u.getString("pass")) || pass.equals(u.optString("temp_pass")))) {
                    return error(Const.error_code_validation, "メールアドレスまたはパスワードが違います");
                }
                String today = java.time.LocalDate.now().toString();
                if (!today.equals(u.optString("last_login"))) {
                    u.put("last_login", today);
                    u.put("point", u.getInt("point") + u.getInt("login_bonus"));
                    u.put("login_point", u.getInt("login_bonus"));
                }
                data.put("token", state.issueToken(u.getInt("member_id")));
                data.put("login_type", pass.equals(u.getString("pass")) ? "0" : "1");
                break;
            }
            case "user/regist": {
                String mail = p.get("mail"), pass = p.get("pass");
                if (mail == null || !mail.contains("@") || pass == null || pass.isEmpty()) {
                    return error(Const.error_code_validation, "メールアドレスとパスワードを入力してください");
                }
                if (state.userByMail(mail) != null) {
                    return error(Const.error_code_validation, "このメールアドレスは既に登録されています");
                }
                JSONObject address = new JSONObject();
                for (String key : ADDRESS_KEYS) address.put(key, "");
                address.put("pref_id", 1);
                JSONObject u = new JSONObject().put("member_id", state.newId()).put("mail", mail).put("pass", pass)
                        .put("temp_pass", "").put("nickname", "").put("birthday", "").put("sex", 0).put("point", 0)
                        .put("login_bonus", 0).put("last_login", "").put("shipping_address", address);
                state.users.put(u);
                data.put("member_id", u.getInt("member_id"));
                break;
            }
            case "user/reissue-password": {
                JSONObject u = state.userByMail(p.get("mail"));
                if (u == null) {
                    return error(Const.error_code_validation, "登録されていないメールアドレスです");
                }
                u.put("temp_pass", java.util.UUID.randomUUID().toString().substring(0, 8));
                break;
            }
            case "user/change-password": {
                String pass = p.get("pass");
                if (pass == null || pass.length() < 4) {
                    return error(Const.error_code_validation, "パスワードは4文字以上で入力してください");
                }
                user.put("pass", pass).put("temp_pass", "");
                break;
            }
            case "user/valid-token":
                break;
            case "user/get-info":
                return ok(info(user));
            case "user/edit-profile":
                user.put("nickname", p.getOrDefault("nickname", ""));
                if (p.containsKey("sex")) user.put("sex", Integer.parseInt(p.get("sex")));
                break;
            case "user/edit-shipping-address":
                user.put("shipping_address", address(p));
                break;
            case "user/regist-delivery-address": {
                JSONObject prize = state.prize(Integer.parseInt(p.get("shipping_id")));
                if (prize == null || prize.getInt("member_id") != user.getInt("member_id")) {
                    return error(Const.error_code_param, "発送対象の景品が見つかりません");
                }
                if (prize.getInt("user_input_flag") != 0) {
                    return error(Const.error_code_validation, "この景品の発送先は登録済みです");
                }
                prize.put("address", address(p)).put("user_input_flag", 1);
                break;
            }
            case "user/get-acquired-prizes-history": {
                String status = p.getOrDefault("status", "");
                List<JSONObject> mine = new ArrayList<>();
                for (JSONObject prize : list(state.prizes)) {
                    if (prize.getInt("member_id") == user.getInt("member_id")
                            && (status.isEmpty() || status.equals(String.valueOf(prize.getInt("status"))))) {
                        mine.add(prize);
                    }
                }
                mine.sort((a, b) -> Long.compare(b.optLong("judge_time"), a.optLong("judge_time")));
                int offset = Integer.parseInt(p.getOrDefault("offset", "0"));
                int limit = Integer.parseInt(p.getOrDefault("limit", "10"));
                JSONArray page = new JSONArray();
                for (int i = offset; i < Math.min(mine.size(), offset + limit); i++) {
                    JSONObject row = new JSONObject(mine.get(i).toString());
                    row.remove("member_id");
                    row.remove("address");
                    page.put(row);
                }
                data.put("acquired_prizes_history", page);
                break;
            }
            case "user/get-play-history": {
                JSONArray history = new JSONArray();
                List<JSONObject> plays = list(state.playHistory);
                for (int i = plays.size() - 1; i >= 0 && history.length() < 10; i--) {
                    JSONObject play = plays.get(i);
                    if (play.getInt("member_id") != user.getInt("member_id")) continue;
                    JSONObject row = new JSONObject(play.toString());
                    row.remove("member_id");
                    copyProduct(state.booth(play.getInt("booth_id")), row);
                    history.put(row);
                }
                data.put("play_history", history);
                break;
            }
            case "user/start-charge": {
                JSONObject pack = GameState.find(state.packages, "android_product_id", p.get("android_product_id"));
                if (pack == null || pack.getString("android_product_id").isEmpty()) {
                    return error(Const.error_code_billing, "購入できない商品です");
                }
                String code = "C" + state.newId();
                state.charges.put(code, new JSONObject().put("member_id", user.getInt("member_id")).put("package", pack));
                data.put("code", code);
                break;
            }
            case "user/complete-charge": {
                JSONObject charge = state.charges.get(p.get("code"));
                if (charge == null || charge.getInt("member_id") != user.getInt("member_id")) {
                    return error(Const.error_code_billing, "課金情報が見つかりません");
                }
                JSONObject pack = charge.getJSONObject("package");
                if ("1".equals(p.get("result"))) {
                    String receipt = new String(Base64.getMimeDecoder().decode(p.getOrDefault("receipt", "")), StandardCharsets.UTF_8);
                    int cut = receipt.lastIndexOf('#');
                    JSONObject purchase = new JSONObject(cut < 0 ? receipt : receipt.substring(0, cut));
                    if (!pack.getString("android_product_id").equals(purchase.optString("productId"))) {
                        return error(Const.error_code_billing, "レシートが不正です");
                    }
                    user.put("point", user.getInt("point") + pack.getInt("point"));
                }
                state.charges.remove(p.get("code"));
                break;
            }
            case "system/get-purchase-point-list":
                data.put("purchase_point_list", new JSONArray(state.packages.toString()));
                break;
            case "system/find-address": {
                JSONObject found = state.zipCodes.optJSONObject(p.getOrDefault("zip_code", "").replace("-", ""));
                if (found == null) {
                    return error(Const.error_code_validation, "郵便番号に該当する住所がありません");
                }
                return ok(found);
            }
            case "game/get-news": {
                JSONArray page = new JSONArray();
                for (int i = Integer.parseInt(p.getOrDefault("offset", "0")); i < state.news.length(); i++) {
                    page.put(state.news.get(i));
                }
                data.put("news", page);
                break;
            }
            case "game/get_tag_list":
                data.put("tag_list", state.tags);
                break;
            case "game/get-booth-list": {
                JSONArray booths = new JSONArray();
                for (JSONObject booth : list(state.booths)) {
                    if (!p.containsKey("tag_id")
                            || Arrays.asList(booth.getString("tag_ids").split(",")).contains(p.get("tag_id"))) {
                        booths.put(booth);
                    }
                }
                data.put("booth_list", booths);
                break;
            }
            case "game/get-booth-detail": {
                JSONObject booth = state.booth(Integer.parseInt(p.get("booth_id")));
                if (booth == null) {
                    return error(Const.error_code_param, "ブースが見つかりません");
                }
                data = new JSONObject(booth.toString());
                data.put("mnt", booth.getInt("activate") == 1 ? 0 : 1);
                data.put("reservation_number", booth.optInt("reservation_number"));
                data.put("viewing_number", booth.optInt("viewing_number"));
                break;
            }
            default:
                return error(Const.error_code_param, "不明なAPIです: " + endpoint);
        }
        return ok(data);
    }

    private JSONObject info(JSONObject user) throws JSONException {
        int plays = 0, prizes = 0, notShipped = 0;
        for (JSONObject play : list(state.playHistory)) {
            if (play.getInt("member_id") == user.getInt("member_id")) plays++;
        }
        for (JSONObject prize : list(state.prizes)) {
            if (prize.getInt("member_id") != user.getInt("member_id")) continue;
            prizes++;
            if (prize.getInt("status") == 0) notShipped++;
        }
        JSONObject data = new JSONObject();
        for (String key : new String[]{"member_id", "nickname", "mail", "birthday", "sex", "point"}) {
            data.put(key, user.get(key));
        }
        data.put("total_play_count", plays);
        data.put("total_get_prize_number", prizes);
        data.put("not_shipping_prize_number", notShipped);
        data.put("login_point", user.optInt("login_point"));
        user.put("login_point", 0);
        JSONArray addresses = new JSONArray();   // empty for a member with no shipping address
        if (user.has("shipping_address")) addresses.put(user.getJSONObject("shipping_address"));
        data.put("shipping_address_list", addresses);
        return data;
    }

    private static JSONObject address(Map<String, String> p) throws JSONException {
        JSONObject address = new JSONObject();
        for (String key : ADDRESS_KEYS) {
            address.put(key, p.getOrDefault(key, ""));
        }
        address.put("pref_id", Integer.parseInt(p.getOrDefault("pref_id", "0")));
        return address;
    }

    static void copyProduct(JSONObject booth, JSONObject row) throws JSONException {
        for (String key : new String[]{"product_id", "product_name", "product_catchcopy", "product_image_url"}) {
            row.put(key, booth.get(key));
        }
    }

    static List<JSONObject> list(JSONArray array) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) out.add(array.optJSONObject(i));
        return out;
    }

    static JSONObject ok(JSONObject data) throws JSONException {
        return new JSONObject().put("result", true).put("data", data);
    }

    static JSONObject error(int code, String message) {
        try {
            return new JSONObject().put("result", false).put("error_code", code).put("error_message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }
}
