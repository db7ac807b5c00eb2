/*
 * Stand-in for the camera viewer library com.camera.simplemjpeg (not available): the listener the stream's
 * stall watchdog (MjpegInputStream.timerTask) calls, through NoticeListener, on the main thread.
 * The method name keeps the spelling the app implements.
 */
package com.camera.simplemjpeg;

public interface MjpegViewListener {
    void MjepgRestert();
}
