/*
 * A process-wide URL-to-Bitmap map behind the class lock. Entries leave only through clearCache,
 * so memory grows with every distinct image stored.
 */
package jp.dc7.dokodemocatcher;

import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * 画像キャッシュ(URL -> Bitmap)
 * 非同期タスクからも呼ばれるため同期化する
 */
public class ImageCache {

    private static final HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();

    public static synchronized Bitmap getImage(String key) {
        // Since null is never stored, null always means the URL is not cached.
        return cache.get(key);
    }

    // 読み込みに失敗した画像(null)は格納しない
    public static synchronized void setImage(String key, Bitmap image) {
        if (image != null) {
            cache.put(key, image);
        }
    }

    public static synchronized void clearCache() {
        cache.clear();
    }
}
