/*
 * Static shortcuts for element tree edits, each delegating to one shared TreeOps built over
 * ElementTreeAccess. replaceChildren and removeChild return whatever node TreeOps returns, which
 * may be null.
 */
package net.garbenia.servlet;

import net.garbenia.arbor.TreeOps;

import org.jspecify.annotations.Nullable;

final class ElementTreeSupport {

    private static final TreeOps<ParentElementNode, ChildElementNode, ElementNode> TREE_OPS =
        new TreeOps<>(ElementTreeAccess.INSTANCE);

    static @Nullable ChildElementNode replaceChildren(ParentElementNode parent, @Nullable ChildElementNode replacement) {
        return TREE_OPS.replaceChildren(parent, replacement);
    }

    static void remove(ChildElementNode node) {
        TREE_OPS.remove(node);
    }

    static @Nullable ChildElementNode removeChild(ParentElementNode parent) {
        return TREE_OPS.removeChild(parent);
    }

    /**
     * Static-only holder; the constructor throws so it is never instantiated.
     */
    private ElementTreeSupport() {
        throw new UnsupportedOperationException();
    }
}
