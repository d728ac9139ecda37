/*
 * Checks AbstractPlayer's hardware player against three scripted streams registered with
 * ShadowMediaPlayer: one that plays 10 s, one that fails 1 s in, and one that cannot be opened.
 * setUp builds a FrameLayout host and captures the MediaPlayer the VideoView creates. Listener
 * callbacks are recorded as strings in events and compared in order. Tests drive time only through
 * advance, and playPrepared clears events so later assertions see only what follows preparation.
 * Layout checks read the VideoView's FrameLayout.LayoutParams as "left,top widthxheight".
 */
package com.cydatro.plugin.api.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.FrameLayout;

import com.devbrackets.android.exomedia.ui.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private static final String URL = "https://media.example/clip.mp4";
    private static final String BROKEN_URL = "https://media.example/broken.mp4";
    private static final String MISSING_URL = "https://media.example/missing.mp4";
    // Robolectric's default display.
    private static final String DISPLAY_POSITION = "{\"left\":0,\"top\":0,\"width\":320,\"height\":470}";

    /**
     * Each callback appends one entry; events with values append the name followed by
     * Arrays.toString of the values, as in "buffering_update[40]".
     */
    private final List<String> events = new ArrayList<>();
    private final OnEventListener recorder = new OnEventListener() {
        @Override
        public void onEvent(AbstractPlayer player, String name, Object... values) {
            events.add(values.length == 0 ? name : name + Arrays.toString(values));
        }

        @Override
        public void onStart() {
            events.add("onStart");
        }

        @Override
        public void onPrepare() {
            events.add("onPrepare");
        }

        @Override
        public void onFinished() {
            events.add("onFinished");
        }
    };

    private Activity activity;
    private VideoView videoView;
    private MediaPlayer mediaPlayer;
    private AbstractPlayer player;

    @Before
    public void setUp() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(10_000, 0));
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(10_000, 0);
        // The error fires 1 s into playback, well before the 10 s end, so completion is never
        // reached for this stream.
        broken.scheduleErrorAtOffset(1_000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(BROKEN_URL), broken);
        // setDataSource on this source throws the IOException, which the VideoView rethrows as
        // UncheckedIOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(MISSING_URL), new IOException("not found"));
        // Keeps the MediaPlayer the VideoView creates, so fireVideoSize and the buffering test can
        // reach its registered listeners.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> mediaPlayer = created);

        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout content = new FrameLayout(activity);
        videoView = new VideoView(activity);
        // Zero-sized FrameLayout params to start with; layout() casts them back, so the player
        // must keep FrameLayout params.
        content.addView(videoView, new FrameLayout.LayoutParams(0, 0));
        activity.setContentView(content);
        player = AbstractPlayer.init(activity, ExoPlayer.DECODER_HARDWARE, videoView, recorder, null);
    }

    private static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void playPrepared() {
        player.play(URL);
        // advance(0) runs the prepare callback; events are then cleared so a test sees only what
        // follows preparation.
        advance(0);
        events.clear();
    }

    private String layout() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) videoView.getLayoutParams();
        return params.leftMargin + "," + params.topMargin + " " + params.width + "x" + params.height;
    }

    private void fireVideoSize(int width, int height) {
        // Reads MediaPlayer's private listener field and calls it directly, as the platform would
        // with the given size.
        MediaPlayer.OnVideoSizeChangedListener listener =
                ReflectionHelpers.getField(mediaPlayer, "mOnVideoSizeChangedListener");
        listener.onVideoSizeChanged(mediaPlayer, width, height);
    }

    @Test
    public void initChoosesTheHardwarePlayer() {
        assertEquals("android-hw", player.getPlayerName());
        assertEquals("hardware", player.getDecoder());
        assertEquals("[\"hardware\"]", AbstractPlayer.getDecodersJSON());
        // Re-init with the same decoder and an existing player hands back that same instance, even
        // with null context and view.
        assertSame(player, AbstractPlayer.init(null, "hardware", player, null, null, null));

        // The test expects a new instance whose decoder is still "hardware", the only entry
        // getDecodersJSON lists.
        AbstractPlayer other = AbstractPlayer.init(activity, "software", player, videoView, recorder, null);
        assertNotSame(player, other);
        assertEquals("hardware", other.getDecoder());
    }

    @Test
    public void playStartsOncePrepared() {
        player.play(URL);
        // onPrepare is reported during play itself; onStart and "prepared" wait for the looper to
        // run the prepare callback.
        assertEquals(List.of("onPrepare"), events);

        advance(0);
        assertEquals(List.of("onPrepare", "onStart", "prepared"), events);
        assertTrue(player.isPlaying());
        advance(1_500);
        // 1500 ms of playback reports 1 s, so seconds are truncated, not rounded.
        assertEquals(1, player.getCurrentPositionInSec());
    }

    @Test
    public void endOfStreamReleasesAndFinishes() {
        playPrepared();
        advance(10_000);
        // Reaching the 10 s end gives release, then onFinished, then complete, in that order.
        assertEquals(List.of("release", "onFinished", "complete"), events);
        assertFalse(player.isPlaying());
    }

    @Test
    public void mediaErrorReleasesAndFinishesOnce() {
        player.play(BROKEN_URL);
        advance(0);
        events.clear();
        advance(10_000);
        // The VideoView's error listener returns true, so MediaPlayer sends no completion after
        // the error; only this one sequence appears.
        assertEquals(List.of("release", "onFinished", "error"), events);

        // The released player plays the next stream.
        playPrepared();
        assertTrue(player.isPlaying());
    }

    @Test
    public void sourceThatCannotBeOpenedIsNotPrepared() {
        player.play(MISSING_URL);
        advance(1_000);
        // The test expects play not to throw and nothing to be reported, not even onPrepare.
        assertEquals(List.of(), events);
        assertFalse(player.isPlaying());
    }

    @Test
    public void pauseResumeAndRelease() {
        player.play(URL);
        player.play();
        player.pause();
        // play() and pause() before preparation report nothing.
        assertEquals(List.of("onPrepare"), events);

        advance(0);
        events.clear();
        player.pause();
        assertFalse(player.isPlaying());
        // A second pause while already paused adds no event, hence the single "pause" below.
        player.pause();
        player.play();
        assertTrue(player.isPlaying());
        player.release();
        assertFalse(player.isPlaying());
        assertEquals(List.of("pause", "resume", "release"), events);
    }

    @Test
    public void seekingAndTimes() {
        assertEquals(0, player.getCurrentPositionInMillisec());
        assertEquals(0, player.getDurationInMillisec());

        playPrepared();
        player.setPositionInSec(3);
        advance(0);
        assertEquals(List.of("seek_complete"), events);
        assertEquals(3_000, player.getCurrentPositionInMillisec());
        assertEquals(3, player.getCurrentPositionInSec());
        assertEquals(10_000, player.getDurationInMillisec());
        assertEquals(10, player.getDurationInSec());

        player.pause();
        // Once paused, both getters are expected to read 0 rather than the last position and
        // duration.
        assertEquals(0, player.getCurrentPositionInMillisec());
        assertEquals(0, player.getDurationInMillisec());
    }

    @Test
    public void videoSizeAndBuffering() {
        playPrepared();
        player.setAspect(AbstractPlayer.VideoAspect.BEST_FIT);
        fireVideoSize(1920, 1080);
        // Best fit in the 320x470 display: width 320 gives height 320*1080/1920 = 180, centred at
        // top (470-180)/2 = 145.
        assertEquals("0,145 320x180", layout());

        MediaPlayer.OnBufferingUpdateListener buffering =
                ReflectionHelpers.getField(mediaPlayer, "mOnBufferingUpdateListener");
        buffering.onBufferingUpdate(mediaPlayer, 40);
        assertEquals(List.of("video_size_changed[1920, 1080]", "buffering_update[40]"), events);
    }

    @Test
    public void aspectModesLayOutTheVideo() {
        assertEquals("[0,1,2,3,4,5]", AbstractPlayer.getAspectList());
        playPrepared();
        player.resize(10, 20, 1600, 900);
        player.setAspect(AbstractPlayer.VideoAspect.FORMAT_4_3);
        // Until a video size is reported, the 4:3 aspect leaves the 1600x900 box at 10,20 as given
        // to resize.
        assertEquals("10,20 1600x900", layout());

        fireVideoSize(640, 480);
        // For the 640x480 video in that box, aspect 1 is 900*4/3 = 1200 wide at left
        // 10+(1600-1200)/2 = 210. Aspect 4 is 900x900 at left 10+350 = 360. Aspect 5 is 723 high
        // at top 20+(900-723)/2 = 108, with the half pixel dropped.
        String[] expected = {
            "10,20 1600x900", "210,20 1200x900", "10,20 1600x900", "210,20 1200x900", "360,20 900x900", "10,108 1600x723"
        };
        for (int aspect = 0; aspect < expected.length; aspect++) {
            player.setAspect(aspect);
            assertEquals("aspect " + aspect, expected[aspect], layout());
        }
    }

    @Test
    public void placement() {
        player.resize(10, 20, 300, 200);
        assertEquals("10,20 300x200", layout());

        player.setPositionJson("{\"left\":5,\"top\":6,\"width\":100,\"height\":50}");
        assertEquals("5,6 100x50", layout());
        // Unparsable JSON leaves the previous placement in place.
        player.setPositionJson("{broken");
        assertEquals("{\"left\":5,\"top\":6,\"width\":100,\"height\":50}", player.getPositionJSON());
        player.updateVideoSize(true);
        // updateVideoSize(true) keeps left 5 and top 6 but takes the size from the 320x470
        // display.
        assertEquals("5,6 320x470", layout());

        // "null" resets the placement to the whole display, as does setDefaultPosition after a
        // resize.
        player.setPositionJson("null");
        assertEquals(DISPLAY_POSITION, player.getPositionJSON());
        player.resize(10, 20, 300, 200);
        player.setDefaultPosition();
        assertEquals(DISPLAY_POSITION, player.getPositionJSON());
        assertEquals("0,0 320x470", layout());
    }
}
