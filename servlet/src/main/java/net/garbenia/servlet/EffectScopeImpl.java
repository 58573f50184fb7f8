/*
 * Adds closeables to whatever list Effecter points registered at while an effect runs; when
 * registered is null, register throws.
 */
package net.garbenia.servlet;

import java.util.LinkedList;

import net.garbenia.jade.spi.EffectScope;

import org.jspecify.annotations.Nullable;

final class EffectScopeImpl implements EffectScope {

    @Nullable LinkedList<AutoCloseable> registered;

    @Override
    public void register(AutoCloseable closeable) {
        if (registered == null) {
            throw new IllegalStateException(); // unreachable
        }
        registered.add(closeable);
    }
}
