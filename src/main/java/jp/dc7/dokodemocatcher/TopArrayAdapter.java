/*
 * An ArrayAdapter of strings that lets the base class build or reuse each row view, then colours
 * it by comparing its position with Const.mSelectedItem.
 */
package jp.dc7.dokodemocatcher;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * トップ画面のカテゴリ(タグ)一覧
 * 行のレイアウトはTextView(custom_row)、選択中の行(Const.mSelectedItem)を色で示す
 */
public class TopArrayAdapter extends ArrayAdapter<String> {

    private static final int COLOR_SELECTED = Color.rgb(0xff, 0x99, 0x00);

    public TopArrayAdapter(Context context, int resource, ArrayList<String> items) {
        super(context, resource, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // Both branches set a colour because rows are recycled; without the reset, a reused view
        // would keep another row's highlight. A new Const.mSelectedItem shows only after the list
        // redraws.
        if (position == Const.mSelectedItem) {
            view.setBackgroundColor(COLOR_SELECTED);
        } else {
            view.setBackgroundColor(Color.TRANSPARENT);
        }
        return view;
    }
}
