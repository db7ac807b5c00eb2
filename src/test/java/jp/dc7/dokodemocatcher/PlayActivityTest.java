package jp.dc7.dokodemocatcher;

import static jp.dc7.dokodemocatcher.StandInRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.camera.simplemjpeg.MjpegView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.Callable;

import stubs.CraneServer;

@RunWith(RobolectricTestRunner.class)
public class PlayActivityTest {

    @Rule
    public StandInRule rule = new StandInRule();

    private PlayActivity play;

    @Before
    public void setUp() {
        // the BGM resources (blank, looped): Robolectric's MediaPlayer needs to be told how long they play
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        // what TopActivity's get-info leaves behind
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Const.api_point = 0;
        Const.api_mail = "taro@example.com";
    }

    /** Opens the booth as TopActivity does and waits for the handshake to show the member's DP. */
    private void open(int boothId, int memberId) throws Exception {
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
        String dp = rule.stubs.state.user(memberId).getInt("point") + " DP";
        await(() -> text(R.id.dp_point).equals(dp));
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
        await(() -> {
            later(100);
            return condition.call();
        });
    }

    /** A tap on a button behind Utils.isClickEvent(), whose 10 s window runs on the real clock: each tap here is a new one. */
    private static void tap(View v) {
        ReflectionHelpers.setStaticField(Utils.class, "mOldClickTime", 0L);
        assertTrue(v.performClick());
    }

    /** Holds a control down for the given real time (the machine moves the arm while it is held). */
    private static void hold(View v, long millis) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Thread.sleep(millis);
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + millis, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** The view showing this text in the overlay layer, if it and its parents there are visible. */
    private View overlay(String text) {
        return find(play.findViewById(R.id.relativeLayout2), text);
    }

    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private String lastPlayId() throws Exception {
        return String.valueOf(rule.stubs.state.playHistory.getJSONObject(rule.stubs.state.playHistory.length() - 1).getInt("play_id"));
    }

    /** The help icon's dialog, answered yes: the inquiry page it opens. */
    private String inquiryUrl() {
        play.findViewById(R.id.image_qa_play).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(play).getNextStartedActivity().getDataString();
    }

    @Test
    public void openingABoothShowsPriceViewersDpAndTheAudienceFrontCamera() throws Exception {
        open(1, 1);
        assertEquals("500 DP", text(R.id.dp_point));
        await(() -> text(R.id.oneplay_dp).equals("100 DP") && text(R.id.textView_eturan_ninzu).equals("1 人"));
        MjpegView mv = (MjpegView) play.findViewById(R.id.CameraView);
        await(() -> requested("/camera/1/audience/front") && ReflectionHelpers.getField(mv, "frame") != null);
    }

    @Test
    public void twoButtonBoothMissContinueAndTheCountdownsEnd() throws Exception {
        open(1, 1);
        tap(play.findViewById(R.id.yoyaku_button));
        await(() -> text(R.id.dp_point).equals("400 DP") && requested("/camera/1/playing/front"));
        View yoko = play.findViewById(R.id.yoko_button), tate = play.findViewById(R.id.tate_button);
        awaitRunning(yoko::isEnabled);
        hold(yoko, 200);
        await(() -> tate.isEnabled() && requested("/camera/1/playing/side"));
        rule.stubs.cameras.requested.clear();
        hold(tate, 200);
        await(() -> overlay("コンティニューしますか？") != null && requested("/camera/1/playing/front"));

        tap(overlay("はい"));
        await(() -> text(R.id.dp_point).equals("300 DP") && overlay("コンティニューしますか？") == null);
        awaitRunning(yoko::isEnabled);
        hold(yoko, 200);
        await(tate::isEnabled);
        hold(tate, 200);
        await(() -> overlay("コンティニューしますか？") != null);

        CraneServer crane = rule.stubs.cranes.get(1);
        later(11000);
        await(() -> crane.received.contains("req.continueStop:{\"boothId\":1}"));
        later(1000);
        assertNotNull(overlay("GAME OVER"));
        String url = inquiryUrl();
        assertTrue(url, url.startsWith("http://dev.catcher.example/app/inquiry?mail=taro%40example.com&bi=1&play_id=" + lastPlayId() + "&app_ver="));
    }
}
