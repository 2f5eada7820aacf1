// Stand-in for the embedded video player's view (no registry serves this renamed player).
package com.video.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.video.player.listeners.VideoEventListener;

/**
 * Renders no video: it holds the custom controls inflated into it and the page last given to
 * loadVideo, and hands its listener the controller once initialised.
 */
public class VideoPlayerView extends FrameLayout implements LifecycleObserver {
    private final VideoControllerHost host = new VideoControllerHost();
    private VideoEventListener listener;
    private String url;
    private String html;

    public VideoPlayerView(Context context) {
        super(context);
    }

    public VideoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public View inflateCustomUi(int layoutId) {
        return LayoutInflater.from(getContext()).inflate(layoutId, this, true);
    }

    public void initialize(final VideoEventListener listener, boolean handleNetworkEvents) {
        this.listener = listener;
        host.addListener(listener);
        new Handler(Looper.getMainLooper()).post(() -> listener.onPlayerReady(host, host.getVideoId()));
    }

    public void loadVideo(String url, String html) {
        this.url = url;
        this.html = html;
        host.dispatchReady();
    }

    public void reset() {
        url = null;
        html = null;
        host.clear();
    }

    public String getUrl() {
        return url;
    }

    public String getHtml() {
        return html;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void release() {
        reset();
        if (listener != null) {
            listener.onPlayerClosed();
            listener = null;
        }
    }
}
