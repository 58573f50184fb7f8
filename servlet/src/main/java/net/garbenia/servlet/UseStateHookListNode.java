/*
 * Holds one hook-list slot with a typed state value, and also acts as that value's setter. Setting
 * a different value marks the component dirty, sets its dirtyState flag and marks every ancestor
 * as descendent-dirty.
 */
package net.garbenia.servlet;

import net.garbenia.jade.State;
import net.garbenia.type.ReifiedType;

import org.jspecify.annotations.Nullable;

final class UseStateHookListNode<T> implements HookListNode, State.Setter<T> {

  final ReifiedType<T> type;
  T value;
  final ComponentElementNode componentNode;

  @Nullable HookListNode nextSibling;
  @Nullable HookListNode prevSibling;

  UseStateHookListNode(ReifiedType<T> type, T value, ComponentElementNode componentNode) {
    this.type=type;
    this.value=value;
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
  <D> @Nullable UseStateHookListNode<D> tryCast(ReifiedType<D> type) {
    if (this.type.equals(type)) {
      return (UseStateHookListNode<D>)this;
    }

    return null;
  }

  @Override
  public void set(T value) {
    // Setting a value that ObjectExt.fastEquals finds equal does nothing, so no flags change.
    if (ObjectExt.fastEquals(value, this.value)) {
      return;
    }
    this.value=value;
    componentNode.setDirty(true);
    componentNode.dirtyState=true;
    // The walk goes on up to the root even when an ancestor is already flagged.
    ParentElementNode ancestor=componentNode.parent;
    while (ancestor!=null) {
      ancestor.setDescendentDirty(true);
      ancestor=ancestor.getParent();
    }
  }

  StateListNode<T> toStateListNode() {
    return new StateListNode<>(type, value);
  }
}
