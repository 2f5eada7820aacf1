/*
 * Declares one no-argument, no-result method for callers to implement.
 */
package com.video.utils;

public interface Callback {
    public void call();
}
