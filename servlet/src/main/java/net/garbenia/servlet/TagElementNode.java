/*
 * Keeps track of one tag element's place in the rendered tree. It links to its parent, its first
 * and last child and its two neighbouring siblings, and has a second set of links to a DOM parent
 * and a previous DOM sibling. The dirty, descendent-dirty, id, position and moved values are plain
 * fields read and written through the node interfaces, so other code decides when they change. The
 * node also carries the HTML element, the attributes, the action flag and the route and form
 * bindings for the tag.
 */
package net.garbenia.servlet;

import java.util.Map;

import net.garbenia.servlet.htmlspec.HtmlElement;

import org.jspecify.annotations.Nullable;

final class TagElementNode implements DomElementNode, ParentElementNode {

  TagElement element;
  /**
   * Starts true, so a new node counts as an orphan until setOrphan changes it.
   */
  boolean orphan=true;
  @Nullable ParentElementNode parent;

  /**
   * These are the two ends of the child list, and both are null while the node has no children.
   */
  @Nullable ChildElementNode child;
  @Nullable ChildElementNode lastChild;

  @Nullable ChildElementNode nextSibling;
  @Nullable ChildElementNode prevSibling;

  boolean descendentDirty;
  boolean dirty;

  /**
   * Holds -1 until setId assigns an id, so a node without one can be told apart.
   */
  long id=-1;

  @Nullable DomElementNode prevDomSibling;
  @Nullable DomElementNode domParent;

  @Nullable HtmlElement htmlElement;
  /**
   * The map is null until it is assigned, and each attribute value in it may be null.
   */
  @Nullable Map<String, @Nullable String> attrs;
  boolean isActionAttached;

  boolean newNode;
  @Nullable DomElementNode lastDomAddressableNode;

  int position;
  boolean moved;

  // route stuff
  // the route string this node was attached to
  @Nullable String attachedRoute;
  // the jade form id
  @Nullable String formId;

  TagElementNode(TagElement element) {
    this.element=element;
  }

  @Override
  public TagElement getElement() {
    return element;
  }

  @Override
  public void setElementUnchecked(Element element) {
    this.element=(TagElement)element;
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
  public void setOrphan(boolean orphan) {
    this.orphan=orphan;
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
    this.child=child;
  }

  @Override
  public void setLastChild(@Nullable ChildElementNode lastChild) {
    this.lastChild=lastChild;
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
    return descendentDirty;
  }

  @Override
  public void setDescendentDirty(boolean descendentDirty) {
    this.descendentDirty=descendentDirty;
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

  /**
   * True once a route string has been stored in attachedRoute; formId plays no part in the result.
   */
  public boolean isRouteAttached() {
    return attachedRoute!=null;
  }
}
