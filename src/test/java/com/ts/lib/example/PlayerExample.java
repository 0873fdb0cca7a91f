package com.ts.lib.example;

import android.app.Application;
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

/**
 * Example: plays the file path or http(s) URL given as -Dmedia=... to its end under Robolectric.
 * Run: mvn -q test -Dtest=PlayerExample -Dredirect.test.output=false -Dmedia=/path/to/clip.wav
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerExample {

    @Test
    public void play() throws InterruptedException {
        String media = System.getProperty("media");
        if (media == null) {
            throw new IllegalArgumentException("give the media: -Dmedia=/path/to/file or -Dmedia=http://...");
        }
        Uri uri = media.matches("(?i)https?://.*") ? Uri.parse(media) : Uri.fromFile(new File(media));
        Application app = RuntimeEnvironment.getApplication();

        TsPlayer player = new TsPlayer.Builder(app).build();
        boolean[] finished = {false};
        player.addListener(new Player.PlayerListener() {
            @Override
            public void onPrepared() {
                System.out.println("onPrepared, duration " + player.getDuration() + " ms");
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
            public void onVideoSizeChanged(VideoSize videoSize) {
                System.out.println("onVideoSizeChanged " + videoSize.width + "x" + videoSize.height);
            }

            @Override
            public void onNetworkTypeChanged(int type, String url) {
                System.out.println("onNetworkTypeChanged " + type + " " + url);
            }

            @Override
            public void onCompletion() {
                System.out.println("onCompletion");
                finished[0] = true;
            }

            @Override
            public void onError(int code, String name) {
                System.out.println("onError " + code + " " + name);
                finished[0] = true;
            }
        });
        player.setDataSource(new MediaDataSource(uri, null));
        player.prepare();
        player.play();
        // Robolectric's clock stands still: the host advances it until playback ends.
        for (int i = 0; i < 6000 && !finished[0]; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            Thread.sleep(2);
        }
        System.out.println("duration " + player.getDuration() + " ms, position " + player.getCurrentPosition()
                + " ms, buffered " + player.getBufferedPosition() + " ms");
        player.release();
    }
}
