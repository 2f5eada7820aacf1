package com.screenshot;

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
import android.os.HandlerThread;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Screen capture through MediaProjection: the capture prompt's result mirrors the screen into an
 * ImageReader, and screenshot() writes its latest frame to directory/screenshot_<fileName>.jpg,
 * where ScreenshotController.findScreenshotPath looks.
 */
public class ScreenshotSolver {
    private final String directory;
    private final String fileName;

    private MediaProjectionManager projectionManager;
    private MediaProjection mediaProjection;
    private VirtualDisplay virtualDisplay;
    private ImageReader imageReader;
    private HandlerThread captureThread;
    private Handler captureHandler;

    public ScreenshotSolver(String directory, String fileName) {
        this.directory = directory;
        this.fileName = fileName;
    }

    public void callForTheProjectionManager(Activity activity) {
        projectionManager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    }

    // Frames arrive on this thread, off the main thread
    public void startCaptureHandlingThread() {
        captureThread = new HandlerThread("screenshot_capture");
        captureThread.start();
        captureHandler = new Handler(captureThread.getLooper());
    }

    // The system's capture prompt
    public Intent createCaptureIntent() {
        return projectionManager.createScreenCaptureIntent();
    }

    // Called with the prompt's approval: the screen is mirrored from here until stopHandler
    public void afterActivityResult(Activity activity, int resultCode, Intent data) {
        mediaProjection = projectionManager.getMediaProjection(resultCode, data);
        if (mediaProjection == null) {
            return;
        }

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        imageReader = ImageReader.newInstance(metrics.widthPixels, metrics.heightPixels, PixelFormat.RGBA_8888, 2);

        // A callback must be registered before the virtual display (API 34)
        mediaProjection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                if (virtualDisplay != null) {
                    virtualDisplay.release();
                    virtualDisplay = null;
                }
            }
        }, captureHandler);
        virtualDisplay = mediaProjection.createVirtualDisplay("screenshot", metrics.widthPixels, metrics.heightPixels,
                metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(),
                null, captureHandler);
    }

    // Writes the latest frame; does nothing before a projection or after stopHandler
    public void screenshot() {
        if (imageReader == null) {
            return;
        }
        Image image = imageReader.acquireLatestImage();
        if (image == null) {
            return;
        }

        try {
            Image.Plane plane = image.getPlanes()[0];
            int pixelStride = plane.getPixelStride();
            int rowPadding = plane.getRowStride() - pixelStride * image.getWidth();
            Bitmap padded = Bitmap.createBitmap(image.getWidth() + rowPadding / pixelStride, image.getHeight(),
                    Bitmap.Config.ARGB_8888);
            padded.copyPixelsFromBuffer(plane.getBuffer());
            Bitmap bitmap = Bitmap.createBitmap(padded, 0, 0, image.getWidth(), image.getHeight());

            File dir = new File(directory);
            dir.mkdirs();
            try (FileOutputStream out = new FileOutputStream(new File(dir, "screenshot_" + fileName + ".jpg"))) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            image.close();
        }
    }

    // Ends the capture: the virtual display, the projection and the capture thread
    public void stopHandler() {
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
        if (captureThread != null) {
            captureThread.quitSafely();
            captureThread = null;
        }
    }
}
