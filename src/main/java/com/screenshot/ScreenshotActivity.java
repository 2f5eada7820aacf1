package com.screenshot;

import android.app.Activity;

/**
 * Screenshot screen; ScreenshotService takes its results through ResultCallback.
 */
public class ScreenshotActivity extends Activity {

    public interface ResultCallback {
        // The capture is ready to take
        void onReady();

        void onSuccess(String filePath);
    }
}
