/*
 * Tests LocalCacheProxy against a local origin serving 409600 bytes: each test calls need and then
 * init through started, preloads or fetches through getProxyUrl, and checks cache percent, Range
 * answers and origin hit counts. get stores the status and Content-Range of each answer in head
 * and reads the error stream for error replies. tearDown releases the shared proxy's cache.
 */
package com.ts.lib.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ts.lib.exo.Media;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** The cache proxy's rules: held, resumed and restarted downloads, Range answers, percent, reuse of a full cache. */
@RunWith(RobolectricTestRunner.class)
public class LocalCacheProxyTest {
    private final LocalCacheProxy proxy = new LocalCacheProxy(RuntimeEnvironment.getApplication());
    /**
     * 409600 bytes, so 50 percent is 204800 bytes.
     */
    private final byte[] body = new byte[409600];
    private String head;

    private LocalCacheProxy started(LocalCacheProxy cache) {
        cache.need();
        cache.init();
        return cache;
    }

    private byte[] get(LocalCacheProxy cache, String url, String range) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(cache.getProxyUrl(url)).openConnection();
        if (range != null) {
            c.setRequestProperty("Range", range);
        }
        head = c.getResponseCode() + " " + c.getHeaderField("Content-Range");
        try (InputStream in = c.getErrorStream() != null ? c.getErrorStream() : c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    @After
    public void tearDown() {
        proxy.releaseCache();
    }

    @Test
    public void pausedDownloadHoldsUntilResumedBySeek() throws Exception {
        try (Media.Origin origin = new Media.Origin(body, true)) {
            List<Float> percents = new CopyOnWriteArrayList<>();
            // The test waits for exactly 50 percent, then pauses before counting down the gate;
            // 300 ms later the percent must still be below 60.
            started(proxy).preloading(origin.url, Map.of("X-Ts", "1"), percents::add);
            Media.await(() -> proxy.getCachePercent() == 50f);
            proxy.pauseCache();
            origin.gate.countDown();
            Thread.sleep(300);
            assertTrue(proxy.getCachePercent() < 60f);
            // seekTo resumes the download to 100 percent, and the last percent callback reports
            // 100.
            proxy.seekTo(1000);
            Media.await(() -> proxy.getCachePercent() == 100f);
            assertEquals(100f, percents.get(percents.size() - 1), 0f);
        }
    }

    @Test
    public void stoppedDownloadKeepsItsBytesAndARequestRestartsItFromThem() throws Exception {
        for (int i = 0; i < body.length; i++) {
            // Byte i holds i mod 256, so any slice read back can be checked by position.
            body[i] = (byte) i;
        }
        try (Media.Origin origin = new Media.Origin(body, true)) {
            started(proxy).preloading(origin.url, null, null);
            Media.await(() -> proxy.getCachePercent() == 50f);
            // After stop the percent stays exactly 50 even once the gate opens.
            proxy.stopCache();
            origin.gate.countDown();
            Thread.sleep(300);
            assertEquals(50f, proxy.getCachePercent(), 0f);

            // A range inside the cached half is answered 206 with Content-Range bytes
            // 10-19/409600; a range beyond it restarts the download from the kept bytes, reaching
            // 100 percent with just one more origin request.
            assertArrayEquals(Arrays.copyOfRange(body, 10, 20), get(proxy, origin.url, "bytes=10-19"));
            assertEquals("206 bytes 10-19/409600", head);
            assertArrayEquals(Arrays.copyOfRange(body, 409000, body.length), get(proxy, origin.url, "bytes=409000-"));
            assertEquals(100f, proxy.getCachePercent(), 0f);
            assertEquals(2, origin.hits.get());
            get(proxy, origin.url, "bytes=409600-");
            assertEquals("416 bytes */409600", head);

            // A completely cached original is served again without downloading.
            LocalCacheProxy again = started(new LocalCacheProxy(RuntimeEnvironment.getApplication()));
            // A fresh proxy answers 200 with no Content-Range header, and the origin count stays
            // 2.
            assertArrayEquals(body, get(again, origin.url, null));
            assertEquals("200 null", head);
            assertEquals(2, origin.hits.get());
            again.releaseCache();
        }
    }
}
