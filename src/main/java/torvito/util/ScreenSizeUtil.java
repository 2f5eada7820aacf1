package torvito.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * The screen width in pixels, measured once at start-up (App.onCreate) for the dialogs that size
 * themselves from it.
 */
public class ScreenSizeUtil {
    private static int screenWidth;

    public static void measureScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
    }

    public static int getScreenWidth() {
        return screenWidth;
    }
}
