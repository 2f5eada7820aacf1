// Stand-in for the device's screen capture (MediaProjection and the frames of its virtual display), which Robolectric lacks.
package com.screenshot;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The screen is the host's part: {@link #screen} is what the device shows, and a virtual display
 * mirrors it into its surface (an ImageReader's), whose images read it as RGBA pixels.
 */
public final class ScreenProjection {
    /** What the device's screen shows now; null shows a white screen. */
    public static Bitmap screen;

    /** The capture prompt's approval gives a projection, as the system's own prompt would. */
    @Implements(MediaProjectionManager.class)
    public static class ShadowProjectionManager {
        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
            return resultCode == Activity.RESULT_OK && resultData != null
                    ? Shadow.newInstanceOf(MediaProjection.class) : null;
        }
    }

    @Implements(MediaProjection.class)
    public static class ShadowProjection {
        private final Map<MediaProjection.Callback, Handler> callbacks = new LinkedHashMap<>();

        @Implementation
        protected void registerCallback(MediaProjection.Callback callback, Handler handler) {
            callbacks.put(callback, handler);
        }

        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                Surface surface, VirtualDisplay.Callback callback, Handler handler) {
            // as Android 14 does for an app that targets it
            if (callbacks.isEmpty()) {
                throw new IllegalStateException("Must register a callback before starting capture");
            }
            // the mirror's first frame
            Canvas canvas = surface.lockCanvas(null);
            surface.unlockCanvasAndPost(canvas);
            return ReflectionHelpers.callConstructor(VirtualDisplay.class,
                    ClassParameter.from(android.hardware.display.DisplayManagerGlobal.class, null),
                    ClassParameter.from(android.view.Display.class, null),
                    ClassParameter.from(android.hardware.display.IVirtualDisplayCallback.class, null),
                    ClassParameter.from(Surface.class, surface));
        }

        @Implementation
        protected void stop() {
            for (Map.Entry<MediaProjection.Callback, Handler> e : callbacks.entrySet()) {
                Handler handler = e.getValue() != null ? e.getValue() : new Handler();
                handler.post(e.getKey()::onStop);
            }
        }
    }

    /** A mirrored frame: the screen's pixels at the image's size, RGBA, rows without padding. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class ShadowMirroredImage extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject
        private Object image;

        @Implementation
        protected Image.Plane[] getPlanes() {
            final int width = ((Image) image).getWidth();
            final int height = ((Image) image).getHeight();
            Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            if (screen == null) {
                frame.eraseColor(0xFFFFFFFF);
            } else {
                frame = Bitmap.createScaledBitmap(screen, width, height, false);
            }
            final ByteBuffer pixels = ByteBuffer.allocate(width * height * 4);
            frame.copyPixelsToBuffer(pixels);
            pixels.rewind();
            return new Image.Plane[]{new Image.Plane() {
                @Override
                public int getRowStride() {
                    return width * 4;
                }

                @Override
                public int getPixelStride() {
                    return 4;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return pixels;
                }
            }};
        }
    }

    private ScreenProjection() {
    }
}
