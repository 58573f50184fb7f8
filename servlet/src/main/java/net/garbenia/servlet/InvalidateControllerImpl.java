/*
 * Keeps the reader hooks registered with it and, on invalidate, asks each one to reread.
 */
package net.garbenia.servlet;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.garbenia.jade.InvalidateController;

final class InvalidateControllerImpl implements InvalidateController {

    /**
     * Identity-based set, so hooks that compare equal are still tracked separately and are removed
     * only by reference.
     */
    private final Set<UseReaderHookListNode<?>> registered = Collections.newSetFromMap(new IdentityHashMap<>());

    public void invalidate() {
        for (final var hook : registered) {
            hook.reread();
        }
    }

    void unregister(final UseReaderHookListNode<?> readableHook) {
        registered.remove(readableHook);
    }

    void register(final UseReaderHookListNode<?> readableHook) {
        registered.add(readableHook);
    }
}
