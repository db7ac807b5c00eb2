/*
 * A dialog fragment offering two ways to buy DP. The positive button starts DpStoreActivity and
 * the negative button starts PaymentActivity, both launched from the fragment. Either button also
 * dismisses the dialog after its listener runs.
 */
package jp.dc7.dokodemocatcher;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * DP購入方法の選択ダイアログ
 * Google Play(アプリ内課金: DpStoreActivity)か Web(PaymentActivity)を選ぶ
 */
public class CustomDialogFragmentSelect extends DialogFragment {

    /**
     * @param Playflg プレイ画面から開いたときtrue(トップ画面はfalse)。どちらでも選択肢と遷移先は同じ
     */
    public static CustomDialogFragmentSelect newInstance(boolean Playflg) {
        // Returns an instance with no arguments bundle, so a fragment the system recreates through
        // the default constructor behaves the same.
        return new CustomDialogFragmentSelect();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.buy_dp_label);
        builder.setMessage(R.string.select_msg);
        builder.setPositiveButton(R.string.select_google, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Google Playで購入
                startActivity(new Intent(getActivity(), DpStoreActivity.class));
            }
        });
        builder.setNegativeButton(R.string.select_web, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Webで購入
                startActivity(new Intent(getActivity(), PaymentActivity.class));
            }
        });
        return builder.create();
    }
}
