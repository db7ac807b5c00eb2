/*
 * Shows the player's profile and reloads it from the server whenever the screen starts. onStart
 * shows a non-cancelable progress dialog and calls GetInfo, which sends the platform, the version
 * and the shared token. On success each reply field is copied into a static Const value, with a
 * missing key becoming "" or 0, and then written into the views. Errors follow the same paths as
 * other screens: a token error clears the stored token and returns to MainActivity, maintenance
 * adds an overlay, and anything else shows a dialog. The buttons open the editor and prize lists,
 * and coming back runs onStart again, so the data is fetched again.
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
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.text.NumberFormat;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * マイページ
 * ニックネーム、所有DP、プレイ回数・獲得景品数・未発送景品数を表示し、
 * プロフィール編集と獲得景品一覧(全部/未発送)へ遷移する
 */
public class ProfileActivity extends FragmentActivity {
    /**
     * Created once per activity instance and shown again on each start; every result callback of
     * GetInfo dismisses it.
     */
    private CustomProgressDialog progressdialog;
    private TextView nickname;
    private TextView my_dp;
    private TextView play_count;
    private TextView prize_count;
    private TextView not_shipped_count;
    /**
     * Holds the last reply accepted as an ArrayMap; it is read only inside the success callback.
     */
    private ArrayMap<String, Object> Jsondata;
    /**
     * Static so the static nested MyDialogFragmentErr can read it; it must be set before the
     * dialog is shown and is shared by every instance of this screen.
     */
    private static String api_error_message;
    // アプリバージョン用変数
    private String app_ver;
    /**
     * Uses the default locale's grouping, e.g. 12345 formats as "12,345" in an English locale.
     */
    private NumberFormat numberFormat = NumberFormat.getNumberInstance();
    // mnt画面
    private View view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // タイトルバーを非表示にする
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_profile);
        // アプリバージョン取得
        app_ver = Utils.getVersionName(getApplicationContext());

        nickname = (TextView) findViewById(R.id.profile_nickname);
        my_dp = (TextView) findViewById(R.id.profile_dp);
        play_count = (TextView) findViewById(R.id.profile_play_count);
        prize_count = (TextView) findViewById(R.id.profile_prize_count);
        not_shipped_count = (TextView) findViewById(R.id.profile_not_shipped_count);

        // プロフィール編集
        Button button_edit = (Button) findViewById(R.id.button_profile_edit);
        button_edit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), EditActivity.class);
                // The same request code 123 is used for every screen opened from this page.
                startActivityForResult(i, 123);
                overridePendingTransition(0, 0);
            }
        });

        // 総獲得景品一覧
        Button button_prize_all = (Button) findViewById(R.id.button_prize_all);
        button_prize_all.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startPrizeHistory("");
            }
        });

        // 未発送獲得景品一覧
        Button button_prize_not_shipped = (Button) findViewById(R.id.button_prize_not_shipped);
        button_prize_not_shipped.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startPrizeHistory("0");
            }
        });
    }

    // 獲得景品一覧へ遷移(status ""=全部、"0"=未発送)
    private void startPrizeHistory(String status) {
        Intent i = new Intent(getApplicationContext(), PrizeHistoryActivity.class);
        i.putExtra("status", status);
        startActivityForResult(i, 123);
        overridePendingTransition(0, 0);
    }

    @Override
    public void onResume(){
        super.onResume();
        Log.d("OnResume:Mnt","OnResume:Mnt");
        User_Api.runSystemMntApi(ProfileActivity.this);
    }

    @Override
    public void onStart(){
        super.onStart();
        // ステータスバー＆ナビゲーションバー非表示
        Utils.setFullScrean(this);
        // GATrackerSendScreenName
        ApplicationController.sendGAScreen(this, "マイページ");
        // Wifi状況チェック
        Context context = getApplicationContext();
        Utils.getWifiStatus(context);
        //プログレスダイアログ（読込中に戻っても同じものを使う）
        if (progressdialog == null) {
            progressdialog = new CustomProgressDialog(this);
        }
        // Set on each start so the user cannot dismiss the dialog while the request is still
        // pending.
        progressdialog.setCancelable(false);
        progressdialog.show();
        //情報取得
        GetInfo();
    }

    @Override
    public void onPause() {
        super.onPause();
        //   Activity抜けたらハンドラー消す
        Const.handler_wifi.removeCallbacks(Const.runnable);
    }

    public void onClickBack(View view){
        finish();
        overridePendingTransition(0, 0);
    }

    // 情報取得
    private void GetInfo(){
        ArrayMap<String, Object> param_get_info = new ArrayMap<>();
        param_get_info.put("platform", "android");
        param_get_info.put("app_ver", app_ver);
        // Sends the token shared through Utils; if the server rejects it, the token error branch
        // below handles that.
        param_get_info.put("token", Utils.token);

        User_Api.apiGetInfo(param_get_info, new TransactionAction() {
            @Override
            public void perform(final Object args) {
                User_Api.apiResponseParser(
                        args,
                        new TransactionAction() {
                            @Override
                            public void perform(final Object api_jsondata) {
                                Log.d("user/get-info:true","user/get-info:true");
                                // プログレスダイアログを閉じる
                                progressdialog.dismiss();
                                // A reply that is not an ArrayMap counts as bad data: the generic
                                // error dialog appears and the views keep their previous text.
                                if (api_jsondata instanceof ArrayMap) {
                                    Jsondata =(ArrayMap)api_jsondata;
                                } else {
                                    GetDataErr();
                                    return;
                                }
                                // Each field falls back to "" or 0 when its key is missing. The
                                // values go into static Const fields, so they outlive this screen
                                // and are visible to any code reading Const.
                                if(Jsondata.get("nickname") != null) {
                                    Const.api_nickname = Utils.ObjectToCastString(Jsondata.get("nickname"));
                                } else {
                                    Const.api_nickname = "";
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
                                //画面にセット
                                nickname.setText(Const.api_nickname);
                                // Point total with grouping plus a " DP" suffix, e.g. 12345 shows
                                // as "12,345 DP" in an English locale.
                                my_dp.setText(numberFormat.format(Const.api_point) + " DP");
                                // Each count is inserted into its format string from resources.
                                play_count.setText(getString(R.string.profile_play_count, Const.api_total_play_count));
                                prize_count.setText(getString(R.string.profile_prize_count, Const.api_total_get_prize_number));
                                not_shipped_count.setText(getString(R.string.profile_not_shipped_count, Const.api_not_shipping_prize_number));
                                // A login point of 1 or more shows the login bonus dialog from
                                // Utils; 0, including a missing value, shows nothing.
                                if(Const.api_login_point >= 1) {
                                    Log.d("ログインポイント付与する","ログインポイント付与する");
                                    Utils.MyDialogFragmentGetRogin dialog = new Utils.MyDialogFragmentGetRogin();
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
                                // Stored before branching, so the message is kept even when the
                                // token or maintenance branch runs.
                                api_error_message = error_message;
                                if(error_code.equals(String.valueOf(Const.error_code_token))) {
                                    // プレーヤー情報クリア
                                    SharedPreferences PlaySettings = getSharedPreferences("PlayerToken", MODE_PRIVATE);
                                    SharedPreferences.Editor editor = PlaySettings.edit();
                                    editor.clear();
                                    editor.apply();
                                    // トップ画面へ遷移
                                    Intent i = new Intent(getApplicationContext(),MainActivity.class);
                                    // NEW_TASK with CLEAR_TOP removes the screens above
                                    // MainActivity, so Back cannot return to this page.
                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(i);
                                    finish();
                                } else if (error_code.equals(String.valueOf(Const.error_code_mnt))) {
                                    // メンテナンス
                                    LayoutInflater inflater = getLayoutInflater();
                                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                                    view = inflater.inflate(R.layout.mnt_msg,null);
                                    // A clickable overlay consumes taps, so the buttons underneath
                                    // cannot be used during maintenance.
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
                                // The third callback only closes the progress dialog; the views
                                // and Const values are left as they were.
                                progressdialog.dismiss();
                            }
                        });
            }
        });
    }

    //エラーダイアログ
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
     * Generic error using the data_err_msg string, used when the reply does not have the expected
     * shape.
     */
    private void GetDataErr() {
        GetDataErr(getResources().getString(R.string.data_err_msg));
    }

    private void GetDataErr(String error_message) {
        api_error_message = error_message;
        MyDialogFragmentErr dialog = new MyDialogFragmentErr();
        // A new fragment is created for each error, always under the tag "dialog".
        dialog.show(getSupportFragmentManager(), "dialog");
    }

    // フルスクリーン対応
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Reapplies full screen whenever window focus changes, including after the progress, error
        // or login bonus dialog closes.
        super.onWindowFocusChanged(hasFocus);
        // ステータスバー＆ナビゲーションバー非表示
        Utils.setFullScrean(this);
    }

    //フォント
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so its font handling applies to this activity's
        // views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
