/*
 * Holds one hook-list slot for a memoised value and the dependency array it was computed from.
 */
package net.garbenia.servlet;

import org.jspecify.annotations.Nullable;

final class UseMemoHookListNode implements HookListNode {

  @Nullable HookListNode prevSibling;
  @Nullable HookListNode nextSibling;

  @Nullable Object @Nullable [] deps;

  @Nullable Object value;
  /**
   * Lets a stored null be told apart from no value having been stored yet.
   */
  boolean holdsValue;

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
