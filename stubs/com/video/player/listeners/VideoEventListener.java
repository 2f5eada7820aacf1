// Stand-in for the embedded video player's event listener (no registry serves this renamed player).
package com.video.player.listeners;

import com.video.player.PlayerConstants;
import com.video.player.VideoControllerHost;

/**
 * Every event has an empty default, so a listener implements only the ones it needs.
 */
public interface VideoEventListener {
    /** The player view is set up and hands out its controller. */
    default void onPlayerReady(VideoControllerHost host, String videoId) {
    }

    /** The player view was released. */
    default void onPlayerClosed() {
    }

    /** A page given to VideoPlayerView.loadVideo has loaded. */
    default void onReady() {
    }

    default void onStateChanged(PlayerConstants.PlayerState state) {
    }

    default void onError(PlayerConstants.PlayerError error) {
    }

    default void onTimeUpdate(float elapsed) {
    }
}
