package moo.locker.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import moo.locker.enums.KeyboardButtonEnum;
import moo.locker.listener.KeyboardButtonClickedListener;

/**
 * The PIN pad of layout_pin and layout_pin_lockscreen: rows 1 2 3, 4 5 6, 7 8 9 and 0 with
 * backspace. Each key is a Button tagged with its KeyboardButtonEnum; a tap tells the listener
 * the key, then that the key's press is over.
 */
public class KeyboardView extends LinearLayout implements View.OnClickListener {

    private static final KeyboardButtonEnum[][] ROWS = {
            {KeyboardButtonEnum.BUTTON_1, KeyboardButtonEnum.BUTTON_2, KeyboardButtonEnum.BUTTON_3},
            {KeyboardButtonEnum.BUTTON_4, KeyboardButtonEnum.BUTTON_5, KeyboardButtonEnum.BUTTON_6},
            {KeyboardButtonEnum.BUTTON_7, KeyboardButtonEnum.BUTTON_8, KeyboardButtonEnum.BUTTON_9},
            {null, KeyboardButtonEnum.BUTTON_0, KeyboardButtonEnum.BUTTON_CLEAR}
    };

    private KeyboardButtonClickedListener mKeyboardButtonClickedListener;

    public KeyboardView(Context context) {
        this(context, null);
    }

    public KeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        for (KeyboardButtonEnum[] keys : ROWS) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(HORIZONTAL);
            row.setGravity(Gravity.CENTER);
            for (KeyboardButtonEnum key : keys) {
                View cell;
                if (key == null) {
                    cell = new View(context);
                } else {
                    Button button = new Button(context);
                    button.setText(key == KeyboardButtonEnum.BUTTON_CLEAR
                            ? "\u232b" : String.valueOf(key.getButtonValue()));
                    button.setTag(key);
                    button.setOnClickListener(this);
                    cell = button;
                }
                row.addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            }
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    public void setKeyboardButtonClickedListener(KeyboardButtonClickedListener listener) {
        mKeyboardButtonClickedListener = listener;
    }

    @Override
    public void onClick(View view) {
        if (mKeyboardButtonClickedListener != null) {
            mKeyboardButtonClickedListener.onKeyboardClick((KeyboardButtonEnum) view.getTag());
            mKeyboardButtonClickedListener.onRippleAnimationEnd();
        }
    }
}
