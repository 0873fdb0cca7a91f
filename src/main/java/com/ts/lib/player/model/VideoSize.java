/*
 * Immutable picture size as passed to onVideoSizeChanged: width, height, the rotation still to be
 * applied, and the pixel width-to-height ratio.
 */
package com.ts.lib.player.model;

/**
 * 画面尺寸
 */
public final class VideoSize {
    public final int width;
    public final int height;
    public final int unappliedRotationDegrees;
    public final float pixelWidthHeightRatio;

    public VideoSize(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        this.width = width;
        this.height = height;
        this.unappliedRotationDegrees = unappliedRotationDegrees;
        this.pixelWidthHeightRatio = pixelWidthHeightRatio;
    }
}
