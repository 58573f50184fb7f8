package net.garbenia.jade;

import org.jspecify.annotations.Nullable;

/**
 * A readable that tells its listeners when a read may give a new value.
 */
public interface ListenableReadable<T extends @Nullable Object> extends Readable<T> {
    void addListener(Listener listener);

    void removeListener(Listener listener);

    interface Listener {
        void signal();
    }
}
