/*
 * Reuses the password change screen for the step after logging in with a temporary password. It
 * swaps the title and takes the token from the api_token intent extra. On success it stores the
 * mail extra, removes any saved password and opens TopActivity with the same token.
 */
package jp.dc7.dokodemocatcher;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

/**
 * 仮パスワードでログインした後の新パスワード設定
 * パスワード変更画面と同じ。トークンはログイン画面から受け取り(api_token)、
 * 変更できたらログイン情報(mail)を保存してトップ画面へ
 */
public class NewPassActivity extends PassWordChangeActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView title = (TextView) findViewById(R.id.pass_change_title);
		title.setText(R.string.new_pass_title);
	}

	@Override
	protected String getToken() {
		return getIntent().getStringExtra("api_token");
	}

	@Override
	protected String getScreenName() {
		return "新パスワード設定";
	}

	@Override
	protected void onChangedPassWord(String pass) {
		//ログイン情報を端末に保存（パスワードは保存しない）
		SharedPreferences logindata = getSharedPreferences("LoginData", MODE_PRIVATE);
		SharedPreferences.Editor logiinedit = logindata.edit();
		logiinedit.putString("mail", getIntent().getStringExtra("mail"));
		logiinedit.remove("pass");
		logiinedit.apply();

		Intent i = new Intent(getApplicationContext(), TopActivity.class);
		// getToken rereads the same extra, so TopActivity gets the token that was sent to the API.
		i.putExtra("api_token", getToken());
		startActivity(i);
		overridePendingTransition(R.layout.in_right, R.layout.out_left);
		finish();
	}
}
