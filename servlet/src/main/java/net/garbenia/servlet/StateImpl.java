/*
 * Pairs a value fixed at construction with a setter; set forwards to the setter and never changes
 * what value returns.
 */
package net.garbenia.servlet;

import net.garbenia.jade.State;

final class StateImpl<T> implements State<T> {
    private final T snapshot;
    private final Setter<T> setter;

    StateImpl(T snapshot, Setter<T> setter) {
        this.snapshot = snapshot;
        this.setter = setter;
    }

    @Override
    public T value() {
        return this.snapshot;
    }

    @Override
    public void set(T value) {
        this.setter.set(value);
    }

    public Setter<T> setter() {
        return this.setter;
    }
}
