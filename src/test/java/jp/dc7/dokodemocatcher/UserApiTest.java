package jp.dc7.dokodemocatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.util.ArrayMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Robolectric supplies the Android classes used here, such as ArrayMap, on the JVM. JUnit makes a
 * new instance for each test, so the three outcome holders start empty every time.
 */
@RunWith(RobolectricTestRunner.class)
public class UserApiTest {

    @Rule
    public StandInRule rule = new StandInRule();

    /**
     * Exactly one of these should be set per request: ok gets the data, err gets "code:message"
     * and fail gets the failure callback's argument. AtomicReference is used because the callbacks
     * may run on another thread.
     */
    private final AtomicReference<Object> ok = new AtomicReference<>();
    private final AtomicReference<String> err = new AtomicReference<>();
    private final AtomicReference<Object> fail = new AtomicReference<>();

    private void login(String mail, String pass) throws Exception {
        ArrayMap<String, Object> param = new ArrayMap<>();
        param.put("platform", "android");
        param.put("mail", mail);
        param.put("pass", pass);
        User_Api.apiUserLogin(param, parser());
        // Waits for any of the three outcomes, not only success, so a failing login does not hang
        // the test.
        StandInRule.await(() -> ok.get() != null || err.get() != null || fail.get() != null);
    }

    private TransactionAction parser() {
        return new TransactionAction() {
            @Override
            public void perform(Object args) {
                User_Api.apiResponseParser(args, new TransactionAction() {
                    @Override
                    public void perform(Object data) {
                        ok.set(data);
                    }
                }, new TransactionAction_Err() {
                    @Override
                    public void perform(String error_code, String error_message) {
                        err.set(error_code + ":" + error_message);
                    }
                }, new TransactionAction() {
                    @Override
                    public void perform(Object args) {
                        fail.set(args);
                    }
                });
            }
        };
    }

    @Test
    public void loginWithTheRightPasswordGivesTokenAndLoginType() throws Exception {
        login("taro@example.com", "password1");
        ArrayMap<String, Object> data = (ArrayMap<String, Object>) ok.get();
        assertNotNull(data.get("token"));
        // "0" means the account's own password was used, rather than a temporary one.
        assertEquals("0", data.get("login_type"));
        assertEquals(Integer.valueOf(1), rule.stubs.state.tokens.get(data.get("token")));
    }

    @Test
    public void wrongPasswordReachesErrWithTheServersCodeAndMessage() throws Exception {
        login("taro@example.com", "nope");
        assertEquals(Const.error_code_validation + ":メールアドレスまたはパスワードが違います", err.get());
    }

    @Test
    public void noServerListeningRunsFail() throws Exception {
        rule.stubs.stop();
        login("taro@example.com", "password1");
        assertNotNull(fail.get());
        // A connection failure must reach only fail, never ok or err.
        assertTrue(ok.get() == null && err.get() == null);
    }

    @Test
    public void aBodyThatIsNotAJsonObjectRunsFail() throws Exception {
        ArrayMap<String, Object> args = new ArrayMap<>();
        // This page is outside /api/, so the answer is not the API's JSON object and the parser
        // has to take the fail path.
        args.put("url", "http://testing.example/");
        args.put("endpoint", "index.html");
        args.put("params", new ArrayMap<String, Object>());
        args.put("callback", parser());
        Utils.apiRequest(args);
        StandInRule.await(() -> ok.get() != null || err.get() != null || fail.get() != null);
        assertNotNull(fail.get());
    }
}
