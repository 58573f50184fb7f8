/*
 * Keeps track of one text element's place in the rendered tree. It has parent, sibling and
 * DOM-side links and the same dirty, id, position and moved fields as a tag node. As a leaf it
 * reports no children and is never descendent-dirty. Its separate text field can be null and is
 * kept apart from the element's own value.
 */
package net.garbenia.servlet;

import org.jspecify.annotations.Nullable;

final class TextElementNode implements DomElementNode {

  TextElement element;
  /**
   * Starts true, so a new node counts as an orphan until setOrphan changes it.
   */
  boolean orphan=true;
  @Nullable ParentElementNode parent;
  @Nullable ChildElementNode prevSibling;
  @Nullable ChildElementNode nextSibling;

  boolean dirty;

  /**
   * Holds -1 until setId assigns an id, so a node without one can be told apart.
   */
  long id=-1;

  @Nullable DomElementNode prevDomSibling;
  @Nullable DomElementNode domParent;

  boolean newNode;
  /**
   * Kept apart from element.value, and null until it is assigned.
   */
  @Nullable String text;
  @Nullable DomElementNode lastDomAddressableNode;

  int position;
  boolean moved;

  TextElementNode(TextElement element) {
    this.element=element;
  }

  @Override
  public TextElement getElement() {
    return element;
  }

  @Override
  public void setElementUnchecked(Element element) {
    // The cast throws ClassCastException when it is given anything other than a TextElement.
    this.element=(TextElement)element;
  }

  @Override
  public @Nullable ParentElementNode getParent() {
    return parent;
  }

  @Override
  public void setParent(@Nullable ParentElementNode parent) {
    this.parent=parent;
  }

  @Override
  public @Nullable ChildElementNode getChild() {
    // Always null, because a text node has no children, so a walk down the child links stops here.
    return null;
  }

  @Override
  public @Nullable ChildElementNode getLastChild() {
    // Also always null, which keeps it in step with getChild.
    return null;
  }

  @Override
  public @Nullable ChildElementNode getNextSibling() {
    return nextSibling;
  }

  @Override
  public void setNextSibling(@Nullable ChildElementNode nextSibling) {
    this.nextSibling=nextSibling;
  }

  @Override
  public int getPosition() {
    return position;
  }

  @Override
  public void setPosition(int position) {
    this.position=position;
  }

  @Override
  public boolean isMoved() {
    return moved;
  }

  @Override
  public void setMoved(boolean moved) {
    this.moved=moved;
  }

  @Override
  public @Nullable ChildElementNode getPrevSibling() {
    return prevSibling;
  }

  @Override
  public void setPrevSibling(@Nullable ChildElementNode prevSibling) {
    this.prevSibling=prevSibling;
  }

  @Override
  public boolean isDescendentDirty() {
    // Fixed at false, since a leaf has no descendants that could become dirty.
    return false;
  }

  @Override
  public boolean isDirty() {
    return dirty;
  }

  @Override
  public void setDirty(boolean dirty) {
    this.dirty=dirty;
  }

  @Override
  public long getId() {
    return id;
  }

  @Override
  public void setId(long id) {
    this.id=id;
  }

  @Override
  public boolean isNewNode() {
    return newNode;
  }

  @Override
  public void setNewNode(boolean newNode) {
    this.newNode=newNode;
  }

  @Override
  public @Nullable DomElementNode getLastDomAddressableNode() {
    return lastDomAddressableNode;
  }

  @Override
  public void setLastDomAddressableNode(@Nullable DomElementNode lastDomAddressableNode) {
    this.lastDomAddressableNode=lastDomAddressableNode;
  }

  @Override
  public boolean isOrphan() {
    return orphan;
  }

  @Override
  public void setOrphan(boolean orphan) {
    this.orphan=orphan;
  }

  @Override
  public @Nullable DomElementNode getPrevDomSibling() {
    return prevDomSibling;
  }

  @Override
  public void setPrevDomSibling(@Nullable DomElementNode prevDomSibling) {
    this.prevDomSibling=prevDomSibling;
  }

  @Override
  public @Nullable DomElementNode getDomParent() {
    return domParent;
  }

  @Override
  public void setDomParent(@Nullable DomElementNode domParent) {
    this.domParent=domParent;
  }
}
