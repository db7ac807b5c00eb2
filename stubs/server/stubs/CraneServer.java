/*
 * Stand-in for a booth's crane machine and its game server (ws://api-dev.catcher.example:<Const.BOOTH + booth_id>),
 * which can't be had. One WebSocket server per booth of the seed data, speaking the protocol PlayActivity expects:
 * the getSess/getBooth handshake (the answers are decrypted with the app's key and must name a member and this booth),
 * the booth's info and camera URLs, the viewer count, the member's DP; a play takes the booth's price from the member's
 * DP (GameState, shared with the API stand-in). The arm starts at 0,0 and moves at a fixed speed while a button is held
 * (b1 right then b2 back on a two-button booth; cr/cl/cu/cd on the triple one, whose b1 drops the arm); the catch
 * succeeds when the arm ends within a tolerance of the prize's place (prize_x, prize_y of the booth in the seed data).
 * A win adds the prize, not yet shipped, to the member's prizes; every play goes into the play history. No press within
 * the booth's time_limit: the machine says so and drops the arm where it is. Tests flip the maintenance switch.
 */
package stubs;

import jp.dc7.dokodemocatcher.Const;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.Selector;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CraneServer extends WebSocketServer {

    private static final String KEY = "YOUR_ENCRYPT_KEY";
    private static final String HOST = "api-dev.catcher.example";
    /* the arm's speed (units per second while a button is held), the field's size, the catch's tolerance */
    private static final double SPEED = 50, FIELD = 300, TOLERANCE = 15;
    /* the arm goes down and back up before the result is known */
    private static final long CATCH_MILLIS = 1500;

    private enum Phase { IDLE, MOVING, CATCHING, CONTINUE }

    private final GameState state;
    private final JSONObject booth;
    private final int boothId;
    private final boolean triple;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "crane-timer");
        t.setDaemon(true);
        return t;
    });
    /* every open connection; connection -> member id: after getSess (pending) and after getBooth (viewers) */
    private final Set<WebSocket> open = new HashSet<>();
    private final Map<WebSocket, Integer> pending = new HashMap<>(), viewers = new HashMap<>();
    /* guards the booth's state (not the server object itself, which WebSocketServer.stop holds while it waits) */
    private final Object lock = new Object();
    /* the messages the app sent, in order, for tests */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    private boolean maintenance;
    private Phase phase = Phase.IDLE;
    private WebSocket player;
    private int memberId, playId;
    private long startTime;
    private boolean timedOut;
    private double x, y;
    private final Map<String, Long> held = new HashMap<>();
    private final List<String> used = new ArrayList<>();
    private ScheduledFuture<?> timeLimit;

    public CraneServer(GameState state, JSONObject booth) throws JSONException {
        super(new InetSocketAddress("127.0.0.1", Const.BOOTH + booth.getInt("booth_id")));
        this.state = state;
        this.booth = booth;
        boothId = booth.getInt("booth_id");
        triple = Boolean.parseBoolean(booth.getString("is_triple"));
    }

    /** Starts listening and returns once the port takes connections. */
    public void begin() throws IOException, InterruptedException {
        start();
        for (int i = 0; ; i++) {
            try (Socket probe = new Socket("127.0.0.1", getPort())) {
                return;
            } catch (IOException e) {
                if (i == 100) throw e;
                Thread.sleep(20);
            }
        }
    }

    public void end() {
        timer.shutdownNow();
        // Java-WebSocket 1.3.0's stop() closes the connections while holding the set its selector thread needs to
        // drop one, and can deadlock: they are closed first, here
        List<WebSocket> conns;
        synchronized (lock) {
            conns = new ArrayList<>(open);
        }
        for (WebSocket conn : conns) conn.closeConnection(1001, "stand-in stopped");
        try {
            stop();
            // its selector thread ends without closing the selector, which keeps the port bound: closed here
            Field selector = WebSocketServer.class.getDeclaredField("selector");
            selector.setAccessible(true);
            ((Selector) selector.get(this)).close();
        } catch (IOException | InterruptedException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The booth's maintenance switch: every viewer is told at once, and no play starts while it is on. */
    public void setMaintenance(boolean on) throws JSONException {
        synchronized (lock) {
            maintenance = on;
            for (WebSocket conn : viewers.keySet()) sendMaintenance(conn);
        }
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        synchronized (lock) {
            open.add(conn);
        }
        conn.send("req.getSess:");
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        synchronized (lock) {
            open.remove(conn);
            pending.remove(conn);
            if (viewers.remove(conn) != null) broadcastViewers();
            if (conn == player && phase != Phase.CATCHING) endPlay();
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        // the connection closes on its own
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        synchronized (lock) {
            received.add(message);
            try {
                String body = message.substring(message.indexOf(':') + 1);
                if (message.startsWith("res.getSess:")) {
                    int member = decrypt(body);
                    if (state.user(member) == null) throw new IllegalArgumentException("no such member");
                    pending.put(conn, member);
                    conn.send("req.getBooth:");
                } else if (message.startsWith("res.getBooth:")) {
                    if (!pending.containsKey(conn) || decrypt(body) != boothId) {
                        throw new IllegalArgumentException("wrong booth");
                    }
                    viewers.put(conn, pending.remove(conn));
                    conn.send("req.postBoothInfo:" + boothInfo());
                    broadcastViewers();
                    conn.send("req.changeReserveCnt:0");
                    conn.send("req.changePoints:" + point(conn));
                    if (maintenance) sendMaintenance(conn);
                } else if (!viewers.containsKey(conn)) {
                    throw new IllegalArgumentException("not signed in");
                } else if (message.startsWith("req.entry:")) {
                    entry(conn, body.equals("1"));
                } else if (conn == player && phase == Phase.MOVING && message.startsWith("req.buttonDown:")) {
                    buttonDown(body);
                } else if (conn == player && phase == Phase.MOVING && message.startsWith("req.buttonUp:")) {
                    buttonUp(body);
                } else if (conn == player && phase == Phase.CONTINUE && message.startsWith("req.continueStop:")) {
                    send(status(70, false));
                    endPlay();
                }
            } catch (RuntimeException | GeneralSecurityException e) {
                conn.close(1008, "rejected: " + e.getMessage());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private void entry(WebSocket conn, boolean again) throws JSONException {
        if (maintenance) {
            conn.send("req.maintenance");
            return;
        }
        if (again ? conn != player || phase != Phase.CONTINUE : phase != Phase.IDLE) {
            conn.send("req.playing");
            return;
        }
        int price = booth.getInt("play_point");
        synchronized (state) {
            JSONObject user = state.user(viewers.get(conn));
            if (user.getInt("point") < price) {
                conn.send("req.shortPoint");
                return;
            }
            user.put("point", user.getInt("point") - price);
        }
        conn.send("req.changePoints:" + point(conn));
        player = conn;
        memberId = viewers.get(conn);
        playId = state.newId();
        startTime = System.currentTimeMillis() / 1000;
        timedOut = false;
        x = 0;
        y = 0;
        held.clear();
        used.clear();
        phase = Phase.MOVING;
        int seconds = booth.getInt("time_limit");
        send(status(10, false).put("timeLimit", seconds));
        final int id = playId;
        timeLimit = timer.schedule(() -> timeUp(id), seconds, TimeUnit.SECONDS);
    }

    private void buttonDown(String button) throws JSONException {
        if (triple && button.equals("b1")) {
            catchPrize();
        } else if (allowed(button)) {
            held.put(button, System.nanoTime());
        }
    }

    private boolean allowed(String button) {
        if (triple) return button.matches("c[ulrd]");
        return button.equals("b1") ? used.isEmpty() : button.equals("b2") && used.equals(Collections.singletonList("b1"));
    }

    private void buttonUp(String button) throws JSONException {
        if (!held.containsKey(button)) return;
        move(button);
        if (!triple) {
            used.add(button);
            if (button.equals("b2")) catchPrize();
        }
    }

    private void move(String button) {
        double d = (System.nanoTime() - held.remove(button)) / 1e9 * SPEED;
        if (button.equals("b1") || button.equals("cr")) x += d;
        if (button.equals("cl")) x -= d;
        if (button.equals("b2") || button.equals("cu")) y += d;
        if (button.equals("cd")) y -= d;
        x = Math.max(0, Math.min(FIELD, x));
        y = Math.max(0, Math.min(FIELD, y));
    }

    private void timeUp(int id) {
        synchronized (lock) {
            if (phase != Phase.MOVING || playId != id) return;
            timedOut = true;
            send("req.notifyTimeout");
            try {
                catchPrize();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /* the arm stops where it is, goes down and up: status 45 (triple) and 50, then the result */
    private void catchPrize() throws JSONException {
        for (String button : new ArrayList<>(held.keySet())) move(button);
        timeLimit.cancel(false);
        phase = Phase.CATCHING;
        if (triple) send(status(45, false));
        send(status(50, false));
        final int id = playId;
        timer.schedule(() -> result(id), CATCH_MILLIS, TimeUnit.MILLISECONDS);
    }

    private void result(int id) {
        synchronized (lock) {
            if (phase != Phase.CATCHING || playId != id) return;
            try {
                boolean won = Math.abs(x - booth.getInt("prize_x")) <= TOLERANCE
                        && Math.abs(y - booth.getInt("prize_y")) <= TOLERANCE;
                int shippingId = won ? state.newId() : 0;
                synchronized (state) {
                    state.playHistory.put(new JSONObject().put("play_id", playId).put("member_id", memberId)
                            .put("booth_id", boothId).put("free_flag", booth.getInt("free_flag")).put("winning_flag", won)
                            .put("shipping_id", shippingId).put("status", 70).put("play_point", booth.getInt("play_point"))
                            .put("reserve_time", startTime).put("start_time", startTime));
                    if (won) {
                        JSONObject prize = new JSONObject().put("shipping_id", shippingId).put("member_id", memberId)
                                .put("play_id", playId).put("booth_id", boothId)
                                .put("judge_time", System.currentTimeMillis() / 1000).put("status", 0)
                                .put("user_input_flag", 0).put("carrier_name", "").put("slip_number", "");
                        ApiServer.copyProduct(booth, prize);
                        state.prizes.put(prize);
                    }
                }
                send(status(60, won));
                if (won) {
                    send("req.goShipping:" + new JSONObject().put("shippingId", shippingId));
                    send(status(70, true));
                    endPlay();
                } else if (player.isOpen()) {
                    phase = Phase.CONTINUE;
                } else {
                    endPlay();
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private void endPlay() {
        if (timeLimit != null) timeLimit.cancel(false);
        phase = Phase.IDLE;
        player = null;
    }

    private JSONObject status(int status, boolean goal) throws JSONException {
        return new JSONObject().put("boothId", boothId).put("playId", playId).put("status", status)
                .put("goalFlg", goal ? 1 : 0).put("timeout", timedOut ? 1 : 0);
    }

    private void send(Object message) {
        if (player != null && player.isOpen()) {
            player.send(message instanceof JSONObject ? "req.changeStatus:" + message : message.toString());
        }
    }

    private JSONObject boothInfo() throws JSONException {
        JSONObject app = new JSONObject();
        for (String view : new String[]{"audience", "playing"}) {
            JSONObject cameras = new JSONObject();
            for (String camera : new String[]{"front", "side", "down"}) {
                cameras.put(camera, "http://" + HOST + ":8080/camera/" + boothId + "/" + view + "/" + camera);
            }
            app.put(view, cameras);
        }
        return new JSONObject()
                .put("booth", new JSONObject().put("boothId", boothId).put("host", HOST).put("port", getPort())
                        .put("player", booth.getString("player")))
                .put("camera", new JSONObject().put("app", app))
                .put("point", booth.getInt("play_point"));
    }

    private void broadcastViewers() {
        for (WebSocket conn : viewers.keySet()) conn.send("req.changeConnCnt:" + viewers.size());
    }

    private void sendMaintenance(WebSocket conn) throws JSONException {
        conn.send("req.changeMtnSwitch:" + new JSONObject().put("switch", maintenance ? "1" : "0")
                .put("activate", String.valueOf(booth.getInt("activate"))));
    }

    private int point(WebSocket conn) throws JSONException {
        synchronized (state) {
            return state.user(viewers.get(conn)).getInt("point");
        }
    }

    /* the app's Utils.encryptString backwards: Base64 (with a line end) of AES/ECB/PKCS5 of "NNNN.<id>" */
    private static int decrypt(String text) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        byte[] key = Arrays.copyOf(KEY.getBytes(StandardCharsets.UTF_8), 16);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        String plain = new String(cipher.doFinal(Base64.getMimeDecoder().decode(text)), StandardCharsets.UTF_8);
        return Integer.parseInt(plain.substring(plain.indexOf('.') + 1));
    }
}
