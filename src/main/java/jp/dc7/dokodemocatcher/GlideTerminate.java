/*
 * A Glide request listener that hides the given ProgressBar when a load ends, whether it failed or
 * succeeded. Both callbacks return false, so Glide still runs its normal handling of setting the
 * image or error placeholder on the target.
 */
package jp.dc7.dokodemocatcher;

import android.view.View;
import android.widget.ProgressBar;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

/**
 * Glideの読み込み終了(成功・失敗とも)でカードのローディング表示を消す
 */
public class GlideTerminate implements RequestListener<String, GlideDrawable> {

    private ProgressBar loader;

    public GlideTerminate(ProgressBar loader) {
        this.loader = loader;
    }

    @Override
    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
        loader.setVisibility(View.GONE);
        return false;
    }

    @Override
    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target,
                                   boolean isFromMemoryCache, boolean isFirstResource) {
        loader.setVisibility(View.GONE);
        return false;
    }
}
