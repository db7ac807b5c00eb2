/*
 * Tests the top screen after a real login through MainActivity against the stubs. top() waits
 * until the booth grid has an adapter, the play-history strip has children and the login-bonus
 * dialog fragment is showing. Tests then read booth cards through the grid's adapter, and tap
 * booths or history entries to check the started PlayActivity intent or the booth-over and error
 * dialogs. Other tests follow the help icon and an unknown token. The stub state is edited in
 * place between taps to change what the server answers next.
 */
package jp.dc7.dokodemocatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TopActivityTest {

    @Rule
    public StandInRule rule = new StandInRule();

    /** Logs in as taro through the login screen and opens the top screen it starts. */
    private TopActivity top() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.editText_Login)).setText("taro@example.com");
        ((EditText) main.findViewById(R.id.editText_PassWord)).setText("password1");
        main.findViewById(R.id.button1).performClick();
        StandInRule.await(() -> shadowOf(main).peekNextStartedActivity() != null);
        // The intent the login screen started is handed to a new TopActivity, so the top screen
        // gets the token the server really issued.
        TopActivity top = Robolectric.buildActivity(TopActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The wait includes the bonus dialog, so the DP asserted later already contains the login
        // bonus.
        StandInRule.await(() -> grid(top).getAdapter() != null && playHistory(top).getChildCount() > 0
                && top.getSupportFragmentManager().findFragmentByTag("dialog") instanceof Utils.MyDialogFragmentGetRogin);
        return top;
    }

    private static GridView grid(TopActivity top) {
        return (GridView) top.findViewById(R.id.gridView_booth);
    }

    private static LinearLayout playHistory(TopActivity top) {
        return (LinearLayout) top.findViewById(R.id.LinearLayout_galley);
    }

    private static String card(TopActivity top, int position) {
        // getView with a null convertView inflates a new card for the position, so cards can be
        // read without laying out the grid.
        View card = grid(top).getAdapter().getView(position, null, grid(top));
        return ((TextView) card.findViewById(R.id.card_message)).getText() + "|"
                + ((TextView) card.findViewById(R.id.booth_text)).getText() + "|"
                + ((TextView) card.findViewById(R.id.chat_num)).getText();
    }

    private static Intent tapBooth(TopActivity top, int position) throws Exception {
        grid(top).performItemClick(null, position, 0);
        // getNextStartedActivity returns null when the booth-over dialog appeared instead of a
        // started activity.
        StandInRule.await(() -> shadowOf(top).peekNextStartedActivity() != null
                || top.getSupportFragmentManager().findFragmentByTag("dialog") instanceof TopActivity.DialogFragmentBoothOver);
        return shadowOf(top).getNextStartedActivity();
    }

    @Test
    public void topShowsTagsBoothsNewsHistoryAndDp() throws Exception {
        TopActivity top = top();
        // タグ一覧(サーバーの3件と「すべて」)、先頭のタグのブース
        ListView tags = (ListView) top.findViewById(R.id.listView1);
        assertEquals(4, tags.getAdapter().getCount());
        assertEquals("ぬいぐるみ", tags.getAdapter().getItem(0));
        assertEquals(2, grid(top).getAdapter().getCount());
        // Position 0 is booth 1 and position 1 is booth 3; booth 2 belongs to another tag.
        assertEquals("くまのぬいぐるみ|台番号：1|1PLAY 100DP", card(top, 0));
        assertEquals("うさぎのぬいぐるみ|台番号：3|1PLAY 100DP", card(top, 1));
        // ログインボーナス込みのDP (ボーナスのダイアログは top() が待つ)
        assertEquals("510 DP", ((TextView) top.findViewById(R.id.my_dp)).getText().toString());
        // プレイ履歴は最近のブースから
        assertEquals(2, playHistory(top).getChildCount());

        // Tapping the tag at position 1 reloads the grid, which then holds only booth 2 at 200 DP.
        tags.performItemClick(null, 1, 1);
        StandInRule.await(() -> grid(top).getAdapter().getCount() == 1);
        assertEquals("ロボットフィギュア|台番号：2|1PLAY 200DP", card(top, 0));

        // お知らせは順に流れる
        MarqueeView marquee = (MarqueeView) top.findViewById(R.id.marqueeView1);
        // The marquee's private text field is read by reflection; the two waits require the first
        // news item to show before the second.
        StandInRule.await(() -> "年末キャンペーン開催中".equals(ReflectionHelpers.getField(marquee, "text")));
        StandInRule.await(() -> "メンテナンスのお知らせ".equals(ReflectionHelpers.getField(marquee, "text")));
    }

    @Test
    public void tappingABoothStartsPlayWithItsDetail() throws Exception {
        TopActivity top = top();
        Intent play = tapBooth(top, 0);
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(1, play.getIntExtra("booth_id", 0));
        assertEquals(1, play.getIntExtra("member_id", 0));
        assertEquals("false", play.getStringExtra("is_triple"));
        assertEquals(1, play.getIntExtra("activate", 0));
        assertEquals("くまのぬいぐるみ", play.getStringExtra("product_name_detail"));
        assertEquals("http://testing.example/images/11.png", play.getStringExtra("product_image_url"));
    }

    @Test
    public void aFullBoothShowsTheBoothOverDialog() throws Exception {
        TopActivity top = top();
        // Position 1 is booth 3, which the stub reports as full, so no activity starts and the
        // booth-over dialog shows instead.
        assertEquals(null, tapBooth(top, 1));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(top.getString(R.string.booth_connect_over_title), shadowOf(dialog).getTitle());
    }

    @Test
    public void tapsWorkAgainAfterAFailedDetailOrAFullHistoryBooth() throws Exception {
        TopActivity top = top();
        JSONObject first = rule.stubs.state.booth(1);
        first.put("booth_id", 99);   // gone from the server: its detail answers an error
        grid(top).performItemClick(null, 0, 0);
        StandInRule.await(() -> top.getSupportFragmentManager().findFragmentByTag("dialog") instanceof TopActivity.MyDialogFragmentErr);
        // With the id restored, a second tap must start play, so a failed detail request must not
        // leave taps blocked.
        first.put("booth_id", 1);
        assertEquals(1, tapBooth(top, 0).getIntExtra("booth_id", 0));

        JSONObject played = rule.stubs.state.booth(2);
        played.put("upper", "1");    // the play history's booth is full
        // The first history entry is booth 2, the most recent play; with upper set to "1" the stub
        // reports it as full.
        playHistory(top).getChildAt(0).performClick();
        StandInRule.await(() -> top.getSupportFragmentManager().findFragmentByTag("dialog") instanceof TopActivity.DialogFragmentBoothOver);
        played.put("upper", "0");
        // With upper set back to "0", the same entry must start play again after the booth-over
        // dialog.
        playHistory(top).getChildAt(0).performClick();
        StandInRule.await(() -> shadowOf(top).peekNextStartedActivity() != null);
        assertEquals(2, shadowOf(top).getNextStartedActivity().getIntExtra("booth_id", 0));
    }

    @Test
    public void tappingThePlayHistoryOpensThatBooth() throws Exception {
        TopActivity top = top();
        playHistory(top).getChildAt(0).performClick();
        StandInRule.await(() -> shadowOf(top).peekNextStartedActivity() != null);
        Intent play = shadowOf(top).getNextStartedActivity();
        assertEquals(2, play.getIntExtra("booth_id", 0));
        // Booth 2 is the triple booth, so the history path passes is_triple as "true" too.
        assertEquals("true", play.getStringExtra("is_triple"));
    }

    @Test
    public void theHelpIconOpensTheInquiryPageWithMailAndVersion() throws Exception {
        TopActivity top = top();
        top.findViewById(R.id.image_qa_top).performClick();
        // The help dialog is read only after the looper has run the click's work.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(top.getString(R.string.qa_title), shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(top).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // From the top screen the inquiry link carries only the URL-encoded mail and the app
        // version, with no booth or play id.
        assertEquals("https://support.example/app/inquiry?mail=taro%40example.com&app_ver=1.0", view.getDataString());
    }

    @Test
    public void anUnknownTokenGoesBackToTheLoginScreen() throws Exception {
        // The stub knows no token called "expired", so the app sends the user back to the login
        // screen and finishes the top screen.
        Intent intent = new Intent().putExtra("api_token", "expired");
        TopActivity top = Robolectric.buildActivity(TopActivity.class, intent).setup().get();
        StandInRule.await(() -> shadowOf(top).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(top).getNextStartedActivity().getComponent().getClassName());
        assertTrue(top.isFinishing());
    }
}
