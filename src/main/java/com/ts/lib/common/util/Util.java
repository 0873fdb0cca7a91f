/*
 * Counts a Uri as a network address when its scheme is http or https, ignoring case. A null Uri or
 * one with no scheme gives false.
 */
package com.ts.lib.common.util;

import android.net.Uri;

public final class Util {
    private Util() {
    }

    /**
     * http 与 https 地址为网络地址
     */
    public static boolean isNetworkUri(Uri uri) {
        String scheme = uri == null ? null : uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }
}
