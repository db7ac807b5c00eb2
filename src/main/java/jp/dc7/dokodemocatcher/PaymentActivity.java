/*
 * Shows the purchase start page in a WebView and, once that page has loaded, rewrites the href of
 * its purchase_link element so the link carries the player token, app version, platform and device
 * id as query parameters. onCreate fills the fields that ViewClient.onPageFinished reads, so the
 * URL match and the non-empty checks there depend on onCreate having run first.
 */
package jp.dc7.dokodemocatcher;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class PaymentActivity extends Activity {
	private WebView myWebView;

	private String app_ver = "";
	private String payment_url = "";
	private String token = "";
	private String Platform = "";


	@SuppressLint("SetJavaScriptEnabled")
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		/* Set Title Bar Hidden */
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_payment);
		myWebView = (WebView) findViewById(R.id.webView);
		WebSettings webSettings = myWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		myWebView.setWebViewClient(new ViewClient());
		// Const.d_r_change equal to 1 picks the first address and any other value picks the
		// second. payment_url must be set before loadUrl, because onPageFinished compares each
		// finished URL to it.
		if (Const.d_r_change == 1) {
			payment_url = "https://shop.example/app/purchase/start";
		} else {
			payment_url = "http://staging.example/app/purchase/start";	
		}
		app_ver = Utils.getVersionName(getApplicationContext());
		// Utils.token is read once here, and if it is empty the link on the page is left
		// unchanged.
		token = Utils.token;	
		Platform = "android";
		myWebView.loadUrl(payment_url);
	}


	public void onClickBack(View view) {
		finish();
		overridePendingTransition(0, 0);
	}

	/**
	 * The base context is wrapped by the Calligraphy library before it is attached, so that
	 * library's fonts apply to the views this activity inflates.
	 */
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}


	/*==============JavaScript_Evaluate========================*/
	public final class ViewClient extends android.webkit.WebViewClient {
		/**
		 * Runs for every page that finishes loading. It only rewrites the link when the URL equals
		 * payment_url exactly and all three values are non-empty, so a redirect or an added query
		 * string skips the rewrite.
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			Log.d("ページを表示完了:表示URL=", url);
			String Script = "";
			if((url.equals(payment_url)) &&
					(!app_ver.isEmpty()) &&
					(!token.isEmpty() &&	!Platform.isEmpty())) {
				Script = "var _url=document.getElementById('purchase_link').href;" +
						"_url+='?token=" + token +
						"&app_ver=" + app_ver +
						"&platform=" + Platform +
						"&_id=" + Utils.getAndroidId(getApplicationContext()) + 
						"';document.getElementById('purchase_link').href=_url;";

				// evaluateJavascript exists only from API 19, so older devices run the same script
				// through a javascript: URL instead.
				if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {// API Level >= 19:KITKAT
					Log.d("API >=19","API >=19");
					view.evaluateJavascript(Script,null);
				} else { // API Level < 19
					Log.d("API <=19","API <=19");
					view.loadUrl("javascript:" + Script);
				}
			}
		}
	}
	/*================End JavaScript_Evaluate================*/



}
