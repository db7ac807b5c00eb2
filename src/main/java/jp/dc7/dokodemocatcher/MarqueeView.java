/*
 * startMarquee copies the text, its width, the speed and the repeat limit, then starts a worker
 * thread. The worker moves textX left each frame and calls postInvalidate, while onDraw paints the
 * text at textX on the UI thread. mThread acts as the owner token: a worker runs only while
 * mThread still points at it, so starting again or clearing makes an older worker stop at its next
 * check. Changing the speed or repeat limit during a run affects only the next start.
 */
package jp.dc7.dokodemocatcher;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * ニュースの流れる文字
 * startMarquee()で文字を右端から左へ流す(専用スレッド mThread)。
 * 画面外まで流れたら repeatLimit 回まで繰り返し、終わったら listener.endedMarquee() を呼ぶ。
 * 終了後も mThread は残り、clearMarquee()で止めて null にする。
 */
public class MarqueeView extends View {

    // 1コマの時間(ms)
    private static final long FRAME_TIME = 20;

    /**
     * endedMarquee is called on the worker thread, not the UI thread, so a listener that touches
     * views must post that work itself.
     */
    public MarqueeViewListener listener;
    /**
     * volatile so that a replacement made on the UI thread is seen by the worker at its next loop
     * check.
     */
    public volatile Thread mThread;

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private volatile String text = "";
    /**
     * Written by the worker thread and read by onDraw on the UI thread.
     */
    private volatile float textX;
    // 1コマで動かすピクセル数
    private int moveSpeed = 1;
    /**
     * A pass ends when the text leaves the left edge. With a limit of 1 or less, the run stops
     * after the first pass.
     */
    private int repeatLimit = 1;

    public MarqueeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
    }

    public void setText(String text) {
        this.text = text;
    }

    // 文字サイズ(px)
    public void setTextSize(int size) {
        paint.setTextSize(size);
    }

    public void setTextMoveSpeed(int speed) {
        moveSpeed = speed;
    }

    public void setRepeatLimit(int limit) {
        repeatLimit = limit;
    }

    public void startMarquee() {
        final String marqueeText = text;
        // Measured once at start, so a later setTextSize changes the drawing but not when a pass
        // counts as finished.
        final float textWidth = paint.measureText(marqueeText);
        final int speed = moveSpeed;
        final int limit = repeatLimit;
        // getWidth is 0 before layout, so a start made before the view is measured begins at the
        // left edge.
        textX = getWidth();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                int count = 0;
                try {
                    // 別のstartMarquee()、clearMarquee()で mThread が替わったら終わる
                    while (mThread == Thread.currentThread()) {
                        Thread.sleep(FRAME_TIME);
                        textX -= speed;
                        // Example: width 300, text width 100, speed 1 at 20 ms per frame. textX
                        // goes from 300 to -101 in 401 frames, about 8 s, then the pass is
                        // counted.
                        if (textX < -textWidth) {
                            count++;
                            if (count >= limit) {
                                break;
                            }
                            // Reads the current width, so a resize during a run takes effect from
                            // the next pass.
                            textX = getWidth();
                        }
                        postInvalidate();
                    }
                } catch (InterruptedException e) {
                    // Interrupted by clearMarquee, so return without notifying the listener.
                    return;
                }
                MarqueeViewListener endListener = listener;
                // Checking ownership again keeps a run that was replaced or cleared after its loop
                // ended from reporting an end.
                if (mThread == Thread.currentThread() && endListener != null) {
                    endListener.endedMarquee();
                }
            }
        });
        // Assigned before start so the new worker's first check sees itself as owner, which also
        // retires any earlier worker.
        mThread = thread;
        thread.start();
    }

    public void clearMarquee() {
        Thread thread = mThread;
        // Cleared first so the worker's loop and end checks both fail, then interrupt wakes it
        // from sleep at once.
        mThread = null;
        if (thread != null) {
            thread.interrupt();
        }
        text = "";
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 縦中央に描く
        float y = (getHeight() - paint.ascent() - paint.descent()) / 2;
        canvas.drawText(text, textX, y, paint);
    }
}
