/*
 * Callback pair: one gets the clicked KeyboardButtonEnum key, the other marks a ripple animation's
 * end.
 */
package moo.locker.listener;

import moo.locker.enums.KeyboardButtonEnum;

public interface KeyboardButtonClickedListener {
    void onKeyboardClick(KeyboardButtonEnum key);
    void onRippleAnimationEnd();
}
