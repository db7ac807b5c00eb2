/*
 * Adapts six parallel lists into grid cards, each showing a product image, name, booth number,
 * per-play point cost and an optional marker icon. Every list is read at the same position, so
 * entry i of each list describes the same card. getView inflates the view_card layout once per
 * reused view and caches its child views in a ViewHolder stored as the view's tag. The image is
 * loaded asynchronously through Glide. The two public helpers check a comma-separated string for a
 * value, one by substring and one by exact item.
 */
package jp.dc7.dokodemocatcher;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class GridAdapter extends BaseAdapter {

    private Context mContext;
    private Typeface mTypeface;
    private LayoutInflater mLayoutInflater;

    /**
     * The caller's lists replace these empty defaults in the constructor. getCount uses only
     * urllist's size, so each of the other lists needs at least that many entries or getView fails
     * with an index error.
     */
    private ArrayList<String> urllist = new ArrayList<>();
    private ArrayList<Integer> nowimagelist = new ArrayList<>();
    private ArrayList<String> product_name_list = new ArrayList<>();
    private ArrayList<String> booth_id_list = new ArrayList<>();
    private ArrayList<String> play_point_list = new ArrayList<>();
    private ArrayList<String> tag_ids_list = new ArrayList<>();

    /**
     * The lists come in as raw types and are stored by reference, so later changes the caller
     * makes to them show up on the next redraw.
     */
    public GridAdapter(ArrayList booth_id_list, ArrayList play_point_list, ArrayList urllist, ArrayList nowimagelist, ArrayList product_name_list,ArrayList tag_ids_list,Context context) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        /* ここにリストを追加して行きます。 */
        this.urllist = urllist;
        this.nowimagelist = nowimagelist;
        this.product_name_list = product_name_list;
        this.booth_id_list = booth_id_list;
        this.play_point_list = play_point_list;
        this.tag_ids_list = tag_ids_list;
        // The typeface is loaded from the asset path named by the tantalum_h string once per
        // adapter and then shared by every card.
        mTypeface = Typeface.createFromAsset(mContext.getAssets(),mContext.getString(R.string.tantalum_h));
    }
    @Override
    public int getCount() {
        return this.urllist.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, boxed as an Integer, and not a list element.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Inflating with a null parent gives the root no parent layout parameters. The typeface is
        // set only here, because recycled views keep it.
        if(convertView == null) {
            holder = new ViewHolder();

            convertView = mLayoutInflater.inflate( R.layout.view_card, null );

            holder.hueImageView = (ImageView) convertView.findViewById(R.id.card_image);
            holder.hueTextView = (TextView) convertView.findViewById(R.id.card_message);
            holder.hueTextView.setTypeface(mTypeface);
            holder.booth_text = (TextView) convertView.findViewById(R.id.booth_text);
            holder.booth_text.setTypeface(mTypeface);
            holder.commentTextView = (TextView) convertView.findViewById(R.id.chat_num);
            holder.commentTextView.setTypeface(mTypeface);
            holder.loader = (ProgressBar)convertView.findViewById(R.id.progress_bar_post_image);
            holder.nowImageView = (ImageView) convertView.findViewById(R.id.now_image);


            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Reloading on every bind replaces any image left in a recycled view. The grey placeholder
        // shows until the thumbnail, resized to THUMB_M square, fades in.
        Glide.with(mContext)
            .load(urllist.get(position))
                .listener(new GlideTerminate(holder.loader))
                .override(Const.THUMB_M, Const.THUMB_M)
                .placeholder(R.drawable.glay)
                .animate(android.R.anim.fade_in)
                .into(holder.hueImageView);

        // Only the value 1 shows the marker; any other value hides it. Both branches are needed
        // because a recycled view keeps its earlier visibility. A null entry throws on unboxing.
        if(nowimagelist.get(position) == 1){
            holder.nowImageView.setVisibility(View.VISIBLE);
        }else {
            holder.nowImageView.setVisibility(View.GONE);
        }



        holder.hueTextView.setText(product_name_list.get(position));
        // Builds the label from the booth_no string with the booth id appended.
        holder.booth_text.setText(ApplicationController.getInstance().getResources().getString( R.string.booth_no )+String.valueOf(booth_id_list.get(position)));
        Log.d("TEST",String.valueOf(play_point_list.get(position)));
        // A play point of 120 gives "1PLAY 120DP".
        holder.commentTextView.setText("1PLAY "+String.valueOf(play_point_list.get(position))+"DP");


        return convertView;
    }



    private static class ViewHolder {
        private ImageView hueImageView;
        private TextView hueTextView;
        private TextView booth_text;
        private ProgressBar loader;
        private TextView commentTextView;
        private ImageView nowImageView;
    }


    /**
     * Value is placed into a regular expression, so regex metacharacters in it keep their special
     * meaning. With list "3,12,7", value "1" matches because it occurs inside "12".
     */
    public boolean isMatch( String list, String value ){
        return list.matches(".*" + value + ".*");
    }

    public boolean isSerch(String list, String value){
        boolean serchflg= false;

        // A limit of 0 drops trailing empty strings, so "3,12," gives ["3","12"].
        String[] serchlist = list.split(",", 0);

        for(int i=0;i<serchlist.length;i++){

            // Items are compared exactly, with no trimming. For "3,12,7", "12" is found but "1"
            // and " 12" are not.
            if(serchlist[i].equals(value)){
                serchflg = true;
                break;
            }
        }

        return serchflg;
    }

}
