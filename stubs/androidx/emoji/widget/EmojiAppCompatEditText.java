// Stand-in for androidx.emoji:emoji(-appcompat) EmojiAppCompatEditText (not served): the plain widget, emoji drawn by the system font.
package androidx.emoji.widget;

import android.content.Context;
import android.util.AttributeSet;

public class EmojiAppCompatEditText extends androidx.appcompat.widget.AppCompatEditText {
    public EmojiAppCompatEditText(Context context) {
        super(context);
    }

    public EmojiAppCompatEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmojiAppCompatEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
