/*
 * Drives a TsExoPlayer built by TsPlayer.Builder through real playback of generated WAV clips and
 * a local HTTP origin under Robolectric, recording every listener callback through a dynamic
 * proxy. Each test calls start to build the player (optionally on the caller HandlerThread's
 * looper), attach the recording listener and prepare a source; assertions then read the recorded
 * events, threads and arguments. Anything that touches the underlying ExoPlayer goes through
 * onPlayerThread, which posts to the player's handler and blocks for the result. tearDown releases
 * the player and quits the caller thread after each test.
 */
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
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SeekParameters;
import com.ts.lib.common.PlayerLibraryInfo;
import com.ts.lib.common.dump.EventDump;
import com.ts.lib.player.MediaDataSource;
import com.ts.lib.player.Player.PlayerListener;
import com.ts.lib.player.TsPlayer;
import com.ts.lib.player.model.VideoSize;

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
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.function.Supplier;

/** Each use of the player through TsPlayer.Builder, with the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class TsPlayerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Started only when start is asked for a looper; quit() in tearDown returns false without
     * effect if it never started.
     */
    private final HandlerThread caller = new HandlerThread("caller");
    /** Every callback as "name args", with the thread it came on and its arguments. */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Parallel to events: the thread each callback ran on, in the same order; callbacks may come
     * on the caller looper or the player thread, hence copy-on-write lists.
     */
    private final List<Thread> threads = new CopyOnWriteArrayList<>();
    /**
     * Every argument of every callback, flattened in arrival order across all callbacks.
     */
    private final List<Object> args = new CopyOnWriteArrayList<>();
    /**
     * The proxy records any PlayerListener method without a hand-written override; onInfo(701, 0),
     * for example, becomes the event "onInfo 701 0".
     */
    private final PlayerListener listener = (PlayerListener) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{PlayerListener.class}, (proxy, method, a) -> {
                StringBuilder event = new StringBuilder(method.getName());
                // Proxy hands a null array for methods without arguments, such as onPrepared.
                for (Object arg : a == null ? new Object[0] : a) {
                    event.append(' ').append(arg);
                    args.add(arg);
                }
                threads.add(Thread.currentThread());
                events.add(event.toString());
                return null;
            });
    private TsExoPlayer player;

    /**
     * withLooper starts the caller thread and makes its looper the callback looper; a null uri
     * leaves the player without a source, so a test can add its own listener or source first.
     */
    private void start(boolean withLooper, Uri uri) {
        TsPlayer.Builder builder = new TsPlayer.Builder(app);
        if (withLooper) {
            caller.start();
            builder.setLooper(caller.getLooper());
        }
        player = (TsExoPlayer) builder.build();
        player.addListener(listener);
        if (uri != null) {
            player.setDataSource(new MediaDataSource(uri, null));
            player.prepare();
        }
    }

    /**
     * Each call writes a new temp WAV of the given length into the app cache dir and returns its
     * file Uri.
     */
    private Uri wav(int millis) throws IOException {
        File file = File.createTempFile("clip", ".wav", app.getCacheDir());
        Files.write(file.toPath(), Media.wav(millis));
        return Uri.fromFile(file);
    }

    private boolean has(String prefix) {
        return count(prefix) > 0;
    }

    /**
     * Prefix match, so "onInfo 3" also counts an event such as "onInfo 3 2".
     */
    private long count(String prefix) {
        return events.stream().filter(e -> e.startsWith(prefix)).count();
    }

    /** Runs a call on the player thread, where ExoPlayer must be called. */
    private <V> V onPlayerThread(Callable<V> call) {
        // get blocks the test until the player thread has run the call; calling this from the
        // player thread itself would wait forever, since the task could never run.
        FutureTask<V> task = new FutureTask<>(call);
        player.mHandler.post(task);
        try {
            return task.get();
        } catch (Exception e) {
            // Failures inside the call arrive wrapped in ExecutionException and fail the test
            // here.
            throw new AssertionError(e);
        }
    }

    private int state() {
        return onPlayerThread(() -> player.player.getPlaybackState());
    }

    @After
    public void tearDown() {
        // player is still null if a test fails before start builds it.
        if (player != null) {
            player.release();
        }
        caller.quit();
    }

    @Test
    public void buildsPlayerOnItsThreadWithModuleAndCrashDump() throws Exception {
        start(true, null);
        // The player gets its own thread named ts:player, and ExoPlayer's application looper is
        // that thread's, not the caller's.
        Thread playerThread = player.mHandler.getLooper().getThread();
        assertEquals("ts:player", playerThread.getName());
        assertSame(player.mHandler.getLooper(), player.player.getApplicationLooper());
        assertTrue(PlayerLibraryInfo.registeredModules().contains("ts.exo"));
        // The dump handler appears on the player thread some time after build, hence the wait.
        Media.await(() -> playerThread.getUncaughtExceptionHandler() == EventDump.getInstance().getDumpHandler());

        // A temporary default handler shows that the dump handler passes the exception on after
        // writing; the previous default is put back so later tests are unaffected.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> events.add("handed on " + e.getMessage()));
        playerThread.getUncaughtExceptionHandler().uncaughtException(playerThread, new IllegalStateException("boom"));
        Thread.setDefaultUncaughtExceptionHandler(previous);
        // The dump file names the thread and holds the exception; events holds only the hand-on
        // record because no source was set.
        File dump = new File(app.getFilesDir(), "dump").listFiles()[0];
        assertTrue(new String(Files.readAllBytes(dump.toPath())).matches("(?s)thread: ts:player\\s+.*IllegalStateException: boom.*"));
        assertEquals(List.of("handed on boom"), events);
    }

    @Test
    public void callbacksOnCallersLooperUntilListenerRemoved() throws Exception {
        // With a 3 s clip and the caller looper, every callback up to onPrepared must arrive on
        // the caller thread.
        start(true, wav(3000));
        Media.await(() -> has("onPrepared"));
        assertTrue(threads.stream().allMatch(t -> t == caller));
        player.removeListener(listener);
        player.play();
        Media.await(player::isPlaying);
        // After removal no "onInfo 3" may be recorded, even though playback is running.
        assertFalse(has("onInfo 3"));
    }

    @Test
    public void playsLocalFileWithPeriodicProgressToCompletionOnPlayerThread() throws Exception {
        // Without setLooper the callbacks come on the player thread itself, as checked below.
        start(false, wav(30000));
        Media.await(() -> has("onPrepared"));
        // Preparing yields exactly onInfo 701 0 and then onPrepared, nothing else.
        assertEquals(List.of("onInfo 701 0", "onPrepared"), events);
        player.play();
        Media.await(() -> has("onProgressChanged"));
        // Progress comes from MSG_POSITION_NOTIFY messages kept scheduled on the player handler
        // while playing.
        assertTrue(player.mHandler.hasMessages(ExoPlayerImpl.MSG_POSITION_NOTIFY));
        Media.await(() -> has("onCompletion"));
        // Order checked: "onInfo 3 2" precedes the progress updates, and one more
        // onProgressChanged follows onCompletion.
        assertTrue(String.join(",", events).matches(".*onInfo 3 2,onProgressChanged.*,onCompletion,onProgressChanged .*"));
        assertTrue(threads.stream().allMatch(t -> t == player.mHandler.getLooper().getThread()));
        // An audio-only clip with no video metadata never reports a video size.
        assertFalse(has("onVideoSizeChanged"));
    }

    @Test
    public void reportsLocalVideoSizeRotatedOncePerSource() throws Exception {
        Uri uri = wav(3000);
        DataSource source = DataSource.toDataSource(app, uri);
        // The shadow retriever gives this file 1920x1080 with rotation 90, which the player reads
        // through MediaMetadataRetriever.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
        start(false, uri);
        Media.await(() -> has("onPrepared"));
        // Preparing the same source again must not report the size a second time: the count is 1
        // at completion.
        player.prepare();
        player.play();
        Media.await(() -> has("onCompletion"));
        assertEquals(1, count("onVideoSizeChanged"));
        VideoSize size = (VideoSize) args.get(0);
        // Rotation 90 swaps the sides: 1920x1080 becomes width 1080, height 1920, and the ratio is
        // 1080/1920 = 0.5625.
        assertEquals(List.of(1080, 1920), List.of(size.width, size.height));
        assertEquals(1080f / 1920f, size.pixelWidthHeightRatio, 1e-6);
    }

    @Test
    public void playsNetworkSourceThroughCacheProxy() throws Exception {
        try (Media.Origin origin = new Media.Origin(Media.wav(3000), false)) {
            start(false, Uri.parse(origin.url));
            Media.await(() -> has("onPrepared"));
            Uri played = onPlayerThread(() -> player.player.getCurrentMediaItem().localConfiguration.uri);
            assertEquals("127.0.0.1", played.getHost());
            assertTrue(played.getPort() != Uri.parse(origin.url).getPort());
            assertEquals(origin.url, played.getPath().substring(1));
            player.play();
            Media.await(() -> has("onCompletion"));
            // At completion the buffered position is the whole 3000 ms, and the origin saw a
            // single request.
            assertEquals(3000, player.getBufferedPosition());
            assertEquals(1, origin.hits.get());
        }
    }

    @Test
    public void transportControls() throws Exception {
        start(false, wav(3000));
        Media.await(() -> has("onPrepared"));
        player.setRepeatMode(Player.REPEAT_MODE_ALL);
        assertEquals(Player.REPEAT_MODE_ALL, player.getRepeatMode());
        player.setRepeatMode(Player.REPEAT_MODE_OFF);
        // Types 0 to 3 map to CLOSEST_SYNC, EXACT, PREVIOUS_SYNC and NEXT_SYNC; the fifth pass
        // sends 9, so NEXT_SYNC from type 3 is expected again.
        SeekParameters[] expected = {SeekParameters.CLOSEST_SYNC, SeekParameters.EXACT,
                SeekParameters.PREVIOUS_SYNC, SeekParameters.NEXT_SYNC, SeekParameters.NEXT_SYNC};
        for (int type = 0; type < 5; type++) {
            player.setSeekType(type == 4 ? 9 : type); // any other type leaves them as they are
            assertEquals(expected[type], onPlayerThread(() -> player.player.getSeekParameters()));
        }
        // Once ExoPlayer is READY again after the seek, the position reads exactly 1500.
        player.seekTo(1500);
        Media.await(() -> state() == Player.STATE_READY);
        assertEquals(1500, player.getCurrentPosition());
        player.play();
        // Pausing straight after play must leave both isPlaying and playWhenReady false at once.
        player.pause();
        assertFalse(player.isPlaying() || player.getPlayWhenReady());
        assertTrue(has("onInfo 3") && has("onInfo 7"));
        player.play();
        Media.await(() -> has("onCompletion"));
        // At the end play() starts again from 0: one more completion follows.
        long completions = count("onCompletion");
        player.play();
        Media.await(() -> count("onCompletion") == completions + 1);
        // stop leaves ExoPlayer IDLE rather than released.
        player.stop();
        assertEquals(Player.STATE_IDLE, state());
    }

    @Test
    public void volumeAndSpeed() {
        // No source is needed to set and read back volume and speed.
        start(false, null);
        player.setVolume(0.25f);
        player.setSpeed(1.5f);
        assertEquals(0.25f, player.getVolume(), 0f);
        assertEquals(1.5f, player.getSpeed(), 0f);
    }

    @Test
    public void queriesFromCallerAndFromPlayerThread() throws Exception {
        start(false, null);
        // The same five queries run inside onPrepared on the player thread and later from the test
        // thread; both must give not playing, no playWhenReady, position 0, duration 3000 and a
        // positive buffered position.
        Supplier<String> queries = () -> List.of(player.isPlaying(), player.getPlayWhenReady(),
                player.getCurrentPosition(), player.getDuration(), player.getBufferedPosition() > 0).toString();
        player.addListener(new PlayerListener() {
            @Override
            public void onPrepared() {
                events.add(queries.get());
            }
        });
        player.setDataSource(new MediaDataSource(wav(3000), null));
        player.prepare();
        Media.await(() -> !events.isEmpty());
        assertEquals(List.of("[false, false, 0, 3000, true]"), events);
        assertEquals(events.get(0), queries.get());
    }

    @Test
    public void networkSourcePlayedOfflineReportsNoNetwork() throws Exception {
        try (Media.Origin origin = new Media.Origin(Media.wav(3000), false)) {
            start(false, Uri.parse(origin.url));
            Media.await(() -> has("onPrepared"));
            // With the active network removed after prepare, play must report onError 2001
            // ERROR_CODE_IO_NETWORK_CONNECTION_FAILED.
            shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
            player.play();
            Media.await(() -> has("onError"));
            assertTrue(has("onError 2001 ERROR_CODE_IO_NETWORK_CONNECTION_FAILED"));
        }
    }

    @Test
    public void failedSourceReportsErrorAndNetworkChangeRecoversItExceptOnType1() throws Exception {
        // The file does not exist yet, so prepare ends in onError 2005
        // ERROR_CODE_IO_FILE_NOT_FOUND after onInfo 701 0.
        File file = new File(app.getCacheDir(), "late.wav");
        start(false, Uri.fromFile(file));
        Media.await(() -> has("onError"));
        assertEquals(List.of("onInfo 701 0", "onError 2005 ERROR_CODE_IO_FILE_NOT_FOUND"), events);
        // With the file now present, network type 1 is passed to listeners but leaves the player
        // IDLE; type 2 prepares it again, so the duration becomes 3000.
        Files.write(file.toPath(), Media.wav(3000));
        player.onNetworkTypeChanged(1, "u1");
        Media.await(() -> has("onNetworkTypeChanged 1 u1"));
        assertEquals(Player.STATE_IDLE, state());
        player.onNetworkTypeChanged(2, "u2");
        Media.await(() -> player.getDuration() == 3000);
        assertTrue(has("onNetworkTypeChanged 2 u2"));
    }

    @Test
    public void surfaceReachesExoPlayerAndNullWhenDestroyed() throws Exception {
        start(false, null);
        List<String> sizes = new CopyOnWriteArrayList<>();
        // Listens on ExoPlayer directly to see what surface it actually receives.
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
                new Class<?>[]{SurfaceHolder.class}, (proxy, method, a) -> surface);
        // The fake holder's registered callback is driven create, destroy, create, through a
        // holder whose every method returns the test's Surface.
        SurfaceHolder.Callback callback = shadowOf(view).getFakeSurfaceHolder().getCallbacks().iterator().next();
        callback.surfaceCreated(holder);
        callback.surfaceDestroyed(holder);
        callback.surfaceCreated(holder);
        // ExoPlayer reports 0x0 for no surface and -1x-1 (size unknown) for a surface it was given.
        Media.await(() -> sizes.size() == 2);
        assertEquals(List.of("0x0", "-1x-1"), sizes);
        // The test created this Surface, so it releases it.
        surface.release();
    }

    @Test
    public void releaseFreesPlayerCacheAndThreadWithFinalCompletion() throws Exception {
        try (Media.Origin origin = new Media.Origin(Media.wav(3000), false)) {
            // A network source, so release also has a cache proxy to shut down.
            start(true, Uri.parse(origin.url));
            Media.await(() -> has("onPrepared"));
            int proxyPort = onPlayerThread(() -> player.player.getCurrentMediaItem().localConfiguration.uri.getPort());
            // release clears player.player at once, the player thread ends within 2 s, and
            // listeners still receive a final onCompletion.
            player.release();
            assertNull(player.player);
            Thread playerThread = player.mHandler.getLooper().getThread();
            playerThread.join(2000);
            assertFalse(playerThread.isAlive());
            Media.await(() -> has("onCompletion"));
            // Connecting must fail because release closed the proxy's port.
            try (Socket ignored = new Socket("127.0.0.1", proxyPort)) {
                throw new AssertionError("the cache proxy still listens");
            } catch (IOException expected) {
                // closed
            }
            // A second release only logs "player already released!" under tag TS/player.
            player.release();
            assertTrue(ShadowLog.getLogsForTag("TS/player").stream().anyMatch(l -> l.msg.equals("player already released!")));
        }
    }

    @Test
    public void callbacksPostedJustBeforeReleaseAreSkipped() throws Exception {
        // Callbacks go to the main looper, so the ones posted for prepare and the network change
        // are still queued when release runs.
        player = (TsExoPlayer) new TsPlayer.Builder(app).setLooper(Looper.getMainLooper()).build();
        player.addListener(listener);
        player.setDataSource(new MediaDataSource(wav(3000), null));
        player.prepare();
        Media.await(() -> state() == Player.STATE_READY);
        player.onNetworkTypeChanged(2, "u");
        player.release();
        player.mHandler.getLooper().getThread().join(5000);
        // Idling the main looper after the player thread has ended must deliver none of the queued
        // callbacks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), events);
    }

    @Test
    public void releaseWaitsAtMost700MsForABusyPlayerThread() throws Exception {
        start(false, null);
        // Keeps the player thread busy for 1.5 s so the release work cannot run there in time.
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
        // release returns after about 700 ms (690 allows for timer slack) instead of waiting out
        // the 1.5 s; player.player is still set then and becomes null once the thread gets to it.
        assertTrue("waited " + waitedMs, waitedMs >= 690 && waitedMs < 1400);
        assertTrue(player.player != null);
        Media.await(() -> player.player == null);
    }
}
