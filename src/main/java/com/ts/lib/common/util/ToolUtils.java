/*
 * Asks the ConnectivityManager for the active network and reports whether it is connected. A
 * missing service or no active network counts as offline.
 */
package com.ts.lib.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class ToolUtils {
    private ToolUtils() {
    }

    /**
     * 当前网络是否已连接
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
