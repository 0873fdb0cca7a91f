/*
 * Wraps a playback Uri and an optional MIME type in an immutable PlaybackConfiguration, which
 * players read through the public field.
 */
package com.ts.lib.player;

import android.net.Uri;

import androidx.annotation.Nullable;

/**
 * 播放源：本地文件或 http(s) 地址
 */
public class MediaDataSource {
    public final PlaybackConfiguration playbackConfiguration;

    public MediaDataSource(Uri uri, @Nullable String mimeType) {
        playbackConfiguration = new PlaybackConfiguration(uri, mimeType);
    }

    public static final class PlaybackConfiguration {
        public final Uri uri;
        @Nullable
        public final String mimeType;

        /**
         * Package-private, so outside code creates one only through MediaDataSource.
         */
        PlaybackConfiguration(Uri uri, @Nullable String mimeType) {
            this.uri = uri;
            this.mimeType = mimeType;
        }
    }
}
