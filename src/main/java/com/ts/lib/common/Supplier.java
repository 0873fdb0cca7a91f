/*
 * A single-method source of values; BasePlayer's wait loop uses it to re-check its condition.
 */
package com.ts.lib.common;

public interface Supplier<T> {
    T get();
}
