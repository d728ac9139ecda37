/*
 * Runs one playback session against a 10 s stream served by Robolectric's ShadowMediaPlayer,
 * printing each listener callback and the player's state. Callbacks only print when advance moves
 * the main looper's clock. The steps are: prepare, play 2 s, pause and resume, seek to 6 s, switch
 * aspect, then run past the end. The VideoView must sit in a FrameLayout in the Activity's content
 * before init, since the aspect step reads its FrameLayout.LayoutParams back.
 */
package com.cydatro.plugin.api.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

import com.devbrackets.android.exomedia.ui.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;

/**
 * The library's example, run by `mvn -q test -Dtest=PlayerExample`. It does a host's part under
 * Robolectric and prints what the library reports.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerExample {
    /**
     * Used both to register the shadow's media info and to play, so the two uses must stay the
     * same string.
     */
    private static final String URL = "https://media.example/clip.mp4";

    @Test
    public void run() {
        // The device's part: a stream of 10 s.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(10_000, 0));

        // The host's part: an Activity whose content holds the VideoView.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout content = new FrameLayout(activity);
        VideoView videoView = new VideoView(activity);
        // Starts at zero size; the margins and size printed later are what the player applied to
        // these params.
        content.addView(videoView, new FrameLayout.LayoutParams(0, 0));
        activity.setContentView(content);

        // Every callback only prints, so the output order is the order in which the library
        // reports events.
        AbstractPlayer player = AbstractPlayer.init(activity, ExoPlayer.DECODER_HARDWARE, videoView, new OnEventListener() {
            @Override
            public void onEvent(AbstractPlayer p, String name, Object... values) {
                System.out.println("onEvent " + name + (values.length > 0 ? " " + Arrays.toString(values) : ""));
            }

            @Override
            public void onStart() {
                System.out.println("onStart");
            }

            @Override
            public void onPrepare() {
                System.out.println("onPrepare");
            }

            @Override
            public void onFinished() {
                System.out.println("onFinished");
            }
        }, null);
        System.out.println("player " + player.getPlayerName() + ", decoders " + AbstractPlayer.getDecodersJSON());

        player.play(URL);
        // Runs the pending prepare callback, then 2 s of playback, so the position prints as 2 of
        // 10 s.
        advance(2_000);
        System.out.println("playing " + player.isPlaying() + " at " + player.getCurrentPositionInSec()
                + " s of " + player.getDurationInSec() + " s");

        player.pause();
        // play() without a URL resumes the paused stream; the seek below only completes once
        // advance(0) runs the looper.
        player.play();
        player.setPositionInSec(6);
        advance(0);
        System.out.println("after seek at " + player.getCurrentPositionInSec() + " s");

        player.setAspect(AbstractPlayer.VideoAspect.FORMAT_16_9);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) videoView.getLayoutParams();
        System.out.println("aspect " + player.getAspect() + " of " + AbstractPlayer.getAspectList()
                + ": margins " + params.leftMargin + "," + params.topMargin
                + " size " + params.width + "x" + params.height + ", position " + player.getPositionJSON());

        // 10 s more passes the stream's end, so the player should report not playing.
        advance(10_000);
        System.out.println("playing " + player.isPlaying());
    }

    private static void advance(long millis) {
        // idleFor moves the paused main looper's clock by millis and runs each task due by then; 0
        // runs only tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
