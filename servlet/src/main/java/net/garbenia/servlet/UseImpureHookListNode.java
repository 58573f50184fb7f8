/*
 * Holds one hook-list slot with a typed value and the component node that owns it.
 */
package net.garbenia.servlet;

import net.garbenia.type.ReifiedType;

import org.jspecify.annotations.Nullable;

final class UseImpureHookListNode<T extends @Nullable Object> implements HookListNode {
  @Nullable HookListNode prevSibling;
  @Nullable HookListNode nextSibling;

  ReifiedType<T> type;
  T value;
  ComponentElementNode componentNode;

  UseImpureHookListNode(ReifiedType<T> type, T value, ComponentElementNode componentNode) {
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
   * Hands this node back typed as D only when its stored ReifiedType equals the one asked for, and
   * null otherwise, so callers need no unchecked cast of their own.
   */
  @SuppressWarnings("unchecked")
  <D extends @Nullable Object> @Nullable UseImpureHookListNode<D> tryCast(ReifiedType<D> type) {
    if (this.type.equals(type)) {
      return (UseImpureHookListNode<D>)this;
    }

    return null;
  }

  /**
   * Takes a snapshot of the type and the current value; a later change to the value field here
   * does not reach the new node.
   */
  StateListNode<T> toStateListNode() {
    return new StateListNode<>(type, value);
  }
}
