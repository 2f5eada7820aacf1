// Stand-in for the embedded video player's controller (no registry serves this renamed player).
package com.video.player;

import android.os.Handler;
import android.os.Looper;

import com.video.player.listeners.VideoEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays nothing: it records what is loaded, played, paused and muted, and tells its listeners the
 * state each call leads to, on the main thread. A video that a test's failNextLoad names can't be
 * played: its next load ends in the given error.
 */
public class VideoControllerHost {
    private static final Map<String, PlayerConstants.PlayerError> failing = new HashMap<>();
    private final List<VideoEventListener> listeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String videoId;
    private float startSeconds;
    private boolean muted;
    private PlayerConstants.PlayerState state = PlayerConstants.PlayerState.UNSTARTED;

    public boolean addListener(VideoEventListener listener) {
        if (listeners.contains(listener)) {
            return false;
        }
        return listeners.add(listener);
    }

    public boolean removeListener(VideoEventListener listener) {
        return listeners.remove(listener);
    }

    /** The video's side, called by a test: its next load fails with this error (e.g. the video was removed). */
    public static void failNextLoad(String videoId, PlayerConstants.PlayerError error) {
        failing.put(videoId, error);
    }

    public void loadVideo(String videoId, float startSeconds) {
        this.videoId = videoId;
        this.startSeconds = startSeconds;
        dispatchState(PlayerConstants.PlayerState.BUFFERING);
        final PlayerConstants.PlayerError error = failing.remove(videoId);
        if (error != null) {
            handler.post(() -> {
                for (VideoEventListener listener : new ArrayList<>(listeners)) {
                    listener.onError(error);
                }
            });
            return;
        }
        dispatchState(PlayerConstants.PlayerState.PLAYING);
    }

    public void play() {
        if (videoId != null) {
            dispatchState(PlayerConstants.PlayerState.PLAYING);
        }
    }

    public void pause() {
        if (state == PlayerConstants.PlayerState.PLAYING || state == PlayerConstants.PlayerState.BUFFERING) {
            dispatchState(PlayerConstants.PlayerState.PAUSED);
        }
    }

    public void mute(boolean muted) {
        this.muted = muted;
    }

    public String getVideoId() {
        return videoId;
    }

    public float getStartSeconds() {
        return startSeconds;
    }

    public boolean isMuted() {
        return muted;
    }

    public PlayerConstants.PlayerState getState() {
        return state;
    }

    void clear() {
        videoId = null;
        startSeconds = 0;
        state = PlayerConstants.PlayerState.UNSTARTED;
    }

    void dispatchReady() {
        handler.post(() -> {
            for (VideoEventListener listener : new ArrayList<>(listeners)) {
                listener.onReady();
            }
        });
    }

    private void dispatchState(final PlayerConstants.PlayerState newState) {
        state = newState;
        handler.post(() -> {
            for (VideoEventListener listener : new ArrayList<>(listeners)) {
                listener.onStateChanged(newState);
            }
        });
    }
}
