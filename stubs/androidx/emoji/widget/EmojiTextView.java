// Stand-in for androidx.emoji:emoji(-appcompat) EmojiTextView (not served): the plain widget, emoji drawn by the system font.
package androidx.emoji.widget;

import android.content.Context;
import android.util.AttributeSet;

public class EmojiTextView extends android.widget.TextView {
    public EmojiTextView(Context context) {
        super(context);
    }

    public EmojiTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmojiTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
