/*
 * Robolectric tests of the DP store screen, run against the StandInRule stub server and the test
 * hooks in IabHelper. Each test logs in member 1, whose balance starts at 500 DP by these
 * assertions, opens the store and waits for its package buttons. The tests then follow a charge
 * through user/start-charge and user/complete-charge as recorded in the stub's lastRequest. They
 * check the balance with a direct get-info call and inspect the ChargeData preferences that hold
 * an interrupted charge. leaveUnfinishedCharge writes those preferences by hand, so the resume and
 * cancel paths on entry can be tested.
 */
package jp.dc7.dokodemocatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.util.ArrayMap;
import android.util.Base64;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.trivialdrivesample.util.IabHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class DpStoreActivityTest {

    @Rule
    public StandInRule rule = new StandInRule();

    /**
     * Set by openStore so tests can read the activity's strings afterwards.
     */
    private DpStoreActivity store;

    @Before
    public void logIn() {
        rule.loggedIn(1);
    }

    /** Opens the store and waits until its package buttons are in place. */
    private LinearLayout openStore() throws Exception {
        store = Robolectric.buildActivity(DpStoreActivity.class).setup().get();
        final LinearLayout list = (LinearLayout) store.findViewById(R.id.LinearLayout_dp);
        // Packages arrive from the server asynchronously, so the layout starts empty.
        StandInRule.await(() -> list.getChildCount() > 0);
        return list;
    }

    private Map<String, String> awaitRequest(String endpoint) throws Exception {
        // The stub keeps each endpoint's latest parameters under its path, so the key appearing
        // means the app has sent that call.
        StandInRule.await(() -> rule.stubs.api.lastRequest.containsKey(endpoint));
        return rule.stubs.api.lastRequest.get(endpoint);
    }

    /** The member's DP as user/get-info gives it. */
    private int infoPoint() throws Exception {
        // Calls the API directly, not through the screen, and gives apiResponseParser only a
        // success handler; err and fail are passed as null.
        final AtomicReference<Object> data = new AtomicReference<>();
        ArrayMap<String, Object> param = new ArrayMap<>();
        param.put("platform", "android");
        param.put("token", Utils.token);
        User_Api.apiGetInfo(param, new TransactionAction() {
            @Override
            public void perform(Object args) {
                User_Api.apiResponseParser(args, new TransactionAction() {
                    @Override
                    public void perform(Object args) {
                        data.set(args);
                    }
                }, null, null);
            }
        });
        StandInRule.await(() -> data.get() != null);
        // point is read from the data map that apiResponseParser hands to the success handler.
        return Utils.ObjectToCastInt(((ArrayMap<String, Object>) data.get()).get("point"));
    }

    private SharedPreferences chargeData() {
        // These preferences keep the productId, code and encryptedString of a charge that has not
        // been completed.
        return RuntimeEnvironment.getApplication().getSharedPreferences("ChargeData", Context.MODE_PRIVATE);
    }

    private AlertDialog awaitDialog(final String message) throws Exception {
        // Waits for an alert with exactly this message, so an earlier alert that is still the
        // latest one is skipped.
        StandInRule.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void listsTheServersPackagesWithTaxAndTheBargainAgainstTheFirst() throws Exception {
        LinearLayout list = openStore();
        List<String> texts = new ArrayList<>();
        // Button extends TextView, so the loop collects both the package labels and the bargain
        // lines. At the base rate of 100 DP for ¥110, ¥550 buys 500 DP, so 550 DP shows 50 DP
        // extra; ¥1,100 buys 1000 DP, so 1200 DP shows 200 extra.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof TextView) {
                texts.add(((TextView) list.getChildAt(i)).getText().toString());
            }
        }
        // 100DP ¥110 が基準。WEB限定 (android_product_id 空) は出ない
        assertEquals(Arrays.asList("100 DP\n¥110", "550 DP\n¥550", "(50DPお得)",
                "1200 DP\n¥1,100", "(200DP 2回分お得)"), texts);
        assertTrue(list.getChildAt(0) instanceof Button);
    }

    @Test
    public void anUnpaidPurchaseCompletesAsCancelledAndLeavesTheDp() throws Exception {
        openStore().getChildAt(0).performClick();
        // Without a paid purchase set up, the first button's purchase does not go through.
        // complete-charge then reports result "4" with an empty receipt, and the balance stays at
        // 500.
        assertEquals("dp_100", awaitRequest("user/start-charge").get("android_product_id"));
        Map<String, String> complete = awaitRequest("user/complete-charge");
        assertEquals("4", complete.get("result"));
        assertEquals("", complete.get("receipt"));
        assertEquals(500, infoPoint());
    }

    @Test
    public void aPaidPurchaseIsConsumedCompletedAndCredited() throws Exception {
        LinearLayout list = openStore();
        // The hook makes the next purchase succeed, so clicking the second child, the 550 DP
        // button, buys it.
        IabHelper.payNextPurchaseForTest();
        list.getChildAt(1).performClick();
        Map<String, String> complete = awaitRequest("user/complete-charge");
        assertEquals("1", complete.get("result"));
        // The receipt is Base64 of the purchase JSON followed by '#' and the signature, so the
        // JSON is taken up to the last '#'.
        String receipt = new String(Base64.decode(complete.get("receipt"), Base64.DEFAULT), StandardCharsets.UTF_8);
        assertEquals("dp_550", new JSONObject(receipt.substring(0, receipt.lastIndexOf('#'))).getString("productId"));
        awaitDialog("550DPをチャージしました");
        // 500 plus 550 gives 1050. The pending charge code must be gone once the charge is
        // completed.
        assertEquals(1050, infoPoint());
        assertFalse(chargeData().contains("code"));
    }

    /** A charge of 1200 DP whose consume went through but whose complete-charge did not, as ChargeErr leaves it. */
    private void leaveUnfinishedCharge() throws Exception {
        // Charge C1 belongs to member 1 and uses the third stub package (index 2), the 1200 DP one
        // matching the productId written below.
        rule.stubs.state.charges.put("C1", new JSONObject().put("member_id", 1)
                .put("package", rule.stubs.state.packages.getJSONObject(2)));
        String receipt = new JSONObject().put("productId", "dp_1200").put("developerPayload", "p") + "#signature";
        // commit writes synchronously, so the values are in place when the store opens.
        chargeData().edit().putString("productId", "dp_1200").putString("code", "C1")
                .putString("encryptedString", Base64.encodeToString(receipt.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT))
                .commit();
    }

    @Test
    public void resumingAnUnfinishedChargeOnEntryCompletesIt() throws Exception {
        leaveUnfinishedCharge();
        openStore();
        // On entry the store asks about the leftover charge, and the negative button chosen here
        // resumes it.
        awaitDialog(store.getString(R.string.charge_reset_msg)).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Map<String, String> complete = awaitRequest("user/complete-charge");
        assertEquals("C1", complete.get("code"));
        assertEquals("1", complete.get("result"));
        awaitDialog("1200DPをチャージしました");
        // 500 plus 1200 gives 1700, and every ChargeData entry is cleared afterwards.
        assertEquals(1700, infoPoint());
        assertTrue(chargeData().getAll().isEmpty());
    }

    @Test
    public void resumingWithNoInventoryFromTheStoreStillCompletesTheCharge() throws Exception {
        // With billing unavailable there is no inventory to consult, yet the stored code and
        // receipt are enough to complete C1.
        IabHelper.billingUnavailableForTest();
        leaveUnfinishedCharge();
        openStore();
        awaitDialog(store.getString(R.string.charge_reset_msg)).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("C1", awaitRequest("user/complete-charge").get("code"));
        awaitDialog("1200DPをチャージしました");
    }

    @Test
    public void cancellingAnUnfinishedChargeClearsIt() throws Exception {
        leaveUnfinishedCharge();
        openStore();
        // The positive button discards the leftover charge: the preferences are cleared, no
        // complete-charge is sent and the balance stays at 500.
        awaitDialog(store.getString(R.string.charge_reset_msg)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandInRule.await(() -> chargeData().getAll().isEmpty());
        assertEquals(500, infoPoint());
        assertFalse(rule.stubs.api.lastRequest.containsKey("user/complete-charge"));
    }
}
