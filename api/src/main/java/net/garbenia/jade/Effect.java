package net.garbenia.jade;

import net.garbenia.jade.spi.EffectScope;

@FunctionalInterface
public interface Effect {
    void effect();

    /**
     * Called while an effect runs: the closeable is closed before the effect runs again and when
     * its component goes away.
     */
    static void register(AutoCloseable closeable) {
        EffectScope.VALUE.get().register(closeable);
    }
}
