/*
 * Robolectric flow tests that drive real activities by clicking view ids and typing into
 * EditTexts, then follow the chain of started intents from screen to screen. Server answers come
 * from the StandInRule stubs. The tests edit the stub state beforehand and inspect it afterwards:
 * the stored password, the shipping address, a prize's address, and the last parameters sent per
 * endpoint. Because answers arrive off the main looper, the helpers poll with StandInRule.await
 * and idle the main looper after each click, so posted callbacks run before assertions.
 */
package jp.dc7.dokodemocatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

/** Sign-up, password reissue and change, profile, nickname and address editing, prize history and shipping. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Rule
    public StandInRule rule = new StandInRule();

    @Test
    public void signUpShowsTheMailAndHandsItToTheLogin() throws Exception {
        MainActivity main = open(MainActivity.class, null);
        click(main, R.id.button2);
        NewAcountActivity signUp = open(NewAcountActivity.class, started(NewAcountActivity.class));
        type(signUp, R.id.new_acount_mail, "taro@example.com");
        type(signUp, R.id.new_acount_pass, "secret1");
        click(signUp, R.id.button_regist);
        // The first mail is one the stub already knows, so registration fails with the
        // duplicate-address alert and the screen stays open for the second try below.
        assertEquals("このメールアドレスは既に登録されています", message(alert()));

        type(signUp, R.id.new_acount_mail, "jiro@example.com");
        click(signUp, R.id.button_regist);
        SendMailActivity sent = open(SendMailActivity.class, started(SendMailActivity.class));
        // The accepted mail is carried to the confirmation screen and from there into the login
        // screen's mail field.
        assertEquals("jiro@example.com", text(sent, R.id.mail_acount));
        click(sent, R.id.button1);
        MainActivity login = open(MainActivity.class, started(MainActivity.class));
        assertEquals("jiro@example.com", text(login, R.id.editText_Login));
    }

    @Test
    public void reissuedPasswordLeadsToANewOne() throws Exception {
        MainActivity main = open(MainActivity.class, null);
        click(main, R.id.publish_pass);
        PublishPassActivity reissue = open(PublishPassActivity.class, started(PublishPassActivity.class));
        type(reissue, R.id.new_editText_Login, "taro@example.com");
        click(reissue, R.id.button_sendmail);
        AlertDialog dialog = alert();
        assertEquals(reissue.getString(R.string.temporary_password_msg), message(dialog));
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // Confirming the temporary-password alert closes the reissue screen.
        assertTrue(reissue.isFinishing());

        // the temporary password, as the mail would bring it
        String temporary = rule.stubs.state.userByMail("taro@example.com").getString("temp_pass");
        type(main, R.id.editText_Login, "taro@example.com");
        type(main, R.id.editText_PassWord, temporary);
        // Logging in with the temporary password leads to the new-password screen rather than to
        // the top screen.
        click(main, R.id.button1);
        NewPassActivity newPass = open(NewPassActivity.class, started(NewPassActivity.class));
        type(newPass, R.id.new_pass, "newpass1");
        type(newPass, R.id.new_pass_confirm, "newpass1");
        click(newPass, R.id.button_pass_change);
        // After the change, the top screen is started with an api_token extra.
        assertNotNull(started(TopActivity.class).getStringExtra("api_token"));

        // the login screen keeps the mail but not the password; the server takes the new one
        MainActivity again = open(MainActivity.class, null);
        assertEquals("taro@example.com", text(again, R.id.editText_Login));
        assertEquals("", text(again, R.id.editText_PassWord));
        type(again, R.id.editText_PassWord, "newpass1");
        click(again, R.id.button1);
        started(TopActivity.class);
    }

    @Test
    public void profileShowsTheMemberAndOpensEditorAndPrizeLists() throws Exception {
        // Member 1 becomes the signed-in user. Its stubbed profile supplies the nickname, DP and
        // counts asserted below.
        rule.loggedIn(1);
        ProfileActivity profile = open(ProfileActivity.class, null);
        // The profile fills in asynchronously, so the nickname is awaited as the sign that the
        // get-info answer has been applied.
        StandInRule.await(() -> text(profile, R.id.profile_nickname).equals("たろう"));
        assertEquals("500 DP", text(profile, R.id.profile_dp));
        assertEquals("総プレイ回数:2回", text(profile, R.id.profile_play_count));
        assertEquals("総獲得景品数:12個", text(profile, R.id.profile_prize_count));
        assertEquals("未発送の景品:6個", text(profile, R.id.profile_not_shipped_count));

        click(profile, R.id.button_profile_edit);
        started(EditActivity.class);
        click(profile, R.id.button_prize_all);
        // The all-prizes button passes an empty status extra and the not-shipped button passes
        // "0"; the history screen lists prizes according to that status.
        assertEquals("", started(PrizeHistoryActivity.class).getStringExtra("status"));
        click(profile, R.id.button_prize_not_shipped);
        assertEquals("0", started(PrizeHistoryActivity.class).getStringExtra("status"));
    }

    @Test
    public void leavingAndComingBackWhileTheProfileLoadsLeavesNoProgressDialog() throws Exception {
        rule.loggedIn(1);
        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class).setup();
        // The activity goes through pause, stop, restart, start and resume while its profile
        // request may still be outstanding. Once the profile has loaded, no recorded dialog may
        // still be showing.
        controller.pause().stop().restart().start().resume();
        ProfileActivity profile = controller.get();
        StandInRule.await(() -> text(profile, R.id.profile_nickname).equals("たろう"));
        StandInRule.await(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    @Test
    public void editorOpensForAMemberWithNoShippingAddress() throws Exception {
        // Removing shipping_address from the stubbed member checks that the editor still loads.
        // The shared Const field for the family name must then be empty.
        rule.stubs.state.user(1).remove("shipping_address");
        rule.loggedIn(1);
        EditActivity edit = open(EditActivity.class, null);
        StandInRule.await(() -> text(edit, R.id.nickname_value).equals("たろう"));
        assertEquals("", Const.shipping_list_family_name);
    }

    @Test
    public void editorSavesTheNicknameAndChangesThePassword() throws Exception {
        rule.loggedIn(1);
        EditActivity edit = open(EditActivity.class, null);
        StandInRule.await(() -> text(edit, R.id.nickname_value).equals("たろう"));
        type(edit, R.id.nickname_value, "じろう");
        click(edit, R.id.button_hozon);
        // After saving, the nickname label, a different view from the input, must show the new
        // name, and a toast confirms the change.
        StandInRule.await(() -> text(edit, R.id.nickname).equals("じろう"));
        assertEquals(edit.getString(R.string.name_change_msg), ShadowToast.getTextOfLatestToast());

        click(edit, R.id.change_pass);
        PassWordChangeActivity change = open(PassWordChangeActivity.class, started(PassWordChangeActivity.class));
        type(change, R.id.new_pass, "newpass1");
        type(change, R.id.new_pass_confirm, "newpass1");
        click(change, R.id.button_pass_change);
        // The password screen finishes only after the server call answers, so finishing is awaited
        // before the stub's stored password is checked.
        StandInRule.await(change::isFinishing);
        assertEquals("newpass1", rule.stubs.state.user(1).getString("pass"));

        click(edit, R.id.change_display);
        started(DisplayChangeActivity.class);
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    public void shippingAddressIsShownLookedUpAndSaved() throws Exception {
        rule.loggedIn(1);
        DisplayChangeActivity display = open(DisplayChangeActivity.class, null);
        StandInRule.await(() -> text(display, R.id.shipping_list_city).equals("千代田区"));
        assertEquals("山田", text(display, R.id.shipping_list_family_name));
        assertEquals("東京都", prefecture(display, R.id.shipping_list_pref_id));

        // The zip code lookup replaces city, prefecture and town with the values from the
        // find-address answer.
        type(display, R.id.shipping_list_zip_code, "5300001");
        click(display, R.id.button_adress_auto);
        StandInRule.await(() -> text(display, R.id.shipping_list_city).equals("大阪市北区"));
        assertEquals("大阪府", prefecture(display, R.id.shipping_list_pref_id));
        assertEquals("梅田", text(display, R.id.shipping_list_town));

        type(display, R.id.shipping_list_address, "2-2");
        click(display, R.id.button_change);
        StandInRule.await(display::isFinishing);
        JSONObject stored = rule.stubs.state.user(1).getJSONObject("shipping_address");
        // The prefecture is saved as the numeric id of the spinner selection (27 here), not as its
        // name. The other fields are joined with spaces only for comparison.
        assertEquals(27, stored.getInt("pref_id"));
        assertEquals("5300001 大阪市北区 梅田 2-2", stored.getString("zip_code") + " " + stored.getString("city") + " "
                + stored.getString("town") + " " + stored.getString("address"));
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    public void addressEditsSurviveLeavingAndComingBack() throws Exception {
        rule.loggedIn(1);
        ActivityController<DisplayChangeActivity> controller = Robolectric.buildActivity(DisplayChangeActivity.class).setup();
        DisplayChangeActivity display = controller.get();
        // The test waits for both the loaded address and the first maintenance check, so the
        // request log is quiet before it is cleared.
        StandInRule.await(() -> text(display, R.id.shipping_list_city).equals("千代田区")
                && rule.stubs.api.lastRequest.containsKey("system/mnt"));
        type(display, R.id.shipping_list_city, "港区");
        // The log is cleared while holding the stub state's lock, so it cannot race a request
        // being recorded on another thread.
        synchronized (rule.stubs.state) {
            rule.stubs.api.lastRequest.clear();
        }
        controller.pause().stop().restart().start().resume();
        // one request at a time: onResume's maintenance check goes after anything onStart asks for
        StandInRule.await(() -> rule.stubs.api.lastRequest.containsKey("system/mnt"));
        // Idling the main looper lets any answer posted by the restarted screen run before the
        // check, so an overwritten city would show here.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("港区", text(display, R.id.shipping_list_city));
    }

    @Test
    public void prizeHistoryListsAllOrNotShippedAndPagesOnScroll() throws Exception {
        rule.loggedIn(1);
        ListView all = list(open(PrizeHistoryActivity.class, new Intent().putExtra("status", "")), 10);
        // newest first: shipping id 112 (shipped), then 111, 110, 109 (not shipped, no address yet)
        View shipped = row(all, 0);
        // The row text begins with the judge time, given in seconds, formatted by date().
        assertTrue(text(shipped, R.id.item_text).startsWith(date(1764039600)));
        assertEquals("チョコレート詰め合わせ|佐川急便|1234-5678-0011|発送済み", columns(shipped));
        // Shipped rows hide the shipping button, while unshipped rows with no address yet show it.
        assertEquals(View.GONE, shipped.findViewById(R.id.haiso_button).getVisibility());
        assertEquals("くまのぬいぐるみ|||未発送", columns(row(all, 3)));
        assertEquals(View.VISIBLE, row(all, 3).findViewById(R.id.haiso_button).getVisibility());

        // Scrolling to the last of the ten rows loads the next page. The list grows to 12 rows,
        // and that request's offset is 10.
        all.smoothScrollToPosition(9);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        StandInRule.await(() -> all.getAdapter().getCount() == 12);
        // The request log keeps parameters as strings, so the offset is compared as "10".
        assertEquals("10", rule.stubs.api.lastRequest.get("user/get-acquired-prizes-history").get("offset"));

        ListView notShipped = list(open(PrizeHistoryActivity.class, new Intent().putExtra("status", "0")), 6);
        // With status "0", each of the six rows must read as not shipped.
        for (int i = 0; i < 6; i++) {
            assertEquals("未発送", text(row(notShipped, i), R.id.status_text));
        }
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    public void shippingAPrizeRegistersItsAddress() throws Exception {
        rule.loggedIn(1);
        ListView all = list(open(PrizeHistoryActivity.class, new Intent().putExtra("status", "")), 10);
        row(all, 3).findViewById(R.id.haiso_button).performClick();   // shipping id 109, play 5009
        PrizeActivity prize = open(PrizeActivity.class, started(PrizeActivity.class));
        ImageView photo = (ImageView) prize.findViewById(R.id.imageView_prize);
        // The prize photo loads asynchronously, so the test waits for a bitmap before checking its
        // width of 320.
        StandInRule.await(() -> photo.getDrawable() instanceof BitmapDrawable);
        assertEquals(320, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
        assertEquals("くまのぬいぐるみ", text(prize, R.id.kakutoku_keihin_mei));
        assertEquals("山田", text(prize, R.id.shipping_list_family_name_get));

        click(prize, R.id.button_adress_send);
        PrizeConfirmationActivity confirm = open(PrizeConfirmationActivity.class, started(PrizeConfirmationActivity.class));
        // The confirmation joins family and given name with a space, and joins prefecture, city,
        // town and address with no separator.
        assertEquals("山田 太郎", text(confirm, R.id.input_name));
        assertEquals("東京都千代田区千代田1-1", text(confirm, R.id.input_address));
        click(confirm, R.id.button_delivery);
        // Pressing the negative button of the confirmation alert sends the delivery registration,
        // after which prize 109 holds the member's address.
        press(alert(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("千代田区", rule.stubs.state.prize(109).getJSONObject("address").getString("city"));

        ProfileActivity profile = open(ProfileActivity.class, started(ProfileActivity.class));
        click(profile, R.id.button_prize_not_shipped);
        // not shipped, newest first: 110, 109, 106, 105, 102, 101
        ListView notShipped = list(open(PrizeHistoryActivity.class, started(PrizeHistoryActivity.class)), 6);
        // Prize 109, now at position 1 of the not-shipped list, has an address and so hides its
        // button.
        assertEquals(View.GONE, row(notShipped, 1).findViewById(R.id.haiso_button).getVisibility());
        // another listing than before: the row's button hands on its own prize's photo
        row(notShipped, 3).findViewById(R.id.haiso_button).performClick();
        // The extra must name the photo of the row clicked at position 3, not that of the prize
        // opened earlier from the other listing.
        assertTrue(started(PrizeActivity.class).getStringExtra("prize_image_url").endsWith("/0/5005_2.jpg"));
    }

    /**
     * The activity is created, started and resumed in one step; a null intent lets Robolectric
     * supply a default one.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The next activity the app starts (after its server call has answered). */
    private static Intent started(Class<? extends Activity> type) throws Exception {
        // getNextStartedActivity removes the intent it returns, so successive calls see started
        // activities one by one, in order.
        AtomicReference<Intent> next = new AtomicReference<>();
        StandInRule.await(() -> {
            next.set(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            return next.get() != null;
        });
        assertEquals(type.getName(), next.get().getComponent().getClassName());
        return next.get();
    }

    private static AlertDialog alert() throws Exception {
        // Waits until at least one alert has been shown, then returns the most recent one.
        StandInRule.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling after the press runs whatever the button posted to the main looper before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling after the click runs whatever the click posted to the main looper, for example
        // starting an activity, before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String prefecture(Activity activity, int id) {
        return ((Spinner) activity.findViewById(id)).getSelectedItem().toString();
    }

    /**
     * Waits for an adapter with exactly the given count, so a page still loading or an extra page
     * keeps it waiting.
     */
    private static ListView list(Activity history, int rows) throws Exception {
        ListView lv = (ListView) history.findViewById(R.id.listview);
        StandInRule.await(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == rows);
        return lv;
    }

    private static View row(ListView lv, int position) {
        // Rows are built fresh from the adapter rather than taken from the ListView's children, so
        // rows off screen can be inspected too.
        return lv.getAdapter().getView(position, null, lv);
    }

    private static String columns(View row) {
        return text(row, R.id.prize_text) + "|" + text(row, R.id.carrier_text) + "|" + text(row, R.id.slipnumber_text)
                + "|" + text(row, R.id.status_text);
    }

    private static String date(long judgeTime) {
        // judgeTime is in seconds and is scaled by 1000 for Date. The JVM's default time zone
        // applies to the formatted text.
        return new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date(judgeTime * 1000L));
    }
}
