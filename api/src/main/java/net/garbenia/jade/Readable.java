/*
 * A source of a value, read through the useRead hooks.
 */
package net.garbenia.jade;

import org.jspecify.annotations.Nullable;

@FunctionalInterface
public interface Readable<T extends @Nullable Object> {
    T read();
}
