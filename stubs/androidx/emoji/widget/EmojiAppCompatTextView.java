// Stand-in for androidx.emoji:emoji(-appcompat) EmojiAppCompatTextView (not served): the plain widget, emoji drawn by the system font.
package androidx.emoji.widget;

import android.content.Context;
import android.util.AttributeSet;

public class EmojiAppCompatTextView extends androidx.appcompat.widget.AppCompatTextView {
    public EmojiAppCompatTextView(Context context) {
        super(context);
    }

    public EmojiAppCompatTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmojiAppCompatTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
