// Stand-in for Facebook Audience Network's MediaView (an ad service's renderer, not had here): an empty frame.
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {
    public MediaView(Context context) {
        super(context);
    }
}
