// Stand-in for android-gif-drawable (its native decoder can't load on the JVM host): only the members the app calls.
// The frames are decoded by Glide's pure-Java GIF decoder (served package com.github.bumptech.glide:gifdecoder).
package pl.droidsonroids.gif;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.GifHeader;
import com.bumptech.glide.gifdecoder.GifHeaderParser;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.CopyOnWriteArrayList;

/** An animated GIF read from the assets; it starts playing when made, and tells its listeners at each loop's end. */
public class GifDrawable extends Drawable implements Animatable, Runnable {

    private final StandardGifDecoder decoder;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final CopyOnWriteArrayList<AnimationListener> listeners = new CopyOnWriteArrayList<>();
    private Bitmap frame;
    private int loopCount;
    private int loopsDone;
    private boolean running;

    public GifDrawable(AssetManager assets, String assetName) throws IOException {
        byte[] data;
        try (InputStream in = assets.open(assetName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            data = out.toByteArray();
        }
        GifHeader header = new GifHeaderParser().setData(data).parseHeader();
        if (header.getStatus() != GifDecoder.STATUS_OK || header.getNumFrames() == 0) {
            throw new IOException("Not a GIF: " + assetName);
        }
        decoder = new StandardGifDecoder(new BitmapProvider(), header, ByteBuffer.wrap(data));
        loopCount = header.getNumFrames() > 0 ? decoder.getNetscapeLoopCount() : 0;
        decoder.advance();
        frame = decoder.getNextFrame();
        start();
    }

    /** How many times the animation plays; 0 is forever. */
    public void setLoopCount(int loopCount) {
        // Any int is taken; android-gif-drawable throws IllegalArgumentException outside 0 to
        // 65535.
        this.loopCount = loopCount;
    }

    public void addAnimationListener(AnimationListener listener) {
        listeners.add(listener);
    }

    @Override
    public void start() {
        if (running) return;
        running = true;
        handler.postAtTime(this, SystemClock.uptimeMillis() + decoder.getNextDelay());
    }

    @Override
    public void stop() {
        running = false;
        handler.removeCallbacks(this);
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    /** Shows the next frame; after the last one, counts the loop and stops once loopCount loops have played. */
    @Override
    public void run() {
        if (!running) return;
        boolean lastFrame = decoder.getCurrentFrameIndex() == decoder.getFrameCount() - 1;
        if (lastFrame) {
            loopsDone++;
            for (AnimationListener l : listeners) l.onAnimationCompleted(loopsDone - 1);
            if (loopCount != 0 && loopsDone >= loopCount) {
                running = false;
                return;
            }
        }
        decoder.advance();
        Bitmap next = decoder.getNextFrame();
        if (next != null) frame = next;
        invalidateSelf();
        handler.postAtTime(this, SystemClock.uptimeMillis() + Math.max(decoder.getNextDelay(), 10));
    }

    @Override
    public void draw(Canvas canvas) {
        if (frame != null) canvas.drawBitmap(frame, null, getBounds(), paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return decoder.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return decoder.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /** Plain allocations for the decoder's frames and buffers. */
    private static final class BitmapProvider implements GifDecoder.BitmapProvider {
        public Bitmap obtain(int width, int height, Bitmap.Config config) {
            return Bitmap.createBitmap(width, height, config);
        }

        public void release(Bitmap bitmap) {
        }

        public byte[] obtainByteArray(int size) {
            return new byte[size];
        }

        public void release(byte[] bytes) {
        }

        public int[] obtainIntArray(int size) {
            return new int[size];
        }

        public void release(int[] array) {
        }
    }
}
