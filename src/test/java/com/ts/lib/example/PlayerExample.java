/*
 * Robolectric test that plays the file path or http(s) URL from the media system property and
 * prints each listener callback. It builds a TsPlayer, sets the source, prepares and plays. It
 * then steps the simulated clock until onCompletion or onError sets finished, and finally prints
 * duration, position and buffered position before releasing the player.
 */
package com.ts.lib.example;

import android.net.Uri;

import com.ts.lib.player.MediaDataSource;
import com.ts.lib.player.Player;
import com.ts.lib.player.TsPlayer;
import com.ts.lib.player.model.VideoSize;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;

/** Plays -Dmedia=(file path or http(s) URL) to its end and prints every callback; see README. */
@RunWith(RobolectricTestRunner.class)
public class PlayerExample {
    /**
     * volatile because callbacks may arrive on a player thread while the test thread polls the
     * flag.
     */
    private volatile boolean finished;

    @Test
    public void play() throws InterruptedException {
        String media = System.getProperty("media", "");
        Uri uri = media.matches("(?i)https?://.*") ? Uri.parse(media) : Uri.fromFile(new File(media));
        TsPlayer player = new TsPlayer.Builder(RuntimeEnvironment.getApplication()).build();
        player.addListener(new Player.PlayerListener() {
            @Override
            public void onPrepared() {
                System.out.println("onPrepared, duration " + player.getDuration());
            }

            @Override
            public void onInfo(int what, int extra) {
                System.out.println("onInfo " + what + " " + extra);
            }

            @Override
            public void onProgressChanged(Player.PositionInfo positionInfo) {
                System.out.println("onProgressChanged " + positionInfo);
            }

            @Override
            public void onVideoSizeChanged(VideoSize size) {
                System.out.println("onVideoSizeChanged " + size.width + "x" + size.height);
            }

            @Override
            public void onNetworkTypeChanged(int type, String url) {
                System.out.println("onNetworkTypeChanged " + type + " " + url);
            }

            @Override
            public void onCompletion() {
                System.out.println("onCompletion");
                finished = true;
            }

            @Override
            public void onError(int code, String name) {
                System.out.println("onError " + code + " " + name);
                finished = true;
            }
        });
        player.setDataSource(new MediaDataSource(uri, null));
        player.prepare();
        player.play();
        // Robolectric's clock stands still: the host advances it until playback ends.
        for (int i = 0; i < 6000 && !finished; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            Thread.sleep(2);
        }
        System.out.println("duration " + player.getDuration() + ", position " + player.getCurrentPosition()
                + ", buffered " + player.getBufferedPosition());
        // Runs even when the loop timed out, so the player is always released.
        player.release();
    }
}
