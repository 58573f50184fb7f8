// Stand-in for the maker's net.garbenia.arbor library, which can't be had: only what this project calls.
package net.garbenia.arbor;

/**
 * Walks a subtree depth first: a node is entered, then its children are walked, then it is exited.
 * Links are read only when the walk moves on, so children may be rebuilt while their parent is
 * entered. The walk never leaves the subtree of the node it started at.
 */
public final class TreeWalker<N> {
    public enum VisitType {
        ENTER,
        EXIT
    }

    private final TreeAccess<? extends N, ? extends N, N> access;
    private N root;
    private N node;
    private VisitType visitType;
    private boolean skipChildren;
    private boolean done;

    public TreeWalker(TreeAccess<? extends N, ? extends N, N> access) {
        this.access = access;
    }

    public void init(N root) {
        reset();
        this.root = root;
        this.done = root == null;
    }

    /**
     * Moves to the next visit; false once the start node has been exited.
     */
    public boolean next() {
        if (done) {
            return false;
        }
        if (node == null) {
            node = root;
            visitType = VisitType.ENTER;
        } else if (visitType == VisitType.ENTER) {
            final N child = skipChildren ? null : access.getChild(node);
            skipChildren = false;
            if (child != null) {
                node = child;
            } else {
                visitType = VisitType.EXIT;
            }
        } else if (node == root) {
            done = true;
            return false;
        } else {
            final N sibling = access.getNextSibling(node);
            if (sibling != null) {
                node = sibling;
                visitType = VisitType.ENTER;
            } else {
                node = access.getParent(node);
            }
        }
        return true;
    }

    public N getNode() {
        return node;
    }

    public VisitType getVisitType() {
        return visitType;
    }

    /**
     * Called on an ENTER visit: the children are skipped and the next visit exits this node.
     */
    public void exit() {
        skipChildren = true;
    }

    public void reset() {
        root = null;
        node = null;
        visitType = null;
        skipChildren = false;
        done = true;
    }
}
