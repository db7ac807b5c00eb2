/*
 * Wraps each game-server endpoint in a static method that funnels into request, which packs the
 * endpoint path, the caller's parameter map and the callback into one ArrayMap and hands it to
 * Utils. Callbacks are expected to pass whatever they receive to apiResponseParser, which sorts it
 * into transport failure, server error or success, each going to its own handler. runSystemMntApi
 * combines both steps to check for server maintenance and to lay a maintenance view over the
 * current activity when the server reports it.
 */
package jp.dc7.dokodemocatcher;

import android.app.Activity;
import android.support.v4.util.ArrayMap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

/**
 * ゲームサーバーAPI
 * 応答は {"result":true,"data":{...}} または {"result":false,"error_code":N,"error_message":"..."}
 */
public class User_Api {

    /**
     * Log tag used only by apiResponseParser when it reports a transport failure.
     */
    private static final String TAG = "User_Api";

    /* ログイン */
    public static void apiUserLogin(ArrayMap<String, Object> param, TransactionAction callback) {
        // Every wrapper passes the caller's map through unchanged, so which keys an endpoint needs
        // is decided by the caller and is not checked here.
        request("user/login", param, callback);
    }

    /* 新規会員登録 */
    public static void apiRegistUser(ArrayMap<String, Object> param, TransactionAction callback) {
        request("user/regist", param, callback);
    }

    /* パスワード変更 */
    public static void apiChangePassWord(ArrayMap<String, Object> param, TransactionAction callback) {
        request("user/change-password", param, callback);
    }

    /* パスワード再発行 */
    public static void apiReissuePassWord(ArrayMap<String, Object> param, TransactionAction callback) {
        request("user/reissue-password", param, callback);
    }

    /* ユーザー情報取得 */
    public static void apiGetInfo(ArrayMap<String, Object> param, TransactionAction callback) {
        request("user/get-info", param, callback);
    }

    /* プロフィール編集 */
    public static void apiEditProfile(ArrayMap<String, Object> param, TransactionAction callback) {
        request("user/edit-profile", param, callback);
    }

    /* 発送先情報編集 */
    public static void apiEditShippingAddress(ArrayMap<String, Object> param, TransactionAction callback) {
        request("user/edit-shipping-address", param, callback);
    }

    /* 獲得景品の発送先登録 */
    public static void apiRegistDeliveryAddress(ArrayMap<String, Object> param, TransactionAction callback) {
        request("user/regist-delivery-address", param, callback);
    }

    /* 獲得景品履歴 */
    public static void apiGetAcquiredPrizeHistory(ArrayMap<String, Object> param, TransactionAction callback) {
        request("user/get-acquired-prizes-history", param, callback);
    }

    /* プレイ履歴 */
    public static void apiGetPlayHistory(ArrayMap<String, Object> param, TransactionAction callback) {
        request("user/get-play-history", param, callback);
    }

    /* トークン確認 */
    public static void apiValidToken(ArrayMap<String, Object> param, TransactionAction callback) {
        request("user/valid-token", param, callback);
    }

    /* 課金開始 */
    public static void apiStartCharge(ArrayMap<String, Object> param, TransactionAction callback) {
        request("user/start-charge", param, callback);
    }

    /* 課金完了 */
    public static void apiCompleteCharge(ArrayMap<String, Object> param, TransactionAction callback) {
        request("user/complete-charge", param, callback);
    }

    /* 購入ポイント一覧 */
    public static void apiGetPurchasePointList(ArrayMap<String, Object> param, TransactionAction callback) {
        request("system/get-purchase-point-list", param, callback);
    }

    /* 郵便番号から住所検索 */
    public static void apiFindAddress(ArrayMap<String, Object> param, TransactionAction callback) {
        request("system/find-address", param, callback);
    }

    /* お知らせ */
    public static void apiGetNews(ArrayMap<String, Object> param, TransactionAction callback) {
        request("game/get-news", param, callback);
    }

    /* タグ一覧 */
    public static void apiGetTagList(ArrayMap<String, Object> param, TransactionAction callback) {
        // The path is sent exactly as written, with underscores.
        request("game/get_tag_list", param, callback);
    }

    /* ブース一覧 */
    public static void apiGetBoothList(ArrayMap<String, Object> param, TransactionAction callback) {
        request("game/get-booth-list", param, callback);
    }

    /* ブース詳細 */
    public static void apiGetBoothDetail(ArrayMap<String, Object> param, TransactionAction callback) {
        request("game/get-booth-detail", param, callback);
    }

    /**
     * callback is typed Object so runSystemMntApi can pass its TransactionAction_Mnt through the
     * same packing code as the public wrappers.
     */
    private static void request(String endpoint, ArrayMap<String, Object> param, Object callback) {
        ArrayMap<String, Object> args = new ArrayMap<String, Object>();
        args.put("url", "");
        args.put("endpoint", endpoint);
        args.put("params", param);
        args.put("callback", callback);
        // The branch is chosen by the callback's runtime type. A TransactionAction_Mnt, as
        // runSystemMntApi passes, goes to apiRequest_Mnt, and anything else goes to apiRequest.
        if (callback instanceof TransactionAction_Mnt) {
            Utils.apiRequest_Mnt(args);
        } else {
            Utils.apiRequest(args);
        }
    }

    /**
     * API応答の振り分け
     * @param args Utils.apiRequest の応答
     * @param ok 正常 (data を ArrayMap で渡す)
     * @param err サーバーエラー (error_code, error_message)
     * @param fail 通信失敗・応答不正
     */
    public static void apiResponseParser(Object args, TransactionAction ok, TransactionAction_Err err, TransactionAction fail) {
        // The raw response is read as a map holding a transport-level result, an optional
        // parseJson body and an error entry used for logging.
        ArrayMap<String, Object> response = Utils.obj2ArrayMap(args);
        Object parseJson = response.get("parseJson");
        // Transport success needs result to render as the text "1", so an Integer 1 or a String
        // "1" passes but a Boolean true does not. The body must already be an ArrayMap. If either
        // check fails, fail receives the whole raw response and nothing else runs.
        if (!"1".equals(String.valueOf(response.get("result"))) || !(parseJson instanceof ArrayMap)) {
            Log.d(TAG, "通信失敗:" + response.get("error"));
            fail.perform(response);
            return;
        }
        ArrayMap<String, Object> json = (ArrayMap<String, Object>) parseJson;
        // Only a Boolean TRUE in the body counts as success. A string "true" or a number 1 goes to
        // err instead.
        if (Boolean.TRUE.equals(json.get("result"))) {
            Object data = json.get("data");
            // When data is missing or not a map, ok still runs with a new empty ArrayMap, so
            // success handlers can always cast their argument to ArrayMap.
            ok.perform((data instanceof ArrayMap) ? data : new ArrayMap<String, Object>());
        } else {
            // Both fields go through String.valueOf, so an absent field arrives as the text "null"
            // rather than null. For example, a numeric error_code 7 arrives as "7".
            err.perform(String.valueOf(json.get("error_code")), String.valueOf(json.get("error_message")));
        }
    }

    /**
     * サーバメンテナンス判定
     * メンテナンス中なら画面にメンテナンス表示を重ねる
     */
    public static void runSystemMntApi(final Activity activity) {
        // The request carries the platform constant and the installed version name read from the
        // activity.
        ArrayMap<String, Object> param = new ArrayMap<String, Object>();
        param.put("platform", Utils.PLAT_FORM);
        param.put("app_ver", Utils.getVersionName(activity));
        // Passing a TransactionAction_Mnt makes request route this call through
        // Utils.apiRequest_Mnt.
        request("system/mnt", param, new TransactionAction_Mnt() {
            @Override
            public void perform(Object args) {
                // Success and transport failure are both ignored here, so only a server error can
                // change the screen.
                apiResponseParser(args, new TransactionAction() {
                    @Override
                    public void perform(Object args) {
                    }
                }, new TransactionAction_Err() {
                    @Override
                    public void perform(String error_code, String error_message) {
                        // Only the maintenance error code triggers the overlay. The findViewById
                        // check means that, once the inflated layout's view_mnt_msg is in the
                        // activity, a repeat call adds no second copy.
                        if (error_code.equals(String.valueOf(Const.error_code_mnt))
                                && activity.findViewById(R.id.view_mnt_msg) == null) {
                            View view = activity.getLayoutInflater().inflate(R.layout.mnt_msg, null);
                            // A clickable full-screen view consumes taps, so the screen underneath
                            // cannot be used while the overlay is shown.
                            view.setClickable(true);
                            activity.addContentView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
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
}
