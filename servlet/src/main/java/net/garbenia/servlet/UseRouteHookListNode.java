/*
 * Holds one hook-list slot that ties a route hook to its component node, with a flag for whether
 * it has been registered.
 */
package net.garbenia.servlet;

import org.jspecify.annotations.Nullable;

final class UseRouteHookListNode implements HookListNode {

  @Nullable HookListNode nextSibling;
  @Nullable HookListNode prevSibling;

  /**
   * Final, so the slot stays bound to the component it was created for.
   */
  final ComponentElementNode componentNode;

  boolean registered=false;

  UseRouteHookListNode(ComponentElementNode componentNode) {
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
}
