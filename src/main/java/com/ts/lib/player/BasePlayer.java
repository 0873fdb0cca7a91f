/*
 * Abstract base for players, holding the shared state: context, optional callback Handler,
 * playback state, position info and a LocalCacheProxy. The constructor creates the proxy, calls
 * createHandler and then the subclass's buildPlayer, and finally sets constructorFinished under
 * the monitor and wakes waiters. Other threads can therefore block in waitUntilConstructorFinished
 * until construction is complete. Surface events from an attached SurfaceView come through one
 * shared callback and go to the overridable onSurfaceAvailable and onSurfaceChanged hooks.
 */
package com.ts.lib.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ts.lib.common.Logger;
import com.ts.lib.common.Supplier;
import com.ts.lib.common.model.VideoInfo;

import java.util.concurrent.TimeUnit;

/**
 * 播放器的公共状态。状态：1 准备中，2 已准备，3 缓冲中，4 缓冲结束，5 播放中，6 seek，7 暂停，8 完成，-1 错误。
 * 构造时依次调用 createHandler 与 buildPlayer。
 */
public abstract class BasePlayer implements TsPlayer {
    protected final Context mContext;
    /**
     * 回调所在的 Handler；构造者没有给 looper 时为 null，由子类决定
     */
    protected Handler mEventHandler;
    protected VideoInfo mVideoInfo;
    protected final PositionInfo positionInfo = new PositionInfo();
    /**
     * Starts at 1 (preparing). setState overwrites it and logs the old and new value; volatile
     * makes the latest state visible to other threads.
     */
    protected volatile int playbackState = 1;
    protected volatile boolean released;
    protected final LocalCacheProxy localCacheProxy;
    /**
     * Becomes true only as the constructor's last step; waitUntilConstructorFinished waits on it.
     */
    private volatile boolean constructorFinished;
    private SurfaceView surfaceView;

    /**
     * A single callback instance is kept so setVideoSurfaceView can remove exactly what it added
     * to the previous view.
     */
    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(@NonNull SurfaceHolder holder) {
            // Format and size are passed as 0 here; the real dimensions arrive later through
            // surfaceChanged.
            onSurfaceAvailable(holder.getSurface(), 0, 0);
        }

        @Override
        public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
            onSurfaceChanged(width, height);
        }

        @Override
        public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
            // A null surface tells the hook that the surface is gone.
            onSurfaceAvailable(null, 0, 0);
        }
    };

    /**
     * buildPlayer runs inside this super constructor, before the subclass's own field initializers
     * have run, so it must not rely on those fields.
     */
    protected BasePlayer(TsPlayer.Builder builder) {
        mContext = builder.context;
        localCacheProxy = new LocalCacheProxy(mContext);
        createHandler(builder.looper);
        buildPlayer();
        // The flag is set under the lock before notifyAll, so a thread that checked it just before
        // cannot miss the wakeup.
        synchronized (this) {
            constructorFinished = true;
            notifyAll();
        }
    }

    protected void createHandler(@Nullable Looper applicationLooper) {
        if (applicationLooper != null) {
            mEventHandler = new Handler(applicationLooper);
        }
    }

    protected abstract void buildPlayer();

    protected void setState(int state) {
        Logger.d("TS/player", "state--->" + playbackState + " -> " + state);
        playbackState = state;
    }

    protected void waitUntilConstructorFinished() {
        waitUninterruptibly(() -> constructorFinished, Long.MAX_VALUE);
    }

    /**
     * 在本对象的监视器上等待，直到条件成立或超时；中断不会打断等待，之后恢复中断标记
     */
    protected synchronized void waitUninterruptibly(Supplier<Boolean> condition, long timeoutMs) {
        boolean interrupted = false;
        // TimeUnit.toNanos saturates, so waitUntilConstructorFinished's Long.MAX_VALUE becomes
        // Long.MAX_VALUE ns, effectively no limit.
        long remainingNs = TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        long last = System.nanoTime();
        while (!condition.get() && remainingNs > 0) {
            try {
                // The argument is at least 1 ms because wait(0) waits forever. For example,
                // 1_500_000 ns remaining gives wait(1).
                wait(Math.max(1L, remainingNs / 1_000_000L));
            } catch (InterruptedException e) {
                interrupted = true;
            }
            long now = System.nanoTime();
            // Real elapsed time is subtracted, so spurious or early wakeups do not stretch the
            // total timeout.
            remainingNs -= now - last;
            last = now;
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    protected String getProxyUrl(Uri uri) {
        // When the proxy server is not running, this returns the original uri string unchanged.
        return localCacheProxy.getProxyUrl(uri.toString());
    }

    /**
     * 已缓存的百分比，0 到 100
     */
    protected float getCachePercent() {
        return localCacheProxy.getCachePercent();
    }

    @Override
    public void setVideoSurfaceView(@Nullable SurfaceView surfaceView) {
        // The old view is detached before the new one is attached, so a replaced view stops
        // forwarding events. Passing null only detaches.
        if (this.surfaceView != null) {
            this.surfaceView.getHolder().removeCallback(surfaceCallback);
        }
        this.surfaceView = surfaceView;
        if (surfaceView != null) {
            surfaceView.getHolder().addCallback(surfaceCallback);
        }
    }

    public void onSurfaceAvailable(@Nullable Surface surface, int format, int wh) {
        Logger.d("TS/player", "onSurfaceAvailable--->" + surface);
    }

    public void onSurfaceChanged(int width, int height) {
        Logger.d("TS/player", "onSurfaceChanged--->" + width + "x" + height);
    }

    @Override
    public void onNetworkTypeChanged(int networkType, String requestURL) {
        Logger.d("TS/player", "onNetworkTypeChanged--->" + networkType + " " + requestURL);
    }

    @Override
    public void release() {
        // The base release only detaches the surface view.
        setVideoSurfaceView(null);
    }
}
