/*
 * Holds the tree state for a fragment element: the element it stands for, links to its parent,
 * first and last child, and both siblings, plus flags for dirtiness, orphan status, newness and
 * moves. It is both a parent and a child node, so fragments can nest inside other nodes and hold
 * children of their own. It does not implement DomElementNode. Instead it keeps DOM-level
 * references to a DOM parent, a previous DOM sibling and its last DOM-backed descendant. Every
 * method is plain field access, so callers must keep these links consistent with one another.
 */
package net.garbenia.servlet;

import org.jspecify.annotations.Nullable;

final class FragmentElementNode
    implements ParentElementNode, ChildElementNode {
  /**
   * The fragment element this node currently stands for. It is replaced through
   * setElementUnchecked.
   */
  FragmentElement element;

  /**
   * True if this Element is not attached to the Document.
   */
  boolean orphan;

  /**
   * The node that holds this one. It is null until setParent is called.
   */
  @Nullable
  ParentElementNode parent;

  /**
   * First child node. lastChild marks the other end of the same child list.
   */
  @Nullable
  ChildElementNode child;

  @Nullable
  ChildElementNode lastChild;

  /**
   * The Element after this one on the same level.
   */
  @Nullable
  ChildElementNode nextSibling;

  /**
   * The prior Element on the same level.
   */
  @Nullable
  ChildElementNode prevSibling;

  /**
   * True if a descendant element may have changed.
   */
  boolean descendentDirty;

  /**
   * True if this ElementNode has changed and needs to be rerendered.
   */
  boolean dirty;

  /**
   * An ID for this node.
   */
  long id;

  /**
   * True if this is a newly created node (i.e. it has no
   * corresponding DOM node).
   */
  boolean newNode;

  /**
   * The last descendant of this node that is backed by a DOM element.
   */
  @Nullable
  DomElementNode lastDomAddressableNode;

  /**
   * Position among siblings, set and read by callers. The constructor leaves it unset, so it
   * starts at 0.
   */
  int position;

  /**
   * Set by callers through setMoved. It starts false.
   */
  boolean moved;

  /**
   * The preceding node that is backed by a DOM element, set through setPrevDomSibling.
   */
  @Nullable
  DomElementNode prevDomSibling;

  /**
   * The DOM-backed node that contains this fragment's output, set through setDomParent.
   */
  @Nullable
  DomElementNode domParent;

  /**
   * A new node starts as an orphan that is not dirty and not new, and its id stays -1 until setId
   * is called.
   */
  FragmentElementNode(FragmentElement element) {
    this.orphan = true;
    this.descendentDirty = false;
    this.dirty = false;
    this.id = -1;
    this.newNode = false;
    this.element = element;
  }

  @Override
  public FragmentElement getElement() {
    return element;
  }

  @Override
  public void setElementUnchecked(Element element) {
    // The cast is not checked first, so passing any element other than a FragmentElement throws
    // ClassCastException.
    this.element = ((FragmentElement)element);
  }

  @Override
  public @Nullable ParentElementNode getParent() {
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
  public @Nullable ChildElementNode getChild() {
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
  public @Nullable ChildElementNode getNextSibling() {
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
  public @Nullable DomElementNode getPrevDomSibling() {
    return prevDomSibling;
  }

  @Override
  public void setPrevDomSibling(@Nullable DomElementNode prevDomSibling) {
    this.prevDomSibling = prevDomSibling;
  }

  @Override
  public @Nullable DomElementNode getDomParent() {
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
  public @Nullable ChildElementNode getPrevSibling() {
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
  public @Nullable DomElementNode getLastDomAddressableNode() {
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
