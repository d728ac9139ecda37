package com.devbrackets.android.exomedia.ui.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;

import com.devbrackets.android.exomedia.core.video.scale.ScaleType;
import com.devbrackets.android.exomedia.listener.OnBufferUpdateListener;
import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnErrorListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;
import com.devbrackets.android.exomedia.listener.OnSeekCompletionListener;
import com.devbrackets.android.exomedia.listener.OnVideoSizeChangedListener;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Stand-in for ExoMedia 4's VideoView, which no registry here serves (see README). Playback is
 * handed on to android.media.MediaPlayer; no frames are drawn, since a renderer isn't rebuilt.
 */
public class VideoView extends View {
    private final MediaPlayer mediaPlayer = new MediaPlayer();

    public VideoView(Context context) {
        super(context);
    }

    /** Resets the player, sets the source and prepares it asynchronously. */
    public void setVideoURI(Uri uri) {
        mediaPlayer.reset();
        try {
            mediaPlayer.setDataSource(getContext(), uri);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        mediaPlayer.prepareAsync();
    }

    /** Returns the player to idle, ready for the next setVideoURI. */
    public void stopPlayback() {
        mediaPlayer.reset();
    }

    public void start() {
        mediaPlayer.start();
    }

    public void pause() {
        mediaPlayer.pause();
    }

    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    public long getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    public long getDuration() {
        return mediaPlayer.getDuration();
    }

    public void seekTo(long milliSeconds) {
        mediaPlayer.seekTo((int) milliSeconds);
    }

    /** Nothing to scale: no frames are drawn. */
    public void setScaleType(ScaleType scaleType) {
    }

    /** Nothing to measure: no frames are drawn. */
    public void setMeasureBasedOnAspectRatioEnabled(boolean enabled) {
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        mediaPlayer.setOnPreparedListener(mp -> listener.onPrepared());
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        mediaPlayer.setOnCompletionListener(mp -> listener.onCompletion());
    }

    /** The error is handled here, so MediaPlayer does not follow it with onCompletion. */
    public void setOnErrorListener(OnErrorListener listener) {
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            listener.onError(new IOException("MediaPlayer error " + what + ", extra " + extra));
            return true;
        });
    }

    public void setOnBufferUpdateListener(OnBufferUpdateListener listener) {
        mediaPlayer.setOnBufferingUpdateListener((mp, percent) -> listener.onBufferingUpdate(percent));
    }

    public void setOnSeekCompletionListener(OnSeekCompletionListener listener) {
        mediaPlayer.setOnSeekCompleteListener(mp -> listener.onSeekComplete());
    }

    public void setOnVideoSizedChangedListener(OnVideoSizeChangedListener listener) {
        mediaPlayer.setOnVideoSizeChangedListener((mp, width, height) -> listener.onVideoSizeChanged(width, height, 1f));
    }
}
