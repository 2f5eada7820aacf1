/*
 * Two callbacks: one for a home press and one for a home long press.
 */
package moo.locker.listener;

public interface OnHomePressedListener {
    void onHomePressed();
    void onHomeLongPressed();
}
