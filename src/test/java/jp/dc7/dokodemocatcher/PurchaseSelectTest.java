/*
 * Checks the purchase chooser, a CustomDialogFragmentSelect, shown from the top screen's DP button
 * and from the play screen's buy action. choose runs the pending fragment transactions, finds the
 * chooser by its "dialog" tag, clicks one of its buttons and returns the class name of the
 * activity that click starts. From the top screen the positive button opens DpStoreActivity; from
 * the play screen the negative button opens PaymentActivity.
 */
package jp.dc7.dokodemocatcher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchaseSelectTest {

    @Rule
    public StandInRule rule = new StandInRule();

    /** The chooser the activity shows, and the screen its button opens. */
    private String choose(FragmentActivity activity, int button) {
        // The chooser is added by a pending transaction; without executing it, findFragmentByTag
        // returns null.
        activity.getSupportFragmentManager().executePendingTransactions();
        CustomDialogFragmentSelect select =
                (CustomDialogFragmentSelect) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        ((AlertDialog) select.getDialog()).getButton(button).performClick();
        // The started intent is read only after the looper has run the click's work.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void topsDpButtonOffersGooglePlayWhichOpensTheStore() {
        Intent intent = new Intent().putExtra("api_token", rule.loggedIn(1));
        TopActivity top = Robolectric.buildActivity(TopActivity.class, intent).setup().get();
        top.findViewById(R.id.button_dp).performClick();
        assertEquals(DpStoreActivity.class.getName(), choose(top, AlertDialog.BUTTON_POSITIVE));
    }

    @Test
    public void playsBuyButtonOffersTheWebWhichOpensThePurchasePage() {
        // loggedIn is called for its effect of setting Utils.token; the token it returns is not
        // used here.
        rule.loggedIn(1);
        Intent intent = new Intent().putExtra("booth_id", 1).putExtra("member_id", 1).putExtra("is_triple", "false")
                .putExtra("activate", 1).putExtra("product_name_detail", "くまのぬいぐるみ");
        PlayActivity play = Robolectric.buildActivity(PlayActivity.class, intent).setup().get();
        // onClickBuy is called directly with a null view instead of through a click on a button.
        play.onClickBuy(null);
        assertEquals(PaymentActivity.class.getName(), choose(play, AlertDialog.BUTTON_NEGATIVE));
    }
}
