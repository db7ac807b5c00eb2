/*
 * Screen that takes a login mail address and asks the server, through User_Api, to reissue the
 * password. The send button puts platform, app version and mail into a map and passes it to
 * GetReissuePassWord. Its parser callbacks show a confirmation dialog if the result is a map, and
 * an error dialog otherwise. The static nested dialog fragments read their text from the static
 * field api_error_message, so each path sets it before calling show. The lifecycle hooks run a
 * maintenance check on resume, set fullscreen and start wifi monitoring on start, and remove the
 * wifi runnable on pause.
 */
package jp.dc7.dokodemocatcher;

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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class PublishPassActivity extends FragmentActivity {
	//クラス、変数等宣言領域
	public static final String PREFERENCES_FILE_NAME ="preference";
	/**
	 * Static so the static nested DialogFragment classes can read it in onCreateDialog, which has
	 * no reference to this activity's fields.
	 */
	private static String api_error_message;
	/**
	 * Set only in the success callback, once the parsed response is known to be an ArrayMap.
	 */
	private ArrayMap<String,Object> Jsondata;
	private String Param_mail;
	private String app_ver;
	private EditText editText_Login;
	private View view;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window feature requests once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_publishpass_new);

		// Read once here and then sent with every reissue request made from this screen.
		app_ver = Utils.getVersionName(getApplicationContext());

		//取得データ準備
		editText_Login = (EditText)findViewById(R.id.new_editText_Login);

		//キャンセル
		Button bt2 = (Button) findViewById(R.id.button_cancel);
		bt2.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		//メール送信
		Button btSend = (Button)findViewById(R.id.button_sendmail);
		btSend.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				//取得データ準備
				SpannableStringBuilder Logintext = (SpannableStringBuilder)editText_Login.getText();

				// Read at click time, so text edited after a failed send is used on the next try.
				Param_mail = Logintext.toString();

				//通信
				ArrayMap<String, Object> param_reussue_password = new ArrayMap<String, Object>();
				param_reussue_password.put("platform", "android");
				param_reussue_password.put("app_ver", app_ver);
				param_reussue_password.put("mail",Param_mail);

				GetReissuePassWord(param_reussue_password);
			}
		});

	}
	//メンテナンスチェック
	@Override
	public void onResume() {
		super.onResume();
		Log.d("OnResume:Mnt", "OnResume:Mnt");
		// Runs on every resume, including a return from another app or from a dialog.
		User_Api.runSystemMntApi(this);

	}

	@Override
	public void onStart() {
		super.onStart();
		//フルスクリーン
		Utils.setFullScrean(this);
		Log.d("onStart","onStart");
		ApplicationController.sendGAScreen(this,"パスワード再発行");
		//wifi監視
		Context context = getApplicationContext();
		// Wifi monitoring starts here and is stopped in onPause, so it only runs while the screen
		// is visible.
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
		// A zero transition makes the back exit instant with no animation.
		overridePendingTransition(0, 0);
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
			// The settings item is reported as handled and does nothing; any other item goes to
			// the superclass.
			case R.id.action_settings:
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}
	/**
	 * MyDialogFragmentクラス:DialogFragmentのサブクラスを定義
	 */
	public static class MyDialogFragmentPass extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			//Activityを取得
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.temporary_password_title);
			builder.setMessage(R.string.temporary_password_msg);
			builder.setPositiveButton(R.string.ok_msg, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The cast ties this fragment to PublishPassActivity; shown from any other
					// activity it would throw ClassCastException.
					PublishPassActivity activity = (PublishPassActivity) getActivity();
					activity.doPositiveClick();
					// After the temporary-password notice is accepted, the reissue screen closes.
					activity.finish();

				}
			});
			return builder.create();
		}
	}

	public void doPositiveClick() {
	}

	public void dofinishClick() {

	}

	/**
	 * パスワード再発行APIとの通信
	 */
	private void GetReissuePassWord(ArrayMap<String, Object> param) {

		// The raw response goes to apiResponseParser, which calls the first callback on success,
		// the second with a code and message on an API error, and the third, which does nothing
		// here.
		User_Api.apiReissuePassWord(param, new TransactionAction() {

			@Override
			public void perform(Object args) {
				//パース
				User_Api.apiResponseParser(args, new TransactionAction() {

					@Override
					public void perform(Object api_jsondata) {
						Log.d("user/reissue-password:true", "user/reissue-password:true");

						//jsonデータ
						//想定データ無しはエラー
						if ((api_jsondata instanceof ArrayMap) && api_jsondata != null) {
							Jsondata = (ArrayMap<String, Object>) api_jsondata;
						} else {
							//ｊｓｏｎ、パースエラー
							GetDataErr();
							// Returns so the confirmation dialog is not shown after a data error.
							return;
						}
						//ダイアログ表示
						MyDialogFragmentPass dialog = new MyDialogFragmentPass();
						dialog.show(getSupportFragmentManager(),"dialog");

					}
				}, new TransactionAction_Err() {

					@Override
					public void perform(String error_code, String error_message) {
						Log.d("user/reissue-password:false", "user/reissue-password:false");
						Log.d("エラーコード", error_code);
						Log.d("エラーメッセージ", error_message);
						// Stored before any branch so that a dialog shown by GetDataErr(String)
						// can read it.
						api_error_message = error_message;

						//エラー処理dialog
						if (error_code.equals(String.valueOf(Const.error_code_token))) {
							// On a token error the saved PlayerToken preferences are cleared,
							// which logs the player out. MainActivity is then started with
							// CLEAR_TOP so the activities above it are dropped, and this screen
							// finishes.
							SharedPreferences PlaySettings = getSharedPreferences("PlayerToken", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = PlaySettings.edit();
							editor.clear();
							editor.apply();
							//メニュー画面へ
							Intent intent = new Intent(getApplicationContext(),MainActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							finish();

						}else if (error_code.equals(String.valueOf(Const.error_code_mnt))){
							LayoutInflater inflater = getLayoutInflater();
							ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
									ViewGroup.LayoutParams.MATCH_PARENT,
									ViewGroup.LayoutParams.MATCH_PARENT);
							// In maintenance, the mnt_msg layout is laid over the whole screen.
							// setClickable(true) makes it take all touches, so the buttons beneath
							// can no longer be pressed until the activity is gone.
							view = inflater.inflate(R.layout.mnt_msg, null);
							view.setClickable(true);
							addContentView(view, params);
						}else {
							// Any other error code shows the server's message as it is.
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

	public void doNegativeClick() {
	}

	/**
	 * MyDialogFragmentRoginクラス:DialogFragmentのサブクラスを定義
	 */
	public static class MyDialogFragmentRogin extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			//Activityを取得
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			// Shows whatever api_error_message holds when the dialog is created; Close calls
			// doPositiveClick and leaves the screen open.
			builder.setMessage(api_error_message);
			//ボタンを追加
			builder.setPositiveButton(R.string.close_msg, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					PublishPassActivity activity = (PublishPassActivity) getActivity();
					activity.doPositiveClick();
				}
			});
			//ダイアログオブジェクトを作成して返す
			return builder.create();
		}
	}

	public void doPositiveClickParam() {

	}

	/**
	 * 特定の場合のエラーメッセージ表示処理
	 */
	private void GetDataErr() {
		// A non-map parse result gets the generic data-error text from resources, not a server
		// message.
		api_error_message = this.getResources().getString(R.string.data_err_msg);
		MyDialogFragmentDataErr dialog = new MyDialogFragmentDataErr();
		dialog.show(getSupportFragmentManager(), "dialog");
	}

	/**
	 * MyDialogFragmentクラス:DialogFragmentのサブクラスを定義
	 */
	public static class MyDialogFragmentDataErr extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			//Activityを取得
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(api_error_message);
			builder.setPositiveButton(R.string.close_msg, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					PublishPassActivity activity = (PublishPassActivity) getActivity();
					// Close keeps the screen open, so the user can fix the address and send again.
					activity.doPositiveClick();
				}
			});
			return builder.create();
		}
	}

	/**
	 * APIなどをエラーメッセージ表示
	 *
	 * @param error_message
	 */
	private void GetDataErr(String error_message) {
		api_error_message = error_message;
		MyDialogFragmentErr dialog = new MyDialogFragmentErr();
		dialog.show(getSupportFragmentManager(), "dialog");
	}

	/**
	 * MyDialogFragmentクラス:DialogFragmentのサブクラスを定義
	 */
	public static class MyDialogFragmentErr extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			//Activityを取得
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(api_error_message);
			builder.setPositiveButton(R.string.close_msg, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					PublishPassActivity activity = (PublishPassActivity) getActivity();
					// This dialog's Close goes to doPositiveClickParam, while the other dialogs
					// call doPositiveClick.
					activity.doPositiveClickParam();
				}
			});
			//ダイアログオブジェクトを作成して返す
			return builder.create();
		}
	}

	/**
	 * フルスクリーン表示
	 *
	 * @param hasFocus
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Reapplied on each focus change, for example after a dialog closes, so the fullscreen
		// state set in onStart is restored.
		Utils.setFullScrean(this);
	}
	/**
	 * カリグラフィー
	 *
	 * @param newBase
	 */
	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the base context so Calligraphy can apply its custom fonts to the views this
		// activity inflates.
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}
}
