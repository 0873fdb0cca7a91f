/*
 * Contract of the player. Callers add PlayerListener instances, set a MediaDataSource, and control
 * playback, seeking, volume, speed, repeat mode and the output SurfaceView. Events come back
 * through the listener: preparation, info codes, completion, progress, errors, video size and
 * network changes. PositionInfo is the mutable progress holder passed to onProgressChanged.
 */
package com.ts.lib.player;

import android.view.SurfaceView;

import androidx.annotation.Nullable;

import com.ts.lib.player.model.VideoSize;

/**
 * 播放器的公共接口
 */
public interface Player {

    void addListener(PlayerListener listener);

    void removeListener(PlayerListener listener);

    void setDataSource(MediaDataSource dataSource);

    void prepare();

    void play();

    void pause();

    void stop();

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    boolean isPlaying();

    long getCurrentPosition();

    long getBufferedPosition();

    long getDuration();

    void setRepeatMode(int repeatMode);

    int getRepeatMode();

    /**
     * @param type 0 最近的关键帧，1 精确，2 前一个关键帧，3 后一个关键帧
     */
    void setSeekType(int type);

    void seekTo(long positionMs);

    void setVolume(float vol);

    float getVolume();

    void setSpeed(float speed);

    float getSpeed();

    void setVideoSurfaceView(@Nullable SurfaceView surfaceView);

    /**
     * 由调用者在网络类型变化时通知
     */
    void onNetworkTypeChanged(int networkType, String requestURL);

    void release();

    /**
     * 播放器回调，按需覆写
     */
    interface PlayerListener {
        default void onPrepared() {
        }

        /**
         * @param what 701 缓冲中，702 缓冲结束，3 播放中，7 暂停
         */
        default void onInfo(int what, int extra) {
        }

        default void onCompletion() {
        }

        default void onProgressChanged(PositionInfo positionInfo) {
        }

        default void onError(int code, String name) {
        }

        default void onVideoSizeChanged(VideoSize videoSize) {
        }

        default void onNetworkTypeChanged(int type, String url) {
        }
    }

    /**
     * 播放进度
     */
    final class PositionInfo {
        public long currentPositionMs;
        public long bufferedPositionMs;
        public long durationMs;

        /**
         * 播放中进度回调的间隔
         */
        public long getIntervalTimeMs() {
            // Fixed at one second.
            return 1000L;
        }

        @Override
        public String toString() {
            return "PositionInfo{current=" + currentPositionMs + ", buffered=" + bufferedPositionMs
                    + ", duration=" + durationMs + '}';
        }
    }
}
