/*
 * Binds ListItem rows into a list whose rows each show several texts in a custom font, an icon and
 * a button. getView reuses inflated rows through a ViewHolder tag, fills them from the item at the
 * row's position, starts an image download task for the icon and replays a row animation. The
 * button writes the row's prize text and shipping id into static fields on Const, then opens
 * PrizeActivity with the image path for that index. addList appends more items to the backing list
 * and triggers a redraw.
 */
package jp.dc7.dokodemocatcher;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class ImageArrayAdapter extends ArrayAdapter<ListItem> {

	private LayoutInflater inflater;
	private int resourceId;
	private List<ListItem> items;
	private Context context;
	private Typeface mTypeface;

	public ImageArrayAdapter(Context context, int resourceId, List<ListItem> items) {
		super(context, resourceId, items);
		this.resourceId = resourceId;
		this.items = items;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		//フォントを取得
		 mTypeface= Typeface.createFromAsset(context.getAssets(), context.getString( R.string.tantalum_h ) );

	}

	@Override
	//listViewのgetviewメソッドオーバーライド
	public View getView(final int position, View convertView, ViewGroup parent) {

		// A new view gets a new holder. A recycled view returns the holder cached in its tag,
		// which skips repeated findViewById calls.
		ViewHolder holder = null;

		if (convertView != null) {

			holder = (ViewHolder) convertView.getTag();

		} else {

			convertView = inflater.inflate(resourceId, null);

			holder = new ViewHolder(convertView);

			convertView.setTag(holder);
		}

		//itemsのデータのポジションアイテムを取得
		final ListItem item = items.get(position);

		// The typeface is set again on every bind, even though recycled rows already have it.
		holder.appInfoText.setText(item.getText());
		holder.appInfoText.setTypeface(mTypeface);

		holder.appInfoTextPrize.setText(item.getTextPrize());
		holder.appInfoTextPrize.setTypeface(mTypeface);

		holder.appInfoTextCarrier.setText(item.getTextCarrier());
		holder.appInfoTextCarrier.setTypeface(mTypeface);

		holder.appInfoTextTuiseki.setText(item.getTextSlipNumber());
		holder.appInfoTextTuiseki.setTypeface(mTypeface);

		holder.appInfoTextStatus.setText(item.getTextStatus());
		holder.appInfoTextStatus.setTypeface(mTypeface);

		// The item's int is passed straight to setVisibility, so it must be View.VISIBLE,
		// INVISIBLE or GONE.
		holder.appInfoButton.setVisibility(item.getButtonStatus());
		holder.appInfoButton.setTypeface(mTypeface);

		//呼び出し元の行のImageViewを更新
		try {
			// The icon is tagged with this position's entry from Const.images before the task
			// starts, so Const.images must cover every position. Any exception here is caught and
			// the row is still returned without the icon.
			holder.appInfoImage.setTag(Const.images[position]);

			DownloadImageTask task = new DownloadImageTask(holder.appInfoImage, position, context);
			task.execute(Const.images);

		} catch (Exception e) {
			//エラー発生
		}

		// The position is stored on the button because the click listener reads it from the tag,
		// not from getView's argument.
		holder.appInfoButton.setTag(position);
		holder.appInfoButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The position indexes Const.image_dir_list and Const.history_shipping_id_list, so
				// both lists must line up with items.
				int position = (int) v.getTag();
				Log.d("ボタンのクリック", position + "ボタンのクリック");


				//商品名をConstに保持
				Const.PrizeText = item.getTextPrize();
				Intent i = new Intent(context, PrizeActivity.class);

				String image_dir = Const.image_dir_list.get(position);
				i.putExtra("prize_image_url", image_dir);
				Const.history_shipping_id = Const.history_shipping_id_list.get(position);

				// NEW_TASK allows the launch to work when the context is not an Activity.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				v.getContext().startActivity(i);



			}
		});

		//リスト順に
		Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.item_motion);
		// Runs item_motion every time a row is bound, including each time a recycled row scrolls
		// back into view.
		convertView.startAnimation(anim);
		return convertView;
	}

	private static class ViewHolder {

		//ViewHolderパターンの宣言
		ImageView appInfoImage;
		TextView appInfoText;

		TextView appInfoTextPrize;
		TextView appInfoTextCarrier;
		TextView appInfoTextTuiseki;
		TextView appInfoTextStatus;

		Button appInfoButton;

		public ViewHolder(View view) {
			//宣言したホルダーを変数に取得
			appInfoText = (TextView) view.findViewById(R.id.item_text);

			appInfoTextPrize = (TextView) view.findViewById(R.id.prize_text);
			appInfoTextCarrier = (TextView) view.findViewById(R.id.carrier_text);
			appInfoTextTuiseki = (TextView) view.findViewById(R.id.slipnumber_text);
			appInfoTextStatus = (TextView) view.findViewById(R.id.status_text);
			appInfoImage = (ImageView) view.findViewById(R.id.item_image_icon);

			appInfoButton = (Button) view.findViewById(R.id.haiso_button);

		}
	}
	//アダプタにリスト追加
	public void addList(List<ListItem> items){
		// Each item is appended to the list given to the constructor. notifyDataSetChanged then
		// makes the list rebind its rows.
		for (int i = 0; i < items.size(); i++) {
			this.items.add(items.get(i));
		}
		// 表示更新
		notifyDataSetChanged();
	}
}
