/*
 * Turns the screen-capture grant into a MediaProjection. The first startCapture creates an
 * ImageReader the size of the real display and a mirroring virtual display that feeds it. Each
 * capture waits the given delay on the main thread, takes the latest frame, copies it into a
 * bitmap and reports through CaptureCallback: start, then success or error, then finished. The
 * reader and display are reused across captures until release stops them all.
 */
package com.norvinor.translate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import java.nio.ByteBuffer;

/**
 * Takes screenshots through the MediaProjection that the user granted (the activity result of the
 * screen-capture prompt), mirrored into an ImageReader.
 */
public class ScreenCapture {
    public interface CaptureCallback {
        void onCaptureStart();

        void onCaptureSuccess(Bitmap bitmap);

        void onCaptureError(String message);

        void onCaptureFinished();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int width;
    private final int height;
    private final int density;
    private MediaProjection projection;
    private ImageReader imageReader;
    private VirtualDisplay virtualDisplay;

    public ScreenCapture(Activity activity, int resultCode, Intent data) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        width = metrics.widthPixels;
        height = metrics.heightPixels;
        density = metrics.densityDpi;
        MediaProjectionManager manager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // Left null when the service is unavailable; startCapture then calls only onCaptureError,
        // with neither start nor finished.
        projection = manager == null ? null : manager.getMediaProjection(resultCode, data);
    }

    /**
     * Waits delayMs (so the prompt or the menu has left the screen), then takes one frame.
     */
    public void startCapture(int delayMs, final CaptureCallback callback) {
        if (projection == null) {
            callback.onCaptureError("无法获取录屏权限，请重试");
            return;
        }
        callback.onCaptureStart();
        if (virtualDisplay == null) {
            // Holds up to two frames; acquireLatestImage later returns the newest one.
            imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
            // Registered before createVirtualDisplay, which recent Android versions require of a
            // projection; the empty callback reacts to nothing.
            projection.registerCallback(new MediaProjection.Callback() {
            }, handler);
            virtualDisplay = projection.createVirtualDisplay("aiwu-translate", width, height, density,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, handler);
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                deliverFrame(callback);
            }
        }, delayMs);
    }

    private void deliverFrame(CaptureCallback callback) {
        // A null image means no frame has reached the reader yet, or release has already closed
        // it.
        Image image = imageReader == null ? null : imageReader.acquireLatestImage();
        if (image == null) {
            callback.onCaptureError("截图失败，请重试");
            callback.onCaptureFinished();
            return;
        }
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer();
        // Rows can be wider than the picture: with width 1080, pixel stride 4 and row stride 4352,
        // the padding is 32 bytes, so the buffer goes into a 1088-pixel-wide bitmap and the crop
        // below keeps the left 1080.
        int rowPadding = plane.getRowStride() - plane.getPixelStride() * width;
        Bitmap padded = Bitmap.createBitmap(width + rowPadding / plane.getPixelStride(), height, Bitmap.Config.ARGB_8888);
        padded.copyPixelsFromBuffer(buffer);
        // The image goes back to the reader once its pixels are copied, which frees one of its two
        // slots.
        image.close();
        Bitmap bitmap = Bitmap.createBitmap(padded, 0, 0, width, height);
        callback.onCaptureSuccess(bitmap);
        callback.onCaptureFinished();
    }

    public void release() {
        // Releases the display first, then the reader it draws into, then the projection; after
        // this, startCapture reports an error because the projection is gone.
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
        if (projection != null) {
            projection.stop();
            projection = null;
        }
    }
}
