// Stand-in for the maker's net.garbenia.arbor library, which can't be had: only what this project calls.
package net.garbenia.arbor;

/**
 * Reads and writes the links of a tree whose nodes are N, parents P and children C. Null stands
 * for no link.
 */
public interface TreeAccess<P extends N, C extends N, N> {
    P getParent(N target);

    C getChild(N target);

    C getLastChild(N target);

    C getNextSibling(N target);

    C getPrevSibling(N target);

    void setChild(P target, C child);

    void setLastChild(P target, C lastChild);

    void setParent(C target, P parent);

    void setNextSibling(C target, C nextSibling);

    void setPrevSibling(C target, C prevSibling);

    boolean isOrphan(C target);

    void setOrphan(C target, boolean orphan);
}
