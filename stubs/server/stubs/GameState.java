/*
 * Stand-in for the game server's data (the real server can't be had).
 * Everything lives in memory, loaded from stubs/seed.json; the API and crane stand-ins share it.
 */
package stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class GameState {

    public final JSONArray users, tags, booths, news, playHistory, prizes, packages;
    public final JSONObject zipCodes;
    /* token -> member_id */
    public final Map<String, Integer> tokens = new HashMap<>();
    /* start-charge code -> {member_id, product} */
    public final Map<String, JSONObject> charges = new HashMap<>();
    /* every call answers the maintenance code while this is on */
    public volatile boolean maintenance;
    private int nextId = 10000;

    public GameState() throws IOException, JSONException {
        File seed = new File("stubs/seed.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8));
        users = json.getJSONArray("users");
        tags = json.getJSONArray("tags");
        booths = json.getJSONArray("booths");
        news = json.getJSONArray("news");
        playHistory = json.getJSONArray("play_history");
        prizes = json.getJSONArray("prizes");
        packages = json.getJSONArray("packages");
        zipCodes = json.getJSONObject("zip_codes");
    }

    public synchronized int newId() {
        return ++nextId;
    }

    public JSONObject user(int memberId) {
        return find(users, "member_id", memberId);
    }

    public JSONObject userByMail(String mail) {
        return find(users, "mail", mail);
    }

    public JSONObject booth(int boothId) {
        return find(booths, "booth_id", boothId);
    }

    public JSONObject prize(int shippingId) {
        return find(prizes, "shipping_id", shippingId);
    }

    /** A new session token for the member (login, and tests that start past the login screen). */
    public synchronized String issueToken(int memberId) {
        String token = java.util.UUID.randomUUID().toString();
        tokens.put(token, memberId);
        return token;
    }

    static JSONObject find(JSONArray list, String key, Object value) {
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            if (o != null && String.valueOf(value).equals(o.opt(key) == null ? null : String.valueOf(o.opt(key)))) return o;
        }
        return null;
    }
}
