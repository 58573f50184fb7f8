// Stand-in for the maker's net.garbenia.type library, which can't be had: only what this project calls.
package net.garbenia.type;

import java.lang.reflect.ParameterizedType;

/**
 * Captures its type argument: {@code new Reify<List<String>>() {}.getReifiedType()}.
 */
public abstract class Reify<T> implements ReifiedTypeLike<T> {
    private final ReifiedType<T> type;

    protected Reify() {
        final var superclass = (ParameterizedType) getClass().getGenericSuperclass();
        this.type = new ReifiedType<>(superclass.getActualTypeArguments()[0]);
    }

    @Override
    public ReifiedType<T> getReifiedType() {
        return this.type;
    }
}
