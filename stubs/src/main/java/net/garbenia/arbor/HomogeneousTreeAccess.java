// Stand-in for the maker's net.garbenia.arbor library, which can't be had: only what this project calls.
package net.garbenia.arbor;

/**
 * A tree whose parents and children are all of one type.
 */
public interface HomogeneousTreeAccess<N> extends TreeAccess<N, N, N> {
}
