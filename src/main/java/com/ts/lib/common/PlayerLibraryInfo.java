/*
 * Keeps a process-wide set of module names in insertion order. Both methods lock the class, so
 * registering and reading never interleave, and a repeated name is stored only once.
 */
package com.ts.lib.common;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 记录已注册的播放器模块
 */
public final class PlayerLibraryInfo {
    private static final Set<String> registeredModules = new LinkedHashSet<>();

    private PlayerLibraryInfo() {
    }

    public static synchronized void registerModule(String name) {
        registeredModules.add(name);
    }

    /**
     * 已注册的模块，以 ", " 分隔
     */
    public static synchronized String registeredModules() {
        // With no module registered, this returns an empty string.
        return String.join(", ", registeredModules);
    }
}
