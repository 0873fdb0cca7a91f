/*
 * Entry interface of the library. Its Builder keeps the application context and an optional
 * callback Looper, and build always creates a TsExoPlayer from them.
 */
package com.ts.lib.player;

import android.content.Context;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.ts.lib.exo.TsExoPlayer;

/**
 * 库的入口：{@code new TsPlayer.Builder(context).build()}
 */
public interface TsPlayer extends Player {

    final class Builder {
        final Context context;
        @Nullable
        Looper looper;

        public Builder(Context context) {
            // Storing the application context means the player does not hold on to an Activity or
            // other short-lived context.
            this.context = context.getApplicationContext();
        }

        /**
         * 回调所在的 looper；不设置时回调在播放器线程
         */
        public Builder setLooper(@Nullable Looper looper) {
            this.looper = looper;
            return this;
        }

        public TsPlayer build() {
            return new TsExoPlayer(this);
        }
    }
}
