package net.garbenia.servlet;

import net.garbenia.arbor.TreeWalker;

import org.jspecify.annotations.Nullable;

/**
 * Computes each node's DOM parent and previous DOM sibling during a walk. Component, fragment and
 * key nodes are transparent: their children attach to the nearest DOM ancestor.
 */
final class DomPositionUpdater {

    @Nullable DomElementNode prevDomSibling;

    @Nullable DomElementNode domParent;

    void init() {
        this.prevDomSibling = null;
        this.domParent = null;
    }

    void reset() {
        this.prevDomSibling = null;
        this.domParent = null;
    }

    /**
     * Must be called for every ENTER and EXIT of one walk, in walker order.
     */
    void visit(TreeWalker<ElementNode> walker) {
        switch (walker.getVisitType()) {
            case ENTER -> {
                if (walker.getNode() instanceof ChildElementNode node) {
                    node.setDomParent(this.domParent);
                    // A moved node whose previous DOM sibling did not change is already in place,
                    // so the flag is cleared. This must be checked before setPrevDomSibling
                    // overwrites the old value.
                    if (walker.getNode().isMoved() && walker.getNode().getPrevDomSibling() == this.prevDomSibling) {
                        node.setMoved(false);
                    }
                    node.setPrevDomSibling(this.prevDomSibling);
                    // If the current node is a DomElementNode (a TagElementNode or a TextElementNode), then the
                    // domParent and prevDomSibling become relative to it. That is not true for any other kind of
                    // element node.
                    if (walker.getNode() instanceof DomElementNode domNode) {
                        domParent = domNode;
                        prevDomSibling = null;
                    }
                }
            }
            case EXIT -> {
                if (walker.getNode() instanceof DomElementNode node) {
                    // A DOM node is itself the last addressable node of its subtree.
                    node.setLastDomAddressableNode(node);
                    domParent = node.getDomParent();
                }
                // Other nodes only update their last DOM addressable node if they are new or a descendant changed.
                else {
                    // Cached values stay valid unless the node is new or a descendant changed.
                    // Otherwise prevDomSibling here is the last DOM node inside, or the one before
                    // the node if there is none.
                    boolean visited = walker.getNode().isDescendentDirty()
                        || walker.getNode().isNewNode();
                    if (visited) {
                        walker.getNode().setLastDomAddressableNode(this.prevDomSibling);
                    }
                }
                // The next sibling's previous DOM sibling is this subtree's last DOM node.
                prevDomSibling = walker.getNode().getLastDomAddressableNode();
            }
        }
    }
}
