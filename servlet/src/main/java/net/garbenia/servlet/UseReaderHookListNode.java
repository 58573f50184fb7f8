/*
 * Holds one hook-list slot that caches the last value read from a Readable. When a re-read finds a
 * different value, it marks its component dirty and marks every ancestor as descendent-dirty.
 */
package net.garbenia.servlet;

import net.garbenia.type.ReifiedType;

import org.jspecify.annotations.Nullable;

final class UseReaderHookListNode<T extends @Nullable Object> implements HookListNode {
  @Nullable HookListNode prevSibling;
  @Nullable HookListNode nextSibling;

  ReifiedType<T> type;
  T value;
  net.garbenia.jade.Readable<T> readable;
  ComponentElementNode componentNode;
  @Nullable InvalidateControllerImpl controller;

  UseReaderHookListNode(
      ReifiedType<T> type,
      T value,
      net.garbenia.jade.Readable<T> readable,
      ComponentElementNode componentNode
  ) {

    this.type=type;
    this.value=value;
    this.readable=readable;
    this.componentNode=componentNode;
  }

  @Override
  public @Nullable HookListNode getNextSibling() {
    return nextSibling;
  }

  @Override
  public void setNextSibling(@Nullable HookListNode nextSibling) {
    this.nextSibling=nextSibling;
  }

  @Override
  public @Nullable HookListNode getPrevSibling() {
    return prevSibling;
  }

  @Override
  public void setPrevSibling(@Nullable HookListNode prevSibling) {
    this.prevSibling=prevSibling;
  }

  /**
   * Hands this node back typed as D only when the stored ReifiedType equals the one asked for, and
   * null otherwise.
   */
  @SuppressWarnings("unchecked")
  <D extends @Nullable Object> @Nullable UseReaderHookListNode<D> tryCast(ReifiedType<D> type) {
    if (this.type.equals(type)) {
      return (UseReaderHookListNode<D>)this;
    }

    return null;
  }

  void reread() {
    T value=readable.read();

    // A value that ObjectExt.fastEquals finds unchanged leaves every flag as it was.
    if (ObjectExt.fastEquals(value, this.value)) {
      return;
    }

    this.value=value;
    componentNode.setDirty(true);
    componentNode.dirtyState=true;

    // Walks the parent links up to the root and flags each ancestor. For a component under A,
    // which sits under the root, both A and the root are marked.
    ParentElementNode ancestor=componentNode.parent;
    while (ancestor!=null) {
      ancestor.setDescendentDirty(true);
      ancestor=ancestor.getParent();
    }
  }

  /**
   * Takes a snapshot of the type and the value cached at this moment.
   */
  StateListNode<T> toStateListNode() {
    return new StateListNode<>(type, value);
  }
}
