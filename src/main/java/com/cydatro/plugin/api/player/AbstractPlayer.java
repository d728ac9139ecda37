/*
 * Defines the shared base for video players that wrap an ExoMedia VideoView and lay that view out
 * inside a rectangle within its parent FrameLayout. Subclasses supply playback, and the base
 * converts seconds to milliseconds. The base also keeps the target rectangle (mPosition), the
 * video's pixel size and an aspect mode, and recomputes the view's margins and size whenever any
 * of them changes. The static init returns the current player when its decoder matches the
 * requested one and otherwise builds a new ExoPlayer. Positions and the aspect list pass to
 * callers as JSON through one shared Gson instance.
 */
package com.cydatro.plugin.api.player;

import android.app.Activity;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.widget.FrameLayout;

import com.devbrackets.android.exomedia.ui.widget.VideoView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public abstract class AbstractPlayer {
    public static final String TAG = "TBPlayer/";
    private final String mPlayerName;
    private static final Gson GSON = new Gson();

    /**
     * Pixel rectangle where the video view is placed; a width or height of zero is replaced by the
     * display size at the next updateVideoAspect.
     */
    public static class Position {
        public int left;
        public int top;
        public int width;
        public int height;
    }

    /**
     * Aspect modes as plain int codes; setAspect accepts any int, and a code not listed here
     * leaves the layout params untouched apart from the relayout request.
     */
    public static class VideoAspect {
        public static final int FILL          = 0;
        public static final int BEST_FIT      = 1;
        public static final int FORMAT_16_9   = 2;
        public static final int FORMAT_4_3    = 3;
        public static final int FORMAT_1_1    = 4;
        public static final int FORMAT_2_21_1 = 5;
    }

    /**
     * Sent to callers as a JSON array by getAspectList, in the order of the codes 0 to 5.
     */
    protected static int[] mAspectList = new int[]{
        VideoAspect.FILL,
        VideoAspect.BEST_FIT,
        VideoAspect.FORMAT_16_9,
        VideoAspect.FORMAT_4_3,
        VideoAspect.FORMAT_1_1,
        VideoAspect.FORMAT_2_21_1
    };

    protected Position          mPosition;
    protected OnEventListener   mOnEventListener;
    protected VideoView         emVideoView;
    protected Activity          mActivity;
    /**
     * Video pixel size set by the subclass; it stays zero until known, which makes
     * updateVideoAspect fall back to filling the rectangle.
     */
    protected int               mVideoHeight;
    protected int               mVideoWidth;
    protected int               mAspect;
    public boolean              mAudioOnly;

    public abstract void play(String url);
    public abstract void play();
    public abstract void release();
    public abstract void pause();
    public abstract long getCurrentPositionInMillisec();
    public abstract void setPositionInMillisec(long position);
    public abstract long getDurationInMillisec();
    public abstract String getDecoder();
    public abstract boolean isPlaying();

    /**
     * Integer division truncates, so 1999 ms reads as 1 second.
     */
    public long getCurrentPositionInSec() {
        return getCurrentPositionInMillisec() / 1000;
    }

    public long getDurationInSec() {
        return getDurationInMillisec() / 1000;
    }

    public void setPositionInSec(long position) {
        setPositionInMillisec(position * 1000);
    }

    public String getPlayerName() {
        return mPlayerName;
    }

    /**
     * Lists only the hardware decoder, matching init, which can only create an ExoPlayer.
     */
    public static String getDecodersJSON() {
        return GSON.toJson(new String[]{ExoPlayer.DECODER_HARDWARE});
    }

    public static AbstractPlayer init(
            Activity activity,
            String decoder,
            VideoView videoView,
            OnEventListener onEventListener,
            Position position
    ) {
        return init(activity, decoder, null, videoView, onEventListener, position);
    }
    public static AbstractPlayer init(
        Activity activity,
        String decoder,
        AbstractPlayer currentPlayer,
        VideoView videoView,
        OnEventListener onEventListener,
        Position position
    ) {
        // Reuses the existing player only when its decoder name matches; in every other case a new
        // ExoPlayer is built whatever the decoder string is, and the old player is not released
        // here.
        if (currentPlayer != null && currentPlayer.getDecoder().equals(decoder)) return currentPlayer;

        return new ExoPlayer(activity, videoView, onEventListener, position);
    }


    protected AbstractPlayer(Activity activity, String playerName, VideoView videoView, OnEventListener onEventListener, Position pos) {
        mActivity = activity;
        mPlayerName = playerName;
        emVideoView = videoView;
        mOnEventListener = onEventListener;
        // A null position becomes an all-zero rectangle, which updateVideoAspect later widens to
        // the display size.
        mPosition = pos == null ? getDefaultPosition() : pos;
        mVideoHeight = 0;
        mVideoWidth  = 0;
        mAspect = VideoAspect.FILL;
    }

    /**
     * aspectRatio is height divided by width. If the rectangle is relatively taller than that,
     * width is kept and the height shrinks, centred vertically; otherwise height is kept and width
     * shrinks, centred horizontally. Example: a 1920x1080 rectangle at (0,0) with 4:3 (0.75) gives
     * 0.5625, which is not above 0.75, so width = 1080 / 0.75 = 1440 and leftMargin = (1920 -
     * 1440) / 2 = 240.
     */
    private void resizeByAspect(FrameLayout.LayoutParams videoParams, float aspectRatio){
        if ((float)mPosition.height / mPosition.width > aspectRatio) {
            int height = (int)(mPosition.width * aspectRatio);
            videoParams.topMargin = mPosition.top + (mPosition.height - height) / 2;
            videoParams.height = height;
            videoParams.width = mPosition.width;
            videoParams.leftMargin = mPosition.left;
        } else {
            int width = (int)(mPosition.height / aspectRatio);
            videoParams.leftMargin = mPosition.left + (mPosition.width - width) / 2;
            videoParams.width = width;
            videoParams.height = mPosition.height;
            videoParams.topMargin = mPosition.top;
        }
    }

    public void updateVideoAspect() {
        updateVideoAspect(false);
    }

    public void updateVideoAspect(boolean force) {
        Display display = mActivity.getWindowManager().getDefaultDisplay();
        Point outSize = new Point();
        // getRealSize reports the full display including areas used by system bars, while getSize
        // may exclude them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            display.getRealSize(outSize);
        } else {
            display.getSize(outSize);
        }

        // A zero width or height, or force, resets the size to the display size but keeps left and
        // top; this writes into the mPosition object, which may be the one a caller passed in.
        if (mPosition.height == 0 || mPosition.width == 0 || force) {
            mPosition.height = outSize.y;
            mPosition.width = outSize.x;
        }

        // The cast requires the view's parent to be a FrameLayout; any other parent throws
        // ClassCastException.
        FrameLayout.LayoutParams videoParams = (FrameLayout.LayoutParams) this.emVideoView.getLayoutParams();

        // Fill is used until both video dimensions are known, so BEST_FIT never divides by a zero
        // width.
        if ((mVideoHeight == 0 || mVideoWidth == 0) || mAspect == VideoAspect.FILL) {
            // Fill
            videoParams.leftMargin = mPosition.left;
            videoParams.width = mPosition.width;
            videoParams.height = mPosition.height;
            videoParams.topMargin = mPosition.top;
        } else if (mAspect == VideoAspect.BEST_FIT) {
            // BEST_FIT uses the video's own ratio; for example, 1280x720 gives 0.5625.
            resizeByAspect(videoParams, (float) mVideoHeight / mVideoWidth);
        } else if (mAspect == VideoAspect.FORMAT_16_9) {
            resizeByAspect(videoParams, 9f / 16f);
        } else if (mAspect == VideoAspect.FORMAT_4_3) {
            resizeByAspect(videoParams, 3f / 4f);
        } else if (mAspect == VideoAspect.FORMAT_1_1) {
            resizeByAspect(videoParams, 1);
        } else if (mAspect == VideoAspect.FORMAT_2_21_1) {
            // 0.4524887 is 1 / 2.21, the height-to-width ratio of a 2.21:1 frame.
            resizeByAspect(videoParams, 0.4524887f);
        }

        Log.d(TAG, String.format(
            "Resize layout (%d, %d, %d, %d) video (%d, %d)",
            videoParams.leftMargin, videoParams.topMargin, videoParams.width, videoParams.height,
            mVideoWidth, mVideoHeight
        ));

        // requestLayout makes the parent apply the new margins and size; invalidate redraws the
        // view.
        emVideoView.requestLayout();
        emVideoView.invalidate();
    }

    public void setAspect(int aspect) {
        this.mAspect = aspect;
        updateVideoAspect();
    }

    public int getAspect() {
        return mAspect;
    }

    public static String getAspectList() {
        return GSON.toJson(AbstractPlayer.mAspectList);
    }

    /**
     * Changes the rectangle in place; passing a width or height of 0 makes it snap to the display
     * size.
     */
    public void resize(int left, int top, int width, int height) {
        mPosition.left = left;
        mPosition.top = top;
        mPosition.width = width;
        mPosition.height = height;
        updateVideoAspect();
    }

    /**
     * Malformed JSON is printed and ignored, keeping the current position; a JSON null yields a
     * null Position, which setPosition turns into the default.
     */
    public void setPositionJson(String position) {
        try {
            setPosition(GSON.fromJson(position, Position.class));
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
    }

    public void setPosition(Position pos) {
        if (pos == null) this.mPosition = getDefaultPosition();
        else this.mPosition = pos;
        updateVideoAspect();
    }

    public String getPositionJSON() {
        return GSON.toJson(getPosition());
    }

    /**
     * Returns the live object, so a caller's edits take effect at the next layout update.
     */
    public Position getPosition() {
        return mPosition;
    }

    public void updateVideoSize() {
        updateVideoSize(false);
    }

    /**
     * Only delegates; force makes updateVideoAspect reset the rectangle's size to the display
     * size.
     */
    public void updateVideoSize(boolean force) {
        updateVideoAspect(force);
    }

    public void setDefaultPosition() {
        setPosition(getDefaultPosition());
    }

    /**
     * The zero size is what tells updateVideoAspect to fill the whole display.
     */
    private Position getDefaultPosition() {
        Position pos = new Position();
        pos.top = 0;
        pos.left = 0;
        pos.height = 0;
        pos.width = 0;
        return pos;
    }
}
