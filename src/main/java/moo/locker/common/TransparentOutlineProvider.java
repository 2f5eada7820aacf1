package moo.locker.common;

import android.annotation.TargetApi;
import android.graphics.Outline;
import android.os.Build;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * The view's background outline at zero alpha, so an elevated view on a transparent background
 * casts no shadow.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class TransparentOutlineProvider extends ViewOutlineProvider {
    @Override
    public void getOutline(View view, Outline outline) {
        ViewOutlineProvider.BACKGROUND.getOutline(view, outline);
        outline.setAlpha(0f);
    }
}
