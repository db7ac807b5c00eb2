/*
 * Sells DP point packs through in-app billing and reports each charge to the app's server. On
 * creation it validates the token, shows a blocking progress dialog and fetches the pack list.
 * That callback fills parallel per-pack lists, sets up IabHelper, builds the pack buttons and
 * checks the "ChargeData" preferences for an interrupted charge. A button tap asks the server for
 * a charge code, launches the purchase with a random payload, checks the returned payload,
 * Base64-encodes the purchase JSON plus signature, consumes the purchase and sends code, state and
 * receipt to complete-charge. The static nested dialogs read the shared api_error_message and call
 * back into the public do* methods.
 */
package jp.dc7.dokodemocatcher;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.ArrayMap;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.android.trivialdrivesample.util.IabHelper;
import com.android.trivialdrivesample.util.IabResult;
import com.android.trivialdrivesample.util.Inventory;
import com.android.trivialdrivesample.util.Purchase;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class DpStoreActivity extends FragmentActivity{
	/**
	 * Empty string used as the log tag for the billing setup and consume logs.
	 */
	String TAG = "";

	public final static String PREFERENCES_FILE_NAME = "preference";

	private ImageView back_button;

	/**
	 * Holds the parsed response of the last start-charge or complete-charge call; start-charge
	 * reads "code" from it.
	 */
	private ArrayMap<String,Object> Jsondata;
	private ArrayMap<String,Object> Jsondata_shipping_list;
	/**
	 * Parsed response of the purchase point list call; only its "purchase_point_list" entry is
	 * read.
	 */
	private ArrayMap<String,Object[]> jsondata_point;
	private ArrayMap<String,Object[]> jsondata_list;

	/**
	 * The seven lists below are parallel: index i of each describes the same pack, in server
	 * order. Button indexes, Button_index, tmp_index and purchase_List all rely on this alignment.
	 */
	private ArrayList<Integer> idList = new ArrayList<Integer>();
	private ArrayList<Integer> priceList = new ArrayList<Integer>();
	private ArrayList<Integer> taxList = new ArrayList<Integer>();
	private ArrayList<Integer> pricetaxList = new ArrayList<Integer>();
	private ArrayList<Integer> pointList = new ArrayList<Integer>();
	private ArrayList<String> noteList = new ArrayList<String>();
	private ArrayList<String> product_idList = new ArrayList<String>();
	/**
	 * Created when the activity is built, so runnables posted by createButton run on that thread,
	 * where views may be touched.
	 */
	final Handler handler = new Handler();
	private Object[] jsondata_point_data;
	/**
	 * Scratch fields, overwritten for each entry while the point list is parsed.
	 */
	private ArrayMap<String, Object> purchase_map_tmp;
	private int m_iArray;
	private int id;
	private int price ;
	private int tax ;
	private int point ;
	private String  note ;
	private String  android_product_id ;
	/**
	 * Server charge code from start-charge, or restored from preferences by chargeStatus. The
	 * consume listener treats an empty code together with an empty encryptedString as a re-consume
	 * of an old purchase rather than a fresh one.
	 */
	private String code = "";

	/**
	 * Copies of the saved interrupted-charge values, read in the consume listener to decide
	 * whether they replace the current ones.
	 */
	private String encryptedString_tmp;
	private String code_tmp;
	private String productId_tmp;

	//チャージ：開始
	private String payload;
	//チャージ：完了
	private String result_payload;
	/**
	 * Holds one of the STATE_* constants and is sent as the "result" parameter of complete-charge.
	 */
	private String result_purchaseState = "";
	/**
	 * Raw purchase JSON, later extended to "json#signature"; the Base64 form of that text goes to
	 * encryptedString.
	 */
	private String result_base64receipt = "";
	/**
	 * Base64 receipt sent to complete-charge and saved as interrupted data. Error and cancel
	 * states clear it to "" before reporting.
	 */
	private String encryptedString = "";
	private String productId;
	private CustomProgressDialog progressdialog;
	/**
	 * Formats a price with a yen sign and grouping, e.g. 1200 becomes "¥1,200".
	 */
	private DecimalFormat yenFormat = new DecimalFormat("¥###,###");
	/**
	 * Maintenance overlay added over the whole screen when a call reports the maintenance error
	 * code.
	 */
	private View view_dp;
	private String api_result;
	private String api_error_code;
	/**
	 * Static so the static DialogFragment classes can read it in onCreateDialog; each show method
	 * sets it just before showing its dialog.
	 */
	private static String api_error_message;
	private static String api_error_title;
	private String app_ver;
	/**
	 * Gate for pack buttons: a tap sets it false and taps are ignored until an end path sets it
	 * true again.
	 */
	private boolean Button_flg = true;
	/**
	 * Index of the tapped pack into the parallel lists; GetStartCharge, ChargeErr and doGoogleBack
	 * read it.
	 */
	private int Button_index = 0;
	/**
	 * Result codes sent to complete-charge: normal, error, payload mismatch and user cancel.
	 */
	private static final String STATE_NORMAL = "1";
	private static final String STATE_ERR    = "2";
	private static final String STATE_WRONG  = "3";
	private static final String STATE_CANCEL  = "4";
	/**
	 * Index into purchase_List, chosen by matching a product id in doGoogleBack and doRestart.
	 */
	private int purchase_index;
	/**
	 * Static index of the pack being charged; GetCompleteCharge reads the DP count and revenue
	 * from this index.
	 */
	private static int tmp_index = 0;

	/**
	 * The owned purchase found for the tapped pack, consumed before a new charge starts.
	 */
	private Purchase purchase_dp_data;
	/**
	 * Filled by the inventory query with one entry per product_idList index, null where the store
	 * holds no purchase; stays empty if the query fails.
	 */
	private ArrayList<Purchase> purchase_List = new ArrayList<Purchase>();

	static final String TEST_PRODUCT_ID1 = "android.test.purchased";
	static final String TEST_PRODUCT_ID2 = "android.test.canceled";
	static final String TEST_PRODUCT_ID3 = "android.test.refunded";
	static final String TEST_PRODUCT_ID4 = "android.test.item_unavailable";
	/**
	 * Compared with the billing response code to tell a user cancel from any other purchase
	 * failure.
	 */
	static final int responce_cancel = -1005;

	private String packageName;
	private String orderId;
	private String purchaseToken;
	private String purchaseTime;
	private String purchaseState;
	/**
	 * Payload read back from the purchase JSON and compared with result_payload.
	 */
	private String developerPayload;
	/**
	 * Purchase whose consume failed, kept so doGoogleRestart can retry it and doGoogleBack can
	 * store it in purchase_List.
	 */
	private Purchase purchase_data;

	/**
	 * DP and price+tax of the first pack, the rate against which showCalc measures each other
	 * pack's bonus.
	 */
	private double referencePoint = 0;
	private double referencePrice = 0;
	private int bargainDp = 0;
	private int bargainCnt = 0;
	private String strBargain = "";
	/**
	 * Bonus DP per "count" shown in the label: 250 bonus DP gives a count of 2.
	 */
	private double divide = 100.00;

	/**
	 * Label text from showCalc for the pack currently being built; "" means no label.
	 */
	private String bargainhp = "";

	/**
	 * Created in setUpHelper after the point list loads, so it is null before that and again after
	 * dispose.
	 */
	IabHelper mHelper;

	/**
	 * The progress dialog is not cancelable and is dismissed only by the point-list callbacks. The
	 * public key is assigned here, and setUpHelper reads it only from within the point-list
	 * success callback.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_dpstore_new);
		this.app_ver = Utils.getVersionName(getApplicationContext());
		back_button = (ImageView)findViewById(R.id.button_back);
		GetValidTokenApi();
		progressdialog = new CustomProgressDialog(DpStoreActivity.this);
		progressdialog.setCancelable(false);
		progressdialog.show();
		GetPurchasePointList();
		base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAqqSeFjnTTATCLW1zK7N4ADqbPRmS8qifBnZD2NkIJn9qBKw0YZhD9Sp0mFEY78gRVuvf9rhXtBsEoGDMFIw26jyuKafPhA8KXX+SmsaEm/4rvE2L2kOmaXyGMGZxmxSRfqfcywUM6W2iC1lLvxbHi7w30xdIX1YkRH+bEbPTm++Qy0juTyttWXcveRX1L4FmJfRlZbdzLT/fMpwa0K+rSEmLZiSMo4MfidcDT/ZD/kXViMMUYYwMcZEvxliET4XYIh+jfzdXE14bZdmvnFe4DHPJTMjoNUtz+7jD4/miQwn5YkH3U+/26avNoS50JmTs6f/hLe2eGqYHLjRCA55QeQIDAQAB";
	}

	/**
	 * Each start reapplies full screen, sends the screen view to analytics and checks Wi-Fi
	 * status.
	 */
	public void onStart(){
		super.onStart();
		Utils.setFullScrean(this);
		//ＧＡ表示
		ApplicationController.sendGAScreen(this, "DPストア");
		Context context = getApplicationContext();
		Utils.getWifiStatus(context);
	}

	@Override
	public void onResume(){
		super.onResume();
		Log.d("OnResume:Mnt", "OnResume:Mnt");
		User_Api.runSystemMntApi(this);
	}

	/**
	 * Removes Const.runnable from Const.handler_wifi so it does not run while this screen is
	 * paused.
	 */
	public void onPause(){
		super.onPause();
		Const.handler_wifi.removeCallbacks(Const.runnable);
	}

	public void onStop(){
		super.onStop();
	}

	/**
	 * Disposes the billing helper and nulls it, so later billing callbacks see null and take their
	 * early branches.
	 */
	public void onDestroy(){
		super.onDestroy();
		Log.d("onDestroy呼びだし", "onDestroy呼びだし");
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}
	}

	/**
	 * The purchase flow launched with RC_REQUEST returns here; the helper handles it and then
	 * calls mPurchaseFinishedListener. Other results go to the superclass.
	 */
	protected void onActivityResult(int requestCode, int resultCode,
	                                Intent data) {
		// Pass on the activity result to the helper for handling
		if (mHelper != null && !mHelper.handleActivityResult(requestCode,
				resultCode, data)) {
			// not handled by the helper
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// メニューの追加
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed with no action.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Builds one button per pack with a usable product id and adds them to LinearLayout_dp in list
	 * order. Must run after the lists are filled, since it reads index 0 as the bonus reference.
	 */
	private void createButton(){
		handler.post(new Runnable(){
			public void run(){
				LinearLayout linearLayout = (LinearLayout) findViewById(R.id.LinearLayout_dp);
				// Arrays are sized to all packs, so skipped packs leave null slots and the indexes
				// still match the lists.
				m_iArray = idList.size();
				Button[] mButtons = new Button[m_iArray];
				ImageView[] mViews = new ImageView[m_iArray];
				TextView[] mTextViews = new TextView[m_iArray];
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(DPtoPX(150), LinearLayout.LayoutParams.WRAP_CONTENT);
				LinearLayout.LayoutParams lpsize = new LinearLayout.LayoutParams(DPtoPX(150), DPtoPX(90));

				// lp leaves room above the button for a bonus label, while lpsize gives a fixed
				// 90dp height for buttons without one.
				lp.setMargins(DPtoPX(30), DPtoPX(58), DPtoPX(0), DPtoPX(0));
				lpsize.setMargins(DPtoPX(30), DPtoPX(50), DPtoPX(0), DPtoPX(0));

				//起点を取得
				referencePoint = pointList.get(0).intValue();
				// Index 0 is the reference for showCalc; an empty pointList makes get(0) throw
				// IndexOutOfBoundsException.
				referencePrice = pricetaxList.get(0).intValue();
				Log.d("基準DP", String.valueOf(referencePoint));
				Log.d("基準価格", String.valueOf(referencePrice));

				for (int i = 0; i < m_iArray; i ++){
					//非表示
					if ((product_idList.get(i)).toString().equals("")){
						// A pack with an empty product id gets no button, but its list entries
						// remain, so later indexes stay unchanged.
						continue;
					}
					mButtons[i] = new Button(getApplicationContext());
					mButtons[i].setLayoutParams(lp);
					mButtons[i].setTextColor(Color.parseColor("#007010"));
					mButtons[i].setTypeface(Typeface.createFromAsset(getAssets(), getString((R.string.tantalum_h))));
					mButtons[i].setText((pointList.get(i)).toString() + " DP" + "\n" + yenFormat.format(pricetaxList.get(i)));
					mButtons[i].setTextSize(20);
					mButtons[i].setShadowLayer(1.0f, 8.0f, 3.0f, Color.WHITE);
					mButtons[i].setBackgroundResource(R.drawable.button_dpbg);

					final int index = i;

					// The first pack is the reference and never gets a label; other packs get one
					// only when showCalc returns non-empty text.
					if (index != 0){
						bargainhp = showCalc(pointList.get(i), pricetaxList.get(i));

						if (!bargainhp.equals("")){
							setTitleAndText(mViews,mTextViews,i,bargainhp);
							mButtons[i].setLayoutParams(lp);
						}else{
							mButtons[i].setLayoutParams(lpsize);
						}
					}else{
						mButtons[i].setLayoutParams(lpsize);
					}

					// The back button is disabled on every tap, even one that Button_flg then
					// ignores. If chargeStatus finds saved interrupted data, it shows the resume
					// dialog and Button_flg stays false until a dialog path resets it.
					mButtons[i].setOnClickListener(new View.OnClickListener(){
						public void onClick(View view) {
							Button_index = index;
							tmp_index = index;
							back_button.setEnabled(false);
							if (Button_flg){
								Button_flg = false;
								//中断データ判定
								if (!chargeStatus()){
									// With no saved data, chargeStatus has left code and
									// encryptedString empty, so consuming an owned purchase here
									// makes the consume listener start a new charge afterwards.
									if (purchase_List.size() > 0){
										//中断データの存在しないDP再処理
										purchase_dp_data = (Purchase)purchase_List.get(index);
										// A null slot means the store holds no purchase for this
										// pack, so the charge starts at once.
										if (purchase_dp_data != null){
											mHelper.consumeAsync(purchase_dp_data, mConsumeFinishedListener);
									 	}else{
											GetStartCharge();
										}
									}else{
										GetStartCharge();
								 	}
								}
							}
						}});

					linearLayout.addView(mButtons[i]);
					// Label views are added after their button; their negative left margins draw
					// them over that button.
					if (index != 0){
						if (!bargainhp.equals("")){
							linearLayout.addView(mViews[i]);
							linearLayout.addView(mTextViews[i]);
						}
					}
				}
			}});
	}

	/**
	 * Builds cnt characters, each picked by SecureRandom from the 62 letters and digits; cnt 0
	 * gives "".
	 */
	public static String getRandomString(int cnt) {
		Random rnd = new SecureRandom();
		StringBuffer buf =new StringBuffer();
		for(int i=0; i<cnt; i++){
			// rnd.nextInt(文字列のバイト数) ... バイト数の範囲でランダムな値を返す。
			int val = rnd.nextInt("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".length());
			// nextInt(62) returns 0 to 61, so charAt never goes out of range.
			buf.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".charAt(val));
		}
		return buf.toString();
	}

	/**
	 * Two lowercase hex digits per byte: byte -1 becomes 255 and "ff", byte 10 becomes "a" padded
	 * to "0a". An empty array gives "".
	 */
	public static String hexString(byte[] bin) {
		String s = "";
		for (int i = 0, size = bin.length; i < size; i++) {
			int n = bin[i]; if (n < 0) n += 256;
			String hex = Integer.toHexString(n);
			if (hex.length() == 1) hex = "0" + hex;
			s += hex;
		}
		return s;
	}

	/**
	 * Fetches the pack list, parses each entry into the parallel lists, then sets up billing,
	 * builds buttons and checks for an interrupted charge. Every path dismisses the progress
	 * dialog.
	 */
	private void GetPurchasePointList(){
		final ArrayMap<String, Object> param_PurchasePointList = new ArrayMap<String, Object>();
		param_PurchasePointList.put("platform","android");
		param_PurchasePointList.put("app_ver",app_ver);

		User_Api.apiGetPurchasePointList(param_PurchasePointList,new TransactionAction() {
			@Override
			public void perform(Object args) {
				User_Api.apiResponseParser(args, new TransactionAction() {
							@Override
							public void perform(Object args) {
								Object api_jsondata = args;
								// The parsed response must be a map; otherwise the data error
								// dialog is shown and nothing is built.
								if((api_jsondata instanceof ArrayMap) && api_jsondata != null){
									jsondata_point = (ArrayMap<String, Object[]>) api_jsondata;
								}else{
									GetDataErr();
									progressdialog.dismiss();
									return;
								}
								// The list is also stored in Const.purchase_point_list for use
								// outside this activity.
								if (jsondata_point.get("purchase_point_list") != null){
									Const.purchase_point_list = (Object[]) jsondata_point.get("purchase_point_list");
								}else{
									GetDataErr();
									progressdialog.dismiss();
									return;
								}
								Log.d("system/get-purchase-point-list:true", "system/get-purchase-point-list:true");

								for(int i = 0; i < Const.purchase_point_list.length; i+=1) {
									if(Const.purchase_point_list[i] != null){
										// A null entry adds nothing to any list, so all seven
										// lists grow together. A missing key falls back to 0 or
										// "".
										purchase_map_tmp = (ArrayMap<String, Object>) Const.purchase_point_list[i];
										if (purchase_map_tmp.get("id") != null){
											id = Utils.ObjectToCastInt(purchase_map_tmp.get("id"));
										}else{
											id = 0;
										}
										if (purchase_map_tmp.get("price") != null){
											price = Utils.ObjectToCastInt(purchase_map_tmp.get("price"));
										}else{
											price = 0;
										}
										if (purchase_map_tmp.get("tax") != null){
											tax = Utils.ObjectToCastInt(purchase_map_tmp.get("tax"));
										}else{
											tax = 0;
										}
										if (purchase_map_tmp.get("point") != null){
											point = Utils.ObjectToCastInt(purchase_map_tmp.get("point"));
										}else{
											point = 0;
										}
										if (purchase_map_tmp.get("note") != null){
											note = Utils.ObjectToCastString(purchase_map_tmp.get("note"));
										}else{
											note = "";
										}
										if (purchase_map_tmp.get("android_product_id") != null){
											android_product_id = Utils.ObjectToCastString(purchase_map_tmp.get("android_product_id"));
										}else{
											android_product_id = "";
										}
										// Button price is price plus tax, e.g. 1000 plus 80 gives
										// 1080; the same sum is sent as the charge amount.
										int pricetax = price + tax;
										pricetaxList.add(pricetax);
										idList.add(id);
										priceList.add(price);
										taxList.add(tax);
										pointList.add(point);
										noteList.add(note);
										product_idList.add(android_product_id);
									}
								}
								Log.d("idList",idList.toString());
								Log.d("priceList",priceList.toString());
								Log.d("taxList",taxList.toString());
								Log.d("pointList",pointList.toString());
								Log.d("noteList",noteList.toString());
								Log.d("product_idList",product_idList.toString());
								//チャージ判定処理
								setUpHelper();
								// chargeStatus's result is ignored here; it is called only so a
								// saved interrupted charge is offered for resumption as soon as
								// the page loads.
								createButton();
								chargeStatus();
								progressdialog.dismiss();
							}
						}, new TransactionAction_Err() {
							@Override
							public void perform(String error_code, String error_message) {
								Log.d("system/get-purchase-point-list:false", "system/get-purchase-point-list:false");
								Log.d("エラーコード", error_code);
								Log.d("エラーメッセージ", error_message);
								progressdialog.dismiss();
								api_error_message = error_message;
								// Token error: clears the stored player token and restarts
								// MainActivity on a cleared task, then finishes this screen.
								if (error_code.equals(String.valueOf(Const.error_code_token))){
									SharedPreferences PlaySettings = getSharedPreferences("PlayerToken", Context.MODE_PRIVATE);
									SharedPreferences.Editor editor = PlaySettings.edit();
									editor.clear();
									editor.apply();
									Intent intent = new Intent(getApplicationContext(), MainActivity.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
									finish();
								}else if (error_code.equals(String.valueOf(Const.error_code_mnt))){
								    // Maintenance error: a clickable full-screen overlay covers
								    // the page so taps do not reach the views below.
								    LayoutInflater inflater = getLayoutInflater();
								    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
								    view_dp = inflater.inflate(R.layout.mnt_msg,null);
								    view_dp.setClickable(true);
								    addContentView(view_dp, params);
								}else{
								    GetDataErr(error_message);
								}
							}
						},	new TransactionAction() {
							@Override
							public void perform(Object args) {
								// Third callback only dismisses the progress dialog.
								progressdialog.dismiss();
							}
						});
			}
		});
	}

	/**
	 * Shown by NotEndCharge when a re-consume before a new charge fails; its close button calls
	 * doNotEndCharge.
	 */
	public static class MyDialogFragmentNotEndCharge extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(api_error_message);
			builder.setPositiveButton(R.string.close_msg, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					DpStoreActivity activity = (DpStoreActivity) getActivity();
					activity.doNotEndCharge();
				}
			});
			return builder.create();
		}
	}

	/**
	 * Generic error dialog used by GetDataErr(String); closing calls doPositiveClickParam.
	 */
	public static class MyDialogFragmentErr extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(api_error_message);
			builder.setPositiveButton(R.string.close_msg, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					DpStoreActivity activity = (DpStoreActivity) getActivity();
					activity.doPositiveClickParam();
				}
			});
			return builder.create();
		}
	}

	/**
	 * Purchase-complete dialog: one button calls doEnd, the other calls doTop, which finishes this
	 * screen.
	 */
	public static class MyDialogFragmentPlay extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.purchase_completion_title);
			builder.setMessage(api_error_message);
			builder.setPositiveButton(R.string.close_msg, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					DpStoreActivity activity = (DpStoreActivity) getActivity();
					activity.doEnd();
				}
			});

			builder.setNegativeButton(R.string.goto_play_msg, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					DpStoreActivity activity = (DpStoreActivity) getActivity();
					activity.doTop();
				}
			});
			return builder.create();
		}
	}

	/**
	 * Offers an interrupted charge found by chargeStatus: cancel clears the saved data via
	 * doCancel, resume calls doRestart.
	 */
	public static class MyDialogFragmentChargeReset extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(api_error_message);
			builder.setPositiveButton(R.string.cancel_msg, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					DpStoreActivity activity = (DpStoreActivity) getActivity();
					activity.doCancel();
				}
			});
			builder.setNegativeButton(R.string.resume_purchase_msg, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					DpStoreActivity activity = (DpStoreActivity) getActivity();
					activity.doRestart();
				}
			});
			return builder.create();
		}
	}

	/**
	 * Shown when complete-charge fails after the data is saved; resume calls doComplete to resend
	 * the same code and receipt.
	 */
	public static class MyDialogFragmentChargeErr extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(api_error_message);
			builder.setPositiveButton(R.string.later_msg, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					DpStoreActivity activity = (DpStoreActivity) getActivity();
					activity.doBack();
				}
			});
			builder.setNegativeButton(R.string.resume_purchase_msg, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					DpStoreActivity activity = (DpStoreActivity) getActivity();
					activity.doComplete();
				}
			});
			return builder.create();
		}
	}

	/**
	 * Shown when consuming a purchase fails: later stores the interrupted data via doGoogleBack,
	 * resume retries the consume via doGoogleRestart.
	 */
	public static class MyDialogFragmentGoogleErr extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(api_error_message);
			builder.setPositiveButton(R.string.later_msg, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					DpStoreActivity activity = (DpStoreActivity) getActivity();
					activity.doGoogleBack();
				}
			});
			builder.setNegativeButton(R.string.resume_purchase_msg, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					DpStoreActivity activity = (DpStoreActivity) getActivity();
					activity.doGoogleRestart();
				}
			});
			return builder.create();
		}
	}

	/**
	 * Data error dialog used by GetDataErr(); closing calls doPositiveClick.
	 */
	public static class MyDialogFragmentDataErr extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(api_error_message);
			builder.setPositiveButton(R.string.close_msg, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					DpStoreActivity activity = (DpStoreActivity) getActivity();
					activity.doPositiveClick();
				}
			});
			return builder.create();
		}
	}

	public void doNotEndCharge() {
	}

	/**
	 * Retries the consume of the purchase kept by the failing consume callback; the result goes
	 * through mConsumeFinishedListener again.
	 */
	public void doGoogleRestart(){
		//Google側、チャージ処理リトライ判定
		mHelper.consumeAsync(purchase_data, mConsumeFinishedListener);
	}

	/**
	 * Saves the tapped pack's id, code and receipt so chargeStatus offers resumption later. It
	 * also stores the purchase at that pack's index in purchase_List, so the next tap on it
	 * consumes the purchase first.
	 */
	public void doGoogleBack(){
		//Google側、チャージ処理リトライ停止、中断データ保存
		SharedPreferences data = getSharedPreferences("ChargeData", MODE_PRIVATE);
		SharedPreferences.Editor editor = data.edit();
		productId = product_idList.get(Button_index);
		editor.putString("productId", productId);
		editor.putString("code", code);
		editor.putString("encryptedString", encryptedString);
		editor.apply();

		for (int i = 0; i < product_idList.size(); i++){
			// The size check keeps set() inside purchase_List, which is empty when the inventory
			// query failed.
			if (productId.equals(product_idList.get(i)) && i < purchase_List.size()){
				purchase_index = i;
				purchase_List.set(purchase_index, purchase_data);
				break;
			}
		}
	}

	/**
	 * Resumes a saved charge. productId was loaded from preferences by chargeStatus, and tmp_index
	 * is pointed at that pack so completion reports the right DP. If no id matches, purchase_index
	 * keeps its previous value.
	 */
	public void doRestart(){
		//復旧
		for (int i = 0; i < product_idList.size(); i++){
			if (productId.equals(product_idList.get(i))){
				purchase_index = tmp_index = i;
				break;
			}
		}
		// With an owned purchase, consuming it leads, through the non-empty restored code, to
		// GetCompleteCharge in the consume listener. Without one, the saved receipt is reported as
		// normal directly.
		if (purchase_index < purchase_List.size() && purchase_List.get(purchase_index) != null){
			Purchase purchase = purchase_List.get(purchase_index);
			mHelper.consumeAsync(purchase, mConsumeFinishedListener);
		}else{
			result_purchaseState = STATE_NORMAL;
			GetCompleteCharge();
			Button_flg = true;
		}
	}

	/**
	 * Drops the saved interrupted charge and re-enables the pack buttons and the back button.
	 */
	public void doCancel(){
		//中断データクリア
		SharedPreferences data = getSharedPreferences("ChargeData", MODE_PRIVATE);
		SharedPreferences.Editor editor = data.edit();
		editor.clear();
		editor.apply();
		Button_flg = true;
		back_button.setEnabled(true);
	}

	public void doTop(){
		finish();
	}

	public void doEnd(){
	}

	public void doComplete(){
		GetCompleteCharge();
	}

	public void doBack(){
	}

	public void doPositiveClickParam() {
	}

	public void doPositiveClick() {
	}

	/**
	 * Shows the fixed data error message rather than a server message.
	 */
	private void GetDataErr(){
		api_error_message = getResources().getString(R.string.data_err_msg);
		MyDialogFragmentDataErr dialog = new MyDialogFragmentDataErr();
		dialog.show(getSupportFragmentManager(), "dialog");
	}

	/**
	 * Saves productId, code and receipt before showing the dialog, so the charge can be resumed
	 * even if the user picks later or leaves the screen.
	 */
	private void ChargeErr(String msg){
		api_error_message = msg;
		//中断データ保存
		SharedPreferences data = getSharedPreferences("ChargeData", MODE_PRIVATE);
		SharedPreferences.Editor editor = data.edit();
		productId = product_idList.get(Button_index);
		editor.putString("productId", productId);
		editor.putString("code", code);
		editor.putString("encryptedString", encryptedString);
		editor.apply();

		MyDialogFragmentChargeErr dialog = new MyDialogFragmentChargeErr();
		dialog.setCancelable(false);
		dialog.show(getSupportFragmentManager(), "dialog");
	}

	/**
	 * Saves nothing itself; data is saved only if the user picks later, through doGoogleBack.
	 */
	private void GoogleErr(String msg){
		api_error_message = msg;

		MyDialogFragmentGoogleErr dialog = new MyDialogFragmentGoogleErr();
		dialog.setCancelable(false);
		dialog.show(getSupportFragmentManager(), "dialog");
	}

	private void showChargeDialog(String msg){
		api_error_message = msg;
		MyDialogFragmentChargeReset dialog = new MyDialogFragmentChargeReset();
		dialog.setCancelable(false);
		dialog.show(getSupportFragmentManager(), "dialog");
	}

	private void showPlayDialog(String msg){
		api_error_message = msg;
		MyDialogFragmentPlay dialog = new MyDialogFragmentPlay();
		dialog.setCancelable(false);
		dialog.show(getSupportFragmentManager(), "dialog");
	}

	private void NotEndCharge(String msg){
		api_error_message = msg;
		MyDialogFragmentNotEndCharge dialog = new MyDialogFragmentNotEndCharge();
		dialog.setCancelable(false);
		dialog.show(getSupportFragmentManager(), "dialog");
	}

	private void GetDataErr(String error_message){
		api_error_message = error_message;
		MyDialogFragmentErr dialog = new MyDialogFragmentErr();
		dialog.show(getSupportFragmentManager(), "dialog");
	}

	/**
	 * Checks the stored token; success only logs. Only the token error code sends the user back to
	 * MainActivity, and other errors are just logged.
	 */
	private void GetValidTokenApi(){
		final ArrayMap<String, Object> param_Valid = new ArrayMap<String, Object>();
		param_Valid.put("platform","android");
		param_Valid.put("app_ver",app_ver);
		param_Valid.put("token",Utils.token);

		User_Api.apiValidToken(param_Valid,new TransactionAction() {
          @Override
          public void perform(Object args) {
              User_Api.apiResponseParser(args, new TransactionAction() {
                           @Override
                           public void perform(Object args) {
                                   //バリデーション成功
                                   Log.d("user/valid-token:true", "user/valid-token:true");
                           }
                       }, new TransactionAction_Err() {
                           @Override
                           public void perform(String error_code, String error_message) {
                               Log.d("user/valid-token:false", "user/valid-token:false");
                               Log.d("エラーコード", error_code);
                               Log.d("エラーメッセージ", error_message);
                   			   api_error_message = error_message;
                               if (error_code.equals(String.valueOf(Const.error_code_token))){
                                   SharedPreferences PlaySettings = getSharedPreferences("PlayerToken", Context.MODE_PRIVATE);
                                   SharedPreferences.Editor editor = PlaySettings.edit();
                                   editor.clear();
                                   editor.apply();
                                   Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                   intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                   startActivity(intent);
                                   finish();
                               }
                           }
                       },	new TransactionAction() {
                           @Override
                           public void perform(Object args) {
                           }
                       });
          }
      });
	}

	/**
	 * Disposes the helper before finishing, as onDestroy does; both null it, so dispose runs once.
	 */
	public void onClickBack(View view){
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}
		finish();
	}

	//▼ビリング代用メソッド▼-----------------------------------------------
	private void GetStartCharge(){
		// Registers a charge for the tapped pack with its price+tax amount and product id, then
		// launches the store purchase with a fresh payload.
		final ArrayMap<String, Object> param_dp = new ArrayMap<String, Object>();
		param_dp.put("platform","android");
		param_dp.put("app_ver",app_ver);
		param_dp.put("token",Utils.token);
		param_dp.put("amount",pricetaxList.get(Button_index));
		param_dp.put("android_product_id",(product_idList.get(Button_index)).toString());
		Log.d("param_dp",param_dp.toString());

		User_Api.apiStartCharge(param_dp, new TransactionAction() {
			@Override
			public void perform(Object args) {
				User_Api.apiResponseParser(args, new TransactionAction() {
					@Override
					public void perform(Object args) {
						//チャージ申請成功
						Log.d("user/start-charge:true", "user/start-charge:true");

						Object api_jsondata = args;
						// The response must be a map with a "code" entry; without one the buttons
						// are re-enabled and no purchase is launched.
						if((api_jsondata instanceof ArrayMap) && api_jsondata != null && ((ArrayMap) api_jsondata).get("code") != null){
							Jsondata = (ArrayMap<String, Object>) api_jsondata;
						}else{
							GetDataErr();
							Button_flg = true;
							back_button.setEnabled(true);
							return;
						}
						code = Jsondata.get("code").toString();
						Log.d("code",code);

						//payload生成
						String value = getRandomString(10);
						// "SHA" selects SHA-1, so the 20-byte digest of 10 random characters
						// becomes a 40-character hex payload.
						MessageDigest md5 = null;
						try {
							md5 = MessageDigest.getInstance("SHA");
						} catch (NoSuchAlgorithmException e) {
							e.printStackTrace();
						}
						md5.update(value.getBytes());
						byte[] hash = md5.digest();
						payload = hexString(hash);
						// Kept so the purchase callback can compare it with the payload the store
						// returns.
						result_payload = payload;

						Log.d("payload",payload);
						//チャージ処理
						if (mHelper != null) {
							// RC_REQUEST ties the returned activity result back to this flow, and
							// the payload is echoed in the purchase JSON.
							mHelper.launchPurchaseFlow(DpStoreActivity.this, (product_idList.get(Button_index)).toString(), RC_REQUEST,
									mPurchaseFinishedListener, payload);
						}
					}
				}, new TransactionAction_Err() {
					@Override
					public void perform(String error_code, String error_message) {
						Log.d("user/start-charge:false", "user/start-charge:false");
						Log.d("エラーコード", error_code);
						Log.d("エラーメッセージ", error_message);
						api_error_message = error_message;
						// Buttons are re-enabled before the error branches, so each error path
						// leaves them usable.
						Button_flg = true;
						back_button.setEnabled(true);
						if (error_code.equals(String.valueOf(Const.error_code_token))){
							SharedPreferences PlaySettings = getSharedPreferences("PlayerToken", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = PlaySettings.edit();
							editor.clear();
							editor.apply();
							Intent intent = new Intent(getApplicationContext(), MainActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							finish();
						}else if (error_code.equals(String.valueOf(Const.error_code_mnt))){
							LayoutInflater inflater = getLayoutInflater();
							ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
							view_dp = inflater.inflate(R.layout.mnt_msg,null);
							view_dp.setClickable(true);
							addContentView(view_dp, params);
						}else{
							GetDataErr(error_message);
						}
					}
				},	new TransactionAction() {
					@Override
					public void perform(Object args) {
						// Third callback re-enables the buttons without showing a message.
						Button_flg = true;
						back_button.setEnabled(true);
					}
				});
			}
		});
	}

	/**
	 * Reports the charge outcome using the current code, result_purchaseState and encryptedString;
	 * callers set these fields before calling. Only the normal state leads to a success dialog.
	 */
	private void GetCompleteCharge(){
		final ArrayMap<String, Object> param_complete_charge = new ArrayMap<String, Object>();
		param_complete_charge.put("platform","android");
		param_complete_charge.put("app_ver",app_ver);
		param_complete_charge.put("token",Utils.token);
		param_complete_charge.put("code",code);
		param_complete_charge.put("result",result_purchaseState);
		param_complete_charge.put("receipt",encryptedString);
		Log.d("param_complete_charge",param_complete_charge.toString());

		User_Api.apiCompleteCharge(param_complete_charge, new TransactionAction() {
			@Override
			public void perform(Object args) {
				User_Api.apiResponseParser(args, new TransactionAction() {
					@Override
					public void perform(Object args) {
						Log.d("user/complete-charge:true", "user/complete-charge:true");
						//処理失敗のルートでこの処理を使うためnull対策
						Object api_jsondata = args;
						if((api_jsondata instanceof ArrayMap) && api_jsondata != null){
							Jsondata = (ArrayMap<String, Object>)api_jsondata;
						}

						// 成功
						if (result_purchaseState == STATE_NORMAL){
							// Reached only when the state holds STATE_NORMAL; error, wrong and
							// cancel reports show nothing on success. tmp_index picks the pack's
							// DP for analytics and the dialog.
							String dp_str = (pointList.get(tmp_index)).toString();
							//ＧＡ送信
							ApplicationController.sendGAEvent(getApplicationContext(), "Purchase", "Completed", dp_str, (long)0);
							//Adjust
							double price = ((Integer)pricetaxList.get(tmp_index)).doubleValue();
							// Sends revenue equal to price plus tax, e.g. 1080 becomes 1080.0 JPY,
							// then clears the saved charge data.
							AdjustEvent event = new AdjustEvent("bkuxa1");
							event.setRevenue(price, "JPY");
							Adjust.trackEvent(event);
							back_button.setEnabled(true);
							//中断データクリア
							SharedPreferences data = getSharedPreferences("ChargeData", MODE_PRIVATE);
							SharedPreferences.Editor editor = data.edit();
							editor.clear();
							editor.apply();
							showPlayDialog(String.valueOf(pointList.get(tmp_index)) + getResources().getString(R.string.charge_complete_msg));
						}
					}
				}, new TransactionAction_Err() {
					@Override
					public void perform(String error_code, String error_message) {
						Log.d("user/complete-charge:false", "user/complete-charge:false");
						Log.d("エラーコード", error_code);
						Log.d("エラーメッセージ", error_message);
						api_error_message = error_message;
						back_button.setEnabled(true);
						// Each listed error code shows the charge error dialog, which also saves
						// the interrupted data; codes not listed show nothing.
						if (error_code.equals(String.valueOf(Const.error_code_mnt))){
							ChargeErr(getResources().getString(R.string.charge_err_msg));
						}else if (error_code.equals(String.valueOf(Const.error_code_param))){
							ChargeErr(getResources().getString(R.string.charge_err_msg));
						}else if (error_code.equals(String.valueOf(Const.error_code_validation))){
							ChargeErr(getResources().getString(R.string.charge_err_msg));
						}else if (error_code.equals(String.valueOf(Const.error_code_token))){
							ChargeErr(getResources().getString(R.string.charge_err_msg));
						}else if (error_code.equals(String.valueOf(Const.error_code_db))){
							ChargeErr(getResources().getString(R.string.charge_err_msg));
						}else if (error_code.equals(String.valueOf(Const.error_code_system))){
							ChargeErr(getResources().getString(R.string.charge_err_msg));
						}else if (error_code.equals(String.valueOf(Const.error_code_billing))){
							ChargeErr(getResources().getString(R.string.charge_err_msg));
						}else if (error_code.equals(String.valueOf(Const.error_code_network))){
							ChargeErr(getResources().getString(R.string.charge_err_msg));
						}

						 // For the token and maintenance codes, the matching action runs after the
						 // charge error dialog has already been shown.
						 if (error_code.equals(String.valueOf(Const.error_code_token))){
							SharedPreferences PlaySettings = getSharedPreferences("PlayerToken", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = PlaySettings.edit();
							editor.clear();
							editor.apply();
							Intent intent = new Intent(getApplicationContext(), MainActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							finish();
						 }else if (error_code.equals(String.valueOf(Const.error_code_mnt))){
							 	LayoutInflater inflater = getLayoutInflater();
							    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
							    view_dp = inflater.inflate(R.layout.mnt_msg,null);
							    view_dp.setClickable(true);
							    addContentView(view_dp, params);
						 }
					}
				},	new TransactionAction() {
					@Override
					public void perform(Object args) {
						// Third callback treats the outcome as unknown and saves the interrupted
						// data through ChargeErr.
						back_button.setEnabled(true);
						ChargeErr(getResources().getString(R.string.charge_err_msg));
					}
				});
			}
		});
	}

	//▲ビリング代用メソッド▲-----------------------------------------------

	//チャージステータス確認
	private boolean chargeStatus(){
		// Always overwrites productId, code and encryptedString with the saved values, which are
		// "" when nothing is saved. The consume listener relies on that emptiness. Data counts
		// only when all three are non-empty.
		SharedPreferences data = getSharedPreferences("ChargeData", MODE_PRIVATE);
		boolean flg = false;
		productId = data.getString("productId", "");
		code = data.getString("code", "");
		encryptedString = data.getString("encryptedString", "");

		Log.d("中断データ1:productId", productId);
		Log.d("中断データ2:code", code);
		Log.d("中断データ3:encryptedString", encryptedString);

		if (!productId.equals("") && !code.equals("") && !encryptedString.equals("")){
			//中断データ存在時
			Log.d("中断データが存在", "中断データが存在");
			//ダイアログ生成
			showChargeDialog(getResources().getString(R.string.charge_reset_msg));
			flg = true;
		}else{
			Log.d("中断データが存在しない","中断データが存在しない");
		}
        return flg;
	}

	/**
	 * Creates the helper with the public key and queries owned purchases once setup succeeds; on
	 * failure purchase_List stays empty.
	 */
	private void setUpHelper(){
		mHelper = new IabHelper(this, base64EncodedPublicKey);
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				Log.d("IAB", "セットアップ完了");
				if (!result.isSuccess()){
					Log.d("IAB", "セットアップ失敗");
				}else{
					if (mHelper != null) {
						Log.d(TAG, "セットアップ成功。購入済みアイテムを取得する");
						mHelper.queryInventoryAsync(mGotInventoryListener);
					}
				}
			}
		});
	}

	/**
	 * Request code passed to launchPurchaseFlow and matched when handleActivityResult processes
	 * the returned result.
	 */
	static final int RC_REQUEST = 10001;

	private String base64EncodedPublicKey;

	/**
	 * Appends one entry per product_idList index, the store's purchase for that id or null, so
	 * purchase_List.get(i) matches pack i.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result,
		                                     Inventory inventory) {
			Log.d("IAB", "購入済みアイテムの取得完了");
			if (mHelper == null){
			}else{
				//結果判定
				if (result.isFailure()) {
					Log.d("IAB", "購入済みアイテムの取得失敗");
				}else{
					Log.d("IAB", "購入済みアイテムの取得成功");
					//項目IDの数だけ、storeに購入履歴があるかを確認する
					String product_ids;
					// Runs only after product_idList is filled, since setUpHelper is called after
					// parsing.
					for (int i = 0; i < product_idList.size(); i++) {
						product_ids = (product_idList.get(i));
						Log.d("プロダクトID", product_ids);
						Purchase purchase = inventory.getPurchase(product_ids);
						Log.d("purchase", String.valueOf(purchase));
						if (purchase != null) {
							//購入履歴有り
							purchase_List.add(purchase);
						}else{
							//履歴無し
							purchase_List.add(null);
						}
					}
					Log.d("product_idListのデータ表示", String.valueOf(product_idList.size()));
					Log.d("purchase_Listのデータ表示", String.valueOf(purchase_List));
					Log.d("purchase_Listのデータサイズ", String.valueOf(purchase_List.size()));
				}
			}
		}
	};

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		// Purchase outcome: failures report cancel or error, success checks the payload, builds
		// the receipt and consumes the purchase.
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d("IAB", "購入完了 result:" + result + ", purchase: " + purchase);

			if (mHelper == null){
				back_button.setEnabled(true);
			}else if (result.isFailure()) {
				int res = result.getResponse();
				Log.d("購入結果",String.valueOf(res));
				Log.d("IAB", "購入失敗、購入失敗");
				// User cancel is reported with STATE_CANCEL; any other failure code is reported as
				// STATE_ERR.
				if (res == responce_cancel) {//キャンセル
					back_button.setEnabled(true);
					Log.d("IAB", "キャンセルしました、キャンセルしました");
					setStateCancel();
				} else {
					Log.d("IAB", "その他の失敗、その他の失敗");
					back_button.setEnabled(true);
					setStateErr();
				}
				return;
			}else {
			 	Log.d("IAB", "購入成功");
			 	result_purchaseState = STATE_NORMAL;
			 	// JSON that fails to parse is reported as STATE_ERR.
			 	JSONObject jsonObj;
			 	try {
			 		String jsondata = purchase.getOriginalJson();
			 		jsonObj = new JSONObject(jsondata);
			 		result_base64receipt = jsondata;
			 	} catch (JSONException e) {
			 		e.printStackTrace();
			 		back_button.setEnabled(true);
			 		setStateErr();
			 		return;	
			 	}
			 	
				if(jsonObj instanceof JSONObject){
					ArrayMap<String, Object> Jsondata = new ArrayMap<String, Object>();
					try {
						Jsondata = (ArrayMap<String, Object>)Utils.jsonToMap((JSONObject)jsonObj);
						// A missing developerPayload makes get() return null and toString() throw,
						// which this catch does not handle.
						developerPayload = Jsondata.get("developerPayload").toString();
						Log.d("developerPayload",developerPayload);
					} catch (JSONException e) {
						e.printStackTrace();
				 		back_button.setEnabled(true);
						setStateErr();
						return;
					}
					
					//不正検知
					if (result_payload.equals(developerPayload)){
						//正常
					}else{
						//不正
						Log.d("DP不正購入の疑い", "DP不正購入の疑い");
						// A payload mismatch is reported as STATE_WRONG; unlike the error and
						// cancel paths, it leaves encryptedString as it was.
						back_button.setEnabled(true);
						setStateWrong();
						return;
					}
				}else{
				 	back_button.setEnabled(true);
					setStateErr();
					return;					
				}
			 	//不正検知-----------------------------------
			 	String signature = purchase.getSignature();
				// Receipt text is "json#signature", UTF-8 encoded and Base64 encoded with
				// Base64.DEFAULT, which inserts line breaks.
				result_base64receipt = result_base64receipt + "#"+ signature;
				Log.d("シグネチャ付きのjsonデータ", result_base64receipt);
				byte[] encrypteds;
				try {	
					encrypteds = result_base64receipt.getBytes("UTF-8");
					encryptedString = Base64.encodeToString(encrypteds, Base64.DEFAULT);
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
					back_button.setEnabled(true);
					setStateErr();
					return;					
				}
			 	
			 	//設定したproduct_idと一致する場合、Consumeする
			 	String product_ids;
			 	// Consumes only when the purchased SKU is one of the listed product ids; the rest
			 	// of the flow continues in mConsumeFinishedListener.
			 	for(int i = 0;i < product_idList.size();i ++) {
			 		product_ids = (product_idList.get(i));
					if (purchase.getSku().equals(product_ids)){
						mHelper.consumeAsync(purchase, mConsumeFinishedListener);
					}
			 	}
			}
		}
	};

	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
			Log.d("code",code);
			Log.d("encryptedString",encryptedString);
			
			// Both values empty means this consume came from a button tap on an old owned
			// purchase, where chargeStatus found nothing saved. A normal purchase has set both
			// before consuming.
			if (code.equals("") && encryptedString.equals("")){
				//チャージ再処理時
                if(result.isSuccess()){
					//Google再処理成功
                	back_button.setEnabled(true);
					// After the old purchase is consumed, a new charge starts for the tapped pack.
					GetStartCharge();
                }else{
					//Google再処理失敗
					back_button.setEnabled(true);
					NotEndCharge(getResources().getString(R.string.charge_start_err_msg));
                }				
			}else{
				//通常
				// mHelperがnullの場合は直前で破棄されていたか、購入履歴が存在しない場合
				if (mHelper == null || purchase == null) {
					// A disposed helper or a null purchase is reported as STATE_ERR.
					Log.d("mHelper", String.valueOf(mHelper));
					Log.d("purchase", String.valueOf(purchase));
					back_button.setEnabled(true);
					setStateErr();
					return;
				}
				
				if (result.isSuccess()) {
					Log.d("コンプリートチャージ実行", "コンプリートチャージ実行");
					//中断データがあるか判定
					SharedPreferences data = getSharedPreferences("ChargeData", MODE_PRIVATE);
					// Saved interrupted data, when all three values are present, replaces the
					// current values so the resumed charge is reported with its own code and
					// receipt.
					productId_tmp = data.getString("productId", "");
					code_tmp = data.getString("code", "");
					encryptedString_tmp = data.getString("encryptedString", "");
					//中断データがある場合は、中断データのプロダクトIDを入れる
					if (!productId_tmp.equals("") && !code_tmp.equals("") && !encryptedString_tmp.equals("")){
						productId = productId_tmp;
						code = code_tmp;
						encryptedString = encryptedString_tmp;
					}
					GetCompleteCharge();
					Button_flg = true;
				} else {
					// 処理失敗
					back_button.setEnabled(true);
					// The failed purchase is kept so the retry or later buttons in the Google
					// error dialog can act on it.
					purchase_data = purchase;
					//Google再処理リトライダイアログ生成
					GoogleErr(getResources().getString(R.string.charge_err_msg));
					Button_flg = true;
				}
			}
		}
	};

	/**
	 * Clears the receipt, reports STATE_ERR and re-enables the pack buttons.
	 */
	private void setStateErr(){
		result_purchaseState = STATE_ERR;
		encryptedString = "";
		GetCompleteCharge();
		Button_flg = true;
	}

	//キャンセル時の処理
	private void setStateCancel(){
		// Like setStateErr but reports STATE_CANCEL.
		result_purchaseState = STATE_CANCEL;
		encryptedString = "";
		GetCompleteCharge();
		Button_flg = true;
	}

	private void setStateWrong(){
		result_purchaseState = STATE_WRONG;
		GetCompleteCharge();
		Button_flg = true;
	}

	/**
	 * Builds the label background and text for pack index. The -150dp and -160dp left margins pull
	 * them back over the 150dp-wide button added just before them.
	 */
	private void setTitleAndText(ImageView[] mViews, TextView[] mTextViews, int index, String bargainhp){
		LinearLayout.LayoutParams lpimage = new LinearLayout.LayoutParams(DPtoPX(150), LinearLayout.LayoutParams.WRAP_CONTENT);
		lpimage.setMargins(DPtoPX(-150), DPtoPX(50), DPtoPX(10), DPtoPX(10));

		LinearLayout.LayoutParams lptext = new LinearLayout.LayoutParams(DPtoPX(150), LinearLayout.LayoutParams.WRAP_CONTENT);
		lptext.setMargins(DPtoPX(-160), DPtoPX(20), DPtoPX(10), DPtoPX(10));

		mViews[index] = new ImageView(getApplicationContext());
		mViews[index].setLayoutParams(lpimage);
		mViews[index].setBackgroundResource(R.drawable.title);

		mTextViews[index] = new TextView(getApplicationContext());
		mTextViews[index].setLayoutParams(lptext);

		mTextViews[index].setTypeface(Typeface.createFromAsset(getAssets(), getString((R.string.tantalum_h))));
		mTextViews[index].setGravity(Gravity.CENTER);
		mTextViews[index].setText(bargainhp);
		mTextViews[index].setTextColor(Color.parseColor("#FFFFFF"));
		mTextViews[index].setTextSize(10);
	}

	/**
	 * Multiplies by the display density and truncates, e.g. 150dp at density 2.0 gives 300px and
	 * 30dp at 1.5 gives 45px.
	 */
	private int DPtoPX(float dp){
		float scale = this.getApplicationContext().getResources().getDisplayMetrics().density;
		return (int)(dp * scale);
	}

	/**
	 * Uses the system scaled density, e.g. 20sp at 1.5 gives 30px.
	 */
	private int SPtoPX(float sp){
		float scaled_density = Resources.getSystem().getDisplayMetrics().scaledDensity;
		int px_value = (int)(sp * scaled_density);
		return px_value;
	}


	/**
	 * Bonus DP is the pack's DP minus what its price would buy at the reference rate, truncated.
	 * With a reference of 100 DP for 120 and a pack of 1100 DP for 1200: 1200/120*100=1000, so the
	 * bonus is 100 and the count is 1.
	 */
	private String showCalc(int point,int pricetax) {

		bargainDp = (int)((double)point - ((double)pricetax / referencePrice) * referencePoint);
		strBargain = "";

		// Zero bonus returns "". A negative bonus still makes a label, and its count truncates
		// toward zero.
		if (bargainDp != 0){

			bargainCnt = (int)((double)bargainDp / divide);

			Log.d("計算ポイント", String.valueOf(point));
			Log.d("計算DP", String.valueOf(pricetax));
			Log.d("計算基準用DP", String.valueOf(referencePrice));
			Log.d("計算基準用ポイント", String.valueOf(referencePoint));
			Log.d("お得DP", String.valueOf(bargainDp));
			Log.d("お得回数", String.valueOf(bargainCnt));

			StringBuffer buf = new StringBuffer();

			buf.append("(");
			buf.append(bargainDp);
			buf.append("DP");
			// A count of at least 1 adds the count and the small bargain text; otherwise only the
			// bargain text follows the DP.
			if (bargainCnt >= 1){
				buf.append(" ");
				buf.append(bargainCnt);
				buf.append(getResources().getString(R.string.dp_font_small_bargain));				
			}else{
				buf.append(getResources().getString(R.string.dp_font_bargain));
			}
			
			buf.append(")");

			strBargain = buf.toString();
			return strBargain;
		}else{
			return strBargain;
		}
	}

	/**
	 * Reapplies full screen whenever focus changes, e.g. after a dialog closes.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
			super.onWindowFocusChanged(hasFocus);
			Utils.setFullScrean(this);
	}

	

	/**
	 * Wraps the base context so Calligraphy applies its fonts to views inflated by this activity.
	 */
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}
}
