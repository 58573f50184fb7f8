/*
 * Adapts the element node types to arbor's TreeAccess, so generic tools such as TreeWalker and
 * TreeOps can traverse and relink the element tree. Every method forwards directly to the node's
 * own accessor with no checks. The three type parameters split nodes that hold children, nodes
 * that have a parent and siblings, and any node. Each setter therefore accepts only the kind that
 * owns that link, while getters accept any ElementNode.
 */
package net.garbenia.servlet;

import net.garbenia.arbor.TreeAccess;

import org.jspecify.annotations.Nullable;

final class ElementTreeAccess implements TreeAccess<ParentElementNode, ChildElementNode, ElementNode> {

    /**
     * Stateless singleton, used by Dehydrator's walker and by ElementTreeSupport's TreeOps.
     */
    static final ElementTreeAccess INSTANCE = new ElementTreeAccess();

    private ElementTreeAccess() {
    }

    @Override
    public @Nullable ParentElementNode getParent(ElementNode target) {
        return target.getParent();
    }

    @Override
    public @Nullable ChildElementNode getChild(ElementNode target) {
        return target.getChild();
    }

    @Override
    public @Nullable ChildElementNode getLastChild(ElementNode target) {
        return target.getLastChild();
    }

    @Override
    public @Nullable ChildElementNode getNextSibling(ElementNode target) {
        return target.getNextSibling();
    }

    @Override
    public @Nullable ChildElementNode getPrevSibling(ElementNode target) {
        return target.getPrevSibling();
    }

    @Override
    public void setChild(ParentElementNode target, @Nullable ChildElementNode child) {
        target.setChild(child);
    }

    @Override
    public void setLastChild(ParentElementNode target, @Nullable ChildElementNode lastChild) {
        target.setLastChild(lastChild);
    }

    @Override
    public void setParent(ChildElementNode target, @Nullable ParentElementNode parent) {
        target.setParent(parent);
    }

    @Override
    public void setNextSibling(ChildElementNode target, @Nullable ChildElementNode nextSibling) {
        target.setNextSibling(nextSibling);
    }

    @Override
    public void setPrevSibling(ChildElementNode target, @Nullable ChildElementNode prevSibling) {
        target.setPrevSibling(prevSibling);
    }

    @Override
    public boolean isOrphan(ChildElementNode target) {
        return target.isOrphan();
    }

    @Override
    public void setOrphan(ChildElementNode target, boolean orphan) {
        target.setOrphan(orphan);
    }
}
