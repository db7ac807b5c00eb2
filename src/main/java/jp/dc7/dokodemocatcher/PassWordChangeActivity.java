/*
 * Changes the user's password after checking that both entries match. The button handler builds
 * the request with getToken, and GetChangePassWord sends it through User_Api. On success the
 * parser calls onChangedPassWord. On error it clears the stored token and returns to MainActivity,
 * shows a maintenance overlay, or displays the server message. getToken, getScreenName and
 * onChangedPassWord are the hooks a subclass overrides, and subclasses reach this layout's views
 * after calling super.onCreate.
 */
package jp.dc7.dokodemocatcher;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.ArrayMap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * パスワード変更(プロフィール編集から)
 * 新しいパスワードを2回入力し、一致したらトークンと一緒に送る。
 * NewPassActivity(仮パスワードでのログイン後)はこの画面を継承し、
 * getToken / getScreenName / onChangedPassWord を差し替える。
 */
public class PassWordChangeActivity extends FragmentActivity {
	/**
	 * Static so the static nested MyDialogFragmentErr can read it; it must be set before each show
	 * and is shared by every instance of this screen and its subclasses.
	 */
	private static String api_error_message;
	private String app_ver;
	private EditText new_pass;
	private EditText new_pass_confirm;
	private View view;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_password_change);

		app_ver = Utils.getVersionName(getApplicationContext());

		new_pass = (EditText) findViewById(R.id.new_pass);
		new_pass_confirm = (EditText) findViewById(R.id.new_pass_confirm);

		//変更
		Button bt = (Button) findViewById(R.id.button_pass_change);
		bt.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String pass = new_pass.getText().toString();
				//確認用と一致しなければ送らない
				if (!pass.equals(new_pass_confirm.getText().toString())) {
					GetDataErr(getResources().getString(R.string.pass_mismatch_msg));
					return;
				}
				ArrayMap<String, Object> param_change_password = new ArrayMap<String, Object>();
				param_change_password.put("platform", "android");
				param_change_password.put("app_ver", app_ver);
				param_change_password.put("token", getToken());
				param_change_password.put("pass", pass);

				// The plain password is passed separately so the success hook receives it without
				// reading the request map.
				GetChangePassWord(param_change_password, pass);
			}
		});
	}

	//APIに渡すトークン
	protected String getToken() {
		// Defaults to the shared Utils.token; an override changes both the request and any later
		// use of getToken.
		return Utils.token;
	}

	//GAの画面名
	protected String getScreenName() {
		return "パスワード変更";
	}

	//変更できたとき
	protected void onChangedPassWord(String pass) {
		Toast.makeText(getApplicationContext(), R.string.pass_change_msg, Toast.LENGTH_SHORT).show();
		finish();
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
		// Uses the overridable name, so a subclass reports its own screen name.
		ApplicationController.sendGAScreen(this, getScreenName());
		//wifi監視
		Context context = getApplicationContext();
		Utils.getWifiStatus(context);
	}

	@Override
	public void onPause() {
		super.onPause();
		//wifi監視
		Const.handler_wifi.removeCallbacks(Const.runnable);
	}

	//戻る
	public void onClickBack(View view){
		finish();
		overridePendingTransition(0, 0);
	}

	/**
	 * パスワード変更APIとの通信
	 */
	private void GetChangePassWord(ArrayMap<String, Object> param, final String pass) {

		User_Api.apiChangePassWord(param, new TransactionAction() {

			@Override
			public void perform(Object args) {
				User_Api.apiResponseParser(args, new TransactionAction() {

					@Override
					public void perform(Object api_jsondata) {
						Log.d("user/change-password:true", "user/change-password:true");
						// Runs the overridable hook: here it shows a toast and closes, and a
						// subclass may navigate elsewhere instead.
						onChangedPassWord(pass);
					}
				}, new TransactionAction_Err() {

					@Override
					public void perform(String error_code, String error_message) {
						Log.d("user/change-password:false", "user/change-password:false");
						Log.d("エラーコード", error_code);
						Log.d("エラーメッセージ", error_message);

						// Codes are compared as strings; a token error wipes the whole PlayerToken
						// preferences file before the login screen opens.
						if (error_code.equals(String.valueOf(Const.error_code_token))) {
							SharedPreferences PlaySettings = getSharedPreferences("PlayerToken", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = PlaySettings.edit();
							editor.clear();
							editor.apply();
							//ログイン画面へ
							Intent intent = new Intent(getApplicationContext(), MainActivity.class);
							// CLEAR_TOP with NEW_TASK drops the screens above MainActivity, so
							// Back cannot return here.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							finish();
						} else if (error_code.equals(String.valueOf(Const.error_code_mnt))) {
							LayoutInflater inflater = getLayoutInflater();
							ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
									ViewGroup.LayoutParams.MATCH_PARENT,
									ViewGroup.LayoutParams.MATCH_PARENT);
							view = inflater.inflate(R.layout.mnt_msg, null);
							// A clickable overlay consumes taps, so the form beneath cannot be
							// used during maintenance.
							view.setClickable(true);
							addContentView(view, params);
						} else {
							GetDataErr(error_message);
						}
					}
				}, new TransactionAction() {

					@Override
					public void perform(Object args) {

					}
				});
			}
		});
	}

	/**
	 * エラーメッセージ表示
	 */
	private void GetDataErr(String error_message) {
		api_error_message = error_message;
		MyDialogFragmentErr dialog = new MyDialogFragmentErr();
		// A fresh fragment is created for each error, always under the tag "dialog".
		dialog.show(getSupportFragmentManager(), "dialog");
	}

	/**
	 * MyDialogFragmentErrクラス:DialogFragmentのサブクラスを定義
	 */
	public static class MyDialogFragmentErr extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(api_error_message);
			builder.setPositiveButton(R.string.close_msg, null);
			return builder.create();
		}
	}

	/**
	 * フルスクリーン表示
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Reapplies full screen whenever window focus changes, including after the error dialog
		// closes.
		Utils.setFullScrean(this);
	}

	/**
	 * カリグラフィー
	 */
	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the base context with Calligraphy so its font handling applies to this screen.
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}
}
