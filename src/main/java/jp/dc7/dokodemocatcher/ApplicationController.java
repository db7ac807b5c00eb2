/*
 * Keeps the running Application in a static field set in onCreate. Its two analytics send methods
 * only write the screen name or event fields to the debug log.
 */
package jp.dc7.dokodemocatcher;

import android.app.Application;
import android.content.Context;
import android.util.Log;

/**
 * アプリケーションクラス
 * GoogleAnalyticsはこのツリーに無いため、送る内容をログに残す
 */
public class ApplicationController extends Application {

    private static final String TAG = "ApplicationController";
    private static ApplicationController instance;

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until the system has called onCreate for this process.
        instance = this;
    }

    public static ApplicationController getInstance() {
        return instance;
    }

    /* GoogleAnalytics スクリーン送信 */
    public static void sendGAScreen(Context context, String screenName) {
        Log.d(TAG, "GA screen:" + screenName);
    }

    /* GoogleAnalytics イベント送信 */
    public static void sendGAEvent(Context context, String category, String action, String label, long value) {
        // Example: category "play", action "start", label "booth" and value 3 log "GA
        // event:play/start/booth/3". A null label appears as "null".
        Log.d(TAG, "GA event:" + category + "/" + action + "/" + label + "/" + value);
    }
}
