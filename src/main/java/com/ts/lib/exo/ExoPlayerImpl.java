/*
 * An abstract ExoPlayer-backed player that runs the ExoPlayer instance and all control work on its
 * own "ts:player" HandlerThread. Control requests become MSG_* messages on mHandler, and
 * handleMessage sends each one to an *Internal method, some of which subclasses supply. ExoPlayer
 * events arrive on that same thread at PlayerListenerWrapper, which turns them into numeric states
 * through setState and posts them to the user listener on mEventHandler. createHandler must run
 * before buildPlayer, because buildPlayer needs the thread's looper and the wrapper. release sends
 * MSG_RELEASE and waits up to 700 ms for releaseInternal to set the released flag.
 */
package com.ts.lib.exo;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;
import android.view.Surface;
import android.view.SurfaceView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.util.EventLogger;
import com.google.android.exoplayer2.video.VideoSize;
import com.ts.lib.common.Logger;
import com.ts.lib.common.dump.EventDump;
import com.ts.lib.common.model.VideoInfo;
import com.ts.lib.common.util.MediaUtils;
import com.ts.lib.common.util.Util;
import com.ts.lib.player.BasePlayer;
import com.ts.lib.player.LocalCacheProxy;
import com.ts.lib.player.TsPlayer;

import java.lang.ref.SoftReference;
import java.util.concurrent.atomic.AtomicBoolean;

abstract class ExoPlayerImpl extends BasePlayer implements Handler.Callback {
    protected ExoPlayer player;
    /**
     * Bound to the player thread's looper; every MSG_* message sent here is handled by
     * handleMessage on that thread.
     */
    protected Handler mHandler;
    private HandlerThread playerThread;
    protected PlayerListenerWrapper listenerWrapper;
    /**
     * Set by the first video size passed to the user; onVideoSizeChanged drops every size that
     * arrives while it is true.
     */
    protected AtomicBoolean videoSizeReported = new AtomicBoolean();

    /**
     * Message codes read by handleMessage; arg1 == 1 carries the boolean for play-when-ready and
     * one-shot progress, and MSG_NETWORK_CHANGED carries the type in arg1 and the URL in obj.
     */
    protected static final int MSG_PREPARE = 0;
    protected static final int MSG_SET_PLAY_WHEN_READY = 1;
    protected static final int MSG_SEEK_TO = 3;
    protected static final int MSG_POSITION_NOTIFY = 4;
    protected static final int MSG_SET_SEEK_PARAMETERS = 5;
    protected static final int MSG_STOP = 6;
    protected static final int MSG_RELEASE = 7;
    protected static final int MSG_NETWORK_CHANGED = 8;

    public ExoPlayerImpl(TsPlayer.Builder builder) {
        super(builder);
    }

    @Override
    protected void createHandler(Looper applicationLooper) {
        super.createHandler(applicationLooper);
        // The thread is started before getLooper, which blocks until the looper exists, so
        // mHandler and the ExoPlayer looper are never null here.
        playerThread = new HandlerThread("ts:player");
        playerThread.start();
        Looper looper = playerThread.getLooper();
        mHandler = new Handler(looper, this);

        // dump 错误数据
        mHandler.post(() -> {
            if (BuildConfig.DEBUG) {
                EventDump.getInstance().init(mContext);
                Thread.currentThread().setUncaughtExceptionHandler(EventDump.getInstance().getDumpHandler());
            }
        });

        // When no event handler was set up earlier, user callbacks are posted to the player thread
        // itself.
        if (mEventHandler == null) {
            Logger.i("TS/player", "Listener 在 player 线程 post");
            mEventHandler = new Handler(looper);
        }
        // The wrapper starts with no user listener, so it drops forwarded events until addListener
        // sets one.
        listenerWrapper = new PlayerListenerWrapper(this, mEventHandler, null);
    }

    /**
     * 创建 ExoPlayer，运行在 playerThread 的 looper 上
     */
    protected void buildPlayer() {
        DefaultRenderersFactory fac = new DefaultRenderersFactory(mContext);
        // Asynchronous MediaCodec queueing is forced on, and decoder fallback lets ExoPlayer try
        // another decoder when the first one fails to initialise.
        fac.forceEnableMediaCodecAsynchronousQueueing();
        fac.setEnableDecoderFallback(true);
        // setLooper makes playerThread the thread that must call ExoPlayer and the thread that
        // receives its listener callbacks.
        player = new ExoPlayer.Builder(mContext, fac)
                .setLooper(playerThread.getLooper())
                .build();
        // 播放器监听
        player.addListener(listenerWrapper);
        // 调试
        player.addAnalyticsListener(new EventLogger());
        Logger.d("TS/player", "Player engine--->" + player.getClass().getSimpleName());
    }

    // ********************************** 视频控制 ************************************** //
    @Override
    public void setVideoSurfaceView(@Nullable SurfaceView surfaceView) {
        super.setVideoSurfaceView(surfaceView);
    }

    @Override
    public void onSurfaceAvailable(@Nullable Surface surface, int format, int wh) {
        super.onSurfaceAvailable(surface, format, wh);
        // released is checked again inside the task, because release can finish between the post
        // and the moment the task runs.
        if (!released) {
            mHandler.post(() -> {
                // 跳过已经失效的 surface
                if (surface != null && !surface.isValid()) {
                    Logger.w("TS/player", "已被 release 的 surface");
                    return;
                }
                if (!released) {
                    player.setVideoSurface(surface);
                }
            });
        }
    }

    /**
     * 本地文件：解析视频分辨率，并作为画面尺寸通知出去
     */
    private void reportLocalVideoSize() {
        // Local sizing applies only to a current item with a non-network URI; otherwise the
        // ExoPlayer decoder size is used later.
        if (player == null) {
            return;
        }
        MediaItem mi = player.getCurrentMediaItem();
        if (mi == null || mi.localConfiguration == null) {
            return;
        }
        if (Util.isNetworkUri(mi.localConfiguration.uri)) {
            return;
        }
        // 解析尺寸
        VideoInfo info = MediaUtils.extractorVideoSize(mContext, mi.localConfiguration.uri);
        if (info == null) {
            return;
        }
        mVideoInfo = info;
        Logger.d("TS/player", info.toString());
        Pair<Integer, Integer> size = info.getCorrectResolution();
        int width = size.first;
        int height = size.second;
        // Frame aspect from the corrected resolution, e.g. 1920x1080 gives 1.777…; if the height
        // is 0 the float division gives Infinity or NaN rather than throwing.
        float pixelWidthHeightRatio = (float) width / height;
        VideoSize videoSize = new VideoSize(width, height, 0, pixelWidthHeightRatio);
        // Sent through the wrapper so the size counts as the one reported, and the decoder size
        // that ExoPlayer reports later is dropped.
        listenerWrapper.onVideoSizeChanged(videoSize);
    }

    @Override
    public void onSurfaceChanged(int width, int height) {
        super.onSurfaceChanged(width, height);
    }

    @Override
    public boolean handleMessage(@NonNull Message msg) {
        switch (msg.what) {
            case MSG_PREPARE:
                prepareInternal();
                break;
            case MSG_SET_PLAY_WHEN_READY:
                setPlayWhenReadyInternal(msg.arg1 == 1);
                break;
            case MSG_POSITION_NOTIFY:
                progressInternal(msg.arg1 == 1);
                break;
            case MSG_STOP:
                stopInternal();
                break;
            case MSG_RELEASE:
                releaseInternal();
                break;
            case MSG_NETWORK_CHANGED:
                networkTypeChangedInternal(msg.arg1, (String) msg.obj);
                break;
            default:
                break;
        }
        // Returning false lets Handler.handleMessage run too, but this plain Handler does nothing
        // there.
        return false;
    }

    /**
     * Needs player from buildPlayer. The cache proxy is set up before prepare, and with no media
     * item queued its FLAG_NEED is reset and need() called before init().
     */
    protected void prepareInternal() {
        if (player.getMediaItemCount() < 1) {
            localCacheProxy.clearFlags(LocalCacheProxy.FLAG_NEED);
            localCacheProxy.need();
        }
        localCacheProxy.init();
        // Once mVideoInfo is filled by a successful extraction, later prepares skip local sizing.
        if (mVideoInfo == null) {
            reportLocalVideoSize();
        }
        player.prepare();
    }

    protected abstract void setPlayWhenReadyInternal(boolean playWhenReady);

    protected abstract void stopInternal();

    /**
     * 当不再更新 progress 的时候，这个方法不会发出 msg
     *
     * @param update {@code true} 时只刷新一次，{@code false} 时在播放中定时刷新
     */
    protected void progressInternal(boolean update) {
        if (released) return;
        // update == true gives one snapshot even when paused (first frame, completion); otherwise
        // it only runs while ExoPlayer is playing.
        if (update || player.isPlaying()) {
            positionInfo.currentPositionMs = player.getCurrentPosition();
            // 先拿缓存
            if (localCacheProxy.isEnable()) {
                // With the cache proxy on, the buffered position is taken from the cache percent,
                // e.g. 40% of a 200000 ms duration gives 80000 ms.
                positionInfo.bufferedPositionMs = (long) ((getCachePercent() * player.getDuration()) / 100f);
            } else {
                positionInfo.bufferedPositionMs = player.getBufferedPosition();
            }
            positionInfo.durationMs = player.getDuration();
            // The same positionInfo object is filled on every tick, and the wrapper posts that
            // object to the user.
            listenerWrapper.onProgressChanged(positionInfo);
            // 只有定时刷新时才继续发送消息
            if (!update) {
                // Self-rescheduling loop: it stops on its own once the player is not playing.
                // onIsPlayingChanged(true) starts it again, replacing a message still pending.
                mHandler.removeMessages(MSG_POSITION_NOTIFY);
                mHandler.sendEmptyMessageDelayed(MSG_POSITION_NOTIFY,
                        positionInfo.getIntervalTimeMs());
            }
        }
    }

    // ******************************* 网络 ***********************************//
    @Override
    public void onNetworkTypeChanged(int networkType, String requestURL) {
        super.onNetworkTypeChanged(networkType, requestURL);
        // Recovery is queued only in state -1 (set by onPlayerError) or 7 (set when playback
        // stops), but the user is always told of the change.
        if (playbackState == -1 || playbackState == 7) {
            mHandler.obtainMessage(MSG_NETWORK_CHANGED, networkType, 0, requestURL).sendToTarget();
        }
        listenerWrapper.onNetworkTypeChanged(networkType, requestURL);
    }

    protected void networkTypeChangedInternal(int networkType, String requestURL) {
        // Every type except 1 leads to the check. Recovery only acts when ExoPlayer is idle with
        // an error, and prepare plus seekTo to the current position resumes from the same point.
        if (networkType != 1) {
            if (player.getPlaybackState() == Player.STATE_IDLE && player.getPlayerError() != null) {
                Logger.w("TS/player", "onNetworkTypeChanged-->networkType:" + requestURL + " player:状态异常,尝试恢复-->position:" + player.getCurrentPosition());
                // 尝试重连，因为是网络
                player.prepare();
                player.seekTo(player.getCurrentPosition());
            }
        }
    }

    // ****************************** 释放 *******************************//
    @Override
    public void release() {
        // The second release and a release after the player thread ended only log. Otherwise the
        // caller waits up to 700 ms for releaseInternal on the player thread to set released, then
        // super.release() runs.
        if (!released && playerThread.isAlive()) {
            mHandler.sendEmptyMessage(MSG_RELEASE);
            waitUninterruptibly(() -> released, 700L);
            super.release();
        } else {
            Logger.d("TS/player", "player already released!");
        }
    }

    /**
     * Runs on the player thread, and the order matters. onCompletion runs before player is nulled
     * because its progressInternal(true) reads player.
     */
    protected void releaseInternal() {
        localCacheProxy.releaseCache();
        if (player.isLoading()) {
            Logger.w("TS/player", "Awaiting release, but loading");
        }
        // onCompletion forwards nothing when the state is 1 (preparing).
        listenerWrapper.onCompletion();
        player.release();
        player = null;
        if (mHandler != null) {
            // A null token removes all pending messages and runnables, including a scheduled
            // MSG_POSITION_NOTIFY.
            mHandler.removeCallbacksAndMessages(null);
        }
        if (playerThread != null) {
            playerThread.quit();
        }
        // Set under this object's monitor, and notifyAll wakes any thread waiting on it in
        // release.
        synchronized (this) {
            released = true;
            notifyAll();
        }
        // Cleared last. Callbacks already posted to usrHandler recheck playerListener when they
        // run, so any of them still queued are dropped.
        listenerWrapper.removeListener();
    }

    /**
     * 把 ExoPlayer 的事件转发给使用者的监听器，回调通过 usrHandler post
     */
    protected final class PlayerListenerWrapper implements Player.Listener, com.ts.lib.player.Player.PlayerListener {
        /**
         * usrHandler is the thread that user callbacks run on; playerRef is a SoftReference, and
         * most callbacks return early when it yields null.
         */
        private final Handler usrHandler;
        private com.ts.lib.player.Player.PlayerListener playerListener;
        private final SoftReference<ExoPlayerImpl> playerRef;

        public PlayerListenerWrapper(ExoPlayerImpl ref, Handler handler, com.ts.lib.player.Player.PlayerListener listener) {
            usrHandler = handler;
            playerListener = listener;
            playerRef = new SoftReference<>(ref);
        }

        @Override
        public void onPlaybackStateChanged(int state) {
            switch (state) {
                case Player.STATE_BUFFERING:
                    Logger.i("TS/player", "PlayerListener-------->Player.STATE_BUFFERING");
                    // Buffering becomes info 701, and onInfo turns that into state 3 unless the
                    // player is still preparing (state 1).
                    onInfo(701, 0);
                    break;
                case Player.STATE_IDLE:
                    Logger.i("TS/player", "PlayerListener-------->Player.STATE_IDLE");
                    break;
                case Player.STATE_READY:
                    Logger.i("TS/player", "PlayerListener-------->Player.STATE_READY");
                    // READY goes through onPrepared, which uses the current state to choose
                    // between a first prepare and the end of buffering.
                    onPrepared();
                    break;
                case Player.STATE_ENDED:
                    // Player.STATE_IDLE equals 1, the same number used here for the preparing
                    // state, so the log is skipped while preparing; onCompletion also ignores
                    // state 1.
                    if (playerRef.get().playbackState != Player.STATE_IDLE) {
                        Logger.i("TS/player", "PlayerListener-------->Player.STATE_ENDED");
                    }
                    onCompletion();
                    break;
            }
        }

        // ********************************* 画面的大小决定尺寸 *****************************//
        @Override
        public void onVideoSizeChanged(VideoSize videoSize) {
            Logger.i("TS/player", "onVideoSizeChanged-->width:" + videoSize.width + " height:" + videoSize.height);
            if (!released && playerListener != null) {
                // 防止透传重复
                if (!videoSizeReported.getAndSet(true)) {
                    // Copies width, height, unapplied rotation and pixel ratio into the library's
                    // own VideoSize before the post, so the lambda keeps fixed values.
                    com.ts.lib.player.model.VideoSize vs = new com.ts.lib.player.model.VideoSize(videoSize.width,
                            videoSize.height, videoSize.unappliedRotationDegrees, videoSize.pixelWidthHeightRatio);
                    usrHandler.post(() -> {
                        if (playerListener != null) {
                            playerListener.onVideoSizeChanged(vs);
                        }
                    });
                }
            }
        }

        @Override
        public void onIsLoadingChanged(boolean isLoading) {
            Logger.i("TS/player", "onIsLoadingChanged--->" + isLoading);
        }


        @Override
        public void onSurfaceSizeChanged(int width, int height) {
            Logger.i("TS/player", "onSurfaceSizeChanged-->width:" + width + " height:" + height);
        }

        @Override
        public void onMetadata(@NonNull Metadata metadata) {
            Logger.i("TS/player", "onMetadata-->" + metadata.toString());
        }

        @Override
        public void onRenderedFirstFrame() {
            Logger.i("TS/player", "onRenderedFirstFrame--->playWhenReady:" + getPlayWhenReady());
            ExoPlayerImpl ref = playerRef.get();
            if (ref != null) {
                // A one-shot progress update, so the first frame shows a position even before
                // playback starts.
                ref.progressInternal(true);
            }
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            Logger.i("onIsPlayingChanged--->" + isPlaying);
            ExoPlayerImpl ref = playerRef.get();
            if (released || ref == null) {
                return;
            }
            // Starting playback sets state 5, forwards info 3, and starts the self-rescheduling
            // progress loop; stopping sets state 7, which onNetworkTypeChanged accepts for
            // recovery.
            if (isPlaying) {
                ref.setState(5);
                onInfo(3, 2);
                ref.progressInternal(false);
            } else {
                ref.setState(7);
                onInfo(7, 3);
                if (ref.player.getPlaybackState() == Player.STATE_ENDED) {
                    Logger.i("TS/player", "播放器--->STATE_ENDED");
                }
            }
        }

        @Override
        public void onPlayerError(@NonNull PlaybackException error) {
            Logger.i("TS/player", "PlayerListener-------->Player.onPlayerError");
            if (!released && playerListener != null) {
                // State -1 lets a later network change queue a recovery; the user gets ExoPlayer's
                // error code and its name.
                playerRef.get().setState(-1);
                usrHandler.post(() -> {
                    if (playerListener != null) {
                        playerListener.onError(error.errorCode, error.getErrorCodeName());
                    }
                });
            }
        }

        //-----------------------------------------//
        @Override
        public void onPrepared() {
            ExoPlayerImpl ref = playerRef.get();
            if (ref == null || playerListener == null) {
                return;
            }
            // State 1 → 2 reports the first prepare. State 3 → 4 reports the end of buffering as
            // info 702. Any other state moves to 4 silently. For example, a stall in playback goes
            // 701 → state 3, then READY → state 4 with 702.
            if (ref.playbackState == 1) {
                Logger.i("TS/player", "PlayerListener-------->Player.onPrepared");
                ref.setState(2);
                usrHandler.post(() -> {
                    if (playerListener != null) {
                        playerListener.onPrepared();
                    }
                });
            } else if (ref.playbackState == 3) { // 缓冲结束
                ref.setState(4);
                usrHandler.post(() -> {
                    if (playerListener != null) {
                        playerListener.onInfo(702, 1);
                    }
                });
            } else {
                Logger.i("TS/player", "onPrepared-------->Player.STATE_READY");
                ref.setState(4);
            }
        }

        @Override
        public void onCompletion() {
            ExoPlayerImpl ref = playerRef.get();
            if (ref == null || playerListener == null) {
                return;
            }
            // Completion is ignored while preparing. Otherwise state 8 is set, the user is told,
            // and one last progress snapshot follows.
            if (ref.playbackState != 1) {
                Logger.d("TS/player", "PlayerListener-------->Player.onCompletion");
                ref.setState(8);
                usrHandler.post(() -> {
                    if (playerListener != null) {
                        playerListener.onCompletion();
                    }
                });
                ref.progressInternal(true);
            }
        }

        @Override
        public void onProgressChanged(com.ts.lib.player.Player.PositionInfo positionInfo) {
            if (released) return;
            ExoPlayerImpl ref = playerRef.get();
            Logger.d("TS/player", "progress--->" + positionInfo.toString());
            // Progress is held back while ExoPlayer is buffering, so the user never sees a
            // position tick during a stall.
            if (ref != null && playerListener != null && ref.player.getPlaybackState() != Player.STATE_BUFFERING) {
                synchronized (this) {
                    usrHandler.post(() -> {
                        if (playerListener != null) {
                            playerListener.onProgressChanged(positionInfo);
                        }
                    });
                }
            }
        }

        @Override
        public void onNetworkTypeChanged(int type, String url) {
            if (released) return;
            if (playerListener != null) {
                usrHandler.post(() -> {
                    if (playerListener != null) {
                        playerListener.onNetworkTypeChanged(type, url);
                    }
                });
            }
        }

        @Override
        public void onMediaMetadataChanged(@NonNull MediaMetadata mediaMetadata) {
            Logger.d("TS/player",
                    "onMediaMetadataChanged-->title:" + mediaMetadata.title + " artist:" + mediaMetadata.artist);
        }

        // 只处理 seek 引起的位置跳变
        @Override
        public void onPositionDiscontinuity(@NonNull Player.PositionInfo oldPosition, @NonNull Player.PositionInfo newPosition, int reason) {
            switch (reason) {
                case Player.DISCONTINUITY_REASON_SEEK:
                    // A seek sets state 6; other discontinuity reasons change nothing.
                    playerRef.get().setState(6);
                    Logger.i("TS/player", "onSeekStarted-->" + newPosition.positionMs);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onInfo(int what, int extra) {
            if (released) return;
            ExoPlayerImpl ref = playerRef.get();
            // Only code 701 changes state, and not during preparing; every code is still forwarded
            // to the user.
            if (ref.playbackState != 1) { // 准备中缓冲 不做处理
                if (what == 701) {
                    ref.setState(3);
                }
            }
            if (playerListener != null) {
                usrHandler.post(() -> {
                    if (playerListener != null) {
                        playerListener.onInfo(what, extra);
                    }
                });
            }
        }

        public void addListener(com.ts.lib.player.Player.PlayerListener listener) {
            // Writes are locked on the wrapper, but the posted lambdas read playerListener without
            // the lock when they run.
            synchronized (this) {
                this.playerListener = listener;
            }
        }

        public void removeListener() {
            synchronized (this) {
                this.playerListener = null;
            }
        }

    }

}
