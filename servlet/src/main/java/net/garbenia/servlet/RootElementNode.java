/*
 * Holds the mutable state of the tree's root: its element, first and last child links, dirty
 * flags, id, new-node flag and last DOM-addressable node. Each getter and setter reads or writes
 * one field directly, with no checks and no effect on other fields. So callers must keep the pair
 * of child links, and the child nodes' own links, in step. Sibling, parent, move and DOM-sibling
 * queries ignore all fields and return constants.
 */
package net.garbenia.servlet;

import org.jspecify.annotations.Nullable;

/**
 * Node for the tree root. It has no parent or siblings, is never moved and has no DOM parent, so
 * those accessors return fixed null or false.
 */
final class RootElementNode implements ParentElementNode {
    RootElement element;
    /**
     * First child. Null, like lastChild, when the root is empty.
     */
    @Nullable ChildElementNode child;
    @Nullable ChildElementNode lastChild;
    /**
     * Starts false and changes only through setDescendentDirty. Nothing here links it to dirty or
     * to the state of the children.
     */
    boolean descendentDirty;
    boolean dirty;
    /**
     * -1 until setId assigns an id.
     */
    long id = -1;
    /**
     * Starts false, so a new root is not reported as a new node until setNewNode(true) is called.
     */
    boolean newNode;
    /**
     * Stored exactly as given. This class never derives it from child or lastChild.
     */
    @Nullable DomElementNode lastDomAddressableNode;

    RootElementNode(RootElement element) {
        this.element = element;
    }

    @Override
    public RootElement getElement() {
        return this.element;
    }

    @Override
    public void setElementUnchecked(Element element) {
        // Throws ClassCastException for anything other than a RootElement.
        this.element = (RootElement) element;
    }

    @Override
    public @Nullable ParentElementNode getParent() {
        return null;
    }

    @Override
    public @Nullable ChildElementNode getChild() {
        return this.child;
    }

    @Override
    public @Nullable ChildElementNode getLastChild() {
        return this.lastChild;
    }

    /**
     * Changes only the first-child link. lastChild keeps its old value, so setting child to null
     * on a one-child root leaves lastChild pointing at the removed node until setLastChild is
     * called too.
     */
    @Override
    public void setChild(@Nullable ChildElementNode child) {
        this.child = child;
    }

    @Override
    public void setLastChild(@Nullable ChildElementNode lastChild) {
        this.lastChild = lastChild;
    }

    @Override
    public @Nullable ChildElementNode getNextSibling() {
        return null;
    }

    @Override
    public @Nullable ChildElementNode getPrevSibling() {
        return null;
    }

    @Override
    public boolean isDescendentDirty() {
        return this.descendentDirty;
    }

    @Override
    public void setDescendentDirty(boolean descendentDirty) {
        this.descendentDirty = descendentDirty;
    }

    @Override
    public boolean isDirty() {
        return this.dirty;
    }

    @Override
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    @Override
    public boolean isNewNode() {
        return newNode;
    }

    @Override
    public void setNewNode(boolean newNode) {
        this.newNode = newNode;
    }

    @Override
    public @Nullable DomElementNode getLastDomAddressableNode() {
        return this.lastDomAddressableNode;
    }

    @Override
    public void setLastDomAddressableNode(@Nullable DomElementNode lastDomAddressableNode) {
        this.lastDomAddressableNode = lastDomAddressableNode;
    }

    @Override
    public boolean isMoved() {
        return false;
    }

    @Override
    public @Nullable DomElementNode getPrevDomSibling() {
        return null;
    }

    @Override
    public @Nullable DomElementNode getDomParent() {
        return null;
    }
}
