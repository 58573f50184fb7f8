/*
 * Exposes only the sibling links of child element nodes as an arbor ListAccess, so list tools can
 * walk or relink a run of siblings without touching parent or child links. It reads and writes the
 * same links as ElementTreeAccess.
 */
package net.garbenia.servlet;

import net.garbenia.arbor.ListAccess;

import org.jspecify.annotations.Nullable;

final class ElementTreeSiblingsAccess implements ListAccess<ChildElementNode> {

    static ElementTreeSiblingsAccess INSTANCE = new ElementTreeSiblingsAccess();

    private ElementTreeSiblingsAccess() {
    }

    @Override
    public @Nullable ChildElementNode getNextSibling(ChildElementNode target) {
        return target.getNextSibling();
    }

    @Override
    public @Nullable ChildElementNode getPrevSibling(ChildElementNode target) {
        return target.getPrevSibling();
    }

    @Override
    public void setNextSibling(ChildElementNode target, @Nullable ChildElementNode nextSibling) {
        target.setNextSibling(nextSibling);
    }

    @Override
    public void setPrevSibling(ChildElementNode target, @Nullable ChildElementNode prevSibling) {
        target.setPrevSibling(prevSibling);
    }
}
