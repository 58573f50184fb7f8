/*
 * Holds one hook-list slot that records a resource name and whether that resource has been
 * registered.
 */
package net.garbenia.servlet;

import org.jspecify.annotations.Nullable;

final class UseResourceHookListNode implements HookListNode {

  @Nullable HookListNode prevSibling;
  @Nullable HookListNode nextSibling;

  @Nullable String resourceName;
  /**
   * Starts false, and resourceName stays null until it is assigned.
   */
  boolean registered;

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
