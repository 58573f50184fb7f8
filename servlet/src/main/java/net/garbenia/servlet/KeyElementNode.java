/*
 * Live tree node for a KeyElement: it holds the parent link, the first and last child, sibling
 * links, dirty flags, the node id and DOM placement data. The reconciler and the DOM pass read and
 * write these through the interface accessors; the node has no logic of its own.
 */
package net.garbenia.servlet;

import org.jspecify.annotations.Nullable;

final class KeyElementNode implements ChildElementNode, ParentElementNode {

	KeyElement element;
	/**
	 * Starts true and changes only through setOrphan.
	 */
	boolean orphan = true;
	@Nullable
	ParentElementNode parent;
	@Nullable
	ChildElementNode child;
	/**
	 * Kept next to child so the last child is reachable without walking the sibling chain.
	 */
	@Nullable
	ChildElementNode lastChild;
	@Nullable
	ChildElementNode nextSibling;
	@Nullable
	ChildElementNode prevSibling;

	/**
	 * Separate from dirty: one marks this node, the other marks something below it.
	 */
	boolean descendentDirty;

	boolean dirty;
	/**
	 * -1 until an id is set through setId.
	 */
	long id = -1;
	boolean newNode;

	/**
	 * DOM-placement fields, set by the realization pass through the setters.
	 */
	@Nullable
	DomElementNode lastDomAddressableNode;
	// DOM realization pass
	int position;
	boolean moved;
	@Nullable
	DomElementNode prevDomSibling;
	@Nullable
	DomElementNode domParent;

	KeyElementNode(KeyElement element) {
		this.element = element;
	}

	@Override
	public KeyElement getElement() {
		return element;
	}

	/**
	 * A non-KeyElement argument fails here with ClassCastException.
	 */
	@Override
	public void setElementUnchecked(Element element) {
		// The caller guarantees that element is a KeyElement
		this.element = (KeyElement) element;
	}

	@Override
	public @Nullable
	ParentElementNode getParent() {
		return parent;
	}

	@Override
	public void setParent(@Nullable ParentElementNode parent) {
		this.parent = parent;
	}

	@Override
	public void setOrphan(boolean orphan) {
		this.orphan = orphan;
	}

	@Override
	public @Nullable
	ChildElementNode getChild() {
		return child;
	}

	@Override
	public @Nullable ChildElementNode getLastChild() {
		return lastChild;
	}

	@Override
	public void setChild(@Nullable ChildElementNode child) {
		this.child = child;
	}

	@Override
	public void setLastChild(@Nullable ChildElementNode lastChild) {
		this.lastChild = lastChild;
	}

	@Override
	public @Nullable
	ChildElementNode getNextSibling() {
		return nextSibling;
	}

	@Override
	public void setNextSibling(@Nullable ChildElementNode nextSibling) {
		this.nextSibling = nextSibling;
	}

	@Override
	public int getPosition() {
		return position;
	}

	@Override
	public void setPosition(int position) {
		this.position = position;
	}

	@Override
	public boolean isMoved() {
		return moved;
	}

	@Override
	public @Nullable
	DomElementNode getPrevDomSibling() {
		return prevDomSibling;
	}

	@Override
	public void setPrevDomSibling(@Nullable DomElementNode prevDomSibling) {
		this.prevDomSibling = prevDomSibling;
	}

	@Override
	public @Nullable
	DomElementNode getDomParent() {
		return domParent;
	}

	@Override
	public void setDomParent(@Nullable DomElementNode domParent) {
		this.domParent = domParent;
	}

	@Override
	public void setMoved(boolean moved) {
		this.moved = moved;
	}

	@Override
	public @Nullable
	ChildElementNode getPrevSibling() {
		return prevSibling;
	}

	@Override
	public void setPrevSibling(@Nullable ChildElementNode prevSibling) {
		this.prevSibling = prevSibling;
	}

	@Override
	public boolean isDescendentDirty() {
		return descendentDirty;
	}

	@Override
	public void setDescendentDirty(boolean descendentDirty) {
		this.descendentDirty = descendentDirty;
	}

	@Override
	public boolean isDirty() {
		return dirty;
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
	public @Nullable
	DomElementNode getLastDomAddressableNode() {
		return lastDomAddressableNode;
	}

	@Override
	public void setLastDomAddressableNode(@Nullable DomElementNode lastDomAddressableNode) {
		this.lastDomAddressableNode = lastDomAddressableNode;
	}

	@Override
	public boolean isOrphan() {
		return orphan;
	}

}
