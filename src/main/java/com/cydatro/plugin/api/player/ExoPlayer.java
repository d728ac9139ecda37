/*
 * Hardware-decoder player that drives an ExoMedia VideoView and reports its lifecycle to an
 * OnEventListener. play(url) registers callbacks for buffering, preparation, completion, errors,
 * size changes and seeks, then sets the URI. When the video is prepared, playback starts;
 * completion or an error first stops the view and then notifies the listener. The isBuffering flag
 * keeps play() from starting between setting a URI and preparation. Size changes store the video
 * dimensions in the base class and trigger its relayout.
 */
package com.cydatro.plugin.api.player;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import com.devbrackets.android.exomedia.core.video.scale.ScaleType;
import com.devbrackets.android.exomedia.listener.OnBufferUpdateListener;
import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnErrorListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;
import com.devbrackets.android.exomedia.listener.OnSeekCompletionListener;
import com.devbrackets.android.exomedia.listener.OnVideoSizeChangedListener;
import com.devbrackets.android.exomedia.ui.widget.VideoView;

public class ExoPlayer extends AbstractPlayer {
    public static final String DECODER_HARDWARE = "hardware";

    private static final String PLAYER_NAME = "android-hw";
    private static final String TAG = AbstractPlayer.TAG + PLAYER_NAME;

    /**
     * True from setVideoURI until the prepared callback; play() refuses to start the view while it
     * is set.
     */
    private boolean isBuffering = false;
    private Runnable mRunnable = null;

    public ExoPlayer(Activity activity, VideoView videoView, OnEventListener onEventListener, Position position) {
        super(activity, PLAYER_NAME, videoView, onEventListener, position);
    }

    @Override
    public void play(String url) {
        Log.d(TAG, "Play " + url);
        try {
            // Forwards the buffered percentage as the event's single value.
            OnBufferUpdateListener bufferUpdateListener = (percent) -> {
                mOnEventListener.onEvent(ExoPlayer.this,"buffering_update", percent);
            };

            // Order: onStart, then the "prepared" event, then playback starts, and only then is
            // isBuffering cleared.
            OnPreparedListener preparedListener = () -> {
                mOnEventListener.onStart();
                mOnEventListener.onEvent(ExoPlayer.this,"prepared");
                emVideoView.start();
                isBuffering = false;
            };

            // release runs first and emits its own "release" event, so the listener sees
            // "release", then onFinished, then "complete".
            OnCompletionListener completionListener = new OnCompletionListener() {
                @Override
                public void onCompletion() {
                    ExoPlayer.this.release();
                    mOnEventListener.onFinished();
                    mOnEventListener.onEvent(ExoPlayer.this,"complete");
                }
            };

            OnErrorListener errorListener = new OnErrorListener() {
                @Override
                public boolean onError(Exception e) {
                    ExoPlayer.this.release();
                    mOnEventListener.onFinished();
                    mOnEventListener.onEvent(ExoPlayer.this,"error");
                    return false;
                }
            };

            emVideoView.setOnBufferUpdateListener(bufferUpdateListener);
            emVideoView.setOnPreparedListener(preparedListener);
            emVideoView.setOnCompletionListener(completionListener);
            emVideoView.setOnErrorListener(errorListener);

            // Turns off the view's own scaling and aspect-ratio measuring, leaving the frame size
            // to the layout params set by updateVideoAspect.
            emVideoView.setScaleType(ScaleType.NONE);
            emVideoView.setMeasureBasedOnAspectRatioEnabled(false);

            OnVideoSizeChangedListener onVideoSizeChangedListener = new OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio) {
                    // The size is stored before updateVideoSize so that BEST_FIT and the fill
                    // fallback use the new dimensions.
                    mVideoWidth = width;
                    mVideoHeight = height;
                    mOnEventListener.onEvent(ExoPlayer.this,"video_size_changed", width, height);
                    updateVideoSize();
                }
            };
            emVideoView.setOnVideoSizedChangedListener(onVideoSizeChangedListener);

            OnSeekCompletionListener seekCompletionListener = new OnSeekCompletionListener() {
                @Override
                public void onSeekComplete() {
                    mOnEventListener.onEvent(ExoPlayer.this,"seek_complete");
                }
            };
            emVideoView.setOnSeekCompletionListener(seekCompletionListener);

            Log.d(TAG, "start play");

            emVideoView.setVideoURI(Uri.parse(url));
            // Marks buffering until preparedListener clears it; onPrepare is signalled right after
            // the URI is set.
            isBuffering = true;
            mOnEventListener.onPrepare();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void release() {
        emVideoView.stopPlayback();
        mOnEventListener.onEvent(this,"release");
    }

    @Override
    public void play() {
        if ( emVideoView == null) {
            Log.w(TAG, "Resume is failed! MediaPlayer isn't initialize.");
            return;
        }
        // Does nothing while playing or before preparation; "resume" is sent only when start is
        // actually called.
        if (isPlaying() || isBuffering) return;
        emVideoView.start();
        mOnEventListener.onEvent(this,"resume");
    }

    @Override
    public void pause() {
        if (!isPlaying())return;
        emVideoView.pause();
        mOnEventListener.onEvent(this,"pause");
    }

    @Override
    public boolean isPlaying() {
        return emVideoView != null && emVideoView.isPlaying();
    }

    @Override
    public long getCurrentPositionInMillisec() {
        // When paused or stopped this reports 0, not the held position; the duration below follows
        // the same rule.
        if (!this.isPlaying())return 0;
        return emVideoView.getCurrentPosition();
    }

    @Override
    public long getDurationInMillisec() {
        if (!this.isPlaying())return 0;
        return emVideoView.getDuration();
    }

    @Override
    public void setPositionInMillisec(long position) {
        if (emVideoView != null) {
            try {
                // An IllegalStateException is logged and swallowed; a successful seek is reported
                // later through the "seek_complete" event.
                emVideoView.seekTo(position);
            } catch (IllegalStateException e) {
                Log.w(TAG, "!!! Can't setPosition");
                e.printStackTrace();
            }
        }
    }

    @Override
    public String getDecoder() {
        return DECODER_HARDWARE;
    }
}
