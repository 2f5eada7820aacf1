package moo.locker.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;

import androidx.core.content.ContextCompat;

import moo.locker.core.App;

/**
 * init must run before any method here except getString(int), which falls back to App when no
 * context is set.
 */
public class ResourcesUtil {
    private static Resources sRes;
    private static Context sContext;

    public static int getColor(int resId) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return sRes.getColor(resId, sContext.getTheme());
        } else {
            return sRes.getColor(resId);
        }
    }

    public static int getDrawable(String name) {
        // Returns 0 when no drawable has this name.
        return sRes.getIdentifier(name, "drawable", sContext.getPackageName());
    }

    public static String getString(String name) {
        int resId = sRes.getIdentifier(name, "string", sContext.getPackageName());
        // An unknown name returns the name itself, so a missing key shows as raw text.
        if (resId == 0) {
            return name;
        }
        return sRes.getString(resId);
    }

    public static CharSequence getText(int id) {
        return sContext.getText(id);
    }

    public static void init(Context res) {
        sContext = res;
        sRes = sContext.getResources();
    }

    public static Drawable getDrawable(int id){
        return ContextCompat.getDrawable(sContext,id);
    }
    public static String getString(int id){
        return (sContext != null) ? sContext.getString(id) : App.getInstance().getString(id);
    }
}
