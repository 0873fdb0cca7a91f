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

/**
 * 本地缓存代理：播放器从 127.0.0.1 上的代理地址读取，原地址在后台下载到缓存文件。
 * 请求（有无 Range 均可）从缓存文件应答：已缓存的字节立即发送，其余的随下载写入发送。
 * 缓存文件旁的 .type 文件记录类型，它存在即表示已完整缓存，再次播放时不再下载。
 */
public class LocalCacheProxy {
    private static final String TAG = "TS/cache";
    private static final byte FLAG_NEED = 8;

    private final File cacheDir;
    private byte flags;
    private ServerSocket server;

    // 当前的原地址及其缓存
    private String url;
    private File file;
    private File typeFile;
    private long length = -1;
    private String type;
    private long written;
    private boolean done;
    private boolean paused;
    private Thread download;
    private HttpURLConnection connection;
    private Map<String, String> headers;
    private Consumer<Float> percentListener;

    public LocalCacheProxy(Context context) {
        cacheDir = new File(context.getCacheDir(), "ts-cache");
    }

    public synchronized void need() {
        flags |= FLAG_NEED;
    }

    public synchronized void noNeed() {
        flags &= ~FLAG_NEED;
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
        if (!isEnable() || server != null) {
            return;
        }
        try {
            ServerSocket socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            server = socket;
            new Thread(() -> accept(socket), "ts:cache-server").start();
        } catch (IOException e) {
            Logger.e(TAG, "代理启动失败--->" + e);
        }
    }

    /**
     * 原地址对应的代理地址；代理没有启动时就是原地址
     */
    public synchronized String getProxyUrl(String url) {
        if (server == null) {
            return url;
        }
        return "http://127.0.0.1:" + server.getLocalPort() + "/" + Uri.encode(url);
    }

    /**
     * 在后台把原地址下载到缓存
     *
     * @param headers         请求原地址时附加的请求头，可为 null
     * @param percentListener 缓存百分比的回调，在下载线程上调用，可为 null
     */
    public synchronized void preloading(String url, @Nullable Map<String, String> headers,
                                        @Nullable Consumer<Float> percentListener) {
        this.headers = headers;
        this.percentListener = percentListener;
        open(url);
        startDownload();
    }

    public synchronized void pauseCache() {
        paused = true;
    }

    public synchronized void resumeCache() {
        paused = false;
        notifyAll();
    }

    /**
     * 结束下载，已缓存的部分保留
     */
    public synchronized void stopCache() {
        download = null;
        paused = false;
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
        notifyAll();
    }

    /**
     * 暂停中 seek 也需要数据，所以继续下载
     */
    public void seekTo(long positionMs) {
        Logger.d(TAG, "seekTo--->" + positionMs);
        resumeCache();
    }

    public synchronized void releaseCache() {
        stopCache();
        if (server != null) {
            try {
                server.close();
            } catch (IOException e) {
                Logger.w(TAG, "releaseCache--->" + e);
            }
            server = null;
        }
    }

    /**
     * 已缓存的字节 × 100 / 总长度
     */
    public synchronized float getCachePercent() {
        if (done) {
            return 100f;
        }
        return length > 0 ? written * 100f / length : 0f;
    }

    private void open(String url) {
        if (url.equals(this.url)) {
            return;
        }
        stopCache();
        this.url = url;
        String name = UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)).toString();
        file = new File(cacheDir, name);
        typeFile = new File(cacheDir, name + ".type");
        done = typeFile.isFile();
        written = file.length();
        length = done ? written : -1;
        type = null;
        if (done) {
            try {
                type = new String(Files.readAllBytes(typeFile.toPath()), StandardCharsets.UTF_8);
            } catch (IOException e) {
                done = false;
            }
        }
    }

    private void startDownload() {
        if (url == null || done || download != null) {
            return;
        }
        paused = false;
        download = new Thread(this::download, "ts:cache-download");
        download.start();
    }

    private void download() {
        Thread self = Thread.currentThread();
        String src;
        long from;
        Map<String, String> requestHeaders;
        File target;
        synchronized (this) {
            src = url;
            from = written;
            requestHeaders = headers;
            target = file;
        }
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(src).openConnection();
            if (requestHeaders != null) {
                for (Map.Entry<String, String> header : requestHeaders.entrySet()) {
                    c.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (from > 0) {
                c.setRequestProperty("Range", "bytes=" + from + "-");
            }
            synchronized (this) {
                if (download != self) {
                    return;
                }
                connection = c;
            }
            int code = c.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                throw new IOException("HTTP " + code);
            }
            if (code == HttpURLConnection.HTTP_OK) {
                from = 0;
            }
            long contentLength = c.getContentLengthLong();
            String contentType = c.getContentType();
            target.getParentFile().mkdirs();
            try (InputStream in = c.getInputStream(); RandomAccessFile out = new RandomAccessFile(target, "rw")) {
                out.setLength(from);
                out.seek(from);
                synchronized (this) {
                    if (download != self) {
                        return;
                    }
                    written = from;
                    length = contentLength < 0 ? -1 : from + contentLength;
                    type = contentType == null ? "application/octet-stream" : contentType;
                    notifyAll();
                }
                byte[] buffer = new byte[16 * 1024];
                while (true) {
                    synchronized (this) {
                        while (paused && download == self) {
                            wait();
                        }
                        if (download != self) {
                            return;
                        }
                    }
                    int n = in.read(buffer);
                    if (n < 0) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    Consumer<Float> listener;
                    float percent;
                    synchronized (this) {
                        if (download != self) {
                            return;
                        }
                        written += n;
                        notifyAll();
                        listener = percentListener;
                        percent = getCachePercent();
                    }
                    if (listener != null) {
                        listener.accept(percent);
                    }
                }
            }
            synchronized (this) {
                if (download == self) {
                    Files.write(typeFile.toPath(), type.getBytes(StandardCharsets.UTF_8));
                    length = written;
                    done = true;
                }
            }
        } catch (IOException | InterruptedException e) {
            Logger.w(TAG, "download--->" + e);
        } finally {
            if (c != null) {
                c.disconnect();
            }
            synchronized (this) {
                if (download == self) {
                    download = null;
                    connection = null;
                }
                notifyAll();
            }
        }
    }

    private void accept(ServerSocket socket) {
        while (true) {
            Socket client;
            try {
                client = socket.accept();
            } catch (IOException e) {
                return;
            }
            new Thread(() -> serve(client), "ts:cache-client").start();
        }
    }

    /**
     * 应答一个代理请求：GET /{编码后的原地址}，可带 Range: bytes=start-[end]
     */
    private void serve(Socket client) {
        try (Socket socket = client) {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = reader.readLine();
            if (requestLine == null) {
                return;
            }
            String[] parts = requestLine.split(" ");
            String target = Uri.decode(parts[1].substring(1));
            long start = 0;
            long end = -1;
            boolean ranged = false;
            for (String line = reader.readLine(); line != null && !line.isEmpty(); line = reader.readLine()) {
                if (line.regionMatches(true, 0, "Range:", 0, 6)) {
                    String spec = line.substring(6).trim();
                    String[] range = spec.substring(spec.indexOf('=') + 1).split("-", -1);
                    start = Long.parseLong(range[0].trim());
                    end = range[1].trim().isEmpty() ? -1 : Long.parseLong(range[1].trim());
                    ranged = true;
                }
            }
            long total;
            String contentType;
            File source;
            synchronized (this) {
                open(target);
                startDownload();
                while (type == null && download != null) {
                    wait();
                }
                total = length;
                contentType = type;
                source = file;
            }
            OutputStream out = socket.getOutputStream();
            if (contentType == null) {
                out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                        .getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            if (total < 0) {
                ranged = false;
                start = 0;
            } else if (ranged && start >= total) {
                out.write(("HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */" + total
                        + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            long last = total < 0 ? Long.MAX_VALUE : (ranged && end >= 0 && end < total ? end : total - 1);
            StringBuilder head = new StringBuilder(ranged ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n");
            if (ranged) {
                head.append("Content-Range: bytes ").append(start).append('-').append(last).append('/').append(total).append("\r\n");
            }
            if (total >= 0) {
                head.append("Content-Length: ").append(last - start + 1).append("\r\n");
            }
            head.append("Content-Type: ").append(contentType).append("\r\nAccept-Ranges: bytes\r\nConnection: close\r\n\r\n");
            out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            sendCached(target, source, start, last, out);
        } catch (IOException | InterruptedException | RuntimeException e) {
            Logger.d(TAG, "serve--->" + e);
        }
    }

    /**
     * 从缓存文件发送 [start, last]，没有缓存到的字节等下载写入；下载结束或换了原地址时停止
     */
    private void sendCached(String target, File source, long start, long last, OutputStream out)
            throws IOException, InterruptedException {
        byte[] buffer = new byte[16 * 1024];
        try (RandomAccessFile in = new RandomAccessFile(source, "r")) {
            long position = start;
            while (position <= last) {
                long available;
                synchronized (this) {
                    while (target.equals(url) && written <= position && !done && download != null) {
                        wait();
                    }
                    if (!target.equals(url) || written <= position) {
                        return;
                    }
                    available = written;
                }
                in.seek(position);
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, Math.min(available, last + 1) - position));
                if (n < 0) {
                    return;
                }
                out.write(buffer, 0, n);
                position += n;
            }
        }
    }
}
