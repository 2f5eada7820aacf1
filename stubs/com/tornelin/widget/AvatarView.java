// Stand-in for an avatar library's AvatarView (not served): a round image view that draws a letter placeholder while it has no picture.
package com.tornelin.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import androidx.appcompat.widget.AppCompatImageView;

public class AvatarView extends AppCompatImageView {
    private int textColor = Color.WHITE;
    private int backgroundPlaceholderColor = Color.GRAY;
    private String placeholderText;
    private AvatarDrawable.VolumetricType volumetricType = AvatarDrawable.VolumetricType.NONE;
    private Typeface textTypeface;
    private float textSizePercentage = 1f;
    private int borderColor = Color.WHITE;
    private int borderWidth;

    public AvatarView(Context context) {
        super(context);
    }

    public AvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AvatarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTextColor(int color) { textColor = color; invalidate(); }
    public int getTextColor() { return textColor; }
    public void setBackgroundPlaceholderColor(int color) { backgroundPlaceholderColor = color; invalidate(); }
    public int getBackgroundPlaceholderColor() { return backgroundPlaceholderColor; }
    public void setPlaceholderText(String text) { placeholderText = text; invalidate(); }
    public String getPlaceholderText() { return placeholderText; }
    public void setVolumetricType(AvatarDrawable.VolumetricType type) { volumetricType = type; invalidate(); }
    public AvatarDrawable.VolumetricType getVolumetricType() { return volumetricType; }
    public void setTextTypeface(Typeface typeface) { textTypeface = typeface; invalidate(); }
    public Typeface getTextTypeface() { return textTypeface; }
    /** The placeholder text's size as a share of the avatar's radius. */
    public void setTextSizePercentage(float percentage) { textSizePercentage = percentage; invalidate(); }
    public float getTextSizePercentage() { return textSizePercentage; }
    public void setBorderColor(int color) { borderColor = color; invalidate(); }
    public int getBorderColor() { return borderColor; }
    public void setBorderWidth(int width) { borderWidth = width; invalidate(); }
    public int getBorderWidth() { return borderWidth; }

    @Override
    protected void onDraw(Canvas canvas) {
        int size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0) return;
        Drawable picture = getDrawable();
        AvatarDrawable avatar = new AvatarDrawable.Builder()
                .setDrawable(picture)
                .setText(placeholderText)
                .setSize(size)
                .setTextColor(textColor)
                .setTextSize(size / 2f * textSizePercentage)
                .setBorderColor(borderColor)
                .setBorderWidth(borderWidth)
                .setBackgroundColor(backgroundPlaceholderColor)
                .setVolumetricType(volumetricType)
                .setTypeface(textTypeface)
                .build();
        avatar.setBounds(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + size, getPaddingTop() + size);
        avatar.draw(canvas);
    }
}
