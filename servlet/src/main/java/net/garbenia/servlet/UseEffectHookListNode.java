/*
 * Holds one effect hook's slot in a hook list: its dependency array, the effect itself and the
 * AutoCloseables registered for it.
 */
package net.garbenia.servlet;

import java.util.LinkedList;

import net.garbenia.jade.Effect;

import org.jspecify.annotations.Nullable;

final class UseEffectHookListNode implements HookListNode {
  @Nullable HookListNode prevSibling;
  @Nullable HookListNode nextSibling;

  @Nullable Object @Nullable [] deps;

  final LinkedList<AutoCloseable> registered=new LinkedList<>();

  /**
   * This is a second pair of links, apart from the hook-list siblings, so the same node can sit in
   * another chain of effect nodes as well.
   */
  @Nullable UseEffectHookListNode prevQueueSibling;
  @Nullable UseEffectHookListNode nextQueueSibling;

  boolean disposed;

  @Nullable Effect effect;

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
