/*
 * Checks that the payment screen loads the purchase page on the development host (Const.d_r_change
 * set to 0). Once the page has finished, the screen injects JavaScript that appends the session
 * token, app version, platform and the device's ANDROID_ID to the purchase link's href.
 */
package jp.dc7.dokodemocatcher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PaymentActivityTest {

    @Test
    public void loadsThePurchasePageAndGivesItsLinkTheSession() {
        Const.d_r_change = 0;
        Utils.token = "token-of-taro";
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3d4");
        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class).setup().get();
        WebView web = (WebView) payment.findViewById(R.id.webView);
        ShadowWebView shadow = shadowOf(web);
        assertEquals("http://staging.example/app/purchase/start", shadow.getLastLoadedUrl());

        // Robolectric's WebView loads nothing and fires no callbacks, so onPageFinished is called
        // by hand to make the screen build and evaluate the script.
        shadow.getWebViewClient().onPageFinished(web, "http://staging.example/app/purchase/start");
        assertEquals("var _url=document.getElementById('purchase_link').href;"
                + "_url+='?token=token-of-taro&app_ver=1.0&platform=android&_id=a1b2c3d4';"
                + "document.getElementById('purchase_link').href=_url;", shadow.getLastEvaluatedJavascript());
    }
}
