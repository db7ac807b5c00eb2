/*
 * A GridView that requests one reload per gesture. ACTION_DOWN clears the reloaded flag in
 * onTouchEvent, and the first touch-driven overScrollBy with negative deltaY calls
 * callback.reload(index) and sets the flag, so later overscroll in the same gesture is ignored.
 * index is whatever setIndex stored last, 0 by default, and is passed back unchanged.
 */
package jp.dc7.dokodemocatcher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

/**
 * トップ画面のブース一覧
 * 先頭でさらに下へ引っ張ると(オーバースクロール)、1回のタッチにつき1回 reload(index) を呼ぶ
 */
public class TopOverGridView extends GridView {

    public interface OverGridViewCallback {
        void reload(int index);
    }

    private int index;
    private OverGridViewCallback callback;
    private boolean reloaded = false;

    public TopOverGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setCallback(OverGridViewCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            reloaded = false;
        }
        // The super call keeps normal GridView scrolling and clicks.
        return super.onTouchEvent(ev);
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
                                   int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // 先頭で下に引っ張られた
        if (isTouchEvent && deltaY < 0 && !reloaded && callback != null) {
            reloaded = true;
            callback.reload(index);
        }
        // The platform's overscroll handling still runs; the reload does not change its result.
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                maxOverScrollX, maxOverScrollY, isTouchEvent);
    }
}
