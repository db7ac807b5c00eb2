/*
 * Adds no behavior to CustomProgressDialog; it is a separate type with the same transparent
 * spinner.
 */
package jp.dc7.dokodemocatcher;

import android.content.Context;

/**
 * カメラ映像の接続待ちのぐるぐる表示(プレイ画面)
 */
public class CustomProgressCameraDialog extends CustomProgressDialog {

    public CustomProgressCameraDialog(Context context) {
        super(context);
    }
}
