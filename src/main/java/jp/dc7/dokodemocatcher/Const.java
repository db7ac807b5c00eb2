/*
 * Process-wide static values shared between screens: API error codes, country and prefecture
 * defaults, booth and play constants, and mutable fields that one screen fills and another reads.
 * The mutable fields are plain statics that are never saved. They last only while the process
 * lives, and a restarted process sees these initial values again.
 */
package jp.dc7.dokodemocatcher;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * アプリ共通の定数と画面間で共有する値
 */
public class Const {

    /* 接続先 1:本番 それ以外:開発 */
    public static int d_r_change = 1;

    /* APIエラーコード */
    public static final int error_code_param = 100;
    public static final int error_code_validation = 101;
    public static final int error_code_token = 102;
    public static final int error_code_db = 200;
    public static final int error_code_system = 300;
    public static final int error_code_billing = 400;
    public static final int error_code_network = 500;
    public static final int error_code_mnt = 900;

    /* 国・言語 */
    public static final String DEFAULT_COUNTRY_CODE = "JP";
    /**
     * Two codes joined by '|', unlike the single code in the US variant. String.split takes a
     * regex, so splitting on "|" needs the bar escaped.
     */
    public static final String DEFAULT_COUNTRY_LANGUAGE = "ja|en";
    public static final String DEFAULT_COUNTRY_LANGUAGE_US = "en";
    /**
     * Starts empty and can be reassigned at run time; until then readers get "".
     */
    public static String COUNTRY_NAME = "";

    /* 都道府県 (スピナーの東京都は0始まりの12番目) */
    public static final int DEFAULT_PREFECTURES = 47;
    public static final int DEFAULT_PREFECTURES_TOKYO = 12;
    public static final int FOREIGN_PREF_CODE = 99;

    /* ブースのソケットポート基準値 */
    public static final int BOOTH = 9000;
    /* プレイ時間(秒)の既定値 */
    public static final String TIME = "30";
    /* サムネイルサイズ */
    public static final int THUMB_M = 300;

    /* 通信状態チェック */
    public static Handler handler_wifi = new Handler(Looper.getMainLooper());
    /**
     * handler_wifi is bound to the main looper, so anything posted to it runs on the UI thread.
     * This default Runnable has an empty body, and the field is not final.
     */
    public static Runnable runnable = new Runnable() {
        @Override
        public void run() {
        }
    };

    /* ユーザー情報 */
    public static int api_member_id;
    /**
     * String fields here start as "" and int fields as 0, so a reader that runs before user data
     * is stored sees empty values rather than null.
     */
    public static String api_nickname = "";
    public static String api_mail = "";
    public static String api_birthday = "";
    public static int api_total_play_count;
    public static int api_total_get_prize_number;
    public static int api_not_shipping_prize_number;
    public static int api_sex;
    public static int api_point;
    public static int api_login_point;

    /* 発送先情報 */
    public static String shipping_list_family_name = "";
    public static String shipping_list_first_name = "";
    public static String shipping_list_zip_code = "";
    public static int shipping_list_pref_id;
    public static String shipping_list_city = "";
    public static String shipping_list_town = "";
    public static String shipping_list_address = "";
    public static String shipping_list_tel1 = "";
    public static String shipping_list_tel2 = "";
    public static String shipping_list_tel3 = "";

    /* 発送先入力から確認画面へ渡す値 */
    public static String Param_family_name = "";
    public static String Param_first_name = "";
    public static String Param_zip_code = "";
    public static int Param_pref_id;
    public static String Param_city = "";
    public static String Param_town = "";
    public static String Param_address = "";
    public static String Param_tel1 = "";
    public static String Param_tel2 = "";
    public static String Param_tel3 = "";
    public static String input_name_param = "";
    public static String input_zipcode_param = "";
    public static String input_address_param = "";
    public static String input_tel_param = "";
    public static String PrizeText = "";

    /* トップ画面 */
    public static int mSelectedItem;
    public static int position_no;
    public static int booth_id_detail;
    public static String product_image_url_detail = "";
    public static int history_prodact_id;
    /**
     * These Object[] fields stay null until assigned, unlike the lists below that start empty, so
     * readers must check for null.
     */
    public static Object[] jsondata_news_data;
    public static Object[] jsondata_tag_data;
    public static Object[] jsondata_get_booth_data;
    public static Object[] jsondata_play_history_data;

    /* プレイ画面 */
    public static String shippingId = "";

    /* 獲得景品履歴 */
    public static Object[] jsondata_acquired_prizes_history;
    public static int history_shipping_id;
    /**
     * Starts as an empty array rather than null, so its length can be read before any data
     * arrives.
     */
    public static String[] images = new String[0];
    /**
     * These lists are single shared objects, so adding to or clearing one through any reference
     * changes what every screen reading it sees.
     */
    public static ArrayList<String> history_images_list = new ArrayList<String>();
    public static ArrayList<String> history_judge_time_list = new ArrayList<String>();
    public static ArrayList<String> history_product_name_list = new ArrayList<String>();
    public static ArrayList<String> history_carrier_name_list = new ArrayList<String>();
    public static ArrayList<String> history_slip_number_list = new ArrayList<String>();
    public static ArrayList<String> history_status_list = new ArrayList<String>();
    public static ArrayList<String> image_dir_list = new ArrayList<String>();
    public static ArrayList<Integer> history_user_input_flag_list = new ArrayList<Integer>();
    public static ArrayList<Integer> history_shipping_id_list = new ArrayList<Integer>();

    /* DPストア */
    public static Object[] purchase_point_list;
}
