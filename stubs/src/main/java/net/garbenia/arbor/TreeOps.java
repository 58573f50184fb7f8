// Stand-in for the maker's net.garbenia.arbor library, which can't be had: only what this project calls.
package net.garbenia.arbor;

/**
 * Edits a tree through its TreeAccess, keeping parent, child, sibling and orphan links in step.
 */
public class TreeOps<P extends N, C extends N, N> {
    protected final TreeAccess<P, C, N> access;

    public TreeOps(TreeAccess<P, C, N> access) {
        this.access = access;
    }

    /**
     * Links the sibling chain under parent in place of its children, and returns the old chain,
     * its sibling links intact and its parent links cleared.
     */
    public C replaceChildren(P parent, C chain) {
        final C old = access.getChild(parent);
        for (C node = old; node != null; node = access.getNextSibling(node)) {
            access.setParent(node, null);
            access.setOrphan(node, true);
        }
        C last = null;
        for (C node = chain; node != null; node = access.getNextSibling(node)) {
            access.setParent(node, parent);
            access.setOrphan(node, false);
            last = node;
        }
        access.setChild(parent, chain);
        access.setLastChild(parent, last);
        return old;
    }

    /**
     * Unlinks the node from its parent and siblings and clears its links.
     */
    public void remove(C node) {
        final P parent = access.getParent(node);
        final C prev = access.getPrevSibling(node);
        final C next = access.getNextSibling(node);
        if (prev != null) {
            access.setNextSibling(prev, next);
        } else if (parent != null) {
            access.setChild(parent, next);
        }
        if (next != null) {
            access.setPrevSibling(next, prev);
        } else if (parent != null) {
            access.setLastChild(parent, prev);
        }
        access.setParent(node, null);
        access.setPrevSibling(node, null);
        access.setNextSibling(node, null);
        access.setOrphan(node, true);
    }

    /**
     * Removes and returns the first child, or null when there is none.
     */
    public C removeChild(P parent) {
        final C child = access.getChild(parent);
        if (child != null) {
            remove(child);
        }
        return child;
    }
}
