/*
 * Plays crane-game booths end to end under Robolectric. The rule's stubs serve booth and user data
 * over HTTP, record every camera stream path requested, and run one crane socket per booth that
 * records the messages it receives. open builds PlayActivity with the extras TopActivity passes
 * and waits for the handshake. Tests then reserve a play, hold the control buttons for real time,
 * and watch the overlay layer, the DP label, the dialogs and the stub state. The app's HTTP and
 * socket work runs on real threads, so waits pump the main looper, and awaitRunning also advances
 * the app's clock.
 */
package jp.dc7.dokodemocatcher;

import static jp.dc7.dokodemocatcher.StandInRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.camera.simplemjpeg.MjpegView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.CraneServer;

@RunWith(RobolectricTestRunner.class)
public class PlayActivityTest {

    @Rule
    public StandInRule rule = new StandInRule();

    private PlayActivity play;

    /**
     * The media info gives every BGM source a length of 3600000 ms, one hour, so no track ends
     * during a test.
     */
    @Before
    public void setUp() {
        // the BGM resources (blank, looped): Robolectric's MediaPlayer needs to be told how long they play
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        // what TopActivity's get-info leaves behind (no DP yet: the DP shown comes from the booth's socket)
        Const.api_point = 0;
        Const.api_mail = "taro@example.com";
        Const.shippingId = "";
    }

    /** Opens the booth as TopActivity does and waits for the handshake to show the play price and the member's DP. */
    private void open(int boothId, int memberId) throws Exception {
        // The extras are copied from the stub's booth record, so they agree with what the booth's
        // socket later reports.
        JSONObject booth = rule.stubs.state.booth(boothId);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PlayActivity.class);
        i.putExtra("booth_id", boothId);
        i.putExtra("status", booth.getInt("status"));
        i.putExtra("activate", booth.getInt("activate"));
        i.putExtra("product_image_url", booth.getString("product_image_url"));
        i.putExtra("is_triple", booth.getString("is_triple"));
        i.putExtra("free_flag", booth.getInt("free_flag"));
        i.putExtra("member_id", memberId);
        i.putExtra("product_name_detail", booth.getString("product_name"));
        play = Robolectric.buildActivity(PlayActivity.class, i).setup().get();
        // For member 1 this is "500 DP", as the first test asserts. The wait ends only when the
        // price label has text and the shown DP equals the stub's point.
        String dp = rule.stubs.state.user(memberId).getInt("point") + " DP";
        await(() -> !text(R.id.oneplay_dp).isEmpty() && text(R.id.dp_point).equals(dp));
    }

    private String text(int id) {
        return ((TextView) play.findViewById(id)).getText().toString();
    }

    private boolean requested(String path) {
        return rule.stubs.cameras.requested.contains(path);
    }

    private static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Like await, with the app's clock running too (for what a socket message posts with a delay). */
    private static void awaitRunning(Callable<Boolean> condition) throws Exception {
        // Each poll first advances the main looper's clock by 100 ms, then checks; await adds the
        // 20 ms real sleep that lets the socket threads deliver.
        await(() -> {
            later(100);
            return condition.call();
        });
    }

    /** A tap on a button behind Utils.isClickEvent(), whose 10 s window runs on the real clock: each tap is a new one. */
    private static void tap(View v) {
        // The static last-click time is reset to 0, so the 10 s check sees a long gap and accepts
        // the click. assertTrue fails if performClick found no click listener.
        ReflectionHelpers.setStaticField(Utils.class, "mOldClickTime", 0L);
        assertTrue(v.performClick());
    }

    /** Holds a control down for the given real time (the machine moves the arm while it is held). */
    private static void hold(View v, long millis) throws InterruptedException {
        // Both events share the down time t, and the up event is stamped t + millis; the real
        // sleep between them is the time the button is held.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Thread.sleep(millis);
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + millis, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** The view showing this text in the overlay layer, if it and its parents there are visible. */
    private View overlay(String text) {
        // Searching from relativeLayout2 with find means that a hidden overlay, or one under a
        // hidden parent, counts as absent; this is how the tests see an overlay close.
        return find(play.findViewById(R.id.relativeLayout2), text);
    }

    /** On a two-button booth: a short press of each button, a miss, and the continue question. */
    private void missToTheContinueQuestion() throws Exception {
        View yoko = play.findViewById(R.id.yoko_button), tate = play.findViewById(R.id.tate_button);
        // yoko is enabled by work posted with a delay, so the clock must run; tate is awaited only
        // after yoko has been released.
        awaitRunning(yoko::isEnabled);
        hold(yoko, 200);
        await(tate::isEnabled);
        hold(tate, 200);
        // Two 200 ms presses on the stub booth end in a miss, which brings up the continue
        // question.
        await(() -> overlay("コンティニューしますか？") != null);
    }

    /** From now on, the views the app adds to the overlay layer (one may come and go between two looks). */
    private List<View> overlaysAdded() {
        // The list records every child added from now on, even one removed again before the next
        // poll, so a short-lived GAME OVER view is not missed; removals are ignored. Setting the
        // listener replaces any hierarchy listener already on that layer.
        List<View> added = new ArrayList<>();
        ((ViewGroup) play.findViewById(R.id.relativeLayout2)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                added.add(child);
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        return added;
    }

    private static boolean shown(List<View> added, String text) {
        return added.stream().anyMatch(v -> find(v, text) != null);
    }

    private static View find(View v, String text) {
        // An invisible or gone view ends the search for its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return null;
        // The match is on the exact full text, not on a substring.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The dialog this activity shows (earlier tests' activities may still show theirs). */
    private AlertDialog dialog() {
        // Looking up the fragment tagged "dialog" in this activity's manager avoids
        // ShadowDialog.getLatestDialog, which may return an earlier test's dialog; the result is
        // null until the fragment is added.
        DialogFragment dialog = (DialogFragment) play.getSupportFragmentManager().findFragmentByTag("dialog");
        return dialog == null ? null : (AlertDialog) dialog.getDialog();
    }

    private JSONObject lastPlay() throws Exception {
        JSONArray plays = rule.stubs.state.playHistory;
        // The stub appends each play it records, so the last entry is the newest; this throws if
        // no play has been recorded yet.
        return plays.getJSONObject(plays.length() - 1);
    }

    /** The help icon's dialog, answered yes: the inquiry page it opens. */
    private String inquiryUrl() {
        play.findViewById(R.id.image_qa_play).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // dialog() must find the help dialog under the "dialog" tag; otherwise this line throws a
        // NullPointerException.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(play).getNextStartedActivity().getDataString();
    }

    @Test
    public void openingABoothShowsPriceViewersDpAndTheAudienceFrontCamera() throws Exception {
        open(1, 1);
        assertEquals("500 DP", text(R.id.dp_point));
        assertEquals("100 DP", text(R.id.oneplay_dp));
        // The viewer count arrives over the socket and may come after open has returned, so it is
        // awaited separately.
        await(() -> text(R.id.textView_eturan_ninzu).equals("1 人"));
        MjpegView mv = (MjpegView) play.findViewById(R.id.CameraView);
        // frame is read by reflection to make sure a picture was decoded, not only that the stream
        // was requested.
        await(() -> requested("/camera/1/audience/front") && ReflectionHelpers.getField(mv, "frame") != null);

        // Each camera button points the audience stream at a new path on the camera stub.
        play.findViewById(R.id.camera_side).performClick();
        await(() -> requested("/camera/1/audience/side"));
        play.findViewById(R.id.camera_down).performClick();
        await(() -> requested("/camera/1/audience/down"));
        // Before any play, the inquiry link carries only the mail (URL-encoded, so the at sign
        // becomes %40) and the app version. After a play it also carries bi and play_id, as the
        // next test checks.
        assertEquals("http://dev.catcher.example/app/inquiry?mail=taro%40example.com&app_ver="
                + Utils.getVersionName(play), inquiryUrl());
    }

    @Test
    public void twoButtonBoothMissContinueAndTheCountdownsEnd() throws Exception {
        open(1, 1);
        // Reserving charges the booth's 100 DP (500 becomes 400) and switches the stream to the
        // playing camera.
        tap(play.findViewById(R.id.yoyaku_button));
        await(() -> text(R.id.dp_point).equals("400 DP") && requested("/camera/1/playing/front"));
        View yoko = play.findViewById(R.id.yoko_button), tate = play.findViewById(R.id.tate_button);
        awaitRunning(yoko::isEnabled);
        hold(yoko, 200);
        await(() -> tate.isEnabled() && requested("/camera/1/playing/side"));
        // Clearing the record lets the next wait see a new request for the playing front camera
        // instead of the one made when the play began.
        rule.stubs.cameras.requested.clear();
        hold(tate, 200);
        await(() -> overlay("コンティニューしますか？") != null && requested("/camera/1/playing/front"));

        // Continuing charges another 100 DP, taking 400 to 300, and closes the question.
        tap(overlay("はい"));
        await(() -> text(R.id.dp_point).equals("300 DP") && overlay("コンティニューしますか？") == null);
        missToTheContinueQuestion();

        CraneServer crane = rule.stubs.cranes.get(1);
        // The recorder is installed before the countdown ends, so the GAME OVER view is caught
        // even if it is removed between polls.
        List<View> added = overlaysAdded();
        awaitRunning(() -> shown(added, "GAME OVER"));
        // When the continue ends, the client tells the booth with continueStop and a JSON body
        // holding boothId 1.
        await(() -> crane.received.contains("req.continueStop:{\"boothId\":1}"));
        assertEquals("http://dev.catcher.example/app/inquiry?mail=taro%40example.com&bi=1&play_id="
                + lastPlay().getInt("play_id") + "&app_ver=" + Utils.getVersionName(play), inquiryUrl());
    }

    @Test
    public void leavingDuringTheContinueCountdownClosesTheSocket() throws Exception {
        open(1, 1);
        tap(play.findViewById(R.id.yoyaku_button));
        await(() -> text(R.id.dp_point).equals("400 DP") && requested("/camera/1/playing/front"));
        missToTheContinueQuestion();

        // TOP during the countdown: the confirmation, then another booth
        play.findViewById(R.id.home_buttons).performClick();
        await(() -> dialog() != null && dialog().isShowing());
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Leaving must close the booth's socket, which shows up as no open connections on the
        // crane stub.
        await(() -> rule.stubs.cranes.get(1).connections().isEmpty());
        // A second of the app's clock lets delayed work run before isFinishing is checked.
        later(1000);
        assertTrue(play.isFinishing());
    }

    @Test
    public void leavingRightAfterTheSideButtonLeavesTheCameraSwitchNothingToCrashOn() throws Exception {
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Uncaught exceptions from any thread, such as a camera switch posted before the activity
        // left, are collected instead of ending the run; the finally block puts the old handler
        // back.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            open(1, 1);
            tap(play.findViewById(R.id.yoyaku_button));
            await(() -> text(R.id.dp_point).equals("400 DP") && requested("/camera/1/playing/front"));
            View yoko = play.findViewById(R.id.yoko_button);
            awaitRunning(yoko::isEnabled);
            hold(yoko, 200);
            // TOP before the switch to the side camera (1.3 s after the release)
            play.findViewById(R.id.home_buttons).performClick();
            await(() -> dialog() != null && dialog().isShowing());
            dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            await(play::isFinishing);
            // 1.5 s of real time covers the 1.3 s delay before the switch to the side camera, so
            // any crash from it would be recorded.
            Thread.sleep(1500);
            assertTrue(crashes.toString(), crashes.isEmpty());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void tripleBoothArrowsAndOkWithThePlayCountdown() throws Exception {
        // Booth 2 is the triple booth, with arrow keys and an OK key in place of the two buttons.
        // It costs 200 DP, so the member's 500 becomes 300.
        open(2, 1);
        tap(play.findViewById(R.id.yoyaku_button));
        View up = play.findViewById(R.id.up_key), right = play.findViewById(R.id.right_key);
        View ok = play.findViewById(R.id.ok_key);
        await(() -> up.isEnabled() && !text(R.id.game_count).isEmpty() && text(R.id.dp_point).equals("300 DP"));
        // the play's 30 s counting down (each animation frame moves the app's clock a little too)
        int left = Integer.parseInt(text(R.id.game_count));
        later(1000);
        // left must start at no more than 30, and one second of the app's clock must lower it.
        assertTrue(left <= 30 && Integer.parseInt(text(R.id.game_count)) < left);
        hold(right, 200);
        hold(up, 200);
        hold(ok, 50);
        await(() -> !up.isEnabled() && !ok.isEnabled() && text(R.id.game_count).equals("0"));
        // The check expects a down and an up message for cr and cu, but only a down message for
        // b1, the OK key.
        assertTrue(rule.stubs.cranes.get(2).received.containsAll(Arrays.asList(
                "req.buttonDown:cr", "req.buttonUp:cr", "req.buttonDown:cu", "req.buttonUp:cu", "req.buttonDown:b1")));
        await(() -> overlay("コンティニューしますか？") != null);

        List<View> added = overlaysAdded();
        // Answering no ends the game straight away: GAME OVER is shown and continueStop is sent
        // for booth 2.
        tap(overlay("いいえ"));
        awaitRunning(() -> shown(added, "GAME OVER"));
        await(() -> rule.stubs.cranes.get(2).received.contains("req.continueStop:{\"boothId\":2}"));
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    public void aWinOpensTheShippingFormAndRegistersTheAddress() throws Exception {
        // the top screen's get-info leaves the member's address behind
        Intent top = new Intent(RuntimeEnvironment.getApplication(), TopActivity.class);
        // TopActivity is built first so that its get-info call fills the static Const shipping
        // fields, which the shipping form is pre-filled from.
        top.putExtra("api_token", rule.loggedIn(1));
        Robolectric.buildActivity(TopActivity.class, top).setup();
        await(() -> Const.shipping_list_family_name.equals("山田"));
        open(1, 1);
        tap(play.findViewById(R.id.yoyaku_button));
        View yoko = play.findViewById(R.id.yoko_button), tate = play.findViewById(R.id.tate_button);
        awaitRunning(yoko::isEnabled);
        // These holds (1000 ms, then 800 ms) are longer than the miss helper's 200 ms presses; on
        // the stub booth they end in a win.
        hold(yoko, 1000);
        await(tate::isEnabled);
        hold(tate, 800);
        // Const.shippingId is filled in when the win is reported, and it is then used as the
        // prize's id in the stub.
        await(() -> overlay("GET!!") != null && !Const.shippingId.isEmpty());
        JSONObject prize = rule.stubs.state.prize(Integer.parseInt(Const.shippingId));
        assertEquals("くまのぬいぐるみ|0|0",
                prize.getString("product_name") + "|" + prize.getInt("status") + "|" + prize.getInt("user_input_flag"));
        // The prize belongs to the newest play, and that play is recorded as a win.
        assertEquals(prize.getInt("play_id"), lastPlay().getInt("play_id"));
        assertTrue(lastPlay().getBoolean("winning_flag"));

        // The form's views only exist once the shipping form has been added, which happens after
        // delayed work.
        awaitRunning(() -> play.findViewById(R.id.shipping_list_family_name_get) != null);
        assertEquals("山田|太郎|1000001|千代田区|千代田|1-1|03", text(R.id.shipping_list_family_name_get) + "|"
                + text(R.id.shipping_list_first_name_get) + "|" + text(R.id.shipping_list_zip_code_get) + "|"
                + text(R.id.shipping_list_city_get) + "|" + text(R.id.shipping_list_town_get) + "|"
                + text(R.id.shipping_list_address_get) + "|" + text(R.id.shipping_list_tel1_get));
        Spinner pref = (Spinner) play.findViewById(R.id.shipping_list_pref_id_get);
        assertEquals("東京都", pref.getSelectedItem().toString());

        ((EditText) play.findViewById(R.id.shipping_list_zip_code_get)).setText("5300001");
        // Looking up zip code 5300001 replaces the prefecture, city and town; the name and the
        // address number 1-1 stay as they were.
        play.findViewById(R.id.button_adress_auto).performClick();
        await(() -> text(R.id.shipping_list_city_get).equals("大阪市北区"));
        assertEquals("大阪府|梅田", pref.getSelectedItem() + "|" + text(R.id.shipping_list_town_get));
        play.findViewById(R.id.button_adress_send).performClick();
        // The combined address joins prefecture, city, town and address number with no separators.
        assertEquals("大阪府大阪市北区梅田1-1", text(R.id.input_address));
        play.findViewById(R.id.button_delivery).performClick();
        // The stub attaches the address to the prize when it is registered. The selected
        // prefecture is sent as pref_id 27, and user_input_flag goes from 0 to 1.
        await(() -> prize.optJSONObject("address") != null);
        JSONObject address = prize.getJSONObject("address");
        assertEquals("山田|27|大阪市北区|梅田|1", address.getString("family_name") + "|" + address.getInt("pref_id") + "|"
                + address.getString("city") + "|" + address.getString("town") + "|" + prize.getInt("user_input_flag"));
    }

    @Test
    public void notEnoughDpShowsTheShortDpDialog() throws Exception {
        // Member 2 has 0 points in the stub, below the 100 DP price, so reserving shows the
        // short-DP dialog and nothing is charged.
        open(1, 2);
        tap(play.findViewById(R.id.yoyaku_button));
        await(() -> dialog() != null);
        assertEquals("DPが足りません", shadowOf(dialog()).getTitle().toString());
        assertEquals(0, rule.stubs.state.user(2).getInt("point"));
    }

    @Test
    public void noPressInTimeShowsTheTimeoutOverlay() throws Exception {
        // A 1 s time limit lets the play time out without any press.
        rule.stubs.state.booth(1).put("time_limit", 1);
        open(1, 1);
        tap(play.findViewById(R.id.yoyaku_button));
        await(() -> overlay("TIME OUT") != null);
        // the machine drops the arm where it is: the overlay goes with the result
        await(() -> overlay("TIME OUT") == null && overlay("コンティニューしますか？") != null);
    }

    @Test
    public void theMaintenanceSwitchCoversTheBoothAndUncoversIt() throws Exception {
        open(1, 1);
        MjpegView mv = (MjpegView) play.findViewById(R.id.CameraView);
        View reserve = play.findViewById(R.id.yoyaku_button);
        String notice = "ただいまメンテナンス中です。\nしばらくお待ちください。\nプレイ途中でトラブルがあった方はご連絡ください。";
        // The test waits for streaming first, so that its stop can be observed.
        await(mv::isStreaming);
        // Turning maintenance on at the crane stub covers the booth with the notice, disables
        // reserving and stops the stream. Turning it off restores all three and requests the
        // audience front camera again.
        rule.stubs.cranes.get(1).setMaintenance(true);
        await(() -> overlay(notice) != null && !reserve.isEnabled() && !mv.isStreaming());
        rule.stubs.cameras.requested.clear();
        rule.stubs.cranes.get(1).setMaintenance(false);
        await(() -> overlay(notice) == null && reserve.isEnabled()
                && requested("/camera/1/audience/front") && mv.isStreaming());
    }

    @Test
    public void soundOnOffIsKeptAndLeavingClosesTheSocket() throws Exception {
        open(1, 1);
        View sound = play.findViewById(R.id.sound_buttons);
        // Each click flips the BGM volume between 0 and 1, so after three clicks it is muted and
        // MuteFlg is true in PlaySettings.
        sound.performClick();
        assertEquals(0f, shadowOf((MediaPlayer) ReflectionHelpers.getField(play, "gameBgm")).getLeftVolume(), 0f);
        sound.performClick();
        assertEquals(1f, shadowOf((MediaPlayer) ReflectionHelpers.getField(play, "gameBgm")).getLeftVolume(), 0f);
        sound.performClick();
        assertTrue(play.getSharedPreferences("PlaySettings", 0).getBoolean("MuteFlg", false));

        assertEquals(1, rule.stubs.cranes.get(1).connections().size());
        // Outside a play, the home button leaves with no confirmation and closes the socket.
        play.findViewById(R.id.home_buttons).performClick();
        await(() -> rule.stubs.cranes.get(1).connections().isEmpty());
        assertTrue(play.isFinishing());

        // A new activity reads MuteFlg, so its BGM starts at volume 0.
        open(1, 1);
        assertEquals(0f, shadowOf((MediaPlayer) ReflectionHelpers.getField(play, "gameBgm")).getLeftVolume(), 0f);
    }
}
