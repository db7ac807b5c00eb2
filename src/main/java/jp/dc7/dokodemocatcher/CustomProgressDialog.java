/*
 * A dialog whose whole content is an indeterminate ProgressBar on a transparent, untitled window.
 */
package jp.dc7.dokodemocatcher;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * 通信中のぐるぐる表示
 */
public class CustomProgressDialog extends Dialog {

    public CustomProgressDialog(Context context) {
        super(context);
        // タイトルなし、背景透過でスピナーだけ表示
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature must come before setContentView; otherwise Android throws
        // AndroidRuntimeException.
        setContentView(new ProgressBar(context));
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
