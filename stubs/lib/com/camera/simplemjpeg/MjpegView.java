/*
 * Stand-in for the camera viewer library com.camera.simplemjpeg (not available): the view that shows an MJPEG stream.
 * setSource starts a fresh drawing thread (the public field thread) that reads the stream's frames, keeps the latest
 * in frame and has it drawn; a thread ends once thread no longer points at it (the app sets it to null before it
 * switches streams), and closes its stream.
 */
package com.camera.simplemjpeg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.io.IOException;

public class MjpegView extends View {

    private static final String TAG = "MjpegView";
    private static final int SIZE_FULLSCREEN = 8;

    public volatile MjpegViewThread thread;

    private volatile boolean mRun = false;
    private volatile Bitmap frame;
    private int dispWidth = 320;
    private int dispHeight = 240;
    private int displayMode = SIZE_FULLSCREEN;
    private boolean showFps = false;
    private int fps = 0;
    private final Paint fpsPaint = new Paint();

    public MjpegView(Context context, AttributeSet attrs) {
        super(context, attrs);
        fpsPaint.setColor(Color.WHITE);
        fpsPaint.setTextSize(24);
    }

    /* the size of the picture when it is not drawn full screen */
    public void setResolution(int w, int h) {
        dispWidth = w;
        dispHeight = h;
    }

    /* SIZE_FULLSCREEN fills the view; any other mode draws the picture centred at the resolution's size */
    public void setDisplayMode(int s) {
        displayMode = s;
    }

    public void showFps(boolean b) {
        showFps = b;
    }

    public void setSource(MjpegInputStream source) {
        stop_thread();
        if (source == null) return;
        mRun = true;
        MjpegInputStream.watch(true);
        thread = new MjpegViewThread(source);
        thread.start();
    }

    public boolean isStreaming() {
        return mRun;
    }

    /* ends the drawing thread and the watchdog's watch */
    public void stopPlayback() {
        stop_thread();
        MjpegInputStream.watch(false);
    }

    /* stops playback and drops the last frame */
    public void freeCameraMemory() {
        stopPlayback();
        frame = null;
        postInvalidate();
    }

    /* ends the drawing thread; the watchdog keeps watching (MjepgRestert calls this before it reconnects) */
    public void stop_thread() {
        mRun = false;
        thread = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap bmp = frame;
        if (bmp == null) return;
        Rect dest;
        if (displayMode == SIZE_FULLSCREEN) {
            dest = new Rect(0, 0, getWidth(), getHeight());
        } else {
            int x = (getWidth() - dispWidth) / 2;
            int y = (getHeight() - dispHeight) / 2;
            dest = new Rect(x, y, x + dispWidth, y + dispHeight);
        }
        canvas.drawBitmap(bmp, null, dest, null);
        if (showFps) {
            canvas.drawText(fps + " fps", 8, 32, fpsPaint);
        }
    }

    public class MjpegViewThread extends Thread {

        private final MjpegInputStream in;

        MjpegViewThread(MjpegInputStream in) {
            super("MjpegViewThread");
            this.in = in;
        }

        @Override
        public void run() {
            long second = System.currentTimeMillis();
            int frames = 0;
            try {
                while (thread == this) {
                    Bitmap bmp = in.readMjpegFrame();
                    if (thread != this) break;
                    if (bmp == null) continue;
                    frame = bmp;
                    frames++;
                    if (System.currentTimeMillis() - second >= 1000) {
                        fps = frames;
                        frames = 0;
                        second = System.currentTimeMillis();
                    }
                    postInvalidate();
                }
            } catch (IOException e) {
                Log.d(TAG, "stream ended: " + e);
            }
            try {
                in.close();
            } catch (IOException e) {
                Log.d(TAG, "close: " + e);
            }
        }
    }
}
