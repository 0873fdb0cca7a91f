/*
 * Wraps an ExoPlayer so that each call reaches it through the inherited handler mHandler. Setters
 * post a runnable or a message and return at once. Getters go through callTask, which runs the
 * query on the handler's thread and blocks the caller until the answer arrives. A local cache
 * proxy shared with the base class sits beside the player: setDataSource decides for each source
 * whether playback goes through it, and play, pause, seek and stop keep its caching in step with
 * the player. Most public methods first wait for construction to finish before using the handler.
 */
package com.ts.lib.exo;

import android.os.Looper;

import androidx.annotation.FloatRange;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.SeekParameters;
import com.ts.lib.common.Logger;
import com.ts.lib.common.PlayerLibraryInfo;
import com.ts.lib.common.Supplier;
import com.ts.lib.common.util.ToolUtils;
import com.ts.lib.common.util.Util;
import com.ts.lib.player.LocalCacheProxy;
import com.ts.lib.player.MediaDataSource;
import com.ts.lib.player.Player;
import com.ts.lib.player.TsPlayer;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public final class TsExoPlayer extends ExoPlayerImpl {

    static {
        // Runs once, when the class is loaded.
        PlayerLibraryInfo.registerModule("ts.exo");
    }

    public TsExoPlayer(TsPlayer.Builder builder) {
        super(builder);
    }

    public void addListener(Player.PlayerListener listener) {
        waitUntilConstructorFinished();
        mHandler.post(() -> listenerWrapper.addListener(listener));
    }

    public void removeListener(Player.PlayerListener listener) {
        waitUntilConstructorFinished();
        mHandler.post(() -> listenerWrapper.removeListener());
    }

    public void setDataSource(@NonNull MediaDataSource dataSource) {
        // A null source is logged and ignored, and nothing is posted.
        if (dataSource == null) {
            Logger.e("TS/player", "setDataSource--->不能为null");
            return;
        }

        // All source setup runs on the handler thread, so it is ordered after calls posted
        // earlier.
        mHandler.post(() -> {
            MediaDataSource.PlaybackConfiguration playbackConfiguration = dataSource.playbackConfiguration;
            MediaItem.Builder builder = new MediaItem.Builder();
            // The need flag is cleared first so the previous source's choice does not carry over.
            // Network URIs then ask for caching, and any other URI opts out.
            localCacheProxy.clearFlags(LocalCacheProxy.FLAG_NEED);
            if (Util.isNetworkUri(playbackConfiguration.uri)) {
                localCacheProxy.need();
            } else {
                localCacheProxy.noNeed();
                Logger.d("TS/player", "非网络地址-->" + playbackConfiguration.uri.getPath());
            }
            // Video info from the previous source is dropped.
            mVideoInfo = null;
            //每次切换视源都兼容视频
            videoSizeReported.set(false);
            // The need or noNeed call above comes before this check. When the proxy is on, the
            // player gets the proxy URL while preloading starts on the original URI string.
            if (localCacheProxy.isEnable()) {
                localCacheProxy.init();
                String proxyUrl = getProxyUrl(playbackConfiguration.uri);
                builder.setUri(proxyUrl);
                localCacheProxy.preloading(playbackConfiguration.uri.toString(), null, null);
            } else {
                builder.setUri(playbackConfiguration.uri);
            }
            builder.setMimeType(playbackConfiguration.mimeType);
            player.setMediaItem(builder.build());
        });
    }

    public void prepare() {
        // Preparation happens when the handler processes MSG_PREPARE, and the call returns
        // immediately.
        mHandler.sendEmptyMessage(MSG_PREPARE);
    }

    public void play() {
        setPlayWhenReady(true);
    }

    private void networkConnectionFailed() {
        MediaItem mediaItem = player.getCurrentMediaItem();
        // An error is reported only when the current item has a network URI and no network is
        // available. In every other case nothing happens.
        if (mediaItem != null
                && mediaItem.localConfiguration != null
                && Util.isNetworkUri(mediaItem.localConfiguration.uri)
                && !ToolUtils.isNetworkAvailable(mContext)) {
            // The error goes straight to the listener wrapper, not through the player.
            PlaybackException exception = new PlaybackException("无网络连接", null, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED);
            listenerWrapper.onPlayerError(exception);
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        // The boolean travels as arg1 of MSG_SET_PLAY_WHEN_READY: 1 for true, 0 for false.
        mHandler.obtainMessage(MSG_SET_PLAY_WHEN_READY, playWhenReady ? 1 : 0, 0).sendToTarget();
    }

    @Override
    protected void setPlayWhenReadyInternal(boolean playWhenReady) {
        // Cache work happens only with the proxy enabled and playbackState not 1. Playing resumes
        // caching when the network is up and otherwise reports the failure, while pausing also
        // pauses caching.
        if (localCacheProxy.isEnable() && playbackState != 1) {
            if (playWhenReady) {
                if (ToolUtils.isNetworkAvailable(mContext)) {
                    localCacheProxy.resumeCache();
                } else {
                    Logger.w("TS/player", "网络连接不可用");
                    networkConnectionFailed();
                }
            } else {
                localCacheProxy.pauseCache();
            }
        }
        if (playWhenReady) {
            // A failed player sits in STATE_IDLE with its error kept. It is prepared again
            // only when the network is up, and it seeks to the current position so playback
            // resumes where it stopped.
            if (player.getPlayerError() != null && player.getPlaybackState() == ExoPlayer.STATE_IDLE) {
                if (ToolUtils.isNetworkAvailable(mContext)) {
                    Logger.w("TS/player", "player 重新 prepare");
                    player.prepare();
                    player.seekTo(player.getCurrentPosition());
                }
            }
        }
        player.setPlayWhenReady(playWhenReady);
        // From STATE_ENDED, asking to play restarts from the beginning rather than staying at
        // the end.
        if (playWhenReady && player.getPlaybackState() == ExoPlayer.STATE_ENDED) {
            player.seekTo(0);
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        // Unlike most getters, this one does not wait for the constructor. It yields false if the
        // task fails or the wait is interrupted.
        return callTask(() -> player.getPlayWhenReady(), false);
    }

    /**
     * Runs function on the handler's thread and returns its value, or defaultVal when execution
     * throws or the waiting thread is interrupted.
     */
    private <V> V callTask(Supplier<V> function, V defaultVal) {
        //怕嵌套
        if (Looper.myLooper() != null && Looper.myLooper() == mHandler.getLooper()) {
            return function.get();
        } else {
            FutureTask<V> task = new FutureTask<>(function::get);
            mHandler.post(task);
            try {
                // Blocks the caller until the handler reaches the task.
                return task.get();
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
                return defaultVal;
            }
        }
    }

    public boolean isPlaying() {
        waitUntilConstructorFinished();
        // Returns false if the query cannot complete.
        return callTask(() -> player.isPlaying(), false);
    }

    public void pause() {
        waitUntilConstructorFinished();
        setPlayWhenReady(false);
    }

    public void stop() {
        waitUntilConstructorFinished();
        // The stop itself happens when the handler processes MSG_STOP.
        mHandler.sendEmptyMessage(MSG_STOP);
    }

    @Override
    protected void stopInternal() {
        // Caching is stopped before the player so the proxy stops fetching for this source.
        if (localCacheProxy.isEnable()) {
            localCacheProxy.stopCache();
        }
        player.stop();
    }

    public long getCurrentPosition() {
        waitUntilConstructorFinished();
        // Returns -1 if the query cannot complete.
        return callTask(() -> player.getCurrentPosition(), -1L);
    }

    /**
     * 获取缓冲到的进度
     */
    public long getBufferedPosition() {
        waitUntilConstructorFinished();
        return callTask(() -> {
            // With the cache enabled, the buffered position is the cache percent of the duration,
            // as in progressInternal. The long cast truncates it.
            if (localCacheProxy.isEnable()) {
                // For example, 40 percent cached of a 250000 ms duration gives 40 * 250000 / 100 =
                // 100000 ms.
                return (long) ((getCachePercent() * player.getDuration()) / 100f);
            }
            return player.getBufferedPosition();
        }, -1L);

    }

    public long getDuration() {
        waitUntilConstructorFinished();
        // Returns -1 if the query cannot complete.
        return callTask(() -> player.getDuration(), -1L);
    }

    public void setRepeatMode(int repeatMode) {
        waitUntilConstructorFinished();
        mHandler.post(() -> player.setRepeatMode(repeatMode));
    }

    public int getRepeatMode() {
        waitUntilConstructorFinished();
        // Returns 0 if the query cannot complete.
        return callTask(() -> player.getRepeatMode(), 0);
    }

    public void setSeekType(int type) {
        waitUntilConstructorFinished();
        mHandler.post(() -> {
            // 0 snaps to the closest sync frame, 1 seeks exactly, 2 to the previous sync frame and
            // 3 to the next. Any other value leaves the seek parameters unchanged.
            switch (type) {
                case 0:
                    player.setSeekParameters(SeekParameters.CLOSEST_SYNC);
                    break;
                case 1:
                    player.setSeekParameters(SeekParameters.EXACT);
                    break;
                case 2:
                    player.setSeekParameters(SeekParameters.PREVIOUS_SYNC);
                    break;
                case 3:
                    player.setSeekParameters(SeekParameters.NEXT_SYNC);
                    break;
            }
        });
    }

    public void seekTo(@IntRange(from = 0) long positionMs) {
        waitUntilConstructorFinished();
        //seek时要去掉之前的消息
        mHandler.removeMessages(MSG_POSITION_NOTIFY);
        // The proxy is told the new position on the calling thread, before the player's seek is
        // posted.
        if (localCacheProxy.isEnable()) {
            localCacheProxy.seekTo(positionMs);
        }
        mHandler.post(() -> {
            // Seekability is only logged. The seek is issued either way.
            Logger.d("TS/player", "seekTo--->" + positionMs + "  seekable:" + player.isCurrentMediaItemSeekable());
            player.seekTo(positionMs);
        });
    }

    public void setVolume(@FloatRange(from = 0.0, to = 1.0) float vol) {
        waitUntilConstructorFinished();
        // The range is only an annotation, and the value is passed on unchecked.
        mHandler.post(() -> player.setVolume(vol));
    }

    public float getVolume() {
        waitUntilConstructorFinished();
        return callTask(() -> player.getVolume(), 0.0f);
    }

    public void setSpeed(@FloatRange(from = 0.2f, to = 2) float speed) {
        waitUntilConstructorFinished();
        // The value is passed to the player unchecked.
        mHandler.post(() -> player.setPlaybackSpeed(speed));
    }

    public float getSpeed() {
        waitUntilConstructorFinished();
        // Reads the speed from the current playback parameters, or returns 1 if the query cannot
        // complete.
        return callTask(() -> player.getPlaybackParameters().speed, 1f);
    }

    @Override
    public void release() {
        Logger.i("---------------player.release-------------");
        waitUntilConstructorFinished();
        // Waits for construction so that release does not run before setup has finished.
        super.release();
    }
}
