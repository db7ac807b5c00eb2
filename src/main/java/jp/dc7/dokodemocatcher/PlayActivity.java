/*
 * Runs the play screen for one remote crane booth, driving it over a WebSocket and showing its
 * MJPEG camera feeds. onCreate reads the booth and product extras, builds either the two-button
 * layout or the five-key triple layout, then, for a playable booth, shows a progress dialog and
 * opens the socket on a port derived from booth_id. onMessage dispatches server text frames by
 * prefix: handshake replies, booth info with camera URLs, numeric status codes for a play's
 * stages, waiting counts, maintenance switches and shipping. Touch handlers send
 * "req.buttonDown:"/"req.buttonUp:" frames, and each camera change reopens a stream through
 * DoRead. Socket and worker threads reach views only by posting to handler_mati or handler, and
 * Playfinish/booth_finish do the teardown.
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
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.ArrayMap;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.CycleInterpolator;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.camera.simplemjpeg.MjpegInputStream;
import com.camera.simplemjpeg.MjpegView;
import com.camera.simplemjpeg.MjpegViewListener;
import com.camera.simplemjpeg.NoticeListener;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.SecureRandom;
import java.text.NumberFormat;
import java.util.Map;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Implements MjpegViewListener so that NoticeListener, set up in onCreate, can call MjepgRestert
 * to reopen the current stream.
 */
public class PlayActivity extends FragmentActivity implements MjpegViewListener {
    //画面横幅
    private int width = 320;
    //画面縦幅
    private int height = 240;

    /**
     * Compile-time true, so every log guarded by if (DEBUG) runs.
     */
    private static final boolean DEBUG = true;
    /** LOGCAT */
    private static final String TAG = "PlayActivity";
    //メンテナンス中メッセージ
    private static final String MNT_MSG = "ただいまメンテナンス中です\n別の台に移動するか、\nしばらくたってからお越しください";
    /**
     * Built once in onResume with a single stream, so a new effect may cut off the one already
     * playing. Playfinish, booth_finish and onDestroy release it and set it to null, so every
     * sound helper checks for null first.
     */
    private SoundPool soundPool;
    /**
     * Set to true when a running stream is stopped by onPause, a maintenance switch or goShipping.
     * onResume and the maintenance-cleared branch reopen URL only while it is true, then clear it.
     */
    private boolean suspending = false;
    /**
     * Both handlers are created while the activity is constructed on the main thread, so they post
     * to the UI looper. handler is used only by the two-button worker threads. handler_mati serves
     * every other UI helper that socket callbacks call.
     */
    final Handler handler = new Handler();
    final Handler handler_mati = new Handler();
    /**
     * Set to null by Playfinish, so code that can run after teardown checks mv before using it.
     */
    private MjpegView mv = null;
    /**
     * Created inside setWebSocet. doRSocet and doErrRSocet close it and replace it with a new
     * instance.
     */
    private WebSocketClient webSocketClient;
    public static final String PREFERENCES_FILE_NAME = "preference";
    /**
     * Incoming prefixes, matched with startsWith in onMessage. Only changeConnCnt and
     * postBoothInfo include the colon, so each branch that reads a payload finds it with
     * indexOf(":") rather than with the prefix length.
     */
    private String changeConnCnt = "req.changeConnCnt:";
    private String postBoothInfo = "req.postBoothInfo:";
    private String changeStatus = "req.changeStatus";
    private String changePoints = "req.changePoints";
    private String changeReserveCnt = "req.changeReserveCnt";
    private String changeMtnSwitch = "req.changeMtnSwitch";
    private String goShipping = "req.goShipping";
    private String killedByServer = "req.killedByServer";
    private String notifyTimeout = "req.notifyTimeout";
    private String playing = "req.playing";
    private String shortPoint = "req.shortPoint";
    private String reserved = "req.reserved";
    private String canceled = "req.canceled";
    private String maintenance = "req.maintenance";
    /**
     * Outgoing prefix, never matched. continuePlayStop appends a small JSON body to it.
     */
    private String continueStop = "req.continueStop:";
    private Spinner shipping_list_pref_id;
    private Button button_adress_auto,button_adress_send,button_modification,button_delivery,button_ato_1
            ,yoyaku_button;
    private EditText  shipping_list_family_name
            ,shipping_list_first_name,
            shipping_list_zip_code,
            shipping_list_city,
            shipping_list_town,
            shipping_list_address,
            shipping_list_tel1,
            shipping_list_tel2,
            shipping_list_tel3;
    /**
     * The six camera URLs are filled from a postBoothInfo message. Audience URLs are used while
     * waiting, playing URLs once status 10 starts a play, and all six are empty until booth info
     * arrives.
     */
    private String audience_front_camera_url = "";
    private String audience_side_camera_url = "";
    private String audience_down_camera_url = "";
    private String playing_front_camera_url = "";
    private String playing_side_camera_url = "";
    private String playing_down_camera_url = "";
    /**
     * Scratch value chosen in cameraListener from the clicked view id and game_playflg, then
     * copied into URL.
     */
    private String camera_location= "";
    private ImageView alphaimageyoko,alphaimagetate,camera_down,camera_side,camera_front,sound_button,prize_image,home_button;
    private TextView mTextmati = null,mTexteturan = null,mOneplaydp = null
            ,mOneplaydpSub = null,mDPpoint = null,input_name,input_zipcode,input_address,input_tel,get_prize_name,
            input_kakutoku,mPlaymesage,game_count,cntText,getText,mntText,maticnt2;
    private Button cameraButton = null,yokobtn,tateButton;
    /**
     * The se_* fields hold sample ids returned by SoundPool.load. The se*Id fields hold stream ids
     * returned by play, which stop and setVolume need later.
     */
    private int clickcnt = 0,booth_id,se_entry,se_arm_move1,se_arm_catch,se_arm_move2,se_prize_get,seEntryId,seArmMove1Id,
            seArmMove2Id,seArmCatchId,sePrizeGetId,member_id;
    /**
     * matiflg is true while the waiting overlay still has to be inflated. mntflg follows the
     * server maintenance switch, and true enables the reserve button. game_playflg is true from
     * status 10 until status 70.
     */
    private boolean matiflg = true,clickflg = true,mntflg = false,sound_stopflg = false,is_triple,game_playflg = false;
    private View view,mntview,Conview,startEndview,Prizegetview,Prizesendview,timeView,sandView,Prizegetmsgview,YoyakuView;
    private CountDownTimer countDownTimer,play_countDownTimer;
    /**
     * time_limit holds seconds as text from status 10 and is parsed by setContinueCount. boothId
     * and playId are the current play's identifiers, reused in continueStop and in the inquiry
     * URL.
     */
    private String app_ver,maticnt,port_range,goalFlg,time_limit,_activate,playId,pref_str,boothId,is_triple_detail;
    /**
     * Last map parsed by the address API helpers. The socket branches declare a local with the
     * same name and leave this field untouched.
     */
    private ArrayMap<String, Object> Jsondata;
    private String _switch;
    private String _shippingId;
    private String Param_family_name,Param_first_name,
            Param_zip_code,Param_city,Param_town,Param_address,
            Param_tel1,Param_tel2,Param_tel3,counttimes,product_name_detail,product_image_url_detail;
    private String player;
    /**
     * URL is the stream address that DoRead, onResume, MjepgRestert and the maintenance branch
     * reopen. host, port and sboothid are read from booth info.
     */
    private String URL,sboothid,host,port,timeout;
    private String status;
    private String point;
    private int activate_detail;
    private int free_flag_detail;
    private int status_detail;
    private int Param_pref_id;

    //BGM再生用変数
    private MediaPlayer gameBgm;
    /**
     * Socket port, computed in setWebSocet as Const.BOOTH plus booth_id.
     */
    private int booth_poot = 0;
    /**
     * isBackhome stays true until the home button starts leaving; most stream starts check it, and
     * playErr sets it back. bgm_onStopflg is cleared on the first onPause and never set again in
     * this class, so PlayGameBgm creates the player afterwards but does not start it.
     * booth_mnt_flg is false when the booth opened in maintenance.
     */
    private boolean initialized = false,isBackhome = true,bgm_onStopflg = true,booth_mnt_flg = true
            ,booth_finish_flg = true,yoyaku_flg = false;
    /**
     * One fade shared by both blinking hint images. setYokobtn and setTatebtn reset its duration
     * and interpolator each time before starting it.
     */
    private AlphaAnimation alpha = new AlphaAnimation(1.0F, 0.0F);
    /**
     * Locale-aware grouping for DP labels. In an English locale, 12345 is shown as 12,345.
     */
    private NumberFormat numberFormat = NumberFormat.getNumberInstance();
    private RelativeLayout relativeLayout2,relativeLayout_button,button_area;
    /**
     * continue_end_flg stops the continue countdown from queuing a second game-over banner.
     * timeout_flg links a notifyTimeout to the status 60/70 that hides its overlay. goship_flg
     * marks a won prize and changes what onClose and the leave dialog do. end_flg adds play ids to
     * the inquiry URL.
     */
    private boolean continue_end_flg = false,timeout_flg = false,yokobtn_flg = false
            ,tatebtn_flg = false,game_yoyakuflg = false,end_flg = false,goship_flg = false;
    /**
     * Static, so the static kill dialog can read it. onError sets it, and doErrRSocet clears it.
     */
    private static boolean androiderr_flg = false;
    /**
     * True while the continue countdown runs. Playfinish, booth_finish and onDestroy then call
     * continuePlayStop, which tells the server before the screen goes.
     */
    private Boolean countDownflg = false;
    private ConnectivityManager cm;
    private NetworkInfo nInfo;
    public  Bitmap bmp = null;
    private ImageView image_qa_top;
    /**
     * Static so the static dialog fragments can read it. Each error helper writes it just before
     * showing its dialog, so the dialog shows whatever was written last.
     */
    private static String api_error_message;
    /**
     * Non-null only while a dialog is showing. Both the show and delete helpers run on the main
     * thread through handler_mati, so the null check and the assignment do not interleave.
     */
    private CustomProgressCameraDialog progressdialog;
    public static final String USER_AGENTKEY = "User-Agent";
    private String userAgent;
    /**
     * Static flag set when the player leaves from the short-point dialog, so the closing socket's
     * onClose shows no disconnect dialog. onCreate resets it.
     */
    private static  boolean pointflg = false;
    private ImageView up_key,left_key,right_key,down_key;
    private ImageButton ok_key;
    /**
     * index is the country spinner position found in setGetPrizegoShipping. It is a field, so it
     * keeps its last value between forms.
     */
    private int relativeLayout_wsum,index;
    //カメラ映像取得用
    private DefaultHttpClient httpclient = new DefaultHttpClient();
    /**
     * Re-fetched inside DoRead for each new client before the timeouts are set.
     */
    private HttpParams httpParams = httpclient.getParams();
    private  String local;
    /**
     * Results of the zip-code lookup, applied to the shipping form by GetFindAddress.
     */
    private String city_set,town_set;
    private int pref_id_set;

    /**
     * Reads the launch extras, picks the layout, wires every control, shows the maintenance
     * overlay for an unavailable booth, and otherwise shows progress and opens the socket. The
     * socket's postBoothInfo reply supplies the camera URLs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // pointflg is static and would otherwise carry over from an earlier play screen.
        pointflg = false;
        // インテントよりデータの取得
        Intent intent = getIntent();
        // When the caller passed no extra, booth_id and member_id fall back to values cached in
        // Const.
        booth_id = intent.getIntExtra("booth_id", Const.booth_id_detail);
        member_id = intent.getIntExtra("member_id", Const.api_member_id);
        product_name_detail  = intent.getStringExtra("product_name_detail");
        free_flag_detail = intent.getIntExtra("free_flag",0);
        is_triple_detail = intent.getStringExtra("is_triple");
        status_detail = intent.getIntExtra("status",0);
        activate_detail  = intent.getIntExtra("activate",0);
        Log.d("無料台かどうか",String.valueOf(free_flag_detail));
        Log.d("status_detail",String.valueOf(status_detail));
        Log.d("activate_detail",String.valueOf(activate_detail));
        Log.d("トリプル？",is_triple_detail);

        // Boolean.valueOf is true only for "true", ignoring case. null or any other text selects
        // the two-button layout.
        is_triple = Boolean.valueOf(is_triple_detail);
        // requestWindowFeature has to run before setContentView, which is why it comes before the
        // layout branch.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //ネットワークの接続状態応答クラス作成
        cm = (ConnectivityManager) this.getSystemService (Context.CONNECTIVITY_SERVICE);
        // Snapshot of the active network. WifiConectedCheak reads it again.
        nInfo = cm.getActiveNetworkInfo();

        // Two-button booth. The side button sends id b1, the front/back button sends b2, and each
        // can be used once per play.
        if (!is_triple) {
            //プレイ画面レイアウト選択
            setContentView(R.layout.activity_play);
            alphaimageyoko = (ImageView) findViewById(R.id.alphaimageyoko);
            alphaimagetate = (ImageView) findViewById(R.id.alphaimagetate);
            alphaimageyoko.setVisibility(View.INVISIBLE);
            alphaimagetate.setVisibility(View.INVISIBLE);
            //横移動動作用ボタン
            yokobtn = (Button) findViewById(R.id.yoko_button);
            //縦移動動作用ボタン
            tateButton = (Button) findViewById(R.id.tate_button);
            //選択不可サイトに設定
            yokobtn.setEnabled(false);
            tateButton.setEnabled(false);
            //下アームカメラ画面
            camera_down = (ImageView) findViewById(R.id.camera_down);
            //横ボタン動作
            yokobtn.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    String sess,res,getSess,Id;
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        // タッチダウン時の処理
                        Log.v("横方向押下","Touch Down");
                        ArmMoveSoundPlay();
                        mPlaymesage.setText("");
                        // タッチ押下時の画像
                        if (player.equals("p2")) {
                            yokobtn.setBackgroundResource(R.drawable.button2);
                        } else {
                            yokobtn.setBackgroundResource(R.drawable.button1rp);
                        }
                        res = "req.";
                        getSess = "buttonDown:";
                        Id = "b1";
                        StringBuffer buf1 = new StringBuffer();
                        buf1.append(res).append(getSess).append(Id);
                        sess = buf1.toString();
                        Log.v("横方向押下buttonDown", sess);
                        // webSocketClient is assumed connected here: the button can only be
                        // enabled after status 10 arrived on it.
                        webSocketClient.send(sess);
                        yokobtn_flg = true;
                    }
                    else if (event.getAction() == MotionEvent.ACTION_UP)
                    {
                        // Pairs the up with a recorded down, so an up after the button was
                        // disabled sends nothing.
                        if (yokobtn_flg) {
                            // タッチ離したときの処理
                            Log.v("横方向ボタン押下フラグ", String.valueOf(yokobtn_flg));
                            Log.v("横方向押下離れた", "Touch Up");
                            yokobtn_flg = false;
                            // Disabling on release limits the side move to one press per play.
                            yokobtn.setEnabled(false);
                            ArmMoveSoundStop();
                            stopAnimation(alphaimageyoko);
                            alphaimageyoko.setVisibility(View.INVISIBLE);
                            // 通常時の画像
                            if (player.equals("p2")) {
                                yokobtn.setBackgroundResource(R.drawable.button1);
                            } else {
                            yokobtn.setBackgroundResource(R.drawable.button1r);
                            }
                            res = "req.";
                            getSess = "buttonUp:";
                            Id = "b1";
                            StringBuffer buf1 = new StringBuffer();
                            buf1.append(res).append(getSess).append(Id);
                            sess = buf1.toString();
                            Log.v("横方向押下離れたbuttonDown", sess);
                            webSocketClient.send(sess);
                            // Runs on a worker thread because it sleeps 1300 ms. The camera switch
                            // and the enabling of tateButton happen after that pause.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Log.d(TAG, "縦カメラ切替前1秒止める");
                                        Thread.sleep(1300);
                                        URL = playing_side_camera_url;
                                        // Shutting down the previous client cuts the stream it is
                                        // reading. Clearing mv.thread drops the view's reference
                                        // to its drawing thread before DoRead sets a new source.
                                        httpclient.getConnectionManager().shutdown();
                                        if (mv != null) {
                                            mv.thread = null;
                                        }
                                        if (mv != null) {
                                            //画面サイズ設定
                                            mv.setResolution(width, height);
                                        }
                                        // Once leaving has started, no new stream is opened.
                                        if (isBackhome) {
                                            new DoRead().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, URL);
                                        }
                                        // tateButton is a view, so enabling it goes back through
                                        // handler to the main thread. setTatebtn posts again to
                                        // handler_mati for the blink.
                                        handler.post(new Runnable() {
                                            public void run() {
                                                setTatebtn();
                                                tateButton.setEnabled(true);
                                            }
                                        });
                                    } catch (InterruptedException e) {
                                    }
                                }
                            }).start();
                        }
                    }
                    // Returning false lets the Button's own touch handling run as well, such as
                    // its pressed state.
                    return false;
                }
            });
            //縦ボタン動作
            tateButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    String sess,res,getSess,Id;
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        // タッチダウン時の処理
                        Log.v("縦方向押下", "Touch Down");
                        tatebtn_flg = true;
                        ArmMoveSoundPlay();
                        tateButton.setBackgroundResource(R.drawable.button4);
                        res = "req.";
                        getSess = "buttonDown:";
                        Id = "b2";
                        StringBuffer buf1 = new StringBuffer();
                        buf1.append(res).append(getSess).append(Id);
                        sess = buf1.toString();
                        Log.v("縦方向押下buttonDown", sess);
                        webSocketClient.send(sess);
                    }
                    else if (event.getAction() == MotionEvent.ACTION_UP)
                    {
                        // Same down/up pairing as yokobtn_flg, so an up without a recorded down
                        // does nothing.
                        if (tatebtn_flg) {
                            Log.v("縦方向押下離れた", "Touch Up");
                            tateButton.setEnabled(false);
                            tatebtn_flg = false;
                            ArmMoveSoundStop();
                            stopAnimation(alphaimagetate);
                            alphaimagetate.setVisibility(View.INVISIBLE);
                            tateButton.setBackgroundResource(R.drawable.button3);
                            res = "req.";
                            getSess = "buttonUp:";
                            Id = "b2";
                            StringBuffer buf1 = new StringBuffer();
                            buf1.append(res).append(getSess).append(Id);
                            sess = buf1.toString();
                            Log.v("縦方向押下離れたbuttonDown", sess);
                            webSocketClient.send(sess);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Log.d(TAG, "縦カメラ切替前1秒止める");
                                        Thread.sleep(1000);
                                        httpclient.getConnectionManager().shutdown();
                                        if (mv != null) {
                                            mv.thread = null;
                                        }
                                        // URL is written from the worker thread and read later by
                                        // DoRead, onResume and MjepgRestert.
                                        URL = playing_front_camera_url;
                                        if (DEBUG) Log.d("URL", URL);
                                        // 画面サイズ設定
                                        if (mv != null) {
                                            mv.setResolution(width, height);
                                        }
                                        if (isBackhome) {
                                            new DoRead().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, URL);
                                        }
                                        handler.post(new Runnable() {
                                            public void run() {
                                                // Posted so the disable runs on the main thread
                                                // after the switch, leaving front/back off for the
                                                // rest of the play.
                                                tateButton.setEnabled(false);
                                            }
                                        });
                                    } catch (InterruptedException e) {
                                    }

                                }
                            }).start();
                        }
                    }
                    return false;
                }
            });
        } else {
            //トリプル台画面選択
            setContentView(R.layout.activity_triple_play);
            //操作ボタン画像設定
            up_key = (ImageView) findViewById(R.id.up_key);
            left_key = (ImageView) findViewById(R.id.left_key);
            right_key = (ImageView) findViewById(R.id.right_key);
            down_key = (ImageView) findViewById(R.id.down_key);
            ok_key = (ImageButton) findViewById(R.id.ok_key);
            //カウントダウン画面
            game_count = (TextView) findViewById(R.id.game_count);
            //トリプル台用カウント用
            play_countDownTimer = null;
            //選択不可サイトに設定
            up_key.setEnabled(false);
            left_key.setEnabled(false);
            right_key.setEnabled(false);
            down_key.setEnabled(false);
            ok_key.setEnabled(false);
            //トリプルボタン動作
            //上ボタン動作
            up_key.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    String sess,res,getSess,Id;
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        Log.v("上方向押下", "Touch Down");
                        // ok_key is enabled only in the four direction-key handlers, so catch
                        // becomes available after the first move.
                        ok_key.setEnabled(true);
                        ArmMoveSoundPlay();
                        res = "req.";
                        getSess = "buttonDown:";
                        Id = "cu";
                        StringBuffer buf1 = new StringBuffer();
                        buf1.append(res).append(getSess).append(Id);
                        sess = buf1.toString();
                        Log.v("上方向押下buttonDown", sess);
                        webSocketClient.send(sess);
                    } else if (event.getAction() == MotionEvent.ACTION_UP)
                    {
                        Log.v("上方向押下離れた", "Touch Up");
                        ArmMoveSoundStop();
                        res = "req.";
                        getSess = "buttonUp:";
                        Id = "cu";
                        StringBuffer buf1 = new StringBuffer();
                        buf1.append(res).append(getSess).append(Id);
                        sess = buf1.toString();
                        Log.v("上方向押下離れたbuttonDown", sess);
                        webSocketClient.send(sess);
                    }
                    // Returning true consumes the whole gesture. There is no down/up pairing flag
                    // here, so every release sends buttonUp.
                    return true;
                }
            });
            //左ボタン動作
            left_key.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    String sess,res,getSess,Id;
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        Log.v("左方向押下", "Touch Down");
                        ok_key.setEnabled(true);
                        ArmMoveSoundPlay();
                        res = "req.";
                        getSess = "buttonDown:";
                        Id = "cl";
                        StringBuffer buf1 = new StringBuffer();
                        buf1.append(res).append(getSess).append(Id);
                        sess = buf1.toString();
                        Log.v("左方向押下buttonDown", sess);
                        webSocketClient.send(sess);
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        Log.v("左方向押下離れた", "Touch Up");
                        ArmMoveSoundStop();
                        res = "req.";
                        getSess = "buttonUp:";
                        Id = "cl";
                        StringBuffer buf1 = new StringBuffer();
                        buf1.append(res).append(getSess).append(Id);
                        sess = buf1.toString();
                        Log.v("左方向押下離れたbuttonDown", sess);
                        webSocketClient.send(sess);
                    }
                    return true;
                }
            });
            //右ボタン動作
            right_key.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    String sess, res, getSess, Id;
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        Log.v("右方向押下", "Touch Down");
                        ok_key.setEnabled(true);
                        ArmMoveSoundPlay();
                        res = "req.";
                        getSess = "buttonDown:";
                        Id = "cr";
                        StringBuffer buf1 = new StringBuffer();
                        buf1.append(res).append(getSess).append(Id);
                        sess = buf1.toString();
                        Log.v("右方向押下buttonDown", sess);
                        webSocketClient.send(sess);
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        Log.v("右方向押下離れた", "Touch Up");
                        ArmMoveSoundStop();
                        res = "req.";
                        getSess = "buttonUp:";
                        Id = "cr";
                        StringBuffer buf1 = new StringBuffer();
                        buf1.append(res).append(getSess).append(Id);
                        sess = buf1.toString();
                        Log.v("右方向押下離れたbuttonDown", sess);
                        webSocketClient.send(sess);
                    }
                    return true;
                }
            });

            //下方向ボタン動作
            down_key.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    String sess,res,getSess,Id;
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        Log.v("下方向押下", "Touch Down");
                        ok_key.setEnabled(true);
                        ArmMoveSoundPlay();
                        res = "req.";
                        getSess = "buttonDown:";
                        Id = "cd";
                        StringBuffer buf1 = new StringBuffer();
                        buf1.append(res).append(getSess).append(Id);
                        sess = buf1.toString();
                        Log.v("下方向押下buttonDown", sess);
                        webSocketClient.send(sess);
                    } else if (event.getAction() == MotionEvent.ACTION_UP)
                    {
                        Log.v("下方向押下離れた", "Touch Up");
                        ArmMoveSoundStop();
                        res = "req.";
                        getSess = "buttonUp:";
                        Id = "cd";
                        StringBuffer buf1 = new StringBuffer();
                        buf1.append(res).append(getSess).append(Id);
                        sess = buf1.toString();
                        Log.v("下方向押下離れたbuttonDown", sess);
                        webSocketClient.send(sess);
                    }
                    return true;
                }
            });

            //キャッチボタン動作
            ok_key.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    String sess,res,getSess,Id;
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        Log.v("キャッチ押下", "Touch Down");
                        // Both sounds are scheduled at the same moment, at 50 ms and 2100 ms, so
                        // the arm-up sound follows arm-down by about 2.05 s.
                        ArmDownSoundPlay();
                        ArmUpSoundPlay();
                        res = "req.";
                        getSess = "buttonDown:";
                        Id = "b1";
                        StringBuffer buf1 = new StringBuffer();
                        buf1.append(res).append(getSess).append(Id);
                        sess = buf1.toString();
                        Log.v("キャッチ押下buttonDown", sess);
                        webSocketClient.send(sess);
                    }
                    else if (event.getAction() == MotionEvent.ACTION_UP)
                    {
                        Log.v("キャッチ押下離れた", "Touch Up");
                        // Locked on release and unlocked only by the next direction press, or
                        // never if catchEnd or setPlayButton locks everything first.
                        ok_key.setEnabled(false);
                        res = "req.";
                        getSess = "buttonUp:";
                        Id = "b1";
                        StringBuffer buf1 = new StringBuffer();
                        buf1.append(res).append(getSess).append(Id);
                        sess = buf1.toString();
                        Log.v("キャッチ押下離れたbuttonDown", sess);
                        webSocketClient.send(sess);
                    }
                    return true;
                }
            });
        }
        //アプリバージョン取得
        app_ver = Utils.getVersionName(getApplicationContext());
        //User-agent取得
        WebView webView = new  WebView(this);
        WebSettings webSettings = webView.getSettings();
        userAgent = webSettings.getUserAgentString() ;
        button_area = (RelativeLayout) findViewById(R.id.button_area);
        //QAボタン設定
        image_qa_top = (ImageView) findViewById(R.id.image_qa_play);
        // The Q&A icon opens a confirm dialog; its OK button builds the inquiry URL in
        // doPositiveClickQa.
        image_qa_top.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                qaTopDialog();
            }
        });
        // レイアウトオブジェクト取得
        relativeLayout2 =(RelativeLayout)findViewById(R.id.relativeLayout2);
        // テキストビューオブジェクト取得
        mTextmati = (TextView)findViewById(R.id.textView_mati_ninzu);
        // テキストビューオブジェクト取得
        mTexteturan = (TextView)findViewById(R.id.textView_eturan_ninzu);
        // DPポイント表示
        mDPpoint = (TextView)findViewById(R.id.dp_point);
        // 1プレイDP表示
        mOneplaydp = (TextView)findViewById(R.id.oneplay_dp);
        mOneplaydpSub = (TextView)findViewById(R.id.oneplay_dp_sub);
        // プレイメッセージ表示
        mPlaymesage = (TextView)findViewById(R.id.game_start);
        //HOMEボタン設定
        home_button = (ImageView) findViewById(R.id.home_buttons);
        camera_side = (ImageView) findViewById(R.id.camera_side);
        camera_front = (ImageView) findViewById(R.id.camera_front);
        // プレイ音設定
        SharedPreferences settings = getSharedPreferences("PlaySettings",MODE_PRIVATE );
        sound_stopflg = settings.getBoolean("MuteFlg", false );
        Log.d("sound_stopflg", String.valueOf(sound_stopflg));
        //ブースメンテナンス状態の場合
        if (status_detail == 1 || status_detail == 2 || activate_detail == 2 || activate_detail == 3) {
            Log.d("メンテナンス画面表示", "メンテナンス画面表示");
            LayoutInflater inflaterMnt = getLayoutInflater();
            View mntview = inflaterMnt.inflate(R.layout.mnt_msg, null);
            TextView setmnt = (TextView)mntview.findViewById(R.id.view_mnt_msg);
            setmnt.setText(MNT_MSG);
            // Clickable, so touches on the overlay do not reach the views underneath.
            mntview.setClickable(true);
            relativeLayout2.addView(mntview);
            booth_mnt_flg =false;
            //HOMEボタン選択可
            home_button.setEnabled(true);
        }
        Log.d("booth_mnt_flg",String.valueOf(booth_mnt_flg));

        //景品画像
        product_image_url_detail = intent.getStringExtra("product_image_url");
        // Shows the cached balance until a changePoints message updates it.
        mDPpoint.setText(numberFormat.format(Const.api_point) + " DP");
        sound_button =(ImageView)findViewById(R.id.sound_buttons);
        mv = (MjpegView) findViewById(R.id.CameraView);
        //リスナー開始
        NoticeListener no = new NoticeListener();
        no.setListener(this);
        prize_image = (ImageView) findViewById(R.id.prize_image);
        // Posted to handler_mati, so the image load runs after onCreate returns.
        setPrizeImage();
        //予約ボタン
        yoyaku_button = (Button) findViewById(R.id.yoyaku_button);
        relativeLayout_button =(RelativeLayout)findViewById(R.id.relativeLayout_botton);
        // Sends "req.entry:0" to reserve. yoyaku_flg lets later changeReserveCnt messages drive
        // setMatiRayout, and a "reserved" reply hides the reserve area.
        yoyaku_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 誤操作時のクリックの無効化
                if(Utils.isClickEvent()) {
                    if (DEBUG) Log.d(TAG, "予約ボタンクリック");
                    String sess,res,getSess,Id;
                    res = "req.";
                    getSess = "entry:";
                    Id = "0";
                    StringBuffer buf1 = new StringBuffer();
                    buf1.append(res).append(getSess).append(Id);
                    sess = buf1.toString();
                    webSocketClient.send(sess);
                    yoyaku_flg = true;
                }
            }
        });

        //TOPボタン表示
        home_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "TOPボタン押下");
                if (isBackhome) {
                    isBackhome = false;
                    //ブース正常時
                    if (booth_mnt_flg) {
                            // During a play, leaving goes through the confirm dialog. Otherwise
                            // Playfinish tears everything down at once.
                            if (game_playflg) {
                                playErr(getResources().getString(R.string.play_err_msg));
                            } else {
                                Playfinish();
                            }

                    } else {
                        // No socket was opened for a maintenance booth, so a plain finish is
                        // enough and onDestroy releases the rest.
                        finish();
                    }
                }
            }
        });
        // Camera switches and the socket are set up only for a playable booth.
        if (booth_mnt_flg) {
            //カメラ切替ボタン
            if (!is_triple) {
                // camera_down gets no listener on triple booths, which switch only between side
                // and front.
                camera_down.setOnClickListener(cameraListener);
            }
            camera_side.setOnClickListener(cameraListener);
            camera_front.setOnClickListener(cameraListener);

            //データ通信前にプログレス
            if (isBackhome) {
                if (booth_mnt_flg) {
                    //プログレスバーを表示
                    showProgressDialog();
                    setWebSocet();
                }
            }
        }
    }
    //カメラボタンリスナ
    private View.OnClickListener cameraListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // After leaving starts, taps are ignored so no stream reopens on a closing screen.
            if (isBackhome) {
                //すでに動いているのが流れないようする
                httpclient.getConnectionManager().shutdown();
                mv.thread = null;
                //カメラボタンをクリックしないようにする
                v.setEnabled(false);
                if (game_playflg) {
                    if (!is_triple) {
                        if (v.getId() == R.id.camera_side) {
                            camera_location = playing_side_camera_url;
                        } else if (v.getId() == R.id.camera_down) {
                            camera_location = playing_down_camera_url;
                        } else if (v.getId() == R.id.camera_front) {
                            camera_location = playing_front_camera_url;
                        }
                    } else {
                        //トリプル時は2台のみカメラ切替
                        if (v.getId() == R.id.camera_side) {
                            camera_location = playing_side_camera_url;
                            clickcnt++;
                        } else if (v.getId() == R.id.camera_front) {
                            camera_location = playing_front_camera_url;
                        }
                    }
                } else {
                    Log.d("オーディエンス", "待機中のカメラ映像を表示");
                    if (!is_triple) {
                        if (v.getId() == R.id.camera_side) {
                            camera_location = audience_side_camera_url;
                        } else if (v.getId() == R.id.camera_down) {
                            camera_location = audience_down_camera_url;
                        } else if (v.getId() == R.id.camera_front) {
                            camera_location = audience_front_camera_url;
                        }
                    } else {
                        //トリプル時は2台のみカメラ切替
                        if (v.getId() == R.id.camera_side) {
                            camera_location = audience_side_camera_url;
                        } else if (v.getId() == R.id.camera_front) {
                            camera_location = audience_front_camera_url;
                        }
                    }
                }
                URL = camera_location;
                if (DEBUG) Log.d("URL", URL);
                if (mv != null) {
                    //動画サイズ設定
                    mv.setResolution(width, height);
                }
                if (isBackhome) {
                    new DoRead().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, URL);
                }
            }
        }
    };
    //戻るボタンが押されたとき
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean backflg;
        switch (keyCode) {
            // バックキーのイベント
            case KeyEvent.KEYCODE_BACK:
                Log.d("戻るボタンが押された", "戻るボタンが押された");
                if (game_playflg) {
                    Log.d("ゲームプレイ中", "ゲームプレイ中");
                    playErr(getResources().getString(R.string.play_err_msg));
                } else {
                    Log.d("ゲーム未プレイ", "ゲーム未プレイ");
                    playBackErr(getResources().getString(R.string.play_back_msg));
                }
                backflg = false;
                break;
            default:
                backflg = super.onKeyDown(keyCode, event);
                break;
        }
        // Any other key goes to the default handling through super.
        return backflg;
    }

    @Override
    public void onStart() {
        super.onStart();
        Utils.setFullScrean(this);
        ApplicationController.sendGAScreen(this, "プレイ");
        Context context =getApplicationContext();
        Utils.getWifiStatus(context);
    }

    @Override
    public void onResume() {
        // Checks system maintenance on each resume, re-enables the stream timer flag, and reopens
        // a stream that onPause stopped. The five sound samples are loaded on the first resume
        // only.
        super.onResume();
        Log.d(TAG, "onResume()");
        Log.d("onResume呼びだし", "onResume呼びだし");
        Log.d(TAG, "メンテナンス状態確認");
        User_Api.runSystemMntApi(this);
        // Static flag shared with the stream class. onPause and TimerRelease clear it.
        MjpegInputStream.timer_flg = true;
        if (mv != null) {
            if (suspending) {
                if (isBackhome) {
                    new DoRead().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, URL);
                }
                suspending = false;
            }
        }
        // initialized stays true after Playfinish releases the pool, so the pool is not rebuilt.
        // The null checks in the sound helpers cover that case.
        if(!initialized){
            //サウンドプール作成
            soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
            //ゲーム開始時ロード
            se_entry = soundPool.load(this, R.raw.entry, 1);
            //アーム移動音ロード
            se_arm_move1 = soundPool.load(this, R.raw.arm_move1, 1);
            //キャッチ音ロード
            se_arm_catch = soundPool.load(this, R.raw.arm_catch, 1);
            //アーム移動２ロード
            se_arm_move2 = soundPool.load(this,R.raw.arm_move2,1);
            //景品ゲット時音ロード
            se_prize_get = soundPool.load(this,R.raw.prize_get,1);

            initialized = true;
        }
        // Undoes the zero volume set by onPause. GetVolume gives full volume, or silence when
        // muted.
        if (gameBgm != null) {
            gameBgm.setVolume(GetVolume(),GetVolume());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause()");
        Log.d("onPause呼びだし", "onPause呼びだし");
        //ウィフィタイマーを止める
        Const.handler_wifi.removeCallbacks(Const.runnable);
        MjpegInputStream.timer_flg = false;
        if (mv != null) {
            if (mv.isStreaming()) {
                mv.stopPlayback();
                suspending = true;
            }
        }
        if (soundPool != null) {
            setAllSoundVolume(0.0f);
        }
        // Cleared here and never set again in this class, so a BGM created later by PlayGameBgm is
        // not started.
        bgm_onStopflg = false;
        if (gameBgm != null) {
            Log.d("gameBgm停止する", "gameBgm停止する");
            // booth_finish_flg is false only after Playfinish or booth_finish, both of which have
            // already released the player.
            if (booth_finish_flg) {
                gameBgm.setVolume(0.0f, 0.0f);
            }
        }
    }
    @Override
    public void onStop() {
        super.onStop();
        if (DEBUG) Log.d(TAG, "onStop()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (DEBUG) Log.d(TAG, "onDestroy()");
        Log.d("onDestroy呼びだし", "onDestroy呼びだし");
        bmp = null;
        play_countDownTimer = null;
        if (countDownflg) {
            Log.d("カウントダウン中に画面終了", "カウントダウン中に画面終了");
            // continuePlayStop only posts its work, so that work runs after this method has
            // already called close(). The posted code sends only if the connection still reports
            // open.
            continuePlayStop();
        }
        if(mv != null){
            mv.freeCameraMemory();
        }
        TimerRelease();
        // Playfinish/booth_finish を通らずに終わった時も切断・解放する
        if (webSocketClient != null) {
            webSocketClient.close();
        }
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
        if (gameBgm != null) {
            gameBgm.release();
            gameBgm = null;
        }
    }

    /**
     * Clears the static timer flag, then cancels and sets to null the Timer and TimerTask that
     * MjpegInputStream keeps as static fields.
     */
    private void TimerRelease() {
        MjpegInputStream.timer_flg = false;
        if (MjpegInputStream.mTimer != null) {
            MjpegInputStream.mTimer.cancel();
            MjpegInputStream.mTimer = null;
        }
        if (MjpegInputStream.timerTask != null) {
            MjpegInputStream.timerTask.cancel();
            MjpegInputStream.timerTask = null;
        }
    }

    /**
     * Opens the MJPEG HTTP stream off the UI thread and passes it to mv on completion. A null
     * result, from a 401 or an I/O failure, is still passed to setSource.
     */
    public class DoRead extends AsyncTask<String, Void, MjpegInputStream> {
        protected MjpegInputStream doInBackground(String... url) {
            Log.d("DoRead実行", "DoRead実行");
            //HTTPの処理流れ
            //変数
            MjpegInputStream res = null;
            // Each read stores its new client in the shared field, so the next camera switch shuts
            // down this read's connection.
            httpclient = new DefaultHttpClient();
            httpParams = httpclient.getParams();
            // 5 s connect and read timeouts. A stalled connect or a silent stream fails with an
            // IOException after 5 s.
            HttpConnectionParams.setConnectionTimeout(httpParams, 5 * 1000);
            HttpConnectionParams.setSoTimeout(httpParams, 5 * 1000);
            if (DEBUG) Log.d(TAG, "1. Sending http request");
            try {
                Log.d("res読込", "res読込");
                HttpResponse responses = httpclient.execute(new HttpGet(URI.create(url[0])));
                Log.d("resの中身", String.valueOf(responses));
                if (DEBUG)
                    Log.d(TAG, "2. Request finished, status = " + responses.getStatusLine().getStatusCode());
                // A 401 is only logged. res stays null, and onPostExecute closes the progress
                // dialog.
                if (responses.getStatusLine().getStatusCode() == 401) {
                    Log.d("401エラー", "401エラー");
                } else {
                    // Callable from this background thread because it only posts to handler_mati.
                    deleteProgressDialog();
                    res = new MjpegInputStream(responses.getEntity().getContent());
                }
            } catch (ClientProtocolException e) {
                //プログレスバー消す
                deleteProgressDialog();
                e.printStackTrace();
                if (DEBUG) Log.d(TAG, "Request failed-ClientProtocolException", e);
                Log.d("Request failed-ClientProtocolException", "Request failed-ClientProtocolException");
            } catch (IOException e) {
                //プログレスバー消す
                deleteProgressDialog();
                e.printStackTrace();
                if (DEBUG) Log.d(TAG, "Request failed-IOException", e);
                Log.d("Request failed-IOException", "Request failed-IOException");
            }
            return res;
        }
        /**
         * Runs on the main thread. It hands the result to mv, sets display mode and hides FPS, and
         * re-enables every camera button that cameraListener disabled.
         */
        protected void onPostExecute(MjpegInputStream result) {
            deleteProgressDialog();
            if (mv != null) {
                Log.d("mv.setSource", "mv.setSource");
                Log.d("MjpegInputStream", String.valueOf(result));
                mv.setSource(result);
                if (result != null) {
                    result.setSkip(1);
                    setTitle(R.string.app_name);
                } else {
                    Log.d("MjpegInputStreamのresultがnull", "MjpegInputStreamのresultがnull");
                }
                mv.setDisplayMode(8);
                mv.showFps(false);
                if (!is_triple) {
                    camera_down.setEnabled(true);
                }
                camera_side.setEnabled(true);
                camera_front.setEnabled(true);
            }
        }
    }

    //リスナー
    public void MjepgRestert() {
        Log.d("PlayActivityに対しリスナー通知", "PlayActivityに対しリスナー通知");
        if(mv != null) {
            mv.stop_thread();
            Log.d("再読み込み処理実行", "再読み込み処理実行");
            new DoRead().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, URL);
        }
    }

    //BGM・SE停止ボタン
    public void onClickSoundStop(View view) {
        if (booth_mnt_flg) {
            if (isBackhome) {
                //音止めてない場合
                if (!sound_stopflg) {
                    sound_stopflg = true;
                    gameBgm.setVolume(0.0f, 0.0f);
                    setAllSoundVolume(0.0f);
                } else {
                    sound_stopflg = false;
                    if (game_playflg) {
                        gameBgm.setVolume(0.5f, 0.5f);
                    } else {
                        gameBgm.setVolume(1.0f, 1.0f);
                    }
                    setAllSoundVolume(1.0f);
                }
                SharedPreferences data = getSharedPreferences("PlaySettings", MODE_PRIVATE);
                SharedPreferences.Editor editor = data.edit();
                editor.putBoolean("MuteFlg", sound_stopflg);
                editor.apply();
            }
        }
    }

    //コンティニューボタン
    public void onClickContinue(View view) {
        if (Utils.isClickEvent()) {
            Log.d("コンティニュー はいを選択", "コンティニュー はいを選択");
            String sess, res, getSess, Id;
            res = "req.";
            getSess = "entry:";
            Id = "1";
            StringBuffer buf1 = new StringBuffer();
            buf1.append(res).append(getSess).append(Id);
            sess = buf1.toString();
            webSocketClient.send(sess);
        }
    }

    //ボタンを押して購入画面に移動
    public void onClickBuy(View view) {
        Log.d("DP購入画面に遷移します", "DP購入画面に遷移します");
        boolean Playflg = true;
        CustomDialogFragmentSelect mpdlg;
        mpdlg = CustomDialogFragmentSelect.newInstance(Playflg);
        mpdlg.show(getSupportFragmentManager(), "dialog");
    }

    //コンティニュー画面選択結果
    private void continuePlayStop() {
        handler_mati.post(new Runnable() {
            public void run() {
                String buf;
                setButtonArea();
                countDownTimer.cancel();
                countDownflg = false;
                //メッセージ作成
                StringBuffer buf0 = new StringBuffer();
                // boothId is appended unquoted. For boothId 12 the frame is
                // req.continueStop:{"boothId":12}.
                buf0.append(continueStop).append("{").append("\"").append("boothId").append("\"").append(":").append(boothId).append("}");
                buf = buf0.toString();
                Log.d("キャンセル通知にて送る文字列", buf);
                // 画面を離れて切断済みなら送らない
                if (webSocketClient.getConnection().isOpen()) {
                    webSocketClient.send(buf);
                }
                if (mv != null) {
                    httpclient.getConnectionManager().shutdown();
                    mv.thread = null;
                    URL = audience_front_camera_url;
                    Log.d(TAG, "オーディンスカメラに切替");
                    // 画面サイズ設定
                    if (mv != null) {
                        mv.setResolution(width, height);
                    }
                    if (isBackhome) {
                        new DoRead().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, URL);
                    }
                }
            }
        });
    }

    //継続しないボタン
    public void onClickEnd(View view) {
        if(Utils.isClickEvent()) {
            Log.d("コンティニュー いいえを選択", "コンティニュー いいえを選択");
            continuePlayStop();
            continue_end_flg = true;
            relativeLayout2.removeView(Conview);
            setEndmessage();
            setVisibleGameEndView();
        }
    }

    /**
     * Used at status 70 for a miss on a paid booth. After 2 s it drops the continue overlay, shows
     * the reserve area again and restarts the BGM.
     */
    private void onClickEnd() {
        handler_mati.postDelayed(new Runnable() {
            public void run() {
                continue_end_flg = true;
                relativeLayout2.removeView(Conview);
                relativeLayout_button.setVisibility(View.VISIBLE);
                if (gameBgm != null) {
                    gameBgm.start();
                }
            }
        }, 2000L);
    }

    /**
     * Free-booth version, with a 2.5 s delay and no continue overlay to remove.
     */
    private void onClickEndFree() {
        handler_mati.postDelayed(new Runnable() {
            public void run() {
                relativeLayout_button.setVisibility(View.VISIBLE);
                if (gameBgm != null) {
                    gameBgm.start();
                }
            }
        }, 2500L);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * The settings item is consumed without action; other items go to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean flg;
        switch (item.getItemId())
        {
            case R.id.action_settings:
                flg=true;
                break;
            default:
                flg = super.onOptionsItemSelected(item);
                break;
        }
        return flg;
    }

    /**
     * Posts the change, so it can be called from the socket thread.
     */
    private void setInvisible(final View view) {
        handler_mati.post(new Runnable() {
            public void run() {
                view.setVisibility(View.INVISIBLE);
            }
        });
    }

    //閲覧人数表示メソッド
    private void setMessage(final String message) {
        handler_mati.post(new Runnable() {
            public void run() {
                mTexteturan.setText(message + " " + getResources().getString(R.string.play_msg_detail_sub_2));
            }
        });
    }

    //DPポイント
    private void setPointMessage(final String message) {
        handler_mati.post(new Runnable() {
            public void run() {
                int imessage = Integer.parseInt(message);
                mDPpoint.setText(numberFormat.format(imessage) + " DP");
                Const.api_point = imessage;
            }
        });
    }

    //ワンプレイ消費
    private void setPlaydp(final String message) {
        handler_mati.post(new Runnable() {
            public void run() {
                mOneplaydp.setText(message + " DP");
                mOneplaydpSub.setText(message + " DP");
            }
        });
    }

    //プレイメッセージ
    private void setPlaymessage() {
        handler_mati.post(new Runnable() {
            public void run() {
                Log.d("GAME START","GAME START呼び出し");
                LayoutInflater inflaterStar = getLayoutInflater();
                // startEndview is shared with the end banners. setYokobtn later hides whichever
                // banner it points to at that moment.
                startEndview = inflaterStar.inflate(R.layout.sub_gamestart_end, null);
                TextView start_end_text = (TextView)startEndview.findViewById(R.id.start_end_text);
                start_end_text.setText(getResources().getString(R.string.game_start_msg));
                relativeLayout2.addView(startEndview);
                YoYo.with(Techniques.FadeInUp).duration(2000L).playOn(startEndview);
                YoYo.with(Techniques.Flash).duration(1000L).playOn(start_end_text);
                YoYo.with(Techniques.FadeOutUp).duration(2000L).playOn(startEndview);

            }

        });
    }

    //ゲーム終わり
    private void setEndmessage() {
        handler_mati.postDelayed(new Runnable() {
            public void run() {
                LayoutInflater inflaterStar = getLayoutInflater();
                startEndview = inflaterStar.inflate(R.layout.sub_gamestart_end, null);
                TextView start_end_text = (TextView)startEndview.findViewById(R.id.start_end_text);
                start_end_text.setText(getResources().getString(R.string.game_over_msg));
                relativeLayout2.addView(startEndview);
                relativeLayout2.removeView(Conview);
                YoYo.with(Techniques.FadeInDown).duration(2000L).playOn(startEndview);
                YoYo.with(Techniques.Flash).duration(1000L).playOn(start_end_text);
                YoYo.with(Techniques.FadeOutDown).duration(2000L).playOn(startEndview);
            }
        },1000L);

    }

    //ゲーム終わり
    private void setEndmessageFree() {
        handler_mati.post(new Runnable() {
            public void run() {
                LayoutInflater inflaterStar = getLayoutInflater();
                startEndview = inflaterStar.inflate(R.layout.sub_gamestart_end, null);
                TextView start_end_text = (TextView)startEndview.findViewById(R.id.start_end_text);
                start_end_text.setText(getResources().getString(R.string.game_over_msg));
                relativeLayout2.addView(startEndview);
                YoYo.with(Techniques.FadeInDown).duration(2000L).playOn(startEndview);
                YoYo.with(Techniques.Flash).duration(1000L).playOn(start_end_text);
                YoYo.with(Techniques.FadeOutDown).duration(2000L).playOn(startEndview);
            }
        });

    }

    /**
     * Removes the current banner after 2 s. ViewGroup.removeView does nothing for a view that is
     * not its child.
     */
    private void setVisibleGameEndView() {
        handler_mati.postDelayed(new Runnable() {
            public void run() {
                relativeLayout2.removeView(startEndview);
            }
        },2000L);
    }

    //タイムアウト画面非表示
    private void setTimeOutEndView() {
        handler_mati.post(new Runnable() {
            public void run() {
                timeView.setVisibility(View.INVISIBLE);
            }
        });
    }

    //待ち人数表示メソッド
    private void setMessageMati(final String massage) {
        handler_mati.post(new Runnable() {
            public void run() {
                mTextmati.setText(massage + " " + getResources().getString(R.string.play_msg_detail_sub_2));
            }
        });
    }

    //コンティニュー選択時表示レイアウト
    private void setContinueRayout() {
        handler_mati.post(new Runnable() {
            public void run() {
                LayoutInflater inflaterCon = getLayoutInflater();
                Conview = inflaterCon.inflate(R.layout.sub_continue, null);
                relativeLayout2.addView(Conview);
                cntText = (TextView) Conview.findViewById(R.id.continue_count);
                // countDownflg tells the teardown paths that a continue offer is still open.
                countDownflg = true;
                countDownTimer = new CountDownTimer(10000, 990) {
                    String times;
                    //インターバルで呼び出
                    public void onTick(long millisUntilFinished) {
                        times = String.valueOf(millisUntilFinished / 990);
                        cntText.setText(times);
                    }
                    // カウント終了
                    public void onFinish() {
                        Log.d("カウント終了処理呼び出し!!", "カウント終了処理呼び出し!!");
                        continuePlayStop();
                        cntText.setText("0");
                        // True when onClickEnd already queued the banner, or status 10 already
                        // started a new play.
                        if (!continue_end_flg) {
                            setEndmessage();
                            setVisibleGameEndView();
                            }
                    }
                }.start();

            }
        });
    }

    /**
     * Play timer for triple booths. It counts time_limit seconds with the same 990 ms rounding, so
     * "30" gives 30000 ms, and it falls back to Const.TIME when status 10 gave no limit.
     */
    private void setContinueCount() {
        handler_mati.post(new Runnable() {
            public void run() {
                if (time_limit == null) {time_limit = Const.TIME;}
                   // Integer.valueOf throws NumberFormatException if time_limit is not numeric
                   // text.
                   play_countDownTimer = new CountDownTimer(Integer.valueOf(time_limit) * 1000, 990) {
                    //インターバルで呼び出
                    public void onTick(long millisUntilFinished) {
                        Log.d("プレイカウントダウン処理","プレイカウントダウン処理");
                        counttimes = String.valueOf(millisUntilFinished / 990);
                        if (game_count != null) {
                            game_count.setText(counttimes);
                        }
                   }

                    // カウント終了
                    public void onFinish() {
                        Log.d("カウント終了処理呼び出し!!", "カウント終了処理呼び出し!!");
                         if (game_count != null) {
                             game_count.setText("0");
                         }

                    }

                }.start();

            }
        });
    }

    /**
     * Inflates the prize banner, enlarges its text to 60, and starts four YoYo effects back to
     * back.
     */
    private void setGetPrizeMsg() {
        handler_mati.post(new Runnable() {
            public void run() {
                LayoutInflater getPrizeMSg = getLayoutInflater();
                Prizegetmsgview = getPrizeMSg.inflate(R.layout.get_msg, null);
                relativeLayout2.addView(Prizegetmsgview);
                getText = (TextView) Prizegetmsgview.findViewById(R.id.view_get_msg);
                getText.setText(getResources().getString(R.string.prize_get_msg));
                YoYo.with(Techniques.BounceIn).duration(1000L).playOn(getText);
                getText.setTextSize(60.0F);
                YoYo.with(Techniques.Wobble).duration(500L).playOn(getText);
                YoYo.with(Techniques.Tada).duration(500L).playOn(getText);
                YoYo.with(Techniques.Flash).duration(2000L).playOn(getText);
            }
        });
    }

    /**
     * Hides the banner and stops the BGM 4 s after the prize, while the shipping form follows 5 s
     * after goShipping.
     */
    private void setGetPrizeMsgDelete() {
        Log.d(TAG, "setGetPrizeMsgDelete");
        handler_mati.postDelayed(new Runnable() {
            public void run() {
                Prizegetmsgview.setVisibility(View.GONE);
                if (gameBgm != null) {
                    gameBgm.stop();
                }
            }
        }, 4000L);
    }

    /**
     * Five seconds after goShipping, it overlays the shipping form prefilled from the Const
     * address cache. Japan gets an editable prefecture spinner and a zip lookup; other countries
     * get a fixed country spinner. Send shows a confirmation overlay, and its delivery button
     * registers the address through the API.
     */
    private void setGetPrizegoShipping() {
        handler_mati.postDelayed(new Runnable() {
            public void run() {
                LayoutInflater prizeget = getLayoutInflater();
                Prizegetview = prizeget.inflate(R.layout.prizeget_new, null);
                relativeLayout2.addView(Prizegetview);
                // findViewById on the activity finds ids inside the overlay just added, because it
                // is now part of the content view.
                shipping_list_pref_id = (Spinner) findViewById(R.id.shipping_list_pref_id_get);
                if (Utils.getCountry().equals(Const.DEFAULT_COUNTRY_CODE)) {
                // ラベルとデータが関連づいたAdapterの生成
                ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(PlayActivity.this.getApplicationContext(),R.array.kencode,R.layout.spinner_item);
                // ドロップダウンリストが表示される際のレイアウトのセット
                adapter.setDropDownViewResource(R.layout.spinner_drop_down_item);
                // AdapterをSpinnerにセット
                shipping_list_pref_id.setAdapter(adapter);
                //init spinner
                if (Const.shipping_list_pref_id > Const.DEFAULT_PREFECTURES) {
                    shipping_list_pref_id.setSelection(Const.DEFAULT_PREFECTURES_TOKYO);
                } else {
                    shipping_list_pref_id.setSelection(Integer.valueOf(Const.shipping_list_pref_id) - 1);
                }
                }
                //日本以外の場合国をセット
                else {
                    // ラベルとデータが関連づいたAdapterの生成
                    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(PlayActivity.this.getApplicationContext(),R.array.contryname,R.layout.spinner_item);
                    adapter.setDropDownViewResource(R.layout.spinner_drop_down_item);
                    String[] array = getResources().getStringArray(R.array.contrycode);
                    // The loop keeps the last matching index. With no match, index keeps its
                    // previous value, which is 0 on first use.
                    for (int i = 0; i < array.length; i++) {
                        if (Utils.getCountry().equals(array[i])) {
                            index = i;
                        }
                    }
                    shipping_list_pref_id.setAdapter(adapter);
                    shipping_list_pref_id.setSelection(index);
                    // Locked, since the country comes from the device setting and not from the
                    // form.
                    shipping_list_pref_id.setEnabled(false);
                }
                shipping_list_family_name = (EditText) findViewById(R.id.shipping_list_family_name_get);
                shipping_list_first_name = (EditText) findViewById(R.id.shipping_list_first_name_get);
                shipping_list_zip_code = (EditText) findViewById(R.id.shipping_list_zip_code_get);
                shipping_list_city = (EditText) findViewById(R.id.shipping_list_city_get);
                shipping_list_town = (EditText) findViewById(R.id.shipping_list_town_get);
                shipping_list_address = (EditText) findViewById(R.id.shipping_list_address_get);
                shipping_list_tel1 = (EditText) findViewById(R.id.shipping_list_tel1_get);
                shipping_list_tel2 = (EditText) findViewById(R.id.shipping_list_tel2_get);
                shipping_list_tel3 = (EditText) findViewById(R.id.shipping_list_tel3_get);
                button_adress_send = (Button)findViewById(R.id.button_adress_send);
                get_prize_name = (TextView)findViewById(R.id.kakutoku_keihin_mei);
                get_prize_name.setText(product_name_detail);
                shipping_list_family_name.setText(Const.shipping_list_family_name);
                shipping_list_first_name.setText(Const.shipping_list_first_name);
                shipping_list_zip_code.setText(Const.shipping_list_zip_code);
                shipping_list_city.setText(Const.shipping_list_city);
                shipping_list_town.setText(Const.shipping_list_town);
                shipping_list_address.setText(Const.shipping_list_address);
                shipping_list_tel1.setText(Const.shipping_list_tel1);
                shipping_list_tel2.setText(Const.shipping_list_tel2);
                shipping_list_tel3.setText(Const.shipping_list_tel3);
                shipping_list_pref_id.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view,
                                               int position, long id) {
                        Spinner spinner = (Spinner) parent;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                button_ato_1 = (Button) findViewById(R.id.button_ato_1);
                button_ato_1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Lets the player leave without sending an address. booth_finish closes
                        // the socket and finishes.
                        booth_finish();
                    }
                });
                //郵便番号取得ボタン
                button_adress_auto = (Button) findViewById(R.id.button_adress_auto);
                //日本の場合のみ表示
                if (Utils.getCountry().equals(Const.DEFAULT_COUNTRY_CODE)) {
                    button_adress_auto.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ArrayMap<String,Object> param_find_address = new ArrayMap<String,Object>();
                            param_find_address.put("platform", "android");
                            param_find_address.put("app_ver", app_ver);

                            // The cast relies on EditText's default Editable, which is a
                            // SpannableStringBuilder.
                            SpannableStringBuilder zip_code = (SpannableStringBuilder) shipping_list_zip_code.getText();
                            //郵便番号からの住所を取得
                            Param_zip_code = zip_code.toString();
                            param_find_address.put("zip_code", Param_zip_code);
                            Log.d("景品獲得時に渡すzip_code",Param_zip_code);
                           GetFindAddress(param_find_address);
                        }
                    });
                }else {
                 button_adress_auto.setVisibility(View.INVISIBLE);
                 }
                button_adress_send.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LayoutInflater prizeget = getLayoutInflater();
                        Prizesendview = prizeget.inflate(R.layout.prizesend_new, null);
                        //空クリアブルして押せないようにする
                        Prizesendview.setClickable(true);
                        relativeLayout2.addView(Prizesendview);
                        SpannableStringBuilder family_name = (SpannableStringBuilder) shipping_list_family_name.getText();
                        SpannableStringBuilder first_name = (SpannableStringBuilder) shipping_list_first_name.getText();
                        SpannableStringBuilder zip_code = (SpannableStringBuilder) shipping_list_zip_code.getText();
                        // The 0-based spinner position is stored here. The Japanese request adds 1
                        // when it is built.
                        int pref_id = shipping_list_pref_id.getSelectedItemPosition();
                        pref_str = shipping_list_pref_id.getSelectedItem().toString();
                        SpannableStringBuilder city = (SpannableStringBuilder) shipping_list_city.getText();
                        SpannableStringBuilder town = (SpannableStringBuilder) shipping_list_town.getText();
                        SpannableStringBuilder address = (SpannableStringBuilder) shipping_list_address.getText();
                        SpannableStringBuilder tel1 = (SpannableStringBuilder) shipping_list_tel1.getText();
                        SpannableStringBuilder tel2 = (SpannableStringBuilder) shipping_list_tel2.getText();
                        SpannableStringBuilder tel3 = (SpannableStringBuilder) shipping_list_tel3.getText();
                        Param_family_name = family_name.toString();
                        Param_first_name = first_name.toString();
                        Param_zip_code = zip_code.toString();
                        Param_pref_id = pref_id;
                        Param_city = city.toString();
                        Param_town = town.toString();
                        Param_address = address.toString();
                        Param_tel1 = tel1.toString();
                        Param_tel2 = tel2.toString();
                        Param_tel3 = tel3.toString();
                        String input_name_param = Param_family_name + " " + Param_first_name;
                        String input_zipcode_param = Param_zip_code.toString();
                        // Joins prefecture label, city, town and address with no separators, as on
                        // a Japanese address line.
                        String input_address_param = pref_str +Param_city + Param_town + Param_address;
                        // Shown as tel1-tel2-tel3, for example 03-1234-5678.
                        String input_tel_param = Param_tel1 + "-"+Param_tel2 +"-"+Param_tel3;
                        input_name = (TextView) findViewById(R.id.input_name);
                        input_zipcode = (TextView) findViewById(R.id.input_zipcode);
                        input_address = (TextView) findViewById(R.id.input_address);
                        input_tel = (TextView) findViewById(R.id.input_tel);
                        input_kakutoku = (TextView)findViewById(R.id.kakutoku_keihinmei_send);
                        input_name.setText(input_name_param);
                        input_zipcode.setText(input_zipcode_param);
                        input_address.setText(input_address_param);
                        input_tel.setText(input_tel_param);
                        input_kakutoku.setText(product_name_detail);
                        button_modification = (Button) findViewById(R.id.button_modification);
                        button_modification.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                relativeLayout2.removeView(Prizesendview);
                            }
                        });
                        //注意メッセージの表示切替
                        if (Utils.getCountry().equals(Const.DEFAULT_COUNTRY_CODE)) {
                            TextView delivery_alert_msg = (TextView) findViewById(R.id.delivery_alert_msg);
                            delivery_alert_msg.setVisibility(View.GONE);
                        }else {
                            TextView delivery_alert_msg = (TextView) findViewById(R.id.delivery_alert_msg);
                            delivery_alert_msg.setVisibility(View.VISIBLE);
                        }
                        button_delivery = (Button) findViewById(R.id.button_delivery);
                        button_delivery.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The request carries the login token and the shippingId stored
                                // from goShipping. Foreign addresses send FOREIGN_PREF_CODE plus
                                // the country code in county_id instead of a prefecture id.
                                ArrayMap<String,Object> param_regist_delivery_address = new ArrayMap<String,Object>();
                                param_regist_delivery_address.put("platform", "android");
                                param_regist_delivery_address.put("app_ver", app_ver);
                                param_regist_delivery_address.put("token", Utils.token);
                                param_regist_delivery_address.put("shipping_id", Const.shippingId);
                                param_regist_delivery_address.put("family_name",Param_family_name);
                                param_regist_delivery_address.put("first_name",Param_first_name);
                                param_regist_delivery_address.put("zip_code",Param_zip_code);
                                //日本時のみid設定
                                if (Utils.getCountry().equals(Const.DEFAULT_COUNTRY_CODE)) {
                                // Converts back to 1-based, so spinner position 12 is sent as
                                // pref_id 13.
                                param_regist_delivery_address.put("pref_id",Param_pref_id + 1);
                                }else {
                                    param_regist_delivery_address.put("pref_id",Const.FOREIGN_PREF_CODE);
                                    param_regist_delivery_address.put("county_id",Utils.getCountry());}
                                param_regist_delivery_address.put("city",Param_city);
                                param_regist_delivery_address.put("town",Param_town);
                                param_regist_delivery_address.put("address",Param_address);
                                param_regist_delivery_address.put("tel1",Param_tel1);
                                param_regist_delivery_address.put("tel2",Param_tel2);
                                param_regist_delivery_address.put("tel3",Param_tel3);
                                GetRegistDeliveryAddress(param_regist_delivery_address);
                            }
                        });

                    }
                });
            }
        }, 5000L);
    }

    //メンテナンス表示
    private void setMtnMasageRayout(final String _activate,final  String _switch) {
        handler_mati.post(new Runnable() {
            public void run() {
                if (mntview == null) {
                    LayoutInflater inflaterMnt = getLayoutInflater();
                    mntview = inflaterMnt.inflate(R.layout.mnt_msg, null);
                    relativeLayout2.addView(mntview);
                }else {
                    mntview.setVisibility(View.VISIBLE);
                }
                if (_activate.equals("2")) {
                    mntText = (TextView) mntview.findViewById(R.id.view_mnt_msg);
                    mntText.setText("すぐに復帰する予定です。少々お待ちください。\n予約中の方はこのままでお待ちください。");
                } else {
                    mntText = (TextView) mntview.findViewById(R.id.view_mnt_msg);
                    mntText.setText("ただいまメンテナンス中です。\nしばらくお待ちください。\nプレイ途中でトラブルがあった方はご連絡ください。");
                }
            }
        });
    }

    //メンテナンス削除
    private void setMtnMasageDeleteRayout() {
        handler_mati.post(new Runnable() {
            public void run() {
                Log.d("setMtnMasageDeleteRayout呼び出し", "setMtnMasageDeleteRayout呼び出し");
                mntview.setVisibility(View.INVISIBLE);
            }
        });
    }

    //メンテナンス時予約ボタン
    private void setMtnYoyakubutton() {
        handler_mati.post(new Runnable() {
            public void run() {
                Log.d("setMtnYoyakubutton呼び出し", "setMtnYoyakubutton呼び出し");
                if (!mntflg) {
                    yoyaku_button.setEnabled(false);
                } else {
                    yoyaku_button.setEnabled(true);
                }
            }
        });
    }

    //待ち人数レイアウト表示
    private void setMatiRayout(final int i_maticnt) {
        handler_mati.post(new Runnable() {
            public void run() {
                Log.d("i_maticnt", String.valueOf(i_maticnt));
                if (i_maticnt >= 1 && game_yoyakuflg) {
                    Log.d("待ち人数が1人以上の場合待ちフラグ", String.valueOf(matiflg));
                    // matiflg keeps a second overlay from being inflated while one is already
                    // shown.
                    if (matiflg) {
                        LayoutInflater aki = getLayoutInflater();
                        YoyakuView = aki.inflate(R.layout.sub_yoyaku, null);
                        maticnt2 = (TextView) YoyakuView.findViewById(R.id.mati_cnt);
                        maticnt2.setText(String.valueOf(i_maticnt));
                        relativeLayout2.addView(YoyakuView);
                        matiflg = false;
                    }
                    maticnt2.setText(String.valueOf(i_maticnt));
                } else if (i_maticnt == 0) {
                    if (YoyakuView != null) {
                        relativeLayout2.removeView(YoyakuView);
                        matiflg = true;
                    yoyaku_flg = false;
                    }
                }

            }

        });
    }

    //プレイ終了
    private void Playfinish() {
        if (play_countDownTimer != null) {
            play_countDownTimer.cancel();
            play_countDownTimer = null;
        }
        if (countDownflg) {
            Log.d("カウントダウン中にプレイから離れる", "カウントダウン中にプレイから離れる");
            continuePlayStop();
        }
        if (webSocketClient != null) {
            webSocketClient.close();
        }
        if(mv != null){
            mv.freeCameraMemory();
        }
        if(httpclient != null){
            httpclient.getConnectionManager().shutdown();
        }

        if(mv != null){
            if(mv.thread != null){
                mv.thread = null;
            }
            // With mv null, later posted callbacks and DoRead.onPostExecute skip the view.
            mv = null;
        }
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
        if (gameBgm != null) {
            gameBgm.reset();
            gameBgm.release();
            gameBgm = null;
        }
        // Cleared before finish() so that onPause, which runs during finishing, no longer touches
        // the released BGM.
        booth_finish_flg = false;
        finish();
        Log.d("接続終了処理を呼び出す", "接続終了処理を呼び出す");
    }

    //プレイ終了
    private void booth_finish() {
        if (play_countDownTimer != null) {
            play_countDownTimer.cancel();
            play_countDownTimer = null;
        }
        if (countDownflg) {
            Log.d("カウントダウン中にプレイから離れる", "カウントダウン中にプレイから離れる");
            continuePlayStop();
        }
        if (webSocketClient != null) {
            webSocketClient.close();
        }
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
        if (gameBgm != null) {
            gameBgm.reset();
            gameBgm.release();
            gameBgm = null;
        }
        booth_finish_flg = false;
        Log.d("ブースから切断", "ブースから切断");
        finish();
    }

    //ゲーム終了
    private void Gamefinish() {
        webSocketClient.close();
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        //フルスクリーンに設定
        Utils.setFullScrean(this);
    }

    //ゲームサウンド再生処理
    private void PlayGameBgm() {
        Log.d(TAG, "PlayGameBgm");
        if (gameBgm != null) {
            gameBgm.stop();
            gameBgm.reset();
            gameBgm.release();
        }
        int num = new Random().nextInt(5) + 1;
        switch (num) {
            case 1:
                gameBgm = MediaPlayer.create(this, R.raw.music1);
                break;
            case 2:
                gameBgm = MediaPlayer.create(this, R.raw.music2);
                break;
            case 3:
                gameBgm = MediaPlayer.create(this, R.raw.music3);
                break;
            case 4:
                gameBgm = MediaPlayer.create(this, R.raw.music4);
                break;
            case 5:
                gameBgm = MediaPlayer.create(this, R.raw.music5);
                break;
        }
        gameBgm.setLooping(true);
        gameBgm.seekTo(0);
        gameBgm.setVolume(GetVolume(),GetVolume());
        if (bgm_onStopflg) {
            gameBgm.start();
        }
    }

    //ゲーム開始のサウンド再生処理
    private void PlayGameStart() {
        if(soundPool != null){
            seEntryId = soundPool.play(se_entry, GetVolume(), GetVolume(), 1, 0, 1.0f);
        }
    }

    //ミュート状態に応じた音量を返す
    private float GetVolume() {
        float ret_status;
        if (!sound_stopflg) {
            Log.d("GetVolume", String.valueOf(sound_stopflg));
            ret_status = 1.0f;
        }else {
            Log.d("GetVolume", String.valueOf(sound_stopflg));
            ret_status = 0.0f;
        }
        return ret_status;
    }
    //アーム移動音再生
    private void ArmMoveSoundPlay() {
        if(soundPool != null){
            seArmMove1Id = soundPool.play(se_arm_move1, GetVolume(), GetVolume(), 1, -1, 1.0f);
        }
    }
    //アーム移動音停止
    private void ArmMoveSoundStop() {
        if(soundPool != null){
            soundPool.stop(seArmMove1Id);
        }
    }

    //アームをおろす音
    private void ArmDownSoundPlay() {
        handler_mati.postDelayed(new Runnable() {
            public void run() {
                if (soundPool != null) {
                    seArmCatchId = soundPool.play(se_arm_catch, GetVolume(), GetVolume(), 1, 0, 1.0f);
                }
            }
        }, 50);
    }

    //アームを上げる音
    private void ArmUpSoundPlay() {
        handler_mati.postDelayed(new Runnable() {
            public void run() {
                if(soundPool != null){
                    seArmMove2Id = soundPool.play(se_arm_move2, GetVolume(), GetVolume(), 1, 0, 1.0f);
                }
            }
        }, 2100);
    }

    //景品ゲット音
    private void PrizeGetSoundPlay() {

        handler_mati.post(new Runnable() {
            public void run() {
                gameBgm.stop();
                if(soundPool != null){
                    sePrizeGetId = soundPool.play(se_prize_get, GetVolume(), GetVolume(), 1, 0, 1.0f);
                }

            }
        });
    }

    /**
     * Enables home after booth info arrives.
     */
    private void setOnClickButton() {
        handler_mati.post(new Runnable() {
            public void run() {
                home_button.setEnabled(true);
            }
        });
    }

    //横ボタンアニメーション
    private void setYokobtn() {
        handler_mati.postDelayed(new Runnable() {
            public void run() {
                startEndview.setVisibility(View.INVISIBLE);
                yokobtn.setEnabled(true);
                alphaimageyoko.setVisibility(View.VISIBLE);
                alpha.setDuration(100000);
                alpha.setInterpolator(new CycleInterpolator(100));
                alphaimageyoko.startAnimation(alpha);
            }
        },2000L);
    }
    //縦ボタンアニメーション
    private void setTatebtn() {
        handler_mati.post(new Runnable() {
            public void run() {
                alphaimagetate.setVisibility(View.VISIBLE);
                tateButton.setEnabled(true);
                alpha.setDuration(100000);
                alpha.setInterpolator(new CycleInterpolator(100));
                alphaimagetate.startAnimation(alpha);
            }
        });
    }

    /**
     * Unlocks only the four direction keys; ok_key waits for a direction press.
     */
    private void setTriplebtn() {
        handler_mati.post(new Runnable() {
            public void run() {
                up_key.setEnabled(true);
                down_key.setEnabled(true);
                left_key.setEnabled(true);
                right_key.setEnabled(true);
            }
        });
    }

    //アニメーション停止
    private void  stopAnimation(final ImageView image) {
        handler_mati.post(new Runnable() {
            public void run() {
                image.clearAnimation();
            }
        });
    }
    //サンドストーム表示
    private void setSandStorm() {
        handler_mati.post(new Runnable() {
            public void run() {
                LayoutInflater aki = getLayoutInflater();
                sandView = aki.inflate(R.layout.sub_sandstorm, null);
                relativeLayout2.addView(sandView);
            }
        });
    }

    /**
     * The parameter shadows the player field, and this sets the side button's released image.
     */
    private void setButtonImage(final String player) {
        handler_mati.post(new Runnable() {
            public void run() {
                //操作ボタン表示
                if (player.equals("p2")) {
                    yokobtn.setBackgroundResource(R.drawable.button1);
                } else {
                    yokobtn.setBackgroundResource(R.drawable.button1r);
                }
            }
        });
    }

    /**
     * Locks every control of the current layout right away, used at status 60, at status 70 and on
     * timeout.
     */
    private void setPlayButton() {
        handler_mati.post(new Runnable() {
            public void run() {
                if (!is_triple) {
                    yokobtn.setEnabled(false);
                    //前後ボタン動作
                    tateButton.setEnabled(false);
                } else {
                    up_key.setEnabled(false);
                    left_key.setEnabled(false);
                    right_key.setEnabled(false);
                    down_key.setEnabled(false);
                    ok_key.setEnabled(false);
                }
            }
        });
    }

    /**
     * Same lock after 2.5 s, timed with onClickEndFree.
     */
    private void setPlayButtonFree() {
        handler_mati.postDelayed(new Runnable() {
            public void run() {
                if (!is_triple) {
                    yokobtn.setEnabled(false);
                    //前後ボタン動作
                    tateButton.setEnabled(false);
                } else {
                    up_key.setEnabled(false);
                    left_key.setEnabled(false);
                    right_key.setEnabled(false);
                    down_key.setEnabled(false);
                    ok_key.setEnabled(false);
                }
            }
        },2500L);
    }

    /**
     * Calls the zip-code lookup API. On success it fills the prefecture spinner, city and town. On
     * error, a token error clears the stored token and restarts MainActivity on a cleared stack, a
     * maintenance code overlays a blocking notice, and anything else shows the message.
     */
    private void  GetFindAddress(ArrayMap<String, Object> param) {
        //--住所検索 API呼び出し begin ------------
        User_Api.apiFindAddress(param, new TransactionAction() {
            @Override
            public void perform(Object args) {
                //serverからのパース化
                User_Api.apiResponseParser(args, new TransactionAction() {
                    @Override
                    public void perform(Object api_jsondata) {
                        if (DEBUG) Log.d("system/find-address:result:true", "system/find-address:result:true");
                        // instanceof is already false for null, so the extra null test never
                        // changes the outcome.
                        if (api_jsondata instanceof ArrayMap && api_jsondata != null) {
                            Jsondata = (ArrayMap<String, Object>) api_jsondata;
                        } else {
                            GetDataErr();
                            return;
                        }
                        //自動住所取得
                        if (Jsondata.get("pref_id") != null) {
                            // pref_id is 1-based. 13 selects position 12, and a missing id becomes
                            // 0, which gives position -1.
                            pref_id_set = Utils.ObjectToCastInt(Jsondata.get("pref_id"));
                        } else {pref_id_set = 0;}
                        if (Jsondata.get("city") != null) {
                        city_set = Utils.ObjectToCastString(Jsondata.get("city"));
                        } else {city_set = "";}
                        if (Jsondata.get("town") != null) {
                        town_set = Utils.ObjectToCastString(Jsondata.get("town"));
                        } else {town_set = "";}
                        Log.d("pref_id",String.valueOf(pref_id_set));
                        Log.d("city",city_set);
                        Log.d("town",town_set);
                        shipping_list_pref_id.setSelection(pref_id_set - 1);
                        shipping_list_city.setText(city_set);
                        shipping_list_town.setText(town_set);
                    }

                }, new TransactionAction_Err() {
                    @Override
                    public void perform(String error_code, String error_message) {
                        if (DEBUG) Log.d("system/find-address:result:false", "system/find-address:result:false");
                        if (DEBUG) Log.d("エラーコード", error_code);
                        if (DEBUG) Log.d("エラーメッセージ", error_message);
                        api_error_message = error_message;
                        if (error_code.equals(String.valueOf(Const.error_code_token))) {
                            SharedPreferences PlaySettings = getSharedPreferences("PlayerToken", MODE_PRIVATE);
                            SharedPreferences.Editor editor = PlaySettings.edit();
                            // Clearing the PlayerToken preferences drops the stored login before
                            // returning to MainActivity.
                            editor.clear();
                            editor.apply();
                            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                            // NEW_TASK with CLEAR_TOP brings MainActivity forward and closes the
                            // activities above it.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                        } else if(error_code.equals(String.valueOf(Const.error_code_mnt))) {
                            LayoutInflater inflater = getLayoutInflater();
                            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                            view = inflater.inflate(R.layout.mnt_msg, null);
                            //空クリアブルして押せないようにする
                            view.setClickable(true);
                            // addContentView stacks the notice over the whole window, above
                            // relativeLayout2.
                            addContentView(view, params);
                        }else {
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

    /**
     * Registers the shipping address. Success shows the prize dialog; an unparseable response
     * shows the data error and then the prize dialog as well. Errors follow the same three cases
     * as GetFindAddress.
     */
    private void GetRegistDeliveryAddress(ArrayMap<String,Object> param) {
        //--発送先住所登録API begin ------------
        User_Api.apiRegistDeliveryAddress(param, new TransactionAction() {
            @Override
            public void perform(Object args) {
                //serverからのパース化
                User_Api.apiResponseParser(args, new TransactionAction() {
                    @Override
                    public void perform(Object api_jsondata) {
                        if (DEBUG) Log.d("user/regist-delivery-address:result:true", "user/regist-delivery-address:result:true");
                        if (api_jsondata instanceof ArrayMap && api_jsondata != null) {
                            Jsondata = (ArrayMap<String, Object>) api_jsondata;
                        } else {
                            GetDataErr();
                        }
                        //ダイヤログを表示する
                        MyDialogFragmentGetPrize dialog = new MyDialogFragmentGetPrize();
                        dialog.show(getSupportFragmentManager(), "dialog");
                    }

                }, new TransactionAction_Err() {
                    @Override
                    public void perform(String error_code, String error_message) {
                        if (DEBUG) Log.d("user/regist-delivery-address:result:false", "user/regist-delivery-address:result:false");
                        if (DEBUG) Log.d("エラーコード", error_code);
                        if (DEBUG) Log.d("エラーメッセージ", error_message);
                        api_error_message = error_message;
                        if (error_code.equals(String.valueOf(Const.error_code_token))) {
                            SharedPreferences PlaySettings = getSharedPreferences("PlayerToken", MODE_PRIVATE);
                            SharedPreferences.Editor editor = PlaySettings.edit();
                            editor.clear();
                            editor.apply();
                            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                        } else if(error_code.equals(String.valueOf(Const.error_code_mnt))) {
                            LayoutInflater inflater = getLayoutInflater();
                            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                            view = inflater.inflate(R.layout.mnt_msg, null);
                            //空クリアブルして押せないようにする
                            view.setClickable(true);
                            addContentView(view, params);
                        }else {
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

    /**
     * Disconnect notice that cannot be cancelled; its OK button finishes the activity.
     */
    public static class DisconectDialogFragment extends DialogFragment {
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            //カメラ切断時表示
            builder.setTitle(getResources().getString(R.string.disconnect_camera_title));
            builder.setMessage(getResources().getString(R.string.disconnect_camera_msg));
            builder.setPositiveButton(R.string.ok_msg, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    PlayActivity activity = (PlayActivity) getActivity();
                    activity.finish();
                }
            });
            setCancelable(false);
            return builder.create();
        }
    }

    /**
     * Network notice showing api_error_message; closing it calls doPositiveClickWifi, which leaves
     * through Playfinish.
     */
    public static class MyDialogFragmentWifi extends DialogFragment {
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            //wifiが繋がってない場合表示
            builder.setMessage(api_error_message);
            builder.setPositiveButton(R.string.close_msg, new DialogInterface.OnClickListener() {
                //Ok時に呼ばれるメソッド
                public void onClick(DialogInterface dialog, int which) {
                    PlayActivity activity = (PlayActivity) getActivity();
                    activity.doPositiveClickWifi();
                }
            });
            return builder.create();
        }
    }


    /**
     * Shown when a shortPoint frame reports too few DP. The to-top button sets pointflg before
     * Playfinish so the socket's onClose skips the disconnect dialog; close does nothing further.
     */
    public static class MyDialogFragmentShortPoint extends DialogFragment {
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            //DPが足りない場合表示
            builder.setTitle(getResources().getString(
                    R.string.short_point_title));
            builder.setMessage(getResources().getString(R.string.short_point_msg));

            builder.setNegativeButton(R.string.to_top_msg,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                        PlayActivity activity = (PlayActivity) getActivity();
                        pointflg = true;
                        activity.Playfinish();
                    }
                });
            builder.setPositiveButton(R.string.close_msg, new DialogInterface.OnClickListener() {
                //Ok時に呼ばれるメソッド
                public void onClick(DialogInterface dialog, int which) {
                    PlayActivity activity = (PlayActivity) getActivity();
                        activity.doClick();
                }
            });
            return builder.create();
        }
    }

    //プレイ中表示
    public static class MyDialogFragmentPlayingErr extends DialogFragment {
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getResources().getString(
                    R.string.playing_msg));

            builder.setPositiveButton(R.string.close_msg, new DialogInterface.OnClickListener() {
                //Ok時に呼ばれるメソッド
                public void onClick(DialogInterface dialog, int which) {
                    PlayActivity activity = (PlayActivity) getActivity();
                    activity.doPlaying();
                }
            });
            return builder.create();
        }
    }

    /**
     * Every fragment here shares the tag "dialog"; the helpers add a new one without looking for
     * an existing one.
     */
    private void shortPointErr() {
        MyDialogFragmentShortPoint dialog = new MyDialogFragmentShortPoint();
        dialog.show(getSupportFragmentManager(), "dialog");
    }

    private void playingErr() {
        MyDialogFragmentPlayingErr dialog = new MyDialogFragmentPlayingErr();
        dialog.show(getSupportFragmentManager(), "dialog");
    }

    //キャンセル表示
    public static class MyDialogFragmentCanceled extends DialogFragment {
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getResources().getString(
                    R.string.canceled_msg));

            builder.setPositiveButton(R.string.close_msg, new DialogInterface.OnClickListener() {
                //Ok時に呼ばれるメソッド
                public void onClick(DialogInterface dialog, int which) {
                    PlayActivity activity = (PlayActivity) getActivity();
                    activity.doCanceled();
                }
            });
            return builder.create();
        }
    }

    private void yoyakuCanceled() {
        MyDialogFragmentCanceled dialog = new MyDialogFragmentCanceled();
        dialog.show(getSupportFragmentManager(), "dialog");
    }

    //kill表示
    public static class MyDialogFragmentKillServer extends DialogFragment {
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle( R.string.disconnection_title);
            if (androiderr_flg) {
                builder.setMessage(getResources().getString(R.string.web_socket_err));
            }

            builder.setPositiveButton(R.string.another_stand_msg, new DialogInterface.OnClickListener() {
                //Ok時に呼ばれるメソッド
                public void onClick(DialogInterface dialog, int which) {
                    PlayActivity activity = (PlayActivity) getActivity();
                    activity.booth_finish();
                }
            });
            builder.setNegativeButton(R.string.reconnect_msg, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    PlayActivity activity = (PlayActivity) getActivity();
                    if (androiderr_flg) {
                        activity.doErrRSocet();
                    } else {
                        activity.doRSocet();
                    }
                }
            });
            return builder.create();
        }
    }

    private void playKillServer() {
        MyDialogFragmentKillServer dialog = new MyDialogFragmentKillServer();
        dialog.show(getSupportFragmentManager(), "dialog");
    }

    //メンテ表示
    public static class MyDialogFragmentMaintenance extends DialogFragment {
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getResources().getString(
                    R.string.mnt_msg));
            builder.setPositiveButton(R.string.ok_msg, new DialogInterface.OnClickListener() {
                //Ok時に呼ばれるメソッド
                public void onClick(DialogInterface dialog, int which) {
                    PlayActivity activity = (PlayActivity) getActivity();
                        activity.doMnt();
                }
            });
            return builder.create();
        }
    }

    private void playMaintenance() {
        MyDialogFragmentMaintenance dialog = new MyDialogFragmentMaintenance();
        dialog.show(getSupportFragmentManager(), "dialog");
    }


    //ソケット再読み込み
    public void doRSocet() {
        setInvisible(sandView);
        if (webSocketClient != null) {
            webSocketClient.close();
        }
        //プログレスバーを表示
        showProgressDialog();
        //ソケット通信開始
        setWebSocet();
        relativeLayout_button.setVisibility(View.VISIBLE);
    }

    /**
     * Same reconnect as doRSocet, but it first clears androiderr_flg so the next kill dialog uses
     * the plain path.
     */
    public void doErrRSocet() {
         setInvisible(sandView);
         androiderr_flg =false;
         if (webSocketClient != null) {
             webSocketClient.close();
         }
         //プログレスバーを表示
         showProgressDialog();
         //ソケット通信開始
         setWebSocet();
         relativeLayout_button.setVisibility(View.VISIBLE);
    }

    public void doPositiveClick() {
        ;
    }

    //予約ボタンを消す
    public void deleteView() {
        handler_mati.post(new Runnable() {
            @Override
            public void run() {
        relativeLayout_button.setVisibility(View.GONE);
            }
        });
    }

    //待ちレイアウトを消す
    public void deleteMatiView() {
        handler_mati.post(new Runnable() {
            @Override
            public void run() {
                if (YoyakuView != null) {
                    relativeLayout2.removeView(YoyakuView);
                }
                if (Conview != null) {
                    relativeLayout2.removeView(Conview);
                }
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
            }
        });
    }

    //タイムアウト表示
    public void setTimeOutView() {
        handler_mati.post(new Runnable() {
            @Override
            public void run() {
                LayoutInflater aki = getLayoutInflater();
                timeView = aki.inflate(R.layout.sub_timeout, null);
                relativeLayout2.addView(timeView);
            }
        });
    }

    public void doClick() {
        ;
    }

    public void doPlaying() {
        ;
    }

    public void doMnt() {
        ;
    }

    /**
     * After a cancel it hides the waiting overlay, clears yoyaku_flg and shows the reserve area
     * again.
     */
    public void doCanceled() {
        if (YoyakuView != null) {
            YoyakuView.setVisibility(View.INVISIBLE);
        }
        yoyaku_flg = false;
        relativeLayout_button.setVisibility(View.VISIBLE);
    }

    /**
     * Prize dialog's close button; it leaves through booth_finish.
     */
    public void doNegativeClick() {
        booth_finish();
    }

    /**
     * Opens a fixed web page with ACTION_VIEW and request code 1000. onActivityResult then tears
     * down the screen.
     */
    public void doPrizeClick() {
        Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=jp.dc7.dokodemocatcher&hl=ja"));
        startActivityForResult(intent, 1000);
    }
    /**
     * Prize confirmation shown after the address is registered. The positive button opens the
     * page; the negative one leaves.
     */
    public static class MyDialogFragmentGetPrize extends DialogFragment {
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getResources().getString(
                    R.string.prize_title_msg));
            builder.setMessage(getResources().getString(R.string.prize_msg));
            builder.setPositiveButton(R.string.pleasure_msg,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    PlayActivity activity = (PlayActivity) getActivity();
                                    activity.doPrizeClick();
                                }
                            });
            builder.setNegativeButton(R.string.close_msg,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    PlayActivity activity = (PlayActivity) getActivity();
                                    activity.doNegativeClick();
                                }
                            });
                    return builder.create();
            }
    }

    @Override
    public void onActivityResult ( int requestCode, int resultCode, Intent data ) {
        switch (requestCode){
            case 1000:
                if( resultCode == Activity.RESULT_OK){
                    Log.d("IntentSample", "success");
                    Playfinish();
                }else if(resultCode == Activity.RESULT_CANCELED){
                    Log.d("IntentSample", "canceled");
                    Playfinish();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows a server error message; closing it calls the empty doPositiveClickParam.
     */
    public static class MyDialogFragmentErr extends DialogFragment {
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(api_error_message);
            builder.setPositiveButton(R.string.close_msg, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    PlayActivity activity = (PlayActivity) getActivity();
                    activity.doPositiveClickParam();
                    }
            });
            return builder.create();
        }
    }

    public void doPositiveClickParam() {
        ;
    }

    /**
     * The no-argument overload shows the generic data-error text through MyDialogFragmentDataErr.
     * The String overload shows the server's message through MyDialogFragmentErr.
     */
    private void GetDataErr() {
        api_error_message = getResources().getString(R.string.data_err_msg);
        MyDialogFragmentDataErr dialog = new MyDialogFragmentDataErr();
        dialog.show(getSupportFragmentManager(), "dialog");
    }
    private void GetDataErr(String error_message) {
        api_error_message  = error_message;
        MyDialogFragmentErr dialog = new MyDialogFragmentErr();
        dialog.show(getSupportFragmentManager(), "dialog");
    }

    /**
     * Resets isBackhome so home taps work again if the player stays. The dialog's leave button
     * picks booth_finish after a prize and Playfinish otherwise.
     */
    private void playErr(String error_message) {
        api_error_message  = error_message;
        isBackhome = true;
        MyDialogFragmentDataPlayErr dialog = new MyDialogFragmentDataPlayErr();
        dialog.show(getSupportFragmentManager(), "dialog");
    }

    /**
     * Notice shown for back presses outside a play; closing it does nothing.
     */
    private void playBackErr(String error_message) {
        api_error_message  = error_message;
        MyDialogFragmentPlayBackErr dialog = new MyDialogFragmentPlayBackErr();
        dialog.show(getSupportFragmentManager(), "dialog");
    }

    public static class MyDialogFragmentPlayBackErr extends DialogFragment {
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(api_error_message);
            builder.setPositiveButton(R.string.close_msg, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    PlayActivity activity = (PlayActivity) getActivity();
                    activity.doPositiveClickBack();
                }
            });
            return builder.create();
        }
    }

    /**
     * Leave confirmation with stay and leave buttons. Stay calls the empty doPositiveClickPlayErr.
     */
    public static class MyDialogFragmentDataPlayErr extends DialogFragment {
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getResources().getString(
                    R.string.confirmation_title));
            //失敗時メッセージ
            builder.setMessage(api_error_message);
            builder.setPositiveButton(R.string.stand_stay_msg,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            PlayActivity activity = (PlayActivity) getActivity();
                            activity.doPositiveClickPlayErr();
                        }
                    });
            builder.setNegativeButton(R.string.another_stand_msg,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            PlayActivity activity = (PlayActivity) getActivity();
                            activity.doNegativeClickPlayErr();
                        }
                    });
            return builder.create();
        }
    }

    public static class MyDialogFragmentDataErr extends DialogFragment {
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(api_error_message);
            builder.setPositiveButton(R.string.close_msg, new DialogInterface.OnClickListener() {
                //Ok時に呼ばれるメソッド
                public void onClick(DialogInterface dialog, int which) {
                    PlayActivity activity = (PlayActivity) getActivity();
                    activity.doPositiveClick();
                }
            });
            return builder.create();
        }
    }

    public void doPositiveClickBack() {
        ;
    }


    public void doPositiveClickPlayErr() {
        ;
    }

    /**
     * After a prize, booth_finish is used; otherwise Playfinish does the full teardown.
     */
    public void doNegativeClickPlayErr() {
        if (goship_flg) {
            booth_finish();
        } else {
            Playfinish();
        }
    }

    /**
     * Status 45. It locks the five triple keys, stops the play timer and shows 0.
     */
    private void catchEnd() {
        handler_mati.post(new Runnable() {
            @Override
            public void run() {
                Log.d("キャッチボタン押下", String.valueOf(45));
                Log.d("操作ボタンロック", "操作ボタンロック");
                up_key.setEnabled(false);
                left_key.setEnabled(false);
                right_key.setEnabled(false);
                down_key.setEnabled(false);
                ok_key.setEnabled(false);
                if (play_countDownTimer != null) {
                    play_countDownTimer.cancel();
                    game_count.setText("0");
                }
            }
        });
    }

    /**
     * Glide loads the product image at 100x100 with a fade-in. Glide.with on the Application ties
     * the load to the application lifecycle instead of this activity.
     */
    private void setPrizeImage() {
        handler_mati.post(new Runnable() {
            @Override
            public void run() {
                if(isBackhome) {
                    //ここで画像ロード
                    Glide.with(PlayActivity.this.getApplication()).load(product_image_url_detail).override(100, 100).animate(android.R.anim.fade_in).into(prize_image);
                }
            }
        });
    }

    //プログレスバーを表示
    private void showProgressDialog() {
        handler_mati.post(new Runnable() {
            @Override
            public void run() {
                //nullの場合生成
                if (progressdialog == null) {
                    progressdialog = new CustomProgressCameraDialog(PlayActivity.this);
                    progressdialog.setCancelable(false); //ダイアログ外の押下は不可に設定
                    progressdialog.show();
                }
            }
        });
    }

    //プログレスバーを消す
    private void deleteProgressDialog() {
        handler_mati.post(new Runnable() {
            @Override
            public void run() {
                if (progressdialog != null) {
                    progressdialog.dismiss();
                    progressdialog = null;
                }
            }
        });
    }

    /**
     * Downloads an image twice: the first pass reads only its size, and the second decodes it with
     * a power-of-two sample size when both sides exceed twice the 100 px target. A 1000x800 image
     * gives scales 10 and 8, the loop sets 2, 4, then 8, and the result is about 125x100.
     */
    class ImageGetTask extends AsyncTask<String, Void, Bitmap> {

        private ImageView image;
        public ImageGetTask(ImageView _image) {
            image = _image;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bitmap = null;
            InputStream imageIs = null;
            final int IMAGE_SIZE_MAX = 100;
            try {
                URL imageUrl = new URL(params[0]);                  //URLクラスのインスタンスを生成
                imageIs = imageUrl.openStream();                    //Webサーバ上のファイルを開く
                BitmapFactory.Options imageOptions                  //画像のサイズ情報を取得
                        = new BitmapFactory.Options();
                // With inJustDecodeBounds the decode returns no bitmap and only fills outWidth and
                // outHeight.
                imageOptions.inJustDecodeBounds                     //情報は取得するがBitmap自体は読み込まない
                        = true;                                     //（メモリに乗らない）
                BitmapFactory.decodeStream(imageIs,                 //サイズ情報のみ読み込む
                        null, imageOptions);
                if(DEBUG) Log.v("image", "Original Image Size: "    //取得した情報を吐き出し
                        + imageOptions.outWidth + " x "
                        + imageOptions.outHeight);
                //openStreamはcloseしないとヤバイ
                imageIs.close();
                //再度ストリームを開く
                imageIs = imageUrl.openStream();

                //縮小率計算
                float scaleWidth = (float)imageOptions.outWidth / (float)IMAGE_SIZE_MAX;
                float scaleHeight = (float)imageOptions.outHeight / (float)IMAGE_SIZE_MAX;

                //高さ、幅の両方で縮小率が2を超えたとき縮小する
                if (scaleWidth > 2 && scaleHeight > 2) {
                    //2のべき乗の数値を計算する
                    BitmapFactory.Options imageOptions2
                            = new BitmapFactory.Options();              //新しいオプションを作成
                    float val = (scaleWidth > scaleHeight)              //x,y各方向の縮小率を比較
                            ? scaleWidth : scaleHeight;                 //し、大きい方を選択
                    int scaleInt = (int) Math.floor((double) val);      //小数点以下切り捨て
                    int ds = 2;                                         //2のべき乗カウンタ
                    while (ds <= scaleInt) {                            //2のべき乗値の最大値
                        imageOptions2.inSampleSize = ds;                //をBitmapOptionに設定
                        ds *= 2;
                    }
                    // ALPHA_8 asks for a one-byte alpha-only format. inPreferredConfig is a
                    // preference the decoder may not follow.
                    imageOptions2.inPreferredConfig                     //（フルカラーではなく）
                            = Bitmap.Config.ALPHA_8;                    //色情報１チャンネル設定
                    imageOptions2.inJustDecodeBounds                    //Bitmapを取得する
                            = false;
                    bitmap = BitmapFactory.decodeStream(imageIs,        //指定したサイズの２のべき乗値で
                            null, imageOptions2);                       //縮小したBitmapを取得する
                    if(DEBUG) Log.v("プレイ画面での圧縮image", "Sample Size: 1/"
                            + imageOptions2.inSampleSize);
                    //openStreamはcloseしないとヤバイ
                    imageIs.close();
                }else {
                    bitmap = BitmapFactory.decodeStream(imageIs);
                    imageIs.close();
                }
            } catch (MalformedURLException e) {
                bitmap = null;
            } catch (IOException e) {
                bitmap = null;
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            image.setImageBitmap(result);
        }
    }

    //ウィフィ状態確認
    private void WifiConectedCheak() {
        nInfo = cm.getActiveNetworkInfo();
            if (nInfo.isConnected()) {
                // Wi-Fi接続の場合
                if (nInfo.getTypeName().equals("WIFI")) {
                   ;
                }
                // モバイル接続の場合
                else if (nInfo.getTypeName().equals("mobile"))
                {
                    PlayActivityErr(getResources().getString(R.string.wifi_msg));
                }
                // その他ネットワーク接続の場合
                else
                {
                    PlayActivityErr(getResources().getString(R.string.wifi_msg));
                }
            }
            // 未接続の場合
            else
            {
                PlayActivityErr(getResources().getString(R.string.network_msg));
            }
    }
    private void PlayActivityErr(String error_message) {
        api_error_message  = error_message;
        MyDialogFragmentWifi dialog = new MyDialogFragmentWifi();
        dialog.show(getSupportFragmentManager(), "dialog");
    }

    //Wifi未接続時プレイ終了
    public void doPositiveClickWifi() {
        Playfinish();
    }

    //全サウンド音量設定
    private void setAllSoundVolume(float vol) {
        if (soundPool != null) {
            soundPool.setVolume(seEntryId, vol, vol);
            soundPool.setVolume(seArmMove1Id, vol, vol);
            soundPool.setVolume(seArmMove2Id, vol, vol);
            soundPool.setVolume(seArmCatchId, vol, vol);
            soundPool.setVolume(sePrizeGetId, vol, vol);
        }
    }

    /**
     * Calls Display.getRealSize by reflection. If the call fails, the point stays at 0x0 and the
     * error is logged.
     */
    private Point getDisplaySize(final Display display) {
        final Point point = new Point();
        try {
            Method getRealSize = Display.class.getMethod("getRealSize", Point.class);
            getRealSize.invoke(display, point);
        }
        catch (Exception e){
            Log.e(TAG, e.getMessage());
        }
        return point;
    }
    private void setWebSocet() {
        handler_mati.post(new Runnable() {
            public void run() {
                //ソケット通信開始
                Map<String, String> map = new ArrayMap<String, String>();
                try {
                    booth_poot = Const.BOOTH;
                    booth_poot = booth_poot + booth_id;
                    String booth = String.valueOf(booth_poot);
                        StringBuilder camera_url = new StringBuilder();
                        if (Const.d_r_change == 1) {
                            camera_url.append("ws://api.catcher.example:");
                        } else {
                            camera_url.append("ws://api-dev.catcher.example:");
                        }
                        camera_url.append(booth);
                        String url = camera_url.toString();
                        Log.d("WEBソケットカメラURL", url);
                        URI uri = new URI(url);
                        map.put(USER_AGENTKEY, userAgent);
                        map.put("X-App-Version",app_ver);

                        // Draft_17 is the RFC 6455 protocol. A connect timeout of 0 means no
                        // connect timeout.
                        webSocketClient = new WebSocketClient(uri, new Draft_17(),map, 0) {
                            @Override
                            public void onOpen(ServerHandshake handshakedata) {
                                // The client only logs on open; the server starts the exchange
                                // with a getSess request.
                                if (DEBUG) Log.d("onOpen", handshakedata.toString());
                            }

                            @Override
                            public void onMessage(String message) {
                                if (DEBUG) Log.d("onMessage", message);
                                //セッション要求
                                if (message.equals("req.getSess:")) {
                                    String sPass = String.format("%04d", new SecureRandom().nextInt(10000));
                                    String dot = ".";
                                    String menberid = String.valueOf(member_id);
                                    StringBuffer idbuf = new StringBuffer();
                                    idbuf.append(sPass).append(dot).append(menberid);
                                    String Smenberid = idbuf.toString();

                                    String Id = Utils.encryptString(Smenberid, "YOUR_ENCRYPT_KEY");
                                    String res = "res.";
                                    String getSess = "getSess:";
                                    StringBuffer buf = new StringBuffer();
                                    buf.append(res).append(getSess).append(Id);
                                    String sess = buf.toString();
                                    webSocketClient.send(sess);
                                    //ブース要求
                                } else if (message.equals("req.getBooth:")) {
                                    //ゲーム音読み出し
                                    PlayGameBgm();
                                    String sPass = String.format("%04d", new SecureRandom().nextInt(10000));
                                    String dot = ".";
                                    String boothid = String.valueOf(booth_id);
                                    StringBuffer idbuf = new StringBuffer();
                                    idbuf.append(sPass).append(dot).append(boothid);
                                    String Sboothid = idbuf.toString();
                                    String encrypedBoothId = Utils.encryptString(Sboothid, "YOUR_ENCRYPT_KEY");
                                    // ブースに対してパスワード送信
                                    String res = "res.";
                                    String getBooth = "getBooth:";
                                    StringBuffer buf2 = new StringBuffer();
                                    buf2.append(res).append(getBooth).append(encrypedBoothId);
                                    String BoothId = buf2.toString();
                                    webSocketClient.send(BoothId);
                                    //接続人数の変化
                                } else if(message.startsWith(changeConnCnt)) {
                                    Log.d("changeConnCntテスト","changeConnCntテスト");
                                    int index = message.indexOf(":");
                                    String cnt = message.substring(index + 1);
                                    setMessage(cnt);
                                    //ポイントの変化
                                } else if(message.startsWith(changePoints)) {
                                    Log.d("changePointsテスト",message);
                                        int index = message.indexOf(":");
                                        String pointdata =  message.substring(index + 1);
                                        setPointMessage(pointdata);
                                    //各種情報
                                } else if (message.startsWith(postBoothInfo)) {
                                    Log.d("postBoothInfoテスト",message);
                                    int index = message.indexOf(":");
                                    String jsondata =  message.substring(index + 1);
                                    JSONObject jsonObj = null;
                                    try {
                                        jsonObj = new JSONObject(jsondata);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                     // A JSON parse failure leaves jsonObj null. instanceof is
                                     // then false, and only the progress dialog is closed.
                                     if (jsonObj instanceof JSONObject) {
                                        ArrayMap parseJson = new ArrayMap<String, Object>();
                                         try {
                                             // The same map is viewed through three generic casts.
                                             // The casts are unchecked, so a different shape fails
                                             // only when a nested value is read.
                                             parseJson = (ArrayMap) Utils.jsonToMap(jsonObj);
                                             //オブジェクト作成
                                             ArrayMap<String, ArrayMap<String, Object>> _booth = (ArrayMap<String, ArrayMap<String, Object>>) parseJson;
                                             ArrayMap<String, ArrayMap<String, ArrayMap<String, ArrayMap<String, Object>>>> _parseJson = (ArrayMap<String, ArrayMap<String, ArrayMap<String, ArrayMap<String, Object>>>>) parseJson;
                                             ArrayMap<String, Object> points = (ArrayMap<String, Object>) parseJson;
                                             sboothid = _booth.get("booth").get("boothId").toString();
                                             host = _booth.get("booth").get("host").toString();
                                             port = _booth.get("booth").get("port").toString();
                                             player = _booth.get("booth").get("player").toString();
                                             //ゲーム映像ボタン画像表示
                                             if (!is_triple) {
                                             setButtonImage(player);
                                             }
                                         audience_front_camera_url = _parseJson.get("camera").get("app").get("audience").get("front").toString();
                                         audience_side_camera_url = _parseJson.get("camera").get("app").get("audience").get("side").toString();
                                         audience_down_camera_url = _parseJson.get("camera").get("app").get("audience").get("down").toString();
                                         playing_front_camera_url = _parseJson.get("camera").get("app").get("playing").get("front").toString();
                                         playing_side_camera_url = _parseJson.get("camera").get("app").get("playing").get("side").toString();
                                         playing_down_camera_url = _parseJson.get("camera").get("app").get("playing").get("down").toString();
                                             //ポイント
                                             point = points.get("point").toString();
                                             setPlaydp(point);
                                         Log.d("audience_front_camera_url",audience_front_camera_url);
                                         Log.d("audience_side_camera_url",audience_side_camera_url);
                                         Log.d("audience_down_camera_url",audience_down_camera_url);
                                         Log.d("playing_front_camera_url",playing_front_camera_url);
                                         Log.d("playing_side_camera_url",playing_side_camera_url);
                                         Log.d("playing_down_camera_url",playing_down_camera_url);
                                         URL = audience_front_camera_url;
                                         Log.d("URL","camera URL = " + URL);
                                         if(mv != null){
                                             //動画サイズ設定
                                             mv.setResolution(width, height);
                                         }
                                             if (isBackhome) {
                                             new DoRead().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, URL);
                                             }
                                        //ボタンクリック可に
                                             setOnClickButton();
                                         } catch (JSONException e) {
                                             deleteProgressDialog();
                                             Log.e(TAG,"error = " + e);
                                             e.printStackTrace();
                                         }
                                    } else {
                                         deleteProgressDialog();
                                     }
                                    //ゲーム状態通知
                                } else if (message.startsWith(changeStatus)) {
                                    Log.d("changeStatusテスト",message);
                                    int index = message.indexOf(":");
                                    String jsondata =  message.substring(index + 1);
                                    JSONObject jsonObj = null;
                                    try {
                                        jsonObj = new JSONObject(jsondata);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    if (jsonObj instanceof JSONObject) {
                                        ArrayMap<String, Object> parseJson= new ArrayMap<String,Object>();
                                        try {
                                            parseJson = (ArrayMap<String, Object>) Utils.jsonToMap(jsonObj);
                                            ArrayMap<String, Object> Jsondata = parseJson;
                                            Log.d("parseJson",String.valueOf(parseJson));
                                            boothId = Jsondata.get("boothId").toString();
                                            playId =  Jsondata.get("playId").toString();
                                            status =  Jsondata.get("status").toString();
                                            goalFlg =  Jsondata.get("goalFlg").toString();
                                            timeout =  Jsondata.get("timeout").toString();
                                            Log.d("boothId",boothId);
                                            Log.d("playId",playId);
                                            Log.d("status", status);
                                    //プレイ開始
                                    if (status.equals("10")) {
                                        //時間取得
                                        time_limit =  Jsondata.get("timeLimit").toString();
                                        Log.d("time_limit", time_limit);
                                        //プレイカメラに切替
                                        httpclient.getConnectionManager().shutdown();
                                        mv.thread = null;
                                        URL = playing_front_camera_url;
                                        if(mv != null){
                                            //動画サイズ設定
                                            mv.setResolution(width, height);
                                        }
                                        Log.d(TAG, "プレイカメラに切替");
                                        new DoRead().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, URL);
                                        if (is_triple) {
                                        //カウント
                                        setContinueCount();
                                        }
                                        deleteView();
                                        deleteMatiView();
                                        game_playflg = true;
                                        // Marks any old continue offer as settled, so a late
                                        // countdown finish adds no banner.
                                        continue_end_flg = true;
                                        end_flg = false;
                                        Log.d("ゲーム開始完了通知sound_stopflg" , String.valueOf(sound_stopflg));
                                        if (!sound_stopflg) {
                                            // Halves the BGM for the play; status 70 and unmuting
                                            // during a play use 0.5 and 1.0 to match.
                                            gameBgm.setVolume(0.5f, 0.5f);
                                        }
                                        try {
                                            JSONObject SendjsonObj = new JSONObject();

                                            //送信メッセージ作成
                                            SendjsonObj.put("playId", playId);
                                            SendjsonObj.put("boothId", boothId);
                                            Log.d("SendjsonObj",SendjsonObj.toString());
                                            String res = "req.";
                                            String started = "started:";
                                            StringBuffer buf2 = new StringBuffer();
                                            // JSONObject.toString gives compact JSON, for example
                                            // req.started:{"playId":"55","boothId":"12"}.
                                            buf2.append(res).append(started).append(SendjsonObj);
                                            String Sendjsondata = buf2.toString();
                                            Log.d("started",Sendjsondata);
                                            webSocketClient.send(Sendjsondata);
                                            PlayGameStart();
                                            setPlaymessage();
                                            setButtonArea();
                                            //操作ボタン有効化
                                            if (!is_triple) {
                                            setYokobtn();
                                            } else {
                                            setTriplebtn();}

                                        } catch (org.json.JSONException e) {
                                            e.printStackTrace();
                                            Log.i("HTTP", e.toString());
                                        }
                                        //状態移動中
                                    } else if (status.equals("15")) {
                                            Log.d("移動ボタン押下", String.valueOf(15));
                                         //キャッチ開始
                                    } else if (status.equals("45")) {
                                        catchEnd();
                                        //アーム動作音
                                    } else if (status.equals("50")) {
                                          ArmDownSoundPlay();
                                          ArmUpSoundPlay();
                                        //プレイ終了
                                    } else if (status.equals("60")) {
                                        matiflg = true;
                                        //フラグリセット
                                        game_yoyakuflg = false;
                                        yoyaku_flg = false;
                                        Log.d("timeout_flg",String.valueOf(timeout_flg));
                                        // Hides the timeout overlay only if notifyTimeout showed
                                        // one for this play.
                                        if (timeout_flg) {
                                            Log.d("タイムアウト処理呼び出し", "タイムアウト処理呼び出し");
                                            timeout_flg = false;
                                            setTimeOutEndView();

                                        }
                                        //コンティニュー通知
                                        if (goalFlg.equals("0")) {
                                            deleteButtonArea();
                                            continue_end_flg = false;
                                            //コンティニュー選択画面を表示
                                            setContinueRayout();
                                            setPlayButton();
                                            //景品ゲット
                                        } else if (goalFlg.equals("1")){
                                            deleteButtonArea();
                                            Log.d("景品ゲット！！", "景品ゲット！！");
                                            PrizeGetSoundPlay();
                                            setGetPrizeMsg();
                                            setGetPrizeMsgDelete();
                                            goship_flg = true;
                                    }
                                        //いつも使う終了後の処理
                                } else if (status.equals("70")) {
                                        matiflg = true;
                                        //フラグリセット
                                        game_playflg = false;
                                        yoyaku_flg = false;
                                        game_yoyakuflg = false;
                                        end_flg = true;
                                        Log.d("timeout_flg",String.valueOf(timeout_flg));
                                    if (timeout_flg) {
                                                Log.d("タイムアウト処理呼び出し", "タイムアウト処理呼び出し");
                                                timeout_flg = false;
                                                setTimeOutEndView();

                                    }
                                        // Paid booths got their banner through the continue flow,
                                        // so only free booths show it here.
                                        if (free_flag_detail == 1) {
                                            setEndmessageFree();
                                            setVisibleGameEndView();
                                        }
                                        //ゲーム音元通りに
                                       if (!sound_stopflg) {
                                            gameBgm.setVolume(1.0f,1.0f);
                                        }
                                         if(goalFlg.equals("0")) {
                                            if(free_flag_detail == 1) {
                                            setPlayButtonFree();
                                            onClickEndFree();
                                            } else {
                                            setPlayButton();
                                            onClickEnd();
                                            }
                                         } else if (goalFlg.equals("1")){
                                             //ゲームアクティビティ終了
                                             Gamefinish();

                                            }
                                        }

                                    } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                }
                                    //待ち人数の変化
                                 } else if (message.startsWith(changeReserveCnt)) {
                                     Log.d("changeReserveCntテスト","changeReserveCntテスト");
                                     int index = message.indexOf(":");
                                     maticnt = message.substring(index + 1);
                                     Log.d("待ち人数の表示",maticnt);
                                     setMessageMati(maticnt);
                                     int imaticnt = Integer.valueOf(maticnt);
                                     //レイアウト表示
                                     if (yoyaku_flg) {
                                     setMatiRayout(imaticnt);
                                     }
                                    //メンテナンスフラグ
                                } else if (message.startsWith(changeMtnSwitch)) {
                                         Log.d("changeMtnSwitchテスト","changeMtnSwitchテスト");
                                      int index = message.indexOf(":");
                                         String jsondata =  message.substring(index + 1);
                                         Log.d("Mntの状態jsondata", String.valueOf(jsondata));
                                         JSONObject jsonObj = null;
                                         try {
                                             jsonObj = new JSONObject(jsondata);
                                             } catch (JSONException e) {
                                             e.printStackTrace();
                                         }
                                     if (jsonObj instanceof JSONObject) {
                                         ArrayMap<String, Object> parseJson= new ArrayMap<String,Object>();
                                         try {
                                             parseJson = (ArrayMap<String, Object>) Utils.jsonToMap(jsonObj);
                                             ArrayMap<String, Object> Jsondata = parseJson;
                                             _switch = Jsondata.get("switch").toString();
                                             _activate= Jsondata.get("activate").toString();
                                             Log.d("メンテナンス状態", _switch);
                                             Log.d("activate", _activate);
                                             if (_switch.equals("1")) {
                                                 Log.d("ブースメンテナンス状態", "ブースメンテナンス状態");
                                                 mntflg = false;
                                                 setMtnYoyakubutton();
                                                 if (mv != null) {
                                                     if (mv.isStreaming()) {
                                                         mv.stopPlayback();
                                                         suspending = true;
                                                     }
                                                 }
                                                 // Both branches make the same call.
                                                 // setMtnMasageRayout picks the text from _activate
                                                 // itself.
                                                 if (_activate.equals("2")) {
                                                     setMtnMasageRayout(_activate,_switch);
                                                 } else {
                                                     setMtnMasageRayout(_activate,_switch);
                                                 }
                                             } else {
                                                 setMtnMasageDeleteRayout();
                                                 if (mv != null) {
                                                     if (suspending && isBackhome) {
                                                         new DoRead().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, URL);
                                                         suspending = false;
                                                     }
                                                 }
                                                 mntflg = true;
                                                 setMtnYoyakubutton();
                                             }
                                         } catch (JSONException e) {
                                             e.printStackTrace();
                                         }
                                     }
                                 //景品ゲット時の発送先入力
                                } else if (message.startsWith(goShipping)) {
                                     Log.d("goShippingテスト","goShippingテスト");
                                    TimerRelease();
                                    if (mv != null) {
                                        if (mv.isStreaming()) {
                                            mv.stopPlayback();
                                            suspending = true;
                                        }
                                    }
                                    int index = message.indexOf(":");
                                    String jsondata =  message.substring(index + 1);
                                    JSONObject jsonObj = null;
                                    try {
                                        jsonObj = new JSONObject(jsondata);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    if (jsonObj instanceof JSONObject) {
                                        ArrayMap<String, Object> parseJson = new ArrayMap<String, Object>();
                                        try {
                                            parseJson = (ArrayMap<String, Object>) Utils.jsonToMap(jsonObj);
                                            ArrayMap<String, Object> Jsondata = parseJson;
                                            _shippingId = Jsondata.get("shippingId").toString();
                                            Const.shippingId =_shippingId;
                                            Log.d("シッピングID", _shippingId);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                        setGetPrizegoShipping();

                                //プレイ中エラーの場合の処理
                                } else if (message.startsWith(playing)) {
                                     Log.d("playingテスト","playingテスト");
                                         playingErr();
                                    //DP不足エラーの場合の処理
                                } else if (message.startsWith(shortPoint)) {
                                     Log.d("shortPointテスト","shortPointテスト");
                                         shortPointErr();
                                    //予約完了時
                                } else if (message.startsWith(reserved)) {
                                     Log.d("reservedテスト","reservedテスト");
                                         // Confirms the reservation. game_yoyakuflg enables the
                                         // waiting overlay and lets canceled show its dialog.
                                         game_yoyakuflg = true;
                                         deleteView();
                                 //キャンセル時
                                } else if (message.startsWith(canceled)) {
                                     Log.d("canceledテスト","canceledテスト");
                                     if (game_yoyakuflg) {
                                         yoyakuCanceled();
                                     }
                                     //サーバーからの切断
                                } else if (message.startsWith(killedByServer)) {
                                     Log.d("killedByServerテスト","killedByServerテスト");
                                         deleteView();
                                         setSandStorm();
                                         playKillServer();
                                    //プレイタイム切れ
                                } else if (message.startsWith(notifyTimeout)) {
                                    //ボタンを押せないように
                                    setPlayButton();
                                    if (!is_triple) {
                                    stopAnimation(alphaimageyoko);
                                    //アニメーション消す
                                    setInvisible(alphaimageyoko);
                                    }
                                    //タイムアウト表示
                                    setTimeOutView();
                                    timeout_flg = true;
                                } else if (message.startsWith(maintenance)) {
                                       playMaintenance();
                                    }
                            }

                            @Override
                            public void onError(Exception ex) {
                                Log.e("onError", ex.toString());
                                deleteProgressDialog();
                                androiderr_flg = true;
                                if (!goship_flg) {

                                }
                            }
                            @Override
                            public void onClose(int code, String reason, boolean remote) {
                                if (DEBUG) Log.d("onClose", reason.toString());
                                if (!pointflg) {
                                if (isBackhome) {
                                    if (goship_flg || game_playflg) {

                                    } else {
                                        deleteView();
                                        setSandStorm();
                                        playKillServer();

                                    }
                                }
                            }
                            }
                        };
                        // connect() starts the client's own thread and returns at once; the
                        // handshake messages arrive later in onMessage.
                        webSocketClient.connect();
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            } });
    }
    private void qaTopDialog() {
        MyDialogFragmentQaTop dialog = new MyDialogFragmentQaTop();
        dialog.show(getSupportFragmentManager(), "dialog");
    }

    public static class MyDialogFragmentQaTop extends DialogFragment {
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getResources().getString(
                    R.string.qa_title));
            builder.setMessage(getResources().getString(
                    R.string.qa_msg));
            builder.setPositiveButton(R.string.ok_msg,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            PlayActivity activity = (PlayActivity) getActivity();
                            activity.doPositiveClickQa();
                        }
                    });
            builder.setNegativeButton(R.string.cancel_msg, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        PlayActivity activity = (PlayActivity) getActivity();
                        activity.doNegativeClickQa();
                    }
            });
            return builder.create();
        }
    }

    /**
     * Builds the inquiry URL with a production or development host chosen by Const.d_r_change, and
     * opens it with ACTION_VIEW. After a play has ended it adds booth and play ids, so booth 12
     * and play 55 add &bi=12&play_id=55 before &app_ver.
     */
    public void doPositiveClickQa() {
        ApplicationController.sendGAScreen(this, "問い合わせ");

        String encodeStr;
        String encode_verStr;
        // Both values are URL-encoded as UTF-8 so characters such as @ and . are safe inside the
        // query string.
        encodeStr = Utils.urlEncode(Const.api_mail, "UTF-8");
        Log.d("エンコード後のメールアドレス", encodeStr);
        //アプリバージョンをエンコード
        encode_verStr = Utils.urlEncode(Utils.getVersionName(getApplicationContext()), "UTF-8");
        StringBuffer qa_url = new StringBuffer();
        //本番URLとデベロップURL振い分け
        if (Const.d_r_change == 1) {
            qa_url.append("https://www.catcher.example/app/inquiry");
        } else {
            qa_url.append("http://dev.catcher.example/app/inquiry");
        }
        qa_url.append("?mail=").append(encodeStr);
        //プレイ終了以降の場合ブースとプレイの情報を付ける
        if (end_flg) {
            qa_url.append("&bi=").append(boothId).append("&play_id=").append(playId);
        }
        qa_url.append("&app_ver=").append(encode_verStr);
        String url_str = qa_url.toString();
        Log.d("プレイ画面から送る情報",url_str);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url_str));
        startActivity(intent);
    }

    public void doNegativeClickQa() {
        ;
    }

    /**
     * Hides the Q&A icon; setQaView shows it again.
     */
    private void  deleteQaView() {
        handler_mati.post(new Runnable() {
            @Override
            public void run() {
                image_qa_top.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Hides the button area at status 60 while the continue or prize views take over.
     * setButtonArea brings it back.
     */
    private void  deleteButtonArea() {
        handler_mati.post(new Runnable() {
            @Override
            public void run() {
                button_area.setVisibility(View.GONE);
            }
        });
    }

    private void  setButtonArea() {
        handler_mati.post(new Runnable() {
            @Override
            public void run() {
                button_area.setVisibility(View.VISIBLE);
            }
        });
    }

    private void setQaView() {
        handler_mati.post(new Runnable() {
            @Override
            public void run() {
                image_qa_top.setVisibility(View.VISIBLE);

            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
