package net.garbenia.jade;

import org.jspecify.annotations.Nullable;

/**
 * The value of a state hook as of this render, and the way to change it.
 */
public interface State<T extends @Nullable Object> {
    T value();

    void set(T value);

    @FunctionalInterface
    interface Setter<T extends @Nullable Object> {
        void set(T value);
    }
}
