/*
 * Confirmation screen that shows the mail address passed in the "Param_mail" extra. Its button
 * returns to MainActivity with that address and the action "register". Like the reissue screen, it
 * runs the maintenance check on resume, sets fullscreen, and starts and stops wifi monitoring with
 * the lifecycle.
 */
package jp.dc7.dokodemocatcher;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SendMailActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_send_mail_new);

		Intent intent = getIntent();
		// If the extra is missing, data is null and the TextView shows nothing.
		String data = intent.getStringExtra("Param_mail"); //Key値からValueを取り出す
		//メールテキスト表示
		TextView mail_acount = (TextView) findViewById(R.id.mail_acount);
		mail_acount.setText(data);

		//MainActivityに遷移
		Button bt = (Button) findViewById(R.id.button1);
		bt.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(),MainActivity.class);
				// With CLEAR_TOP plus SINGLE_TOP, an existing MainActivity in the task keeps its
				// instance. The activities above it are cleared, and it receives these extras
				// through onNewIntent instead of being recreated.
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				// data is the local read in onCreate, so the address shown is the one sent on.
				i.putExtra("email", data);
				i.putExtra("action", "register");
				startActivityForResult(i, 123);
				finish();
			}
		});
	}
	//メンテナンスチェック
	@Override
	public void onResume() {
		super.onResume();
		Log.d("OnResume:Mnt", "OnResume:Mnt");
		User_Api.runSystemMntApi(this);
	}
	@Override
	public void onStart() {
		super.onStart();

		//フルスクリーン
		Utils.setFullScrean(this);
		ApplicationController.sendGAScreen(this,"メール送信画面");

		//wifi監視
		Context context = getApplicationContext();
		Utils.getWifiStatus(context);

	}
	@Override
	public void onPause() {
		super.onPause();
		//wifi監視削除
		Const.handler_wifi.removeCallbacks(Const.runnable);

	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.action_settings:
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	/**
	 * フルスクリーンのコールバック
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		Utils.setFullScrean(this);
	}
	/**
	 * カリグラフィー
	 *
	 * @param newBase
	 */
	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}

	//戻る
	public void onClickBack(View view){
		finish();
		overridePendingTransition(0, 0);
	}
}
