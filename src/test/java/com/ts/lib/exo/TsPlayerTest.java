package com.ts.lib.exo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.HandlerThread;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.Player;
import com.ts.lib.common.PlayerLibraryInfo;
import com.ts.lib.common.dump.EventDump;
import com.ts.lib.player.MediaDataSource;
import com.ts.lib.player.TsPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

/** The jobs of shared/JOBS.md, each through TsPlayer.Builder, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class TsPlayerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Media.Events events = new Media.Events();
    private final HandlerThread caller = new HandlerThread("caller");
    private TsExoPlayer player;

    private TsExoPlayer start(boolean withLooper, Uri uri) {
        TsPlayer.Builder builder = new TsPlayer.Builder(app);
        if (withLooper) {
            caller.start();
            builder.setLooper(caller.getLooper());
        }
        player = (TsExoPlayer) builder.build();
        player.addListener(events);
        if (uri != null) {
            player.setDataSource(new MediaDataSource(uri, null));
            player.prepare();
        }
        return player;
    }

    private Uri wav(int millis) throws IOException {
        return Uri.fromFile(Media.wavFile(app.getCacheDir(), millis));
    }

    /** ExoPlayer's own playback state. */
    private int state() {
        try {
            return Media.onPlayerThread(player, () -> player.player.getPlaybackState());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @After
    public void tearDown() {
        if (player != null) {
            player.release();
        }
        caller.quit();
    }

    @Test
    public void job1_buildsPlayerOnItsThreadWithModuleAndCrashDump() throws Exception {
        start(true, null);
        Thread playerThread = player.mHandler.getLooper().getThread();
        assertEquals("ts:player", playerThread.getName());
        assertSame(player.mHandler.getLooper(), player.player.getApplicationLooper());
        assertTrue(PlayerLibraryInfo.registeredModules().contains("ts.exo"));
        Media.await(() -> playerThread.getUncaughtExceptionHandler() == EventDump.getInstance().getDumpHandler());

        List<Throwable> handedOn = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        try {
            playerThread.getUncaughtExceptionHandler().uncaughtException(playerThread, new IllegalStateException("boom"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        File[] dumps = new File(app.getFilesDir(), "dump").listFiles();
        String dump = new String(Files.readAllBytes(dumps[0].toPath()));
        assertTrue(dump.contains("ts:player") && dump.contains("IllegalStateException: boom"));
        assertEquals(1, handedOn.size());
    }

    @Test
    public void job2_callbacksOnCallersLooperUntilListenerRemoved() throws Exception {
        start(true, wav(3000));
        Media.await(() -> events.has("prepared"));
        assertTrue(events.threads.stream().allMatch(t -> t == caller));
        player.removeListener(events);
        player.play();
        Media.await(player::isPlaying);
        assertFalse(events.has("info 3"));
    }

    @Test
    public void job3_playsLocalFileWithProgressToCompletionOnPlayerThread() throws Exception {
        start(false, wav(30000));
        Media.await(() -> events.has("prepared"));
        assertEquals("[info 701, prepared]", events.log.toString());
        player.play();
        Media.await(() -> events.has("progress"));
        assertTrue(player.mHandler.hasMessages(ExoPlayerImpl.MSG_POSITION_NOTIFY));
        Media.await(() -> events.has("completion"));
        assertTrue(String.join(",", events.log).matches("info 701,prepared,.*info 3,progress,.*completion,progress.*"));
        assertTrue(events.threads.stream().allMatch(t -> t == player.mHandler.getLooper().getThread()));
        assertNull(events.size);
    }

    @Test
    public void job4_reportsLocalVideoSizeRotatedOncePerSource() throws Exception {
        Uri uri = wav(3000);
        DataSource source = DataSource.toDataSource(app, uri);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
        start(false, uri);
        Media.await(() -> events.has("prepared"));
        player.prepare();
        player.play();
        Media.await(() -> events.has("completion"));
        assertEquals(1, events.count("size"));
        assertEquals("size 1080x1920", events.log.get(0));
        assertEquals(1080f / 1920f, events.size.pixelWidthHeightRatio, 1e-6);
    }

    @Test
    public void job5_playsNetworkSourceThroughCacheProxy() throws Exception {
        try (Media.Origin origin = new Media.Origin(Media.wav(3000), false)) {
            start(false, Uri.parse(origin.url));
            Media.await(() -> events.has("prepared"));
            String played = Media.onPlayerThread(player, () -> player.player.getCurrentMediaItem().localConfiguration.uri.toString());
            Uri proxied = Uri.parse(played);
            assertEquals("127.0.0.1", proxied.getHost());
            assertTrue(proxied.getPort() != Uri.parse(origin.url).getPort());
            assertEquals(origin.url, proxied.getPath().substring(1));
            player.play();
            Media.await(() -> events.has("completion"));
            assertEquals(3000, player.getBufferedPosition());
            assertEquals(1, origin.hits.get());
        }
    }

    @Test
    public void job6_transport() throws Exception {
        start(false, wav(3000));
        Media.await(() -> events.has("prepared"));
        player.setRepeatMode(Player.REPEAT_MODE_ALL);
        assertEquals(Player.REPEAT_MODE_ALL, player.getRepeatMode());
        player.setRepeatMode(Player.REPEAT_MODE_OFF);
        player.seekTo(1500);
        Media.await(() -> state() == Player.STATE_READY);
        assertEquals(1500, player.getCurrentPosition());
        player.play();
        player.pause();
        assertFalse(player.isPlaying() || player.getPlayWhenReady());
        assertTrue(events.has("info 3") && events.has("info 7"));
        player.play();
        Media.await(() -> events.has("completion"));
        // At the end play() starts again from 0: one more completion follows.
        long completions = events.count("completion");
        player.play();
        Media.await(() -> events.count("completion") == completions + 1);
        player.stop();
        assertEquals(Player.STATE_IDLE, state());
    }

    @Test
    public void job6_seekTypesMapToSeekParameters() throws Exception {
        start(false, null);
        SeekParameters[] expected = {SeekParameters.CLOSEST_SYNC, SeekParameters.EXACT,
                SeekParameters.PREVIOUS_SYNC, SeekParameters.NEXT_SYNC};
        for (int type = 0; type < 4; type++) {
            player.setSeekType(type);
            assertEquals(expected[type], Media.onPlayerThread(player, () -> player.player.getSeekParameters()));
        }
        player.setSeekType(9);
        assertEquals(SeekParameters.NEXT_SYNC, Media.onPlayerThread(player, () -> player.player.getSeekParameters()));
    }

    @Test
    public void job7_volumeAndSpeed() {
        start(false, null);
        player.setVolume(0.25f);
        player.setSpeed(1.5f);
        assertEquals(0.25f, player.getVolume(), 0f);
        assertEquals(1.5f, player.getSpeed(), 0f);
    }

    @Test
    public void job8_queriesFromCallerAndFromPlayerThread() throws Exception {
        start(false, null);
        Supplier<List<Object>> queries = () -> List.of(player.isPlaying(), player.getPlayWhenReady(),
                player.getCurrentPosition(), player.getDuration(), player.getBufferedPosition() > 0);
        List<Object> fromPlayerThread = new CopyOnWriteArrayList<>();
        player.addListener(new com.ts.lib.player.Player.PlayerListener() {
            @Override
            public void onPrepared() {
                fromPlayerThread.addAll(queries.get());
            }
        });
        player.setDataSource(new MediaDataSource(wav(3000), null));
        player.prepare();
        Media.await(() -> !fromPlayerThread.isEmpty());
        assertEquals(List.of(false, false, 0L, 3000L, true), fromPlayerThread);
        assertEquals(List.of(false, false, 0L, 3000L, true), queries.get());
    }

    @Test
    public void job9_missingSourceReportsExoPlayerError() throws Exception {
        start(false, Uri.fromFile(new File(app.getCacheDir(), "missing.wav")));
        Media.await(() -> events.count("error") > 0);
        assertTrue(events.has("error 2005 ERROR_CODE_IO_FILE_NOT_FOUND"));
    }

    @Test
    public void job9_networkSourcePlayedOfflineReportsNoNetwork() throws Exception {
        try (Media.Origin origin = new Media.Origin(Media.wav(3000), false)) {
            start(false, Uri.parse(origin.url));
            Media.await(() -> events.has("prepared"));
            shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
            player.play();
            Media.await(() -> events.count("error") > 0);
            assertTrue(events.has("error 2001 ERROR_CODE_IO_NETWORK_CONNECTION_FAILED"));
        }
    }

    @Test
    public void job10_networkChangeRecoversFailedPlayerExceptOnType1() throws Exception {
        File file = new File(app.getCacheDir(), "late.wav");
        start(false, Uri.fromFile(file));
        Media.await(() -> events.count("error") > 0);
        Files.write(file.toPath(), Media.wav(3000));
        player.onNetworkTypeChanged(1, "u1");
        Media.await(() -> events.has("network 1 u1"));
        assertEquals(Player.STATE_IDLE, state());
        player.onNetworkTypeChanged(2, "u2");
        Media.await(() -> player.getDuration() == 3000);
        assertTrue(events.has("network 2 u2"));
    }

    @Test
    public void job11_surfaceReachesExoPlayerAndNullWhenDestroyed() throws Exception {
        start(false, null);
        List<String> sizes = new CopyOnWriteArrayList<>();
        player.player.addListener(new Player.Listener() {
            @Override
            public void onSurfaceSizeChanged(int width, int height) {
                sizes.add(width + "x" + height);
            }
        });
        SurfaceView view = new SurfaceView(app);
        player.setVideoSurfaceView(view);
        Surface surface = new Surface(new SurfaceTexture(false));
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{SurfaceHolder.class}, (proxy, method, args) -> surface);
        SurfaceHolder.Callback callback = shadowOf(view).getFakeSurfaceHolder().getCallbacks().iterator().next();
        callback.surfaceCreated(holder);
        callback.surfaceDestroyed(holder);
        callback.surfaceCreated(holder);
        // ExoPlayer reports 0x0 for no surface and -1x-1 (unknown size) for a surface it was given.
        Media.await(() -> sizes.size() == 2);
        assertEquals(List.of("0x0", "-1x-1"), sizes);
    }

    @Test
    public void job12_releaseFreesPlayerCacheAndThreadWithFinalCompletion() throws Exception {
        try (Media.Origin origin = new Media.Origin(Media.wav(3000), false)) {
            start(true, Uri.parse(origin.url));
            Media.await(() -> events.has("prepared"));
            int proxyPort = Media.onPlayerThread(player, () -> player.player.getCurrentMediaItem().localConfiguration.uri.getPort());
            player.release();
            assertNull(player.player);
            player.mHandler.getLooper().getThread().join(2000);
            assertFalse(player.mHandler.getLooper().getThread().isAlive());
            Media.await(() -> events.has("completion"));
            try (Socket ignored = new Socket("127.0.0.1", proxyPort)) {
                throw new AssertionError("proxy still listening");
            } catch (IOException expected) {
                // the cache server is closed
            }
            player.release();
            assertTrue(ShadowLog.getLogsForTag("TS/player").stream().anyMatch(l -> l.msg.equals("player already released!")));
        }
    }

    @Test
    public void job12_releaseWaitsAtMost700MsForABusyPlayerThread() throws Exception {
        start(false, null);
        player.mHandler.post(() -> {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException ignored) {
                // ends the wait
            }
        });
        long started = System.nanoTime();
        player.release();
        long waitedMs = (System.nanoTime() - started) / 1_000_000;
        assertTrue("waited " + waitedMs, waitedMs >= 690 && waitedMs < 1400);
        assertTrue(player.player != null);
        Media.await(() -> player.player == null);
    }
}
