/*
 * Stand-in for the camera viewer library com.camera.simplemjpeg (not available).
 * Reads a multipart MJPEG stream (multipart/x-mixed-replace): each part's headers up to the JPEG start marker,
 * then Content-Length bytes, or up to the JPEG end marker when the part has no length; decodes the frame with
 * BitmapFactory. The static timer is the stall watchdog: while timer_flg is true and a view is playing, a gap of
 * STALL_MILLIS without a frame calls the NoticeListener's listener (MjepgRestert).
 */
package com.camera.simplemjpeg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MjpegInputStream extends DataInputStream {

    private static final int SOI = 0xD8;
    private static final int EOI = 0xD9;
    private static final Pattern CONTENT_LENGTH = Pattern.compile("Content-Length\\s*:\\s*(\\d+)", Pattern.CASE_INSENSITIVE);
    static final long STALL_MILLIS = 3000;

    public static boolean timer_flg = false;
    public static Timer mTimer;
    public static TimerTask timerTask;

    private static volatile boolean playing = false;
    private static volatile long lastFrameAt;

    private int skip = 1;

    public MjpegInputStream(InputStream in) {
        super(new BufferedInputStream(in));
    }

    /* decode only every skip-th frame */
    public void setSkip(int s) {
        skip = s;
    }

    /* the next frame (after skip-1 dropped ones), or null when its JPEG can't be decoded; EOFException at the end */
    Bitmap readMjpegFrame() throws IOException {
        byte[] jpeg = readJpeg();
        for (int i = 1; i < skip; i++) {
            jpeg = readJpeg();
        }
        lastFrameAt = System.currentTimeMillis();
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    private byte[] readJpeg() throws IOException {
        // part headers (boundary, Content-Type, Content-Length) up to the start marker FF D8
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        int prev = readUnsignedByte();
        int b = readUnsignedByte();
        while (!(prev == 0xFF && b == SOI)) {
            header.write(prev);
            prev = b;
            b = readUnsignedByte();
        }
        Matcher m = CONTENT_LENGTH.matcher(header.toString("ISO-8859-1"));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        jpeg.write(0xFF);
        jpeg.write(SOI);
        if (m.find()) {
            byte[] rest = new byte[Integer.parseInt(m.group(1)) - 2];
            readFully(rest);
            jpeg.write(rest);
        } else {
            // no length: up to the end marker FF D9
            prev = 0;
            while (!(prev == 0xFF && b == EOI)) {
                prev = b;
                b = readUnsignedByte();
                jpeg.write(b);
            }
        }
        return jpeg.toByteArray();
    }

    /* MjpegView: on when a stream starts playing, off when playback stops; starts the watchdog timer if needed */
    static synchronized void watch(boolean on) {
        playing = on;
        lastFrameAt = System.currentTimeMillis();
        if (on && mTimer == null) {
            mTimer = new Timer("MjpegWatchdog", true);
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    long now = System.currentTimeMillis();
                    if (!timer_flg || !playing) {
                        lastFrameAt = now;
                    } else if (now - lastFrameAt > STALL_MILLIS) {
                        lastFrameAt = now;
                        NoticeListener.notice();
                    }
                }
            };
            mTimer.schedule(timerTask, 1000, 1000);
        }
    }
}
