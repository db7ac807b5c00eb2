/*
 * Stand-in for the camera viewer library com.camera.simplemjpeg (not available): registers the listener that the
 * stream's stall watchdog calls. The app never keeps this object, so the listener is held statically.
 */
package com.camera.simplemjpeg;

import android.os.Handler;
import android.os.Looper;

public class NoticeListener {

    private static MjpegViewListener listener;

    public void setListener(MjpegViewListener l) {
        listener = l;
    }

    /* the watchdog's timer thread: tells the listener on the main thread that the frames have stalled */
    static void notice() {
        final MjpegViewListener l = listener;
        if (l == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                l.MjepgRestert();
            }
        });
    }
}
