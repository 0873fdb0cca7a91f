/*
 * Singleton crash handler. init fixes the dump directory under the app's files directory. The
 * handler from getDumpHandler writes the thread name and stack trace to a new crash-*.txt file,
 * then passes the throwable on to the current default handler. Before init nothing is written, but
 * the hand-off still happens.
 */
package com.ts.lib.common.dump;

import android.content.Context;

import com.ts.lib.common.Logger;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * 崩溃转储：未捕获的异常写入 files/dump 下的新文件，再交给默认的处理器
 */
public final class EventDump {
    private static final EventDump INSTANCE = new EventDump();

    private volatile File dumpDir;
    private final Thread.UncaughtExceptionHandler dumpHandler = this::dump;

    private EventDump() {
    }

    public static EventDump getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        File dir = new File(context.getFilesDir(), "dump");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Logger.w("TS/dump", "无法创建目录--->" + dir);
        }
        // The directory is stored even if mkdirs failed; in that case the later write fails and is
        // only logged.
        dumpDir = dir;
    }

    public Thread.UncaughtExceptionHandler getDumpHandler() {
        return dumpHandler;
    }

    private void dump(Thread thread, Throwable throwable) {
        File dir = dumpDir;
        if (dir != null) {
            // createTempFile gives each crash a unique name, so earlier dumps are never
            // overwritten.
            try (PrintWriter writer = new PrintWriter(File.createTempFile("crash-", ".txt", dir), "UTF-8")) {
                writer.println("thread: " + thread.getName());
                throwable.printStackTrace(writer);
            } catch (IOException e) {
                Logger.e("TS/dump", "写入失败--->" + e);
            }
        }
        // The default handler is looked up at crash time, not when the handler was created.
        Thread.UncaughtExceptionHandler next = Thread.getDefaultUncaughtExceptionHandler();
        if (next != null) {
            next.uncaughtException(thread, throwable);
        }
    }
}
