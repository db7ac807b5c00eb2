/*
 * Thin wrappers over android.util.Log that write every SDK message under one shared tag, at debug,
 * info, warning or error level.
 */
package jp.co.bradavio.AIBeaconSDK;

import android.util.Log;

/**
 * SDK共通の定義（ログ出力）
 */
class AIDefines {

    private static final String TAG = "AIBeaconSDK";

    static void logD(String message) {
        Log.d(TAG, message);
    }

    static void logI(String message) {
        Log.i(TAG, message);
    }

    static void logW(String message) {
        Log.w(TAG, message);
    }

    static void logE(String message) {
        Log.e(TAG, message);
    }

}
