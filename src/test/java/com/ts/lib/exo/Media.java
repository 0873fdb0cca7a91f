/*
 * Test helpers for the player and the cache. wav builds an in-memory PCM WAV clip. await steps
 * Robolectric's clock until a condition holds, or fails. Origin is a loopback HTTP server that
 * counts requests, honors a Range start and can hold back the second half of the body until its
 * gate latch opens.
 */
package com.ts.lib.exo;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowSystemClock;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Test media: a tiny WAV, its origin HTTP server on 127.0.0.1, and the host's clock loop. */
public final class Media {
    private Media() {
    }

    /** 8 kHz mono 8-bit PCM WAV of the given length. */
    public static byte[] wav(int millis) {
        // 8000 one-byte samples per second gives 8 bytes per millisecond: wav(500) has 4000
        // samples and 4044 bytes with the 44-byte header.
        int samples = 8 * millis;
        ByteBuffer b = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        // Standard WAV header: RIFF size is 36 plus the data size. The 16-byte fmt chunk gives PCM
        // format 1, one channel, 8000 Hz, byte rate 8000, block align 1 and 8 bits, followed by
        // the data chunk size.
        b.put("RIFF".getBytes()).putInt(36 + samples).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(samples);
        for (int i = 0; i < samples; i++) {
            // Unsigned 8-bit samples centred on 128 with amplitude 60, so values stay between 68
            // and 188.
            b.put((byte) (128 + 60 * Math.sin(i / 4.0)));
        }
        return b.array();
    }

    /** Advances Robolectric's clock until the condition holds (the host's part). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 3000 steps of 10 ms, 30 s of simulated time, before failing with an
        // AssertionError.
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            Thread.sleep(2);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** Serves body from 0 or from a Range start; when gated, holds the second half until the gate opens. */
    public static final class Origin implements AutoCloseable {
        public final byte[] body;
        public final AtomicInteger hits = new AtomicInteger();
        /**
         * Count 1 when gated and 0 otherwise, so await returns at once for an ungated origin.
         */
        public final CountDownLatch gate;
        public final String url;
        private final HttpServer server;

        public Origin(byte[] body, boolean gated) throws IOException {
            this.body = body;
            gate = new CountDownLatch(gated ? 1 : 0);
            // Port 0 picks a free port; the url field below uses the port actually bound.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // A cached thread pool lets new requests be served while a gated response is held.
            server.setExecutor(Executors.newCachedThreadPool());
            server.createContext("/", exchange -> {
                hits.incrementAndGet();
                String range = exchange.getRequestHeaders().getFirst("Range");
                // Keeps the digits before the dash: "bytes=4096-" gives 4096. Any end value is
                // ignored and the rest of the body is sent.
                int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D*(\\d+)-.*", "$1"));
                exchange.getResponseHeaders().set("Content-Type", "audio/wav");
                if (range != null) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
                }
                // 206 with Content-Range whenever a Range header came, 200 otherwise; the length
                // is what remains after from.
                exchange.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
                try (OutputStream out = exchange.getResponseBody()) {
                    for (int i = from; i < body.length; i += 4096) {
                        // The body goes out in chunks of 4096 bytes, and any chunk starting at or
                        // after the midpoint waits for the gate. A reader therefore gets only
                        // about the first half until countDown or close.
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
            // Opening the gate first lets held handlers finish before the server stops.
            gate.countDown();
            server.stop(0);
        }
    }
}
