/*
 * Runs the app's top screen: a category list, a booth grid, a scrolling news ticker and a strip of
 * recent-play images. onCreate requests the tag list. When the tags arrive, the first category is
 * clicked in code, which loads that category's booths into the grid. Each onStart refreshes user
 * info and news, and each onResume runs the maintenance check and rebuilds the play-history strip.
 * Tapping a booth or a history image fetches that booth's detail and, if it passes the checks,
 * starts PlayActivity. The data is kept in parallel ArrayLists indexed by position, guarded by
 * boolean click flags, and errors are shown through the static api_error_message, which the nested
 * dialog fragments read.
 */
package jp.dc7.dokodemocatcher;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Every API helper here calls a User_Api request, passes its raw result to
 * User_Api.apiResponseParser and supplies three callbacks: success with the parsed map, failure
 * with code and message, and a third TransactionAction. The failure handlers share one pattern.
 * The token error code wipes the "PlayerToken" preferences and returns to MainActivity. The
 * maintenance code lays the mnt_msg layout over the screen. Any other code shows the message in
 * MyDialogFragmentErr.
 */
public class TopActivity extends FragmentActivity implements MarqueeViewListener,TopOverGridView.OverGridViewCallback{

    /** TAG for log */
    private static final String TAG = "PlayActivity";

    /** デバッグ用フラグ(trueでデバッグ用ログを出力) */
    private static final boolean DEBUG = false;

    public static final String PREFERENCES_FILE_NAME = "preference";

    /**
     * Created during construction on the main thread, so runnables posted here by endedMarquee and
     * endedMarquee_Catchcopy run on the UI thread.
     */
    final Handler handler_news = new Handler();

    /**
     * Also bound to the main thread, so the gallery clearing in clearGalleryAndList runs later on
     * the UI thread, after the caller has returned.
     */
    final Handler handler_gallery = new Handler();

    /**
     * Grid of booths. Its adapter is rebuilt each time a category's booth list loads, and this
     * activity is its callback through reload.
     */
    private TopOverGridView gridView_booth;

    /**
     * Replaced by a new GridAdapter on each non-empty booth list response. It receives the same
     * seven list objects that the click listener later indexes.
     */
    private GridAdapter BoothAdapter;

    /**
     * Holds only the most recently shown loading dialog. showProgressDialog overwrites it and
     * deleteProgressDialog dismisses whatever it currently points to.
     */
    private CustomProgressDialog progressdialog;

    /**
     * Looked up once in onStart and reused. onPause clears its text and detaches this activity as
     * listener, and onStart attaches the listener again.
     */
    private MarqueeView MarqueeViewText;

    /**
     * Maintenance overlay view. It is inflated by any failure handler that gets the maintenance
     * error code and added on top of the activity content.
     */
    private View view;

    /**
     * Category list whose rows come from tag_name_list. A row's position also indexes tag_id_list.
     */
    private ListView lv;

    private ImageView setting,image_qa_top;

    private LinearLayout LinearLayout_galley;

    private TextView my_dp;

    /**
     * Category adapter. arrayAdapterSet creates it at most once per activity instance.
     */
    private ArrayAdapter<String> mAdapter;

    /**
     * Last successful API response viewed as a String to Object map. Every success callback
     * overwrites it, so its contents depend on whichever request finished last.
     */
    private ArrayMap<String, Object> Jsondata;

    /**
     * The same response object as Jsondata, viewed as a map of arrays so that list-valued keys
     * such as shipping_address_list can be read without a further cast.
     */
    private ArrayMap<String, Object[]> jsondata_list;

    /**
     * First entry of the user's shipping_address_list, or an empty map when there is none. With an
     * empty map every shipping field below falls back to an empty string or 0.
     */
    private ArrayMap<String, Object> Jsondata_shipping_list;

    /**
     * Paging offset sent with each news request. Nothing in this class changes it, so every
     * request asks from offset 0.
     */
    private int offset = 0;

    //apiトークン
    private String Param_token;

    //設定系
    private String date_set,message_set,tag_ids_set,product_image_url_set,product_name_set,
            product_image_url_detail,product_catchcopy_detail,tag_ids_detail,mnt_detail,upper_detail,is_triple_detail,
            product_name_detail;

    //プレイ履歴
    private String product_image_url_history,product_name_history,product_catchcopy_history,tag_name_set,
        product_catchcopy_set;
    /**
     * Scratch values for the history entry being parsed. They are overwritten for each entry, and
     * only the image URL, booth id and product id are copied into lists.
     */
    private int play_id_history,booth_id_history,free_flag_history,product_id_history,shipping_id_history,
            status_history,play_point_history,game_end_time_history,reserve_time_history,start_time_history;
    /**
     * Parsed from each history entry through Utils.ObjectToCastBool, with false when the key is
     * absent.
     */
    private boolean winning_flag_history;

    /**
     * Static so that the static nested DialogFragment classes can read it in onCreateDialog. Each
     * error path sets it just before showing a dialog, so a dialog shows whatever message was
     * stored last.
     */
    private static String api_error_message;

    // 登録フラグ
    private boolean adp_flg = true;

    //booth_id
    private ArrayList<Integer> booth_id_list = new ArrayList<Integer>();

    //play_point
    private ArrayList<Integer> play_point_list = new ArrayList<Integer>();

    //商品写真URL
    private ArrayList<String> images_list = new ArrayList<String>();

    //キャッチコピー
    private ArrayList<String> product_catchcopy_list = new ArrayList<String>();

    //news
    private ArrayList<String> news_list = new ArrayList<String>();

    //プレイ画像
    private ArrayList<String> history_images_list = new ArrayList<String>();

    //プレイ履歴のbooth_idとproduct_id
    private ArrayList<Integer> history_booth_id_list = new ArrayList<Integer>();
    /**
     * Parallel to history_booth_id_list and history_images_list. The tag on a history ImageView is
     * its index into all three lists, so they must be filled and cleared together.
     */
    private ArrayList<Integer> history_product_id_list = new ArrayList<Integer>();

    //獲得数
    private ArrayList<Integer> total_get_list = new ArrayList<Integer>();

    //tag
    private ArrayList<Integer> tag_id_list = new ArrayList<Integer>();

    //受付中か受付終了
    private ArrayList<Integer> activate_list = new ArrayList<Integer>();

    //設定系
    private int booth_id_set,free_flag_set,status_set,activate_set,total_play_count_set,
            total_winning_count_set,product_id_set,priorities_set,play_point_set,tag_id_set = 0;

    //プレイ履歴画像のインデックス
    private int history_images_index;

    //ブース詳細
    private int booth_id_detail,free_flag_detail,status_detail,activate_detail,total_play_count_detail,
            total_winning_count_detail,reservation_number_detail,viewing_number_detail,product_id_detail,play_point_detail;

    //タグ名
    private ArrayList<String> tag_name_list = new ArrayList<String>();

    /**
     * News response map; its "news" array is copied to Const.jsondata_news_data.
     */
    private ArrayMap<String, Object[]> jsondata_news;

    /**
     * Tag response map; its "tag_list" array is copied to Const.jsondata_tag_data.
     */
    private ArrayMap<String, Object[]> jsondata_tag;

    /**
     * Booth list response map; its "booth_list" array is copied to Const.jsondata_get_booth_data.
     */
    private ArrayMap<String, Object[]> jsondata_get_booth;

    //プレイ履歴
    private ArrayMap<String, Object[]> jsondata_play_history;

    //マップ
    private ArrayMap<String, Object> news_map_tmp;

    //マップ
    private ArrayMap<String, Object> tag_map_tmp;

    //ブースマップ
    private ArrayMap<String, Object> booth_map_tmp;

    //プレイ履歴
    private ArrayMap<String, Object> history_map_tmp;

    //Playクリック回数判断
    private boolean click_flg = true;

    //ニュース表示インデックス
    private int news_index = 0;

    //カテゴリ選択の連続クリック防止
    private boolean category_select_flg = true;

    //プレイ履歴の連続クリック防止
    private boolean click_history_flg = true;

    //DP表示の書式
    private NumberFormat numberFormat = NumberFormat.getNumberInstance();

    //接続ネット接続状態
    private NetworkInfo nInfo;
    /**
     * Kept so that GetBoothDetail can refresh nInfo right before deciding whether to start
     * PlayActivity.
     */
    private ConnectivityManager cm;

    /**
     * Version name from Utils.getVersionName. It is sent as app_ver with every API request built
     * here.
     */
    private String app_ver;

    /**
     * Application context captured in onCreate. onStart uses its own local of the same name
     * instead of this field.
     */
    private Context context;

    //ブース一覧が空かどうか
    private boolean sizezero_flg = false;

    //ブースの商品名とタグ
    private ArrayList<String> product_name_list = new ArrayList<String>();
    /**
     * Raw tag_ids strings per booth, in the same order as booth_id_list. They are handed to
     * GridAdapter together with the other six booth lists.
     */
    private ArrayList<String> tag_ids_list = new ArrayList<String>();

    /**
     * Sets up views and listeners and starts the tag request. The booth list is not requested
     * directly here: it follows from the automatic click on the first category once the tags have
     * arrived.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView. Android rejects window feature requests after content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // Snapshot of the active network at creation. It is refreshed only in GetBoothDetail, just
        // before the connectivity check.
        nInfo = cm.getActiveNetworkInfo();

        context = this.getApplicationContext();

        setContentView(R.layout.activity_top);

        /* バージョン名を取得 */
        app_ver = Utils.getVersionName(getApplicationContext());

        image_qa_top = (ImageView) findViewById(R.id.image_qa_top);
        image_qa_top.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v){
                qaTopDialog();
            }
        });

        // The token must arrive as the "api_token" extra. GetInfo sends this field, while
        // GetPlayHistory sends the copy stored in Utils.token.
        Param_token = getIntent().getStringExtra("api_token");

        Utils.token = Param_token;

        gridView_booth = (TopOverGridView) findViewById(R.id.gridView_booth);
        // The grid gets index 1 and this activity as its OverGridViewCallback, whose reload method
        // does nothing here.
        gridView_booth.setIndex(1);
        gridView_booth.setCallback(this);
        lv = (ListView) findViewById(R.id.listView1);

        ArrayMap<String, Object> param_tag_list = new ArrayMap<String, Object>();
        param_tag_list.put("platform", "android");
        param_tag_list.put("app_ver", app_ver);
        param_tag_list.put("country", Utils.getCountry());
        param_tag_list.put("language", Utils.getLanguage());

        // The first and only tag request for this activity instance. Its success callback builds
        // the category adapter and clicks row 0.
        GetTagList(param_tag_list);

        my_dp = (TextView) findViewById(R.id.my_dp);
        setting = (ImageView) findViewById(R.id.setting);

        // Handles both real taps and the programmatic performItemClick from GetTagList. The
        // selection is recorded and the image cache is cleared before the guard is checked, so
        // those steps run even for a tap that is ignored.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Log.d("カテゴリを一覧をクリック！","カテゴリを一覧をクリック！");

                // Stores the tapped row in Const.mSelectedItem, then notifies the adapter so the
                // rows are redrawn against the new selection.
                Const.mSelectedItem = position;

                mAdapter.notifyDataSetChanged();

                ImageCache.clearCache();

                // Ignores further category taps until GetBoothList's success, failure or third
                // callback sets category_select_flg back to true.
                if(category_select_flg){

                    category_select_flg = false;

                    // All seven booth lists are emptied together before the refill so that index i
                    // keeps referring to the same booth in each list.
                    images_list.clear();
                    booth_id_list.clear();
                    play_point_list.clear();
                    product_catchcopy_list.clear();
                    activate_list.clear();
                    product_name_list.clear();
                    tag_ids_list.clear();

                    ArrayMap<String, Object> param_get_booth = new ArrayMap<String, Object>();
                    param_get_booth.put("platform", "android");
                    param_get_booth.put("app_ver", app_ver);
                    param_get_booth.put("country", Utils.getCountry());
                    param_get_booth.put("language", Utils.getLanguage());
                    // The -1 id belongs to the trailing "all" row added in GetTagList. For that
                    // row the request is sent with no tag_id at all. Example: ids [3, 7, -1],
                    // tapping row 2 sends no tag_id, and tapping row 1 sends tag_id 7.
                    if(tag_id_list.get(position) != -1){
                        param_get_booth.put("tag_id", tag_id_list.get(position));
                    }

                    // ローディングダイアログ起動
                    showProgressDialog();

                    /** APIで カテゴリの商品を取得 */
                    GetBoothList(param_get_booth);
                }
            }
        });

        //DP表示押下
        my_dp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent i = new Intent(getApplicationContext(), ProfileActivity.class);

                // The DP label and the settings icon both open ProfileActivity with request code
                // 123, the same code used when PlayActivity is started.
                startActivityForResult(i,123);
            }
        });

        //設定押下
        setting.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent i = new Intent(getApplicationContext(), ProfileActivity.class);

                startActivityForResult(i,123);
            }
        });

        //ショップ押下
        Button DpStore = (Button) findViewById(R.id.button_dp);
        DpStore.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Opens the DP store selection dialog with its play flag set to false.
                boolean Playflg = false;
                CustomDialogFragmentSelect mpdlg = CustomDialogFragmentSelect.newInstance(Playflg);
                mpdlg.show(getSupportFragmentManager(), "dialog");

            }
        });

        //Top画面のプレイ履歴を表示するdiv領域取得
        LinearLayout_galley = (LinearLayout)findViewById(R.id.LinearLayout_galley);

    }

    /**
     * Runs on every return to the screen. It starts the maintenance check, schedules the history
     * strip to be cleared and requests a fresh play history. The clear is posted to
     * handler_gallery, so it runs only after onResume has returned.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d("OnResume:Mnt", "OnResume:Mnt");

        // サーバメンテナンス判定
        User_Api.runSystemMntApi(this);

        //プレイ履歴の表示をクリア
        clearGalleryAndList();

        ArrayMap<String, Object> param_play_history = new ArrayMap<String, Object>();
        param_play_history.put("platform", "android");
        param_play_history.put("app_ver", app_ver);
        param_play_history.put("token", Utils.token);

        GetPlayHistory(param_play_history);
    }

    /**
     * Stops the news rotation while the screen is not in front. It cancels Const.runnable on
     * Const.handler_wifi, empties the marquee and drops the listener so endedMarquee is not called
     * back while paused. MarqueeViewText is set in onStart, which always runs before onPause.
     */
    @Override
    public void onPause() {
        super.onPause();

        Log.d("onPause", "onPause");

        //ニュースメッセージの削除
        Const.handler_wifi.removeCallbacks(Const.runnable);
        MarqueeViewText.clearMarquee();
        MarqueeViewText.listener = null;

    }

    /**
     * Resets the booth click guard, reapplies full screen, records the screen view, checks network
     * state and requests user info. It then shows the cached DP total at once, before GetInfo
     * returns the current value, and restarts the news ticker.
     */
    @Override
    public void onStart(){
        super.onStart();

        //クリック回数
        click_flg = true;

        // Full screen is applied here and again on every window focus change in
        // onWindowFocusChanged.
        Utils.setFullScrean(this);

        /** GoogleAnalyticsの設定 */
        ApplicationController.sendGAScreen(this, "トップ");

        //ネットワーク確認
        Context context = this.getApplicationContext();
        Utils.getWifiStatus(context);

        //Info取得
        GetInfo();

        //クリック回数
        click_history_flg =true;

        //DP表示
        my_dp = (TextView) findViewById(R.id.my_dp);
        // Formats with the default locale's grouping. With comma grouping, 12345 becomes "12,345
        // DP".
        my_dp.setText(numberFormat.format(Const.api_point) + " DP");

        // The marquee view is looked up only once. Later calls reuse it and only reattach the
        // listener that onPause removed.
        if(MarqueeViewText == null) {
            MarqueeViewText = (MarqueeView) findViewById(R.id.marqueeView1);
        }
        MarqueeViewText.listener = TopActivity.this;

        ArrayMap<String, Object> param_get_news = new ArrayMap<String, Object>();
        param_get_news.put("platform", "android");
        param_get_news.put("app_ver", app_ver);
        param_get_news.put("offset",offset);
        param_get_news.put("country", Utils.getCountry());
        param_get_news.put("language", Utils.getLanguage());

        /** APIで ニュース を取得 */
        GetNews(param_get_news);


    }

    @Override
    public void onStop()
    {
        super.onStop();
        Log.d("onStop", "onStop");
    }

    /**
     * Inflates the main menu. Returning true lets the menu be shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * The settings item is consumed without doing anything. Other items go to the default
     * handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * adp_flg makes this run only once, so later calls keep the first TopArrayAdapter built over
     * tag_name_list.
     */
    private void arrayAdapterSet() {
        if (adp_flg) {
            mAdapter = new TopArrayAdapter(getApplicationContext(),
                    R.layout.custom_row, tag_name_list) {
            };

            adp_flg = false;

        }

    }

    /**
     * Required by TopOverGridView.OverGridViewCallback; the grid's reload request does nothing
     * here.
     */
    @Override
    public void reload(int index) {

    }


    /**
     * apiでinfo取得
     */
    private void GetInfo() {

        /** get info */
        ArrayMap<String , Object> param_get_info = new ArrayMap<String , Object>();
        // Sends Param_token, the token taken from the starting intent, rather than Utils.token.
        param_get_info.put("platform", "android");
        param_get_info.put("app_ver", app_ver);
        param_get_info.put("token", Param_token);

        // On success this copies the profile, point and first shipping address fields into static
        // Const fields for other screens, updates the DP label and shows the login bonus popup
        // when one applies.
        User_Api.apiGetInfo(param_get_info, new TransactionAction() {

            @Override
            public void perform(Object args) {

                User_Api.apiResponseParser(args,
                    new TransactionAction() {

                        @Override
                        public void perform(Object api_jsondata) {

                            Log.d("user/get-info:true", "user/get-info:true");

                            // Both casts apply to the same object. GetDataErr only shows a dialog
                            // and does not return, so the lines after it still run.
                            if (api_jsondata instanceof ArrayMap && api_jsondata != null) {
                                Jsondata = (ArrayMap<String, Object>) api_jsondata;
                            } else {
                                GetDataErr();
                            }

                            if (api_jsondata instanceof ArrayMap && api_jsondata != null) {
                                jsondata_list = (ArrayMap<String, Object[]>) api_jsondata;
                            } else {
                                GetDataErr();
                            }

                            // An absent or empty shipping_address_list yields an empty map. Only
                            // element 0 is used when the user has several addresses.
                            if (jsondata_list.get("shipping_address_list") == null || jsondata_list.get("shipping_address_list").length == 0) {
                                //配送先未登録
                                Jsondata_shipping_list = new ArrayMap<String, Object>();
                            } else if (Arrays.asList(jsondata_list.get("shipping_address_list")).get(0) != null) {
                                Jsondata_shipping_list = (ArrayMap<String, Object>) Arrays.asList(jsondata_list.get("shipping_address_list")).get(0);
                            } else {
                                GetDataErr();
                            }

                            // member_id is the only profile field whose absence raises the data
                            // error dialog. The others fall back to an empty string or 0.
                            if (Jsondata.get("member_id") != null) {
                                Const.api_member_id = Utils.ObjectToCastInt(Jsondata.get("member_id"));
                            } else {
                                GetDataErr();
                            }

                            if (Jsondata.get("nickname") != null) {
                                Const.api_nickname = Utils.ObjectToCastString(Jsondata.get("nickname"));
                            } else {
                                Const.api_nickname = "";
                            }

                            if (Jsondata.get("mail") != null) {
                                Const.api_mail = Utils.ObjectToCastString(Jsondata.get("mail"));
                            } else {
                                Const.api_mail = "";
                            }

                            if (Jsondata.get("total_play_count") != null) {
                                Const.api_total_play_count = Utils.ObjectToCastInt(Jsondata.get("total_play_count"));
                            } else {
                                Const.api_total_play_count = 0;
                            }

                            if (Jsondata.get("total_get_prize_number") != null) {
                                Const.api_total_get_prize_number = Utils.ObjectToCastInt(Jsondata.get("total_get_prize_number"));
                            } else {
                                Const.api_total_get_prize_number = 0;
                            }

                            if (Jsondata.get("not_shipping_prize_number") != null) {
                                Const.api_not_shipping_prize_number = Utils.ObjectToCastInt(Jsondata.get("not_shipping_prize_number"));
                            } else {
                                Const.api_not_shipping_prize_number = 0;
                            }

                            if (Jsondata.get("birthday") != null) {
                                Const.api_birthday = Utils.ObjectToCastString(Jsondata.get("birthday"));
                            } else {
                                Const.api_birthday = "";
                            }

                            if (Jsondata.get("sex") != null) {
                                Const.api_sex = Utils.ObjectToCastInt(Jsondata.get("sex"));
                            } else {
                                Const.api_sex = 0;
                            }

                            // The DP balance shown in the header. onStart displays the previous
                            // value of this field until the response replaces it.
                            if (Jsondata.get("point") != null) {
                                Const.api_point = Utils.ObjectToCastInt(Jsondata.get("point"));
                            } else {
                                Const.api_point = 0;
                            }

                            if (Jsondata.get("login_point") != null) {
                                Const.api_login_point = Utils.ObjectToCastInt(Jsondata.get("login_point"));
                            } else {
                                Const.api_login_point = 0;
                            }

                            Log.d("ログインボーナスDP",String.valueOf(Const.api_login_point));

                            if (Jsondata_shipping_list.get("family_name") != null) {
                                Const.shipping_list_family_name = Utils.ObjectToCastString(Jsondata_shipping_list.get("family_name"));
                            } else {
                                Const.shipping_list_family_name = "";
                            }

                            if (Jsondata_shipping_list.get("first_name") != null) {
                                Const.shipping_list_first_name = Utils.ObjectToCastString(Jsondata_shipping_list.get("first_name").toString());
                            } else {
                                Const.shipping_list_first_name = "";
                            }

                            if (Jsondata_shipping_list.get("zip_code") != null) {
                                Const.shipping_list_zip_code = Utils.ObjectToCastString(Jsondata_shipping_list.get("zip_code").toString());
                            } else {
                                Const.shipping_list_zip_code = "";
                            }

                            if (Jsondata_shipping_list.get("pref_id") != null) {
                                Const.shipping_list_pref_id = Utils.ObjectToCastInt(Jsondata_shipping_list.get("pref_id"));
                            } else {
                                Const.shipping_list_pref_id = 0;
                            }

                            if (Jsondata_shipping_list.get("city") != null) {
                                Const.shipping_list_city = Utils.ObjectToCastString(Jsondata_shipping_list.get("city"));
                            } else {
                                Const.shipping_list_city = "";
                            }

                            if (Jsondata_shipping_list.get("town") != null) {
                                Const.shipping_list_town = Utils.ObjectToCastString(Jsondata_shipping_list.get("town"));
                            } else {
                                Const.shipping_list_town = "";
                            }

                            if (Jsondata_shipping_list.get("address") != null) {
                                Const.shipping_list_address = Utils.ObjectToCastString(Jsondata_shipping_list.get("address"));
                            } else {
                                Const.shipping_list_address = "";
                            }

                            if (Jsondata_shipping_list.get("tel1") != null) {
                                Const.shipping_list_tel1 = Utils.ObjectToCastString(Jsondata_shipping_list.get("tel1"));
                            } else {
                                Const.shipping_list_tel1 = "";
                            }

                            if (Jsondata_shipping_list.get("tel2") != null) {
                                Const.shipping_list_tel2 = Utils.ObjectToCastString(Jsondata_shipping_list.get("tel2"));
                            } else {
                                Const.shipping_list_tel2 = "";
                            }

                            if (Jsondata_shipping_list.get("tel3") != null) {
                                Const.shipping_list_tel3 = Utils.ObjectToCastString(Jsondata_shipping_list.get("tel3"));
                            } else {
                                Const.shipping_list_tel3 = "";
                            }

                            // Updates the header with the fresh point total once the response has
                            // been parsed.
                            my_dp.setText(numberFormat.format(Const.api_point) + " DP");

                            //データの追加
                            total_get_list.add(Const.api_total_get_prize_number);

                            //ログインボーナスDP判断
                            if(Const.api_login_point == 0){

                                Log.d("ログインポイント付与済み","ログインポイント付与済み");

                            }else if(Const.api_login_point >= 1){

                                Log.d("ログインポイント付与する","ログインポイント付与する");

                                // ログインボーナスのポップアップ
                                Utils.MyDialogFragmentGetRogin dialog = new Utils.MyDialogFragmentGetRogin();
                                dialog.show(getSupportFragmentManager(), "dialog");

                            }

                        }
                    },
                    new TransactionAction_Err() {

                        @Override
                        public void perform(String error_code, String error_message) {

                            Log.d("user/get-info:false", "user/get-info:false");
                            Log.d("エラーコード", error_code);
                            Log.d("エラーメッセージ", error_message);

                            // The message is stored first so that any dialog shown in the branches
                            // below can display it.
                            api_error_message = error_message;
                            //tokenが合わないのでアプリ起動最初の画面に遷移
                            if (error_code.equals(String.valueOf(Const.error_code_token))) {

                                // Clears every saved entry in the "PlayerToken" preferences, then
                                // starts MainActivity with CLEAR_TOP and NEW_TASK and finishes
                                // this screen, so the user lands on the app's first screen.
                                SharedPreferences PlaySettings = getSharedPreferences("PlayerToken", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = PlaySettings.edit();
                                editor.clear();
                                editor.apply();

                                Intent intent = new Intent(getApplicationContext(),MainActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                finish();

                            } else if(error_code.equals(String.valueOf(Const.error_code_mnt))){

                                LayoutInflater inflater = getLayoutInflater();
                                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.MATCH_PARENT
                                );
                                // The overlay is made clickable so that touches stop on it and
                                // never reach the controls underneath. addContentView places it
                                // above the existing layout without replacing it.
                                view = inflater.inflate(R.layout.mnt_msg, null);
                                view.setClickable(true);
                                addContentView(view, params);

                            }else{
                                //Dataが取得できない場合
                                GetDataErr(error_message);
                            }

                        }

                    },

                    new TransactionAction() {

                        // The third callback passed to User_Api.apiResponseParser; for this
                        // request it does nothing.
                        @Override
                        public void perform(Object args) {

                        }

                    });

            }
        });
    }

    /**
     * apiニュース取得
     * @param param
     */
    private void GetNews(ArrayMap<String , Object> param){

        // Success replaces the ticker messages with the new list and starts showing the first one.
        // endedMarquee then steps through the rest.
        User_Api.apiGetNews(param, new TransactionAction() {

            @Override
            public void perform(Object args) {

                User_Api.apiResponseParser(args,
                    new TransactionAction() {

                        @Override
                        public void perform(Object api_jsondata) {

                            Log.d("game/get-news:true", "game/get-news:true");

                            if (api_jsondata instanceof ArrayMap && api_jsondata != null) {
                                Jsondata = (ArrayMap<String, Object>) api_jsondata;
                            } else {
                                GetDataErr();
                            }

                            if (api_jsondata instanceof ArrayMap && api_jsondata != null) {
                                jsondata_news = (ArrayMap<String, Object[]>) api_jsondata;
                            } else {
                                GetDataErr();
                            }

                            // When "news" is missing the method returns before news_list is
                            // cleared, so the previously loaded messages stay in rotation.
                            if (jsondata_news.get("news") != null) {
                                Const.jsondata_news_data = jsondata_news.get("news");
                            } else {
                                GetDataErr();
                                return;
                            }

                            //前回表示分を消してから入れ直す
                            news_list.clear();

                            // Null entries are skipped, so news_list holds one message per
                            // non-null entry. An entry without a message still adds an empty
                            // string.
                            for (int i = 0; i < Const.jsondata_news_data.length; i++) {

                                if (Const.jsondata_news_data[i] != null) {

                                    news_map_tmp = (ArrayMap<String, Object>) Const.jsondata_news_data[i];

                                    if (news_map_tmp.get("date") != null) {
                                        date_set = Utils.ObjectToCastString(news_map_tmp.get("date"));
                                    } else {
                                        date_set = "";
                                    }

                                    if (news_map_tmp.get("message") != null) {
                                        message_set = Utils.ObjectToCastString(news_map_tmp.get("message"));
                                    } else {
                                        message_set = "";
                                    }

                                    news_list.add(message_set);
                                }
                            }

                            // The first message is always shown right after loading. The increment
                            // that follows makes the next endedMarquee continue from news_index,
                            // which is not reset here. Example: with news_index at 0 and three
                            // messages, message 0 shows, the index becomes 1, and the next ends
                            // show 1 and 2.
                            showNewsMargueeText(0);

                            //インデックス進行
                            news_index++;

                        }
                    },
                    new TransactionAction_Err() {

                        @Override
                        public void perform(String error_code, String error_message) {

                            Log.d("game/get-news:false", "game/get-news:false");
                            Log.d("エラーコード", error_code);
                            Log.d("エラーメッセージ", error_message);

                            api_error_message = error_message;

                            if (error_code.equals(String.valueOf(Const.error_code_token))) {

                                SharedPreferences PlaySettings = getSharedPreferences("PlayerToken", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = PlaySettings.edit();
                                editor.clear();
                                editor.apply();

                                Intent intent = new Intent(getApplicationContext(),MainActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                finish();

                            } else if(error_code.equals(String.valueOf(Const.error_code_mnt))){

                                LayoutInflater inflater = getLayoutInflater();
                                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.MATCH_PARENT
                                );
                                view = inflater.inflate(R.layout.mnt_msg, null);
                                view.setClickable(true);
                                addContentView(view, params);

                            }else{

                                //Dataが取得できない場合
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
     * タグを取得する
     * @param param
     */
    private void GetTagList(ArrayMap<String , Object> param){

        // Builds the category list once. Server tags come first in array order, followed by the
        // "all" row, and the first row is then selected automatically.
        User_Api.apiGetTagList(param, new TransactionAction() {

            @Override
            public void perform(Object args) {

                User_Api.apiResponseParser(args,
                    new TransactionAction() {

                        @Override
                        public void perform(Object api_jsondata) {

                            Log.d("game/get_tag_list:result:true", "game/get_tag_list:result:true");

                            if (api_jsondata instanceof ArrayMap && api_jsondata != null) {
                                Jsondata = (ArrayMap<String, Object>) api_jsondata;
                            } else {
                                GetDataErr();
                            }

                            if (api_jsondata instanceof ArrayMap && api_jsondata != null) {
                                jsondata_tag = (ArrayMap<String, Object[]>) api_jsondata;
                            } else {
                                GetDataErr();
                            }

                            Log.d("jsondata_tag", String.valueOf(jsondata_tag));

                            // When tag_list is missing, the error dialog is shown and the code
                            // below goes on to read Const.jsondata_tag_data.
                            if (jsondata_tag.get("tag_list") != null) {
                                Const.jsondata_tag_data = jsondata_tag.get("tag_list");
                            } else {
                                GetDataErr();
                            }

                            // Each non-null entry adds one id and one name at the same index.
                            // Missing ids become 0 and missing names become an empty string.
                            // priorities is read but the list keeps the order in which the entries
                            // arrive.
                            for (int i = 0; i < Const.jsondata_tag_data.length; i++) {

                                if (Const.jsondata_tag_data[i] != null) {

                                    tag_map_tmp = (ArrayMap<String, Object>) Const.jsondata_tag_data[i];

                                    if (tag_map_tmp.get("tag_id") != null) {
                                        tag_id_set = Utils.ObjectToCastInt(tag_map_tmp.get("tag_id"));
                                    } else {
                                        tag_id_set = 0;
                                    }

                                    if (tag_map_tmp.get("priorities") != null) {
                                        priorities_set = Utils.ObjectToCastInt(tag_map_tmp.get("priorities"));
                                    } else {
                                        priorities_set = 0;
                                    }

                                    if (tag_map_tmp.get("tag_name") != null) {
                                        tag_name_set = Utils.ObjectToCastString(tag_map_tmp.get("tag_name"));
                                    } else {
                                        tag_name_set = "";
                                    }

                                    tag_id_list.add(tag_id_set);
                                    tag_name_list.add(tag_name_set);

                                }
                            }
                            //すべてを選択するフラグ指定
                            tag_name_list.add(getResources().getString(R.string.all));
                            // The "all" row always goes last with id -1. Example: tags A(3) and
                            // B(7) give names [A, B, all] and ids [3, 7, -1], so row 2 requests
                            // booths without a tag filter.
                            tag_id_list.add(-1);

                            arrayAdapterSet();
                            lv.setAdapter(mAdapter);

                            //先頭のカテゴリを選択
                            Handler handler = new Handler();
                            // Posted rather than called directly so that it runs after setAdapter
                            // has returned. performItemClick then fires the category listener from
                            // onCreate for row 0, which is the first tag, or the "all" row when
                            // the server sent no tags.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // getView with a null convertView and parent builds a fresh
                                    // row view only to pass to the listener. The row id comes from
                                    // the adapter.
                                    lv.performItemClick(lv.getAdapter().getView(0, null, null), 0, lv.getAdapter().getItemId(0));
                                }
                            });

                        }
                    },
                    new TransactionAction_Err() {

                        @Override
                        public void perform(String error_code, String error_message) {

                            Log.d("game/get_tag_list:result:false", "game/get_tag_list:result:false");
                            Log.d("エラーコード", error_code);
                            Log.d("エラーメッセージ", error_message);

                            api_error_message = error_message;

                            if (error_code.equals(String.valueOf(Const.error_code_token))) {

                                SharedPreferences PlaySettings = getSharedPreferences("PlayerToken", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = PlaySettings.edit();
                                editor.clear();
                                editor.apply();

                                Intent intent = new Intent(getApplicationContext(),MainActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                finish();

                            } else if(error_code.equals(String.valueOf(Const.error_code_mnt))){

                                LayoutInflater inflater = getLayoutInflater();
                                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.MATCH_PARENT
                                );
                                view = inflater.inflate(R.layout.mnt_msg, null);
                                view.setClickable(true);
                                addContentView(view, params);

                            }else{

                                //Dataが取得できない場合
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
     * ブースの一覧を取得
     * @param param
     */
    private void GetBoothList(ArrayMap<String , Object> param){

        // Fills the seven parallel booth lists from the response and binds a new GridAdapter to
        // them. Every path out of this request sets category_select_flg back to true.
        User_Api.apiGetBoothList(param, new TransactionAction() {

            @Override
            public void perform(Object args) {

                User_Api.apiResponseParser(args,
                    new TransactionAction() {

                        @Override
                        public void perform(Object api_jsondata) {

                            Log.d("get-booth-list:result:true", "get-booth-list:result:true");

                            if (api_jsondata instanceof ArrayMap && api_jsondata != null) {
                                Jsondata = (ArrayMap<String, Object>) api_jsondata;
                            } else {
                                GetDataErr();
                            }

                            if (api_jsondata instanceof ArrayMap && api_jsondata != null) {
                                jsondata_get_booth = (ArrayMap<String, Object[]>) api_jsondata;
                            } else {
                                GetDataErr();
                            }

                            // When booth_list is missing, the loading dialog is removed and the
                            // category guard is reset before returning, so the user can tap
                            // another category.
                            if (jsondata_get_booth.get("booth_list") != null) {
                                Const.jsondata_get_booth_data = jsondata_get_booth.get("booth_list");
                            } else {
                                GetDataErr();
                                // ローディングダイアログ削除
                                deleteProgressDialog();
                                category_select_flg = true;
                                return;
                            }

                            //同時に複数押さないようにするために必ずここは必要
                            category_select_flg = true;

                            // The guard is reset before parsing, so a new category tap is possible
                            // as soon as the data has arrived. Null entries are skipped, which
                            // means a grid position counts only the non-null booths.
                            for (int i = 0; i < Const.jsondata_get_booth_data.length; i++) {

                                if (Const.jsondata_get_booth_data[i] != null) {

                                    booth_map_tmp = (ArrayMap<String, Object>) Const.jsondata_get_booth_data[i];

                                    // Missing numeric fields fall back to 0 and missing text
                                    // fields to an empty string, so every booth still gets a value
                                    // in each list.
                                    if (booth_map_tmp.get("booth_id") != null) {
                                        booth_id_set = Utils.ObjectToCastInt(booth_map_tmp.get("booth_id"));
                                    } else {
                                        booth_id_set = 0;
                                    }

                                    if (booth_map_tmp.get("tag_ids") != null) {
                                        tag_ids_set = Utils.ObjectToCastString(booth_map_tmp.get("tag_ids"));
                                    } else {
                                        tag_ids_set = "";
                                    }

                                    if (booth_map_tmp.get("free_flag") != null) {
                                        free_flag_set = Utils.ObjectToCastInt(booth_map_tmp.get("free_flag"));
                                    } else {
                                        free_flag_set = 0;
                                    }

                                    if (booth_map_tmp.get("status") != null) {
                                        status_set = Utils.ObjectToCastInt(booth_map_tmp.get("status"));
                                    } else {
                                        status_set = 0;
                                    }

                                    if (booth_map_tmp.get("activate") != null) {
                                        activate_set = Utils.ObjectToCastInt(booth_map_tmp.get("activate"));
                                    } else {
                                        activate_set = 0;
                                    }

                                    if (booth_map_tmp.get("total_play_count") != null) {
                                        total_play_count_set = Utils.ObjectToCastInt(booth_map_tmp.get("total_play_count"));
                                    } else {
                                        total_play_count_set = 0;
                                    }

                                    if (booth_map_tmp.get("total_winning_count") != null) {
                                        total_winning_count_set = Utils.ObjectToCastInt(booth_map_tmp.get("total_winning_count"));
                                    } else {
                                        total_winning_count_set = 0;
                                    }

                                    if (booth_map_tmp.get("product_id") != null) {
                                        product_id_set = Utils.ObjectToCastInt(booth_map_tmp.get("product_id"));
                                    } else {
                                        product_id_set = 0;
                                    }

                                    if (booth_map_tmp.get("play_point") != null) {
                                        play_point_set = Utils.ObjectToCastInt(booth_map_tmp.get("play_point"));
                                    } else {
                                        play_point_set = 0;
                                    }

                                    if (booth_map_tmp.get("product_name") != null) {
                                        product_name_set = Utils.ObjectToCastString(booth_map_tmp.get("product_name"));
                                    } else {
                                        product_name_set = "";
                                    }

                                    if (booth_map_tmp.get("product_catchcopy") != null) {
                                        product_catchcopy_set = Utils.ObjectToCastString(booth_map_tmp.get("product_catchcopy"));
                                    } else {
                                        product_catchcopy_set = "";
                                    }

                                    if (booth_map_tmp.get("product_image_url") != null) {
                                        product_image_url_set = Utils.ObjectToCastString(booth_map_tmp.get("product_image_url"));
                                    } else {
                                        product_image_url_set = "";
                                    }

                                    // Seven appends per booth keep the lists index-aligned.
                                    // booth_id_list drives clicks, and all seven lists feed
                                    // GridAdapter.
                                    activate_list.add(activate_set);
                                    images_list.add(product_image_url_set);
                                    booth_id_list.add(booth_id_set);
                                    play_point_list.add(play_point_set);
                                    product_catchcopy_list.add(product_catchcopy_set);
                                    product_name_list.add(product_name_set);
                                    tag_ids_list.add(tag_ids_set);

                                }
                            }

                            //配列に値が入っていない場合の処理
                            if(play_point_list.size() == 0){

                                // An empty result only marks sizezero_flg and removes the dialog.
                                // The grid keeps its existing adapter and listeners.
                                sizezero_flg = true;

                                // ローディングダイアログ削除
                                deleteProgressDialog();

                            }else{

                                sizezero_flg = false;

                                // ローディングダイアログ削除
                                deleteProgressDialog();

                                // Receives the application context and the list objects
                                // themselves, the same ones the click listener indexes below.
                                BoothAdapter = new GridAdapter(booth_id_list,play_point_list,images_list, activate_list, product_name_list,tag_ids_list, getApplicationContext());

                                gridView_booth.setAdapter(BoothAdapter);

                                // Registered again on every non-empty load. Each tap reads the
                                // lists as they are at the moment of the tap.
                                gridView_booth.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                                    public void onItemClick(AdapterView parent, View view, int position, long id){
                                        Log.d("クリックされた画像のindex", String.valueOf(position));

                                        if (booth_id_list.size() != 0) {

                                            // Positions at or past the list size are folded back.
                                            // Example: with 5 booths, position 7 becomes 7 % 5 =
                                            // 2.
                                            if (position >= booth_id_list.size()) {
                                                position = position % booth_id_list.size();
                                            }

                                            // click_flg blocks repeat taps while a detail request
                                            // is pending. It is set back by onStart,
                                            // setCoverClickFlg, the over-capacity branch and the
                                            // failure and third callbacks of GetBoothDetail.
                                            if (click_flg && !sizezero_flg && booth_id_list.size()>=1) {

                                                // ローディングダイアログ起動
                                                showProgressDialog();

                                                // The tapped booth id is also published in
                                                // Const.position_no for other screens.
                                                Const.position_no = booth_id_list.get(position);

                                                ArrayMap<String, Object> param_get_booth_detail = new ArrayMap<String, Object>();
                                                param_get_booth_detail.put("platform", "android");
                                                param_get_booth_detail.put("app_ver", app_ver);
                                                param_get_booth_detail.put("booth_id", Const.position_no);

                                                // The log shows the parameters before country and
                                                // language are added.
                                                Log.d("param_get_booth_detail", param_get_booth_detail.toString());

                                                param_get_booth_detail.put("country", Utils.getCountry());
                                                param_get_booth_detail.put("language", Utils.getLanguage());

                                                /** APIで 詳細(listの一部)を取得 */
                                                GetBoothDetail(param_get_booth_detail, false);

                                                click_flg = false;

                                            }
                                        }
                                    }
                                });

                                // Selection changes, for example from key navigation, are only
                                // logged.
                                gridView_booth.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
                                    public void onItemSelected(AdapterView parent, View view, int position, long id){
                                        Log.d("選択index", String.valueOf(position));
                                    }
                                    public void onNothingSelected(AdapterView parent){

                                    }
                                });
                            }

                        }
                    },
                    new TransactionAction_Err() {

                        // Removes the dialog and resets the category guard before branching on the
                        // code, so the screen stays usable whichever branch runs.
                        @Override
                        public void perform(String error_code, String error_message) {

                            Log.d("get-booth-list:result:false", "get-booth-list:result:false");
                            Log.d("エラーコード", error_code);
                            Log.d("エラーメッセージ", error_message);

                            // ローディングダイアログ削除
                            deleteProgressDialog();
                            api_error_message = error_message;

                            //同時に複数押さないようにするために必ずここは必要
                            category_select_flg = true;

                            if (error_code.equals(String.valueOf(Const.error_code_token))) {

                                SharedPreferences PlaySettings = getSharedPreferences("PlayerToken", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = PlaySettings.edit();
                                editor.clear();
                                editor.apply();

                                Intent intent = new Intent(getApplicationContext(),MainActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                finish();

                            } else if(error_code.equals(String.valueOf(Const.error_code_mnt))){

                                LayoutInflater inflater = getLayoutInflater();
                                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.MATCH_PARENT
                                );
                                view = inflater.inflate(R.layout.mnt_msg, null);
                                view.setClickable(true);
                                addContentView(view, params);

                            }else{

                                //Dataが取得できない場合
                                GetDataErr(error_message);
                            }

                        }

                    },

                    new TransactionAction() {

                        // Also removes the loading dialog and resets the category guard.
                        @Override
                        public void perform(Object args) {

                            // ローディングダイアログ削除
                            deleteProgressDialog();
                            category_select_flg = true;

                        }
                    });
            }
        });
    }

    /**
     * プレイ履歴を取得する
     * @param param
     */
    private void GetPlayHistory(ArrayMap<String , Object>param) {

        // Sends the token from Utils.token. Each history entry becomes one ImageView in the
        // gallery strip, with its image loaded in the background.
        User_Api.apiGetPlayHistory(param, new TransactionAction() {

            @Override
            public void perform(Object args) {

                User_Api.apiResponseParser(args,
                    new TransactionAction() {

                            @Override
                            public void perform(Object api_jsondata) {

                                Log.d("get-play-history:result:true", "get-play-history:result:true");

                                if (api_jsondata instanceof ArrayMap && api_jsondata != null) {
                                    Jsondata = (ArrayMap<String, Object>) api_jsondata;
                                } else {
                                    GetDataErr();
                                }

                                if (api_jsondata instanceof ArrayMap && api_jsondata != null) {
                                    jsondata_play_history = (ArrayMap<String, Object[]>) api_jsondata;
                                } else {
                                    GetDataErr();
                                }

                                // A missing play_history only shows the data error dialog. The
                                // loop below still reads Const.jsondata_play_history_data.
                                if (jsondata_play_history.get("play_history") != null) {
                                    Const.jsondata_play_history_data = jsondata_play_history.get("play_history");
                                } else {
                                    GetDataErr();
                                }

                                // Only the image URL, booth id and product id of each non-null
                                // entry are kept. The other parsed values are overwritten by the
                                // next entry.
                                for (int i = 0; i < Const.jsondata_play_history_data.length; i++) {

                                    if (Const.jsondata_play_history_data[i] != null) {

                                        history_map_tmp = (ArrayMap<String, Object>) Const.jsondata_play_history_data[i];

                                        if (history_map_tmp.get("play_id") != null) {
                                            play_id_history = Utils.ObjectToCastInt(history_map_tmp.get("play_id"));
                                        } else {
                                            play_id_history = 0;
                                        }

                                        if (history_map_tmp.get("booth_id") != null) {
                                            booth_id_history = Utils.ObjectToCastInt(history_map_tmp.get("booth_id"));
                                        } else {
                                            booth_id_history = 0;
                                        }

                                        if (history_map_tmp.get("free_flag") != null) {
                                            free_flag_history = Utils.ObjectToCastInt(history_map_tmp.get("free_flag"));
                                        } else {
                                            free_flag_history = 0;
                                        }

                                        if (history_map_tmp.get("product_id") != null) {
                                            product_id_history = Utils.ObjectToCastInt(history_map_tmp.get("product_id"));
                                        } else {
                                            product_id_history = 0;
                                        }

                                        if (history_map_tmp.get("winning_flag") != null) {
                                            winning_flag_history = Utils.ObjectToCastBool(history_map_tmp.get("winning_flag"));
                                        } else {
                                            winning_flag_history = false;
                                        }

                                        if (history_map_tmp.get("shipping_id") != null) {
                                            shipping_id_history = Utils.ObjectToCastInt(history_map_tmp.get("shipping_id"));
                                        } else {
                                            shipping_id_history = 0;
                                        }

                                        if (history_map_tmp.get("status") != null) {
                                            status_history = Utils.ObjectToCastInt(history_map_tmp.get("status"));
                                        } else {
                                            status_history = 0;
                                        }

                                        if (history_map_tmp.get("play_point") != null) {
                                            play_point_history = Utils.ObjectToCastInt(history_map_tmp.get("play_point"));
                                        } else {
                                            play_point_history = 0;
                                        }

                                        if (history_map_tmp.get("reserve_time") != null) {
                                            reserve_time_history = Utils.ObjectToCastInt(history_map_tmp.get("reserve_time"));
                                        } else {
                                            reserve_time_history = 0;
                                        }

                                        if (history_map_tmp.get("start_time") != null) {
                                            start_time_history = Utils.ObjectToCastInt(history_map_tmp.get("start_time"));
                                        } else {
                                            start_time_history = 0;
                                        }

                                        if (history_map_tmp.get("product_name") != null) {
                                            product_name_history = Utils.ObjectToCastString(history_map_tmp.get("product_name"));
                                        } else {
                                            product_name_history = "";
                                        }

                                        if (history_map_tmp.get("product_catchcopy") != null) {
                                            product_catchcopy_history = Utils.ObjectToCastString(history_map_tmp.get("product_catchcopy"));
                                        } else {
                                            product_catchcopy_history = "";
                                        }

                                        if (history_map_tmp.get("product_image_url") != null) {
                                            product_image_url_history = Utils.ObjectToCastString(history_map_tmp.get("product_image_url"));
                                        } else {
                                            product_image_url_history = "";
                                        }

                                        // Appends to the history lists. Because
                                        // clearGalleryAndList is posted in onResume, the clear
                                        // normally runs before this callback, but that depends on
                                        // when the response arrives.
                                        history_images_list.add(product_image_url_history);
                                        history_booth_id_list.add(booth_id_history);
                                        history_product_id_list.add(product_id_history);


                                    }
                                }

                                Log.d("history_images_listのサイズ", String.valueOf(history_images_list.size()));

                                // One URL array is shared by every ImageGetTask started in the
                                // loop below. Slot i is filled just before task i starts, and task
                                // i reads only slot i.
                                String[] images = new String[history_images_list.size()];

                                // One LayoutParams object, 70 dp high as converted by
                                // Utils.DPtoPX, is shared by all the history images.
                                ViewGroup.LayoutParams layparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,Utils.DPtoPX(70.0f));

                                for (int i=0; i<history_images_list.size();i++) {
                                    // The loop index is stored as the view's tag. The click
                                    // handler reads it back to find the entry in the three
                                    // parallel history lists.
                                    history_images_index = i;
                                    ImageView imageView =  new ImageView(getApplicationContext());

                                    images[i] = history_images_list.get(i);

                                    ImageGetTask task = new ImageGetTask(imageView,i);
                                    // Uses the thread pool executor so that the downloads run in
                                    // parallel instead of on AsyncTask's default serial executor.
                                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,images);

                                    imageView.setLayoutParams(layparams);
                                    imageView.setPadding(10,0,10,0);
                                    // The image view is added to the strip at once and its bitmap
                                    // is filled in when its task finishes.
                                    LinearLayout_galley.addView(imageView);

                                    //プレイ履歴画像のクリック
                                    imageView.setTag(history_images_index);
                                    imageView.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {

                                            // The tag set to Integer i is read back through
                                            // toString and parseInt. Example: the third image
                                            // gives 2, so it uses history_booth_id_list.get(2) and
                                            // history_product_id_list.get(2).
                                            int position = Integer.parseInt(v.getTag().toString());
                                            Log.d("画像がクリックされた", "画像がクリックされた" + position);

                                            // click_history_flg blocks repeat taps until onStart,
                                            // the error dialog's close button, the over-capacity
                                            // branch or the third callback of GetBoothDetail
                                            // resets it.
                                            if (click_history_flg) {

                                                // ローディングダイアログ起動
                                                showProgressDialog();

                                                //History
                                                Const.history_prodact_id = history_product_id_list.get(position);
                                                click_history_flg = false;

                                                ArrayMap<String, Object> param_get_booth_detail = new ArrayMap<String, Object>();
                                                param_get_booth_detail.put("platform", "android");
                                                param_get_booth_detail.put("app_ver", app_ver);
                                                param_get_booth_detail.put("booth_id", history_booth_id_list.get(position));

                                                Log.d("param_get_booth_detail", param_get_booth_detail.toString());

                                                param_get_booth_detail.put("country", Utils.getCountry());
                                                param_get_booth_detail.put("language", Utils.getLanguage());

                                                /** APIで 詳細(listの一部)を取得 */
                                                GetBoothDetail(param_get_booth_detail,true);

                                            }
                                        }
                                    });


                                }

                            }

                    },
                    new TransactionAction_Err() {

                        @Override
                        public void perform(String error_code, String error_message) {

                            Log.d("get-play-history:result:false", "get-play-history:result:false");
                            Log.d("エラーコード", error_code);
                            Log.d("エラーメッセージ", error_message);

                            api_error_message = error_message;

                            if (error_code.equals(String.valueOf(Const.error_code_token))) {

                                SharedPreferences PlaySettings = getSharedPreferences("PlayerToken", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = PlaySettings.edit();
                                editor.clear();
                                editor.apply();

                                Intent intent = new Intent(getApplicationContext(),MainActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                finish();

                            } else if(error_code.equals(String.valueOf(Const.error_code_mnt))){

                                LayoutInflater inflater = getLayoutInflater();
                                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.MATCH_PARENT
                                );
                                view = inflater.inflate(R.layout.mnt_msg, null);
                                view.setClickable(true);
                                addContentView(view, params);

                            }else{

                                //Dataが取得できない場合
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
     * 選択されたブースの詳細を取得する
     * @param param
     * @param flg プレイ履歴から選択された場合true
     */
    private void GetBoothDetail(ArrayMap<String , Object> param, final boolean flg){

        // flg is true when called from a play-history image. In that case the booth's current
        // product must match Const.history_prodact_id before play can start. A grid tap skips that
        // check.
        User_Api.apiGetBoothDetail(param, new TransactionAction() {

            @Override
            public void perform(Object args) {

                User_Api.apiResponseParser(
                        args,
                        new TransactionAction() {

                            @Override
                            public void perform(Object api_jsondata) {

                                Log.d("get-booth-detail:result:true", "get-booth-detail:result:true");

                                if (api_jsondata instanceof ArrayMap && api_jsondata != null) {
                                    Jsondata = (ArrayMap<String, Object>) api_jsondata;
                                } else {
                                    GetDataErr();
                                }

                                // Every detail field is read with a fallback of 0 or an empty
                                // string, so the comparisons and intent extras below always get a
                                // value.
                                if (Jsondata.get("booth_id") != null) {
                                    booth_id_detail = Utils.ObjectToCastInt(Jsondata.get("booth_id"));
                                } else {
                                    booth_id_detail = 0;
                                }

                                if (Jsondata.get("tag_ids") != null) {
                                    tag_ids_detail = Utils.ObjectToCastString(Jsondata.get("tag_ids"));
                                } else {
                                    tag_ids_detail = "";
                                }

                                if (Jsondata.get("free_flag") != null) {
                                    free_flag_detail = Utils.ObjectToCastInt(Jsondata.get("free_flag"));
                                } else {
                                    free_flag_detail = 0;
                                }

                                if (Jsondata.get("mnt") != null) {
                                    mnt_detail = Utils.ObjectToCastString(Jsondata.get("mnt"));
                                } else {
                                    mnt_detail = "";
                                }

                                if (Jsondata.get("upper") != null) {
                                    upper_detail = Utils.ObjectToCastString(Jsondata.get("upper"));
                                } else {
                                    upper_detail = "";
                                }

                                if (Jsondata.get("status") != null) {
                                    status_detail = Utils.ObjectToCastInt(Jsondata.get("status"));
                                } else {
                                    status_detail = 0;
                                }

                                if (Jsondata.get("activate") != null) {
                                    activate_detail = Utils.ObjectToCastInt(Jsondata.get("activate"));
                                } else {
                                    activate_detail = 0;
                                }

                                if (Jsondata.get("total_play_count") != null) {
                                    total_play_count_detail = Utils.ObjectToCastInt(Jsondata.get("total_play_count"));
                                } else {
                                    total_play_count_detail = 0;
                                }

                                if (Jsondata.get("total_winning_count") != null) {
                                    total_winning_count_detail = Utils.ObjectToCastInt(Jsondata.get("total_winning_count"));
                                } else {
                                    total_winning_count_detail = 0;
                                }

                                if (Jsondata.get("reservation_number") != null) {
                                    reservation_number_detail = Utils.ObjectToCastInt(Jsondata.get("reservation_number"));
                                } else {
                                    reservation_number_detail = 0;
                                }

                                if (Jsondata.get("viewing_number") != null) {
                                    viewing_number_detail = Utils.ObjectToCastInt(Jsondata.get("viewing_number"));
                                } else {
                                    viewing_number_detail = 0;
                                }

                                if (Jsondata.get("viewing_number") != null) {
                                    viewing_number_detail = Utils.ObjectToCastInt(Jsondata.get("viewing_number"));
                                } else {
                                    viewing_number_detail = 0;
                                }

                                if (Jsondata.get("product_id") != null) {
                                    product_id_detail = Utils.ObjectToCastInt(Jsondata.get("product_id"));
                                } else {
                                    product_id_detail = 0;
                                }

                                if (Jsondata.get("play_point") != null) {
                                    play_point_detail = Utils.ObjectToCastInt(Jsondata.get("play_point"));
                                } else {
                                    play_point_detail = 0;
                                }

                                if (Jsondata.get("product_name") != null) {
                                    product_name_detail = Utils.ObjectToCastString(Jsondata.get("product_name"));
                                } else {
                                    product_name_detail = "";
                                }

                                if (Jsondata.get("product_catchcopy") != null) {
                                    product_catchcopy_detail = Utils.ObjectToCastString(Jsondata.get("product_catchcopy"));
                                } else {
                                    product_catchcopy_detail = "";
                                }

                                if (Jsondata.get("product_image_url") != null) {
                                    product_image_url_detail = Utils.ObjectToCastString(Jsondata.get("product_image_url"));
                                } else {
                                    product_image_url_detail = "";
                                }

                                if (Jsondata.get("is_triple") != null) {
                                    is_triple_detail = Utils.ObjectToCastString(Jsondata.get("is_triple"));
                                } else {
                                    is_triple_detail = "";
                                }

                                Log.d("is_triple", "" + is_triple_detail);
                                Log.d("booth_id", "" + booth_id_detail);
                                Log.d("tag_ids", tag_ids_detail);
                                Log.d("free_flag", "" + free_flag_detail);
                                Log.d("mnt", mnt_detail);
                                Log.d("upper", upper_detail);
                                Log.d("status", "" + status_detail);
                                Log.d("activate", "" + activate_detail);
                                Log.d("total_play_count", "" + total_play_count_detail);
                                Log.d("total_winning_count", "" + total_winning_count_detail);
                                Log.d("reservation_number", "" + reservation_number_detail);
                                Log.d("viewing_number", "" + viewing_number_detail);
                                Log.d("product_id", "" + product_id_detail);
                                Log.d("play_point", "" + play_point_detail);
                                Log.d("product_name", product_name_detail);
                                Log.d("product_catchcopy", product_catchcopy_detail);
                                Log.d("product_image_url", product_image_url_detail);

                                //画像URLをPlayActivityに送信
                                Const.booth_id_detail = booth_id_detail;
                                Const.product_image_url_detail = product_image_url_detail;

                                // Network state is read again here so that the connectivity check
                                // uses the current connection rather than the one from onCreate.
                                nInfo = cm.getActiveNetworkInfo();

                                // upper equal to "1" stops the flow. Both click guards are reset,
                                // the dialog is removed and DialogFragmentBoothOver is shown. Any
                                // other value, including the empty fallback, continues toward
                                // PlayActivity.
                                if (upper_detail.equals("1")) {

                                    click_flg = true;
                                    click_history_flg = true;

                                    // ローディングダイアログ削除
                                    deleteProgressDialog();

                                    DialogFragmentBoothOver dialog = new DialogFragmentBoothOver();
                                    dialog.show(getSupportFragmentManager(), "dialog");

                                } else {

                                    // History path. The product is compared first and the network
                                    // second, and both must pass to start play.
                                    if (flg) {

                                        //History同じ商品の場合
                                        if (Const.history_prodact_id == product_id_detail) {

                                            if (nInfo.isConnected()) {

                                                Intent i = new Intent(getApplicationContext(), PlayActivity.class);

                                                Log.d("booth_id_detail", String.valueOf(booth_id_detail));

                                                // Both launch paths pass the same eight extras:
                                                // booth_id, status, activate, product_image_url,
                                                // is_triple, free_flag, member_id and
                                                // product_name_detail.
                                                i.putExtra("booth_id", booth_id_detail);
                                                i.putExtra("status", status_detail);
                                                i.putExtra("activate", activate_detail);
                                                i.putExtra("product_image_url", product_image_url_detail);
                                                i.putExtra("is_triple", is_triple_detail);
                                                i.putExtra("free_flag", free_flag_detail);
                                                i.putExtra("member_id", Const.api_member_id);
                                                i.putExtra("product_name_detail", product_name_detail);

                                                // ローディングダイアログ削除
                                                deleteProgressDialog();

                                                startActivityForResult(i, 123);

                                            } else {

                                                // ローディングダイアログ削除
                                                deleteProgressDialog();

                                                TopActivityErr(getResources().getString(R.string.network_msg));

                                                // Only the grid guard is reset here. The history
                                                // guard is reset when the error dialog's close
                                                // button calls doPositiveClickParam.
                                                setCoverClickFlg();


                                            }

                                        } else {

                                            // ローディングダイアログ削除
                                            deleteProgressDialog();

                                            GetProductErr();

                                        }

                                    } else {


                                        // Grid path. With no product check, only connectivity
                                        // decides whether PlayActivity starts.
                                        if (nInfo.isConnected()) {

                                            Intent i = new Intent(getApplicationContext(), PlayActivity.class);

                                            Log.d("booth_id_detail", String.valueOf(booth_id_detail));

                                            i.putExtra("booth_id", booth_id_detail);
                                            i.putExtra("product_image_url", product_image_url_detail);
                                            i.putExtra("status", status_detail);
                                            i.putExtra("activate", activate_detail);
                                            i.putExtra("is_triple", is_triple_detail);
                                            i.putExtra("free_flag", free_flag_detail);
                                            i.putExtra("member_id", Const.api_member_id);
                                            i.putExtra("product_name_detail", product_name_detail);

                                            // ローディングダイアログ削除
                                            deleteProgressDialog();

                                            startActivityForResult(i, 123);

                                        } else {

                                            // ローディングダイアログ削除
                                            deleteProgressDialog();

                                            TopActivityErr(getResources().getString(R.string.network_msg));

                                            //クリックの回数をリセットする
                                            setCoverClickFlg();
                                        }
                                    }

                                }

                            }
                        },
                        new TransactionAction_Err() {

                            // Removes the loading dialog and resets the grid guard. The history
                            // guard is reset by the close button of the dialog shown in the last
                            // branch.
                            @Override
                            public void perform(String error_code, String error_message) {

                                Log.d("get-booth-detail:result:false", "get-booth-detail:result:false");
                                Log.d("エラーコード", error_code);
                                Log.d("エラーメッセージ", error_message);

                                // ローディングダイアログ削除
                                deleteProgressDialog();
                                click_flg = true;

                                api_error_message = error_message;

                                if (error_code.equals(String.valueOf(Const.error_code_token))) {

                                    SharedPreferences PlaySettings = getSharedPreferences("PlayerToken", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = PlaySettings.edit();
                                    editor.clear();
                                    editor.apply();

                                    Intent intent = new Intent(getApplicationContext(),MainActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                    finish();

                                } else if(error_code.equals(String.valueOf(Const.error_code_mnt))){

                                    LayoutInflater inflater = getLayoutInflater();
                                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                                            ViewGroup.LayoutParams.MATCH_PARENT,
                                            ViewGroup.LayoutParams.MATCH_PARENT
                                    );
                                    view = inflater.inflate(R.layout.mnt_msg, null);
                                    view.setClickable(true);
                                    addContentView(view, params);

                                }else{

                                    //Dataが取得できない場合
                                    GetDataErr(error_message);
                                }

                            }

                        },

                        new TransactionAction() {

                        // Also removes the dialog and resets both click guards.
                        @Override
                        public void perform(Object args) {

                            // ローディングダイアログ削除
                            deleteProgressDialog();
                            click_flg = true;
                            click_history_flg = true;

                        }
                    });


            }
        });

    }


    /**
     * Runs when OK is pressed in the inquiry dialog. It records the screen view and opens the
     * inquiry page in a viewer through ACTION_VIEW. The user's mail and the app version are
     * encoded with Utils.urlEncode in UTF-8 so they can go into the query string as the mail and
     * app_ver parameters.
     */
    public void doPositiveClickQa() {

        ApplicationController.sendGAScreen(this, "問い合わせ");

        String encodeStr = Utils.urlEncode(Const.api_mail, "UTF-8");
        Log.d("エンコード後のメールアドレス", encodeStr);
        String encode_verStr = Utils.urlEncode(Utils.getVersionName(getApplicationContext()), "UTF-8");

        StringBuffer qa_url = new StringBuffer();
        qa_url.append("https://support.example/app/inquiry");
        qa_url.append("?mail=");
        qa_url.append(encodeStr);
        qa_url.append("&app_ver=");
        qa_url.append(encode_verStr);
        String url_str = qa_url.toString();

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url_str));
        startActivity(intent);

    }

    /**
     * Cancel in the inquiry dialog. Nothing extra is needed because an AlertDialog button
     * dismisses the dialog by itself.
     */
    public void doNegativeClickQa() {

    }

    /**
     * Button handler for DialogFragmentBoothOver. It takes no action beyond the dialog's own
     * dismissal.
     */
    public void doPositiveClickClose() {

    }

    /**
     * Close button of MyDialogFragmentDataErr. It takes no action, so this dialog resets no click
     * guard.
     */
    public void doPositiveClick() {

    }

    /**
     * Close button of MyDialogFragmentErr. It sets the history guard back so that history images
     * can be tapped again after any error shown through that dialog.
     */
    public void doPositiveClickParam() {

        click_history_flg = true;

    }

    /**
     * エラーだったらダイアログを表示させる
     */
    private void GetDataErr() {

        // Uses the fixed data_err_msg text, whatever the response contained, and shows it in
        // MyDialogFragmentDataErr.
        api_error_message = getResources().getString(R.string.data_err_msg);

        MyDialogFragmentDataErr dialog = new MyDialogFragmentDataErr();
        // Every dialog in this class is shown with the same "dialog" tag.
        dialog.show(getSupportFragmentManager(), "dialog");

    }

    /**
     * Reads the static api_error_message when the dialog is created. A dialog recreated later
     * shows whatever message is stored at that moment. The button casts getActivity to
     * TopActivity, so this fragment must be hosted by TopActivity.
     */
    public static class MyDialogFragmentDataErr extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(api_error_message);
            builder.setPositiveButton(R.string.close_msg,new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    TopActivity activity = (TopActivity) getActivity();
                    activity.doPositiveClick();
                }
            });

            return builder.create();
        }
    }

    /**
     * APIエラーをダイアログで表示
     * @param error_message
     */
    private void GetDataErr(String error_message) {

        // Assigns the static field through this. Every instance and every dialog sees the same
        // message.
        this.api_error_message = error_message;

            MyDialogFragmentErr dialog = new MyDialogFragmentErr();
            dialog.show(getSupportFragmentManager(), "dialog");

    }

    /**
     * The general error dialog used by GetDataErr(String), GetProductErr and TopActivityErr. Its
     * close button calls doPositiveClickParam, which makes history images tappable again.
     */
    public static class MyDialogFragmentErr extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            //履歴の挑戦をするボタンを押した場合のエラーハンドリング

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(api_error_message);
            builder.setPositiveButton(R.string.close_msg,new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    //closeが押されたときclick_history_flgを初期化する
                    TopActivity activity = (TopActivity) getActivity();
                    activity.doPositiveClickParam();

                }
            });

            return builder.create();
        }
    }

    /**
     * 販売終了エラー
     */
    private void GetProductErr() {

        // Shown when a history booth's current product differs from the one that was played.
        this.api_error_message = getResources().getString(R.string.product_err_msg);

        MyDialogFragmentErr dialog = new MyDialogFragmentErr();
        dialog.show(getSupportFragmentManager(), "dialog");

    }

    /**
     * ネットワークエラー
     * @param error_message
     */
    private void TopActivityErr(String error_message) {

        // Shown when no connection is found before starting play. The message comes from the
        // caller.
        this.api_error_message = error_message;

        MyDialogFragmentErr dialog = new MyDialogFragmentErr();
        dialog.show(getSupportFragmentManager(), "dialog");

    }

    /**
     * トップ画面のお問い合わせ
     */
    private void qaTopDialog() {

        // Opens the inquiry confirmation. The actual navigation happens only in doPositiveClickQa.
        MyDialogFragmentQaTop dialog = new MyDialogFragmentQaTop();
        dialog.show(getSupportFragmentManager(), "dialog");

    }

    /**
     * OK calls doPositiveClickQa and Cancel calls doNegativeClickQa on the hosting TopActivity.
     */
    public static class MyDialogFragmentQaTop extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            // 以下、通常のAlertDialogと同じ
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(getResources().getString(R.string.qa_title));
            builder.setMessage(getResources().getString(R.string.qa_msg));
            builder.setPositiveButton(R.string.ok_msg,new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    TopActivity activity = (TopActivity) getActivity();
                    activity.doPositiveClickQa();
                }
            });

            builder.setNegativeButton(R.string.cancel_msg,new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    TopActivity activity = (TopActivity) getActivity();
                    activity.doNegativeClickQa();
                }
            });

            return builder.create();
        }
    }

    /**
     * Called when a news message finishes scrolling. It advances to the next message, wrapping to
     * the first. The work is posted to handler_news so that it runs on the UI thread, and it runs
     * only while the marquee's mThread is non-null.
     */
    @Override
    public void endedMarquee() {

        handler_news.post(new Runnable() {
            public void run() {

                if (MarqueeViewText.mThread != null) {

                    // Wraps once the index passes the end. Example: with 3 messages, index 3
                    // becomes 0, so the order is 0, 1, 2, 0. An index left over from an earlier
                    // load is also wrapped here.
                    if (news_list.size() <= news_index) {
                        news_index = 0;
                    }

                    showNewsMargueeText(news_index);

                    news_index++;
                }
            }
        });

    }

    /**
     * Does nothing when news_list is empty. Otherwise it shows the message at index, which the
     * caller keeps below news_list.size(). It then applies size, speed and a repeat limit of 1 and
     * starts scrolling. Moving on to the next message is left to endedMarquee.
     */
    private void showNewsMargueeText(int index) {

        if (news_list.size()>=1) {

            Log.d("showNewsMargueeText処理実行", "showNewsMargueeText処理実行");

            MarqueeViewText.setText(news_list.get(index));

            int margueeSize = 15;
            final float scale = getResources().getDisplayMetrics().density;
            // Converts 15 dp to pixels and rounds half up. Example: density 2.0 gives 15 * 2.0 +
            // 0.5 = 30.5, which becomes 30 px, and density 1.5 gives 23 px.
            int text_size_in_px = (int) (margueeSize * scale + 0.5f);
            MarqueeViewText.setTextSize(text_size_in_px);
            MarqueeViewText.setTextMoveSpeed(7);
            MarqueeViewText.setRepeatLimit(1);
            MarqueeViewText.startMarquee();

        }
    }

    /**
     * Resets only the grid booth guard. The history guard has its own reset paths.
     */
    private void setCoverClickFlg() {

        click_flg = true;

    }

    /**
     * Loads one history image into its ImageView. The shared URL array is passed to execute and
     * index picks this task's slot. Cached bitmaps are reused, and new downloads are scaled down
     * to about 100 px before being cached.
     */
    class ImageGetTask extends AsyncTask<String, Void, Bitmap> {
        private ImageView image;
        private int index;

        public ImageGetTask(ImageView _image,int _index) {
            image = _image;
            index = _index;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // This local Bitmap hides the ImageView field of the same name inside doInBackground.
            // onPostExecute uses the field.
            Bitmap image;
            try {


                // キャッシュ内に画像が存在するかをチェック
                image = ImageCache.getImage(params[index]);

                // 存在しない場合のみ、ダウンロードを実行
                if (image == null) {

                    int imageSizeMax = 100;

                    URL imageUrl = new URL(params[index]);

                    // The first stream is read only for the image dimensions. Decoding consumes
                    // the stream, so it is closed and the URL opened again for the real decode.
                    InputStream imageIs = imageUrl.openStream();

                    // ビットマップオプションのインスタンス生成
                    BitmapFactory.Options imageOptions = new BitmapFactory.Options();
                    // 画像本体は読み込まずにサイズ情報だけ取得する
                    imageOptions.inJustDecodeBounds = true;
                    // サイズ取得
                    BitmapFactory.decodeStream(imageIs, null, imageOptions);
                    Log.v("TOP画面のユーザー履歴image", "Original Image Size: " + imageOptions.outWidth + " x " + imageOptions.outHeight);



                    // ストリームを閉じる
                    imageIs.close();

                    // 再度ストリームをオープンする
                    imageIs = imageUrl.openStream();

                    // 画面上で表示するビットマップの大きさでスケールを計算する
                    // 幅・高さのどちらかが2.0F以下の場合はスケール変更しない
                    float imageScaleWidth = (float) imageOptions.outWidth
                            / imageSizeMax;
                    float imageScaleHeight = (float) imageOptions.outHeight
                            / imageSizeMax;
                    if (imageScaleWidth > 2.0F && imageScaleHeight > 2.0F) {
                        // ビットマップオプションのインスタンス再度生成
                        BitmapFactory.Options imageOptions2 = new BitmapFactory.Options();

                        // 小さい方のスケールの小数点以下を切り捨て、
                        // それ以下の最大の2のべき乗をinSampleSizeに設定する
                        float minScale =
                                imageScaleWidth > imageScaleHeight ? imageScaleHeight
                                        : imageScaleWidth;
                        int imageScale = (int) Math.floor(minScale);
                        // Picks the largest power of two not above the floored smaller scale.
                        // Example: a minimum of 6 sets inSampleSize to 2 and then 4, and stops
                        // before 8, so 800x600 decodes at 200x150.
                        for (int i = 2; i <= imageScale; i *= 2) {
                            imageOptions2.inSampleSize = i;
                        }

                        // Requests the single-channel ALPHA_8 config for the scaled-down bitmap to
                        // reduce memory.
                        imageOptions2.inPreferredConfig = Bitmap.Config.ALPHA_8;
                        // イメージ読込時にメモリを確保する
                        imageOptions2.inJustDecodeBounds = false;
                        image = BitmapFactory.decodeStream(imageIs, null, imageOptions2);
                        Log.v("image", "Sample Size: 1/"+ imageOptions2.inSampleSize);
                        imageIs.close();
                        // キャッシュに画像を格納
                        ImageCache.setImage(params[index], image);
                    } else {
                        image = BitmapFactory.decodeStream(imageIs);
                        imageIs.close();
                        // キャッシュに画像を格納
                        ImageCache.setImage(params[index], image);
                    }
                }
            } catch (MalformedURLException e) {
                // A bad URL or a read failure returns null. onPostExecute then sets a null bitmap,
                // which leaves the view without an image.
                image = null;
                Log.d("MalformedURLException", "return null");
            } catch (IOException e) {
                image = null;
                Log.d("IOException", "return null");
            }
            return image;
        }

        // 非同期処理の後、UIスレッドで実行
        @Override
        protected void onPostExecute(Bitmap result) {
            // Runs on the UI thread. Here image is the ImageView field given to the constructor.
            image.setImageBitmap(result);
        }
    }

    /**
     * Callback for the end of the catch-copy marquee. On this screen it only logs on the UI
     * thread.
     */
    @Override
    public void endedMarquee_Catchcopy() {
        handler_news.post(new Runnable() {
            public void run() {

                Log.d("endedMarquee_Catchcopy繰り返し", "endedMarquee_Catchcopy繰り返し");

            }
        });
    }

    private void showProgressDialog() {

        // Not cancelable, so the back key cannot remove it while a request is pending. It is
        // removed only through deleteProgressDialog.
        progressdialog = new CustomProgressDialog(this);
        progressdialog.setCancelable(false);
        progressdialog.show();

    }

    private void deleteProgressDialog() {

        // Precondition: showProgressDialog has run at least once, otherwise the field is null.
        // Dismissing an already dismissed dialog reaches the same instance again.
        progressdialog.dismiss();

    }

    private void clearGalleryAndList(){

        handler_gallery.post(new Runnable() {

            public void run() {

                // Skipped when the strip is missing or the history list is already empty.
                // Otherwise the three history lists and the strip's views are cleared together, so
                // image tags keep matching list indexes.
                if(LinearLayout_galley != null && history_images_list.size() > 0) {
                    history_images_list.clear();
                    history_booth_id_list.clear();
                    history_product_id_list.clear();
                    LinearLayout_galley.removeAllViews();
                }

            }
        });

    }

    /**
     * Full screen is reapplied whenever focus changes, for example after a dialog closes.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Utils.setFullScrean(this);
    }

    /**
     * The base context is wrapped with CalligraphyContextWrapper before it is attached, because
     * the base context cannot be swapped after attachment.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Shown when the booth detail reports upper as "1". Its only button calls
     * doPositiveClickClose, and the click guards are already reset before the dialog is shown.
     */
    public static class DialogFragmentBoothOver extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(getResources().getString(R.string.booth_connect_over_title));

            builder.setMessage(getResources().getString(R.string.booth_connect_over_msg));

            builder.setPositiveButton(R.string.another_stand_msg,new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    TopActivity activity = (TopActivity) getActivity();
                    activity.doPositiveClickClose();
                }
            });

            return builder.create();
        }
    }

}
