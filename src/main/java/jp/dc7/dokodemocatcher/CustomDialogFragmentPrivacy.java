/*
 * A dialog fragment that shows the privacy policy title and text from string resources, with a
 * single button that only closes it.
 */
package jp.dc7.dokodemocatcher;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * プライバシーポリシーダイアログ
 */
public class CustomDialogFragmentPrivacy extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getActivity is non-null here because onCreateDialog runs while the fragment is attached.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.privacy_label);
        builder.setMessage(R.string.privacy_text);
        // 閉じるだけ
        builder.setPositiveButton(R.string.close_msg, null);
        return builder.create();
    }
}
