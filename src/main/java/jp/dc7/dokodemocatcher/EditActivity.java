/*
 * Shows the profile edit screen. On its first start it fetches the user's profile through
 * User_Api, copies the returned fields into static Const values, and fills the nickname label and
 * input. The save button sends the typed nickname together with the current Const.api_sex, then
 * fetches the profile again. Both requests go through User_Api.apiResponseParser, which takes a
 * success callback, an error callback and a third callback. An error either clears the stored
 * player token and returns to MainActivity, lays a maintenance view over the screen, or shows a
 * dialog whose text is passed through the static api_error_message. The one progressdialog field
 * is shared by every request and also records whether the first load has already run.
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
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Activity for editing the nickname, with links to the password and display-setting screens. Both
 * links start their screen with request code 123 and no transition animation.
 */
public class EditActivity extends FragmentActivity {
    private Button button_hozon;
    /**
     * Created once in onStart and never set back to null, so onStart treats a non-null value as
     * "already loaded". Every success, error and third callback dismisses it.
     */
    private CustomProgressDialog progressdialog;
    private TextView nickname;
    private EditText nickname_value;
    /**
     * The top-level get-info response map. Member, nickname, play-count and point fields are read
     * from it.
     */
    private ArrayMap<String, Object> Jsondata;
    /**
     * Holds the first entry of shipping_address_list. When no address is registered it is an empty
     * map, so every lookup returns null and each Const.shipping_list_* field falls back to "" or
     * 0.
     */
    private ArrayMap<String, Object> Jsondata_shipping_list;
    /**
     * The same get-info response object, typed with Object[] values so that shipping_address_list
     * can be read as an array.
     */
    private ArrayMap<String, Object[]> jsondata_list;
    //通信用変数
    private String Param_nickname;
    /**
     * Static so the static dialog fragments can read it in onCreateDialog. It is assigned just
     * before each dialog is shown, and also in every API error callback.
     */
    private static String api_error_message;
    // アプリバージョン用変数
    private String app_ver;
    // プリファレンスファイル
    public static final String PREFERENCES_FILE_NAME = "preference";
    // mnt画面
    private View view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // タイトルバーを非表示にする
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Only views and listeners are set up here. The profile is loaded in onStart, which also
        // assigns progressdialog and the nickname views that this click handler uses.
        setContentView(R.layout.activity_edit_new);
        // アプリバージョン取得
        app_ver = Utils.getVersionName(getApplicationContext());

        // 保存ボタン
        button_hozon = (Button) findViewById(R.id.button_hozon);
        button_hozon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //プログレスダイアログ
                progressdialog.setCancelable(false);
                progressdialog.show();
                //TextViewの値をStringにセット
                SpannableStringBuilder nickname_text = (SpannableStringBuilder)nickname_value.getText();
                Param_nickname = nickname_text.toString();
                //プロフィール変更
                final ArrayMap<String,Object> param_edit_profile = new ArrayMap<>();
                param_edit_profile.put("platform", "android");
                param_edit_profile.put("app_ver", app_ver);
                param_edit_profile.put("token", Utils.token);
                param_edit_profile.put("nickname", Param_nickname);
                param_edit_profile.put("sex", Const.api_sex);
                //開始
                GetEditProfile(param_edit_profile);
                //プログレスダイアログ
                progressdialog.setCancelable(false);
                progressdialog.show();
            }
        });

        // パスワード変更
        TextView change_pass = (TextView) findViewById(R.id.change_pass);
        change_pass.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // パスワード変更画面へ遷移
                Intent i = new Intent(getApplicationContext(),PassWordChangeActivity.class);
                // The same request code 123 is used for both the password and the display screen.
                startActivityForResult(i, 123);
                overridePendingTransition(0,0);
            }
        });

        // 表示情報変更
        TextView change_display = (TextView) findViewById(R.id.change_display);
        change_display.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // 表示情報変更画面へ遷移
                Intent i = new Intent(getApplicationContext(),DisplayChangeActivity.class);
                startActivityForResult(i, 123);
                overridePendingTransition(0,0);
            }
        });
    }

    @Override
    public void onResume(){
        super.onResume();
        Log.d("OnResume:Mnt","OnResume:Mnt");
        // Runs User_Api.runSystemMntApi with this activity on every resume, including returns from
        // the password and display screens.
        User_Api.runSystemMntApi(EditActivity.this);
    }

    @Override
    public void onStart(){
        super.onStart();
        // ステータスバー＆ナビゲーションバー非表示
        Utils.setFullScrean(this);
        // GATrackerSendScreenName
        ApplicationController.sendGAScreen(this, "プロフィール編集");
        // Wifi状況チェック
        Context context = getApplicationContext();
        // Fullscreen, the screen-name send and the Wi-Fi check come before the first-run test, so
        // they repeat each time the screen comes back to the foreground.
        Utils.getWifiStatus(context);
        // 情報の読込は初回のみ（戻った時に編集中の入力を上書きしない）
        if (progressdialog != null) {
            // onStart runs again after returning from the password or display screens. Stopping
            // here keeps the existing dialog and does not fetch again, so the text in
            // nickname_value stays as the user left it.
            return;
        }
        //プログレスダイアログ
        progressdialog = new CustomProgressDialog(this);
        progressdialog.setCancelable(false);
        progressdialog.show();

        // The views must be looked up before GetInfo, because its success callback writes the
        // nickname into both of them.
        nickname = (TextView)findViewById(R.id.nickname);
        nickname_value = (EditText)findViewById(R.id.nickname_value);

        //情報取得
        GetInfo();
    }

    @Override
    public void onPause() {
        super.onPause();
        //   Activity抜けたらハンドラー消す
        Const.handler_wifi.removeCallbacks(Const.runnable);
    }

    /**
     * Public and takes a View, which is the signature needed when a layout binds it through
     * android:onClick.
     */
    public void onClickBack(View view){
        finish();
        overridePendingTransition(0, 0);
    }

    // アクションバーメニュー作成
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    // アクションバーが押された場合の挙動
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings item is consumed without doing anything. Every other item goes to the
        // default handling.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    // 情報取得
    private void GetInfo(){
        // Called from onStart on the first start and again after a successful save. The token
        // comes from the shared Utils.token.
        ArrayMap<String, Object> param_get_info = new ArrayMap<>();
        param_get_info.put("platform", "android");
        param_get_info.put("app_ver", app_ver);
        param_get_info.put("token", Utils.token);

        // Two levels of callback: apiGetInfo hands over the raw result, and apiResponseParser then
        // routes it to one of three callbacks. The first receives the parsed data, the second an
        // error code and message, and the third only closes the progress dialog.
        User_Api.apiGetInfo(param_get_info, new TransactionAction() {
            @Override
            public void perform(final Object args) {
                User_Api.apiResponseParser(
                        args,
                        new TransactionAction() {
                            @Override
                            public void perform(final Object api_jsondata) {
                                Log.d("user/get-info:true","user/get-info:true");
                                // If the success payload is not a map, a data-error dialog is
                                // shown and the method returns before any Const field is changed.
                                if (api_jsondata instanceof ArrayMap && api_jsondata != null) {
                                    Jsondata =(ArrayMap)api_jsondata;
                                } else {
                                    GetDataErr();
                                    progressdialog.dismiss();
                                    return;
                                }
                                if (api_jsondata instanceof ArrayMap && api_jsondata != null) {
                                    jsondata_list =(ArrayMap)api_jsondata;
                                } else {
                                    GetDataErr();
                                }
                                // A missing or empty shipping_address_list means no address is
                                // registered, and an empty map is used. Otherwise only index 0 is
                                // used, so a list of two addresses copies just the first into
                                // Const.shipping_list_*. A null first entry is treated as a data
                                // error.
                                if(jsondata_list.get("shipping_address_list") == null || jsondata_list.get("shipping_address_list").length == 0){
                                    //配送先未登録
                                    Jsondata_shipping_list = new ArrayMap<>();
                                } else if(Arrays.asList(jsondata_list.get("shipping_address_list")).get(0) != null){
                                    Jsondata_shipping_list =(ArrayMap)Arrays.asList(jsondata_list.get("shipping_address_list")).get(0);
                                } else {
                                    GetDataErr();
                                    progressdialog.dismiss();
                                    return;
                                }
                                // member_id is the only profile field whose absence aborts. The
                                // data-error dialog is shown before nickname, mail or points are
                                // written, so those Const values keep whatever they held before.
                                if(Jsondata.get("member_id") != null) {
                                    Const.api_member_id = Utils.ObjectToCastInt(Jsondata.get("member_id"));
                                } else {
                                    GetDataErr();
                                    progressdialog.dismiss();
                                    return;
                                }
                                // From here on a missing field is not an error but a default. For
                                // example, a response without "point" sets Const.api_point to 0,
                                // and one without "mail" sets Const.api_mail to "".
                                if(Jsondata.get("nickname") != null) {
                                    Const.api_nickname = Utils.ObjectToCastString(Jsondata.get("nickname"));
                                } else {
                                    Const.api_nickname = "";
                                }
                                if(Jsondata.get("mail") != null) {
                                    Const.api_mail = Utils.ObjectToCastString(Jsondata.get("mail"));
                                } else {
                                    Const.api_mail = "";
                                }
                                if(Jsondata.get("total_play_count") != null) {
                                    Const.api_total_play_count = Utils.ObjectToCastInt(Jsondata.get("total_play_count"));
                                } else {
                                    Const.api_total_play_count = 0;
                                }
                                if(Jsondata.get("total_get_prize_number") != null) {
                                    Const.api_total_get_prize_number = Utils.ObjectToCastInt(Jsondata.get("total_get_prize_number"));
                                } else {
                                    Const.api_total_get_prize_number = 0;
                                }
                                if(Jsondata.get("not_shipping_prize_number") != null) {
                                    Const.api_not_shipping_prize_number = Utils.ObjectToCastInt(Jsondata.get("not_shipping_prize_number"));
                                } else {
                                    Const.api_not_shipping_prize_number = 0;
                                }
                                if(Jsondata.get("birthday") != null) {
                                    Const.api_birthday = Utils.ObjectToCastString(Jsondata.get("birthday"));
                                } else {
                                    Const.api_birthday = "";
                                }
                                if(Jsondata.get("sex") != null) {
                                    // This value is what the save button later sends back as
                                    // "sex".
                                    Const.api_sex = Utils.ObjectToCastInt(Jsondata.get("sex"));
                                } else {
                                    Const.api_sex = 0;
                                }
                                if(Jsondata.get("point") != null) {
                                    Const.api_point = Utils.ObjectToCastInt(Jsondata.get("point"));
                                } else {
                                    Const.api_point = 0;
                                }
                                if(Jsondata.get("login_point") != null) {
                                    Const.api_login_point = Utils.ObjectToCastInt(Jsondata.get("login_point"));
                                } else {
                                    Const.api_login_point = 0;
                                }
                                Log.d("ニックネーム",Const.api_nickname);
                                Log.d("メールアドレス",Const.api_mail);
                                Log.d("\u7dcf\u30d5\u309a\u30ec\u30a4\u56de\u6570",String.valueOf(Const.api_total_play_count));
                                Log.d("総獲得景品数",String.valueOf(Const.api_total_get_prize_number));
                                Log.d("未発送獲得景品数",String.valueOf(Const.api_not_shipping_prize_number));
                                Log.d("誕生日",Const.api_birthday);
                                Log.d("性別",String.valueOf(Const.api_sex));
                                Log.d("所有DP",String.valueOf(Const.api_point));
                                Log.d("ログインボーナスDP",String.valueOf(Const.api_login_point));
                                //配送先情報
                                if(Jsondata_shipping_list.get("family_name") != null) {
                                    Const.shipping_list_family_name = Utils.ObjectToCastString(Jsondata_shipping_list.get("family_name"));
                                } else {
                                    Const.shipping_list_family_name = "";
                                }
                                if(Jsondata_shipping_list.get("first_name") != null) {
                                    // first_name and zip_code are converted with toString before
                                    // being passed to Utils.ObjectToCastString. The other text
                                    // fields pass the raw object.
                                    Const.shipping_list_first_name = Utils.ObjectToCastString(Jsondata_shipping_list.get("first_name").toString());
                                } else {
                                    Const.shipping_list_first_name = "";
                                }
                                if(Jsondata_shipping_list.get("zip_code") != null) {
                                    Const.shipping_list_zip_code = Utils.ObjectToCastString(Jsondata_shipping_list.get("zip_code").toString());
                                } else {
                                    Const.shipping_list_zip_code = "";
                                }
                                if(Jsondata_shipping_list.get("pref_id") != null) {
                                    Const.shipping_list_pref_id = Utils.ObjectToCastInt(Jsondata_shipping_list.get("pref_id"));
                                } else {
                                    Const.shipping_list_pref_id = 0;
                                }
                                if(Jsondata_shipping_list.get("city") != null) {
                                    Const.shipping_list_city = Utils.ObjectToCastString(Jsondata_shipping_list.get("city"));
                                } else {
                                    Const.shipping_list_city = "";
                                }
                                if(Jsondata_shipping_list.get("town") != null) {
                                    Const.shipping_list_town = Utils.ObjectToCastString(Jsondata_shipping_list.get("town"));
                                } else {
                                    Const.shipping_list_town = "";
                                }
                                if(Jsondata_shipping_list.get("address") != null) {
                                    Const.shipping_list_address = Utils.ObjectToCastString(Jsondata_shipping_list.get("address"));
                                } else {
                                    Const.shipping_list_address = "";
                                }
                                if(Jsondata_shipping_list.get("tel1") != null) {
                                    Const.shipping_list_tel1 = Utils.ObjectToCastString(Jsondata_shipping_list.get("tel1"));
                                } else {
                                    Const.shipping_list_tel1 = "";
                                }
                                if(Jsondata_shipping_list.get("tel2") != null) {
                                    Const.shipping_list_tel2 = Utils.ObjectToCastString(Jsondata_shipping_list.get("tel2"));
                                } else {
                                    Const.shipping_list_tel2 = "";
                                }
                                if(Jsondata_shipping_list.get("tel3") != null) {
                                    Const.shipping_list_tel3 = Utils.ObjectToCastString(Jsondata_shipping_list.get("tel3"));
                                } else {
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
                                //画面にセット
                                nickname.setText(Const.api_nickname);
                                nickname_value.setText(Const.api_nickname);
                                // プログレスダイアログを閉じる
                                progressdialog.dismiss();
                                // A login_point of 0 only logs that the bonus was already granted.
                                // A value of 1 or more, for example 5, shows the login bonus
                                // dialog. A negative value does neither.
                                if(Const.api_login_point == 0) {
                                    Log.d("ログインポイント付与済み","ログインポイント付与済み");
                                } else if(Const.api_login_point >= 1) {
                                    Log.d("ログインポイント付与する","ログインポイント付与する");
                                    Utils.MyDialogFragmentGetRogin dialog = new Utils.MyDialogFragmentGetRogin();
                                    // This uses the tag "dialog", the same tag as the two error
                                    // dialogs in this activity.
                                    dialog.show(getSupportFragmentManager(), "dialog");
                                }
                            }
                        },
                        new TransactionAction_Err() {
                            @Override
                            public void perform(final String error_code, String error_message) {
                                Log.d("user/get-info:false","user/get-info:false");
                                Log.d("エラーコード",error_code);
                                Log.d("エラーメッセージ",error_message);
                                // プログレスダイアログを閉じる
                                progressdialog.dismiss();
                                api_error_message = error_message;
                                // A token error clears every entry in the PlayerToken preferences.
                                // It then starts MainActivity with NEW_TASK and CLEAR_TOP, which
                                // removes the activities above an existing MainActivity, and
                                // finishes this screen.
                                if(error_code.equals(String.valueOf(Const.error_code_token))) {
                                    // プレーヤー情報クリア
                                    SharedPreferences PlaySettings = getSharedPreferences("PlayerToken", MODE_PRIVATE);
                                    SharedPreferences.Editor editor = PlaySettings.edit();
                                    editor.clear();
                                    editor.apply();
                                    // トップ画面へ遷移
                                    Intent i = new Intent(getApplicationContext(),MainActivity.class);
                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(i);
                                    finish();
                                } else if (error_code.equals(String.valueOf(Const.error_code_mnt))) {
                                    // メンテナンス
                                    LayoutInflater inflater = getLayoutInflater();
                                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                                    // The maintenance layout is inflated without a parent and
                                    // added full size on top of the existing content. Making it
                                    // clickable stops taps from reaching the form underneath. The
                                    // view is kept in the field view.
                                    view = inflater.inflate(R.layout.mnt_msg,null);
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
                            public void perform(final Object args) {
                                // This third callback carries no message. It only closes the
                                // progress dialog, so the screen stays as it was.
                                progressdialog.dismiss();
                            }
                        });
            }
        });
    }

    //プロファイル変更
    private void GetEditProfile(ArrayMap<String,Object> param){
        // Receives the map built by the save button. The progress dialog shown there is closed by
        // whichever callback fires.
        User_Api.apiEditProfile(param, new TransactionAction() {
            @Override
            public void perform(final Object args) {
                User_Api.apiResponseParser(
                        args,
                        new TransactionAction() {
                            @Override
                            public void perform(final Object api_jsondata) {
                                //プログレスダイアログ閉じる
                                progressdialog.dismiss();
                                Log.d("user/edit-profile:result:true","user/edit-profile:result:true");
                                Toast.makeText(getApplicationContext(), R.string.name_change_msg, Toast.LENGTH_SHORT).show();
                                //情報取得（変更後の内容で）
                                GetInfo();
                            }
                        },
                        new TransactionAction_Err() {
                            @Override
                            public void perform(final String error_code, String error_message) {
                                Log.d("user/edit-profile:result:false","user/edit-profile:result:false");
                                Log.d("エラーコード",error_code);
                                Log.d("エラーメッセージ",error_message);
                                //プログレスダイアログ閉じる
                                progressdialog.dismiss();
                                api_error_message = error_message;
                                // Token, maintenance and other errors are handled the same way as
                                // in GetInfo.
                                if(error_code.equals(String.valueOf(Const.error_code_token))) {
                                    // プレーヤー情報クリア
                                    SharedPreferences PlaySettings = getSharedPreferences("PlayerToken", MODE_PRIVATE);
                                    SharedPreferences.Editor editor = PlaySettings.edit();
                                    editor.clear();
                                    editor.apply();
                                    // トップ画面へ遷移
                                    Intent i = new Intent(getApplicationContext(),MainActivity.class);
                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(i);
                                    finish();
                                } else if (error_code.equals(String.valueOf(Const.error_code_mnt))) {
                                    // メンテナンス
                                    LayoutInflater inflater = getLayoutInflater();
                                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                                    view = inflater.inflate(R.layout.mnt_msg,null);
                                    view.setClickable(true);
                                    addContentView(view, params);
                                } else {
                                    GetDataErr(error_message);
                                }
                            }
                        },
                        new TransactionAction() {
                            @Override
                            public void perform(final Object args) {
                                progressdialog.dismiss();
                            }
                        });
            }
        });
    }

    //データ取得エラーダイアログのOK押下時の処理
    public void doPositiveClick() {
    }
    //エラーダイアログのOK押下時の処理
    public void doPositiveClickParam() {
    }
    //エラーダイアログ
    public static class MyDialogFragmentErr extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The message is read from the static api_error_message when the dialog is built. A
            // dialog rebuilt later shows whatever that field holds at that time.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(api_error_message);
            builder.setPositiveButton(R.string.close_msg, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    EditActivity activity = (EditActivity)getActivity();
                    activity.doPositiveClickParam();
                }
            });
            return builder.create();
        }
    }
    //データ取得エラーダイアログ
    public static class MyDialogFragmentDataErr extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Same as MyDialogFragmentErr, except that the button calls doPositiveClick, which is
            // also empty.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(api_error_message);
            builder.setPositiveButton(R.string.close_msg, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    EditActivity activity = (EditActivity)getActivity();
                    activity.doPositiveClick();
                }
            });
            return builder.create();
        }
    }

    private void GetDataErr() {
        // Used when the response shape is unexpected. The text comes from the data_err_msg
        // resource, not from the server.
        api_error_message = getResources().getString(R.string.data_err_msg);
        MyDialogFragmentDataErr dialog = new MyDialogFragmentDataErr();
        dialog.show(getSupportFragmentManager(), "dialog");
    }

    private void GetDataErr(String error_message) {
        // Used for server-reported errors. The server's own message is shown in
        // MyDialogFragmentErr.
        api_error_message = error_message;
        MyDialogFragmentErr dialog = new MyDialogFragmentErr();
        dialog.show(getSupportFragmentManager(), "dialog");
    }

    // フルスクリーン対応
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Regaining focus, for example after a dialog closes, applies Utils.setFullScrean again.
        super.onWindowFocusChanged(hasFocus);
        // ステータスバー＆ナビゲーションバー非表示
        Utils.setFullScrean(this);
    }

    //フォント
    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped with CalligraphyContextWrapper so that views inflated by
        // this activity go through its font handling.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
