/*
 * Runs the login screen. It prefills the email and password from the LoginData preferences, or the
 * email passed in after registration. The login button sends the credentials through User_Api. On
 * success the token is stored in the PlayerToken preferences, and login_type routes the user to
 * TopActivity or to a password change screen. Failures clear the token, overlay a maintenance view
 * or show an error dialog, depending on the error code. Other links open account creation,
 * password reissue, and terms or privacy dialogs. The back key asks for confirmation before
 * finishing.
 */
package jp.dc7.dokodemocatcher;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.ArrayMap;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MainActivity extends FragmentActivity {

	private static final String TAG = "MainActivity";

	private View view;
	/**
	 * Holds the last successfully parsed login response. It is overwritten on each attempt.
	 */
	private ArrayMap<String, Object> Jsondata;

	private String api_token;
	private String api_login_type;
	/**
	 * Static so the static nested dialog fragments can read it. It must be set before a dialog is
	 * shown, because each dialog reads it when it is created.
	 */
	private static String api_error_message;
	private String app_ver;
	private EditText editText_Login;
	private EditText editText_PassWord;
	private String save_mail;
	private String save_pass;
	/**
	 * Captured when login is clicked, so the success callback saves the submitted email even if
	 * the field has since changed.
	 */
	private String Param_mail;
	private String Param_pass;
	private TextView publish_pass;
	private String param_email = "";
	private String param_action = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main_new);

		app_ver = Utils.getVersionName(getApplicationContext());

		editText_Login = (EditText) findViewById(R.id.editText_Login);
		editText_PassWord = (EditText) findViewById(R.id.editText_PassWord);
		publish_pass = (TextView) findViewById(R.id.publish_pass);

		// The saved password is normally absent, because a successful type-0 login removes it, so
		// the field usually starts empty.
		SharedPreferences LoginData = getSharedPreferences("LoginData", MODE_PRIVATE);
		save_mail = LoginData.getString("mail", "");
		save_pass = LoginData.getString("pass", "");

		editText_Login.setText(save_mail);
		editText_PassWord.setText(save_pass);

		//登録完了後の遷移ならメールアドレスを入力済みにする
		Intent intent = getIntent();
		this.param_email = intent.getStringExtra("email");
		this.param_action = intent.getStringExtra("action");

		// Only an intent with action "register" and an email records the tracking event and
		// overrides the saved email.
		if (param_email != null && param_action != null && param_action.equals("register")) {
			AdjustEvent event = new AdjustEvent("fia8d3");
			Adjust.trackEvent(event);
			editText_Login.setText(param_email);
		}

		publish_pass.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent i = new Intent(getApplicationContext(), PublishPassActivity.class); //追加したアクティビティクラスを指定します。
				startActivityForResult(i, 123); //requestCodeは適当な数字
			}
		});


		Button bt = (Button) findViewById(R.id.button1);
		//リスナ登録
		bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				SpannableStringBuilder Logintext = (SpannableStringBuilder) editText_Login.getText();
				SpannableStringBuilder Passtext = (SpannableStringBuilder) editText_PassWord.getText();

				Param_mail = Logintext.toString();
				Param_pass = Passtext.toString();


				// Request body for user login. Country and language come from Utils and are sent
				// with the platform and app version.
				ArrayMap<String, Object> param_login = new ArrayMap<>();
				param_login.put("platform", "android");
				param_login.put("app_ver", app_ver);
				param_login.put("mail", Param_mail);
				param_login.put("pass", Param_pass);
				param_login.put("country", Utils.getCountry());
				param_login.put("language", Utils.getLanguage());

				GetRoginApi(param_login);
			}
		});


		Button bt2 = (Button) findViewById(R.id.button2);
		//リスナ登録
		bt2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent i = new Intent(getApplicationContext(), NewAcountActivity.class); //追加したアクティビティクラスを指定します。
				startActivityForResult(i, 123); //requestCodeは適当な数字
				overridePendingTransition(R.layout.in_right, R.layout.out_left);
			}
		});


		TextView kiyaku = (TextView) findViewById(R.id.textView_kiyaku);
		kiyaku.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ApplicationController.sendGAScreen(getApplicationContext(), "利用規約");
				CustomDialogFragmentKiyaku cdf = new CustomDialogFragmentKiyaku();
				cdf.show(getSupportFragmentManager(), "dialog");
			}
		});
		TextView textView_privacy = (TextView) findViewById(R.id.textView_privacy);
		textView_privacy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ApplicationController.sendGAScreen(getApplicationContext(), "プライバシーポリシー");
				CustomDialogFragmentPrivacy cdf = new CustomDialogFragmentPrivacy();
				cdf.show(getSupportFragmentManager(), "dialog");
			}
		});

	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean result = true;

		switch (keyCode) {
			// Returning true consumes Back, so the activity finishes only through the confirmation
			// dialog. Other keys return false to report them as unhandled.
			case KeyEvent.KEYCODE_BACK:
				showDialog(0);
				break;

			default:
				result = false;
				break;
		}

		return result;
	}

	@Override
	public Dialog onCreateDialog(int id) {

		Dialog dialog = null;
		switch (id) {
			case 0:
				// Not cancelable, so the user has to pick one of the buttons. The negative button
				// only dismisses the dialog. Any other id returns null.
				dialog = new AlertDialog.Builder(this)
						.setMessage(R.string.game_end_msg)
						.setCancelable(false)
						.setPositiveButton(R.string.end_msg, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								finish();

							}
						})
						.setNegativeButton(R.string.not_end_msg, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								;
							}

						})
						.create();

				break;
			default:
				break;
		}

		return dialog;
	}


	@Override
	public void onResume() {
		super.onResume();

		// The maintenance check runs on every return to the foreground, not just on first launch.
		Log.d("OnResume:Mnt", "OnResume:Mnt");

		//メンテナンス状態を確認
		User_Api.runSystemMntApi(this);
	}


	@Override
	public void onStart() {
		super.onStart();

		// Full screen is applied again on each start, and again in onWindowFocusChanged.
		Utils.setFullScrean(this);//全画面サイズ
		ApplicationController.sendGAScreen(this, "ログイン");
		Context context = getApplicationContext();
		Utils.getWifiStatus(context);

	}


	@Override
	public void onPause() {
		// Removes pending Const.runnable posts from the shared Const.handler_wifi so they do not
		// fire while the screen is paused.
		super.onPause();
		//ポストデレイキャンセル
		Const.handler_wifi.removeCallbacks(Const.runnable);

	}


	/**
	 * Positive-button callback for both error dialogs. It intentionally does nothing, so the
	 * dialog just closes.
	 */
	public void doPositiveClick() {

	}

	/**
	 * Shows the untitled error dialog with whatever message api_error_message currently holds.
	 */
	public void doRoginClick(View view) {

		final MyDialogFragment dialog = new MyDialogFragment();
		dialog.show(getSupportFragmentManager(), "dialog");

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}


	/**
	 * Titled variant used for error messages from the server.
	 */
	@SuppressLint("ValidFragment")
	public static class MyDialogFragmentRogin extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			builder.setTitle(R.string.not_login_title);
			builder.setMessage(api_error_message);
			builder.setPositiveButton(R.string.close_msg, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// PositiveButtonがクリックされた時の処理
					MainActivity activity = (MainActivity) getActivity();
					activity.doPositiveClick();
				}
			});

			return builder.create();
		}
	}

	/**
	 * Untitled variant used for the generic data error.
	 */
	@SuppressLint("ValidFragment")
	public static class MyDialogFragment extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			builder.setMessage(api_error_message);
			builder.setPositiveButton(R.string.close_msg, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// PositiveButtonがクリックされた時の処理
					MainActivity activity = (MainActivity) getActivity();
					activity.doPositiveClick();
				}
			});

			return builder.create();
		}

	}

	/**
	 * Used when the response is malformed or missing fields, so it shows the generic data_err_msg
	 * rather than a server message.
	 */
	private void GetDataErr() {

		api_error_message = getResources().getString(R.string.data_err_msg);
		final MyDialogFragment dialog = new MyDialogFragment();
		dialog.show(getSupportFragmentManager(), "dialog");

	}

	/**
	 * Shows the server-supplied message under the not-logged-in title.
	 */
	private void GetDataErr(String error_message) {

		api_error_message = error_message;
		final MyDialogFragmentRogin dialog = new MyDialogFragmentRogin();
		dialog.show(getSupportFragmentManager(), "dialog");

	}

	/**
	 * Chains two asynchronous steps: apiUserLogin performs the request, then apiResponseParser
	 * sends the result to a success, error or third callback. The third callback is left empty.
	 */
	private void GetRoginApi(ArrayMap<String, Object> param) {

		User_Api.apiUserLogin(param, new TransactionAction() {
			@Override
			public void perform(Object args) {
				User_Api.apiResponseParser(args, new TransactionAction() {
					@Override
					public void perform(Object api_jsondata) {

						Log.d("user/login:true", "user/login:true");

						// The instanceof test already fails for null. Each check below returns
						// early, so nothing is saved unless the data, the token and login_type are
						// all present.
						if (api_jsondata instanceof ArrayMap && api_jsondata != null) {
							Jsondata = (ArrayMap<String, Object>) api_jsondata;
						} else {

							GetDataErr();
							return;

						}
						if (Jsondata.get("token") != null) {
							api_token = Jsondata.get("token").toString();
						} else {
							GetDataErr();
							return;
						}
						if (Jsondata.get("login_type") != null) {
							api_login_type = Jsondata.get("login_type").toString();
						} else {
							GetDataErr();
							return;
						}


						//TOKENをPLAY用SHARED PREFに保存
						SharedPreferences PlaySettings = getSharedPreferences("PlayerToken", MODE_PRIVATE);
						// The token is stored before branching, so both destination screens can
						// read it from PlayerToken as well as from the extra.
						SharedPreferences.Editor editor = PlaySettings.edit();
						editor.putString("token", api_token);
						editor.apply();

						Log.d("api_tokenを保存", "api_tokenを保存");
						Log.d("api_login_type", api_login_type);

						//ユーザログイン処理
						if (api_login_type.equals("0")) {

							//ログイン情報を端末に保存（パスワードは保存しない）
							SharedPreferences logindata = getSharedPreferences("LoginData", MODE_PRIVATE);
							// Only "0" counts as a normal login. Here the email is kept and any
							// saved password is removed. Any other value, such as "1", leads to
							// NewPassActivity.
							SharedPreferences.Editor logiinedit = logindata.edit();
							logiinedit.putString("mail", Param_mail);
							logiinedit.remove("pass");
							logiinedit.apply();

							Intent i = new Intent(getApplicationContext(), TopActivity.class); //追加したアクティビティクラスを指定します。
							i.putExtra("api_token", api_token);
							startActivityForResult(i, 123); //requestCodeは適当な数字
							overridePendingTransition(R.layout.in_right, R.layout.out_left);


						} else {

							//パスワード変更画面へ
							Intent i = new Intent(getApplicationContext(), NewPassActivity.class); //追加したアクティビティクラスを指定します。
							// The password screen receives the token and the submitted email.
							i.putExtra("api_token", api_token);
							i.putExtra("mail", Param_mail);
							startActivityForResult(i, 123); //requestCodeは適当な数字
							overridePendingTransition(R.layout.in_right, R.layout.out_left);
						}

					}
				}, new TransactionAction_Err() {
					@Override
					public void perform(String error_code, String error_message) {
						Log.d("user/login:false", "user/login:false");
						Log.d("エラーコード", error_code);
						Log.d("エラーメッセージ", error_message);

						// Stored before branching so the dialog in the final else branch can read
						// it.
						api_error_message = error_message;

						//トークン削除
						if (error_code.equals(String.valueOf(Const.error_code_token))) {
							// On a token error, every PlayerToken entry is cleared. A new
							// MainActivity then starts with CLEAR_TOP, which drops the activities
							// above it.
							SharedPreferences PlaySettings = getSharedPreferences("PlayerToken", MODE_PRIVATE);
							SharedPreferences.Editor editor = PlaySettings.edit();
							editor.clear();
							editor.apply();
							Intent intent = new Intent(getApplicationContext(), MainActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						} else if (error_code.equals(String.valueOf(Const.error_code_mnt))) {
							//メンテナンス表示
							LayoutInflater inflater = getLayoutInflater();
							// On a maintenance error, mnt_msg is inflated at full size and added
							// over the existing content.
							ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
							view = inflater.inflate(R.layout.mnt_msg, null);
							// Clickable so that taps on the overlay are consumed instead of
							// reaching the login controls underneath.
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


	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		super.onWindowFocusChanged(hasFocus);

		// Reapplied on focus changes, such as after a dialog closes, so full screen is restored.
		Utils.setFullScrean(this);

	}

	//カリグラフィー共通スタイル導入
	@Override
	protected void attachBaseContext(Context newBase) {
		// Wrapping the base context lets Calligraphy apply its shared font styling to every view
		// this activity inflates.
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}
}
