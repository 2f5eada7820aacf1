// Stand-in for BubbleImageView (not served by the registry): an ImageView that shows its picture inside a rounded speech bubble.
package com.bubbleview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class BubbleImageView extends ImageView {
    private final Path bubble = new Path();
    private final RectF body = new RectF();

    public BubbleImageView(Context context) {
        this(context, null);
    }

    public BubbleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        float radius = 8 * density;
        float arrow = 8 * density;
        int w = getWidth();
        int h = getHeight();
        bubble.reset();
        if (w > 0 && h > arrow) {
            // rounded body, with a small arrow under its middle
            body.set(0, 0, w, h - arrow);
            bubble.addRoundRect(body, radius, radius, Path.Direction.CW);
            bubble.moveTo(w / 2f - arrow, h - arrow);
            bubble.lineTo(w / 2f, h);
            bubble.lineTo(w / 2f + arrow, h - arrow);
            bubble.close();
            canvas.save();
            canvas.clipPath(bubble);
            super.onDraw(canvas);
            canvas.restore();
        } else {
            super.onDraw(canvas);
        }
    }
}
