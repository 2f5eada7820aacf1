package moo.locker.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * The screen width in pixels, measured by init (App.init and the dialogs that size themselves from
 * it call it first).
 */
public class ScreenSizeUtil {
    private static int sWidth;

    public static void init(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        sWidth = metrics.widthPixels;
    }

    public static int width() {
        return sWidth;
    }
}
