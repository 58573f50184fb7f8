/*
 * Mutable tree node for a component element that serves as both a parent and a child. It keeps
 * links to its parent, first and last child and both siblings, links to DOM-level nodes, dirty and
 * new-node flags, a position and an id. Every accessor reads or writes exactly one field with no
 * checks or side effects. Callers must therefore keep the links consistent themselves, for example
 * by updating lastChild and the sibling links when they append a child.
 */
package net.garbenia.servlet;

import net.garbenia.jade.Component;

import org.jspecify.annotations.Nullable;

final class ComponentElementNode implements ParentElementNode, ChildElementNode {
	ComponentElement<?> element;
	/**
	 * Starts true, so a freshly built node counts as orphaned until setOrphan(false) is called.
	 */
	boolean orphan = true;
	@Nullable ParentElementNode parent;
	/**
	 * First and last entries of the child chain; setChild and setLastChild each change only their
	 * own field and touch no sibling links.
	 */
	@Nullable ChildElementNode child;
	@Nullable ChildElementNode lastChild;
	@Nullable ChildElementNode nextSibling;
	@Nullable ChildElementNode prevSibling;
	boolean descendentDirty;
	boolean dirty;
	/**
	 * hooks, component, props and dirtyState have no accessors in this class and are read and
	 * written by direct field access.
	 */
	@Nullable HookListNode hooks;
	@Nullable Component<?> component;
	@Nullable Record props;
	/**
	 * Starts at -1 and keeps that value until setId is called.
	 */
	long id = -1;
	boolean dirtyState;
	boolean newNode;
	@Nullable DomElementNode lastDomAddressableNode;
	int position;
	boolean moved;
	@Nullable DomElementNode prevDomSibling;
	@Nullable DomElementNode domParent;

	ComponentElementNode(ComponentElement<?> element) {
		this.element = element;
	}

	@Override
	public ComponentElement<?> getElement() {
		return this.element;
	}

	/**
	 * The cast throws ClassCastException for anything but a ComponentElement, and the old element
	 * then stays in place.
	 */
	@Override
	public void setElementUnchecked(Element element) {
		this.element = (ComponentElement<?>)element;
	}

	@Override
	public @Nullable ParentElementNode getParent() {
		return this.parent;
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
	public @Nullable ChildElementNode getChild() {
		return this.child;
	}

	@Override
	public @Nullable ChildElementNode getLastChild() {
		return this.lastChild;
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
	public @Nullable ChildElementNode getNextSibling() {
		return this.nextSibling;
	}

	@Override
	public void setNextSibling(@Nullable ChildElementNode nextSibling) {
		this.nextSibling = nextSibling;
	}

	@Override
	public int getPosition() {
		return this.position;
	}

	@Override
	public void setPosition(int position) {
		this.position = position;
	}

	@Override
	public boolean isMoved() {
		return this.moved;
	}

	@Override
	public @Nullable DomElementNode getPrevDomSibling() {
		return this.prevDomSibling;
	}

	@Override
	public void setPrevDomSibling(@Nullable DomElementNode prevDomSibling) {
		this.prevDomSibling = prevDomSibling;
	}

	@Override
	public @Nullable DomElementNode getDomParent() {
		return this.domParent;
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
	public @Nullable ChildElementNode getPrevSibling() {
		return this.prevSibling;
	}

	@Override
	public void setPrevSibling(@Nullable ChildElementNode prevSibling) {
		this.prevSibling = prevSibling;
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
		return this.id;
	}

	@Override
	public void setId(long id) {
		this.id = id;
	}

	@Override
	public boolean isNewNode() {
		return this.newNode;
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
	public boolean isOrphan() {
		return this.orphan;
	}
}
