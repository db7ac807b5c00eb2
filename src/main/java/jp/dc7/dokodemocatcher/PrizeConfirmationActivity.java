/*
 * Shows a confirmation of the prize and the delivery address that an earlier screen stored in
 * Const, then posts that address to the server when button_delivery is tapped. onCreate copies the
 * Const values into fields, and the click listener packs them into an ArrayMap for
 * GetRegistDeliveryAddress. A success response opens MyDialogFragmentGetPrize. A failure either
 * clears the stored token, overlays a maintenance view, or shows an error dialog. The error
 * dialogs read their text from the static api_error_message, so it must be set before each dialog
 * is shown. Both choices in the success dialog, and the result of the store page opened from it,
 * lead back to ProfileActivity.
 */
package jp.dc7.dokodemocatcher;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.ArrayMap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class PrizeConfirmationActivity extends FragmentActivity {
	private View view;
	private TextView get_prize_name_send;
	private TextView input_name;
	private TextView input_zipcode;
	private TextView input_address;
	private TextView input_tel;
	private String app_ver;
	private Button button_delivery;
	/**
	 * Information to be transferred
	 * For delivery address registration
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
	 * Static so that the static dialog fragment classes can read it without a reference to the
	 * activity. Each error path writes it just before showing a dialog, and the last write wins.
	 */
	private static String api_error_message;
	/**
	 * Preference file name
	 */
	public static final String PREFERENCES_FILE_NAME = "preference";
	/**
	 * Set from the parsed success response when that response is an ArrayMap.
	 */
	private ArrayMap<String,Object> Jsondata;
	/**
	 * Copied from Const.history_shipping_id in onCreate and sent as shipping_id with the address.
	 */
	private int shipping_id;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/* Set Title Bar Hidden */
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_prizeconfirmation_new);
		app_ver = Utils.getVersionName(getApplicationContext());
		input_name = (TextView) findViewById(R.id.input_name);
		input_zipcode = (TextView) findViewById(R.id.input_zipcode);
		input_address = (TextView) findViewById(R.id.input_address);
		input_tel = (TextView) findViewById(R.id.input_tel);
		get_prize_name_send = (TextView) findViewById(R.id.get_prize_name_send);
		/* Display of text sent from before screen */
		input_name.setText(Const.input_name_param);
		input_zipcode.setText(Const.input_zipcode_param);
		input_address.setText(Const.input_address_param);
		input_tel.setText(Const.input_tel_param);
		get_prize_name_send.setText(Const.PrizeText);
		/* Sent prize data */
		Param_family_name = Const.Param_family_name;
		Param_first_name = Const.Param_first_name;
		Param_zip_code = Const.Param_zip_code;
		// Param_pref_id is kept as received, and the offset for the request is applied only when
		// the request is built.
		Param_pref_id = Const.Param_pref_id;
		Param_city = Const.Param_city;
		Param_town = Const.Param_town;
		Param_address = Const.Param_address;
		Param_tel1 = Const.Param_tel1;
		Param_tel2 = Const.Param_tel2;
		Param_tel3 = Const.Param_tel3;
		Log.d("都道府県のParam_pref_id", String.valueOf(Param_pref_id));

		shipping_id = Const.history_shipping_id; // Delivery ID
		/* Notice of Japan Only */
		if(Utils.getCountry().equals(Const.DEFAULT_COUNTRY_CODE)){
			((TextView)findViewById(R.id.delivery_alert_msg)).setVisibility(View.GONE);
		}else{
			((TextView)findViewById(R.id.delivery_alert_msg)).setVisibility(View.VISIBLE);
		}
		button_delivery = (Button) findViewById(R.id.button_delivery);
		button_delivery.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A fresh map is built on each tap from the fields set in onCreate, so Const
				// values changed after onCreate are not sent.
				ArrayMap<String,Object> param_regist_delivery_address
				= new ArrayMap<String,Object>();
				param_regist_delivery_address.put("platform", "android");
				param_regist_delivery_address.put("app_ver", app_ver);
				param_regist_delivery_address.put("token", Utils.token);
				param_regist_delivery_address.put("shipping_id", shipping_id);
				param_regist_delivery_address.put("family_name", Param_family_name);
				param_regist_delivery_address.put("first_name", Param_first_name); 
				param_regist_delivery_address.put("zip_code", Param_zip_code);
				param_regist_delivery_address.put("city", Param_city); 
				param_regist_delivery_address.put("town", Param_town);
				param_regist_delivery_address.put("address", Param_address); 
				param_regist_delivery_address.put("tel1", Param_tel1);
				param_regist_delivery_address.put("tel2", Param_tel2); 
				param_regist_delivery_address.put("tel3", Param_tel3);
				// For the default country, the pref_id sent is one above Param_pref_id; for
				// example, a stored 12 is sent as 13. For any other country, fixed Const codes are
				// sent for pref_id and county_id instead.
				if(Utils.getCountry().equals(Const.DEFAULT_COUNTRY_CODE)){
					param_regist_delivery_address.put("pref_id", Param_pref_id+1);
				}else{
					//Setting for 海外
					param_regist_delivery_address.put("pref_id", Const.FOREIGN_PREF_CODE);
					param_regist_delivery_address.put("county_id", Const.COUNTRY_NAME);
				}
				// Log the parameters without the token
				ArrayMap<String,Object> logged_params = new ArrayMap<String,Object>(param_regist_delivery_address);
				logged_params.remove("token");
				Log.d("景品配送先のパラメタparam_regist_delivery_address",logged_params.toString());
				GetRegistDeliveryAddress(param_regist_delivery_address);
			}
		});
	}    

	/*===User/Sytem/mnt==============================================*/
	public void onResume() {
		super.onResume();
		Log.d("OnResume:Mnt","OnResume:Mnt");
		// Runs the maintenance check each time the screen returns to the foreground.
		User_Api.runSystemMntApi(this);
	}
	/*==================End User/Sytem/mnt===========================*/

	public void onStart(){
		// Full-screen mode, the analytics screen name and the Wi-Fi status check are all redone on
		// every start.
		super.onStart();
		/* Set Full Screen */
		Utils.setFullScrean(PrizeConfirmationActivity.this);
		/* Sent Screen Name to Google Anaytics Server */
		ApplicationController.sendGAScreen(this, "獲得景品発送先情報確認");
		Context context = getApplicationContext();
		/* Check specific are connection of inside WiFi connection status */
		Utils.getWifiStatus(context);
	}

	/* Dis connect from Specific Area Connection When transfer screen */
	public void onPause(){
		// Const.runnable is removed from Const.handler_wifi after the superclass call, so any
		// pending run of it is dropped while the screen is paused.
		super.onPause();
		//Remove handler
		Const.handler_wifi.removeCallbacks(Const.runnable);
	}

	public void onClickBack(View view) {
		finish();
		overridePendingTransition(0, 0);
	}

	public void onClickProfileActivityBack(View view) {
		Intent intents =  new Intent(getApplicationContext(), ProfileActivity.class);
		// NEW_TASK combined with CLEAR_TOP brings an existing ProfileActivity forward and closes
		// the activities above it instead of stacking a new one. Unlike doNegativeClick, this
		// method does not finish the current screen.
		intents.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intents); 
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int i = item.getItemId();
		if (i == R.id.action_settings)
			return true;
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Click Positive Button By MyDialogFragmentGetPrize
	 */
	public void doPrizeClick() {
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("https://play.google.com/store/apps/details?id=jp.dc7.dokodemocatcher&hl=ja"));
		// Request code 1000 ties the return from this view intent to onActivityResult, which
		// routes the user back to ProfileActivity.
		startActivityForResult(intent, 1000);
	}



	/**
	 * Click Negative Button By MyDialogFragmentGetPrize
	 */
	public void doNegativeClick() {
		Intent intents =  new Intent(getApplicationContext(), ProfileActivity.class);
		intents.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intents); 
		// finish removes this screen, so pressing Back on the profile does not return to the
		// confirmation.
		finish();
	}



	/**
	 * Posts the delivery address registration and handles the response.
	 *
	 * @param param
	 */
	private void GetRegistDeliveryAddress(ArrayMap<String,Object>param) {
		// The callbacks are nested. The outer one receives the raw response, and apiResponseParser
		// then calls either the success action or the error action with a code and a message; the
		// third action passed to it does nothing.
		User_Api.apiRegistDeliveryAddress(param, new TransactionAction() {
			@Override
			public void perform(Object args) {
				User_Api.apiResponseParser(args,
						new TransactionAction() {
					@Override
					public void perform(Object api_jsondata) {
						Log.d("user/regist-delivery-address:result:true", "user/regist-delivery-address:result:true");
						// A response that is not a map counts as a data error, and the method
						// returns before the prize dialog is shown.
						if (api_jsondata instanceof ArrayMap<?, ?>) {
							if (api_jsondata != null) {
								Jsondata = (ArrayMap<String, Object>) api_jsondata;
							}
						} else {
							GetDataErr();
							return;
						}

						/**
						 * Show the acquired prize dialog
						 */

						DialogFragment newFragment = new MyDialogFragmentGetPrize();  
						newFragment.show(getSupportFragmentManager(), "dialog");
					}
				},

				new TransactionAction_Err () {
					@Override
					public void perform(String error_code,
							String error_message) {
						Log.d("user/regist-delivery-address:result:false", "user/regist-delivery-address:result:false");
						Log.d("エラーコード",error_code);
						Log.d("エラーメッセージ",error_message);	
						/**
						 * Error processing
						 * Token error system maintenance: when error_code is returned
						 *                 - Token Error:If error_code is returned jump to Main Activity
						 *                 - During system maintenance: If error_code is returned jump to system
						 * maintenance screen.
						 */
						api_error_message = error_message;
						// Error codes arrive as strings, so the numeric Const codes are converted
						// before comparing. A token error clears the PlayerToken preferences,
						// restarts at MainActivity and finishes this screen.
						if (error_code.equals(String.valueOf(Const.error_code_token))) { 
							SharedPreferences Play_token1 = getSharedPreferences("PlayerToken", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = Play_token1.edit();
							editor.clear();
							editor.apply();
							Intent intent = new Intent(getApplicationContext(),MainActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							finish();
						} else if (error_code.equals(String.valueOf(Const.error_code_mnt))){
							/**
							 * set system maintenance view
							 * */  
							LayoutInflater inflater = getLayoutInflater();
							ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
							// The maintenance layout is added over the existing content and made
							// clickable, so taps do not reach the controls beneath it.
							view = inflater.inflate(R.layout.mnt_msg, null);
							view.setClickable(true);
							addContentView(view, params);
						} else {
							// Any other error code shows the server's message in
							// MyDialogFragmentErr.
							GetDataErr(error_message);
						}
					}
				},
				new TransactionAction() {
					@Override
					public void perform(Object args) {
					}
				});
			}
		});
	}


	/**
	 * Positive button pressed by MyDialogFragmentErr
	 */
	public void doPositiveClickParam() {
	}

	public void doPositiveClick() {
	}
	/**
	 * Process when an API communication error occurs where data can not be acquired
	 */
	private void GetDataErr(){
		// The no-argument form shows the app's own data error text in MyDialogFragmentDataErr,
		// while the string form shows the given message in MyDialogFragmentErr.
		api_error_message = getResources().getString(R.string.data_err_msg);
		DialogFragment newFragment = new MyDialogFragmentDataErr();  
		newFragment.show(getSupportFragmentManager(), "dialog");
	}

	/**
	 * Process when an API communication error occurs where data can not be acquired
	 */
	private void GetDataErr(String error_meesage){
		api_error_message = error_meesage;
		DialogFragment newFragment = new MyDialogFragmentErr();   
		newFragment.show(getSupportFragmentManager(), "dialog");
	}

	/**
	 * A static nested class, so it reads the message from the static field and reaches the
	 * activity only through getActivity, cast to PrizeConfirmationActivity.
	 */
	@SuppressLint("ValidFragment")
	public static class MyDialogFragmentErr  extends DialogFragment { 
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new  AlertDialog.Builder(getActivity());
			builder.setMessage(api_error_message);
			builder.setPositiveButton(R.string.close_msg,new   DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					PrizeConfirmationActivity activity = (PrizeConfirmationActivity)getActivity();
					activity.doPositiveClickParam();
				}
			});
			return builder.create();
		}
	}

	/**
	 * Same as MyDialogFragmentErr, except that its button calls doPositiveClick instead of
	 * doPositiveClickParam.
	 */
	@SuppressLint("ValidFragment")
	public static class MyDialogFragmentDataErr  extends DialogFragment { 
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new  AlertDialog.Builder(getActivity());
			builder.setMessage(api_error_message);
			builder.setPositiveButton(R.string.close_msg,new   DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					PrizeConfirmationActivity activity = (PrizeConfirmationActivity)getActivity();
					activity.doPositiveClick();
				}
			});
			return builder.create();
		}
	}

	/**
	 * Dialog shown after the delivery address is registered
	 */
	@SuppressLint("ValidFragment")
	public static class  MyDialogFragmentGetPrize extends DialogFragment { 
		/**
		 * The positive button opens the store page through doPrizeClick, and the negative button
		 * goes to ProfileActivity through doNegativeClick.
		 */
		public Dialog onCreateDialog(Bundle savedInstanceState) { 
			AlertDialog.Builder builder = new  AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.prize_title_msg);
			builder.setMessage(R.string.prize_msg);
			builder.setPositiveButton(R.string.pleasure_msg,new   DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					PrizeConfirmationActivity activity = (PrizeConfirmationActivity)getActivity();
					activity.doPrizeClick();
				}
			});
			builder.setNegativeButton(R.string.close_msg,new   DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					PrizeConfirmationActivity activity = (PrizeConfirmationActivity)getActivity();
					activity.doNegativeClick();
				}
			});
			return builder.create();
		}
	}


	/**
	 * Only request 1000 is handled. An OK or canceled result opens ProfileActivity and finishes
	 * this screen, and any other result code leaves the screen open.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Check which request we're responding to
		if (requestCode == 1000) {
			if (resultCode == RESULT_OK) {
				Log.d("IntentSample", "success");
				Intent intents =  new Intent(getApplicationContext(), ProfileActivity.class);
				intents.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intents);
				finish();
			} else if (resultCode == RESULT_CANCELED) {
				Log.d("IntentSample", "canceled");
				Intent intents =  new Intent(getApplicationContext(), ProfileActivity.class);
				intents.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intents);
				finish();
			}
		}   
	}
	/**
	 * Full screen correspondence
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Full-screen mode is applied again on each focus change, for example after a dialog
		// closes.
		Utils.setFullScrean(PrizeConfirmationActivity.this);
	}

	/**
	 * The base context is wrapped by the Calligraphy library before it is attached, so that
	 * library's fonts apply to the views this activity inflates.
	 */
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}
}
