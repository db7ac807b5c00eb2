/*
 * Registers a new user from a mail address and a password. The register button builds the request
 * map, and GetRegistUser sends it through User_Api; the parsed reply reaches one of the parser
 * callbacks. On success the entered address goes on to SendMailActivity. On error the code decides
 * between three paths: clearing the stored token and returning to MainActivity, covering the
 * screen with a maintenance overlay, or showing the server message in a dialog. Each resume runs
 * the maintenance check, and Wi-Fi monitoring started in onStart is stopped in onPause.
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

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * 新規会員登録
 * メールアドレスとパスワードを送り、登録できたらメール送信画面へ
 */
public class NewAcountActivity extends FragmentActivity {
	/**
	 * Static so the static nested MyDialogFragmentErr can read it; it must be set before the
	 * dialog is shown and is shared by every instance of this screen.
	 */
	private static String api_error_message;
	private String app_ver;
	private EditText new_acount_mail;
	private EditText new_acount_pass;
	/**
	 * Captured at click time so the success callback forwards the address that was actually sent,
	 * even if the field changes while the request runs.
	 */
	private String Param_mail;
	private View view;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_new_acount);

		app_ver = Utils.getVersionName(getApplicationContext());

		new_acount_mail = (EditText) findViewById(R.id.new_acount_mail);
		new_acount_pass = (EditText) findViewById(R.id.new_acount_pass);

		//登録
		Button bt = (Button) findViewById(R.id.button_regist);
		bt.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Param_mail = new_acount_mail.getText().toString();

				ArrayMap<String, Object> param_regist = new ArrayMap<String, Object>();
				param_regist.put("platform", "android");
				param_regist.put("app_ver", app_ver);
				param_regist.put("mail", Param_mail);
				param_regist.put("pass", new_acount_pass.getText().toString());

				GetRegistUser(param_regist);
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
		ApplicationController.sendGAScreen(this, "新規会員登録");
		//wifi監視
		Context context = getApplicationContext();
		Utils.getWifiStatus(context);
	}

	@Override
	public void onPause() {
		// Removes Const.runnable from the shared Const.handler_wifi, pairing with the Wi-Fi check
		// started in onStart.
		super.onPause();
		//wifi監視
		Const.handler_wifi.removeCallbacks(Const.runnable);
	}

	//戻る
	public void onClickBack(View view){
		finish();
		// Passing 0 for both animations closes the screen without a transition.
		overridePendingTransition(0, 0);
	}

	/**
	 * 会員登録APIとの通信
	 */
	private void GetRegistUser(ArrayMap<String, Object> param) {

		User_Api.apiRegistUser(param, new TransactionAction() {

			@Override
			public void perform(Object args) {
				User_Api.apiResponseParser(args, new TransactionAction() {

					@Override
					public void perform(Object api_jsondata) {
						Log.d("user/regist:true", "user/regist:true");
						//メール送信画面へ
						Intent i = new Intent(getApplicationContext(), SendMailActivity.class);
						i.putExtra("Param_mail", Param_mail);
						startActivity(i);
						finish();
					}
				}, new TransactionAction_Err() {

					@Override
					public void perform(String error_code, String error_message) {
						Log.d("user/regist:false", "user/regist:false");
						Log.d("エラーコード", error_code);
						Log.d("エラーメッセージ", error_message);

						// Error codes arrive as strings, so the numeric constants are compared
						// through String.valueOf. A token error wipes the whole PlayerToken
						// preferences file before going to the login screen.
						if (error_code.equals(String.valueOf(Const.error_code_token))) {
							SharedPreferences PlaySettings = getSharedPreferences("PlayerToken", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = PlaySettings.edit();
							editor.clear();
							editor.apply();
							//ログイン画面へ
							Intent intent = new Intent(getApplicationContext(), MainActivity.class);
							// NEW_TASK with CLEAR_TOP removes the activities above MainActivity,
							// so Back cannot return here.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							finish();
						} else if (error_code.equals(String.valueOf(Const.error_code_mnt))) {
							LayoutInflater inflater = getLayoutInflater();
							ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
									ViewGroup.LayoutParams.MATCH_PARENT,
									ViewGroup.LayoutParams.MATCH_PARENT);
							view = inflater.inflate(R.layout.mnt_msg, null);
							// Making the overlay clickable lets it consume taps, so the form
							// underneath cannot be used during maintenance.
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
		// A new fragment is created for each error, always under the tag "dialog".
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
		// Reapplies full screen each time window focus changes, including after the error dialog
		// closes.
		Utils.setFullScrean(this);
	}

	/**
	 * カリグラフィー
	 */
	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}
}
