// Stand-in for the maker's net.garbenia.arbor library, which can't be had: only what this project calls.
package net.garbenia.arbor;

/**
 * Reads and writes the sibling links that make nodes of type T a doubly linked list.
 */
public interface ListAccess<T> {
    T getNextSibling(T target);

    T getPrevSibling(T target);

    void setNextSibling(T target, T nextSibling);

    void setPrevSibling(T target, T prevSibling);
}
