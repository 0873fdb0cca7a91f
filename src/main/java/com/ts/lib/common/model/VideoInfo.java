/*
 * Immutable width, height and rotation of a video, as MediaUtils builds it.
 */
package com.ts.lib.common.model;

import android.util.Pair;

/**
 * 视频的宽、高和旋转角度
 */
public class VideoInfo {
    public final int width;
    public final int height;
    public final int rotation;

    public VideoInfo(int width, int height, int rotation) {
        this.width = width;
        this.height = height;
        this.rotation = rotation;
    }

    /**
     * 旋转 90 或 270 度时宽高互换
     */
    public Pair<Integer, Integer> getCorrectResolution() {
        // Java's % keeps the sign, so abs is needed to match negative angles. Rotation 270 gives
        // 270 % 180 = 90, and -90 gives -90 with abs 90. Both turn 1920x1080 into 1080x1920.
        if (Math.abs(rotation % 180) == 90) {
            return new Pair<>(height, width);
        }
        return new Pair<>(width, height);
    }

    @Override
    public String toString() {
        return "VideoInfo{width=" + width + ", height=" + height + ", rotation=" + rotation + '}';
    }
}
