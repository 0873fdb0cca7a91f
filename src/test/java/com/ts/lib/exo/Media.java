package com.ts.lib.exo;

import com.sun.net.httpserver.HttpServer;
import com.ts.lib.player.Player;
import com.ts.lib.player.model.VideoSize;

import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Test helpers: a tiny WAV, an origin HTTP server, the host's clock loop, and a listener that records callbacks. */
public final class Media {
    private Media() {
    }

    /** 8 kHz mono 8-bit PCM WAV of the given length. */
    public static byte[] wav(int millis) {
        int samples = 8 * millis;
        ByteBuffer b = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + samples).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(samples);
        for (int i = 0; i < samples; i++) {
            b.put((byte) (128 + 60 * Math.sin(i / 4.0)));
        }
        return b.array();
    }

    static File wavFile(File dir, int millis) throws IOException {
        File f = File.createTempFile("clip", ".wav", dir);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(wav(millis));
        }
        return f;
    }

    /** Advances Robolectric's clock until the condition holds (the host's part). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            Thread.sleep(2);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** Runs a call on the player thread, where ExoPlayer must be called. */
    static <V> V onPlayerThread(TsExoPlayer player, Callable<V> call) throws Exception {
        FutureTask<V> task = new FutureTask<>(call);
        player.mHandler.post(task);
        return task.get();
    }

    /**
     * The original of a network source on 127.0.0.1: serves its body from 0 or from a Range start; a gated origin
     * holds the second half of its body until {@code gate} opens.
     */
    public static final class Origin implements AutoCloseable {
        public final byte[] body;
        public final AtomicInteger hits = new AtomicInteger();
        public final CountDownLatch gate;
        public final String url;
        private final HttpServer server;

        public Origin(byte[] body, boolean gated) throws IOException {
            this.body = body;
            gate = new CountDownLatch(gated ? 1 : 0);
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.setExecutor(Executors.newCachedThreadPool());
            server.createContext("/", exchange -> {
                hits.incrementAndGet();
                String range = exchange.getRequestHeaders().getFirst("Range");
                int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D*(\\d+)-.*", "$1"));
                exchange.getResponseHeaders().set("Content-Type", "audio/wav");
                if (range != null) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
                }
                exchange.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
                try (OutputStream out = exchange.getResponseBody()) {
                    for (int i = from; i < body.length; i += 4096) {
                        if (i >= body.length / 2) {
                            gate.await();
                        }
                        out.write(body, i, Math.min(4096, body.length - i));
                        out.flush();
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
            server.start();
            url = "http://127.0.0.1:" + server.getAddress().getPort() + "/clip.wav";
        }

        @Override
        public void close() {
            gate.countDown();
            server.stop(0);
        }
    }

    static final class Events implements Player.PlayerListener {
        final List<String> log = new CopyOnWriteArrayList<>();
        final List<Thread> threads = new CopyOnWriteArrayList<>();
        volatile VideoSize size;

        private void add(String event) {
            log.add(event);
            threads.add(Thread.currentThread());
        }

        boolean has(String event) {
            return log.contains(event);
        }

        long count(String prefix) {
            return log.stream().filter(e -> e.startsWith(prefix)).count();
        }

        @Override
        public void onPrepared() {
            add("prepared");
        }

        @Override
        public void onInfo(int what, int extra) {
            add("info " + what);
        }

        @Override
        public void onCompletion() {
            add("completion");
        }

        @Override
        public void onProgressChanged(Player.PositionInfo positionInfo) {
            add("progress");
        }

        @Override
        public void onError(int code, String name) {
            add("error " + code + " " + name);
        }

        @Override
        public void onVideoSizeChanged(VideoSize videoSize) {
            size = videoSize;
            add("size " + videoSize.width + "x" + videoSize.height);
        }

        @Override
        public void onNetworkTypeChanged(int type, String url) {
            add("network " + type + " " + url);
        }
    }
}
