/*
 * Reads a video's width, height and rotation with the platform MediaMetadataRetriever and packs
 * them into a VideoInfo. Every failure is logged and turned into null.
 */
package com.ts.lib.common.util;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import androidx.annotation.Nullable;

import com.ts.lib.common.Logger;
import com.ts.lib.common.model.VideoInfo;

import java.io.IOException;

public final class MediaUtils {
    private MediaUtils() {
    }

    /**
     * 用系统的 MediaMetadataRetriever 解析视频尺寸；没有视频或无法读取时返回 null
     */
    @Nullable
    public static VideoInfo extractorVideoSize(Context context, Uri uri) {
        // try-with-resources releases the retriever on every path, including the early null
        // return.
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(context, uri);
            String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            // Missing width or height, as in a file with no video track, gives null. A missing
            // rotation defaults to 0.
            if (width == null || height == null) {
                return null;
            }
            return new VideoInfo(Integer.parseInt(width), Integer.parseInt(height),
                    rotation == null ? 0 : Integer.parseInt(rotation));
        } catch (RuntimeException | IOException e) {
            Logger.w("TS/media", "extractorVideoSize--->" + e);
            return null;
        }
    }
}
