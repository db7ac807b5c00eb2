/*
 * A WebView whose package-private setAdContents displays an HTML string passed to it, loaded as
 * inline data rather than fetched from a URL.
 */
package jp.co.bradavio.AIBeaconSDK;

import android.content.Context;
import android.webkit.WebView;

/**
 * 広告（提案）の描画先。サーバーから取得した広告HTMLを表示します。
 */
public class AIAdView extends WebView {

    public AIAdView(Context context) {
        super(context);
    }

    /**
     * 広告HTMLを表示します（AIBeaconAPIのコールバックからUIスレッドで呼ばれる）。
     * @param html 広告HTML
     */
    void setAdContents(String html) {
        loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

}
