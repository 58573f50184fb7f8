// Stand-in for the maker's net.garbenia.arbor library, which can't be had: only what this project calls.
package net.garbenia.arbor;

public final class HomogeneousTreeOps<N> extends TreeOps<N, N, N> {
    public HomogeneousTreeOps(HomogeneousTreeAccess<N> access) {
        super(access);
    }

    /**
     * Links node under parent after reference; a null reference makes it the first child.
     */
    public void insertAfter(N parent, N reference, N node) {
        final N next = reference == null ? access.getChild(parent) : access.getNextSibling(reference);
        if (reference == null) {
            access.setChild(parent, node);
        } else {
            access.setNextSibling(reference, node);
        }
        if (next == null) {
            access.setLastChild(parent, node);
        } else {
            access.setPrevSibling(next, node);
        }
        access.setPrevSibling(node, reference);
        access.setNextSibling(node, next);
        access.setParent(node, parent);
        access.setOrphan(node, false);
    }
}
