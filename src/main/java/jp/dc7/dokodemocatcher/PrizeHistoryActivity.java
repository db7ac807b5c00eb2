/*
 * Shows the player's acquired-prize history as a paged list. The "status" extra selects either the
 * full list or the unshipped list, and its value is also sent to the API. Each API response is
 * copied into parallel static lists in Const, turned into ListItems and appended to the adapter.
 * When the user scrolls to the bottom and the list comes to rest, the next page of `limit` rows is
 * requested at the new list_offset, and the list is scrolled back to the first new row. API errors
 * lead to a token reset with a return to MainActivity, a maintenance overlay, or an error dialog.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class PrizeHistoryActivity extends FragmentActivity {

	public static final String PREFERENCES_FILE_NAME = "preference";

	private String app_ver;
	/**
	 * Only the first request uses this offset (0); later pages are requested with list_offset
	 * instead.
	 */
	private int offset = 0;
	/**
	 * Page size sent to the API. It is also the step by which list_offset grows and the minimum
	 * accumulated row count needed before another page is requested.
	 */
	private int limit = 10;
	/**
	 * The "status" extra from the Intent. An empty string selects the total-prize list; any other
	 * value selects the unshipped list. It is sent unchanged as the API "status" parameter.
	 */
	private String status;
	private ImageArrayAdapter adapter;
	private ListView lv;
	private CustomProgressDialog progressdialog;
	private Context Context;
	private ArrayMap<String, Object> Jsondata;
	private ArrayMap<String, Object> acquired_map_tmp;
    private TextView activity_name;
	private static String api_error_message;
    private int listview_height;

	private View view;

    /**
     * Total rows accumulated in the Const history lists across all pages loaded so far, not just
     * the latest page.
     */
    private int list_size;
    /**
     * Index of the first row of the page being built. Only rows from this index onward are turned
     * into new ListItems, so earlier pages are not added twice.
     */
    private int list_offset = 0;
    private Toast my_toast;
    /**
     * Set by onScroll when the last accumulated row is visible. It is consumed by
     * onScrollStateChanged once scrolling goes idle, so a load starts only after the scroll has
     * stopped.
     */
    private boolean bChk = false;

	private int debug_status;
	/**
	 * Becomes true when a response adds no new rows, which blocks further page loads. onCreate and
	 * onStart reset it to false.
	 */
	private boolean data_maxflg = false;
    /**
     * Set after a later page is shown and the list repositioned. The touch listener then cancels
     * the next move gesture once and clears it.
     */
    private boolean action_flg = false;
    
	// 景品履歴
	private ArrayMap<String, Object[]> jsondata_prizes_history;
	/**
	 * Raw entries of the latest page only; the Const history lists hold every page accumulated so
	 * far.
	 */
	private Object[] aph_array;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView; Android rejects window features requested after content
		// has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_history_new);

		app_ver = Utils.getVersionName(getApplicationContext());

        // アダプタに登録
        adapter = new ImageArrayAdapter(getApplicationContext(),
                R.layout.list_view_image_item, new ArrayList<ListItem>());

        // リストビューの1行分のサイズを取得
        listview_height = (int) getResources().getDimension(R.dimen.listview_height);

		lv = (ListView) findViewById(R.id.listview);

		Intent intent = getIntent();
		status = intent.getStringExtra("status");

        activity_name = (TextView) findViewById(R.id.textView_activity);
		// Chooses the screen title and the analytics screen name. Any non-empty status counts as
		// the unshipped list.
		if (status.equals("")) {
			activity_name.setText(getResources().getString(R.string.prize_list_1));
			ApplicationController.sendGAScreen(this, "総獲得景品一覧");
			} else {
			activity_name.setText(getResources().getString(R.string.prize_list_2));
            ApplicationController.sendGAScreen(this, "未発送獲得景品一覧");
		}

		// DebugStatus
		debug_status = Const.d_r_change;

		// imagesリスト初期化
		Const.history_images_list.clear();
		// 日付リスト初期化
		Const.history_judge_time_list.clear();
		// The history lists must start empty. Each page appends one element per entry to every
		// list, and rows are matched across the lists by index.
		Const.history_product_name_list.clear();
		Const.history_carrier_name_list.clear();
		Const.history_slip_number_list.clear();
		Const.history_status_list.clear();
		Const.history_user_input_flag_list.clear();
		Const.history_shipping_id_list.clear();
		Const.image_dir_list.clear();

		data_maxflg = false;

		// プログレスバー表示
		Context = PrizeHistoryActivity.this;
		// Non-cancelable so the user waits for the first page. Every response path (success, error
		// or the third callback) dismisses it.
		progressdialog = new CustomProgressDialog(Context);
		progressdialog.setCancelable(false);
		progressdialog.show();

		// api処理実行
		GetAcquiredPrizeHistory(offset);
	}

	/**
	 * Re-applies full screen and clears data_maxflg, so returning to this screen allows paging
	 * again.
	 */
	public void onStart() {
		super.onStart();
		Log.d("onStart", "onStart");
        Utils.setFullScrean(PrizeHistoryActivity.this);

        Context c = getApplicationContext();

        Utils.getWifiStatus(c);

		data_maxflg = false;
	}

    @Override
    public void onPause() {
        super.onPause();
        // Removes any pending Const.runnable from Const.handler_wifi while this screen is not in
        // the foreground.
        Const.handler_wifi.removeCallbacks(Const.runnable);
    }

	/**
	 * Closes the screen with no exit animation, returning to whatever activity started it.
	 */
	public void onClickBack(View v) {
		Log.d("プロフィール画面に戻る", "プロフィール画面に戻る");
		finish();
        // アクティビティ遷移のトランジションを抑制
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
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// レジューム処理
		@Override
		public void onResume() {
			// Runs the maintenance check each time the screen returns to the foreground, not only
			// at creation.
			super.onResume();
			Log.d("OnResume:Mnt", "OnResume:Mnt");
			// APIメンテ
			User_Api.runSystemMntApi(this);
		}


    /** 獲得景品履歴一覧 GetAcquiredPrizeHistory API */
	private void GetAcquiredPrizeHistory(int offset) {

		// 獲得景品履歴一覧 GetAcquiredPrizeHistory API
		ArrayMap<String, Object> param_get_acquired_prizes_history = new ArrayMap<String, Object>();

		// Request parameters: platform, app version, login token, the page offset given by the
		// caller, page size and list status. The result arrives asynchronously through the nested
		// callbacks, not as a return value.
		param_get_acquired_prizes_history.put("platform", "android");
		param_get_acquired_prizes_history.put("app_ver", app_ver);
		param_get_acquired_prizes_history.put("token", Utils.token);
		param_get_acquired_prizes_history.put("offset", offset);
		param_get_acquired_prizes_history.put("limit", limit);
		param_get_acquired_prizes_history.put("status", status);

		User_Api.apiGetAcquiredPrizeHistory(param_get_acquired_prizes_history,
				new TransactionAction() {

					@Override
					public void perform(Object args) {
						// call api (返り値objを利用する場合)
						User_Api.apiResponseParser(args,
								new TransactionAction() {
									// Runs on a parsed, successful response. It appends this page
									// to the Const lists and rebuilds the list listeners.
									public void perform(Object api_jsondata) {

										Log.d("get-acquired-prizes-history:true",
												"get-acquired-prizes-history:true");

										// 連想配列のデータ格納
										if (api_jsondata instanceof ArrayMap) {
											if (api_jsondata != null) {
												Jsondata = (ArrayMap<String, Object>) api_jsondata;
											} else {
												GetDataErr();
											}
										} else {
											// A response that is not a map shows the generic data
											// error and stops, leaving the lists as they were.
											GetDataErr();
											progressdialog.dismiss();
											return;
										}

										// 景品履歴データ格納
										if (api_jsondata instanceof ArrayMap) {
											if (api_jsondata != null) {
												jsondata_prizes_history = (ArrayMap<String, Object[]>) api_jsondata;
											} else {
												GetDataErr();
											}
										} else {
											GetDataErr();
										}

										// プレイ配列チェック
										Log.d("jsondata_prizes_history",
												String.valueOf(jsondata_prizes_history));
										// A response without the "acquired_prizes_history" array
										// is treated as a data error;
										// Const.jsondata_acquired_prizes_history then keeps the
										// previous page.
										if (jsondata_prizes_history.get("acquired_prizes_history") != null) {
											Const.jsondata_acquired_prizes_history = jsondata_prizes_history
													.get("acquired_prizes_history");
										} else {
											GetDataErr();
											progressdialog.dismiss();
											return;
										}

										// プレイデータ格納
										aph_array = Const.jsondata_acquired_prizes_history;

										// Per-entry fields. Every missing key below falls back to
										// 0 for numbers or "" for strings, so one incomplete entry
										// never stops the page.
										int shipping_id;
										int play_id;
										int booth_id;
										String carrier_name;
										int status;
										int user_input_flag;
										String slip_number;

										int product_id;
										int judge_time;
										String product_name;
										String product_catchcopy;
										String product_image_url;

										String Sdir;
										String formattedDate;

										String statusStr = "";

										// 日付設定
										SimpleDateFormat sdf = new SimpleDateFormat(
												"yyyy/MM/dd HH:mm");

										// Null entries are skipped entirely and add nothing to any
										// list, so the parallel lists stay aligned.
										for (int i = 0; i < aph_array.length; i++) {
											// データセット
											if (aph_array[i] != null) {

												acquired_map_tmp = (ArrayMap<String, Object>) Const.jsondata_acquired_prizes_history[i];

												// 景品情報
												if (acquired_map_tmp
														.get("shipping_id") != null) {

													shipping_id = Utils
															.ObjectToCastInt(acquired_map_tmp
																	.get("shipping_id"));
												} else {
													shipping_id = 0;
												}

												if (acquired_map_tmp
														.get("play_id") != null) {

													play_id = Utils
															.ObjectToCastInt(acquired_map_tmp
																	.get("play_id"));
												} else {

													play_id = 0;
												}

												if (acquired_map_tmp
														.get("booth_id") != null) {

													booth_id = Utils
															.ObjectToCastInt(acquired_map_tmp
																	.get("booth_id"));
												} else {
													booth_id = 0;
												}

												if (acquired_map_tmp
														.get("carrier_name") != null) {

													carrier_name = Utils
															.ObjectToCastString(acquired_map_tmp
																	.get("carrier_name"));
												} else {
													carrier_name = "";
												}

												// ステータス
												if (acquired_map_tmp.get("status") != null) {

													// This local int hides the String field `status` for
													// the rest of the loop. The request above uses the
													// field, and the status label below uses this value.
													status = Utils.ObjectToCastInt(acquired_map_tmp
															.get("status"));
												} else {
													status = 0;
												}

												// ユーザーの入力状態
												if (acquired_map_tmp.get("user_input_flag") != null) {

													user_input_flag = Utils.ObjectToCastInt(acquired_map_tmp
															.get("user_input_flag"));
												} else {
													user_input_flag = 0;
												}

												// 伝票番号
												if (acquired_map_tmp.get("slip_number") != null) {

													slip_number = Utils.ObjectToCastString(acquired_map_tmp
															.get("slip_number"));
												} else {
													slip_number = "";
												}

												// プロダクト情報
												// 景品ID
												if (acquired_map_tmp.get("product_id") != null) {

													product_id = Utils.ObjectToCastInt(acquired_map_tmp
															.get("product_id"));
												} else {
													product_id = 0;
												}

												// 判定時刻
												if (acquired_map_tmp.get("judge_time") != null) {

													judge_time = Utils.ObjectToCastInt(acquired_map_tmp
															.get("judge_time"));
												} else {
													judge_time = 0;
												}

												// 景品名
												if (acquired_map_tmp.get("product_name") != null) {

													product_name = Utils.ObjectToCastString(acquired_map_tmp
															.get("product_name"));
												} else {
													product_name = "";
												}

												// キャッチコピー
												if (acquired_map_tmp.get("product_catchcopy") != null) {

													product_catchcopy = Utils
															.ObjectToCastString(acquired_map_tmp
																	.get("product_catchcopy"));
												} else {
													product_catchcopy = "";
												}

												// 画像url
												if (acquired_map_tmp.get("product_image_url") != null) {

													product_image_url = Utils
															.ObjectToCastString(acquired_map_tmp
																	.get("product_image_url"));
												} else {
													product_image_url = "";
												}

												// ログ出力
												Log.d("shipping_id", i
														+ String.valueOf(shipping_id));
												Log.d("play_id", i
														+ String.valueOf(play_id));
												Log.d("booth_id", i + String.valueOf(booth_id));
												Log.d("carrier_name", i
														+ String.valueOf(carrier_name));
												Log.d("status", i + String.valueOf(status));
												Log.d("user_input_flag", i
														+ String.valueOf(user_input_flag));
												Log.d("slip_number", i + slip_number);

												Log.d("product_id", i + String.valueOf(product_id));
												Log.d("judge_time", i
														+ String.valueOf(judge_time));
												Log.d("product_name", i + product_name);
												Log.d("product_catchcopy", i + product_catchcopy);
												Log.d("product_image_url", i + product_image_url);

												// Builds the capture image URL from play_id and
												// records it in Const.image_dir_list alongside the
												// other per-row lists.
												Sdir = PrizeIdUrlCreate(play_id);
												// listviewリスト追加
												Const.image_dir_list.add(Sdir);

												// 景品画像リストにセット
												Const.history_images_list.add(product_image_url);

												// 取得日(リストセット)
												Date date = new Date(judge_time * 1000L);
												// judge_time is in seconds. Multiplying by 1000L
												// keeps the product in long arithmetic;
												// 1,600,000,000 × 1000 would overflow an int.
												formattedDate = sdf.format(date);
												Const.history_judge_time_list
														.add(formattedDate);

												Log.d("formattedDate", i
														+ formattedDate);

												// 景品名
												Const.history_product_name_list.add(product_name);
												// 運送
												Const.history_carrier_name_list.add(carrier_name);
												// 伝票番号
												Const.history_slip_number_list.add(slip_number);
												// ユーザーの入力状態
												Const.history_user_input_flag_list.add(user_input_flag);
												
												//配列文字列을 string.xml에 설정하고 가져오도록
												String[] array_str = getResources()
														.getStringArray(R.array.delivery_status);

												// 景品のステータス
												//대응하는 값을 설정
												if(status==0){
													// Status codes 0, 1 and 2 pick the matching entry of
													// the delivery_status string array; any other code
													// gets an empty label.
													statusStr =array_str[0];
												}else if(status==1){
													statusStr =array_str[1];
												}else if(status==2){
													statusStr =array_str[2];
												} else{
													statusStr ="";
												}

												// 景品のステータスリストセット
												Const.history_status_list.add(statusStr);
												// 配送ID
												Const.history_shipping_id_list.add(shipping_id);
											}
										}

										// 画像配列を作成
										list_size = Const.history_images_list.size();
										// Const.images is rebuilt from all accumulated image URLs
										// on every page, not just the new ones.
										Const.images = new String[Const.history_images_list
												.size()];
										for (int i = 0; i < Const.history_images_list.size(); i++) {
											Const.images[i] = Const.history_images_list.get(i);
										}
										Log.d("Const.history_images_listのサイズ",
												String.valueOf(Const.history_images_list
														.size()));

										// リストにセット
										List<ListItem> list = new ArrayList<>();

										// list_offset list위치
										for (int i = list_offset; i < Const.history_images_list
												.size(); i++) {

											// データを作成する
											ListItem item = new ListItem();

											// The loop builds items from list_offset to the end of
											// the accumulated lists. For example, with 10 rows
											// already shown and a second page of 10, list_offset
											// is 10 and items 10–19 are added. When debug_status
											// is not 1, the row index and a "番目" suffix are
											// appended to the date text.
											if (debug_status != 1) {
												item.setText(Const.history_judge_time_list
														.get(i)
														+ " "
														+ i
														+ "番目");
											} else {
												item.setText(Const.history_judge_time_list
														.get(i));
											}

											// 景品名
											item.setTextPrize(Const.history_product_name_list
													.get(i));
											// 運送
											item.setTextCarrier(Const.history_carrier_name_list
													.get(i));
											// 伝票番号
											item.setTextSlipNumber(Const.history_slip_number_list
													.get(i));
											// ステータス
											item.setTextStatus(Const.history_status_list
													.get(i));

											// A user_input_flag of 0 shows the row's button; any
											// other value hides it.
											if (Const.history_user_input_flag_list.get(i) == 0) {

												Log.d("ボタン表示", "ボタン表示");
												item.setButtonStatus(View.VISIBLE);
											} else {

												Log.d("ボタン非表示", "ボタン非表示");
												item.setButtonStatus(View.GONE);
											}

											list.add(item);
										}

										Log.d("リストのサイズは？", String.valueOf(list.size()));
										// リストが空の時これ以上読み込まない
										if (list.size() == 0) {
											Log.d("リストのサイズが０", "リストのサイズが０");
											// An empty page means no further data exists, so this
											// flag blocks later scroll-triggered loads.
											data_maxflg = true;
										}

										// リストセット
										adapter.addList(list);

										// プログレスバー終了
										progressdialog.dismiss();

										// リストビューのイベントをセット
										lv.setOnTouchListener(new View.OnTouchListener() {
											// While action_flg is set, the first ACTION_MOVE is
											// rewritten as ACTION_CANCEL, passed to the view and
											// consumed, and then the flag is cleared. This
											// swallows the drag that is still in progress when the
											// list jumps to the new page.
											@Override
											public boolean onTouch(View v, MotionEvent event) {
												boolean ret = false;
												if (event.getAction() == MotionEvent.ACTION_MOVE) {
													if (action_flg) {
														event.setAction(MotionEvent.ACTION_CANCEL);
														v.onTouchEvent(event);
														action_flg = false;
														ret = true;
													}
												}
												return ret;
											}
										});

										// リストビューのイベントをセット
										lv.setOnScrollListener(new AbsListView.OnScrollListener() {
											// Re-registered on every response and replacing the
											// previous listener. Both callbacks read the activity
											// fields, so they always see the latest totals.
											@Override
											public void onScroll(AbsListView view,
																 int firstVisibleItem, int visibleItemCount,
																 int totalItemCount) {

												Log.d("表示されている要素の先頭インデックス", String.valueOf(firstVisibleItem));
												// 要素の表示数
												Log.d("要素の表示数", String.valueOf(visibleItemCount));
												// 要素の総数
												Log.d("要素の総数", String.valueOf(totalItemCount));
												Log.d("list_size", String.valueOf(list_size));
												// The end is reached when first visible index plus
												// visible count equals the accumulated row count;
												// for example, first 4 and visible 6 with 10 rows
												// sets bChk.
												if (totalItemCount != 0) {
													//リストの最後まで表示された場合
													if ((Const.history_images_list.size()) == (firstVisibleItem + visibleItemCount)) {

														Log.d("表示されている要素の先頭インデックス", String.valueOf(firstVisibleItem));
														// 要素の表示数
														Log.d("要素の表示数", String.valueOf(visibleItemCount));
														// 要素の総数
														Log.d("要素の総数", String.valueOf(totalItemCount));

														//最後に行くとtrueがはいる。。。
														bChk = true;
													}
												}
											}

											@Override
											public void onScrollStateChanged(AbsListView view, int scrollState) {
												// The next page is requested only if no empty page
												// has arrived, at least `limit` rows exist, and
												// list_offset is still below the accumulated count.
												// For example, 10 rows with list_offset 0 request
												// offset 10. A toast is shown while the request is
												// pending.
												if (bChk && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
													bChk = false;
													// 読込中の頁が届くまで次を読まない
													if(!data_maxflg && list_size >= limit && list_offset < list_size) {
														Log.d("データ読み込み", "データ読み込み");
														// 次のデータ取得
														list_offset = list_offset + limit;
														// 読み込み中のトースト表示
														my_toast = Toast.makeText(
																getApplicationContext(),
																R.string.prize_data_read_msg,
																Toast.LENGTH_SHORT);
														my_toast.show();
														// list_offset has already advanced, so the request
														// asks for the rows right after those already held.
														GetAcquiredPrizeHistory(list_offset);
														action_flg = false;
													} else {
														Log.d("データ読み込み終了",
																"データ読み込み終了");
													}
												}
											}
										});

										// Setting the adapter again returns the list to the top.
										// This is why later pages call restoreListPosition below.
										lv.setAdapter(adapter);
						                //リストビューのy軸座標を移動するためselect

						                // データ読み込みを数回実行するからlist_offsetを10以上判断
						                if (list_offset >= limit) {
						                    // list_offset reaches `limit` only after a
						                    // scroll-triggered load, and that load also created
						                    // my_toast. The toast therefore exists here and can be
						                    // cancelled.
						                    restoreListPosition();
						                    my_toast.cancel();
						                    // Arms the touch listener to cancel the gesture still
						                    // in progress after the jump.
						                    action_flg = true;
						                }


											// Row clicks and selections are given empty handlers,
											// so they trigger nothing on this screen.
											lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
										@Override
										public void onItemClick(AdapterView<?> parent, View view,
								                int position, long id) {
										 }
									});

									lv.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						
										@Override
										public void onItemSelected(AdapterView<?> parent,
												View view, int position, long id) {
										}
						
										@Override
										public void onNothingSelected(AdapterView<?> parent) {
										}
									});

									}
								}, new TransactionAction_Err() {

									@Override
									public void perform(String error_code, String error_message) {

										Log.d("get-acquired-prizes-history:false",
												"get-acquired-prizes-history:false");
										Log.d("エラーコード", error_code);
										Log.d("エラーメッセージ", error_message);

										// プログレスバー終了
										progressdialog.dismiss();

										// The message is stored in the static field that the error
										// dialogs read, since they cannot reach instance fields.
										api_error_message = error_message;

										/** api 認証失敗の場合　ログイン画面に遷移 アクセストークン破棄 **/
										if (error_code.equals(String.valueOf(Const.error_code_token))) {

											// 認証失敗のためトークンを破棄
											SharedPreferences PlaySettings = getSharedPreferences(
													"PlayerToken",
													Context.MODE_PRIVATE);
											// For a token error, the saved player token
											// preferences are cleared, and MainActivity is then
											// started with NEW_TASK | CLEAR_TOP before this screen
											// finishes.
											SharedPreferences.Editor editor = PlaySettings.edit();
											editor.clear();
											editor.apply();

											// 認証失敗ログイン画面に遷移
											Intent intent = new Intent(getApplicationContext(),
													MainActivity.class);
											intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
													| Intent.FLAG_ACTIVITY_CLEAR_TOP);
											startActivity(intent);
											finish();
											// メンテナンス中
										} else if (error_code
												.equals(String.valueOf(Const.error_code_mnt))) {
											LayoutInflater inflater = getLayoutInflater();
											ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
													ViewGroup.LayoutParams.MATCH_PARENT,
													ViewGroup.LayoutParams.MATCH_PARENT);
											// For the maintenance code, the maintenance layout is
											// laid over the whole screen. Making it clickable lets
											// it absorb touches so the list underneath cannot be
											// used.
											view = inflater.inflate(R.layout.mnt_msg, null);

											view.setClickable(true);
											addContentView(view, params);
										} else {
											// Any other error code shows the server's message in
											// MyDialogFragmentErr.
											GetDataErr(error_message);
										}
									}
								}, new TransactionAction() {
									@Override
									public void perform(Object args) {
										// The third callback given to apiResponseParser only
										// dismisses the progress dialog.
										progressdialog.dismiss();
									}

								});
					}
				});

	}

	/** dialog */
	public void doPositiveClickParam() {
	}

	/**
	 * Called by MyDialogFragmentDataErr's close button. Its body is empty, so closing the dialog
	 * is the whole effect.
	 */
	public void doPositiveClick() {
	}

	/**
	 * Has an empty body and is not called from any of the dialogs here.
	 */
	public void doNegativeClick() {
	}

	/** データ読み込み失敗 */
	private void GetDataErr() {

		// Uses the app's generic data error text rather than a server message, then shows
		// MyDialogFragmentDataErr under the tag "dialog".
		api_error_message = getResources().getString(R.string.data_err_msg);
		MyDialogFragmentDataErr dialog = new MyDialogFragmentDataErr();
		dialog.show(getSupportFragmentManager(), "dialog");
	}

	/** データ読み込み失敗 メッセージ */
	private void GetDataErr(String error_message) {

		// Stores the server's message and shows MyDialogFragmentErr under the same "dialog" tag as
		// the generic error.
		api_error_message = error_message;
		// エラーダイアログ表示
		MyDialogFragmentErr dialog = new MyDialogFragmentErr();
		dialog.show(getSupportFragmentManager(), "dialog");
	}

	/** ダイアログ */
	public static class MyDialogFragmentErr extends DialogFragment {
		/**
		 * Static nested fragment, so it reads the message from the static api_error_message, which
		 * must be set before show(). Its close button calls doPositiveClickParam on the hosting
		 * activity.
		 */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			builder.setMessage(api_error_message);
			builder.setPositiveButton(R.string.close_msg,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							PrizeHistoryActivity activity = (PrizeHistoryActivity) getActivity();
							activity.doPositiveClickParam();
						}
					}

			);
			return builder.create();
		}
	}
	/** 
	 * 指定した行にリストビューを移動する
	 * 
	 */
	private void restoreListPosition() {

		// 移動するアイテム行
		int pos = list_offset;

		// Scrolls so that row list_offset, the first row of the newest page, sits at the top edge.
		// listview_height is only logged.
		Log.d("リストビュー一行分のサイズ", String.valueOf(listview_height));

		// 移動
		lv.setSelectionFromTop(pos, 0);
	}

	/** ダイアログ */
	public static class MyDialogFragmentDataErr extends DialogFragment {
		/**
		 * Same form as MyDialogFragmentErr, but its close button calls doPositiveClick. It is
		 * shown by the no-argument GetDataErr.
		 */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			builder.setMessage(api_error_message);
			builder.setPositiveButton(R.string.close_msg,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							PrizeHistoryActivity activity = (PrizeHistoryActivity) getActivity();
							activity.doPositiveClick();
						}
					}

			);
			return builder.create();
		}
	}

	/** play_idから景品画像のJpgのurlを作成 */
	private String PrizeIdUrlCreate(int playid) {

		int dirNum;
		String StrPlayNum;
		String StrdirNum;

		StrPlayNum = String.valueOf(playid);

		// Integer division groups play IDs into folders of 10000; for example, play_id 123456
		// gives folder 12 and file 123456_2.jpg. Math.floor does not change the result, because
		// the division is already integral.
		dirNum = (int) Math.floor(playid / 10000);

		Log.d("dirNum", String.valueOf(dirNum));

		StrdirNum = String.valueOf(dirNum);

		String sDir;
		StringBuffer buf = new StringBuffer();
		// Const.d_r_change of 1 selects the production image host over HTTPS; any other value
		// selects the development host over HTTP.
		if (Const.d_r_change == 1) {
			buf.append("https://prize-images.example/assets/capture/");
		} else {
			// 開発環境の場合
			buf.append("http://prize-images-dev.example/assets/capture/");
		}

		buf.append(StrdirNum);
		buf.append("/");
		buf.append(StrPlayNum);
		buf.append("_2.jpg");

		sDir = buf.toString();

		Log.d("PrizeIdUrlCreate:景品ゲット後の画像URL", sDir);

		return sDir;
	}

    /**
     * Fullscrean
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Full screen is re-applied whenever the window regains focus.
        super.onWindowFocusChanged(hasFocus);
        Utils.setFullScrean(PrizeHistoryActivity.this);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so its custom fonts apply to this activity's
        // views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
