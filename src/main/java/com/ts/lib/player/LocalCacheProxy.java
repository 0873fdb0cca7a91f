package com.ts.lib.player;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.Nullable;

import com.ts.lib.common.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 本地缓存代理：播放器读 127.0.0.1 上的代理地址，原地址在后台下载到缓存文件。
 * 请求（可带 Range）从缓存文件应答：已缓存的字节立即发送，其余的随下载写入发送。
 * 缓存文件旁的 .type 文件记录类型，它存在即已完整缓存，不再下载。
 */
public class LocalCacheProxy {
    private static final String TAG = "TS/cache";
    /**
     * Bit in flags that enables the proxy; init does nothing unless need() has set it.
     */
    public static final byte FLAG_NEED = 8;
    /**
     * Case-insensitive match on a Range header line. Group 1 is the start and group 2 the end,
     * empty for open ranges: "Range: bytes=100-" gives 100 and "". Suffix ranges such as
     * bytes=-500 do not match and are treated as no range.
     */
    private static final Pattern RANGE = Pattern.compile("(?i)^Range:\\s*bytes=(\\d+)-(\\d*)");

    private final File cacheDir;
    private byte flags;
    private ServerSocket server;
    // 当前的原地址及其缓存；length 未知为 -1，type 在下载连上后才有
    private String url;
    private File file;
    private File typeFile;
    private long length;
    private String type;
    /**
     * Bytes of the current cache file that are valid on disk. It starts at the file's length when
     * the URL is opened and grows as the download writes.
     */
    private long written;
    /**
     * True once a .type file was found or written; from then on length equals written.
     */
    private boolean done;
    private boolean paused;
    /**
     * The thread currently allowed to download, or null. Replacing or clearing it tells the old
     * thread to stop.
     */
    private Thread download;
    private Map<String, String> headers;
    private Consumer<Float> percentListener;

    public LocalCacheProxy(Context context) {
        // The directory is not created here; download creates it before writing.
        cacheDir = new File(context.getCacheDir(), "ts-cache");
    }

    public synchronized void need() {
        flags |= FLAG_NEED;
    }

    public void noNeed() {
        clearFlags(FLAG_NEED);
    }

    public synchronized void clearFlags(byte flag) {
        flags &= ~flag;
    }

    public synchronized boolean isEnable() {
        return (flags & FLAG_NEED) != 0;
    }

    /**
     * 需要缓存时启动一次代理服务
     */
    public synchronized void init() {
        // Runs at most once. A call without FLAG_NEED, or while a server exists, does nothing. A
        // failed bind leaves server null, so getProxyUrl keeps returning original URLs.
        if (!isEnable() || server != null) {
            return;
        }
        try {
            // Port 0 lets the system pick a free port, and binding to the loopback address accepts
            // only local connections.
            ServerSocket socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            server = socket;
            // The accept loop gets this socket rather than the field, so it ends when releaseCache
            // closes it.
            new Thread(() -> accept(socket), "ts:cache-server").start();
        } catch (IOException e) {
            Logger.e(TAG, "代理启动失败--->" + e);
        }
    }

    /**
     * 代理地址；代理没有启动时就是原地址
     */
    public synchronized String getProxyUrl(String url) {
        // Uri.encode escapes the whole original URL, including / and :, so it fits in one path
        // segment; serve reverses it with Uri.decode.
        return server == null ? url : "http://127.0.0.1:" + server.getLocalPort() + "/" + Uri.encode(url);
    }

    /**
     * 后台下载原地址到缓存
     *
     * @param headers         请求原地址时附加的请求头，可为 null
     * @param percentListener 缓存百分比的回调，在下载线程上调用，可为 null
     */
    public synchronized void preloading(String url, @Nullable Map<String, String> headers,
                                        @Nullable Consumer<Float> percentListener) {
        // Headers and listener are replaced even when the URL is unchanged. A running download
        // read the headers when it connected, so new headers only affect the next connection.
        this.headers = headers;
        this.percentListener = percentListener;
        // open does nothing for the current URL, and startDownload does nothing when the cache is
        // complete or a thread is running, so repeated calls are cheap.
        open(url);
        startDownload();
    }

    public synchronized void pauseCache() {
        // The download thread notices this only after writing its next chunk; it then waits until
        // resume or stop.
        paused = true;
    }

    public synchronized void resumeCache() {
        paused = false;
        notifyAll();
    }

    /**
     * 结束下载（下载线程读到下一块数据时退出），已缓存的部分保留
     */
    public synchronized void stopCache() {
        // Clearing download is the stop signal. notifyAll wakes a paused download so it can exit,
        // and wakes senders waiting for data so they can finish.
        download = null;
        paused = false;
        notifyAll();
    }

    /**
     * 暂停中 seek 也要有数据，所以继续下载
     */
    public void seekTo(long positionMs) {
        // positionMs is only logged.
        Logger.d(TAG, "seekTo--->" + positionMs);
        resumeCache();
    }

    public synchronized void releaseCache() {
        // Stops downloading and closes the server. The cache file and .type file stay on disk, so
        // a later open of the same URL resumes or reuses them.
        stopCache();
        try {
            if (server != null) {
                server.close();
            }
        } catch (IOException e) {
            Logger.w(TAG, "releaseCache--->" + e);
        }
        server = null;
    }

    /**
     * 已缓存的字节 × 100 / 总长度
     */
    public synchronized float getCachePercent() {
        // Example: written 5_000 of length 20_000 gives 25.0. An unknown length (-1) gives 0 until
        // done forces 100.
        return done ? 100f : length > 0 ? written * 100f / length : 0f;
    }

    private void open(String url) {
        // Opening the same URL again keeps the running download and its counters.
        if (url.equals(this.url)) {
            return;
        }
        // Any download of the previous URL is told to stop before the fields switch over.
        stopCache();
        this.url = url;
        // nameUUIDFromBytes is deterministic, so a URL maps to the same cache file across runs.
        String name = UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)).toString();
        file = new File(cacheDir, name);
        typeFile = new File(cacheDir, name + ".type");
        // Bytes left by an earlier run count as written, so the download resumes with a Range
        // request from there. File.length is 0 for a missing file.
        written = file.length();
        type = null;
        try {
            type = typeFile.isFile() ? new String(Files.readAllBytes(typeFile.toPath()), StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            Logger.w(TAG, "open--->" + e);
        }
        // Only a readable .type file marks a complete cache; a read failure leaves the file
        // treated as incomplete.
        done = type != null;
        length = done ? written : -1;
    }

    private void startDownload() {
        // paused is reset so a new thread never starts out paused.
        if (url != null && !done && download == null) {
            paused = false;
            download = new Thread(this::download, "ts:cache-download");
            download.start();
        }
    }

    private void download() {
        Thread self = Thread.currentThread();
        HttpURLConnection c = null;
        try {
            long from;
            File target;
            synchronized (this) {
                // Another URL or a stop may have replaced this thread between start and here.
                if (download != self) {
                    return;
                }
                // Connection setup happens under the lock so url, headers, written and file form
                // one consistent snapshot.
                c = (HttpURLConnection) new URL(url).openConnection();
                if (headers != null) {
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        c.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
                from = written;
                target = file;
                if (from > 0) {
                    // Resume request: with 4096 bytes cached, this asks for "bytes=4096-".
                    c.setRequestProperty("Range", "bytes=" + from + "-");
                }
            }
            // Connecting and waiting for the response happen outside the lock, so other threads
            // are not blocked on the network.
            int code = c.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                throw new IOException("HTTP " + code);
            }
            // A 200 means the origin ignored Range and sent the whole body, so the file is
            // rewritten from 0. A 206 appends at the cached offset.
            from = code == HttpURLConnection.HTTP_OK ? 0 : from;
            long contentLength = c.getContentLengthLong();
            cacheDir.mkdirs();
            try (InputStream in = c.getInputStream(); RandomAccessFile out = new RandomAccessFile(target, "rw")) {
                // Truncating to from drops any bytes beyond the resume point, so the file matches
                // written.
                out.setLength(from);
                out.seek(from);
                synchronized (this) {
                    if (download != self) {
                        return;
                    }
                    written = from;
                    // Total length is the resume offset plus the body length: from 4096 with
                    // Content-Length 10_000 gives 14_096. With no Content-Length it stays -1.
                    length = contentLength < 0 ? -1 : from + contentLength;
                    type = c.getContentType() == null ? "application/octet-stream" : c.getContentType();
                    // Wakes serve threads waiting for type to become known.
                    notifyAll();
                }
                byte[] buffer = new byte[16 * 1024];
                // The loop starts with n = 0, so the first pass writes nothing and only runs the
                // pause and stop checks. The loop ends when read returns -1.
                for (int n = 0; n >= 0; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                    Consumer<Float> listener;
                    float percent;
                    synchronized (this) {
                        // A pause holds back the count of a chunk already on disk, so readers
                        // still see only what written covers.
                        while (paused && download == self) {
                            wait();
                        }
                        if (download != self) {
                            return;
                        }
                        // Advancing written and notifying wakes sendCached threads waiting for
                        // these bytes.
                        written += n;
                        notifyAll();
                        listener = percentListener;
                        // The percent is computed under the lock, but the listener runs outside it
                        // so a slow listener does not block readers.
                        percent = getCachePercent();
                    }
                    // n > 0 skips the initial zero-length pass.
                    if (listener != null && n > 0) {
                        listener.accept(percent);
                    }
                }
            }
            synchronized (this) {
                if (download == self) {
                    // The .type file marks the cache complete for future opens. Only the owning
                    // thread writes it, so a stopped download never marks a partial file as
                    // complete.
                    Files.write(typeFile.toPath(), type.getBytes(StandardCharsets.UTF_8));
                    done = true;
                    // length becomes the actual byte count, which also covers responses without
                    // Content-Length.
                    length = written;
                }
            }
        } catch (IOException | InterruptedException e) {
            Logger.w(TAG, "download--->" + e);
        } finally {
            if (c != null) {
                c.disconnect();
            }
            synchronized (this) {
                // Only the owner clears the field, so a newer thread that already replaced it
                // keeps running.
                if (download == self) {
                    download = null;
                }
                // Waiters are woken even on failure, so serve and sendCached stop waiting for a
                // download that has ended.
                notifyAll();
            }
        }
    }

    /**
     * Each client gets its own thread. Closing the server socket makes accept throw, which ends
     * the loop.
     */
    private void accept(ServerSocket socket) {
        try {
            while (true) {
                Socket client = socket.accept();
                new Thread(() -> serve(client), "ts:cache-client").start();
            }
        } catch (IOException e) {
            Logger.d(TAG, "代理已关闭");
        }
    }

    /**
     * 应答 GET /{编码后的原地址}，可带 Range: bytes=start-[end]
     */
    private void serve(Socket client) {
        try (Socket socket = client) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            // Takes the request target from the first line, drops the leading / and decodes it
            // back to the original URL; the method is not checked. A malformed or missing line
            // throws and is caught below, which closes the socket.
            String target = Uri.decode(reader.readLine().split(" ")[1].substring(1));
            Matcher range = null;
            // Headers are read up to the blank line; if several Range lines appear, the last match
            // wins.
            for (String line = reader.readLine(); line != null && !line.isEmpty(); line = reader.readLine()) {
                Matcher m = RANGE.matcher(line);
                range = m.find() ? m : range;
            }
            long total;
            String contentType;
            File source;
            synchronized (this) {
                // Each request switches the proxy to its own target URL, which stops any download
                // of a different URL.
                open(target);
                startDownload();
                // Waits until the download has connected and set type, or has ended. For a
                // complete cache, type is already set and there is no wait.
                while (type == null && download != null) {
                    wait();
                }
                total = length;
                contentType = type;
                source = file;
            }
            OutputStream out = socket.getOutputStream();
            // With an unknown total, a Range is ignored and the stream is sent from 0.
            long start = range == null || total < 0 ? 0 : Long.parseLong(range.group(1));
            // last is inclusive: total 1000 gives 999, and bytes=100-199 narrows it to 199.
            long last = total < 0 ? Long.MAX_VALUE : total - 1;
            if (range != null && total >= 0 && !range.group(2).isEmpty()) {
                last = Math.min(last, Long.parseLong(range.group(2)));
            }
            // type still null means the download ended before connecting, so there is no body.
            boolean hasBody = contentType != null && start <= last;
            String head;
            if (contentType == null) {
                // 502 when no content type is known because the origin never answered
                // successfully.
                head = "HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n";
            } else if (start > last) {
                // 416 when start is past the end, for example bytes=1000- on a 1000-byte file.
                head = "HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */" + total + "\r\n";
            } else if (start > 0 || last < total - 1) {
                head = "HTTP/1.1 206 Partial Content\r\nContent-Range: bytes " + start + "-" + last + "/" + total + "\r\n";
            } else {
                head = "HTTP/1.1 200 OK\r\n";
            }
            if (hasBody) {
                // Without a known total there is no Content-Length, so the body ends when the
                // connection closes.
                head += (total < 0 ? "" : "Content-Length: " + (last - start + 1) + "\r\n") + "Content-Type: " + contentType + "\r\n";
            }
            // Connection: close plus closing the socket marks where each response ends.
            out.write((head + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            if (hasBody) {
                sendCached(target, source, start, last, out);
            }
        } catch (IOException | InterruptedException | RuntimeException e) {
            Logger.d(TAG, "serve--->" + e);
        }
    }

    /**
     * 发送缓存文件的 [start, last]，没缓存到的等下载写入；下载结束或换了原地址时停止
     */
    private void sendCached(String target, File source, long start, long last, OutputStream out)
            throws IOException, InterruptedException {
        byte[] buffer = new byte[16 * 1024];
        try (RandomAccessFile in = new RandomAccessFile(source, "r")) {
            // position advances by the bytes actually read; the loop ends after byte last has been
            // sent.
            for (long position = start; position <= last; ) {
                long available;
                synchronized (this) {
                    // Waits while the byte at position is not yet written and the same URL is
                    // still being downloaded.
                    while (target.equals(url) && written <= position && !done && download != null) {
                        wait();
                    }
                    // Stops when the proxy has switched URLs, or when no more bytes will come
                    // because the download finished or stopped short of position.
                    if (!target.equals(url) || written <= position) {
                        return;
                    }
                    // available is exclusive: with written 8192 and last 9999, reading stops at
                    // 8192 for now.
                    available = Math.min(written, last + 1);
                }
                in.seek(position);
                // Reads at most one buffer and no further than available: position 8000 with
                // available 8192 reads 192 bytes.
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, available - position));
                out.write(buffer, 0, n);
                position += n;
            }
        }
    }
}
