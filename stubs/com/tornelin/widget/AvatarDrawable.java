// Stand-in for an avatar library's AvatarDrawable (not served): a round avatar, the picture or a letter placeholder, with a border.
package com.tornelin.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class AvatarDrawable extends Drawable {

    /** Where the shading that makes the avatar look like a ball is drawn. */
    public enum VolumetricType { NONE, ALL, DRAWABLE, PLACEHOLDER }

    private final Builder b;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AvatarDrawable(Builder builder) {
        this.b = builder;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        int size = b.size > 0 ? b.size : Math.min(bounds.width(), bounds.height());
        if (size <= 0) return;
        float cx = bounds.isEmpty() ? size / 2f : bounds.exactCenterX();
        float cy = bounds.isEmpty() ? size / 2f : bounds.exactCenterY();
        float radius = size / 2f;
        float inner = radius - b.borderWidth;

        if (b.borderWidth > 0) {
            paint.setShader(null);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(b.borderColor);
            canvas.drawCircle(cx, cy, radius, paint);
        }

        boolean placeholder = b.drawable == null;
        if (placeholder) {
            paint.setShader(null);
            paint.setColor(b.backgroundColor);
            canvas.drawCircle(cx, cy, inner, paint);
            if (b.text != null && !b.text.isEmpty()) {
                paint.setColor(b.textColor);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(b.textSize > 0 ? b.textSize : size / 3f);
                if (b.typeface != null) paint.setTypeface(b.typeface);
                float baseline = cy - (paint.descent() + paint.ascent()) / 2f;
                canvas.drawText(b.text, cx, baseline, paint);
            }
        } else {
            Bitmap bitmap = toBitmap(b.drawable, (int) (inner * 2));
            paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            canvas.save();
            canvas.translate(cx - inner, cy - inner);
            canvas.drawCircle(inner, inner, inner, paint);
            canvas.restore();
            paint.setShader(null);
        }

        VolumetricType v = b.volumetricType;
        if (v == VolumetricType.ALL
                || (v == VolumetricType.PLACEHOLDER && placeholder)
                || (v == VolumetricType.DRAWABLE && !placeholder)) {
            paint.setShader(new RadialGradient(cx - inner / 3, cy - inner / 3, inner * 1.5f,
                    Color.argb(40, 255, 255, 255), Color.argb(60, 0, 0, 0), Shader.TileMode.CLAMP));
            canvas.drawCircle(cx, cy, inner, paint);
            paint.setShader(null);
        }
    }

    private static Bitmap toBitmap(Drawable drawable, int side) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return Bitmap.createScaledBitmap(((BitmapDrawable) drawable).getBitmap(), Math.max(side, 1), Math.max(side, 1), true);
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(side, 1), Math.max(side, 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    @Override
    public int getIntrinsicWidth() {
        return b.size > 0 ? b.size : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return b.size > 0 ? b.size : -1;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public static class Builder {
        Drawable drawable;
        String text;
        int size;
        int textColor = Color.WHITE;
        float textSize;
        int borderColor = Color.WHITE;
        int borderWidth;
        int backgroundColor = Color.GRAY;
        VolumetricType volumetricType = VolumetricType.NONE;
        Typeface typeface;

        public Builder setDrawable(Drawable drawable) { this.drawable = drawable; return this; }
        public Builder setText(String text) { this.text = text; return this; }
        public Builder setSize(int size) { this.size = size; return this; }
        public int getSize() { return size; }
        public Builder setTextColor(int color) { this.textColor = color; return this; }
        public Builder setTextSize(float size) { this.textSize = size; return this; }
        public Builder setBorderColor(int color) { this.borderColor = color; return this; }
        public Builder setBorderWidth(int width) { this.borderWidth = width; return this; }
        public Builder setBackgroundColor(int color) { this.backgroundColor = color; return this; }
        public Builder setVolumetricType(VolumetricType type) { this.volumetricType = type; return this; }
        public Builder setTypeface(Typeface typeface) { this.typeface = typeface; return this; }
        public AvatarDrawable build() { return new AvatarDrawable(this); }
    }
}
