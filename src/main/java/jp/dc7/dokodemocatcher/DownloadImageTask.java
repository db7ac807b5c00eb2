/*
 * Loads one list image off the UI thread. doInBackground picks urls[position] and returns the
 * cached Bitmap or downloads, decodes and caches it. onPostExecute shows the result only if the
 * ImageView's tag still equals that URL, so callers must tag the view with the URL before
 * executing.
 */
package jp.dc7.dokodemocatcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * 一覧の行の画像を読み込む(urls[position]を読み、キャッシュを使う)
 * 行が使い回されてImageViewのタグが変わっていたら表示しない
 */
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

    private ImageView imageView;
    private int position;
    private String url;

    public DownloadImageTask(ImageView imageView, int position, Context context) {
        this.imageView = imageView;
        this.position = position;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        // The whole URL array goes to execute and position picks one entry. A position outside the
        // array throws in the background thread.
        url = urls[position];
        // キャッシュ内に画像が存在するかをチェック
        Bitmap image = ImageCache.getImage(url);
        if (image == null) {
            try {
                InputStream imageIs = new URL(url).openStream();
                try {
                    // decodeStream returns null for data it cannot decode. setImage then skips
                    // caching and null is returned.
                    image = BitmapFactory.decodeStream(imageIs);
                } finally {
                    imageIs.close();
                }
                // キャッシュに画像を格納
                ImageCache.setImage(url, image);
            } catch (IOException e) {
                // After a network error image stays null, so nothing is cached or shown and the
                // next task for this URL tries again.
                Log.d("DownloadImageTask", "IOException:" + url);
            }
        }
        return image;
    }

    // 非同期処理の後、UIスレッドで実行
    @Override
    protected void onPostExecute(Bitmap result) {
        // Example: a row starts loading A, is reused and retagged B. When A arrives the equals
        // check fails and B's image is left untouched; a null tag also fails.
        if (result != null && url.equals(imageView.getTag())) {
            imageView.setImageBitmap(result);
        }
    }
}
