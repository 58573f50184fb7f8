package net.garbenia.jade.spi;

/**
 * Set by the runtime while an effect runs.
 */
public interface EffectScope {
    ThreadLocal<EffectScope> VALUE = new ThreadLocal<>();

    void register(AutoCloseable closeable);
}
