// Stand-in for the maker's net.garbenia.type library, which can't be had: only what this project calls.
package net.garbenia.type;

/**
 * Anything that can tell its reified type.
 */
public interface ReifiedTypeLike<T> {
    ReifiedType<T> getReifiedType();
}
