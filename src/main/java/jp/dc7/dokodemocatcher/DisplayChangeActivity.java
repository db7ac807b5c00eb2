/*
 * Shows an editable shipping-address form, fills it from the user/get-info response on first
 * start, and then either saves the edited address or fills prefecture, city and town from a
 * postal-code lookup. onStart binds the form views and calls GetInfo once. GetInfo copies the
 * profile and the first shipping address into static Const fields and then into the views. The
 * change button builds a request map for GetEditShippingAddress, and the auto button sends the zip
 * code to GetFindAddress. All three API paths share one progress dialog and the static
 * api_error_message, and they handle errors the same way: a token error clears stored preferences
 * and returns to MainActivity, a maintenance error overlays a blocking layout, and any other error
 * shows a dialog.
 */
package jp.dc7.dokodemocatcher;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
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
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.Arrays;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class DisplayChangeActivity extends FragmentActivity {

	/**
	 * Constant value sent as the "number" parameter of each edit-address request, so every save
	 * names the same entry.
	 */
	private static final String NUMBER = "1";
	/**
	 * Static so the static nested dialog fragments can read it in onCreateDialog; each error path
	 * writes it just before showing a dialog, and the next error overwrites it.
	 */
	private static String api_error_message;
	public static final String PREFERENCES_FILE_NAME = "preference";

	private EditText shipping_list_tel1;
	private EditText shipping_list_tel2;
	private EditText shipping_list_tel3;
	private EditText shipping_list_family_name;
	private EditText shipping_list_first_name;
	private EditText shipping_list_zip_code;
	private Spinner shipping_list_pref_id;
	private EditText shipping_list_city;
	private EditText shipping_list_town;
	private EditText shipping_list_address;

	/**
	 * Results of the last postal-code lookup, written only by the success callback in
	 * GetFindAddress just before they are pushed into the form.
	 */
	private String town_set;
	private String city_set;
	private int pref_id_set;

	/**
	 * Holds the maintenance overlay most recently added by an error callback; each maintenance
	 * error inflates and adds a new one.
	 */
	private View view;
	/**
	 * Created once in onStart; being non-null is also the marker that the initial load has run, so
	 * setting it back to null would make the next onStart reload the form and overwrite the user's
	 * edits.
	 */
	private CustomProgressDialog progressdialog;

	private Button button_change;
	private Button button_adress_auto;

	/**
	 * Copies of the form values taken at click time; only the zip code is also written by the
	 * lookup button.
	 */
	private String Param_family_name;
	private String Param_first_name;
	private String Param_zip_code;
	private int Param_pref_id;
	private String Param_city;
	private String Param_town;
	private String Param_address;
	private String Param_tel1;
	private String Param_tel2;
	private String Param_tel3;

	/**
	 * Last parsed response map, shared by GetInfo and GetFindAddress, so an address lookup
	 * replaces the profile response stored here.
	 */
	private ArrayMap<String, Object> Jsondata;
	/**
	 * First entry of shipping_address_list, or an empty map when the list is null or empty, in
	 * which case every shipping field below falls back to its default.
	 */
	private ArrayMap<String, Object> Jsondata_shipping_list;
	/**
	 * The same response object as Jsondata, typed with array values so shipping_address_list can
	 * be read as an Object[].
	 */
	private ArrayMap<String, Object[]> jsondata_list;

	/**
	 * Position in the contrycode array whose entry equals Utils.getCountry(); it keeps its
	 * previous value, 0 on first use, when nothing matches.
	 */
	private int index;

	private String app_ver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, otherwise the framework throws
		// once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_displaychange_new);

		// Read once here and sent as app_ver with every request this screen makes.
		app_ver = Utils.getVersionName(this.getApplicationContext());

		// 特定国コードと一致なら
		button_adress_auto = (Button) findViewById(R.id.button_adress_auto);

		// Outside the default country the auto-fill button is made INVISIBLE, which hides it but
		// keeps its space in the layout.
		if (Utils.getCountry().equals(Const.DEFAULT_COUNTRY_CODE)) {

		} else {
			button_adress_auto.setVisibility(View.INVISIBLE);
		}

		button_change = (Button) findViewById(R.id.button_change);

		button_change.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			
				// The dialog is non-cancelable, so it stays up until one of the callbacks in
				// GetEditShippingAddress dismisses it.
				progressdialog.setCancelable(false);
				progressdialog.show();

				// The casts rely on each EditText holding a SpannableStringBuilder, which the
				// default Editable factory produces; only toString() is used from them.
				SpannableStringBuilder family_name = (SpannableStringBuilder) shipping_list_family_name
						.getText();
				SpannableStringBuilder first_name = (SpannableStringBuilder) shipping_list_first_name
						.getText();
				SpannableStringBuilder zip_code = (SpannableStringBuilder) shipping_list_zip_code
						.getText();
				// Zero-based spinner position; it is turned into the one-based id sent to the
				// server below.
				int pref_id = shipping_list_pref_id.getSelectedItemPosition();
				SpannableStringBuilder city = (SpannableStringBuilder) shipping_list_city
						.getText();
				SpannableStringBuilder town = (SpannableStringBuilder) shipping_list_town
						.getText();
				SpannableStringBuilder address = (SpannableStringBuilder) shipping_list_address
						.getText();
				SpannableStringBuilder tel1 = (SpannableStringBuilder) shipping_list_tel1
						.getText();
				SpannableStringBuilder tel2 = (SpannableStringBuilder) shipping_list_tel2
						.getText();
				SpannableStringBuilder tel3 = (SpannableStringBuilder) shipping_list_tel3
						.getText();

				Param_family_name = family_name.toString();
				Param_first_name = first_name.toString();
				Param_zip_code = zip_code.toString();
				Param_city = city.toString();
				Param_town = town.toString();
				Param_address = address.toString();
				Param_tel1 = tel1.toString();
				Param_tel2 = tel2.toString();
				Param_tel3 = tel3.toString();

				ArrayMap<String, Object> param_edit_shipping_address = new ArrayMap<String, Object>();
				param_edit_shipping_address.put("platform", "android");
				param_edit_shipping_address.put("app_ver", app_ver);
				// The token is read at click time, so a token stored after this screen opened is
				// still used.
				param_edit_shipping_address.put("token", Utils.token);
				param_edit_shipping_address.put("number", NUMBER);
				param_edit_shipping_address.put("family_name", Param_family_name);
				param_edit_shipping_address.put("first_name", Param_first_name);
				param_edit_shipping_address.put("zip_code", Param_zip_code);
				// In the default country, the spinner position plus one is sent, e.g. position 2
				// is sent as pref_id 3. Elsewhere the spinner is ignored: FOREIGN_PREF_CODE is
				// sent with the device country under "county_id".
				if (Utils.getCountry().equals(Const.DEFAULT_COUNTRY_CODE)) {
					Param_pref_id  = pref_id;
					param_edit_shipping_address.put("pref_id", Param_pref_id + 1);
				} else {
					Param_pref_id  = Const.FOREIGN_PREF_CODE;
					param_edit_shipping_address.put("pref_id", Param_pref_id);
					param_edit_shipping_address.put("county_id", Utils.getCountry());
				}
				param_edit_shipping_address.put("city", Param_city);
				param_edit_shipping_address.put("town", Param_town);
				param_edit_shipping_address.put("address", Param_address);
				param_edit_shipping_address.put("tel1", Param_tel1);
				param_edit_shipping_address.put("tel2", Param_tel2);
				param_edit_shipping_address.put("tel3", Param_tel3);

				// トークンはログに出さない
				ArrayMap<String, Object> log_param = new ArrayMap<String, Object>(
						param_edit_shipping_address);
				// The removal acts only on the copy, so the request map sent below still carries
				// its token.
				log_param.remove("token");
				Log.d("param_edit_shipping_address",
						log_param.toString());

				GetEditShippingAddress(param_edit_shipping_address);

			}
		});

		button_adress_auto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The lookup request sends only platform, version and zip code, with no token.
				progressdialog.setCancelable(false);
				progressdialog.show();

				ArrayMap<String, Object> param_find_address = new ArrayMap<String, Object>();

				SpannableStringBuilder zip_code = (SpannableStringBuilder) shipping_list_zip_code
						.getText();

				Param_zip_code = zip_code.toString();

				param_find_address.put("platform", "android");
				param_find_address.put("app_ver", app_ver);
				param_find_address.put("zip_code", Param_zip_code);

				Log.d("param_find_address", param_find_address.toString());

				GetFindAddress(param_find_address);

			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every return to the foreground, so a maintenance state is checked again each
		// time the screen is resumed.
		Log.d("OnResume:Mnt", 	"OnResume:Mnt");
		// Mnt解除を確認
		User_Api.runSystemMntApi(this);

	}

	@Override
	public void onStart() {
		super.onStart();

		// Full-screen mode, the screen-view report and the Wi-Fi check run on every start, before
		// the first-load guard below.
		Utils.setFullScrean(this);

		

		ApplicationController.sendGAScreen(this, "発送先情報編集");

		Context context = getApplicationContext();
		Utils.getWifiStatus(context);

		// 登録情報の読込は初回のみ（戻った時に編集中の入力を上書きしない）
		if (progressdialog != null) {
			// The view fields were bound on the first pass and stay valid, because setContentView
			// is called only in onCreate; addContentView later only adds views on top.
			return;
		}

		// Created before GetInfo so that each of its callbacks has a dialog to dismiss.
		progressdialog = new CustomProgressDialog(this);
		progressdialog.setCancelable(false);
		progressdialog.show();

		// The click listeners set in onCreate read these fields, which is safe only because
		// onStart runs before any click can arrive.
		shipping_list_family_name = (EditText) findViewById(R.id.shipping_list_family_name);
		shipping_list_first_name = (EditText) findViewById(R.id.shipping_list_first_name);
		shipping_list_zip_code = (EditText) findViewById(R.id.shipping_list_zip_code);
		shipping_list_pref_id = (Spinner) findViewById(R.id.shipping_list_pref_id);
		shipping_list_city = (EditText) findViewById(R.id.shipping_list_city);
		shipping_list_town = (EditText) findViewById(R.id.shipping_list_town);
		shipping_list_address = (EditText) findViewById(R.id.shipping_list_address);
		shipping_list_tel1 = (EditText) findViewById(R.id.shipping_list_tel1);
		shipping_list_tel2 = (EditText) findViewById(R.id.shipping_list_tel2);
		shipping_list_tel3 = (EditText) findViewById(R.id.shipping_list_tel3);

		// Asynchronous: the fields stay empty until GetInfo's success callback fills them and
		// dismisses the dialog.
		GetInfo();

	}

	@Override
	public void onPause() {
		super.onPause();
		// Wifi接続、切断で表示・非表示（表示終了）
		Const.handler_wifi.removeCallbacks(Const.runnable);

	}

	public void onClickBack(View view) {
		// Passing 0 and 0 right after finish() suppresses the exit animation.
		finish();
		overridePendingTransition(0, 0);
	}
	
	public void onClickAuto(View view) {
	
		
	}

	// メニュー追加
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Settings is consumed without any action; every other item goes to the default handling.
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);

	}

	/**
	 * Sends the edit request, then apiResponseParser routes the response to one of three actions:
	 * success, error with code and message, or a third action that only dismisses the dialog. On
	 * success the user sees a toast and the activity finishes about two seconds later.
	 */
	private void GetEditShippingAddress(ArrayMap<String, Object> param) {
		User_Api.apiEditShippingAddress(param, new TransactionAction() {
			@Override
			public void perform(Object args) {
				User_Api.apiResponseParser(args,
						new TransactionAction() {

							@Override
							public void perform(Object api_jsondata) {

								Log.d("user/edit-shipping-address:true",
										"user/edit-shipping-address:true");

								// onPreExecute and onPostExecute run on the UI thread and
								// doInBackground runs on a worker, so the two-second wait never
								// blocks the UI.
								AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
									@Override
									protected void onPreExecute() {

										progressdialog.dismiss();

										Toast.makeText(
												getApplicationContext(),
												R.string.prize_change_msg,
												Toast.LENGTH_SHORT).show();

									}

									@Override
									protected Void doInBackground(
											Void... params) {
										try {
											// 2秒待つ
											Thread.sleep(2000);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
										return null;
									}

									@Override
									protected void onPostExecute(Void result) {
										finish();
									}
								};
								
								// THREAD_POOL_EXECUTOR keeps the sleep from queuing behind other
								// AsyncTasks on the default serial executor.
								task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							}

						}, new TransactionAction_Err() {

							@Override
							public void perform(String error_code,
									String error_message) {
								Log.d("user/edit-shipping-address:false",
										"user/edit-shipping-address:false");
								Log.d("エラーコード", error_code);
								Log.d("エラーメッセージ", error_message);

								progressdialog.dismiss();

								api_error_message = error_message;

								// Error codes arrive as strings and are compared against the
								// string form of the numeric constants.
								if (error_code
										.equals(String.valueOf(Const.error_code_token))) {

									// Clears every value in the PlayerToken preferences, with
									// apply() writing them in the background, before sending the
									// user to MainActivity.
									SharedPreferences PlaySettings = getSharedPreferences(
											"PlayerToken",
											Context.MODE_PRIVATE);
									SharedPreferences.Editor editor = PlaySettings
											.edit();
									editor.clear();
									editor.apply();

									Intent intent = new Intent(
											getApplicationContext(),
											MainActivity.class);
									// CLEAR_TOP closes any activities above an existing
									// MainActivity in the task instead of stacking a new copy on
									// top.
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
											| Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);

									// Activity終了
									finish();

								} else if (error_code
										.equals(String.valueOf(Const.error_code_mnt))) {

									LayoutInflater inflater = getLayoutInflater();
									ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
											ViewGroup.LayoutParams.MATCH_PARENT,
											ViewGroup.LayoutParams.MATCH_PARENT);
									// The overlay fills the screen and is clickable, so it takes
									// the touches and the form underneath can no longer be used.
									view = inflater.inflate(R.layout.mnt_msg,
											null);
									view.setClickable(true);
									addContentView(view, params);

								} else {

									// Any other code shows the server's message in
									// MyDialogFragmentErr.
									GetDataErr(error_message);

								}

							}

						}, new TransactionAction() {

							@Override
							public void perform(Object args) {
								// The third action only takes down the progress dialog and leaves
								// the form as it is.
								progressdialog.dismiss();
								
							}
						});
			}
		});
	}

	/**
	 * Requests the profile with the token. On success it checks the response shape, copies profile
	 * values and the first shipping address into static Const fields with defaults for missing
	 * keys, and fills the spinner and the text fields. It stops with the data-error dialog when
	 * the response is not a map, the first list entry is null, or member_id is missing.
	 */
	private void GetInfo() {

		ArrayMap<String, Object> param_get_info = new ArrayMap<String, Object>();
		param_get_info.put("platform", "android");
		param_get_info.put("app_ver", app_ver);
		param_get_info.put("token", Utils.token);

		User_Api.apiGetInfo(param_get_info,
				new TransactionAction() {

					@Override
					public void perform(Object args) {

						User_Api.apiResponseParser(args,
								new TransactionAction() {

									@Override
									public void perform(Object api_jsondata) {

										Log.d("user/get-info:true",
												"user/get-info:true");

										// instanceof is false for null, so a null response also
										// takes the else branch.
										if (api_jsondata instanceof ArrayMap
												&& api_jsondata != null) {
											Jsondata = (ArrayMap<String, Object>) api_jsondata;
										} else {

											GetDataErr();
											progressdialog.dismiss();
											return;

										}

										if (api_jsondata instanceof ArrayMap
												&& api_jsondata != null) {
											jsondata_list = (ArrayMap<String, Object[]>) api_jsondata;
										} else {

											GetDataErr();

										}

										// There are three cases: a missing or empty list gives an
										// empty map, a non-null first entry is used, and a null
										// first entry shows the data error and stops.
										if (jsondata_list.get("shipping_address_list") == null
												|| jsondata_list.get("shipping_address_list").length == 0) {
											// 配送先未登録
											Jsondata_shipping_list = new ArrayMap<String, Object>();
										} else if (Arrays.asList(jsondata_list
												.get("shipping_address_list"))
												.get(0) != null) {
											// Arrays.asList(...).get(0) reads element 0, so only
											// the first stored address is shown and edited.
											Jsondata_shipping_list = (ArrayMap<String, Object>) Arrays
													.asList(jsondata_list
															.get("shipping_address_list"))
													.get(0);
										} else {

											GetDataErr();
											progressdialog.dismiss();
											return;

										}

										// member_id is the one required profile key; every other
										// profile key falls back to "" or 0.
										if (Jsondata.get("member_id") != null) {
											Const.api_member_id = Utils.ObjectToCastInt(Jsondata
													.get("member_id"));
										} else {

											GetDataErr();
											progressdialog.dismiss();
											return;

										}

										if (Jsondata.get("nickname") != null) {
											Const.api_nickname = Utils.ObjectToCastString(Jsondata
													.get("nickname"));
										} else {
											Const.api_nickname = "";
										}

										if (Jsondata.get("mail") != null) {
											Const.api_mail = Utils.ObjectToCastString(Jsondata
													.get("mail"));
										} else {
											Const.api_mail = "";
										}

										if (Jsondata.get("total_play_count") != null) {
											Const.api_total_play_count = Utils.ObjectToCastInt(Jsondata
													.get("total_play_count"));
										} else {
											Const.api_total_play_count = 0;
										}

										if (Jsondata.get("total_get_prize_number") != null) {
											Const.api_total_get_prize_number = Utils.ObjectToCastInt(Jsondata
													.get("total_get_prize_number"));
										} else {
											Const.api_total_get_prize_number = 0;
										}

										if (Jsondata.get("not_shipping_prize_number") != null) {
											Const.api_not_shipping_prize_number = Utils.ObjectToCastInt(Jsondata
													.get("not_shipping_prize_number"));
										} else {
											Const.api_not_shipping_prize_number = 0;
										}

										if (Jsondata.get("birthday") != null) {
											Const.api_birthday = Utils.ObjectToCastString(Jsondata
													.get("birthday"));
										} else {
											Const.api_birthday = "";
										}

										if (Jsondata.get("sex") != null) {
											Const.api_sex = Utils.ObjectToCastInt(Jsondata
													.get("sex"));
										} else {
											Const.api_sex = 0;
										}

										if (Jsondata.get("point") != null) {
											Const.api_point = Utils.ObjectToCastInt(Jsondata
													.get("point"));
										} else {
											Const.api_point = 0;
										}

										if (Jsondata.get("login_point") != null) {
											Const.api_login_point = Utils.ObjectToCastInt(Jsondata
													.get("login_point"));
										} else {
											Const.api_login_point = 0;
										}

										Log.d("ニックネーム", Const.api_nickname);
										Log.d("メールアドレス", Const.api_mail);
										Log.d("総フ\u309aレイ回数",
												String.valueOf(Const.api_total_play_count));
										Log.d("総獲得景品数",
												String.valueOf(Const.api_total_get_prize_number));
										Log.d("未発送獲得景品数",
												String.valueOf(Const.api_not_shipping_prize_number));
										Log.d("誕生日", Const.api_birthday);
										Log.d("性別", String.valueOf(Const.api_sex));
										Log.d("所有DP",
												String.valueOf(Const.api_point));
										Log.d("ログインボーナスDP",
												String.valueOf(Const.api_login_point));
										

										if (Jsondata_shipping_list
												.get("family_name") != null) {
											Const.shipping_list_family_name = Utils.ObjectToCastString(Jsondata_shipping_list
													.get("family_name"));
										} else {
											Const.shipping_list_family_name = "";
										}

										if (Jsondata_shipping_list
												.get("first_name") != null) {
											Const.shipping_list_first_name = Utils.ObjectToCastString(Jsondata_shipping_list
													.get("first_name")
													.toString());
										} else {
											Const.shipping_list_first_name = "";
										}

										if (Jsondata_shipping_list
												.get("zip_code") != null) {
											Const.shipping_list_zip_code = Utils.ObjectToCastString(Jsondata_shipping_list
													.get("zip_code").toString());
										} else {
											Const.shipping_list_zip_code = "";
										}

										if (Jsondata_shipping_list
												.get("pref_id") != null) {
											Const.shipping_list_pref_id = Utils.ObjectToCastInt(Jsondata_shipping_list
													.get("pref_id"));
										} else {
											// A missing pref_id defaults to 1, which selects
											// spinner position 0 below.
											Const.shipping_list_pref_id = 1;
										}

										if (Jsondata_shipping_list.get("city") != null) {
											Const.shipping_list_city = Utils.ObjectToCastString(Jsondata_shipping_list
													.get("city"));
										} else {
											Const.shipping_list_city = "";
										}

										if (Jsondata_shipping_list.get("town") != null) {
											Const.shipping_list_town = Utils.ObjectToCastString(Jsondata_shipping_list
													.get("town"));
										} else {
											Const.shipping_list_town = "";
										}

										if (Jsondata_shipping_list
												.get("address") != null) {
											Const.shipping_list_address = Utils.ObjectToCastString(Jsondata_shipping_list
													.get("address"));
										} else {
											Const.shipping_list_address = "";
										}

										if (Jsondata_shipping_list.get("tel1") != null) {
											Const.shipping_list_tel1 = Utils.ObjectToCastString(Jsondata_shipping_list
													.get("tel1"));
										} else {
											Const.shipping_list_tel1 = "";
										}

										if (Jsondata_shipping_list.get("tel2") != null) {
											Const.shipping_list_tel2 = Utils.ObjectToCastString(Jsondata_shipping_list
													.get("tel2"));
										} else {
											Const.shipping_list_tel2 = "";
										}

										if (Jsondata_shipping_list.get("tel3") != null) {
											Const.shipping_list_tel3 = Utils.ObjectToCastString(Jsondata_shipping_list
													.get("tel3"));
										} else {
											Const.shipping_list_tel3 = "";
										}

										Log.d("性", Const.shipping_list_family_name);
										Log.d("名", Const.shipping_list_first_name);
										Log.d("郵便番号", Const.shipping_list_zip_code);
										Log.d("都道府県ID",
												String.valueOf(Const.shipping_list_pref_id));
										Log.d("住所１", Const.shipping_list_city);
										Log.d("住所２", Const.shipping_list_town);
										Log.d("住所３", Const.shipping_list_address);
										Log.d("電話番号１", Const.shipping_list_tel1);
										Log.d("電話番号２", Const.shipping_list_tel2);
										Log.d("電話番号３", Const.shipping_list_tel3);

										// In the default country the spinner lists the names from
										// kencode, and the stored one-based id selects the
										// position.
										if (Utils.getCountry().equals(
												Const.DEFAULT_COUNTRY_CODE)) {
											ArrayAdapter<CharSequence> adapters = ArrayAdapter
													.createFromResource(
															getApplicationContext(),
															R.array.kencode,
															R.layout.spinner_item);
											adapters.setDropDownViewResource(R.layout.spinner_drop_down_item);
											shipping_list_pref_id
													.setAdapter(adapters);
											// An id above DEFAULT_PREFECTURES selects the
											// DEFAULT_PREFECTURES_TOKYO position; otherwise the
											// position is the id minus one, e.g. id 13 selects
											// position 12 and id 1 selects position 0.
											if (Const.shipping_list_pref_id > Const.DEFAULT_PREFECTURES) {
												shipping_list_pref_id
														.setSelection(Const.DEFAULT_PREFECTURES_TOKYO);
											} else {
												shipping_list_pref_id
														.setSelection(Integer
																.valueOf(Const.shipping_list_pref_id) - 1);
											}

										} else {

											// For other countries the spinner lists contryname,
											// and the index found in the parallel contrycode array
											// is selected. The spinner is then disabled, so the
											// country shown cannot be changed.
											ArrayAdapter<CharSequence> adapters = ArrayAdapter
													.createFromResource(
															getApplicationContext(),
															R.array.contryname,
															R.layout.spinner_item);
											adapters.setDropDownViewResource(R.layout.spinner_drop_down_item);
											String[] contrycode = getResources()
													.getStringArray(
															R.array.contrycode);

											// There is no break, so if the device country appears
											// more than once the last match wins.
											for (int i = 0; i < contrycode.length; i++) {

												Log.d("TEST",
														String.valueOf(Utils.getCountry()));

												if (Utils.getCountry().equals(
														contrycode[i])) {
													
													Log.d("TEST",
															String.valueOf(Utils.getCountry()));

													index = i;

												}

											}

											shipping_list_pref_id
													.setAdapter(adapters);
											shipping_list_pref_id
													.setSelection(index);
											shipping_list_pref_id
													.setEnabled(false);

										}

										// The fields are filled from the Const copies, so the
										// static values and the form agree once loading ends.
										shipping_list_family_name
												.setText(Const.shipping_list_family_name);
										shipping_list_first_name
												.setText(Const.shipping_list_first_name);
										shipping_list_zip_code
												.setText(Const.shipping_list_zip_code);

										shipping_list_city
												.setText(Const.shipping_list_city);
										shipping_list_town
												.setText(Const.shipping_list_town);
										shipping_list_address
												.setText(Const.shipping_list_address);
										shipping_list_tel1
												.setText(Const.shipping_list_tel1);
										shipping_list_tel2
												.setText(Const.shipping_list_tel2);
										shipping_list_tel3
												.setText(Const.shipping_list_tel3);

										// Dismissed before the login-bonus check, so the bonus
										// dialog is not hidden behind the progress dialog.
										progressdialog.dismiss();

										// A value of 0 only logs, 1 or more shows
										// Utils.MyDialogFragmentGetRogin, and a negative value
										// does neither.
										if (Const.api_login_point == 0) {

											Log.d("ログインポイント付与済み",
													"ログインポイント付与済み");

										} else if (Const.api_login_point >= 1) {

											Log.d("ログインポイント付与する",
													"ログインポイント付与する");

											Utils.MyDialogFragmentGetRogin dialog = new Utils.MyDialogFragmentGetRogin();
											dialog.show(
													getSupportFragmentManager(),
													"dialog");

										}

									}

								}, new TransactionAction_Err() {

									@Override
									public void perform(String error_code,
											String error_message) {
										Log.d("user/get-info:false",
												"user/get-info:false");
										Log.d("エラーコード", error_code);
										Log.d("エラーメッセージ", error_message);

										// Error handling here is the same as in
										// GetEditShippingAddress: a token error resets and
										// restarts, a maintenance error overlays, and anything
										// else shows the message.
										progressdialog.dismiss();

										api_error_message = error_message;

										if (error_code
												.equals(String
														.valueOf(Const.error_code_token))) {

											SharedPreferences PlaySettings = getSharedPreferences(
													"PlayerToken",
													Context.MODE_PRIVATE);
											SharedPreferences.Editor editor = PlaySettings
													.edit();
											editor.clear();
											editor.apply();

											Intent intent = new Intent(
													getApplicationContext(),
													MainActivity.class);
											intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
													| Intent.FLAG_ACTIVITY_CLEAR_TOP);
											startActivity(intent);

											// Activity終了
											finish();

										} else if (error_code
												.equals(String
														.valueOf(Const.error_code_mnt))) {

											LayoutInflater inflater = getLayoutInflater();
											ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
													ViewGroup.LayoutParams.MATCH_PARENT,
													ViewGroup.LayoutParams.MATCH_PARENT);
											view = inflater.inflate(
													R.layout.mnt_msg, null);
											view.setClickable(true);
											addContentView(view, params);

										} else {

											GetDataErr(error_message);

										}

									}

								}, new TransactionAction() {

									@Override
									public void perform(Object args) {
										
										// The third action only dismisses the dialog, leaving the
										// fields empty.
										progressdialog.dismiss();
										
									}
								});

					}
				});

	}

	/**
	 * Looks up address parts for the entered zip code. On success only the spinner, city and town
	 * change, and the street address and phone fields are left untouched. Missing keys fall back
	 * to pref_id 1 and empty strings.
	 */
	private void GetFindAddress(ArrayMap<String, Object> param) {
		User_Api.apiFindAddress(param, new TransactionAction() {
			@Override
			public void perform(Object args) {
				User_Api.apiResponseParser(args,
						new TransactionAction() {

							@Override
							public void perform(Object api_jsondata) {

								Log.d("system/find-address:result:true",
										"system/find-address:result:true");

								if (api_jsondata instanceof ArrayMap
										&& api_jsondata != null) {
									// Writes the shared Jsondata, replacing the profile response
									// that GetInfo stored there.
									Jsondata = (ArrayMap<String, Object>) api_jsondata;
								} else {

									GetDataErr();
									progressdialog.dismiss();
									return;

								}

								if (Jsondata.get("pref_id") != null) {
									pref_id_set = Utils.ObjectToCastInt(Jsondata
											.get("pref_id"));
								} else {
									pref_id_set = 1;
								}

								if (Jsondata.get("city") != null) {
									city_set = Utils.ObjectToCastString(Jsondata
											.get("city"));
								} else {
									city_set = "";
								}

								if (Jsondata.get("town") != null) {
									town_set = Utils.ObjectToCastString(Jsondata
											.get("town"));
								} else {
									town_set = "";
								}

								Log.d("pref_id", String.valueOf(pref_id_set));
								Log.d("city", city_set);
								Log.d("town", town_set);

								// pref_id_set is one-based, so pref_id 27 selects position 26, and
								// the default of 1 selects position 0.
								shipping_list_pref_id
										.setSelection(pref_id_set - 1);
								shipping_list_city.setText(city_set);
								shipping_list_town.setText(town_set);

								progressdialog.dismiss();

							}

						}, new TransactionAction_Err() {

							@Override
							public void perform(String error_code,
									String error_message) {
								Log.d("system/find-address:result:false",
										"system/find-address:result:false");
								Log.d("エラーコード", error_code);
								Log.d("エラーメッセージ", error_message);

								// Errors are handled the same way as in the other two API calls.
								progressdialog.dismiss();

								api_error_message = error_message;

								if (error_code
										.equals(String.valueOf(Const.error_code_token))) {

									SharedPreferences PlaySettings = getSharedPreferences(
											"PlayerToken",
											Context.MODE_PRIVATE);
									SharedPreferences.Editor editor = PlaySettings
											.edit();
									editor.clear();
									editor.apply();

									Intent intent = new Intent(
											getApplicationContext(),
											MainActivity.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
											| Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);

									// Activity終了
									finish();

								} else if (error_code
										.equals(String.valueOf(Const.error_code_mnt))) {

									LayoutInflater inflater = getLayoutInflater();
									ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
											ViewGroup.LayoutParams.MATCH_PARENT,
											ViewGroup.LayoutParams.MATCH_PARENT);
									view = inflater.inflate(R.layout.mnt_msg,
											null);
									view.setClickable(true);
									addContentView(view, params);

								} else {

									GetDataErr(error_message);

								}

							}

						}, new TransactionAction() {

							@Override
							public void perform(Object args) {
								// The third action only dismisses the dialog and keeps whatever
								// the user had typed.
								progressdialog.dismiss();
								
							}
						});
			}
		});
	}

	/**
	 * Called when the close button of MyDialogFragmentErr is pressed; it does nothing, so the form
	 * stays open after the dialog closes.
	 */
	public void doPositiveClickParam() {
	}

	/**
	 * Called when the close button of MyDialogFragmentDataErr is pressed; it likewise leaves the
	 * activity as it is.
	 */
	public void doPositiveClick() {
	}

	/**
	 * Reads the static api_error_message when the dialog is built, so a recreated dialog shows
	 * whatever message was stored last. Its button casts the host to DisplayChangeActivity, so it
	 * must only be shown from this activity.
	 */
	public static class MyDialogFragmentErr extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(api_error_message);
			builder.setPositiveButton(R.string.close_msg,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							DisplayChangeActivity activity = (DisplayChangeActivity) getActivity();
							activity.doPositiveClickParam();
						}
					});
			return builder.create();
		}
	}

	/**
	 * Same shape as MyDialogFragmentErr, but its close button calls doPositiveClick instead of
	 * doPositiveClickParam.
	 */
	public static class MyDialogFragmentDataErr extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(api_error_message);
			builder.setPositiveButton(R.string.close_msg,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							DisplayChangeActivity activity = (DisplayChangeActivity) getActivity();
							activity.doPositiveClick();
						}
					});
			return builder.create();
		}
	}

	/**
	 * Shows the generic data_err_msg resource for responses that are malformed or missing
	 * member_id; it uses the same "dialog" tag as the other dialogs on this screen.
	 */
	private void GetDataErr() {

		api_error_message = getResources().getString(
				R.string.data_err_msg);
		MyDialogFragmentDataErr dialog = new MyDialogFragmentDataErr();
		dialog.show(getSupportFragmentManager(), "dialog");

	}

	/**
	 * Stores the server's message first, because the fragment reads api_error_message only when
	 * its dialog is built.
	 */
	private void GetDataErr(String error_message) {

		api_error_message = error_message;
		MyDialogFragmentErr dialog = new MyDialogFragmentErr();
		dialog.show(getSupportFragmentManager(), "dialog");

	}

	// フォーカス変更、帰ってきたら実行
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Full-screen mode is applied again whenever focus changes, for example after a dialog
		// closes.
		Utils.setFullScrean(this);
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wrapping the base context lets Calligraphy apply its font handling to every view this
		// activity inflates.
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}

}
