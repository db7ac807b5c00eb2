/*
 * Drives the login screen under Robolectric against the stub servers that the rule starts for each
 * test. The login helper fills in mail and password, clicks the login button and pumps the main
 * looper until either a next activity or a dialog appears. The tests then inspect the started
 * intent, the error dialog, the saved preferences, the maintenance overlay and the network toast.
 * The app's HTTP work runs on real threads, so waits for a server answer go through
 * StandInRule.await instead of a single looper idle.
 */
package jp.dc7.dokodemocatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public StandInRule rule = new StandInRule();

    /**
     * Waits for either outcome, so the same helper serves the successful login and the
     * wrong-password test.
     */
    private MainActivity login(String mail, String pass) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.editText_Login)).setText(mail);
        ((EditText) main.findViewById(R.id.editText_PassWord)).setText(pass);
        main.findViewById(R.id.button1).performClick();
        // The wait uses peek, which leaves the started intent queued; callers can then take it
        // with getNextStartedActivity.
        StandInRule.await(() -> shadowOf(main).peekNextStartedActivity() != null || ShadowDialog.getLatestDialog() != null);
        return main;
    }

    @Test
    public void loginOpensTopWithTheTokenAndKeepsTheMailButNotThePassword() throws Exception {
        MainActivity main = login("taro@example.com", "password1");
        Intent top = shadowOf(main).getNextStartedActivity();
        assertEquals(TopActivity.class.getName(), top.getComponent().getClassName());
        // The stub's token table maps each issued token to a member id, so getting 1 back shows
        // the intent carries a token the server issued for taro.
        assertEquals(Integer.valueOf(1), rule.stubs.state.tokens.get(top.getStringExtra("api_token")));

        // A fresh activity reads the LoginData preferences again: the mail is restored, the
        // password field stays empty and no pass key is stored.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("taro@example.com", ((EditText) next.findViewById(R.id.editText_Login)).getText().toString());
        assertEquals("", ((EditText) next.findViewById(R.id.editText_PassWord)).getText().toString());
        assertFalse(next.getSharedPreferences("LoginData", Context.MODE_PRIVATE).contains("pass"));
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        MainActivity main = login("taro@example.com", "wrong");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("メールアドレスまたはパスワードが違います", shadowOf(dialog).getMessage().toString());
        // getNextStartedActivity returns null when nothing was started, so a failed login must
        // leave the user on this screen.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void termsAndPrivacyOpenFromTheLoginScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.textView_kiyaku).performClick();
        // The looper is idled so the click's dialog is on screen before
        // ShadowDialog.getLatestDialog is read; the same is done for the second link.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.kiyaku_label), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
        main.findViewById(R.id.textView_privacy).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.privacy_label), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
    }

    @Test
    public void maintenanceLaysTheOverlayOnResume() throws Exception {
        // This is set before the activity is built, so the stub already answers with maintenance
        // when the screen first checks the status.
        rule.stubs.state.maintenance = true;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The overlay view only exists once the answer has arrived; until then findViewById
        // returns null and the wait keeps polling.
        StandInRule.await(() -> main.findViewById(R.id.view_mnt_msg) != null);
        assertTrue(main.findViewById(R.id.view_mnt_msg).isShown());
    }

    @Test
    public void noActiveNetworkShowsTheScanToast() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The active network is removed after setup, and then 3 s of the app's clock are run so
        // that work posted with a delay sees no network.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNotNull(ShadowToast.getLatestToast());
        assertEquals(main.getString(R.string.scan_msg), ShadowToast.getTextOfLatestToast());
    }
}
