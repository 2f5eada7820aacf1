/*
 * Single callback that reports an error for a given package name.
 */
package moo.locker.listener;

public interface OnErrorListener {
    void onErrorCallback(String packageName);
}
