/*
 * Holds one hook's cached value in a component's doubly linked hook list, along with the readable
 * that supplies it and its reified type. reread pulls a fresh value and, only when it differs,
 * stores it and flags the owning component dirty; toStateListNode copies type and value into a
 * state node.
 */
package net.garbenia.servlet;

import net.garbenia.type.ReifiedType;

import org.jspecify.annotations.Nullable;

final class UseValueHookListNode<T extends @Nullable Object> implements HookListNode {
  @Nullable HookListNode prevSibling;
  @Nullable HookListNode nextSibling;
  ReifiedType<T> type;
  T value;
  net.garbenia.jade.Readable<T> readable;
  ComponentElementNode componentNode;

  UseValueHookListNode(
    ReifiedType<T> type, T value, net.garbenia.jade.Readable<T> readable,
    ComponentElementNode componentNode) {
    this.type = type;
    this.value = value;
    this.readable = readable;
    this.componentNode = componentNode;
  }

  @Override
  public @Nullable HookListNode getNextSibling() {
    return nextSibling;
  }

  @Override
  public void setNextSibling(@Nullable HookListNode nextSibling) {
    this.nextSibling = nextSibling;
  }

  @Override
  public @Nullable HookListNode getPrevSibling() {
    return prevSibling;
  }

  @Override
  public void setPrevSibling(@Nullable HookListNode prevSibling) {
    this.prevSibling = prevSibling;
  }

  <D extends @Nullable Object> @Nullable UseValueHookListNode<D> tryCast(ReifiedType<D> type) {
    // Generic parameters are erased at run time, so the check compares the stored reified type; on
    // a mismatch the caller gets null.
    if (this.type.equals(type)) {
      @SuppressWarnings("unchecked")
      UseValueHookListNode<D> node = (UseValueHookListNode<D>) this;
      return node;
    }
    return null;
  }

  public void reread() {
    T value = this.readable.read();
    if (ObjectExt.fastEquals(value, this.value)) {
      return;
    }
    this.value = value;
    this.componentNode.setDirty(true);
    this.componentNode.dirtyState = true;
    // Every ancestor from the component's parent up to the top is flagged, so each level above
    // shows it has a dirty descendant.
    for (ParentElementNode ancestor = componentNode.parent;
         ancestor != null;
         ancestor = ancestor.getParent()) {
      ancestor.setDescendentDirty(true);
    }
  }

  StateListNode<T> toStateListNode() {
    return new StateListNode<>(
      this.type,
      this.value
    );
  }
}
