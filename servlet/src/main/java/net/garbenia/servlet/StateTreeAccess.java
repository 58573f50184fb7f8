/*
 * Singleton adapter that exposes StateTreeNode's parent, first-child, last-child and sibling
 * links, and its orphan flag, to the arbor library's tree operations. Each getter returns a field
 * and each setter assigns one. None of them updates the matching link on any other node, so the
 * caller keeps the links consistent with one another.
 */
package net.garbenia.servlet;

import net.garbenia.arbor.HomogeneousTreeAccess;

import org.jspecify.annotations.Nullable;

final class StateTreeAccess implements HomogeneousTreeAccess<StateTreeNode> {
    /**
     * A single stateless instance serves every caller, and the private constructor prevents
     * creating others.
     */
    static final StateTreeAccess INSTANCE = new StateTreeAccess();

    private StateTreeAccess() {
    }

    @Override
    public @Nullable StateTreeNode getParent(StateTreeNode target) {
        return target.parent;
    }

    @Override
    public @Nullable StateTreeNode getChild(StateTreeNode target) {
        return target.child;
    }

    @Override
    public @Nullable StateTreeNode getLastChild(StateTreeNode target) {
        return target.lastChild;
    }

    @Override
    public @Nullable StateTreeNode getNextSibling(StateTreeNode target) {
        return target.nextSibling;
    }

    @Override
    public @Nullable StateTreeNode getPrevSibling(StateTreeNode target) {
        return target.prevSibling;
    }

    @Override
    public void setChild(StateTreeNode target, @Nullable StateTreeNode child) {
        target.child = child;
    }

    @Override
    public void setLastChild(StateTreeNode target, @Nullable StateTreeNode lastChild) {
        target.lastChild = lastChild;
    }

    @Override
    public void setParent(StateTreeNode target, @Nullable StateTreeNode parent) {
        target.parent = parent;
    }

    @Override
    public void setNextSibling(StateTreeNode target, @Nullable StateTreeNode nextSibling) {
        target.nextSibling = nextSibling;
    }

    @Override
    public void setPrevSibling(StateTreeNode target, @Nullable StateTreeNode prevSibling) {
        target.prevSibling = prevSibling;
    }

    /**
     * Reports the node's orphan flag as stored; this adapter never sets it by itself.
     */
    @Override
    public boolean isOrphan(StateTreeNode target) {
        return target.orphan;
    }

    @Override
    public void setOrphan(StateTreeNode target, boolean orphan) {
        target.orphan = orphan;
    }
}
