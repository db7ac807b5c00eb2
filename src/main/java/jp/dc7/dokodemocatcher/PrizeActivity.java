/*
 * Collects the shipping address for a won prize. On creation it requests the user's profile,
 * stores the profile and the first saved shipping address in static Const fields, then fills the
 * form and the region spinner and loads the prize image in the background. A postcode lookup
 * button sends the typed code and fills region, city and town from the reply. The confirm button
 * copies every field into Const, builds the name, postcode, address and phone strings for
 * PrizeConfirmationActivity, and starts it. Both API calls handle errors the same way: a token
 * error clears the saved token and returns to MainActivity, a maintenance error overlays a
 * full-screen layout, and any other error shows a dialog that reads the static api_error_message.
 */
package jp.dc7.dokodemocatcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class PrizeActivity extends FragmentActivity{

	public static final String PREFERENCES_FILE_NAME = "preference";

	// 値保持用変数
	private String app_ver;
	/**
	 * Copies of the form values as last read by the confirm button; Param_pref_id is only written
	 * when the device country equals Const.DEFAULT_COUNTRY_CODE.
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
	 * Lists prefectures for the default country and country names otherwise, and is disabled in
	 * the second case.
	 */
	private Spinner  shipping_list_pref_id;

	/**
	 * Text of the selected spinner entry, put in front of city, town and address to build the full
	 * address string.
	 */
	private String pref_str;
	/**
	 * Region id from the postcode lookup, counted from 1; the spinner position is this value minus
	 * 1.
	 */
	private int pref_id_set;
	private String city_set;
	private String town_set;
	/**
	 * Position of the device country code in R.array.contrycode; as an int field it starts at 0
	 * and keeps its old value if no code matches.
	 */
	private int index;

	// JSONデータレスポンス処理用変数
	private static String api_error_message;

	// ImageVeiw受け取り変数
	private ImageView prize_image;
	/**
	 * Filled from the starting intent's "prize_image_url" extra once the profile reply arrives.
	 */
	private String prize_image_url;
	private TextView get_prize_name;

	private TextView get_prize_title;

	private EditText shipping_list_family_name;
	private EditText shipping_list_first_name;
	private EditText shipping_list_zip_code;
	private EditText shipping_list_city;
	private EditText shipping_list_town;
	private EditText shipping_list_address;
	private EditText shipping_list_tel1;
	private EditText shipping_list_tel2;
	private EditText shipping_list_tel3;

	/* 郵便番号自動検索用ボタン */
	private Button button_adress_auto;
	private Button button_adress_send;

	/* api返り値格納用 */
	private ArrayMap<String, Object> Jsondata;
	/**
	 * First entry of the profile's shipping_address_list, or an empty map when the list is missing
	 * or empty.
	 */
	private ArrayMap<String, Object> Jsondata_shipping_list;
	/**
	 * The same profile reply as Jsondata, typed as a map of arrays so the address list can be read
	 * as Object[].
	 */
	private ArrayMap<String, Object[]> jsondata_list;

	/* メンテメッセージ取得用 */
	private View view;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// タイトルバーを表示しない
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Stays after requestWindowFeature, which Android only accepts before any content view is
		// set.
		setContentView(R.layout.activity_prize_new);

		/* バージョン名取得 */
		app_ver = Utils.getVersionName(getApplicationContext());

		/* プロフィール取得API実行処理 */
		GetInfo();

		button_adress_send = (Button) findViewById(R.id.button_adress_send);

		button_adress_auto = (Button)findViewById(R.id.button_adress_auto);

		// Hides the postcode lookup outside the default country; INVISIBLE still keeps the
		// button's space in the layout.
		if(!Utils.getCountry().equals(Const.DEFAULT_COUNTRY_CODE)){
			button_adress_auto.setVisibility(View.INVISIBLE);

		}
		/* 郵便番号自動検索メソッド */
		button_adress_auto.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {

				// Unlike the profile request, this one carries no token, only platform, app
				// version and the typed postcode.
				final ArrayMap<String, Object> param_find_address = new ArrayMap<String, Object>();
				// The cast expects the EditText's Editable to be a SpannableStringBuilder.
				final SpannableStringBuilder zip_code = (SpannableStringBuilder) shipping_list_zip_code.getText();
				Param_zip_code = zip_code.toString();

				param_find_address.put("platform", "android");
				param_find_address.put("app_ver", app_ver);
				param_find_address.put("zip_code", Param_zip_code);
				Log.d("param_find_address",param_find_address.toString());
				GetFindAddress(param_find_address);
			}
		});

		/* 入力情報確定メソッド */
		button_adress_send.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				SpannableStringBuilder family_name = (SpannableStringBuilder) shipping_list_family_name.getText();
				SpannableStringBuilder first_name = (SpannableStringBuilder) shipping_list_first_name.getText();
				SpannableStringBuilder zip_code = (SpannableStringBuilder) shipping_list_zip_code.getText();
				// The spinner position counts from 0 and is stored unchanged, so the first entry
				// gives 0.
				int pref_id = shipping_list_pref_id.getSelectedItemPosition();
				pref_str = shipping_list_pref_id.getSelectedItem().toString();
				SpannableStringBuilder city = (SpannableStringBuilder) shipping_list_city.getText();
				SpannableStringBuilder town = (SpannableStringBuilder) shipping_list_town.getText();
				SpannableStringBuilder address = (SpannableStringBuilder) shipping_list_address.getText();
				SpannableStringBuilder tel1 = (SpannableStringBuilder) shipping_list_tel1.getText();
				SpannableStringBuilder tel2 = (SpannableStringBuilder) shipping_list_tel2.getText();
				SpannableStringBuilder tel3 = (SpannableStringBuilder) shipping_list_tel3.getText();

				Param_family_name = family_name.toString();
				Const.Param_family_name = Param_family_name;
				Param_first_name = first_name.toString();
				Const.Param_first_name = Param_first_name;
				Param_zip_code = zip_code.toString();
				Const.Param_zip_code = Param_zip_code;

				// Default country: the spinner position becomes the region id. Elsewhere the id is
				// Const.FOREIGN_PREF_CODE and the country code goes to Const.COUNTRY_NAME, while
				// Param_pref_id keeps its previous value.
				if(Utils.getCountry().equals(Const.DEFAULT_COUNTRY_CODE)){
					Param_pref_id = pref_id;
					Const.Param_pref_id = Param_pref_id;
				}
				else{
					Const.Param_pref_id = Const.FOREIGN_PREF_CODE;
					Const.COUNTRY_NAME = Utils.getCountry();
				}
				Param_city = city.toString();
				Const.Param_city = Param_city;
				Param_town = town.toString();
				Const.Param_town = Param_town;
				Param_address = address.toString();
				Const.Param_address = Param_address;
				Param_tel1 = tel1.toString();
				Const.Param_tel1 = Param_tel1;
				Param_tel2 = tel2.toString();
				Const.Param_tel2 = Param_tel2;
				Param_tel3 = tel3.toString();
				Const.Param_tel3 = Param_tel3;

				/* ConfirmationActivityへの引数をここで設定 */
				Const.input_name_param=Param_family_name+" "+Param_first_name;
				Const.input_zipcode_param=Param_zip_code.toString();
				Const.input_address_param=pref_str+Param_city+Param_town+Param_address;
				Const.input_tel_param=Param_tel1+"-"+Param_tel2+"-"+Param_tel3;

				Log.d("Const.input_name_param",Const.input_name_param.toString());
				Log.d("Const.input_zipcode_param",Const.input_zipcode_param.toString());
				Log.d("Const.input_address_param",Const.input_address_param.toString());
				Log.d("Const.input_tel_param",Const.input_tel_param.toString());

				/* 入力情報確認画面へ */
				Intent i = new Intent(getApplicationContext(), PrizeConfirmationActivity.class);		//Activity を起動: Intent の生成例：今のActivity、飛ばしたい先のActivity
				// Started for a result with request code 123; the values travel through Const, not
				// through intent extras.
				startActivityForResult(i,123);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Checks for system maintenance each time the screen comes back to the front.
		Log.d("OnResume:Mnt", "OnResume:Mnt");
		/* メンテナンス確認 */
		User_Api.runSystemMntApi(this);
	}

	@Override
	public void onStart() {
		// View lookups happen here rather than in onCreate and run again on every start, assigning
		// the same views each time; Android calls onStart after onCreate, before the buttons can
		// be tapped.
		super.onStart();
		Utils.setFullScrean(this);
		/* GA計測設定 */
		ApplicationController.sendGAScreen(this, "獲得景品発送先情報入力");
		// Wi-Fi status is checked with the application context, not the activity.
		Context context = getApplicationContext();
		/* Wi-Fi接続確認 */
		Utils.getWifiStatus(context);
		/* 獲得した景品名のセットメソッド */
		get_prize_name = (TextView) findViewById(R.id.kakutoku_keihin_mei);
		shipping_list_family_name = (EditText) findViewById(R.id.shipping_list_family_name_get);
		shipping_list_first_name = (EditText) findViewById(R.id.shipping_list_first_name_get);
		shipping_list_zip_code = (EditText) findViewById(R.id.shipping_list_zip_code_get);
		shipping_list_city = (EditText) findViewById(R.id.shipping_list_city_get);
		shipping_list_town = (EditText) findViewById(R.id.shipping_list_town_get);
		shipping_list_address = (EditText) findViewById(R.id.shipping_list_address_get);
		shipping_list_tel1 = (EditText) findViewById(R.id.shipping_list_tel1_get);
		shipping_list_tel2 = (EditText) findViewById(R.id.shipping_list_tel2_get);
		shipping_list_tel3 = (EditText) findViewById(R.id.shipping_list_tel3_get);
		//景品画像表示用のImageViewを取得する。
		prize_image = (ImageView) findViewById(R.id.imageView_prize);
		//都道府県情報はスピナーにしてみました。
		shipping_list_pref_id = (Spinner) findViewById(R.id.shipping_list_pref_id_get);
	}

	@Override
	public void onPause() {
		// Removes pending runs of Const.runnable from the shared Const.handler_wifi while the
		// screen is not in front.
		super.onPause();
		/* Wi-Fi接続確認用プログラム 停止 */
		Const.handler_wifi.removeCallbacks(Const.runnable);
	}

	/* 前の画面へ戻る */
	public void onClickBack(View view){
		// Closing with transition (0, 0) turns off the exit animation.
		finish();
		overridePendingTransition(0, 0);
	}

	/* メニュー作成メソッド */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/* 通常時の選択 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		// The settings item is reported as handled but does nothing.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/* 郵便番号自動検索メソッド */
	private void GetFindAddress(final ArrayMap<String, Object> param){
		User_Api.apiFindAddress(param, new TransactionAction(){
			public void perform(Object args) {
				//獲得したデータを取得
				User_Api.apiResponseParser(args, new TransactionAction(){
					public void perform(Object api_jsondata) {
						Log.d("system/find-address:result:true","system/find-address:result:true");
						if(api_jsondata instanceof ArrayMap && api_jsondata != null){
							/*
							 * <pref_id>- 都道府県ID
							 * <city> - 市町村名
							 * <town> - 区町村名
							 * */
							Jsondata = (ArrayMap) api_jsondata;
						}
						else{
							GetDataErr();
						}
						/* 都道府県ID 格納 */
						if(Jsondata.get("pref_id")!= null){
							pref_id_set = Utils.ObjectToCastInt(Jsondata.get("pref_id"));
						}
						else{
							pref_id_set = 1;
						}
						/* 市町村名格納*/
						if(Jsondata.get("city")!= null){
							city_set = Utils.ObjectToCastString(Jsondata.get("city"));
						}
						else{
							city_set = "";
						}
						/*区町村名格納*/
						if(Jsondata.get("town")!= null){
							town_set = Utils.ObjectToCastString(Jsondata.get("town"));
						}
						else{
							town_set = "";
						}
						Log.d("pref_id",String.valueOf(pref_id_set));
						Log.d("city",city_set);
						Log.d("town",town_set);
						//セッティング
						shipping_list_pref_id.setSelection(pref_id_set - 1);
						shipping_list_city.setText(city_set);
						shipping_list_town.setText(town_set);
					}

				}, new TransactionAction_Err(){
					public void perform(String error_code, String error_message) {

						Log.d("system/find-address:result:false","system/find-address:result:false");
						Log.d("エラーコード",error_code);
						Log.d("エラーメッセージ",error_message);

						// Stored before branching so a dialog shown in the last branch displays
						// this message.
						api_error_message = error_message;

						/* トークンエラー */
						if(error_code.equals(String.valueOf(Const.error_code_token))){
							SharedPreferences PlaySettings=getSharedPreferences("PlayerToken",Activity.MODE_PRIVATE);
							SharedPreferences.Editor editor = PlaySettings.edit();
							editor.clear();
							editor.apply();
							Intent intent = new Intent(getApplicationContext(),MainActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							finish();
						}
						/* システムメンテナンス */
						else if(error_code.equals(String.valueOf(Const.error_code_mnt))){
							//getLayoutInflaterで生成する。<別で作成したレイアウトのXMLを取得できる。>
							final LayoutInflater inflater = getLayoutInflater();
							// レイアウト設定を行う（画面いっぱいに表示させたいのでLayoutParams.MATCH_PARENT……定数を使う）
							LayoutParams parms = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
							// Inflated with no parent and stacked over the form by addContentView;
							// setClickable(true) makes the overlay take taps so the form below
							// cannot be used.
							view = inflater.inflate(R.layout.mnt_msg, null);
							view.setClickable(true);
							//addContentViewでレイアウトを重ねる
							addContentView(view,parms);
						}else{
							// Any other code shows the server's message in MyDialogFragmentErr.
							GetDataErr(error_message);
						}
					}
				}, new TransactionAction() {
					// The completion callback does nothing here.
					public void perform(Object args) {
						//通信終了コードの処理
					}
				});
			}
		});
	}

	/**
	 * Called by the close button of MyDialogFragmentDataErr; it is empty, so closing only
	 * dismisses the dialog.
	 */
	public void doPositiveClick() {

	}

	/**
	 * Called by the close button of MyDialogFragmentErr; it is empty as well.
	 */
	public void doPositiveClickParam() {
	}

	/**
	 * Used when a reply has the wrong shape: it shows the app's own R.string.data_err_msg rather
	 * than a server message.
	 */
	private void GetDataErr(){
		/* APIエラーメッセージ格納 */
		api_error_message = getResources().getString(R.string.data_err_msg);
		/* エラーダイアログ */
		MyDialogFragmentDataErr dialog = new MyDialogFragmentDataErr();
		dialog.show(getSupportFragmentManager(), "dialog");
	}

	/**
	 * Used for API errors: it shows the server's message; both dialogs use the tag "dialog".
	 */
	private void GetDataErr(String error_message){
		/* APIエラーメッセージ格納 */
		api_error_message = error_message;
		/* エラーダイアログ */
		MyDialogFragmentErr dialog = new MyDialogFragmentErr();
		dialog.show(getSupportFragmentManager(), "dialog");

	}

	/* プロフィール取得メソッド */
	private void GetInfo(){
		// Unlike the postcode lookup, this request also sends the login token from Utils.token.
		final ArrayMap<String, Object> param_get_info = new ArrayMap<String, Object>();

		param_get_info.put("platform", "android");
		param_get_info.put("app_ver", app_ver);
		param_get_info.put("token", Utils.token);

		User_Api.apiGetInfo(param_get_info, new TransactionAction() {
			public void perform(Object args) {
				User_Api.apiResponseParser(args, new TransactionAction(){
					public void perform(Object api_jsondata) {
						Log.d("user/get-info:true","user/get-info:true");
						/* 獲得したデータ セッティング
						 * <マスター系情報>
						 * <nickname> - ニックネーム
						 * <mail> - メールアドレス
						 * <total_play_count> - 総プレイ回数
						 * <total_get_prize_number> - 累計獲得景品数
						 * <not_shipping_prize_number> - 未発送獲得景品数
						 * <birthday> - 誕生日
						 * <sex> - 性別
						 * <point> - 所持DP
						 *
						 * <発送先リスト>
						 *  <shipping_address_list>
						 * <family_name> - 性
						 * <first_name> - 名
						 * <zip_code> - 郵便番号
						 * <pref_id> - 都道府県ID
						 * <city> - 市町村
						 * <town> - 区町村
						 * <address> - 住所
						 * <tel1> - 電話番号１
						 * <tel2> - 電話番号２
						 * <tel3> - 電話番号３
						 *
						 * */
						if(api_jsondata instanceof ArrayMap && api_jsondata != null){
							Jsondata = (ArrayMap) api_jsondata;
						}
						else{
							GetDataErr();
						}

						// The same reply object is kept twice: Jsondata for single values and
						// jsondata_list for reading shipping_address_list as an array.
						if(api_jsondata instanceof ArrayMap && api_jsondata != null){
							jsondata_list = (ArrayMap) api_jsondata;
						}
						else{
							GetDataErr();
						}

						// With no saved address the empty map makes every shipping lookup below
						// return null, so each field takes its default: "" for text and 1 for the
						// region.
						if(jsondata_list.get("shipping_address_list") == null || jsondata_list.get("shipping_address_list").length == 0){
							//配送先未登録
							Jsondata_shipping_list = new ArrayMap<String, Object>();
						}
						else if(Arrays.asList(jsondata_list.get("shipping_address_list")).get(0)!= null){
							// Only the first saved address is used.
							Jsondata_shipping_list = (ArrayMap)Arrays.asList(jsondata_list.get("shipping_address_list")).get(0);
						}
						else{
							GetDataErr();
						}

						/* 会員ID 格納 */
						if(Jsondata.get("member_id") != null){
							Const.api_member_id = Utils.ObjectToCastInt(Jsondata.get("member_id"));
						}else{
							GetDataErr();
						}
						// Missing values fall back to "" for text and 0 for counts, sex and
						// points, so the logging below gets no null strings.
						if(Jsondata.get("nickname")!= null){
							Const.api_nickname = Utils.ObjectToCastString(Jsondata.get("nickname"));
						}
						else{
							Const.api_nickname = "";
						}
						/* メールアドレス格納 */
						if(Jsondata.get("mail")!= null){
							Const.api_mail = Utils.ObjectToCastString(Jsondata.get("mail"));
						}
						else{
							Const.api_mail = "";
						}
						/* 総プレイ回数 格納 */
						if(Jsondata.get("total_play_count")!= null){
							Const.api_total_play_count = Utils.ObjectToCastInt(Jsondata.get("total_play_count"));
						}
						else{
							Const.api_total_play_count = 0;
						}
						/* 総獲得景品数 格納 */
						if(Jsondata.get("total_get_prize_number")!= null){
							Const.api_total_get_prize_number = Utils.ObjectToCastInt(Jsondata.get("total_get_prize_number"));
						}
						else{
							Const.api_total_get_prize_number = 0;
						}
						/* 未発送獲得景品数 格納 */
						if(Jsondata.get("not_shipping_prize_number")!= null){
							Const.api_not_shipping_prize_number = Utils.ObjectToCastInt(Jsondata.get("not_shipping_prize_number"));
						}
						else{
							Const.api_not_shipping_prize_number = 0;
						}
						/* 誕生日 格納 */
						if(Jsondata.get("birthday")!= null){
							Const.api_birthday = Utils.ObjectToCastString(Jsondata.get("birthday"));
						}
						else{
							Const.api_birthday = "";
						}
						/* 性別 格納 */
						if(Jsondata.get("sex")!= null){
							Const.api_sex = Utils.ObjectToCastInt(Jsondata.get("sex"));
						}
						else{
							Const.api_sex = 0;
						}
						/* 所持DP 格納 */
						if(Jsondata.get("point")!= null){
							Const.api_point = Utils.ObjectToCastInt(Jsondata.get("point"));
						}
						else{
							Const.api_point = 0;
						}

						Log.d("ニックネーム",Const.api_nickname);
						Log.d("メールアドレス",Const.api_mail);
						Log.d("\u7dcf\u30d5\u309a\u30ec\u30a4\u56de\u6570",String.valueOf(Const.api_total_play_count));
						Log.d("総獲得景品数",String.valueOf(Const.api_total_get_prize_number));
						Log.d("未発送獲得景品数",String.valueOf(Const.api_not_shipping_prize_number));
						Log.d("誕生日",Const.api_birthday);
						Log.d("性別",String.valueOf(Const.api_sex));
						Log.d("所有DP",String.valueOf(Const.api_point));

						/* ここまで シングル */
						/* ここから 発送先リスト */

						/* 性 */
						if(Jsondata_shipping_list.get("family_name") != null){
							Const.shipping_list_family_name = Utils.ObjectToCastString(Jsondata_shipping_list.get("family_name"));
						}
						else{
							Const.shipping_list_family_name = "";
						}
						/* 名 */
						if(Jsondata_shipping_list.get("first_name")!= null){
							// first_name and zip_code are turned into strings before being passed
							// to the cast helper.
							Const.shipping_list_first_name = Utils.ObjectToCastString(Jsondata_shipping_list.get("first_name").toString());
						}
						else{
							Const.shipping_list_first_name = "";
						}
						/* 郵便番号 */
						if(Jsondata_shipping_list.get("zip_code")!= null){
							Const.shipping_list_zip_code = Utils.ObjectToCastString(Jsondata_shipping_list.get("zip_code").toString());
						}
						else{
							Const.shipping_list_zip_code = "";
						}
						/* 都道府県ID */
						if(Jsondata_shipping_list.get("pref_id")!= null){
							Const.shipping_list_pref_id = Utils.ObjectToCastInt(Jsondata_shipping_list.get("pref_id"));
						}
						else{
							// A missing region id defaults to 1, the first spinner entry.
							Const.shipping_list_pref_id = 1;
						}
						/* 住所１ */
						if(Jsondata_shipping_list.get("city")!= null){
							Const.shipping_list_city = Utils.ObjectToCastString(Jsondata_shipping_list.get("city"));
						}
						else{
							Const.shipping_list_city = "";
						}
						/* 住所２ */
						if(Jsondata_shipping_list.get("town")!= null){
							Const.shipping_list_town = Utils.ObjectToCastString(Jsondata_shipping_list.get("town"));
						}
						else{
							Const.shipping_list_town = "";
						}
						/* 住所3 */
						if(Jsondata_shipping_list.get("address")!= null){
							Const.shipping_list_address = Utils.ObjectToCastString(Jsondata_shipping_list.get("address"));
						}
						else{
							Const.shipping_list_address = "";
						}
						/* 電話番号１ */
						if(Jsondata_shipping_list.get("tel1")!= null){
							Const.shipping_list_tel1 = Utils.ObjectToCastString(Jsondata_shipping_list.get("tel1"));
						}
						else{
							Const.shipping_list_tel1 = "";
						}
						/* 電話番号２ */
						if(Jsondata_shipping_list.get("tel2")!= null){
							Const.shipping_list_tel2 = Utils.ObjectToCastString(Jsondata_shipping_list.get("tel2"));
						}
						else{
							Const.shipping_list_tel2 = "";
						}
						/* 電話番号3 */
						if(Jsondata_shipping_list.get("tel3")!= null){
							Const.shipping_list_tel3 = Utils.ObjectToCastString(Jsondata_shipping_list.get("tel3"));
						}
						else{
							Const.shipping_list_tel3 = "";
						}

						Log.d("性",Const.shipping_list_family_name);
						Log.d("名",Const.shipping_list_first_name);
						Log.d("郵便番号",Const.shipping_list_zip_code);
						Log.d("都道府県ID",String.valueOf(Const.shipping_list_pref_id));
						Log.d("住所１",Const.shipping_list_city);
						Log.d("住所２",Const.shipping_list_town);
						Log.d("住所３",Const.shipping_list_address);
						Log.d("電話番号１",Const.shipping_list_tel1);
						Log.d("電話番号２",Const.shipping_list_tel2);
						Log.d("電話番号３",Const.shipping_list_tel3);


						/////// 都道府県 ///////////////////////////////////////////////
						if(Utils.getCountry().equals(Const.DEFAULT_COUNTRY_CODE)){
							ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getApplicationContext(),	R.array.kencode, R.layout.spinner_item);
							adapter.setDropDownViewResource(R.layout.spinner_drop_down_item);
							shipping_list_pref_id.setAdapter(adapter);
							if(Const.shipping_list_pref_id > Const.DEFAULT_PREFECTURES){
								shipping_list_pref_id.setSelection(Const.DEFAULT_PREFECTURES_TOKYO);
							}
							else{
								shipping_list_pref_id.setSelection(Integer.valueOf(Const.shipping_list_pref_id) - 1);
							}
						}else{
							// For other countries R.array.contryname supplies the shown names and
							// R.array.contrycode the codes, matched by position. The loop keeps
							// the last matching index, and the spinner is disabled so the country
							// cannot be changed.
							ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getApplicationContext(),	R.array.contryname, R.layout.spinner_item);
							adapter.setDropDownViewResource(R.layout.spinner_drop_down_item);
							String countryArr[] = getResources().getStringArray(R.array.contrycode);
							for(int i = 0;i < countryArr.length;i++){
								if(Utils.getCountry().equals(countryArr[i])){
								 index = i;
								}
							}
							shipping_list_pref_id.setAdapter(adapter);
							shipping_list_pref_id.setSelection(index);
							shipping_list_pref_id.setEnabled(false);
						}

						//非同期に実行するメソッドの中に、テキストエリアに表示させるメソッドを置いておきます。
						shipping_list_family_name.setText(Const.shipping_list_family_name);
						shipping_list_first_name.setText(Const.shipping_list_first_name);
						shipping_list_zip_code.setText(Const.shipping_list_zip_code);
						shipping_list_city.setText(Const.shipping_list_city);
						shipping_list_town.setText(Const.shipping_list_town);
						shipping_list_address.setText(Const.shipping_list_address);
						shipping_list_tel1.setText(Const.shipping_list_tel1);
						shipping_list_tel2.setText(Const.shipping_list_tel2);
						shipping_list_tel3.setText(Const.shipping_list_tel3);


						// 選択した景品名・画像を取得し表示
						//////////////////////////////////////////////////////
						// 獲得景品名を表示
						Intent intent = getIntent();
						// The prize name comes from Const.PrizeText; the intent is used only for
						// the image URL.
						get_prize_name.setText(Const.PrizeText);
						//////////////////////////////////////////////////////

						//////////////////////////////////////////////////////
						// インテントから画像パスを取得して
						prize_image_url = intent.getStringExtra("prize_image_url");
						//非同期に画像を取得してセット
						//ImageGetTaskクラスを呼び出すというイメージ
						ImageGetTask task = new ImageGetTask(prize_image);
						//クラス呼び出して行う非同期処理を実装・実行しています。
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,prize_image_url);
						//////////////////////////////////////////////////////
					}

				}, new TransactionAction_Err(){
					// Same error handling as the postcode lookup: token error, maintenance
					// overlay, or a message dialog.
					public void perform(String error_code, String error_message) {

						Log.d("user/get-info:false","user/get-info:false");
						Log.d("エラーコード",error_code);
						Log.d("エラーメッセージ",error_message);

						api_error_message = error_message;

						/* トークンエラー */
						if(error_code.equals(String.valueOf(Const.error_code_token))){
							SharedPreferences PlaySettings=getSharedPreferences("PlayerToken",Activity.MODE_PRIVATE);
							SharedPreferences.Editor editor = PlaySettings.edit();
							editor.clear();
							editor.apply();
							Intent intent = new Intent(getApplicationContext(),MainActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							finish();
						}
						/* システムメンテナンス */
						else if(error_code.equals(String.valueOf(Const.error_code_mnt))){
							//getLayoutInflaterで生成する。<別で作成したレイアウトのXMLを取得できる。>
							final LayoutInflater inflater = getLayoutInflater();
							// レイアウト設定を行う（画面いっぱいに表示させたいのでLayoutParams.MATCH_PARENT……定数を使う）
							LayoutParams parms = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
							view = inflater.inflate(R.layout.mnt_msg, null);
							view.setClickable(true);
							//addContentViewでレイアウトを重ねる
							addContentView(view,parms);
						}
						else{
							GetDataErr(error_message);
						}
					}
				}, new TransactionAction() {
					public void perform(Object args) {
						//通信終了コードの処理
					}
				});
			}
		});
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Full screen is applied again when the window regains focus, for example after a dialog
		// closes.
		super.onWindowFocusChanged(hasFocus);
		Utils.setFullScrean(this);
	}

	/* エラーダイアログ内メソッド */
	public static class MyDialogFragmentErr extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			//response.Error　返り値 　APIエラーメッセージ格納
			builder.setMessage(api_error_message);
			builder.setPositiveButton(R.string.close_msg, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// The cast requires the fragment to be shown from a PrizeActivity.
					PrizeActivity activity = (PrizeActivity) getActivity();
					activity.doPositiveClickParam();
				}
			});
			return builder.create();
		}
	}

	/* エラーダイアログ内メソッド */
	public static class MyDialogFragmentDataErr extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			//response.Error　返り値 　APIエラーメッセージ格納
			builder.setMessage(api_error_message);
			builder.setPositiveButton(R.string.close_msg, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					PrizeActivity activity = (PrizeActivity) getActivity();
					activity.doPositiveClick();
				}
			});
			return builder.create();
		}
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the base context with Calligraphy so its font settings apply to this activity's
		// views.
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}

	//クラスの前につけるaccessモディファイア（accessModifier）を省略した場合は、パッケージモデファイアとなり、「同一パッケージからのみアクセス可能」になります。
	class ImageGetTask extends AsyncTask<String, Void, Bitmap> {
		private ImageView image;

		//画像を表示するImageViewを保持する
		public ImageGetTask(ImageView _image) {
			// Keeps the view to update once the download finishes.
			image = _image;
		}

		//非同期処理を実行します。一番大きな処理をする部分
		// .executeは非同期処理を実行するメソッド
		//execute()の()の引数に入れたものがdoInBackground(String... params)のparamsの中に入っていく(複数の場合はparams[n]で指定)。
		// 戻り値はPostExecuteの引数になる。
		@Override
		protected Bitmap doInBackground(String... params) {
			// Stays null when the URL is malformed, the stream fails or the data cannot be
			// decoded.
			Bitmap bitmap = null;
			try {
				//URLを生成
				URL imageUrl = new URL(params[0]);
				//パスの先にあるデータを入れる
				InputStream imageIs = imageUrl.openStream();
				//デコード
				bitmap = BitmapFactory.decodeStream(imageIs);
				imageIs.close();
			} catch (MalformedURLException e) {
			} catch (IOException e) {
			}
			//成功すればデコードしたbitmapが、失敗すればnullが返され
			return bitmap;
		}

		//非同期処理終了後に実行するメソッド
		@Override
		protected void onPostExecute(Bitmap result) {
			// Runs on the UI thread; a null result clears the ImageView.
			image.setImageBitmap(result);
		}
	}

}
